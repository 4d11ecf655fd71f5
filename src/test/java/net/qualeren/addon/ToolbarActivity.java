package net.qualeren.addon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import java.lang.reflect.Method;

/** The add-on's toolbar screen. It runs inside the host's ContainerActivity: its super calls go to that container. */
public class ToolbarActivity extends Activity {
    private Activity container;

    public void setContainerActivity(Context plugin, Activity container) {
        this.container = container;
    }

    private void up(String name, Object... bundle) {
        try {
            Method method = bundle.length == 0 ? Activity.class.getDeclaredMethod(name)
                    : Activity.class.getDeclaredMethod(name, Bundle.class);
            method.setAccessible(true);
            method.invoke(container, bundle);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        up("onCreate", savedInstanceState);
        TextView text = new TextView(container);
        text.setText("Recorder toolbar, function " + container.getIntent().getIntExtra("function", 0));
        container.setContentView(text);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        up("onPostCreate", savedInstanceState);
    }

    @Override
    protected void onStart() {
        up("onStart");
    }

    @Override
    protected void onResume() {
        up("onResume");
    }

    @Override
    protected void onPostResume() {
        up("onPostResume");
    }

    @Override
    protected void onPause() {
        up("onPause");
    }

    @Override
    protected void onStop() {
        up("onStop");
    }

    @Override
    protected void onDestroy() {
        up("onDestroy");
    }
}
