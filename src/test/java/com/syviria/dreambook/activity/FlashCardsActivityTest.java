package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.PictureCamera;
import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.CardOffLineReadFragment;
import com.syviria.dreambook.util.BookJsonStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureCamera.class)
public class FlashCardsActivityTest {
    static final String OTTERS = "1E2D3C4B5A6978877665544332211000";

    /**
     * A flash card book (type "5") opens on its card kinds, one per course; the cognition cards show the
     * course's pages, the reader's own photo replaces a card's picture, and the book reopens on the same kind.
     */
    @Test
    public void cardsOfACourseOpenAndTakeTheReadersPhoto() throws Exception {
        PictureCamera.addBackCamera();
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        final FlashCardsActivity cards = AppRun.openBook(main.get(),
                AppRun.placeBook(OTTERS, "Counting with Otters", "5", 1, ""), FlashCardsActivity.class).get();
        assertTrue(AppRun.runUntil(() -> cards.findViewById(R.id.iv_listen).getVisibility() == View.INVISIBLE, 8000));
        assertEquals(View.VISIBLE, cards.findViewById(R.id.iv_cognition).getVisibility());
        cards.findViewById(R.id.iv_cognition).performClick();
        assertTrue(AppRun.runUntil(() -> cards.getSupportFragmentManager().findFragmentById(R.id.content)
                instanceof CardOffLineReadFragment, 3000));
        assertEquals(2, cards.getPhotos().size());
        final CardOffLineReadFragment card =
                (CardOffLineReadFragment) cards.getSupportFragmentManager().findFragmentById(R.id.content);
        AppRun.runFor(1000);
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }

        // The reader changes the card's picture with the camera.
        card.getView().findViewById(R.id.iv_marker_change).performClick();
        cards.findViewById(R.id.btn_image_actual).performClick();
        Intent take = AppRun.nextStarted(ImageCaptureActivity.class);
        ImageCaptureActivity camera = Robolectric.buildActivity(ImageCaptureActivity.class, take).setup().get();
        camera.findViewById(R.id.iv_camera_take).performClick();
        assertTrue(AppRun.runUntil(camera::isFinishing, 5000));
        String photo = shadowOf(camera).getResultIntent().getStringExtra("name");
        shadowOf(cards).receiveResult(take, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        AppRun.runFor(500);
        assertEquals(photo, BookJsonStore.getInstance().getPageUrl(cards.getChangeMarkerPath(), 1));
        assertEquals(256, BitmapFactory.decodeFile(photo).getWidth());

        // Opened again, the book goes straight to the cognition cards.
        cards.finish();
        final FlashCardsActivity again = AppRun.openBook(main.get(),
                AppRun.placeBook(OTTERS, "Counting with Otters", "5", 1, ""), FlashCardsActivity.class).get();
        assertTrue(AppRun.runUntil(() -> again.getSupportFragmentManager().findFragmentById(R.id.content)
                instanceof CardOffLineReadFragment, 8000));
    }
}
