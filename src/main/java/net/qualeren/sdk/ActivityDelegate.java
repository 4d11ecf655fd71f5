/*
 * Runs a plugin activity, loaded from a separate class loader, inside a container activity that
 * the system actually started, by forwarding the container's Activity callbacks to it. create()
 * reads the target class name from the launching intent, finds a loaded plugin whose class loader
 * has that class, builds an instance, hands it the plugin context and the container through
 * setContainerActivity, and then invokes its onCreate. Each forwarding method asks isSuperCall(),
 * a stack walk, whether it has been re-entered: a first entry goes to hostActivity, and a re-entry
 * goes to the container's super_ method so the chain ends at the real Activity. The two
 * onCreateView variants use delegateFlags instead of the stack walk. Outgoing starts pass through
 * redirectIntent, so plugin activities open inside another container that carries the target class
 * name.
 */
package net.qualeren.sdk;

import android.annotation.TargetApi;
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
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

import net.qualeren.sdk.listener.DispatchListener;

public class ActivityDelegate {

    /**
     * The activity the system started; every super_ call, window change and finish goes to it.
     */
    private ContainerActivity containerActivity;
    /**
     * Plugin activity instance built by create(); it is null until create() has instantiated it,
     * and isSuperCall() reports false while it is null.
     */
    private Activity hostActivity;
    /**
     * Read from the launching intent's __callback_id__ extra, with 0 when the extra is absent, and
     * used by dispatchResult to look up a listener.
     */
    private long callbackId;

    /**
     * Used here only as the log tag.
     */
    private static String containerClassName = ContainerActivity.class.getName();
    /**
     * Re-entry guards for the two onCreateView variants: slot 0 for createViewByName and slot 1
     * for createView. A slot is true only while the hosted activity's onCreateView is running.
     */
    private boolean[] delegateFlags = new boolean[2];
    /**
     * Plugin context bound to this container by create(), passed as the Context argument to
     * setContainerActivity.
     */
    private PluginContext plugin;

    /**
     * Only the container is stored here; the plugin side is filled in later by create().
     */
    public ActivityDelegate(ContainerActivity containerActivity) {
        this.containerActivity = containerActivity;
    }

    /**
     * Rewrites a plugin launch so that it opens another container activity, with the real class
     * kept in an extra that create() reads.
     */
    private Intent redirectIntent(Intent intent) {
        try {
            // Only intents carrying sdk_activity set to true are rewritten; any other intent is
            // returned untouched.
            boolean isFromPlugin = intent.getBooleanExtra("sdk_activity", false);

            if(isFromPlugin){
                String targetClassName = intent.getComponent().getClassName();
                intent.getComponent().getPackageName();

                // Skipping intents that already target the container keeps a second pass from
                // overwriting the stored target name with the container's own class name.
                if(!targetClassName.equals(ContainerActivity.class.getName())){
                    Log.d(containerClassName, String.format("bingo, className:%s", targetClassName));
                    // For example, an intent aimed at a plugin class FooActivity leaves here aimed
                    // at ContainerActivity, with __target_activity_class__ holding FooActivity's
                    // full class name.
                    intent.setClass(containerActivity, ContainerActivity.class);
                    intent.putExtra("__target_activity_class__", targetClassName);

                    Log.d(containerClassName, String.format("startActivity, className:%s", targetClassName));

                    // Window flags are copied from this container's launching intent so the next
                    // container can apply them in its own create(). If that intent has no extras,
                    // bundle2 is null and the exception is caught after the class and target extra
                    // have already been set.
                    Bundle bundle2 = containerActivity.getIntent().getExtras();
                    int windowFlag = bundle2.getInt("window_flag");
                    int windowMask = bundle2.getInt("window_mask");

                    // Bundle.getInt returns 0 for a missing key, so both values must be present
                    // and positive; a flag of 5 with a mask of 0 is not copied.
                    if(windowFlag > 0 && windowMask > 0) {
                        intent.putExtra("window_flag", windowFlag);
                        intent.putExtra("window_mask", windowMask);
                    }
                }
            }
        } catch (Exception e) {
            // On any exception the intent is returned in whatever state it had reached.
            e.printStackTrace();
        }

        return intent;
    }

