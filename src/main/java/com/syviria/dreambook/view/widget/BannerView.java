/*
 * Shows PressBanner items in an auto-advancing GuideGallery with a page indicator, or a
 * placeholder image when there are none. setBanner builds the adapter, starts the five-second
 * advance loop run by autoScrollHandler, and installs a click handler. The click handler reports
 * the click, then opens a screen chosen by the banner type. Attach and detach restart and cancel
 * the loop.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.syviria.collection.ReadingStatsTracker;
import com.syviria.collection.util.AppStorage;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.activity.ExamActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.activity.MessagePushContentActivity;
import com.syviria.dreambook.activity.SearchActivity;
import com.syviria.dreambook.adapter.BannerAdapter;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.PressBanner;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.net.VersionParamUtil;
import com.syviria.dreambook.view.dialog.BannerWebDialog;
import com.syviria.dreammoments.activity.TopicPageActivity;

import java.util.List;

public class BannerView extends FrameLayout implements View.OnClickListener {
	private final int autoScrollDelay = 5 * 1000;
	private List<PressBanner> banners = null;
	private View galleryParent = null;
	private GuideGallery gallery = null;
	private PageControlView pageControl = null;
	private View emptyView = null;

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public BannerView(Context context) {
		super(context);
		initView();
	}

	public BannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		View parentView = LayoutInflater.from(getContext()).inflate(R.layout.banner_layout, null);
		addView(parentView);
		galleryParent = parentView.findViewById(R.id.fl_gallery_parent);
		gallery = (GuideGallery) parentView.findViewById(R.id.image_wall_gallery);
		pageControl = (PageControlView) parentView.findViewById(R.id.page_control);
		emptyView = parentView.findViewById(R.id.iv_banner);
		emptyView.setOnClickListener(this);
		autoScrollHandler.sendEmptyMessageDelayed(0, autoScrollDelay);
	}

	private Handler autoScrollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// If no adapter is set when a tick arrives, the loop ends until setBanner posts again.
			if (gallery == null || gallery.getAdapter() == null) {
				return;
			}
			// The next tick is queued before advancing, so the loop runs while an adapter is set;
			// at the last position the selection stays put while ticks continue.
			autoScrollHandler.sendEmptyMessageDelayed(0, autoScrollDelay);
			int pos = gallery.getSelectedItemPosition() + 1;
			if (pos < gallery.getAdapter().getCount()) {
				gallery.setSelection(pos);
			}
		}
	};

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (gallery != null && gallery.getAdapter() != null) {
			// Restarts only when banners are loaded; pending ticks are dropped first so a single
			// chain runs.
			autoScrollHandler.removeMessages(0);
			autoScrollHandler.sendEmptyMessageDelayed(0, autoScrollDelay);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancelling pending ticks on detach stops the handler from advancing a gallery that is no
		// longer shown.
		autoScrollHandler.removeMessages(0);
		super.onDetachedFromWindow();
	}

	public void setBanner(List<PressBanner> banners) {
		// A null or empty list shows the placeholder and hides the gallery.
		if (null != banners && banners.size() > 0) {
			this.banners = banners;
			pageControl.removeAllViews();
			emptyView.setVisibility(GONE);
			galleryParent.setVisibility(VISIBLE);
			BannerAdapter bannerAdapter = new BannerAdapter(this.banners, getContext());
			gallery.setAdapter(bannerAdapter);
			gallery.setSelection(0);
			// The constructor already posted a tick; dropping pending ones before posting keeps
			// one chain running.
			autoScrollHandler.removeMessages(0);
			autoScrollHandler.sendEmptyMessageDelayed(0, autoScrollDelay);
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Gallery positions wrap onto the list by modulo: with 5 banners, position 12
					// opens banner 2.
					int pos = position % BannerView.this.banners.size();
					PressBanner banner = BannerView.this.banners.get(pos);
					// FAIL banners do nothing. Any other type is first reported to the event
					// tracker, the click service and the reading stats tracker, then dispatched
					// below.
					if (banner.getBannerType() != MXRConstant.BANNER_TYPE.FAIL) {
						EventTracker.getInstance(getContext()).trackBannerButton(banner.getBannerID());
						String bannerURL = banner.getBannerContent();
						if (banner != null) {
							String uid = String.valueOf(DatabaseHelper.getInstance(getContext()).findLoginUserId());
							String deviceID = UserDeviceDao.getInstance().getDeviceId(getContext(), uid);
							String[] param = new String[] { deviceID, banner.getBannerID() };
							ServiceHub.getInstance().reportBannerClick(param);
							
							// The banner ID must be a numeric string, since Integer.parseInt
							// throws NumberFormatException before any navigation.
							ReadingStatsTracker.getInstance().recordLink(Integer.parseInt(banner.getBannerID()), 2, 0, DatabaseHelper.getInstance(getContext()).findLoginUserId(), "", -1,
									AppStorage.getInstance().formatTime(System.currentTimeMillis()));
							switch (banner.getBannerType()) {
							case BANNER: {
								if (!TextUtils.isEmpty(banner.getBannerContent())) {
									StoreBook book = new StoreBook();
									// This case casts the context to MainManageActivity, so it
									// needs the view hosted there; the content is used as the book
									// GUID.
									book.setGUID(banner.getBannerContent());
									((MainManageActivity) getContext()).startBookCopy(book, 11);
								}
								break;
							}
							case TOPIC: {
								Intent intent = new Intent(getContext(), TopicPageActivity.class);
								intent.putExtra("topicName", banner.getBannerContent());
								getContext().startActivity(intent);
								break;
							}
							case QA: {
								// QA弹出答题页
								if (AppUtil.getInstance().checkLoginAndNetwork(getContext())) {
									Intent intent = new Intent(getContext(), ExamActivity.class);
									intent.putExtra("qaId", Integer.parseInt(banner.getBannerContent()));
									getContext().startActivity(intent);
								}
								break;
							}
							case SEARCH: {
								Intent searchIntent = new Intent(getContext(), SearchActivity.class);
								searchIntent.putExtra("pressID", "-1");
								searchIntent.putExtra("searchKey", bannerURL);
								getContext().startActivity(searchIntent);
								break;
							}
							case WEB:
							case UN_KNOW: {
								// Inside a FragmentActivity the URL gets version and user id
								// parameters and opens in-app. Any other context shows a
								// BannerWebDialog with the URL as stored.
								if (getContext() instanceof FragmentActivity) {
									// web弹出h5的网页
									FragmentActivity activity = (FragmentActivity) getContext();
									bannerURL = VersionParamUtil.appendVersionParams(activity, bannerURL);
									bannerURL = VersionParamUtil.appendUserIdParam(activity, bannerURL);
									String msgID = "'";
									// The message id is the para= value up to the next & or the
									// end, decrypted: for ...?para=abc&x=1, abc is decrypted. Any
									// exception is swallowed and msgID keeps its earlier value, so
									// the page still opens.
									try {
										int startIndex = bannerURL.indexOf("para=");
										String originID = bannerURL.substring(startIndex + 5);
										int endIndex = originID.indexOf("&");
										originID = originID.substring(0, endIndex == -1 ? originID.length() : endIndex);
										msgID = CryptoUtil.decrypt(originID);
									} catch (Exception e) {
									}
									
									Intent intent = new Intent(getContext(), MessagePushContentActivity.class);
									intent.putExtra("mCurrentPage", 4);

									intent.putExtra("mTitleName", "详情");
									intent.putExtra("mMsgId", msgID);
									intent.putExtra("MessageUrl", bannerURL);
									getContext().startActivity(intent);
								} else {
									BannerWebDialog webDialog = new BannerWebDialog(getContext(), bannerURL);
									webDialog.show();
								}
								break;
							}
							case SPECIAL_TOPIC: {
								String to_id = bannerURL;// 专题id
								Intent special_topic_intent = new Intent(getContext(), BooksActivity.class);
								// The special topic id is the content parsed as an int for the
								// tagId extra.
								special_topic_intent.putExtra("tagId", Integer.parseInt(to_id));
								special_topic_intent.putExtra("message_center_param", "letter");// 专题的消息中心 统称letter
								special_topic_intent.putExtra("download_source_type", 6);
								getContext().startActivity(special_topic_intent);
								break;
							}
							}
						}
					}
				}
			});
			pageControl.bindGallery(gallery, banners.size());
		} else {
			// Empty input leaves the gallery's previous adapter in place and only swaps
			// visibility.
			emptyView.setVisibility(VISIBLE);
			galleryParent.setVisibility(GONE);
		}
	}
}
