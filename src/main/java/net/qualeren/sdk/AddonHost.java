/*
 * Hosts an addon loaded at run time and forwards host requests to the addon's Dispatcher object,
 * which it reaches only through reflection. Construction starts an AddonLoadTask; when it
 * finishes, HostLoadCallback stores the addon context and dispatcher into this object's fields and
 * posts MSG_INITIALIZE. Each later request (attaching or detaching an activity, starting an
 * activity, invoking the addon, finalizing) becomes a Message that DispatchHandler handles in
 * posting order on the thread that built the host. Any message other than MSG_LOADING that is
 * handled before the addon context is set finds no dispatcher and is discarded, not retried.
 */
package net.qualeren.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.qualeren.sdk.listener.DispatchListener;

public class AddonHost {
    private static String TAG = AddonHost.class.getName();
    /**
     * Notified once per MSG_INITIALIZE, after both initialize attempts have run.
     */
    private OnInitListener mListener;
    public static interface OnInitListener {
        public void onInit(int ret);
    }

    Context mContext;
    /**
     * Addon context; stays null until HostLoadCallback or loading() assigns it, and
     * getDispatcher() needs it to load the Dispatcher class.
     */
    Context packageContext;
    /**
     * Cached Dispatcher instance from the addon class loader; its methods are looked up by name
     * and parameter types at every call, so their signatures must match what DispatchHandler asks
     * for.
     */
    Object mDispatcher;
    /**
     * Bound to the looper of the thread that ran the constructor, so every dispatcher call below
     * runs on that thread.
     */
    Handler mHandler;
    protected static final int MSG_INITIALIZE = 1;
    protected static final int MSG_FINALIZE = 2;
    protected static final int MSG_START_ACTIVITY = 3;
    protected static final int MSG_INVOKE = 4;
    protected static final int MSG_ATTACH = 5;
    protected static final int MSG_DETACH = 6;
    protected static final int MSG_LOADING = 7;

    /**
     * Must be non-null when loading succeeds, since a "newVersion" boolean is put into it before
     * it is handed to initialize.
     */
    Bundle mInitializeParameters;
    /**
     * Class loader of the caller's class; stays null when no class is given, and is passed only to
     * the four-argument initialize.
     */
    ClassLoader mGameClassLoader;
    AddonManager mAddonManager;

    public class AddonException extends Exception {
        private static final long serialVersionUID = 5593337891169934455L;
    }

    /**
     * Queued rather than called directly; if the addon is not loaded by the time the message is
     * handled, the activity is not passed on.
     */
    public void attachAct(Activity activity) {
        Message msg = mHandler.obtainMessage(MSG_ATTACH, activity);
        mHandler.sendMessage(msg);
    }
    
    public void detachAct() {
        Message msg = mHandler.obtainMessage(MSG_DETACH);
        mHandler.sendMessage(msg);
    }

    
    /**
     * Runs each dispatcher call the same way: fetch the dispatcher from the host, hand the message
     * to the base Handler and stop if there is none, find the method through Reflect by name and
     * parameter types, invoke it, and log any reflective failure without rethrowing.
     */
    final class DispatchHandler extends Handler {
        private AddonHost host;

        public DispatchHandler(AddonHost host, Looper looper) {
            super(looper);
            this.host = host;
        }

        /**
         * Without a looper argument the base Handler takes the current thread's Looper, so this
         * must be built on a thread that has one.
         */
        public DispatchHandler(AddonHost host) {
            this.host = host;
        }

