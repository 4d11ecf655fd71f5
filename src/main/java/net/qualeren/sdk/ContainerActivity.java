package net.qualeren.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * The one registered activity that add-on activities run inside. The real activity class is named
 * by the "__target_activity_class__" extra; ActivityDelegate loads it from the add-on and forwards
 * every platform callback to it. When that activity calls super, the delegate comes back through
 * the matching super_ method here, which runs the platform's own implementation.
 * <p>
 * Each callback calls the delegate directly, because the delegate tells a forwarded call from a
 * super call by finding the same container method twice on the stack. Callbacks that arrive
 * before onCreate, or after the add-on activity could not be found, go straight to the platform.
 */
public class ContainerActivity extends Activity {

    private final ActivityDelegate delegate = new ActivityDelegate(this);
    /**
     * True while an add-on activity is hosted: from onCreate on, unless creating it failed.
     */
    private boolean hosting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        hosting = true;
        delegate.create(savedInstanceState);
        if (isFinishing()) {
            hosting = false;
        }
    }

    public void super_onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        delegate.destroy();
    }

    public void super_onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        if (!hosting) {
            super.onStart();
            return;
        }
        delegate.start();
    }

    public void super_onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        if (!hosting) {
            super.onRestart();
            return;
        }
        delegate.restart();
    }

    public void super_onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        if (!hosting) {
            super.onResume();
            return;
        }
        delegate.resume();
    }

    public void super_onResume() {
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        if (!hosting) {
            super.onPostResume();
            return;
        }
        delegate.postResume();
    }

    public void super_onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onPause() {
        if (!hosting) {
            super.onPause();
            return;
        }
        delegate.pause();
    }

    public void super_onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (!hosting) {
            super.onStop();
            return;
        }
        delegate.stop();
    }

    public void super_onStop() {
        super.onStop();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        if (!hosting) {
            super.onPostCreate(savedInstanceState);
            return;
        }
        delegate.postCreate(savedInstanceState);
    }

    public void super_onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (!hosting) {
            super.onNewIntent(intent);
            return;
        }
        delegate.newIntent(intent);
    }

    public void super_onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (!hosting) {
            super.onSaveInstanceState(outState);
            return;
        }
        delegate.saveInstanceState(outState);
    }

    public void super_onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (!hosting) {
            super.onRestoreInstanceState(savedInstanceState);
            return;
        }
        delegate.restoreInstanceState(savedInstanceState);
    }

    public void super_onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
        if (!hosting) {
            super.onUserLeaveHint();
            return;
        }
        delegate.userLeaveHint();
    }

    public void super_onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!hosting) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        delegate.dispatchActivityResult(requestCode, resultCode, data);
    }

    public void super_onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        if (!hosting) {
            super.onTitleChanged(title, color);
            return;
        }
        delegate.titleChanged(title, color);
    }

    public void super_onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
    }

    @Override
    protected void onChildTitleChanged(Activity childActivity, CharSequence title) {
        if (!hosting) {
            super.onChildTitleChanged(childActivity, title);
            return;
        }
        delegate.childTitleChanged(childActivity, title);
    }

    public void super_onChildTitleChanged(Activity childActivity, CharSequence title) {
        super.onChildTitleChanged(childActivity, title);
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        if (!hosting) {
            super.onApplyThemeResource(theme, resid, first);
            return;
        }
        delegate.applyThemeResource(theme, resid, first);
    }

    public void super_onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (!hosting) {
            return super.onCreateDialog(id);
        }
        return delegate.createDialogById(id);
    }

    public Dialog super_onCreateDialog(int id) {
        return super.onCreateDialog(id);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (!hosting) {
            return super.onCreateDialog(id, args);
        }
        return delegate.createDialog(id, args);
    }

    public Dialog super_onCreateDialog(int id, Bundle args) {
        return super.onCreateDialog(id, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (!hosting) {
            super.onPrepareDialog(id, dialog);
            return;
        }
        delegate.prepareDialog(id, dialog);
    }

    public void super_onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (!hosting) {
            super.onPrepareDialog(id, dialog, args);
            return;
        }
        delegate.prepareDialogWithBundle(id, dialog, args);
    }

    public void super_onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (!hosting) {
            super.onConfigurationChanged(newConfig);
            return;
        }
        delegate.configurationChanged(newConfig);
    }

    public void super_onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        if (!hosting) {
            super.onLowMemory();
            return;
        }
        delegate.lowMemory();
    }

    public void super_onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        if (!hosting) {
            super.onTrimMemory(level);
            return;
        }
        delegate.trimMemory(level);
    }

    public void super_onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        if (!hosting) {
            super.onAttachFragment(fragment);
            return;
        }
        delegate.attachFragment(fragment);
    }

    public void super_onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        if (!hosting) {
            return super.onCreateView(name, context, attrs);
        }
        return delegate.createViewByName(name, context, attrs);
    }

    public View super_onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (!hosting) {
            return super.onCreateView(parent, name, context, attrs);
        }
        return delegate.createView(parent, name, context, attrs);
    }

    public View super_onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!hosting) {
            return super.onKeyDown(keyCode, event);
        }
        return delegate.keyDown(keyCode, event);
    }

    public boolean super_onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (!hosting) {
            return super.onKeyLongPress(keyCode, event);
        }
        return delegate.keyLongPress(keyCode, event);
    }

    public boolean super_onKeyLongPress(int keyCode, KeyEvent event) {
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!hosting) {
            return super.onKeyUp(keyCode, event);
        }
        return delegate.keyUp(keyCode, event);
    }

    public boolean super_onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        if (!hosting) {
            return super.onKeyMultiple(keyCode, repeatCount, event);
        }
        return delegate.keyMultiple(keyCode, repeatCount, event);
    }

    public boolean super_onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        if (!hosting) {
            return super.onKeyShortcut(keyCode, event);
        }
        return delegate.keyShortcut(keyCode, event);
    }

    public boolean super_onKeyShortcut(int keyCode, KeyEvent event) {
        return super.onKeyShortcut(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (!hosting) {
            super.onBackPressed();
            return;
        }
        delegate.backPressed();
    }

    public void super_onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hosting) {
            return super.onTouchEvent(event);
        }
        return delegate.touchEvent(event);
    }

    public boolean super_onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (!hosting) {
            return super.onTrackballEvent(event);
        }
        return delegate.trackballEvent(event);
    }

    public boolean super_onTrackballEvent(MotionEvent event) {
        return super.onTrackballEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (!hosting) {
            return super.onGenericMotionEvent(event);
        }
        return delegate.genericMotionEvent(event);
    }

    public boolean super_onGenericMotionEvent(MotionEvent event) {
        return super.onGenericMotionEvent(event);
    }

    @Override
    public void onUserInteraction() {
        if (!hosting) {
            super.onUserInteraction();
            return;
        }
        delegate.userInteraction();
    }

    public void super_onUserInteraction() {
        super.onUserInteraction();
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        if (!hosting) {
            super.onWindowAttributesChanged(params);
            return;
        }
        delegate.windowAttributesChanged(params);
    }

    public void super_onWindowAttributesChanged(WindowManager.LayoutParams params) {
        super.onWindowAttributesChanged(params);
    }

    @Override
    public void onContentChanged() {
        if (!hosting) {
            super.onContentChanged();
            return;
        }
        delegate.contentChanged();
    }

    public void super_onContentChanged() {
        super.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hosting) {
            super.onWindowFocusChanged(hasFocus);
            return;
        }
        delegate.windowFocusChanged(hasFocus);
    }

    public void super_onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        if (!hosting) {
            super.onAttachedToWindow();
            return;
        }
        delegate.attachedToWindow();
    }

    public void super_onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        if (!hosting) {
            super.onDetachedFromWindow();
            return;
        }
        delegate.detachedFromWindow();
    }

    public void super_onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public View onCreatePanelView(int featureId) {
        if (!hosting) {
            return super.onCreatePanelView(featureId);
        }
        return delegate.createPanelView(featureId);
    }

    public View super_onCreatePanelView(int featureId) {
        return super.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        if (!hosting) {
            return super.onCreatePanelMenu(featureId, menu);
        }
        return delegate.createPanelMenu(featureId, menu);
    }

    public boolean super_onCreatePanelMenu(int featureId, Menu menu) {
        return super.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        if (!hosting) {
            return super.onPreparePanel(featureId, view, menu);
        }
        return delegate.preparePanel(featureId, view, menu);
    }

    public boolean super_onPreparePanel(int featureId, View view, Menu menu) {
        return super.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (!hosting) {
            return super.onMenuOpened(featureId, menu);
        }
        return delegate.menuOpened(featureId, menu);
    }

    public boolean super_onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (!hosting) {
            return super.onMenuItemSelected(featureId, item);
        }
        return delegate.menuItemSelected(featureId, item);
    }

    public boolean super_onMenuItemSelected(int featureId, MenuItem item) {
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        if (!hosting) {
            super.onPanelClosed(featureId, menu);
            return;
        }
        delegate.panelClosed(featureId, menu);
    }

    public void super_onPanelClosed(int featureId, Menu menu) {
        super.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!hosting) {
            return super.onCreateOptionsMenu(menu);
        }
        return delegate.createOptionsMenu(menu);
    }

    public boolean super_onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!hosting) {
            return super.onPrepareOptionsMenu(menu);
        }
        return delegate.prepareOptionsMenu(menu);
    }

    public boolean super_onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!hosting) {
            return super.onOptionsItemSelected(item);
        }
        return delegate.optionsItemSelected(item);
    }

    public boolean super_onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        if (!hosting) {
            super.onOptionsMenuClosed(menu);
            return;
        }
        delegate.optionsMenuClosed(menu);
    }

    public void super_onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (!hosting) {
            super.onCreateContextMenu(menu, v, menuInfo);
            return;
        }
        delegate.createContextMenu(menu, v, menuInfo);
    }

    public void super_onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!hosting) {
            return super.onContextItemSelected(item);
        }
        return delegate.contextItemSelected(item);
    }

    public boolean super_onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        if (!hosting) {
            super.onContextMenuClosed(menu);
            return;
        }
        delegate.contextMenuClosed(menu);
    }

    public void super_onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
    }

    @Override
    public boolean onSearchRequested() {
        if (!hosting) {
            return super.onSearchRequested();
        }
        return delegate.searchRequested();
    }

    public boolean super_onSearchRequested() {
        return super.onSearchRequested();
    }

    @Override
    public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas) {
        if (!hosting) {
            return super.onCreateThumbnail(outBitmap, canvas);
        }
        return delegate.createThumbnail(outBitmap, canvas);
    }

    public boolean super_onCreateThumbnail(Bitmap outBitmap, Canvas canvas) {
        return super.onCreateThumbnail(outBitmap, canvas);
    }

    @Override
    public CharSequence onCreateDescription() {
        if (!hosting) {
            return super.onCreateDescription();
        }
        return delegate.createDescription();
    }

    public CharSequence super_onCreateDescription() {
        return super.onCreateDescription();
    }

    @Override
    public void onProvideAssistData(Bundle data) {
        if (!hosting) {
            super.onProvideAssistData(data);
            return;
        }
        delegate.provideAssistData(data);
    }

    public void super_onProvideAssistData(Bundle data) {
        super.onProvideAssistData(data);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        if (!hosting) {
            return super.onRetainNonConfigurationInstance();
        }
        return delegate.retainNonConfigurationInstance();
    }

    public Object super_onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public boolean onNavigateUp() {
        if (!hosting) {
            return super.onNavigateUp();
        }
        return delegate.navigateUp();
    }

    public boolean super_onNavigateUp() {
        return super.onNavigateUp();
    }

    @Override
    public boolean onNavigateUpFromChild(Activity childActivity) {
        if (!hosting) {
            return super.onNavigateUpFromChild(childActivity);
        }
        return delegate.navigateUpFromChild(childActivity);
    }

    public boolean super_onNavigateUpFromChild(Activity childActivity) {
        return super.onNavigateUpFromChild(childActivity);
    }

    @Override
    public void onCreateNavigateUpTaskStack(TaskStackBuilder builder) {
        if (!hosting) {
            super.onCreateNavigateUpTaskStack(builder);
            return;
        }
        delegate.createNavigateUpTaskStack(builder);
    }

    public void super_onCreateNavigateUpTaskStack(TaskStackBuilder builder) {
        super.onCreateNavigateUpTaskStack(builder);
    }

    @Override
    public void onPrepareNavigateUpTaskStack(TaskStackBuilder builder) {
        if (!hosting) {
            super.onPrepareNavigateUpTaskStack(builder);
            return;
        }
        delegate.prepareNavigateUpTaskStack(builder);
    }

    public void super_onPrepareNavigateUpTaskStack(TaskStackBuilder builder) {
        super.onPrepareNavigateUpTaskStack(builder);
    }

    /**
     * Starts go through the delegate, which reroutes an add-on activity into another container.
     */
    @Override
    public void startActivity(Intent intent) {
        delegate.startActivity(intent);
    }

    public void super_startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        delegate.startActivityWithOptions(intent, options);
    }

    public void super_startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        delegate.startActivityForResult(intent, requestCode);
    }

    public void super_startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        delegate.startActivityForResultWithOptions(intent, requestCode, options);
    }

    public void super_startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public Object getSystemService(String name) {
        return delegate.getSystemService(name);
    }

    public Object super_getSystemService(String name) {
        return super.getSystemService(name);
    }

    @Override
    public Resources getResources() {
        return delegate.getResources();
    }

    public Resources super_getResources() {
        return super.getResources();
    }
}
