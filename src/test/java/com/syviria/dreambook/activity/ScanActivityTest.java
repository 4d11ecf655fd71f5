package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.util.BookInfoStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    static final String LIGHTHOUSE = "5F2A9C31D7E84B06A1C3E5F7092B4D6E";
    static final String SEEDS = "8B4E1D2C6A9F47E3B5D0C8A7F6E5D4C3";
    static final String OTTERS = "1E2D3C4B5A6978877665544332211000";

    /** The scan screen as the main screen's scan button opens it, with its camera running. */
    public static ScanActivity openScan() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        Intent intent = new Intent(main, ScanActivity.class).putExtra("fromwhere", "bookStore");
        final ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        assertTrue(AppRun.runUntil(() -> scan.camera != null, 3000));
        return scan;
    }

    /** The QR code of text, as black and white pixels (true: dark) of a size x size picture. */
    static boolean[][] qr(String text, int size) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        boolean[][] dark = new boolean[size][size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                dark[y][x] = m.get(x, y);
            }
        }
        return dark;
    }

    /**
     * Holds the code in front of the camera: one preview frame (NV21) with the QR code of text in its middle, handed
     * once the scan screen takes codes: its preview callback is attached (500 ms after a (re)start of the scan) and a
     * second has gone by (System.currentTimeMillis) since the code it read last, as it drops a code read sooner.
     */
    public static void show(final ScanActivity scan, String text) throws Exception {
        assertTrue("the scan screen takes no codes", AppRun.runUntil(() ->
                ReflectionHelpers.getField(shadowOf(scan.camera), "previewCallback") != null
                && System.currentTimeMillis() - ReflectionHelpers.<Long>getField(scan, "lastScanTime") >= 1000, 5000));
        Camera.Size size = scan.camera.getParameters().getPreviewSize();
        boolean[][] code = qr(text, 360);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int qx = x - (size.width - 360) / 2;
                int qy = y - (size.height - 360) / 2;
                boolean dark = qx >= 0 && qy >= 0 && qx < 360 && qy < 360 && code[qy][qx];
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        shadowOf(scan.camera).invokePreviewCallback(frame);
        AppRun.runFor(1500);
    }

    /** The prompt the scan screen shows last (null while the last dialog is another kind). */
    static MaterialDialog dialog() {
        return ShadowDialog.getLatestDialog() instanceof MaterialDialog ? (MaterialDialog) ShadowDialog.getLatestDialog() : null;
    }

    static void confirm() throws Exception {
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        AppRun.runFor(300);
    }

    @Test
    public void publisherCodeFindsTheBookAndDownloadsIt() throws Exception {
        ScanActivity scan = openScan();
        show(scan, "9," + OTTERS);
        assertEquals(scan.getString(R.string.single_no_book, "Counting with Otters"), dialog().getContentView().getText().toString());
        confirm();
        confirm(); // download on the mobile network now
        assertTrue(AppRun.runUntil(() -> AppRun.downloaded(OTTERS), 20000));
        assertTrue(scan.isFinishing());
        assertTrue(AppRun.nextStarted(MainManageActivity.class).getBooleanExtra("shelf_page_bookshelf", false));
    }

    @Test
    public void codesTheServerDoesNotKnow() throws Exception {
        ScanActivity scan = openScan();
        // a picture from the gallery with a publisher code of no book
        boolean[][] code = qr("9,00000000000000000000000000000000", 300);
        Bitmap picture = Bitmap.createBitmap(340, 340, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFFFFFFFF);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                if (code[y][x]) {
                    picture.setPixel(x + 20, y + 20, 0xFF000000);
                }
            }
        }
        File file = new File(scan.getCacheDir(), "code.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        scan.findViewById(R.id.btn_photos).performClick();
        Intent pick = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(AppRun.runUntil(() -> dialog() != null && scan.getString(R.string.qr_not_recoginze)
                .equals(dialog().getContentView().getText().toString()), 8000));
        confirm(); // scan again

        // an activation code that is not in the server's list: the server's answer is shown
        show(scan, "http://www.example.com/activate?a_c=J16-NO-SUCH-CODE");
        assertEquals("this activation code is not valid", AppRun.latestToastText().trim());

        // a DIY book's code of a book the server does not have
        show(scan, "{\"type\":\"diybook\",\"bookguid\":\"00000000000000000000000000000001\"}");
        assertEquals(scan.getString(R.string.server_request_failed), AppRun.latestToastText().trim());

        // the login's answer that binds a channel (request 2, which no screen of the app asks for, so the app holds
        // no channel code): the server knows no such code and the screen says so
        org.robolectric.shadows.ShadowToast.reset();
        shadowOf(scan).callOnActivityResult(2, Activity.RESULT_OK, null);
        assertTrue(AppRun.runUntil(() -> scan.getString(R.string.server_request_failed)
                .equals(AppRun.latestToastText().trim()), 5000));
    }

    @Test
    public void activationCodeUnlocksThePaidBookAndDownloadsIt() throws Exception {
        AppRun.server().addActivationCode("J16-SCAN-1", 1, SEEDS);
        ScanActivity scan = openScan();
        show(scan, "http://www.example.com/activate?a_c=J16-SCAN-1");
        assertTrue(dialog().getContentView().getText().toString().contains("Seeds in the Wind"));
        confirm();
        confirm();
        assertTrue(AppRun.runUntil(() -> AppRun.downloaded(SEEDS), 20000));
        assertTrue(JSON.parseObject(AppRun.server().dump()).getJSONArray("activations").toString().contains("J16-SCAN-1"));
    }

    @Test
    public void diyBookCodeFindsTheBookAndDownloadsIt() throws Exception {
        final String guid = "D16A0000000000000000000000000029";
        int maker = AppRun.server().addUser("13900000291", "secret1", "Maker");
        AppRun.server().addDiyBook(guid, maker, "Paper Boats",
                java.util.Collections.singletonMap("config.json", "{\"bookName\":\"Paper Boats\"}".getBytes("UTF-8")));
        final ScanActivity scan = openScan();
        show(scan, "{\"type\":\"diybook\",\"bookguid\":\"" + guid + "\"}");
        assertTrue(AppRun.runUntil(() -> dialog() != null && scan.getString(R.string.single_no_book, "Paper Boats")
                .equals(dialog().getContentView().getText().toString()), 5000));
        confirm();
        confirm();
        assertTrue(AppRun.runUntil(() -> AppRun.downloaded(guid), 20000));
    }

    @Test
    public void customizationCodeDownloadsItsBooks() throws Exception {
        ScanActivity scan = openScan();
        show(scan, "http://www.example.com/book?cid=C100");
        assertTrue(AppRun.runUntil(() -> dialog() != null && scan.getString(R.string.multi_no_book, 2)
                .equals(dialog().getContentView().getText().toString()), 5000));
        confirm();
        confirm();
        assertTrue(AppRun.runUntil(() -> AppRun.downloaded(LIGHTHOUSE) && AppRun.downloaded(OTTERS), 30000));
    }

    /** An audit code (fifth field 1) whose last field is the book's link: the book it names is offered. */
    @Test
    public void auditCodeWithALinkFindsTheBook() throws Exception {
        final ScanActivity scan = openScan();
        show(scan, "audit," + OTTERS + ",x,x,1,http://www.example.com/otters");
        assertTrue(AppRun.runUntil(() -> dialog() != null && scan.getString(R.string.single_no_book, "Counting with Otters")
                .equals(dialog().getContentView().getText().toString()), 5000));
    }

    @Test
    public void previewCodeDownloadsTheBooksPreview() throws Exception {
        ScanActivity scan = openScan();
        show(scan, "http://www.preview.example:2628/DreamBrowser.html,P1001");
        assertEquals(scan.getString(R.string.single_no_book, "The Lighthouse Cat"), dialog().getContentView().getText().toString());
        confirm();
        confirm();
        assertTrue(AppRun.runUntil(() -> AppRun.downloaded(LIGHTHOUSE), 20000));
        assertTrue(new BookInfoStore().isPreviewBook(scan, LIGHTHOUSE));
    }

    /** A code of JSON that names no DIY book is no book's code: the screen says it can't read it. */
    @Test
    public void jsonCodeOfNoDiyBookIsNotRecognised() throws Exception {
        final ScanActivity scan = openScan();
        show(scan, "{\"type\":\"book\"}");
        assertTrue(AppRun.runUntil(() -> dialog() != null && scan.getString(R.string.qr_not_recoginze)
                .equals(dialog().getContentView().getText().toString()), 5000));
    }

    /** A preview code without its book's id: the screen says it can't read it. */
    @Test
    public void previewCodeWithoutABookIsNotRecognised() throws Exception {
        final ScanActivity scan = openScan();
        show(scan, "http://www.preview.example:2628/DreamBrowser.html");
        assertTrue(AppRun.runUntil(() -> dialog() != null && scan.getString(R.string.qr_not_recoginze)
                .equals(dialog().getContentView().getText().toString()), 5000));
    }

    /** Closing the scan screen releases the player of its beep. */
    @Test
    public void closingTheScanReleasesItsBeep() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        Intent intent = new Intent(main, ScanActivity.class).putExtra("fromwhere", "bookStore");
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        MediaPlayer beep = ReflectionHelpers.getField(scan.get().resumeHelper, "player");
        scan.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(beep).getState());
    }
}
