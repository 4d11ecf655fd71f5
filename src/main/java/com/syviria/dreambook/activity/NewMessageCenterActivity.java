/*
 * Hosts a three-tab message center for letters, replies and notices on a ViewPager, and shows a
 * red dot on each tab when the inbox database has unread records for that tab index. initViews
 * builds the fragments and the tab views, picks the starting tab from the mMessageType extra and
 * registers with MyReceiver. The tab listener marks the tab being left as read and recolors the
 * tab titles. Leaving through the toolbar or back sets RESULT_OK, and onDestroy posts a bus event
 * asking for a red-dot refresh and unregisters from MyReceiver.
 */
package com.syviria.dreambook.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.SimpleFragmentPagerAdapter;
import com.syviria.dreambook.bus.SimpleBus;
import com.syviria.dreambook.fragment.LetterFragment;
import com.syviria.dreambook.fragment.NoticeFragment;
import com.syviria.dreambook.fragment.ReplyFragment;
import com.syviria.dreambook.model.IMessageListener;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.InboxRecordDao;
import com.syviria.jpush.MyReceiver;

import java.util.ArrayList;

/**
 * 消息中心
 *
 */
public class NewMessageCenterActivity extends ToolbarActivity implements IMessageListener {

	private TabLayout tabLayout;
	private ViewPager viewPager;
	private ArrayList<Fragment> fragments;

	private int unreadCount = 0;
	/**
	 * Index of the selected tab; it is public and also decides which fragment is marked read when
	 * the user switches away.
	 */
	public int currentTab = 0;
	/**
	 * Tab left on the most recent switch; updateTabRedDot(true, ...) hides only that tab's dot.
	 */
	private int lastTab = 0;
	private DatabaseHelper sessionManager;
	private SimpleFragmentPagerAdapter pagerAdapter;
	private String messageType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_message_center_layout);
		initViews();
		setListeners();
	}

	private void setListeners() {
		toolbar.setNavigationOnClickListener(new NavigationClickListener());

		tabLayout.setOnTabSelectedListener(new TabSelectedListener());
	}

	class TabSelectedListener implements TabLayout.OnTabSelectedListener {
		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			unreadCount = sessionManager.findLoginUserId();
			((TextView) tab.getCustomView().findViewById(R.id.tab_name)).setTextColor(getResources().getColor(R.color.text_blue_color));
			lastTab = currentTab;
			// currentTab still holds the tab being left here, so the fragment marked all read is
			// the previous one, and currentTab moves to the new position only afterwards; the
			// casts rely on the order Letter, Reply, Notice built in initViews.
			if (currentTab == 0) {
				((LetterFragment) fragments.get(0)).markAllRead();
			} else if (currentTab == 1) {
				((ReplyFragment) fragments.get(1)).markAllRead();
			} else if (currentTab == 2) {
				((NoticeFragment) fragments.get(2)).markAllRead();
			}
			// Positions outside 0 to 2 leave currentTab unchanged.
			switch (tab.getPosition()) {
				case 0:
					currentTab = 0;
					break;
				case 1:
					currentTab = 1;
					break;
				case 2:
					currentTab = 2;
					break;
				default:
					break;
			}
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {
			((TextView) tab.getCustomView().findViewById(R.id.tab_name)).setTextColor(getResources().getColor(R.color.text_normal_color));
		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {

		}
	}

	class NavigationClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			finishWithResult();
		}
	}
	private void finishWithResult() {
		setResult(RESULT_OK);
		finish();
	}

	private void initViews() {
		tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		viewPager = (ViewPager) findViewById(R.id.viewpager_content);
		// refreshTabRedDots below gives each tab a custom view holding its title and red dot; the
		// tab listener and updateTabRedDot read those views.
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setTabMode(TabLayout.MODE_FIXED);
		fragments = new ArrayList<>();
		fragments.add(new LetterFragment());
		fragments.add(new ReplyFragment());
		fragments.add(new NoticeFragment());
		pagerAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager(),
				this, fragments);
		viewPager.setAdapter(pagerAdapter);
		// A limit of 2 keeps all three pages alive beside the visible one.
		viewPager.setOffscreenPageLimit(2);
		sessionManager = DatabaseHelper.getInstance(this);
		unreadCount = sessionManager.findLoginUserId();
		refreshTabRedDots(unreadCount);
		// getExtras must not be null, so the starting intent has to carry extras; a missing or
		// unknown type leaves currentTab at 0.
		messageType = getIntent().getExtras().getString("mMessageType");
		if ("private-message".equals(messageType)) {
			currentTab = 0;
		}
		if ("comment-message".equals(messageType)) {
			currentTab = 1;
		}
		if ("notice-message".equals(messageType)) {
			currentTab = 2;
		}
		viewPager.setCurrentItem(currentTab);
		// Registered under the class name and removed under the same key in onDestroy.
		MyReceiver.addMessageListener(NewMessageCenterActivity.class.getName(), this);
	}

	public ReplyFragment getReplyFragment() {
		return (ReplyFragment) fragments.get(1);
	}

	/**
	 * Replaces every tab's custom view with a fresh one from the adapter, then shows its red dot
	 * when countUnread for the passed id and tab index is above zero.
	 */
	public void refreshTabRedDots(int userId) {
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			View view = pagerAdapter.getTabView(i);
			tab.setCustomView(view);
			ImageView redDot = ((ImageView) view
					.findViewById(R.id.img_has_new_message));

			redDot.setVisibility(InboxRecordDao.getInstance(this).countUnread(
					userId, i) > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 动态刷新tab右上角红点
	 */
	public void updateTabRedDot(boolean immediately, int userId) {
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			View tabView = tab.getCustomView();
			ImageView redDot = ((ImageView) tabView
					.findViewById(R.id.img_has_new_message));
			// When immediately is set, no database count is made and only lastTab's dot is hidden
			// while the others keep their state; otherwise every dot is recomputed from
			// countUnread.
			if (immediately) {
				if (lastTab == i) {
					redDot.setVisibility(View.GONE);
				}
			} else {
				int count = InboxRecordDao.getInstance(this).countUnread(
						userId, i);
				redDot.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// RESULT_OK is set and finish called before super handles back as usual.
		finishWithResult();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// The event carries only refreshRedDot set to true and is posted before the listener is
		// removed and super.onDestroy runs.
		MyOttoEvent event = new MyOttoEvent();
		event.setRefreshRedDot(true);
		SimpleBus.getInstance().post(event);
		MyReceiver.removeMessageListener(NewMessageCenterActivity.class.getName());
		super.onDestroy();
	}

	/**
	 * All four IMessageListener callbacks have empty bodies, so messages delivered through
	 * MyReceiver do not change this screen.
	 */
	@Override
	public void onReceiveInfo() {

	}

	@Override
	public void onReceiveMsg(String title, String content, String objectId) {

	}

	@Override
	public void onReceiveMsg(String title, String fromSender,
							 String shortText, String htmlContent, String objectId) {

	}

	@Override
	public void onReceiveInfo(String notifyMessage) {

	}
}
