package com.syviria.dreambook.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.activity.LoginActivity;
import com.syviria.dreambook.activity.MXRARActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.activity.MessagePushContentActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.view.dialog.BannerWebDialog;
import com.syviria.dreambook.view.widget.StoreTabView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BookStoreNewFragmentTest {

    /** Store tab: modules, banners and the one-time ad come from the server; taps open what they name. */
    @Test
    public void storeHomeShowsServerContentAndOpensIt() throws Exception {
        final MainManageActivity main = AppRun.startToMain().get();
        BookStoreNewFragment store = AppRun.openStore(main);
        String shown = AppRun.texts(store.getView());
        assertTrue(shown, shown.contains("Picked for you") && shown.contains("New books") && shown.contains("The Lighthouse Cat"));

        // the ad of the day (ADVERT_URL) is shown once; a tap on it opens its book
        assertTrue(AppRun.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("AdDialog") != null, 8000));
        DialogFragment ad = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AdDialog");
        ad.getDialog().findViewById(R.id.iv_ad).performClick();
        assertEquals("5F2A9C31D7E84B06A1C3E5F7092B4D6E",
                AppRun.follow(BookDetailActivity.class).get().getIntent().getStringExtra("bookGUID"));

        // banners (GET_BANNER_LIST): the second is a special topic; a tap reports the click (SOAP) and opens the topic
        AdapterView<?> gallery = (AdapterView<?>) store.getView().findViewById(R.id.image_wall_gallery);
        assertEquals(3, ((android.view.ViewGroup) store.getView().findViewById(R.id.page_control)).getChildCount());
        gallery.performItemClick(null, 1, 1);
        BooksActivity topic = AppRun.follow(BooksActivity.class).get();
        assertTrue(AppRun.runUntil(() -> AppRun.texts(topic.getWindow().getDecorView()).contains("Quiet books for the end of the day"), 8000));
        final String click = "[\"" + UserDeviceDao.getInstance().getDeviceId(main, "0") + "\",\"2\"]";
        assertTrue(AppRun.runUntil(() -> AppRun.server().dump().contains("\"kind\":\"bannerClick\",\"params\":" + click), 5000));

        // the third is a web page, opened in the app's page screen
        AppRun.runFor(900);
        gallery.performItemClick(null, 2, 2);
        assertTrue(AppRun.nextStarted(MessagePushContentActivity.class).getStringExtra("MessageUrl")
                .startsWith(AppRun.server().getHost() + "/web/banner/reading-week.html"));
    }

    /** In a topic's book list, a tap on the cover of a book the user has downloaded opens it in the reader. */
    @Test
    public void downloadedBookOpensFromItsCover() throws Exception {
        final String lighthouse = "5F2A9C31D7E84B06A1C3E5F7092B4D6E";
        MainManageActivity main = AppRun.startToMain().get();
        AppRun.downloadBook(main, lighthouse);
        BookStoreNewFragment store = AppRun.openStore(main);
        ((AdapterView<?>) store.getView().findViewById(R.id.image_wall_gallery)).performItemClick(null, 1, 1);
        final View topic = AppRun.follow(BooksActivity.class).get().getWindow().getDecorView();
        assertTrue(AppRun.runUntil(() -> cover(topic, lighthouse) != null, 8000));
        AppRun.runFor(900);
        while (shadowOf(main.getApplication()).getNextStartedActivity() != null) {
            // what the app opened before the tap (its experience book) is passed over
        }
        cover(topic, lighthouse).performClick();
        android.content.Intent opened = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(MXRARActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(lighthouse, opened.getStringExtra("guid"));
    }

    /** The cover in a store book list that shows the book with this GUID; null when none does. */
    private static View cover(View root, String guid) {
        if (root.getId() == R.id.iv_book_store_cover && root.getTag() instanceof StoreBook
                && guid.equals(((StoreBook) root.getTag()).getGUID()) && root.isShown()) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = cover(((android.view.ViewGroup) root).getChildAt(i), guid);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** An ad of the day that is a web page opens, on a tap, in the app's full-screen web dialog. */
    @Test
    public void webAdOpensInWebDialog() throws Exception {
        String bookAd = AppRun.server().setAdvert("{\"id\":2,\"name\":\"Reading week\",\"url\":\"/web/banner/reading-week.html\"}");
        try {
            final MainManageActivity main = AppRun.startToMain().get();
            AppRun.openStore(main);
            assertTrue(AppRun.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("AdDialog") != null, 8000));
            ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AdDialog")).getDialog()
                    .findViewById(R.id.iv_ad).performClick();
            AppRun.runFor(300);
            DialogFragment web = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AdWebViewDialog");
            assertEquals(AppRun.server().getHost() + "/web/banner/reading-week.html",
                    shadowOf((WebView) web.getDialog().findViewById(R.id.webView)).getLastLoadedUrl());
        } finally {
            AppRun.server().setAdvert(bookAd);
        }
    }

    /** A banner page in a host that is no FragmentActivity asks a guest, from the script's thread, to log in. */
    @Test
    public void bannerWebDialogAsksAGuestToLogIn() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BannerWebDialog page = new BannerWebDialog(host, AppRun.server().getHost() + "/web/banner/reading-week.html");
        page.show();
        BannerWebDialog.Common common = (BannerWebDialog.Common)
                shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("COMMON");
        Thread script = new Thread(common::needLogin);
        script.start();
        script.join();
        AppRun.runFor(300);
        assertTrue(AppRun.latestDialogText().contains(host.getString(R.string.competition_after_login)));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(1, AppRun.nextStarted(LoginActivity.class).getIntExtra("type", 0));
    }

    /**
     * Offline, a first visit to the store ends on the failure page, whose retry loads the store once online; the
     * next visit offline shows the copy that this load saved.
     */
    @Test
    public void offlineStoreRetriesOrShowsSavedCopy() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        new File(MXRConstant.BOOK_STORE_DATA_FILE).delete();
        AppRun.setOnline(false);
        final View first = openStoreTab(main);
        assertTrue(AppRun.runUntil(() -> first.findViewById(R.id.load_failed).getVisibility() == View.VISIBLE, 5000));
        AppRun.setOnline(true);
        first.findViewById(R.id.tv_load_failed).performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.texts(first).contains("The Lighthouse Cat"), 8000));

        MainManageActivity next = AppRun.startToMain().get();
        AppRun.setOnline(false);
        final View saved = openStoreTab(next);
        assertTrue(AppRun.runUntil(() -> AppRun.texts(saved).contains("The Lighthouse Cat"), 5000));
        assertEquals(View.VISIBLE, saved.findViewById(R.id.xrv_book_list).getVisibility());
    }

    /** Banners that come in after the first auto-scroll tick (a slow answer) still turn every 5 seconds. */
    @Test
    public void lateBannersStillScroll() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        com.syviria.dreambook.view.widget.BannerView banner = new com.syviria.dreambook.view.widget.BannerView(main);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        java.util.List<com.syviria.dreambook.model.PressBanner> banners = new java.util.ArrayList<>();
        for (String id : new String[] {"1", "2"}) {
            banners.add(new com.syviria.dreambook.model.PressBanner());
            banners.get(banners.size() - 1).setBannerID(id);
        }
        banner.setBanner(banners);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertEquals(1, ((AdapterView<?>) banner.findViewById(R.id.image_wall_gallery)).getSelectedItemPosition());
    }

    private static View openStoreTab(MainManageActivity main) {
        main.findViewById(R.id.iv_bookstore).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("BookStoreNewFragment").getView();
    }

    /** A tab strip whose first, selected tab starts at the screen's left edge underlines that tab. */
    @Test
    public void tabStripUnderlinesFirstTab() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StoreTabView strip = new StoreTabView(host, null);
        ArrayList<StoreTabView.TabItem> tabs = new ArrayList<>();
        for (String title : new String[] {"All", "Stories", "Science"}) {
            tabs.add(new StoreTabView.TabItem());
            tabs.get(tabs.size() - 1).title = title;
        }
        strip.setItems(tabs);
        host.setContentView(strip);
        AppRun.runFor(300);
        View line = strip.findViewById(R.id.book_category_line);
        assertEquals(View.VISIBLE, line.getVisibility());
        assertEquals(0f, line.getTranslationX(), 0f);
        assertEquals(strip.findViewById(R.id.titleView).getWidth(), line.getWidth());
    }

    /** The underline of a selected tab that scrolls off the strip is hidden. */
    @Test
    public void tabStripHidesUnderlineOfScrolledOffTab() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StoreTabView strip = new StoreTabView(host, null);
        strip.setItems(storeTabs("All", "Stories", "Science", "Animals", "Music", "Poems", "Games", "Colours", "Seasons"));
        host.setContentView(strip);
        AppRun.runFor(300);
        ((RecyclerView) strip.findViewById(R.id.shelf_tab_recyclerview)).scrollBy(200, 0);
        AppRun.runFor(300);
        assertEquals(View.GONE, strip.findViewById(R.id.book_category_line).getVisibility());
    }

    /** A tab strip already on screen shows the tabs it is given afterwards. */
    @Test
    public void tabStripShowsNewTabs() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StoreTabView strip = new StoreTabView(host, null);
        strip.setItems(storeTabs("All"));
        host.setContentView(strip);
        AppRun.runFor(300);
        strip.setItems(storeTabs("All", "Stories", "Science"));
        AppRun.runFor(300);
        String shown = AppRun.texts(strip);
        assertTrue(shown, shown.contains("Stories") && shown.contains("Science"));
    }

    /** A tap on the second tab gives it the highlight colour and moves the underline under it. */
    @Test
    public void tabStripTapSelectsTappedTab() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StoreTabView strip = new StoreTabView(host, null);
        strip.setItems(storeTabs("All", "Stories", "Science"));
        strip.setItemClickListener(index -> { });
        host.setContentView(strip);
        AppRun.runFor(300);
        RecyclerView tabs = (RecyclerView) strip.findViewById(R.id.shelf_tab_recyclerview);
        tabs.getChildAt(1).findViewById(R.id.titleView).performClick();
        AppRun.runFor(300);
        TextView second = (TextView) tabs.getChildAt(1).findViewById(R.id.titleView);
        assertEquals(host.getResources().getColor(R.color.bookshelf_case_typeface_select), second.getCurrentTextColor());
        int[] at = new int[2];
        second.getLocationOnScreen(at);
        assertEquals(at[0], strip.findViewById(R.id.book_category_line).getTranslationX(), 0f);
    }

    static ArrayList<StoreTabView.TabItem> storeTabs(String... titles) {
        ArrayList<StoreTabView.TabItem> tabs = new ArrayList<>();
        for (String title : titles) {
            tabs.add(new StoreTabView.TabItem());
            tabs.get(tabs.size() - 1).title = title;
        }
        return tabs;
    }

    /** The ad of the day is shown once: on the next start the store loads without it. */
    @Test
    public void seenAdIsNotShownAgain() throws Exception {
        final MainManageActivity first = AppRun.startToMain().get();
        AppRun.openStore(first);
        assertTrue(AppRun.runUntil(() -> first.getSupportFragmentManager().findFragmentByTag("AdDialog") != null, 8000));

        final MainManageActivity next = AppRun.startToMain().get();
        AppRun.openStore(next);
        AppRun.runFor(3000);
        assertNull(next.getSupportFragmentManager().findFragmentByTag("AdDialog"));
    }
}
