package com.syviria.dreambook.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    static final String LIGHTHOUSE = "5F2A9C31D7E84B06A1C3E5F7092B4D6E";

    /** A video of the scene in the book's album is uploaded to be shared, and the book is sent by e-mail. */
    @Test
    public void albumVideoIsUploadedForSharingAndTheBookIsMailed() throws Exception {
        StandInServer server = AppRun.server();
        int id = server.addUser("13900000331", "secret331", "Album Sharer");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        AppRun.logIn(main, "13900000331", "secret331");
        // The book's album holds a photo and, older, a video that the recorder made while scanning.
        File album = new File(MXRConstant.SCREEN_SHOT_PATH + "The Lighthouse Cat");
        FileUtils.removeDirectory(album.getPath());
        album.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(album, "20170301_101500.mp4"))) {
            out.write("a recorded scene".getBytes("UTF-8"));
        }
        try (OutputStream out = new FileOutputStream(new File(album, "20170301_101600.jpg"))) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        final MXRARActivity reader = AppRun.openBook(main.get(),
                AppRun.placeBook(LIGHTHOUSE, "The Lighthouse Cat", "0", 2, ""), MXRARActivity.class).get();
        reader.MsgRemoveGameLoadingView();
        AppRun.runFor(1000);

        // The reader opens the album on the scan screen, turns to the video and shares it.
        reader.findViewById(R.id.iv_has_album).performClick();
        AppRun.runFor(500);
        android.app.DialogFragment albumDialog =
                (android.app.DialogFragment) reader.getFragmentManager().findFragmentByTag("imageDialog");
        List<String> files = albumDialog.getArguments().getStringArrayList("image_url");
        ((ViewPager) albumDialog.getView().findViewById(R.id.iv_viewPager))
                .setCurrentItem(files.indexOf(new File(album, "20170301_101500.mp4").getPath()));
        albumDialog.getView().findViewById(R.id.iv_dialog_share_main).performClick();
        Robolectric.buildActivity(ShareActivity.class, AppRun.nextStarted(ShareActivity.class)).setup();
        final String key = "shareVideo/" + id + "_20170301_101500.mp4";
        assertTrue(AppRun.runUntil(() -> server.dump().contains(key), 10000));

        // Sending the book by e-mail: a wrong address is refused on the screen, a right one reaches the server.
        reader.goMailSendActivity();
        final MailSendActivity mail = Robolectric.buildActivity(MailSendActivity.class,
                AppRun.nextStarted(MailSendActivity.class)).setup().get();
        ((EditText) mail.findViewById(R.id.et_mail_name)).setText("reader");
        ((EditText) mail.findViewById(R.id.auto_mail_postfix)).setText("nowhere");
        mail.findViewById(R.id.iv_commit).performClick();
        AppRun.runFor(1000);
        assertTrue(AppRun.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(mail.getString(R.string.mail_address_error)));
        ((EditText) mail.findViewById(R.id.auto_mail_postfix)).setText("example.com");
        mail.findViewById(R.id.iv_commit).performClick();
        assertTrue(AppRun.runUntil(mail::isFinishing, 8000));
        assertTrue(server.dump().contains("\"bookGuid\":\"" + LIGHTHOUSE + "\",\"email\":\"reader@example.com\""));
    }

    /** The screen is turned while the book is mailed: the answer shows no dialog on the screen that was closed. */
    @Test
    public void aMailAnsweredAfterTheScreenTurnedShowsNoDialogOnTheOldScreen() throws Exception {
        StandInServer server = AppRun.server();
        AppRun.startToMain();
        ActivityController<MailSendActivity> controller = Robolectric.buildActivity(MailSendActivity.class,
                new Intent().putExtra("guid", LIGHTHOUSE)).setup();
        MailSendActivity mail = controller.get();
        ((EditText) mail.findViewById(R.id.et_mail_name)).setText("turner");
        ((EditText) mail.findViewById(R.id.auto_mail_postfix)).setText("example.com");
        mail.findViewById(R.id.iv_commit).performClick();
        controller.recreate();
        assertTrue(AppRun.runUntil(() -> server.dump().contains("\"email\":\"turner@example.com\""), 8000));
        AppRun.runFor(1000);
        assertFalse(AppRun.latestDialogText().contains(mail.getString(R.string.send_success_message)));
    }
}