        @Override
        public void handleMessage(Message msg) {
            if (host == null) {
                super.handleMessage(msg);
                return;
            }

            switch (msg.what) {
            // Loads the addon synchronously on this handler's thread instead of through
            // AddonLoadTask.
            case MSG_LOADING: {
                loading();
                break;
            }
            case MSG_INITIALIZE: {
                Object dispatcher = host.getDispatcher();
                if (dispatcher == null) {
                    super.handleMessage(msg);
                    return;
                }

                // The array order is fixed by the posters in loading() and HostLoadCallback:
                // caller context, addon context, parameters, game class loader.
                Context context = (Context) ((Object[]) msg.obj)[0];
                Context packageContext = (Context) ((Object[]) msg.obj)[1];
                Bundle initializeParameters = (Bundle) ((Object[]) msg.obj)[2];
                ClassLoader gameClassLoader = (ClassLoader) ((Object[]) msg.obj)[3];

                boolean success = false;

                try {
                    Method method = Reflect.findMethod(dispatcher.getClass(), "initialize", ClassLoader.class, Context.class,
                            Context.class, Bundle.class);
                    method.invoke(dispatcher, gameClassLoader, context, packageContext, initializeParameters);
                    success = true;
                } catch (NoSuchMethodException e) {
                    Log.w(TAG, "addon.apk is old version, please call old initialize method");
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }

                // Any failure of the first attempt, including an exception thrown inside
                // initialize itself, falls back to the three-argument signature.
                if (!success) {
                    try {
                        Method method = Reflect.findMethod(dispatcher.getClass(), "initialize", Context.class, Context.class,
                                Bundle.class);
                        method.invoke(dispatcher, context, packageContext, initializeParameters);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
                // The listener receives 0 whether or not either initialize call succeeded.
                if (mListener != null) {
                    mListener.onInit(0);
                }
                break;
            }
            case MSG_ATTACH: {
                Object dispatcher = host.getDispatcher();
                if (dispatcher == null) {
                    super.handleMessage(msg);
                    return;
                }

                try {
                    Activity activity = (Activity)msg.obj;
                    Method method = Reflect.findMethod(dispatcher.getClass(), "attachActivity", Activity.class);
                    method.invoke(dispatcher, activity);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                break;
            }
            case MSG_DETACH: {
                Object dispatcher = host.getDispatcher();
                if (dispatcher == null) {
                    super.handleMessage(msg);
                    return;
                }

                try {
                    Method method = Reflect.findMethod(dispatcher.getClass(), "detachActivity");
                    method.invoke(dispatcher);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                break;
            }
            case MSG_FINALIZE: {
                Object dispatcher = host.getDispatcher();
                if (dispatcher == null) {
                    super.handleMessage(msg);
                    return;
                }

                try {
                    Method method = Reflect.findMethod(dispatcher.getClass(), "finalize");
                    method.invoke(dispatcher);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                break;
            }
            case MSG_START_ACTIVITY: {
                Intent intent = (Intent) msg.obj;

                Object dispatcher = host.getDispatcher();
                if (dispatcher == null) {
                    super.handleMessage(msg);
                    return;
                }

                try {
                    Context packageContext = host.getPackageContext();
                    // Asks the addon which activity class should serve this intent; a null answer
                    // leaves the intent's component unchanged.
                    Method method = Reflect.findMethod(dispatcher.getClass(), "getActivityClass", Context.class, Intent.class);
                    Class<?> activityClass = (Class<?>) method.invoke(dispatcher, packageContext, intent);
                    if (null != activityClass) {
                        String className = activityClass.getName();
                        // Keeps the component in the addon's package but switches its class name
                        // to the one the addon returned.
                        intent.setClassName(packageContext.getPackageName(), className);
                    }

                    // Started through the addon context rather than the caller's context.
                    host.packageContext.startActivity(intent);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }

                break;
            }
            case MSG_INVOKE: {
                Object dispatcher = host.getDispatcher();
                if (dispatcher == null) {
                    super.handleMessage(msg);
                    return;
                }
                Intent intent = (Intent) msg.obj;

                try {
                    Context packageContext = host.getPackageContext();
                    // Recovers the listener registered by invokeImpl from the id in the extras; an
                    // intent without the extra looks up id 0.
                    DispatchListener callback = CallbackRegistry.get(intent.getLongExtra("__callback_id__", 0));
                    Method method = Reflect.findMethod(dispatcher.getClass(), "invoke", Context.class, Intent.class, Object.class);
                    method.invoke(dispatcher, packageContext, intent, callback);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                break;
            }
            default: {
                break;
            }
            }

            super.handleMessage(msg);
        }
    };

    protected void loading2() {
        // The parent of the system class loader, not the app's own class loader, is given to
        // AddonManager; the game's class loader is handed to the addon separately in initialize.
        ClassLoader hostRealParentClassLoader = ClassLoader.getSystemClassLoader().getParent();
        mAddonManager = new AddonManager(mContext, hostRealParentClassLoader);
		// The task runs the load in the background and hands its result to HostLoadCallback; the
		// string argument is not read by the task.
		new AddonLoadTask(mAddonManager, new HostLoadCallback(this), mContext).execute("");
    }

    /**
     * Does the same load on the calling thread and posts MSG_INITIALIZE itself, without running
     * SharePlusInstaller.install.
     */
    protected void loading() {
        ClassLoader hostRealParentClassLoader = ClassLoader.getSystemClassLoader().getParent();
        mAddonManager = new AddonManager(mContext, hostRealParentClassLoader);
        mAddonManager.load();

        packageContext = mAddonManager.getAddonContext();

        if (packageContext != null) {
            LoadedPackages.contexts.add(packageContext);
        }

        mDispatcher = getDispatcher();

        // Initialization needs both the addon context and a dispatcher; if either is missing
        // nothing is posted and the listener is never called.
        if (null == packageContext || null == mDispatcher) {
            return;
        }

        mInitializeParameters.putBoolean("newVersion", mAddonManager.isNewVersion());

        Message msg = mHandler.obtainMessage(MSG_INITIALIZE, new Object[] { mContext, packageContext,
                mInitializeParameters, mGameClassLoader });
        mHandler.sendMessage(msg);

    }

    /**
     * The handler and listener are set before setUp(), because the load callback posts
     * MSG_INITIALIZE to mHandler and initialization then notifies mListener.
     */
    protected AddonHost(Context context, Class<?> clazzInGameApk, Bundle initializeParameters, OnInitListener listener) {
        mContext = context;
        mDispatcher = null;

        mAddonManager = null;

        mInitializeParameters = initializeParameters;

        mHandler = new DispatchHandler(this);
        if (clazzInGameApk != null) {
            mGameClassLoader = clazzInGameApk.getClassLoader();
        }
        mListener = listener;
        setUp();
    }

    /**
     * Loads the addon in a background task; initialization follows once it is loaded.
     */
    public void setUp() {
        loading2();
    }

    /**
     * Only intents aimed at ContainerActivity are forwarded; any other intent is ignored and its
     * listener is not registered. The intent must carry an explicit component, since
     * getComponent() is dereferenced.
     */
    protected void startActivityImpl(Intent intent, DispatchListener listener) {
        if (ContainerActivity.class.getName().equals(intent.getComponent().getClassName())) {
            // The listener travels as a registry id under "__callback_id__" rather than as an
            // object in the intent.
            intent.putExtra("__callback_id__", CallbackRegistry.register(listener));

            Message msg = mHandler.obtainMessage(MSG_START_ACTIVITY, intent);
            mHandler.sendMessage(msg);
        }
    }

    protected void invokeImpl(Intent intent, DispatchListener listener) {
        // Unlike startActivityImpl, every intent is registered and posted; the MSG_INVOKE case
        // reads the id back to find the listener.
        intent.putExtra("__callback_id__", CallbackRegistry.register(listener));

        Message msg = mHandler.obtainMessage(MSG_INVOKE, intent);
        mHandler.sendMessage(msg);

    }

    protected Object getDispatcher() {
        // The addon context is missing until the addon has been loaded.
        if (mDispatcher == null && packageContext != null) {
            try {
                // A missing Dispatcher class is ignored silently and the other failures are
                // logged; either way mDispatcher stays null, so the next call tries the load
                // again.
                Class<?> clazz = packageContext.getClassLoader().loadClass("net.qualeren.addon.Dispatcher");
                mDispatcher = clazz.getConstructor().newInstance();
            } catch (ClassNotFoundException e) {
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }

        return mDispatcher;
    }

    /**
     * The AddonManager is released at once, while the dispatcher's finalize runs later when
     * MSG_FINALIZE is handled, so it runs after the release.
     */
    public void tearDown() {
        if (mAddonManager != null)
            mAddonManager.release();

        Message msg = mHandler.obtainMessage(MSG_FINALIZE, mContext);
        mHandler.sendMessage(msg);
    }

    public Context getPackageContext() {
        return packageContext;
    }
}
