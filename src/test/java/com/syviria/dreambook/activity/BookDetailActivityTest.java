package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.BookStoreNewFragment;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.db.UserDeviceDao;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BookDetailActivityTest {

    private static final String CAT = "5F2A9C31D7E84B06A1C3E5F7092B4D6E";
    private static final String SEEDS = "8B4E1D2C6A9F47E3B5D0C8A7F6E5D4C3";

    /** A store book's page: detail, tags, publisher, collect and uncollect, the guide video. */
    @Test
    public void detailPageFromStore() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        BookStoreNewFragment store = AppRun.openStore(main);
        store.getView().findViewById(R.id.iv_second_type_pic).performClick();
        final BookDetailActivity detail = AppRun.follow(BookDetailActivity.class).get();
        assertTrue(AppRun.runUntil(() -> AppRun.texts(detail.getWindow().getDecorView()).contains("Reading"), 10000));
        String shown = AppRun.texts(detail.getWindow().getDecorView());
        assertTrue(shown, shown.contains("A small cat keeps the lamp") && shown.contains("Harbor"));
        // The book's preview page comes with the page (no "preview failed").
        assertTrue(AppRun.runUntil(() -> new File(ARUtil.getInstance().getFirstPreviewPath(CAT)).isFile(), 10000));

        detail.findViewById(R.id.tv_publisher).performClick();
        assertTrue(AppRun.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null, 5000));
        assertTrue(AppRun.texts(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                .contains("Harbor Lane Press"));

        AppRun.runFor(900);
        detail.findViewById(R.id.btn_collect).performClick();
        assertTrue(AppRun.runUntil(() -> collected(CAT), 5000));
        AppRun.runFor(900);
        detail.findViewById(R.id.btn_collect).performClick();
        assertTrue(AppRun.runUntil(() -> !collected(CAT), 5000));

        AppRun.runFor(900);
        detail.findViewById(R.id.iv_video).performClick();
        assertTrue(AppRun.follow(OnlineVideoActivity.class).get().getIntent().getStringExtra("videoUrl")
                .startsWith(AppRun.server().getHost() + "/book/instruction/"));
    }

    /** The page previews the book's comments (BOOK_COMMENT_LIST) with their writers; "look more" comes only from three on. */
    @Test
    public void commentsPreview() throws Exception {
        final String otters = "1E2D3C4B5A6978877665544332211000";
        AppRun.server().addBookComment(AppRun.server().addUser("h15ann@example.com", "pw", "Ann"), otters, "Lovely pictures", 5);
        AppRun.server().addBookComment(AppRun.server().addUser("h15ben@example.com", "pw", "Ben"), otters, "My son counts along", 4);
        MainManageActivity main = AppRun.startToMain().get();
        StoreBook book = new StoreBook();
        book.setGUID(otters);
        ARUtil.getInstance().openBookDetail(main, book, 0);
        final BookDetailActivity detail = AppRun.follow(BookDetailActivity.class).get();
        assertTrue(AppRun.runUntil(() -> comments(detail).contains("My son counts along"), 10000));
        String shown = comments(detail);
        assertTrue(shown, shown.contains("Ben") && shown.contains("Ann") && shown.contains("Lovely pictures"));
        assertEquals(View.GONE, detail.findViewById(R.id.tv_look_more).getVisibility());
    }

    /** The comment whose delete was confirmed is the one that goes, though another row's like was tapped before the answer. */
    @Test
    public void deletingACommentRemovesThatCommentThoughAnotherWasTapped() throws Exception {
        int writer = AppRun.server().addUser("13900006001", "pw13900006001", "Quick Tapper");
        AppRun.server().addBookComment(writer, SEEDS, "Delete this one", 5);
        AppRun.server().addBookComment(writer, SEEDS, "Keep this one", 4);
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        AppRun.logIn(main, "13900006001", "pw13900006001");
        StoreBook seeds = new StoreBook();
        seeds.setGUID(SEEDS);
        ARUtil.getInstance().openBookDetail(main.get(), seeds, 0);
        final BookDetailActivity detail = AppRun.follow(BookDetailActivity.class).get();
        assertTrue(AppRun.runUntil(() -> comments(detail).contains("Delete this one"), 10000));
        commentRow(detail, "Delete this one").findViewById(R.id.iv_delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Thread.sleep(800);
        commentRow(detail, "Keep this one").findViewById(R.id.iv_zan).performClick();
        AppRun.runUntil(() -> !comments(detail).contains("Delete this one"), 5000);
        assertFalse(comments(detail).contains("Delete this one"));
        assertTrue(comments(detail).contains("Keep this one"));
    }

    /** The comment list's row, drawn by its adapter, that shows this text. */
    private static View commentRow(BookDetailActivity detail, String text) {
        ListView list = (ListView) detail.findViewById(R.id.lv_container);
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppRun.texts(row).contains(text)) {
                return row;
            }
        }
        return null;
    }

    /** The rows of the page's comment list, drawn by its adapter. */
    private static String comments(BookDetailActivity detail) {
        ListView list = (ListView) detail.findViewById(R.id.lv_container);
        StringBuilder rows = new StringBuilder();
        for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            rows.append(AppRun.texts(list.getAdapter().getView(i, null, list)));
        }
        return rows.toString();
    }

    /**
     * A book's preview (the parts its file list's preViewPages names): the page picture shows, a tap downloads the
     * page's config and resources, and the page's 3D button opens the model in the viewer.
     */
    @Test
    public void previewDownloadsAndOpensPageModel() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        StoreBook seeds = new StoreBook();
        seeds.setGUID(SEEDS);
        ARUtil.getInstance().openBookDetail(main, seeds, 0);
        final BookDetailActivity detail = AppRun.follow(BookDetailActivity.class).get();
        assertTrue(AppRun.runUntil(() -> detail.findViewById(R.id.btn_download_preview).getVisibility() == View.VISIBLE, 10000));
        assertTrue(new File(ARUtil.getInstance().getFirstPreviewPath(SEEDS)).isFile());

        AppRun.runFor(900);
        detail.findViewById(R.id.btn_download_preview).performClick();
        final ViewGroup buttons = (ViewGroup) detail.findViewById(R.id.fl_default_parent);
        assertTrue(AppRun.runUntil(() -> buttons.getChildCount() == 1, 10000));
        AppRun.runFor(900);
        buttons.getChildAt(0).performClick();
        Intent model = AppRun.nextStarted(ModelViewActivity.class);
        assertEquals(SEEDS + "/dataPreview/lamp/lamp.dat", model.getStringExtra("modelPath"));
        assertEquals("Seeds in the Wind", model.getStringExtra("bookName"));
    }

    /**
     * A recommended book that the app has not got downloads from its row's button, though the row (built from the
     * page's extension info) has no book type: the server's detail of the book is fetched first.
     */
    @Test
    public void recommendedBookDownloads() throws Exception {
        final String otters = "1E2D3C4B5A6978877665544332211000";
        final BookDetailActivity detail = BookCommentJobTest.openDetail(CAT);
        assertTrue(AppRun.runUntil(() -> ((TextView) detail.findViewById(R.id.recommend_book_title2)).getText()
                .toString().contains("Counting with Otters"), 10000));
        AppRun.tapDownload(detail.findViewById(R.id.cp_download_state2));
        assertTrue(AppRun.runUntil(() -> AppRun.downloaded(otters), 20000));
    }

    /** A recommended book taken down since the page showed it (GET_BOOK_DETAIL answers 404) tells its detail failed. */
    @Test
    public void takenDownRecommendedBookReportsFailure() throws Exception {
        final String otters = "1E2D3C4B5A6978877665544332211000";
        final BookDetailActivity detail = BookCommentJobTest.openDetail(CAT);
        assertTrue(AppRun.runUntil(() -> ((TextView) detail.findViewById(R.id.recommend_book_title2)).getText()
                .toString().contains("Counting with Otters"), 10000));
        AppRun.server().takeDownBook(otters, "withdrawn by the publisher");
        try {
            detail.findViewById(R.id.cp_download_state2).performClick();
            assertTrue(AppRun.runUntil(() -> detail.getString(R.string.get_book_detail_fail).equals(AppRun.latestToastText()), 10000));
        } finally {
            AppRun.server().takeDownBook(otters, null);
        }
    }

    /** A book the server no longer has (GET_BOOK_PURCHASE_MODE answers 404) closes its page with a message. */
    @Test
    public void missingBookClosesPage() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        StoreBook gone = new StoreBook();
        gone.setGUID("00000000000000000000000000000404");
        ARUtil.getInstance().openBookDetail(main, gone, 0);
        final BookDetailActivity detail = AppRun.follow(BookDetailActivity.class).get();
        assertTrue(AppRun.runUntil(detail::isFinishing, 8000));
        assertEquals(detail.getString(R.string.book_missing), AppRun.latestToastText());
    }

    private static boolean collected(String guid) throws Exception {
        String device = UserDeviceDao.getInstance().getDeviceId(RuntimeEnvironment.getApplication(), "0");
        for (Object o : JSON.parseObject(AppRun.server().dump()).getJSONArray("collects")) {
            if (guid.equals(((JSONObject) o).getString("bookGuid")) && device.equals(((JSONObject) o).getString("deviceId"))) {
                return true;
            }
        }
        return false;
    }
}
