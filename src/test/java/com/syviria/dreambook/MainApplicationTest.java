package com.syviria.dreambook;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.util.PreferenceUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What MainApplication.onCreate sets up, seen through the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    /** The screen receiver records the home key; the activity tracker clears it when the app comes to the front. */
    @Test
    public void initSetsUpFoldersScreenReceiverAndActivityTracker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, MainApplication.getInstance());
        assertTrue(new File(MXRConstant.APP_ROOT_PATH + ".nomedia").isFile());
        assertTrue(new File(MXRConstant.IMAGE_ROOT_PATH).isDirectory());

        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceUtil.getBoolean(app, "click_home", false));
        assertFalse(PreferenceUtil.getBoolean(app, "is_voice", true));

        AppRun.startToMain();
        assertFalse(PreferenceUtil.getBoolean(app, "click_home", true));
        assertTrue(PreferenceUtil.getBoolean(app, "is_voice", false));
    }
}
