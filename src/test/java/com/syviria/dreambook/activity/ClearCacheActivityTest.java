package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.db.BookOrderDao;
import com.syviria.dreambook.util.db.DatabaseHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClearCacheActivityTest {
    static final String LIGHTHOUSE = "5F2A9C31D7E84B06A1C3E5F7092B4D6E";

    @Test
    public void clearingTheBookCacheRemovesDownloadedBooks() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        AppRun.downloadBook(main, LIGHTHOUSE);
        File picture = new File(MXRConstant.IMAGE_ROOT_PATH, "mine.png");
        picture.getParentFile().mkdirs();
        java.nio.file.Files.write(picture.toPath(), new byte[100]);
        main.findViewById(R.id.iv_bookmy).performClick();
        AppRun.runFor(500);
        main.findViewById(R.id.fl_setting).performClick();
        SettingActivity setting = AppRun.follow(SettingActivity.class).get();
        setting.findViewById(R.id.fl_clear_cache).performClick();
        final ClearCacheActivity clear = AppRun.follow(ClearCacheActivity.class).get();
        final TextView size = (TextView) clear.findViewById(R.id.tv_book_store_cache_size);
        assertTrue(AppRun.runUntil(() -> size.getText().toString().endsWith("KB"), 5000));

        clear.findViewById(R.id.rl_clear_book_store).performClick();
        assertTrue(AppRun.runUntil(() -> size.getVisibility() == View.INVISIBLE, 10000));
        assertNull(DatabaseHelper.getInstance(clear).findBookByGuid(LIGHTHOUSE));
        assertFalse(new File(ARUtil.getInstance().getAppDir(LIGHTHOUSE)).exists());
        assertTrue(picture.exists());
        main.findViewById(R.id.iv_bookshelf).performClick();
        AppRun.runFor(1000);
        assertFalse(AppRun.texts(main.findViewById(R.id.content)).contains("The Lighthouse Cat"));
    }

    @Test
    public void onLowStorageADownloadWaitsAndTheDialogClearsTheCache() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        File cached = new File(MXRConstant.DREAM_COMMENT_ROOT_PATH + "10001", "dynamics.json");
        cached.getParentFile().mkdirs();
        java.nio.file.Files.write(cached.toPath(), new byte[3000]);
        AppRun.freeStorage(200);
        Intent intent = new Intent(main, BookDetailActivity.class).putExtra("bookGUID", LIGHTHOUSE);
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
        AppRun.runFor(2000);
        detail.findViewById(R.id.pb_download).performClick();
        AppRun.runFor(300);
        DialogFragment dialog = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("ClearCacheDialog");
        assertNull(DatabaseHelper.getInstance(detail).findBookByGuid(LIGHTHOUSE));

        dialog.getView().findViewById(R.id.clear_cache).performClick();
        AppRun.runFor(2500);
        String cleared = detail.getString(R.string.already_clear, "|");
        assertTrue(AppRun.latestDialogText(), AppRun.latestDialogText().trim().matches(
                java.util.regex.Pattern.quote(cleared.split("\\|")[0]) + "[0-9.]+KB.*"));
        assertFalse(cached.exists());
        AppRun.runFor(2000);
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.clear_cache_unable).getVisibility());
    }

    @Test
    public void onLowStorageTheDialogClearsDownloadedBooks() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        AppRun.downloadBook(main, LIGHTHOUSE);
        int books = 0;
        for (Book book : BookOrderDao.getInstance().getFinishedBooks(main)) {
            books += book.getGUID().isEmpty() ? 0 : 1;
        }
        File cached = new File(MXRConstant.DREAM_COMMENT_ROOT_PATH + "10001", "dynamics.json");
        cached.getParentFile().mkdirs();
        java.nio.file.Files.write(cached.toPath(), new byte[3000]);
        AppRun.freeStorage(200);
        MainManageActivity low = Robolectric.buildActivity(MainManageActivity.class,
                main.getPackageManager().getLaunchIntentForPackage(main.getPackageName())).setup().get();
        DialogFragment dialog = (DialogFragment) low.getSupportFragmentManager().findFragmentByTag("ClearCacheDialog");
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.clear_book).getVisibility());

        dialog.getView().findViewById(R.id.clear_book).performClick();
        AppRun.runFor(500);
        assertNull(DatabaseHelper.getInstance(low).findBookByGuid(LIGHTHOUSE));
        assertEquals(low.getString(R.string.already_delete_books, books), AppRun.latestDialogText().trim());
        AppRun.runFor(2000);
        assertTrue(cached.exists());
    }
}
