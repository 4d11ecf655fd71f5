package com.syviria.dreambook;

import com.syviria.dreambook.activity.MainManageActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Not a test: starts the app under Robolectric against the stand-in server and writes a screenshot of the main
 * screen (the build runs every test in native graphics mode). Its name matches none of Surefire's default includes; run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        String path = System.getProperty("screenshot", "target/screenshots/app.png");
        File png = AppRun.screenshot(main.get(), path);
        System.out.println("Screenshot of the main screen written to " + png.getAbsolutePath());
    }
}
