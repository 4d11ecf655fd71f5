package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.fragment.PraiseArticleFragment;
import com.syviria.dreambook.fragment.PraiseBookFragment;
import com.syviria.dreambook.fragment.PraiseDreamMomentsFragment;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PraiseActivity extends ToolbarActivity {

    private static PraiseActivity instance;
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private String[] tabTitles = null;
    public int userId = 0;
    private int[] unreadCounts = new int[3];

    public String firstTimestamp = "";
    public String secondTimestamp = "";
    public String thirdTimestamp = "";
    // set when there are unread book praises, cleared once the book tab badge has been shown
    private Boolean fabulousRead = false;
    public static PraiseActivity getInstance() {

        return instance;
    }

    private void setupTabs() {

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.viewpager_content);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        fragments.add(new PraiseBookFragment());
        fragments.add(new PraiseDreamMomentsFragment());
        fragments.add(new PraiseArticleFragment());

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        // 为TabLayout增加Tab
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles[0]));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles[1]));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles[2]));

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(2);
        setupTabViews();
        tabLayout.addOnTabSelectedListener(new TabSelectionListener());
    }

    private void loadUserId() {

        userId = DatabaseHelper.getInstance(this).findLoginUserId();
    }

    public void setupTabViews() {

        for (int i = 0; i < tabLayout.getTabCount(); i++) {

            tabLayout.getTabAt(i).setCustomView(pagerAdapter.createTabView(i));
        }
    }

    public void fetchUnreadCounts() {

        String encodeUserId = CryptoUtil.encryptToString(String.valueOf(userId), true);
        String encodeType = CryptoUtil.encryptToString("", true);
        String url = URLS.GET_UNREAD + "?userId=" + encodeUserId + "&type=" + encodeType;
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, url, null, new Response.Listener() {

            @Override
            public void onResponse(Object response) {

                handleUnreadCounts((JSONObject) response);
            }

            public void handleUnreadCounts(JSONObject response) {

                if (!ResponseHeaderParser.hasError(response)) {
                    String responseEncoded = response.optString("Body");
                    String decodeString = CryptoUtil.decrypt(responseEncoded);
                    try {
                        JSONObject jsonObject = new JSONObject(decodeString);
                        int bookUnreadCount = jsonObject.getInt("bookUnreadCount");
                        int dreamCircleUnreadCount = jsonObject.getInt("dreamcircleUnreadCount");
                        int noticeUnreadCount = jsonObject.getInt("noticeUnreadCount");
                        PraiseActivity.this.unreadCounts[0] = bookUnreadCount;
                        PraiseActivity.this.unreadCounts[1] = dreamCircleUnreadCount;
                        PraiseActivity.this.unreadCounts[2] = noticeUnreadCount;
                        if(unreadCounts[0]>0){
                            fabulousRead = true;
                            PreferenceUtil.saveBooleanPref(PraiseActivity.this,"reade_fabulous",fabulousRead);
                        }
                        if (pagerAdapter != null) {
                            pagerAdapter.updateBadges();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Logger.logDebug("error");
            }
        });

        RequestQueueManager.getInstance().addRequest(request);
    }

    class TabSelectionListener implements TabLayout.OnTabSelectedListener {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            View v = tab.getCustomView();
            TextView tabName = (TextView) v.findViewById(R.id.tab_name);
            tabName.setTextColor(getResources().getColor(R.color.text_blue_color));
            ImageView badge = (ImageView) v.findViewById(R.id.img_has_new_message);
            badge.setVisibility(View.GONE);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            View v = tab.getCustomView();
            TextView tabName = (TextView) v.findViewById(R.id.tab_name);
            tabName.setTextColor(getResources().getColor(R.color.text_normal_color));
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    }

    @Override
    public void finish() {

        Intent data = new Intent();
        data.putExtra(".timestamp1", firstTimestamp);
        data.putExtra(".timestamp2", secondTimestamp);
        data.putExtra(".timestamp3", thirdTimestamp);
        setResult(RESULT_OK, data);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_praise_layout);
        instance = this;
        tabTitles = new String[]{getString(R.string.book_text), getString(R.string.dream_text_t),
                getString(R.string.zixun_text)};
        setupTabs();
        loadUserId();
        setResult(RESULT_OK);
        fetchUnreadCounts();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    class TabPagerAdapter extends FragmentStatePagerAdapter {

        private List<ImageView> badges = new ArrayList<ImageView>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private void updateBadges() {

            for (int i = 0; i < unreadCounts.length; i++) {
                if (unreadCounts[i] > 0) {
                    if (i == 0) {
                        if(PreferenceUtil.getBooleanPref(PraiseActivity.this,"reade_fabulous")){
                            fabulousRead = false;
                            badges.get(0).setVisibility(View.VISIBLE);
                            PreferenceUtil.saveBooleanPref(PraiseActivity.this,"reade_fabulous",fabulousRead);
                        }else{
                            badges.get(0).setVisibility(View.GONE);
                        }
                    } else {
                        badges.get(i).setVisibility(View.VISIBLE);
                    }
                } else {
                    badges.get(i).setVisibility(View.GONE);
                }
            }
        }

        public View createTabView(int position) {

            View v = LayoutInflater.from(PraiseActivity.this).inflate(R.layout.tab_item, null);
            TextView tv = (TextView) v.findViewById(R.id.tab_name);
            tv.setText(tabTitles[position]);
            ImageView img = (ImageView) v.findViewById(R.id.img_has_new_message);
            this.badges.add(img);
            if (position == 0) {
                tv.setTextColor(getResources().getColor(R.color.text_blue_color));
            }
            return v;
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
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }
}
