package net.qualeren.addon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * A recorder add-on made here: AddonHost loads this class from the add-on apk (RecorderAddonTest packs it). It knows the
 * host only by names, as an add-on loaded over the boot class path does.
 */
public class Dispatcher {

    public void initialize(ClassLoader gameClassLoader, Context context, Context packageContext, Bundle parameters) {
    }

    /** Function 65 (show the recorder toolbar) opens the toolbar activity in the host's ContainerActivity. */
    public void invoke(Context packageContext, Intent intent, Object callback) {
        int function = intent.getIntExtra("__function_code__", 0);
        if (function == 65) {
            packageContext.startActivity(new Intent().setClassName(packageContext.getApplicationContext().getPackageName(),
                    "net.qualeren.sdk.ContainerActivity").putExtra("__target_activity_class__", ToolbarActivity.class.getName())
                    .putExtra("function", function).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
