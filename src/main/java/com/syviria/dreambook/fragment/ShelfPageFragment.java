/*
 * Hosts shelf pages in a ShelfViewPager with a TabLayout. It routes the finish button, touch
 * events, edit-mode changes and book-list changes to whichever ShelfFragment is current. Two
 * ShelfFragments are built (type 2, then type 0), but the pager adapter reports pageCount pages,
 * so with pageCount at 1 only the type 2 page is shown. The last page is restored from shared
 * preferences when the view is created. ShelfFragment calls back into this class to show or hide
 * the finish view and to lock the tabs while editing.
 */
package com.syviria.dreambook.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BookListRegistry;
import com.syviria.dreambook.view.widget.ShelfViewPager;

import java.util.ArrayList;
import java.util.List;

public class ShelfPageFragment extends Fragment implements View.OnClickListener, BookListRegistry.Listener {

    /**
     * The preferences file and key that getSavedPage reads the page index from.
     */
    private final String prefName = "share_pre_shelf";
    private final String pageNumKey = "page_num";

    /**
     * Static, so all instances share it. It is true from onViewCreated until onDestroyView.
     */
    public static boolean editing = false;

    private final int defaultPage = 0;

    private final int minPage = 0;
    /**
     * Sets both the adapter's page count and the number of custom tab views built.
     */
    private final int pageCount = 1;

    private final int messageDelay = 500;

    private ShelfViewPager viewPager;
    private ShelfPagerAdapter pagerAdapter;
    private LinearLayout finishView;
    private MainManageActivity activity;

    private TabLayout tabLayout;

