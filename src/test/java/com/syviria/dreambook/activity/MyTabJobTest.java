package com.syviria.dreambook.activity;

import static com.syviria.dreambook.activity.LoginActivityTest.newPhone;
import static com.syviria.dreambook.activity.LoginActivityTest.str;
import static com.syviria.dreambook.activity.LoginActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.service.UpdateService;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.standin.StandInServer;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The My tab (sign-in state, avatar), the personal info screen and the settings (version, update, feedback). */
@RunWith(RobolectricTestRunner.class)
public class MyTabJobTest {

    /** The next screen of class cls that the activity started for a result (others are passed over). */
    static ShadowActivity.IntentForResult startedForResult(Activity from, Class<? extends Activity> cls) {
        for (ShadowActivity.IntentForResult r; (r = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            if (r.intent.getComponent() != null && cls.getName().equals(r.intent.getComponent().getClassName())) {
                return r;
            }
        }
        throw new AssertionError(from.getClass().getSimpleName() + " did not start " + cls.getSimpleName());
    }

    /** Picks a row of the picker list in the bottom popup of the personal info screen. */
    static void pick(int position) throws Exception {
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.lv_grade);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void myTabShowsTheUserAndUploadsANewAvatar() throws Exception {
        StandInServer server = AppRun.server();
        String phone = newPhone();
        int id = server.addUser(phone, "secret1", "Avatar Reader");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        main.get().findViewById(R.id.iv_bookmy).performClick();
        AppRun.runFor(500);
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.tv_user_login).getVisibility());
        AppRun.logIn(main, phone, "secret1");
        assertEquals("Avatar Reader", ((TextView) main.get().findViewById(R.id.tv_user_name)).getText().toString());
        assertEquals(View.GONE, main.get().findViewById(R.id.tv_user_login).getVisibility());

