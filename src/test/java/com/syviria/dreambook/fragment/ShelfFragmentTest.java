package com.syviria.dreambook.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MXRARActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.adapter.ShelfHeaderAdapter;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookTag;
import com.syviria.dreambook.util.db.BookOrderDao;
import com.syviria.dreambook.view.widget.ShelfProgress;
import com.syviria.dreambook.view.widget.ShelfTabView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ShelfFragmentTest {
    static final String LIGHTHOUSE = "5F2A9C31D7E84B06A1C3E5F7092B4D6E";
    static final String OTTERS = "1E2D3C4B5A6978877665544332211000";


    static void touch(MainManageActivity main, int action, long down, float x, float y) {
        main.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Long-presses the cell from and drags it along its row a little past the cell to, as a finger does. */
    static void drag(MainManageActivity main, View from, View to) throws Exception {
        int[] a = new int[2];
        int[] b = new int[2];
        from.getLocationInWindow(a);
        to.getLocationInWindow(b);
        float y = a[1] + from.getHeight() / 2f;
        float x = b[0] + to.getWidth() / 2f + (b[0] < a[0] ? -1 : 1) * to.getWidth() / 4f;
        long down = SystemClock.uptimeMillis();
        touch(main, MotionEvent.ACTION_DOWN, down, a[0] + from.getWidth() / 2f, y);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
        for (int i = 0; i < 3; i++) {
            touch(main, MotionEvent.ACTION_MOVE, down, x, y);
            AppRun.runFor(100);
        }
        touch(main, MotionEvent.ACTION_UP, down, x, y);
        AppRun.runFor(500);
    }

    @Test
    public void shelfShowsProgressReordersAndOpensBooks() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        AppRun.downloadBook(main, LIGHTHOUSE);
        AppRun.server().failFile(OTTERS + ".zip", 300); // this download breaks off part way
        AppRun.tapDownload(main, OTTERS);
        final RecyclerView list = AppRun.shelf(main);
        assertTrue(AppRun.runUntil(() -> AppRun.texts(list.getChildAt(0)).contains("Counting with Otters")
                && list.getChildAt(0).findViewById(R.id.shelf_book_progress).getVisibility() == View.VISIBLE, 20000));
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.tv_sub_title).getVisibility());
        assertTrue(AppRun.texts(list.getChildAt(1)).contains("The Lighthouse Cat"));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.shelf_book_progress).getVisibility());
        AppRun.runFor(1500);

        drag(main, list.getChildAt(1), list.getChildAt(0));
        List<Book> stored = BookOrderDao.getInstance().getBooksSortedBy(main, 2);
        assertEquals(LIGHTHOUSE, stored.get(0).getGUID());
        assertEquals(OTTERS, stored.get(1).getGUID());

        AppRun.runFor(600);
        AppRun.shelf(main).getChildAt(0).performClick();
        assertEquals(LIGHTHOUSE, AppRun.nextStarted(MXRARActivity.class).getStringExtra("guid"));
    }

    /** In manage mode, deleting a header book and then one that moved up into its place removes the two tapped books. */
    @Test
    public void headerDeletesTheTappedBooks() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<Book> books = new ArrayList<>();
        for (String guid : new String[] {"A", "B", "C"}) {
            books.add(new Book());
            books.get(books.size() - 1).setGUID(guid);
        }
        RecyclerView header = new RecyclerView(host);
        header.setLayoutManager(new GridLayoutManager(host, 3));
        header.setAdapter(new ShelfHeaderAdapter(host, books));
        host.setContentView(header);
        ShelfFragment.managing = true;
        try {
            AppRun.runFor(300);
            deleteButton(header, "A").performClick();
            AppRun.runFor(1200);
            deleteButton(header, "C").performClick();
            AppRun.runFor(300);
            assertEquals(1, books.size());
            assertEquals("B", books.get(0).getGUID());
        } finally {
            ShelfFragment.managing = false;
        }
    }

    /**
     * Deleting a header book while a fourth book waits beyond the page: what the header reports to its list (a
     * removal, and the next book coming up) adds up to the cells it then has.
     */
    @Test
    public void headerDeleteReportsTheNextBookComingUp() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<Book> books = new ArrayList<>();
        for (String guid : new String[] {"A", "B", "C", "D"}) {
            books.add(new Book());
            books.get(books.size() - 1).setGUID(guid);
        }
        RecyclerView header = new RecyclerView(host);
        header.setLayoutManager(new GridLayoutManager(host, 3));
        final ShelfHeaderAdapter adapter = new ShelfHeaderAdapter(host, books);
        header.setAdapter(adapter);
        host.setContentView(header);
        final int[] reported = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                reported[0] -= itemCount;
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                reported[0] += itemCount;
            }
        });
        ShelfFragment.managing = true;
        try {
            AppRun.runFor(300);
            deleteButton(header, "A").performClick();
            assertEquals(adapter.getItemCount(), reported[0]);
        } finally {
            ShelfFragment.managing = false;
        }
    }

    /** The delete button of the header cell that shows the book with this GUID. */
    static View deleteButton(RecyclerView header, String guid) {
        for (int i = 0; i < header.getChildCount(); i++) {
            View cell = header.getChildAt(i);
            if (guid.equals(((Book) cell.findViewById(R.id.iv_content).getTag()).getGUID())) {
                return cell.findViewById(R.id.delete_book);
            }
        }
        throw new AssertionError("the header shows no book " + guid);
    }

    /** A shelf tab strip already on screen shows the tags it is given afterwards, then only those it is told to show. */
    @Test
    public void shelfTabStripShowsNewTags() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ShelfTabView strip = new ShelfTabView(host, null);
        host.setContentView(strip);
        AppRun.runFor(300);
        strip.setTagList(tags("Stories", "Science"));
        AppRun.runFor(300);
        String shown = AppRun.texts(strip);
        assertTrue(shown, shown.contains("Stories") && shown.contains("Science"));
        strip.setAllTagIds(new java.util.HashSet<>(java.util.Arrays.asList("2")));
        AppRun.runFor(300);
        shown = AppRun.texts(strip);
        assertTrue(shown, !shown.contains("Stories") && shown.contains("Science"));
    }

    /** A tap on a shelf tab other than the first highlights that tab. */
    @Test
    public void shelfTabTapHighlightsTappedTab() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ShelfTabView strip = new ShelfTabView(host, null);
        strip.setTagList(tags("Stories", "Science"));
        strip.setItemClickListener(tagId -> { });
        host.setContentView(strip);
        AppRun.runFor(300);
        RecyclerView tabs = (RecyclerView) strip.findViewById(R.id.shelf_tab_recyclerview);
        tabs.getChildAt(1).findViewById(R.id.titleView).performClick();
        AppRun.runFor(300);
        int select = host.getResources().getColor(R.color.bookshelf_case_typeface_select);
        assertEquals(select, ((TextView) tabs.getChildAt(1).findViewById(R.id.titleView)).getCurrentTextColor());
        assertEquals(host.getResources().getColor(R.color.bookshelf_case_typeface_nor),
                ((TextView) tabs.getChildAt(0).findViewById(R.id.titleView)).getCurrentTextColor());
    }

    static ArrayList<BookTag> tags(String... names) {
        ArrayList<BookTag> tags = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            tags.add(new BookTag());
            tags.get(i).setTagId(i + 1);
            tags.get(i).setTagName(names[i]);
        }
        return tags;
    }

    /** A progress ring on screen asks to be drawn again when it is given a new progress. */
    @Test
    public void progressRingRedrawsOnNewProgress() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ShelfProgress ring = new ShelfProgress(host);
        host.setContentView(ring);
        AppRun.runFor(300);
        View window = host.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        assertFalse(ring.isDirty());
        ring.setProgress(50);
        assertTrue(ring.isDirty());
    }
}
