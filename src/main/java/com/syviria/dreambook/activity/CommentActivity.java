package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.CommentArticleFragment;
import com.syviria.dreambook.fragment.CommentBookFragment;
import com.syviria.dreambook.fragment.CommentDreamMomentsFragment;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;

import java.util.ArrayList;
import java.util.List;

/**
 * 收到的评论：书评、梦想圈、资讯三个标签页。各页用这里的用户和设备号请求列表，并把各自最新一条的时间
 * 写回这里；关闭时这些时间随结果返回，供消息中心判断哪些评论已看过。
 */
public class CommentActivity extends ToolbarActivity {

    private static CommentActivity instance;

    public int userId = 0;
    public String deviceId = "";
    /**
     * Time of the newest book or article comment, set by those two tabs.
     */
    public String lastReplyTime = "";
    /**
     * Time of the newest dream-moments comment.
     */
    public String latestReplyTime = "";

    private List<Fragment> fragments = new ArrayList<Fragment>();
    private String[] tabTitles;

    /**
     * The screen that is open now, or null; the tabs reach the shared user data through it.
     */
    public static CommentActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the tabs are built, because they read it as soon as they load.
        instance = this;
        userId = DatabaseHelper.getInstance(this).findLoginUserId();
        deviceId = UserDeviceDao.getInstance().getDeviceId(this, String.valueOf(userId));
        setContentView(R.layout.activity_comment_layout);
        toolbar.setTitle(R.string.comment_message);
        tabTitles = new String[]{getString(R.string.book_text), getString(R.string.dream_text_t),
                getString(R.string.zixun_text)};

        fragments.add(new CommentBookFragment());
        fragments.add(new CommentDreamMomentsFragment());
        fragments.add(new CommentArticleFragment());

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager_content);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        viewPager.setOffscreenPageLimit(2);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setupWithViewPager(viewPager);
        setResult(RESULT_OK);
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        data.putExtra("lastReplyTime", lastReplyTime);
        data.putExtra("latestReplyTime", latestReplyTime);
        setResult(RESULT_OK, data);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
