package com.syviria.dreambook.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MXRARActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.activity.TestTipActivity;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.view.dialog.ImageShowDialog2;
import com.syviria.dreambook.view.widget.ZoomableViewGroup;
import com.syviria.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OffLineReadFragmentTest {
    static final String OTTERS = "1E2D3C4B5A6978877665544332211000";
    static final String SEEDS = "8B4E1D2C6A9F47E3B5D0C8A7F6E5D4C3";

    /** The picture dialog that shows now. */
    static ImageShowDialog2 pictureDialog() {
        ImageShowDialog2 found = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ImageShowDialog2 && d.isShowing()) {
                found = (ImageShowDialog2) d;
            }
        }
        return found;
    }

    static int shownPicture() {
        ImageView image = (ImageView) pictureDialog().findViewById(R.id.iv_content);
        android.graphics.Bitmap picture = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    /** A touch of fingers at these x positions, all on one row. */
    /** Opens Counting with Otters from the shelf and waits for its offline pages. */
    public static MXRARActivity openOtters(MainManageActivity main) throws Exception {
        final MXRARActivity reader = AppRun.openBook(main,
                AppRun.placeBook(OTTERS, "Counting with Otters", "0", 1, ""), MXRARActivity.class).get();
        assertTrue(AppRun.runUntil(() -> reader.getSupportFragmentManager().findFragmentById(R.id.content)
                instanceof NormalBookOffLineReadFragment, 8000));
        return reader;
    }

    static MotionEvent fingers(int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** An editor reads page by page (page pictures, the course test) and takes a page out of the book. */
    @Test
    public void pagesShowTheirMediaTestsAndCanBeDeletedByAnEditor() throws Exception {
        StandInServer server = AppRun.server();
        int id = server.addUser("13900000311", "secret311", "Page Editor");
        server.makeEditor(id, "all");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        AppRun.logIn(main, "13900000311", "secret311");
        final MXRARActivity reader = openOtters(main.get());
        final NormalBookOffLineReadFragment pages =
                (NormalBookOffLineReadFragment) reader.getSupportFragmentManager().findFragmentById(R.id.content);
        AppRun.runFor(1000);
        ShadowDialog.getLatestDialog().dismiss();

        // The reader picks page 2 on the page strip: its picture shows, and its course has a test.
        android.view.ViewGroup strip = (android.view.ViewGroup) pages.getView().findViewById(R.id.ll_photos);
        strip.getChildAt(1).findViewById(R.id.iv_photo_content).performClick();
        assertTrue(AppRun.runUntil(() -> pages.getCurrentPageIndex() == 2 && pictureDialog() != null, 3000));
        int shown = shownPicture();  // decoded as RGB 565: each channel within 8 of the page's colour
        int page2 = Color.parseColor("#FFB74D");
        assertTrue(Math.abs(Color.red(shown) - Color.red(page2)) <= 8 && Math.abs(Color.green(shown) - Color.green(page2)) <= 8
                && Math.abs(Color.blue(shown) - Color.blue(page2)) <= 8);
        pictureDialog().dismiss();
        View practice = pages.getView().findViewById(R.id.btn_practice);
        assertEquals(View.VISIBLE, practice.getVisibility());
        practice.performClick();
        Intent test = AppRun.nextStarted(TestTipActivity.class);
        assertEquals("course1", test.getStringExtra("courseID"));
        assertTrue(test.getIntExtra("testCount", 0) > 0);

        // The editor deletes page 2: the server records it and the book keeps it as deleted.
        AppRun.runFor(1000);
        View delete = pages.getView().findViewById(R.id.iv_emergency_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(AppRun.runUntil(() -> "m2".equals(DatabaseHelper.getInstance(reader).findBookByGuid(OTTERS)
                .getDeletedPageNos()), 5000));
        assertTrue(server.dump(), server.dump().contains("\"" + OTTERS + "\":[\"m2\"]"));
    }

    /** A book locked from page 2 on: neither the page strip nor a flip opens pages 2 and 3; the unlock is offered. */
    @Test
    public void pagesFromTheLockedOneStayShut() throws Exception {
        StandInServer server = AppRun.server();
        server.addUser("13900000312", "secret312", "Locked Reader");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        AppRun.logIn(main, "13900000312", "secret312");
        com.syviria.dreambook.model.Book book = AppRun.placeBook(SEEDS, "Seeds in the Wind", "0", 1, "m2");
        book.setBookPrice(20);
        DatabaseHelper.getInstance(main.get()).updateBook(book);
        final MXRARActivity reader = AppRun.openBook(main.get(), book, MXRARActivity.class).get();
        assertTrue(AppRun.runUntil(() -> reader.getSupportFragmentManager().findFragmentById(R.id.content)
                instanceof NormalBookOffLineReadFragment, 8000));
        final NormalBookOffLineReadFragment pages =
                (NormalBookOffLineReadFragment) reader.getSupportFragmentManager().findFragmentById(R.id.content);
        AppRun.runFor(1000);
        assertEquals(1, pages.getCurrentPageIndex());

        android.view.ViewGroup strip = (android.view.ViewGroup) pages.getView().findViewById(R.id.ll_photos);
        strip.getChildAt(2).findViewById(R.id.iv_photo_content).performClick();
        assertTrue(AppRun.runUntil(() -> reader.getSupportFragmentManager().findFragmentByTag("PaySingleDialog") != null, 8000));
        assertEquals(1, pages.getCurrentPageIndex());
        AppRun.runFor(1000);
        pages.flipNext();
        AppRun.runFor(1000);
        assertEquals(1, pages.getCurrentPageIndex());
    }

    /** Spreading two fingers from 240 to 300 px apart zooms the page by 300 / 240. */
    @Test
    public void aPinchZoomsByHowFarTheFingersSpread() throws Exception {
        final MXRARActivity reader = openOtters(AppRun.startToMain().get());
        AppRun.runFor(1000);
        ZoomableViewGroup zoom = (ZoomableViewGroup) reader.findViewById(R.id.zv_fullscreen);
        zoom.onTouchEvent(fingers(MotionEvent.ACTION_DOWN, 100));
        zoom.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300));
        zoom.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 80, 320));
        zoom.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 65, 335));
        zoom.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 50, 350));
        assertEquals(1.25f, zoom.getScaleFactor(), 0.01f);
    }
}
