package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.BookStoreNewFragment;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.db.UserDeviceDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookDetailActivityTest {

    private static final String CAT = "5F2A9C31D7E84B06A1C3E5F7092B4D6E";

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