    @Deprecated
    protected Dialog createDialog(int id, Bundle args) {
        Dialog dialog = null;

        if (this.isSuperCall()) {
            dialog = this.containerActivity.super_onCreateDialog(id, args);
        } else {
            try {
                // The lookup uses the hosted activity's runtime class, so an override declared in
                // the plugin class can be found.
                Method method = Reflect.findMethod(this.hostActivity.getClass(), "onCreateDialog", Integer.class, Bundle.class);
                method.setAccessible(true);
                dialog = (Dialog)method.invoke(this.hostActivity, id, args);
            } catch (IllegalAccessException e) { //此处可进行相应异常捕获，以下异常均在此处进行捕获
                dialog = null;
            } catch (IllegalArgumentException e) {
                dialog = null;
            } catch (InvocationTargetException e) {
                dialog = null;
            } catch (NoSuchMethodException e) {
                dialog = null;
            }
        }

        return dialog;
    }

    @TargetApi(12)
    public View createView(View parent, String name, Context context, AttributeSet attrs) {
        View view = null;

        if (this.isDelegated(1)) {
            this.delegateFlags[1] = false;
            view = this.containerActivity.super_onCreateView(parent, name, context, attrs);
        } else {
            this.delegateFlags[1] = true;
            view = this.hostActivity.onCreateView(parent, name, context, attrs);
            this.delegateFlags[1] = false;
        }

        return view;
    }

    @TargetApi(11)
    public View createViewByName(String name, Context context, AttributeSet attrs) {
        View view = null;
        if (this.isDelegated(0)) {
            this.delegateFlags[0] = false;
            view = this.containerActivity.super_onCreateView(name, context, attrs);
        } else {
            this.delegateFlags[0] = true;
            view = this.hostActivity.onCreateView(name, context, attrs);
            this.delegateFlags[0] = false;
        }

        return view;
    }

    public Object getSystemService(String name) {
        // No re-entry check here: system services always come from the container's super
        // implementation, and the hosted activity is never asked.
        return this.containerActivity.super_getSystemService(name);
    }