    private ArrayList<ShelfFragment> fragments = new ArrayList<ShelfFragment>();

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int pageIndex = msg.what;
        }
    };

    /**
     * Maps the pager's index straight into the fragments list, so the order in initFragments
     * decides which fragment each position holds. Returns null before the view exists.
     */
    private ShelfFragment currentFragment() {
        if (viewPager == null) {
            return null;
        }
        int currentItem = viewPager.getCurrentItem();
        return fragments.get(currentItem);
    }

    public static ShelfPageFragment newInstance() {
        return new ShelfPageFragment();
    }

    /**
     * Position 0 starts bold in the selected color and the others start plain. Nothing in this
     * class restyles the tabs when the selection changes.
     */
    private View createTabView(int position) {
        View view = LayoutInflater.from(activity).inflate(R.layout.shelfpage_tab_item, null);
        TextView tabTitle = (TextView) view.findViewById(R.id.tab_title);
        tabTitle.setText(getTabTitle(position));
        if (position == 0) {
            tabTitle.setTypeface(Typeface.DEFAULT_BOLD);
            tabTitle.setTextColor(getResources().getColor(R.color.bookshelf_case_typeface_select));
        } else {
            tabTitle.setTypeface(Typeface.DEFAULT);
            tabTitle.setTextColor(getResources().getColor(R.color.bookshelf_case_typeface_nor));

        }
        return view;
    }

    /**
     * Titles follow the order in initFragments: position 0 is the type 2 page and position 1 is
     * the type 0 page. Any other position gets null.
     */
    private String getTabTitle(int position) {
        switch (position) {
            case 1:
                return getResources().getString(R.string.shelf_last_read);
            case 0:
                return getResources().getString(R.string.shelf_like);
            default:
                return null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainManageActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shelf_page, container, false);
    }

    /**
     * Defaults to page 0. The adapter must already be set on the pager. For example, a saved 1
     * with a count of 1 becomes 0.
     */
    private int getSavedPage() {
        SharedPreferences sp = activity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        int page = sp.getInt(pageNumKey, defaultPage);
        // Clamp to the last available page
        if (page >= viewPager.getAdapter().getCount()) {
            page = viewPager.getAdapter().getCount() - 1;
        }
        return page;
    }

    private void initFragments() {
        // The list index is the pager position, so type 2 is page 0 and type 0 is page 1.
        fragments.add(ShelfFragment.newInstance(2));
        fragments.add(ShelfFragment.newInstance(0));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editing = true;
        initFragments();

        tabLayout = (TabLayout) view.findViewById(R.id.tablayout);
        finishView = (LinearLayout) view.findViewById(R.id.tv_finish);
        viewPager = (ShelfViewPager) view.findViewById(R.id.shelf_page);
        // The child fragment manager ties the page fragments to this fragment's lifecycle.
        pagerAdapter = new ShelfPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setShelfPageFragment(this);
        viewPager.setOffscreenPageLimit(1);
        tabLayout.setupWithViewPager(viewPager);

        finishView.setOnClickListener(this);
        //创建tab视图
        for (int i = 0; i < pageCount; i++) {
            TabLayout.Tab tabAt = tabLayout.getTabAt(i);
            if (tabAt != null) {
                tabAt.setCustomView(createTabView(i));
            }
        }
        if (!ARUtil.getInstance().hasShowGuideBuyHistory(activity)) {
            activity.setFragmentVisible(true);
        }
        BookListRegistry.getInstance().register(this);
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.setStatusBarVisible(false);
        }
        // Runs last, after the adapter is attached, because getSavedPage and setCurrentPage both
        // read the adapter count.
        setCurrentPage(getSavedPage());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hides the status bar again each time this fragment is shown, on Lollipop and later.
        if (!hidden) {
            if (activity == null) {
                return;
            }
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				activity.setStatusBarVisible(false);
			}
        }
    }

    @Override
    public void onDestroyView() {
        editing = false;
        BookListRegistry.getInstance().unregister(this.toString());
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The finish view leaves edit mode on the current page and clears its selection.
            case R.id.tv_finish:
                ShelfFragment currentFragment = currentFragment();
                if (currentFragment != null) {
                    currentFragment.setEditMode(false);
                    currentFragment.clearSelection();
                }
                break;
            default:
                break;
        }
    }

    public boolean handleTouch(MotionEvent event) {
        ShelfFragment currentFragment = currentFragment();
        // With no current page, the event is reported as handled.
        if (currentFragment == null) {
            return true;
        }
        return currentFragment.handleTouch(event);
    }

    private class ShelfPagerAdapter extends FragmentPagerAdapter {

        public ShelfPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        /**
         * FragmentPagerAdapter calls this only when its manager holds no fragment for the
         * position, and it returns the prebuilt instance from the list.
         */
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    /**
     * 禁掉tab
     */
    public void setTabsClickable(boolean clickable) {
        // Also turns pager swiping on or off. The tab views are taken as the children of the
        // TabLayout's first child, cast to LinearLayout.
        viewPager.setScrollEnable(clickable);
        LinearLayout container = (LinearLayout) tabLayout.getChildAt(0);
        for (int i = 0; i < container.getChildCount(); i++) {
            View tabView = container.getChildAt(i);
            if (tabView != null) {
                tabView.setClickable(clickable);
            }
        }
    }

    public void showFinish() {
        finishView.setVisibility(View.VISIBLE);
    }

    public void hideFinish() {
        finishView.setVisibility(View.GONE);
    }

    public void setTabsVisible(boolean visible) {
    }

    public void setHeaderVisible(boolean visible) {
    }

    /**
     * 设置当前页面的位置，如果页面不存在，什么也不做
     */
    public void setCurrentPage(int position) {
        if (viewPager == null) {
            return;
        }
        // For example, with a count of 1, position 1 is ignored.
        if (position >= pagerAdapter.getCount()) {
            return;
        }
        viewPager.setCurrentItem(position);
    }

    public void updateEditMode(boolean editing) {
        ShelfFragment currentFragment = currentFragment();
        if (currentFragment != null) {
            currentFragment.updateEditMode(editing);
        }
    }

    public boolean isCurrentPage(int position) {
        // Compares against the raw pager index, so callers must pass a page position.
        return position == viewPager.getCurrentItem();
    }

    public void sendEmptyMessage() {
        // Sends message 0 to the handler above.
        handler.sendEmptyMessage(0);
    }

    public void reset() {
    }

    @Override
    public void onChanged(final List<String> guids) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any non-empty change list reloads the current page, which loads only while that
                // page is visible.
                if (!guids.isEmpty()) {
                    currentFragment().refresh();
                }
            }
        });
    }

}