        // Change the avatar: the gallery, one picture, uploaded (qiniu form upload) and set on the server.
        tap(main.get().findViewById(R.id.fl_change_head));
        MessageCenterJobTest.choose(1);
        ShadowActivity.IntentForResult picker = startedForResult(main.get(),
                me.nereo.multi_image_selector.MultiImageSelectorActivity.class);
        ArrayList<String> picked = new ArrayList<>();
        picked.add(LetterJobTest.picture("avatar.png"));
        shadowOf(main.get()).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", picked));
        assertTrue(AppRun.runUntil(() -> server.findUser(phone).getString("icon").contains("userIcon/" + id + "_"), 15000));
        String icon = server.findUser(phone).getString("icon");
        assertEquals(icon, DatabaseHelper.getInstance(main.get()).findLoginUserImgPath());
        try (java.io.InputStream in = new java.net.URL(icon).openStream()) {
            assertNotNull(android.graphics.BitmapFactory.decodeStream(in));
        }
        assertTrue(AppRun.runUntil(() -> str(R.string.revise_success).equals(AppRun.latestToastText()), 5000));
    }

    @Test
    public void personalInfoChangesGenderAndGrade() throws Exception {
        StandInServer server = AppRun.server();
        String phone = newPhone();
        server.addUser(phone, "secret1", "Profile Reader");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        AppRun.logIn(main, phone, "secret1");
        tap(main.get().findViewById(R.id.tv_user_name));
        ShadowActivity.IntentForResult opened = startedForResult(main.get(), PersonalInfoActivity.class);
        final PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class, opened.intent).setup().get();
        AppRun.runFor(1500);
        assertEquals(phone.substring(0, 3) + "****" + phone.substring(7, 11),
                ((TextView) info.findViewById(R.id.tv_current_nick_name)).getText().toString());

        tap(info.findViewById(R.id.ll_edit_gender));
        assertEquals(str(R.string.login_female), ((TextView) info.findViewById(R.id.tv_edit_gender)).getText().toString());
        pick(0); // man
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_complete));
        assertTrue(AppRun.runUntil(() -> server.findUser(phone).getIntValue("sex") == 1, 5000));
        assertEquals(str(R.string.man), ((TextView) info.findViewById(R.id.tv_edit_gender)).getText().toString());
        assertEquals(1, DatabaseHelper.getInstance(info).findLoginUserGender());

        tap(info.findViewById(R.id.ll_edit_grade));
        pick(2); // the server's third grade
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_complete));
        assertTrue(AppRun.runUntil(() -> server.findUser(phone).getIntValue("grade") == 3, 5000));
        assertEquals("Grade 2", ((TextView) info.findViewById(R.id.tv_edit_grade)).getText().toString());
        assertEquals("Grade 2", DatabaseHelper.getInstance(info).findLoginUserGrade());

        // Back on the My tab the screen's result reloads the name.
        info.onBackPressed();
        shadowOf(main.get()).receiveResult(opened.intent, shadowOf(info).getResultCode(), null);
        assertEquals("Profile Reader", ((TextView) main.get().findViewById(R.id.tv_user_name)).getText().toString());
    }

    @Test
    public void settingsOfferANewerVersionAndTakeFeedback() throws Exception {
        StandInServer server = AppRun.server();
        byte[] apk = "PK a newer dreambook".getBytes("UTF-8");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        main.get().findViewById(R.id.iv_bookmy).performClick();
        AppRun.runFor(500);
        // The server names the installed version: nothing is offered.
        SettingActivity current = SettingActivityTest.openSettings(main);
        AppRun.runFor(1500);
        assertFalse(str(R.string.has_new_version).equals(
                ((TextView) current.findViewById(R.id.tv_latest_version)).getText().toString()));
        tap(current.findViewById(R.id.fl_update_version));
        assertEquals(str(R.string.is_new_version), AppRun.latestToastText());
        server.publishAppVersion("9.9.9", "Faster page turning", apk);
        try {
            SettingActivity setting = SettingActivityTest.openSettings(main);
            AppRun.runFor(1500);
            assertEquals(str(R.string.has_new_version),
                    ((TextView) setting.findViewById(R.id.tv_latest_version)).getText().toString());
            MaterialDialog update = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertTrue(AppRun.texts(update.getWindow().getDecorView()).contains("Faster page turning"));
            update.getActionButton(DialogAction.POSITIVE).performClick();
            Intent download;
            do { // services the app started earlier are passed over
                download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            } while (!UpdateService.class.getName().equals(download.getComponent().getClassName()));
            UpdateService service = Robolectric.buildIntentService(UpdateService.class, download).create().get();
            java.lang.reflect.Method handle = UpdateService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, download);
            File saved = new File(MXRConstant.APP_ROOT_PATH + "Update" + File.separator + "dreambook-9.9.9.apk");
            assertTrue(java.util.Arrays.equals(apk, java.nio.file.Files.readAllBytes(saved.toPath())));
            assertEquals("application/vnd.android.package-archive",
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getType());
            // A download the server cannot serve is reported and leaves no file.
            handle.invoke(service, new Intent(download).putExtra("url", download.getStringExtra("url") + ".missing"));
            assertTrue(AppRun.latestToastText().contains(str(R.string.app_download_failed)));
            assertFalse(new File(saved.getPath() + ".missing").exists());

            // Feedback: an empty one is refused on the screen, a written one reaches the server.
            tap(setting.findViewById(R.id.fl_message_feedback));
            final SuggestionActivity feedback = Robolectric.buildActivity(SuggestionActivity.class,
                    AppRun.nextStarted(SuggestionActivity.class)).setup().get();
            tap(feedback.findViewById(R.id.iv_commit));
            assertTrue(AppRun.latestDialogText().contains(str(R.string.min_size_length_message)));
            assertFalse(server.dump().contains("\"feedBackContent\""));
            ((EditText) feedback.findViewById(R.id.et_idea)).setText("The pages turn too slowly at night");
            tap(feedback.findViewById(R.id.iv_commit));
            assertTrue(AppRun.runUntil(() -> server.dump().contains("The pages turn too slowly at night"), 5000));
            assertTrue(AppRun.runUntil(feedback::isFinishing, 5000));
        } finally {
            server.publishAppVersion("1.0.0", "Version 1.0.0", null);
        }
    }
}