    /**
     * Forwards results to the hosted activity's protected onActivityResult by reflection; a failed
     * lookup or invocation drops the result silently.
     */
    protected void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.isSuperCall()) {
            this.containerActivity.super_onActivityResult(requestCode, resultCode, data);
        } else {
            try {
                Method method = Reflect.findMethod(this.hostActivity.getClass(), "onActivityResult", int.class, int.class, Intent.class);
                method.setAccessible(true);
                method.invoke(this.hostActivity, requestCode, resultCode, data);
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }
    }

    @Deprecated
    protected void prepareDialog(int id, Dialog dialog) {
        if (this.isSuperCall()) {
            this.containerActivity.super_onPrepareDialog(id, dialog);
        } else {
            try {
                Method method = Reflect.findMethod(this.hostActivity.getClass(), "onPrepareDialog", Integer.class, Dialog.class);
                method.setAccessible(true);
                method.invoke(this.hostActivity, id, dialog);
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }
    }

    @Deprecated
    protected void prepareDialogWithBundle(int id, Dialog dialog, Bundle args) {
        if (this.isSuperCall()) {
            this.containerActivity.super_onPrepareDialog(id, dialog, args);
        } else {
            try {
                Method method = Reflect.findMethod(this.hostActivity.getClass(), "onPrepareDialog", Integer.class, Dialog.class, Bundle.class);
                method.setAccessible(true);
                method.invoke(this.hostActivity, id, dialog, args);
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }
    }

    /**
     * onChildTitleChanged is protected, so it is reached by reflection; failures are swallowed.
     */
    protected void childTitleChanged(Activity childActivity, CharSequence title) {
        if (this.isSuperCall()) {
            this.containerActivity.super_onChildTitleChanged(childActivity, title);
        } else {
            try {
                Method method = Reflect.findMethod(this.hostActivity.getClass(), "onChildTitleChanged", Activity.class, CharSequence.class);
                method.setAccessible(true);
                method.invoke(this.hostActivity, childActivity, title);
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }

    }

    @TargetApi(11)
    public void attachFragment(Fragment fragment) {
        if (this.isSuperCall()) {
            this.containerActivity.super_onAttachFragment(fragment);
        } else {
            this.hostActivity.onAttachFragment(fragment);
        }
    }

    @TargetApi(16)
    public void createNavigateUpTaskStack(TaskStackBuilder builder) {
        if (this.isSuperCall()) {
            this.containerActivity.super_onCreateNavigateUpTaskStack(builder);
        } else {
            this.hostActivity.onCreateNavigateUpTaskStack(builder);
        }
    }

    public void startActivity(Intent intent) {
        // All four start variants pass the intent through redirectIntent before the container's
        // super start runs, so plugin targets are swapped for the container.
        this.containerActivity.super_startActivity(redirectIntent(intent));
    }

    public void startActivityForResult(Intent intent, int requestCode){
        this.containerActivity.super_startActivityForResult(redirectIntent(intent), requestCode);
    }

    @TargetApi(16)
    public void startActivityForResultWithOptions(Intent intent, int requestCode, Bundle options) {
        this.containerActivity.super_startActivityForResult(redirectIntent(intent), requestCode, options);
    }

    @TargetApi(16)
    public void startActivityWithOptions(Intent intent, Bundle options) {
        this.containerActivity.super_startActivity(redirectIntent(intent), options);
    }

    /**
     * Public callback, so it is routed by isSuperCall() alone and called directly.
     */
    public void configurationChanged(Configuration newConfig) {
        if (this.isSuperCall()) {
            this.containerActivity.super_onConfigurationChanged(newConfig);
        } else {
            this.hostActivity.onConfigurationChanged(newConfig);
        }

    }

    @TargetApi(11)
    protected void applyThemeResource(Resources.Theme theme, int resid, boolean first) {
        this.containerActivity.super_onApplyThemeResource(theme, resid, first);
    }

    /**
     * Hands a result bundle to the listener registered under callbackId; when none is registered,
     * the call does nothing.
     */
    public void dispatchResult(Bundle params){
        DispatchListener listener = CallbackRegistry.getListener(this.callbackId);
        if(null != listener){
            listener.onResult(params);
        }
    }

    /**
     * Public Activity callbacks like this one go straight to hostActivity; only protected ones
     * need reflection.
     */
    public void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (this.isSuperCall()) {
            this.containerActivity.super_onCreateContextMenu(menu, v, menuInfo);
        } else {
            this.hostActivity.onCreateContextMenu(menu, v, menuInfo);
        }

    }

    public void contextMenuClosed(Menu menu) {
        if (this.isSuperCall()) {
            this.containerActivity.super_onContextMenuClosed(menu);
        } else {
            this.hostActivity.onContextMenuClosed(menu);
        }

    }

    public void windowAttributesChanged(WindowManager.LayoutParams params) {
        if (this.isSuperCall()) {
            this.containerActivity.super_onWindowAttributesChanged(params);
        } else {
            this.hostActivity.onWindowAttributesChanged(params);
        }

    }

    /**
     * onTitleChanged is protected, so it is invoked reflectively; the int color is boxed for the
     * call.
     */
    protected void titleChanged(CharSequence title, int color) {
        if (this.isSuperCall()) {
            this.containerActivity.super_onTitleChanged(title, color);
        } else {
            try {
                Method method = Reflect.findMethod(this.hostActivity.getClass(), "onTitleChanged", CharSequence.class, Integer.class);
                method.setAccessible(true);
                method.invoke(this.hostActivity, title, color);
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }

    }

    /**
     * Forwarded directly because onWindowFocusChanged is public.
     */
    public void windowFocusChanged(boolean hasFocus) {
        if (this.isSuperCall()) {
            this.containerActivity.super_onWindowFocusChanged(hasFocus);
        } else {
            this.hostActivity.onWindowFocusChanged(hasFocus);
        }

    }

    // True when the calling method already appears deeper in the stack, i.e. the
    // hosted activity called back into the container's super implementation.
    protected boolean isSuperCall() {
        // Starts false and stays false while hostActivity is null, so calls made before create()
        // has loaded the plugin take the first-entry branch.
        boolean isSupper = false;

        if (this.hostActivity != null) {
            try {
                StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                // Index 3 is taken as the delegate method that called isSuperCall, for example
                // ActivityDelegate.resume; the frames above it belong to the trace call and to
                // this method.
                StackTraceElement frame = stack[3];
                String methodName = frame.getClassName() + "." + frame.getMethodName();

                // Matching is by class and method name only, so overloads count as the same
                // method. Example: resume() calls the hosted onResume, which comes back through
                // the container into resume(); the inner call finds ActivityDelegate.resume again
                // deeper in the trace and returns true.
                for(int i = 4; i < stack.length; ++i) {
                    frame = stack[i];
                    String currentMethod = frame.getClassName() + "." + frame.getMethodName();
                    if (methodName.equals(currentMethod)) {
                        isSupper = true;
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return isSupper;
    }

    /**
     * Valid indexes are 0 and 1, the only slots of delegateFlags.
     */
    protected boolean isDelegated(int index) {
        return this.delegateFlags[index];
    }

    public boolean keyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        // Boolean callbacks return whichever side handled them: the hosted activity on first
        // entry, the container's super on re-entry.
        return this.isSuperCall() ? this.containerActivity.super_onKeyMultiple(keyCode, repeatCount, event) : this.hostActivity.onKeyMultiple(keyCode, repeatCount, event);
    }

    public boolean keyDown(int keyCode, KeyEvent event) {
        return this.isSuperCall() ? this.containerActivity.super_onKeyDown(keyCode, event) : this.hostActivity.onKeyDown(keyCode, event);
    }

    /**
     * The hosted activity's answer decides whether the panel menu is shown, unless this call is a
     * re-entry.
     */
    public boolean createPanelMenu(int featureId, Menu menu) {
        return this.isSuperCall() ? this.containerActivity.super_onCreatePanelMenu(featureId, menu) : this.hostActivity.onCreatePanelMenu(featureId, menu);
    }

    @TargetApi(16)
    public boolean menuItemSelected(int featureId, MenuItem item) {
        return this.isSuperCall() ? this.containerActivity.super_onMenuItemSelected(featureId, item) : this.hostActivity.onMenuItemSelected(featureId, item);
    }

    public boolean preparePanel(int featureId, View view, Menu menu) {
        return this.isSuperCall() ? this.containerActivity.super_onPreparePanel(featureId, view, menu) : this.hostActivity.onPreparePanel(featureId, view, menu);
    }

    @TargetApi(16)
    public boolean navigateUpFromChild(Activity childActivity) {
        return this.isSuperCall() ? this.containerActivity.super_onNavigateUpFromChild(childActivity) : this.hostActivity.onNavigateUpFromChild(childActivity);
    }

    /**
     * Thumbnail creation follows the same two-way routing, so a hosted override decides the
     * result.
     */
    public boolean createThumbnail(Bitmap outBitmap, Canvas canvas) {
        return this.isSuperCall() ? this.containerActivity.super_onCreateThumbnail(outBitmap, canvas) : this.hostActivity.onCreateThumbnail(outBitmap, canvas);
    }

    public boolean contextItemSelected(MenuItem item) {
        return this.isSuperCall() ? this.containerActivity.super_onContextItemSelected(item) : this.hostActivity.onContextItemSelected(item);
    }

    @TargetApi(12)
    public boolean genericMotionEvent(MotionEvent event) {
        // Generic motion events go to the hosted activity first; a re-entered call gets the
        // container's default handling.
        return this.isSuperCall() ? this.containerActivity.super_onGenericMotionEvent(event) : this.hostActivity.onGenericMotionEvent(event);
    }

    @Deprecated
    @TargetApi(16)
    protected Dialog createDialogById(int id) {
        Dialog dialog = null;

        if (this.isSuperCall()) {
            dialog = this.containerActivity.super_onCreateDialog(id);
        } else {
            try {
                Method method = Reflect.findMethod(this.hostActivity.getClass(), "onCreateDialog", Integer.class);
                method.setAccessible(true);
                dialog = (Dialog)method.invoke(this.hostActivity, id);
            } catch (IllegalAccessException e) {
                dialog = null;
            } catch (IllegalArgumentException e) {
                dialog = null;
            } catch (InvocationTargetException e) {
                dialog = null;
            } catch (NoSuchMethodException e) {
                dialog = null;
            }
        }

        return dialog;
    }

    protected void destroy() {
        // With no hosted activity, for example after create() found no plugin and finished, the
        // container's super_onDestroy is still called so the Activity teardown runs.
        if (this.isSuperCall()) {
            this.containerActivity.super_onDestroy();
        } else {
            if(null == this.hostActivity){
                this.containerActivity.super_onDestroy();
                return;
            }
            try {
                // Otherwise the hosted activity's protected onDestroy is invoked reflectively, and
                // any failure is ignored.
                Method method = Reflect.findMethod(this.hostActivity.getClass(), "onDestroy");
                method.setAccessible(true);
                method.invoke(this.hostActivity);
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }

    }

    @TargetApi(16)
    public void prepareNavigateUpTaskStack(TaskStackBuilder builder) {
        if (this.isSuperCall()) {
            this.containerActivity.super_onPrepareNavigateUpTaskStack(builder);
        } else {
            this.hostActivity.onPrepareNavigateUpTaskStack(builder);
        }
    }

    /**
     * onNewIntent is protected; the new intent reaches the hosted activity by reflection, unless
     * this is a re-entry.
     */
    protected void newIntent(Intent intent) {
        if (this.isSuperCall()) {
            this.containerActivity.super_onNewIntent(intent);
        } else {
            try {
                Method method = Reflect.findMethod(this.hostActivity.getClass(), "onNewIntent", Intent.class);
                method.setAccessible(true);
                method.invoke(this.hostActivity, intent);
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }

    }

    /**
     * First entry loads and starts the plugin activity. The re-entered call, made while the hosted
     * onCreate is running, applies window flags and runs the container's real onCreate.
     */
    protected void create(Bundle bundle) {
        if (!this.isSuperCall()) {
            // The target name comes from the extra that redirectIntent writes; if the intent has
            // no extras, getExtras() returns null here.
            Intent intent = this.containerActivity.getIntent();
            String className = intent.getExtras().getString("__target_activity_class__");
            this.callbackId = intent.getLongExtra("__callback_id__",0l);
            System.currentTimeMillis();

            PluginContext anotherClassLoader = null;

            // Find the first loaded plugin whose class loader can load the target activity class
            for(Iterator iterator = LoadedPackages.plugins.iterator(); iterator.hasNext(); anotherClassLoader = null) {
                // The update clause resets the variable to null after each non-matching plugin, so
                // it is null when the list is exhausted or empty, and a break keeps the matching
                // plugin.
                anotherClassLoader = (PluginContext)iterator.next();

                try {
                    // loadClass throws rather than returning null when the class is absent, so the
                    // catch is what moves the loop on to the next plugin.
                    if(anotherClassLoader.getClassLoader().loadClass(className) != null) {
                        break;
                    }
                } catch (ClassNotFoundException e) {
                }

            }

            // With no plugin able to load the class, super_onCreate still runs before finish,
            // because an Activity's onCreate must reach the base implementation.
            if(anotherClassLoader == null) {
                this.containerActivity.super_onCreate(bundle);
                this.containerActivity.finish();
                return;
            }

            // A new context for this container is made from the matched plugin, and its class
            // loader loads the target class again.
            this.plugin = anotherClassLoader.createForContext(this.containerActivity);

            try {
                ClassLoader pluginClassLoader = this.plugin.getClassLoader();
                Class delegateClass = pluginClassLoader.loadClass(className);
                // Requires a public no-argument constructor; without one, NoSuchMethodException is
                // printed and hostActivity stays null.
                Constructor constructor = delegateClass.getConstructor();
                this.hostActivity =  (Activity)constructor.newInstance();
                Method onCreateMethod;
                if(this.hostActivity != null) {
                    // setContainerActivity is invoked before onCreate, so the hosted activity
                    // already holds the plugin context and the container when its onCreate runs.
                    Method setContainerMethod = Reflect.findMethod(hostActivity.getClass(), "setContainerActivity", Context.class, Activity.class);
                    setContainerMethod.invoke(hostActivity, plugin, containerActivity);
                    onCreateMethod = Reflect.findMethod(this.hostActivity.getClass(), "onCreate", Bundle.class);
                    onCreateMethod.setAccessible(true);
                    // If the hosted onCreate comes back through the container into create(),
                    // hostActivity is already set and create is on the stack, so that call takes
                    // the else branch.
                    onCreateMethod.invoke(this.hostActivity, bundle);
                }

            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (InvocationTargetException ex) {
                ex.printStackTrace();
            } catch (NoSuchMethodException ex) {
                ex.printStackTrace();
            } catch (ClassNotFoundException ex){
                ex.printStackTrace();
            } catch (InstantiationException ex) {
                ex.printStackTrace();
            }

        } else {
            // Window flags are applied before super_onCreate. Example: flag 8 with mask 8 calls
            // setFlags(8, 8), and a window_flag_array of two entries adds each flag in turn.
            Bundle extras = this.containerActivity.getIntent().getExtras();
            int windowFlag = extras.getInt("window_flag");
            int windowMask = extras.getInt("window_mask");
            if(windowFlag > 0 && windowMask > 0) {
                this.containerActivity.getWindow().setFlags(windowFlag, windowMask);
            }

            int[] flagArray = extras.getIntArray("window_flag_array");
            if(flagArray != null) {
                for(int i = 0; i < flagArray.length; ++i) {
                    windowFlag = flagArray[i];
                    this.containerActivity.getWindow().addFlags(windowFlag);
                }
            }

            // requestWindowFeature follows super_onCreate; the hosted onCreate that triggered this
            // branch runs on after it returns.
            this.containerActivity.super_onCreate(bundle);
            this.containerActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

    }

    public boolean keyLongPress(int keyCode, KeyEvent event) {
        // Long presses are routed the same way as the other key callbacks.
        return this.isSuperCall() ? this.containerActivity.super_onKeyLongPress(keyCode, event) : this.hostActivity.onKeyLongPress(keyCode, event);
    }

    public boolean menuOpened(int featureId, Menu menu) {
        return this.isSuperCall() ? this.containerActivity.super_onMenuOpened(featureId, menu) : this.hostActivity.onMenuOpened(featureId, menu);
    }

    /**
     * The hosted activity builds the options menu on first entry; a re-entered call gets the
     * container's default result.
     */
    public boolean createOptionsMenu(Menu menu) {
        return this.isSuperCall() ? this.containerActivity.super_onCreateOptionsMenu(menu) : this.hostActivity.onCreateOptionsMenu(menu);
    }

    public boolean optionsItemSelected(MenuItem item) {
        return this.isSuperCall() ? this.containerActivity.super_onOptionsItemSelected(item) : this.hostActivity.onOptionsItemSelected(item);
    }

    public boolean touchEvent(MotionEvent event) {
        return this.isSuperCall() ? this.containerActivity.super_onTouchEvent(event) : this.hostActivity.onTouchEvent(event);
    }

    public View createPanelView(int featureId) {
        // A hosted panel view is returned as is; a null from either side passes straight through.
        return this.isSuperCall() ? this.containerActivity.super_onCreatePanelView(featureId) : this.hostActivity.onCreatePanelView(featureId);
    }

    /**
     * Called directly on the hosted activity, since onAttachedToWindow is public.
     */
    public void attachedToWindow() {
        if (this.isSuperCall()) {
            this.containerActivity.super_onAttachedToWindow();
        } else {
            this.hostActivity.onAttachedToWindow();
        }

    }

    public void panelClosed(int featureId, Menu menu) {
        if (this.isSuperCall()) {
            this.containerActivity.super_onPanelClosed(featureId, menu);
        } else {
            this.hostActivity.onPanelClosed(featureId, menu);
        }

    }

    /**
     * onPostCreate is protected, so it is invoked reflectively with the same saved state bundle;
     * failures are ignored.
     */
    protected void postCreate(Bundle savedInstanceState) {
        if (this.isSuperCall()) {
            this.containerActivity.super_onPostCreate(savedInstanceState);
        } else {
            try {
                Method method = Reflect.findMethod(this.hostActivity.getClass(), "onPostCreate", Bundle.class);
                method.setAccessible(true);
                method.invoke(this.hostActivity, savedInstanceState);
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }

    }

    public void optionsMenuClosed(Menu menu) {
        if (this.isSuperCall()) {
            this.containerActivity.super_onOptionsMenuClosed(menu);
        } else {
            this.hostActivity.onOptionsMenuClosed(menu);
        }

    }

    @TargetApi(11)
    public boolean keyShortcut(int keyCode, KeyEvent event) {
        return this.isSuperCall() ? this.containerActivity.super_onKeyShortcut(keyCode, event) : this.hostActivity.onKeyShortcut(keyCode, event);
    }

    public boolean trackballEvent(MotionEvent event) {
        return this.isSuperCall() ? this.containerActivity.super_onTrackballEvent(event) : this.hostActivity.onTrackballEvent(event);
    }

    /**
     * Back presses reach the hosted activity first; if it calls back in, the container's super
     * handles the press.
     */
    public void backPressed() {
        if (this.isSuperCall()) {
            this.containerActivity.super_onBackPressed();
        } else {
            this.hostActivity.onBackPressed();
        }

    }

    @TargetApi(14)
    public void trimMemory(int level) {
        if (this.isSuperCall()) {
            this.containerActivity.super_onTrimMemory(level);
        } else {
            this.hostActivity.onTrimMemory(level);
        }

    }

    @TargetApi(18)
    public void provideAssistData(Bundle data) {
        if (this.isSuperCall()) {
            this.containerActivity.super_onProvideAssistData(data);
        } else {
            this.hostActivity.onProvideAssistData(data);
        }

    }

    public boolean keyUp(int keyCode, KeyEvent event) {
        return this.isSuperCall() ? this.containerActivity.super_onKeyUp(keyCode, event) : this.hostActivity.onKeyUp(keyCode, event);
    }

    /**
     * The hosted activity's result decides whether the options menu is shown, unless this is a
     * re-entry.
     */
    public boolean prepareOptionsMenu(Menu menu) {
        return this.isSuperCall() ? this.containerActivity.super_onPrepareOptionsMenu(menu) : this.hostActivity.onPrepareOptionsMenu(menu);
    }

    public void contentChanged() {
        if (this.isSuperCall()) {
            this.containerActivity.super_onContentChanged();
        } else {
            this.hostActivity.onContentChanged();
        }

    }

    /**
     * Restored state reaches the hosted activity's protected onRestoreInstanceState by reflection;
     * on failure the bundle is not applied.
     */
    protected void restoreInstanceState(Bundle savedInstanceState) {
        if (this.isSuperCall()) {
            this.containerActivity.super_onRestoreInstanceState(savedInstanceState);
        } else {
            try {
                Method method = Reflect.findMethod(this.hostActivity.getClass(), "onRestoreInstanceState", Bundle.class);
                method.setAccessible(true);
                method.invoke(this.hostActivity, savedInstanceState);
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }

    }

    public CharSequence createDescription() {
        return this.isSuperCall() ? this.containerActivity.super_onCreateDescription() : this.hostActivity.onCreateDescription();
    }

    /**
     * State saving is forwarded reflectively; if the lookup fails, outState gets nothing from the
     * hosted activity.
     */
    protected void saveInstanceState(Bundle outState) {
        if (this.isSuperCall()) {
            this.containerActivity.super_onSaveInstanceState(outState);
        } else {
            try {
                Method method = Reflect.findMethod(this.hostActivity.getClass(), "onSaveInstanceState", Bundle.class);
                method.setAccessible(true);
                method.invoke(this.hostActivity, outState);
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }

    }

    public Resources getResources() {
        // Resources always come from the container's super implementation, never from the hosted
        // activity.
        return this.containerActivity.super_getResources();
    }

    public void detachedFromWindow() {
        if (this.isSuperCall()) {
            this.containerActivity.super_onDetachedFromWindow();
        } else {
            this.hostActivity.onDetachedFromWindow();
        }

    }

    /**
     * Public callback, forwarded directly unless this call is a re-entry.
     */
    public void lowMemory() {
        if (this.isSuperCall()) {
            this.containerActivity.super_onLowMemory();
        } else {
            this.hostActivity.onLowMemory();
        }

    }

    @TargetApi(16)
    public boolean navigateUp() {
        return this.isSuperCall() ? this.containerActivity.super_onNavigateUp() : this.hostActivity.onNavigateUp();
    }

    /**
     * onPause is protected, so it is reached by reflection; a failed lookup or invocation skips
     * the hosted pause silently.
     */
    protected void pause() {
        if (this.isSuperCall()) {
            this.containerActivity.super_onPause();
        } else {
            try {
                Method method = Reflect.findMethod(this.hostActivity.getClass(), "onPause");
                method.setAccessible(true);
                method.invoke(this.hostActivity);
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }

    }

    /**
     * Reflective forward of the protected onPostResume, ignoring any failure.
     */
    protected void postResume() {
        if (this.isSuperCall()) {
            this.containerActivity.super_onPostResume();
        } else {
            try {
                Method method = Reflect.findMethod(this.hostActivity.getClass(), "onPostResume");
                method.setAccessible(true);
                method.invoke(this.hostActivity);
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }

    }

    /**
     * Reflective forward of the protected onRestart, ignoring any failure.
     */
    protected void restart() {
        if (this.isSuperCall()) {
            this.containerActivity.super_onRestart();
        } else {
            try {
                Method method = Reflect.findMethod(this.hostActivity.getClass(), "onRestart");
                method.setAccessible(true);
                method.invoke(this.hostActivity);
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }

    }

    /**
     * Reflective forward of the protected onResume; the re-entered call runs the container's
     * super_onResume.
     */
    protected void resume() {
        if (this.isSuperCall()) {
            this.containerActivity.super_onResume();
        } else {
            try {
                Method method = Reflect.findMethod(this.hostActivity.getClass(), "onResume");
                method.setAccessible(true);
                method.invoke(this.hostActivity);
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }

    }

    @Deprecated
    public Object retainNonConfigurationInstance() {
        return this.isSuperCall() ? this.containerActivity.super_onRetainNonConfigurationInstance() : this.hostActivity.onRetainNonConfigurationInstance();
    }

    public boolean searchRequested() {
        return this.isSuperCall() ? this.containerActivity.super_onSearchRequested() : this.hostActivity.onSearchRequested();
    }

    /**
     * Reflective forward of the protected onStart, ignoring any failure.
     */
    protected void start() {
        if (this.isSuperCall()) {
            this.containerActivity.super_onStart();
        } else {
            try {
                Method method = Reflect.findMethod(this.hostActivity.getClass(), "onStart");
                method.setAccessible(true);
                method.invoke(this.hostActivity);
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }

    }

    /**
     * Reflective forward of the protected onStop, ignoring any failure.
     */
    protected void stop() {
        if (this.isSuperCall()) {
            this.containerActivity.super_onStop();
        } else {
            try {
                Method method = Reflect.findMethod(this.hostActivity.getClass(), "onStop");
                method.setAccessible(true);
                method.invoke(this.hostActivity);
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }

    }

    /**
     * Public callback, called directly on the hosted activity on first entry.
     */
    public void userInteraction() {
        if (this.isSuperCall()) {
            this.containerActivity.super_onUserInteraction();
        } else {
            this.hostActivity.onUserInteraction();
        }

    }

    /**
     * onUserLeaveHint is protected, so it is invoked reflectively; failures are swallowed like the
     * other lifecycle forwards.
     */
    protected void userLeaveHint() {
        if (this.isSuperCall()) {
            this.containerActivity.super_onUserLeaveHint();
        } else {
            try {
                Method method = Reflect.findMethod(this.hostActivity.getClass(), "onUserLeaveHint");
                method.setAccessible(true);
                method.invoke(this.hostActivity);
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }

    }
}
