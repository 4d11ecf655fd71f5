/*
 * Shows a pushed message page in a WebView and layers native praise, comment and share controls
 * over it. onCreate reads the message id, URL, page code and the logged-in identity from the
 * intent and the local database, then initViews configures the WebView, registers the script
 * interface objects and starts the load. Page scripts call back through those objects to open the
 * comment dialog, delete items, share or switch pages. The fields currentPage and previousPage
 * record which page is showing, and updateViewsVisibility turns them into the toolbar title and
 * button states. Counts, praise, deletes and replies go out as queued JSON requests whose success
 * handlers update local counters or reload the page.
 */
package com.syviria.dreambook.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.collection.ReadingStatsTracker;
import com.syviria.collection.util.AppStorage;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.SimpleBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookDetailLoader;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.PreferenceHelper;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.StringUtil;
import com.syviria.dreambook.util.UrlParamUtils;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.VersionParamUtil;
import com.syviria.dreambook.util.share.ShareManager;
import com.syviria.dreambook.view.dialog.DeleteCommentDialog;
import com.syviria.dreambook.view.dialog.GatherGoldDialog;
import com.syviria.dreambook.view.dialog.MessageComment;
import com.syviria.dreammoments.activity.PublishDynamicActivity;
import com.syviria.dreammoments.model.Topic;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * Acts as its own listener for every button, as the text watcher that enables the send button, and
 * as the callback target for both the book-detail loader and the comment dialog.
 */
public class MessagePushContentActivity extends ToolbarActivity implements TextWatcher, OnClickListener,
		BookDetailLoader.BookDetailCallback, MessageComment.CommentCallback {

	private WebView webView;

	private Button commentButton;

	private ImageView backButton;

	private EditText commentEditText;

	/**
	 * Page code that drives titles, buttons and request choice. 4 is the message page with praise
	 * and comment icons, 5 is set when moving to a reply list, and 6 when one reply's detail is
	 * loaded. Codes 0 to 2 are tested only when deleting a reply. onCreate replaces the default
	 * with the "mCurrentPage" extra, which itself defaults to 0.
	 */
	public int currentPage = 4;// 页面标识不同进入过程

	private String messageUrl;// 服务消息页面地址

	private String messageId;// 服务消息id

	/**
	 * Read from the database in onCreate and read again after login (request code 1) and when the
	 * comment icon opens the input, so requests use the current account.
	 */
	private int userId = 0;

	private int userType = 0;

	/**
	 * Boxed flag set by checkPraised, praise and cancelPraise; the praise icon click reads it to
	 * choose between sending a praise and cancelling one.
	 */
	private Boolean isPraised = false;

	/**
	 * Passed to the comment dialog as "mMsgID"; script callbacks overwrite it before each dialog
	 * opens.
	 */
	private int commentMsgId = 0;

	private int replyerId;

	/**
	 * Passed to the dialog as "commentType"; 0 for a top-level comment, 2 for a reply, and also
	 * set to 1 or 2 after a send of that type.
	 */
	private int commentType = 0;// 回复类型

	private String replyedUserName;// 被回复人的姓名

	private String contentId;// 回复的服务ID

	/**
	 * Passed to the dialog as "msgType": 3 when the native comment icon opens the input, 1 for
	 * most script callbacks, 4 for ShowCommentInput.
	 */
	private int msgType = 3;

	private String guid;

	private boolean commentBookFlag = false;// 区分评论书和回复评论

	private String deviceId;// 设备ID

	private String userName;// 用户名

	private LinearLayout commentInputLayout;// 输入评论布局

	private ProgressBar progressBar;

	/**
	 * Page code restored on back. goBackOrFinish resets it to 4 after restoring, so only one level
	 * is remembered.
	 */
	public int previousPage = 4;// 上一页面

	/**
	 * Rebuilt by every showCommentDialog call and set to null once a comment is sent, so a later
	 * send-button click builds a new one.
	 */
	private MessageComment commentDialog;

	public static String commentBookKey = "commentBook";// 区分是回复图书评论还是回复消息评论

	public static String commentTypeKey = "commentType";

	private FrameLayout commentDetailLayout;

	private RelativeLayout refreshLayout;

	/**
	 * Filled by loadCommentInfo and raised by one after a v2 reply succeeds; the icon shows it
	 * capped at "99+", the detail badge shows it raw.
	 */
	private int commentCount = 0;

	/**
	 * Filled by loadCommentInfo, then moved by one on each successful praise or cancel rather than
	 * fetched again.
	 */
	private int praiseCount = 0;

	private int pendingCount = 0;

	private ImageView praiseButton;

	private ImageView commentButtonIcon;

	private ImageView shareButton;

	private TextView praiseCountView;

	private TextView commentCountView;

	private FrameLayout commentContainer;

	private FrameLayout praiseContainer;

	private FrameLayout commentFrame;

	private ImageView newsIcon;

	private TextView newsCountView;

	private String title = "";

	private String contentText;

	private String shareContent;

	private Button joinButton;

	private RelativeLayout loadingLayout;

	/**
	 * Keeps the open record from being sent more than once when onPageFinished fires again for the
	 * same message URL.
	 */
	private boolean singleMediaReported = false;// 单媒体是否上报

	/**
	 * -1 when the "externalId" extra is absent; onPageFinished then sends no open record.
	 */
	private int externalId;// 后台给的id

	private String typeNotice;// 通知类型

	private String msgTypeName = null;// 消息类型

	/**
	 * Set when the user leaves through back or the toolbar; onDestroy then skips the red-dot
	 * refresh event.
	 */
	private boolean finishedFlag = false;

	private String topicName;

	/**
	 * From the "comfrom" extra, default 10; the value 0 also suppresses the red-dot event in
	 * onDestroy.
	 */
	private int comeFrom = 10;

	/**
	 * "v1.html" when the message URL contains that text, otherwise "v2.html"; selects reply-list
	 * URLs and the share and reply paths.
	 */
	private String pageVersion;// 页面版本号

	/**
	 * Time of the last accepted click, used by onClick to drop clicks that come within 800 ms.
	 */
	private long lastClickTime = 0L;

	/**
	 * Keeps links of the message host inside this view with version parameters added, swaps in a
	 * bundled error page on load failure, and hides the loading overlay after each finished page.
	 */
	private class MessageWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link is recorded with the tracker before the host check, so links opened
			// outside are counted as well.
			ReadingStatsTracker.getInstance().recordLink(externalId, 0, 2, userId, url, 1,
					AppStorage.getInstance().formatTime(System.currentTimeMillis()));
			// A page of another host opens outside, away from the script interfaces.
			String host = Uri.parse(url).getHost();
			// A URL whose host is null counts as foreign and also leaves the view.
			if (host == null || !host.equals(Uri.parse(messageUrl).getHost())) {
				try {
					// If no installed app can open the link, the exception is printed and true is
					// still returned, so the current page stays.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}
			// A same-host link leads away from the message page, so its praise and comment icons
			// and counts are hidden.
			praiseButton.setVisibility(View.GONE);
			commentButtonIcon.setVisibility(View.GONE);
			praiseCountView.setVisibility(View.GONE);
			commentCountView.setVisibility(View.GONE);
			String consumerMessageIdStr = CryptoUtil.encryptToString(messageId + "", true);
			String userIdStr = CryptoUtil.encryptToString(userId + "", true);
			String deviceIdStr = CryptoUtil.encryptToString(deviceId + "", true);
			// Returning true stops the view from loading the unmodified URL; only the copy with
			// version parameters is loaded.
			view.loadUrl(VersionParamUtil.appendVersionParams(MessagePushContentActivity.this, url));
			updateViewsVisibility();
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The failed page is replaced by an error page from the app assets.
			webView.loadUrl("file:///android_asset/404.html");
			updateViewsVisibility();
			// History is cleared 1000 ms later, after the asset load has started, so back does not
			// return to the failing URL.
			webView.postDelayed(new Runnable() {

				@Override
				public void run() {
					webView.clearHistory();
				}
			}, 1000);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// 一段时间后隐藏加载提示
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadingLayout.setVisibility(View.GONE);
						}
					});
					timer.cancel();
				}
			}, 5000);
			webView.setVisibility(View.VISIBLE);
			// Only the initial message URL counts, only for the "singleMedia" notice type, and
			// only when an external id was supplied.
			if (url.equals(messageUrl) && !TextUtils.isEmpty(typeNotice) && typeNotice.equals("singleMedia") && externalId != -1) {
				if (!singleMediaReported) {
					ReadingStatsTracker.getInstance().recordLink(externalId, 0, 1, userId, "", -1,
							AppStorage.getInstance().formatTime(System.currentTimeMillis()));
				}
				singleMediaReported = true;
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error cancels the load, so such a page does not show.
			handler.cancel();
		}

	}

	/**
	 * Drives the progress bar from load progress and sets the toolbar title when a page reports
	 * its title.
	 */
	private class MessageChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// At 100 the bar hides; any lower value makes it visible again, so a new load after
			// completion brings it back.
			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			} else {
				if (progressBar.getVisibility() == View.GONE)
					progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(newProgress);
			}
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// On the message page the intent title wins, with the default detail title when it is
			// empty; every other page code gets the comment title.
			if (currentPage == 4) {
				if (!TextUtils.isEmpty(MessagePushContentActivity.this.title)) {
					toolbar.setTitle(MessagePushContentActivity.this.title);
				} else {
					toolbar.setTitle(getResources().getString(R.string.message_detail));
				}
			} else {
				toolbar.setTitle(getResources().getString(R.string.comment_message));
			}
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

	}

	/**
	 * h5页面回传给native方法
	 * 
	 */
	public class JsComment {

		/**
		 * Script callback that targets a reply: it stores the message, replyer and name, sets
		 * reply mode (commentType 2, msgType 1) and opens the dialog. showCommentDialog posts the
		 * show to the UI thread because bridge calls arrive off it.
		 */
		@JavascriptInterface
		public void showCommentBox(int messageId, int replyerId, String replyedUserName) {
			commentMsgId = messageId;
			MessagePushContentActivity.this.replyerId = replyerId;
			MessagePushContentActivity.this.replyedUserName = replyedUserName;
			commentType = 2;
			msgType = 1;
			showCommentDialog();
		}

		/**
		 * Same effect as the three-argument form; type is not stored.
		 */
		@JavascriptInterface
		public void showCommentBox(int messageId, int replyerId, int type, String replyedUserName) {
			commentMsgId = messageId;
			MessagePushContentActivity.this.replyerId = replyerId;
			MessagePushContentActivity.this.replyedUserName = replyedUserName;
			commentType = 2;
			msgType = 1;
			showCommentDialog();
		}

		/**
		 * Sets only content id, name and reply mode; msgType and commentMsgId keep whatever an
		 * earlier callback left.
		 */
		@JavascriptInterface
		public void goComment(String name, String title, String contentId) {
			commentType = 2;
			MessagePushContentActivity.this.contentId = contentId;
			replyedUserName = name;
			showCommentDialog();
		}

		/**
		 * Opens the dialog with the fields exactly as the last callback or click left them.
		 */
		@JavascriptInterface
		public void showCommentBox() {
			showCommentDialog();
		}

		// 去回复
		@JavascriptInterface
		public void showCommentDetail(int replyId, int replyerId, String contentText) {
			commentMsgId = replyId;
			MessagePushContentActivity.this.replyerId = replyerId;
			MessagePushContentActivity.this.contentText = contentText;
			commentType = 2;
			msgType = 1;
			// The page shown before is saved so that back restores it and its buttons.
			previousPage = currentPage;
			currentPage = 6;
			// View changes and the load must run on the UI thread, and this bridge call does not.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					praiseButton.setVisibility(View.GONE);
					commentButtonIcon.setVisibility(View.GONE);
					praiseCountView.setVisibility(View.GONE);
					commentCountView.setVisibility(View.GONE);
					commentInputLayout.setVisibility(View.VISIBLE);
					String consumerMessageIdStr = CryptoUtil.encryptToString(messageId + "", true);
					String userIdStr = CryptoUtil.encryptToString(userId + "", true);
					String deviceIdStr = CryptoUtil.encryptToString(deviceId + "", true);
					String url;
					if ("v2.html".equals(pageVersion)) {
						url = messageUrl.split("message_page_v2.html")[0] + "message_page_v2_comment_reply_list.html?" + "replyid="
								+ replyId + "&user_id=" + userId + "&username=" + userName + "&para=" + consumerMessageIdStr + "-"
								+ userIdStr + "-" + deviceIdStr;
					} else {
						// 指定加载回复
						url = messageUrl.split("message_page_v1.html")[0] + "commentdetail.html?" + "replyid=" + replyId + "&user_id="
								+ userId + "&username=" + userName + "&para=" + consumerMessageIdStr + "-" + userIdStr + "-"
								+ deviceIdStr;
					}
					webView.loadUrl(VersionParamUtil.appendVersionParams(MessagePushContentActivity.this, url));
					updateViewsVisibility();
				}
			});
		}

		@JavascriptInterface
		public void deleteReply(int replyId, int receiverId) {
			DeleteCommentDialog commentDialog = DeleteCommentDialog.newInstance();
			commentDialog.setContent(getResources().getString(R.string.delete_reply));
			commentDialog.setConfirmListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					requestDeleteReply(replyId, receiverId);
				}
			});
			commentDialog.show(getSupportFragmentManager(), "DeleteCommentDialog");
		}

		@JavascriptInterface
		public void showCommentInputBox(int messageId, int replyerId, int type, String replyedUserName) {
			commentMsgId = messageId;
			MessagePushContentActivity.this.replyerId = replyerId;
			try {
				MessagePushContentActivity.this.replyedUserName = URLDecoder.decode(replyedUserName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			msgType = 1;
			commentType = 2;
			showCommentDialog();
		}

		@JavascriptInterface
		public void openCommentBox() {
			commentType = 0;
			msgType = 1;
			showCommentDialog();
		}

		@JavascriptInterface
		public void showUserCommentBox(String replyedUserName, String contentId) {
			commentType = 2;
			MessagePushContentActivity.this.contentId = contentId;
			MessagePushContentActivity.this.replyedUserName = replyedUserName;
			showCommentDialog();
		}

		@JavascriptInterface
		public void showUserCommentBox(int messageId, int replyerId, int type, String replyedUserName) {
			commentMsgId = messageId;
			MessagePushContentActivity.this.replyerId = replyerId;
			MessagePushContentActivity.this.replyedUserName = replyedUserName;
			commentType = 2;
			msgType = 1;
			showCommentDialog();
		}

		@JavascriptInterface
		public void deleteComment(int commentId) {
			DeleteCommentDialog commentDialog = DeleteCommentDialog.newInstance();
			commentDialog.setConfirmListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					requestDeleteComment(commentId, userId);
				}
			});
			commentDialog.show(getSupportFragmentManager(), "DeleteCommentDialog");
		}

		@JavascriptInterface
		public void deleteComment(int commentId, int receiverId) {
			DeleteCommentDialog commentDialog = DeleteCommentDialog.newInstance();
			commentDialog.setConfirmListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					requestDeleteComment(commentId, receiverId);
				}
			});
			commentDialog.show(getSupportFragmentManager(), "DeleteCommentDialog");
		}

		@JavascriptInterface
		public void needLogin() {
			// Script calls arrive off the UI thread, so the prompt is built and shown on it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					askLogin();
				}
			});
		}

		/**
		 * On page codes 4, 5 and 6 the shared login prompt is used, whose login result comes back
		 * with request code 1. On other codes a separate prompt starts LoginActivity without
		 * asking for a result. showLoginDialog shows nothing when the database already holds a
		 * user with a non-zero id.
		 */
		private void askLogin() {
			if (currentPage == 6 || currentPage == 5 || currentPage == 4) {
				showLoginDialog(5);
			} else {
				final MaterialDialog dialog = DialogFactory.buildDefaultDialog(MessagePushContentActivity.this);
				dialog.setCancelable(false);
				dialog.setContent(R.string.upload_after_login);
				dialog.setActionButton(DialogAction.POSITIVE, getResources().getText(R.string.confirm_message));
				dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(MessagePushContentActivity.this, LoginActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.anim_login_up, 0);
						dialog.dismiss();
					}
				});
				dialog.setActionButton(DialogAction.NEGATIVE, getResources().getText(R.string.cancel_message));
				dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		}

		@JavascriptInterface
		public void ShowCommentInput(int replyerId, int commentId, int msgId, String replyedUserName) {
			commentType = 2;
			MessagePushContentActivity.this.msgType = 4;
			MessagePushContentActivity.this.contentId = commentId + "";
			try {
				MessagePushContentActivity.this.replyedUserName = URLDecoder.decode(replyedUserName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			MessagePushContentActivity.this.commentMsgId = msgId;
			showCommentDialog();
		}

		@JavascriptInterface
		public void getShareContent(String shareContent) {
			MessagePushContentActivity.this.shareContent = shareContent;
			ShareManager.getInstance().setShareText(MessagePushContentActivity.this.shareContent);
		}

	}

	/**
	 * Share bridge used by v2 pages; the native share button asks the page to call back here.
	 */
	public class JsShare {

		@JavascriptInterface
		public void getShareContentAndroid(String shareUrl, String logoUrl, String title, String content) {
			StoreBook book = new StoreBook();
			book.setSdkShareType(2);
			book.setGUID("011C3EEAB8C342559C0A141DC9056B58");
			shareUrl = shareUrl + "&type=notification&cancomment="
					+ (commentButtonIcon.getVisibility() == View.VISIBLE ? 1 : 0);
			// An empty logo, or a ".gif" logo, is replaced by the bundled launcher icon, which is
			// written to the app root once and reused while that file exists.
			if (StringUtil.isEmpty(logoUrl)) {
				if (!FileUtils.fileExists(MXRConstant.APP_ROOT_PATH + "ic_launcher.png")) {
					saveShareIcon();
				}
				logoUrl = MXRConstant.APP_ROOT_PATH + "ic_launcher.png";
			} else {
				if (String.valueOf(logoUrl).endsWith(".gif")) {
					if (!FileUtils.fileExists(MXRConstant.APP_ROOT_PATH + "ic_launcher.png")) {
						saveShareIcon();
					}
					logoUrl = MXRConstant.APP_ROOT_PATH + "ic_launcher.png";
				}
			}
			ShareManager.getInstance().shareContent(MessagePushContentActivity.this, book, logoUrl, shareUrl, title, "");
		}

		@JavascriptInterface
		public void sharePlatform(String platform, String shareUrl, String logoUrl, String title, String content) {
			StoreBook book = new StoreBook();
			book.setSdkShareType(2);
			book.setGUID("011C3EEAB8C342559C0A141DC9056B58");
			shareUrl = shareUrl + "&type=notification&cancomment="
					+ (commentButtonIcon.getVisibility() == View.VISIBLE ? 1 : 0);
			String key = Wechat.NAME;
			if ("Wechat".equals(platform)) {
				key = Wechat.NAME;
			} else if ("Moments".equals(platform)) {
				key = WechatMoments.NAME;
			} else if ("QZone".equals(platform)) {
				key = QZone.NAME;
			}

			if (StringUtil.isEmpty(logoUrl)) {
				if (!FileUtils.fileExists(MXRConstant.APP_ROOT_PATH + "ic_launcher.png")) {
					saveShareIcon();
				}
				logoUrl = MXRConstant.APP_ROOT_PATH + "ic_launcher.png";
			} else {
				if (String.valueOf(logoUrl).endsWith(".gif")) {
					if (!FileUtils.fileExists(MXRConstant.APP_ROOT_PATH + "ic_launcher.png")) {
						saveShareIcon();
					}
					logoUrl = MXRConstant.APP_ROOT_PATH + "ic_launcher.png";
				}
			}
			ShareManager.getInstance().shareContent(MessagePushContentActivity.this, book, logoUrl, shareUrl, title, key);
		}

	}

	/**
	 * Registered twice, as two separate instances under the names "MXR" and "LOAD", so either name
	 * reaches these methods.
	 */
	public class JsMxr {

		// 阅读页到未下载，加载获取信息
		@JavascriptInterface
		public void addDownloadItem(String guid) {
			// The loaded detail arrives in onDetailSuccess, which opens the book page.
			BookDetailLoader.fetchBookDetail(guid, MessagePushContentActivity.this, false);
		}

		@JavascriptInterface
		public void showMore() {
			// Acts only for v2 pages on page code 4. "_v2." is replaced wherever it occurs, so
			// ".../message_page_v2.html?..." becomes ".../message_page_v2_reply.html?...".
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if ("v2.html".equals(pageVersion) && currentPage == 4) {
						webView.loadUrl(messageUrl.replace("_v2.", "_v2_reply."));
						previousPage = 4;
						currentPage = 5;
						updateViewsVisibility();
					}
				}
			});
		}

		@JavascriptInterface
		public void reload() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					webView.loadUrl(messageUrl);
					updateViewsVisibility();
					webView.postDelayed(new Runnable() {

						@Override
						public void run() {
							webView.clearHistory();
						}
					}, 1000);
				}
			});

		}

	}

	/**
	 * Bridge the page calls when coins are granted.
	 */
	public class JsCoin {

		@JavascriptInterface
		public void getCoin(final String coin) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The coin text is formatted into the feedback string, and a refresh flag is
					// saved in preferences.
					final GatherGoldDialog dialog = new GatherGoldDialog(MessagePushContentActivity.this, getString(
							R.string.feedback_acquire_coins, coin));
					dialog.show();
					PreferenceHelper.getInstance().saveRefreshFlag(MessagePushContentActivity.this, true);
				}
			});

		}

	}

	/**
	 * Deletes a comment. The endpoint and the "replyID" key are set only for page codes 4 to 6,
	 * while "userId" is always sent. On success the message page refreshes its counts before the
	 * page reloads.
	 */
	private void requestDeleteComment(int commentId, int receiverId) {
		String url = null;
		if (currentPage == 4 || currentPage == 5 || currentPage == 6) {
			url = URLS.MESSAGE_NOTICE_COMMENT_DELETE;
		}
		// getBody runs when the queue sends the request, so it reads currentPage at send time; the
		// ids are captured when the request is made.
		EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (!ResponseHeaderParser.hasError(response)) {
					if (currentPage == 4) {
						loadCommentInfo();
					}
					webView.reload();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.logDebug("error");
			}
		}) {
			@Override
			public byte[] getBody() {
				HashMap<String, Object> params = new HashMap<String, Object>();
				if (currentPage == 4 || currentPage == 5 || currentPage == 6) {
					params.put("replyID", commentId);
				}
				params.put("userId", receiverId);
				return encodeBody(params);
			}
		};
		RequestQueueManager.getInstance().addRequest(request);
	}

	/**
	 * Deletes a reply. Page codes 0 to 2 send "bpcId" with the given id. Codes 4 to 6 send
	 * "replyId" with the logged-in userId and deviceId. Any other code sends an empty body to a
	 * null URL.
	 */
	private void requestDeleteReply(int replyId, int id) {
		String url = null;
		if (currentPage == 0 || currentPage == 1 || currentPage == 2) {
			url = URLS.COMMENT_REPLY_DELETE;
		} else if (currentPage == 4 || currentPage == 5 || currentPage == 6) {
			url = URLS.MESSAGE_NOTICE_REPLY_DELETE;
		}
		EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (!ResponseHeaderParser.hasError(response)) {
					webView.reload();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.logDebug("error");
			}
		}) {
			@Override
			public byte[] getBody() {
				HashMap<String, Object> params = new HashMap<String, Object>();
				if (currentPage == 0 || currentPage == 1 || currentPage == 2) {
					params.put("bpcId", replyId);
					params.put("userId", id);
				} else if (currentPage == 4 || currentPage == 5 || currentPage == 6) {
					params.put("replyId", replyId);
					params.put("userId", userId);
					params.put("deviceId", deviceId);
				}
				return encodeBody(params);
			}
		};
		RequestQueueManager.getInstance().addRequest(request);
	}

	@Override
	public void onDetailSuccess(Book book) {
		if (book != null) {
			ReadingStatsTracker.getInstance().recordLink(externalId, 0, 2, userId, book.getGUID(), 0,
					AppStorage.getInstance().formatTime(System.currentTimeMillis()));
			Intent intent = new Intent(this, BookDetailActivity.class);
			intent.putExtra("bookGUID", book.getGUID());
			intent.putExtra("download_source_type", 14);
			startActivity(intent);
		}
	}

	@Override
	public void onDetailFailed(VolleyError error) {
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
		joinButton = (Button) findViewById(R.id.btn_join);
		// The join button shows only when the intent named a topic.
		if (!TextUtils.isEmpty(topicName)) {
			joinButton.setVisibility(View.VISIBLE);
		} else {
			joinButton.setVisibility(View.GONE);
		}
		commentDetailLayout = (FrameLayout) findViewById(R.id.fl_comment_detail);
		newsIcon = (ImageView) findViewById(R.id.iv_news);
		newsCountView = (TextView) findViewById(R.id.tv_news);
		praiseCountView = (TextView) findViewById(R.id.tv_icon_news_praise);
		commentCountView = (TextView) findViewById(R.id.tv_icon_news_comment);
		commentContainer = (FrameLayout) findViewById(R.id.fl_comment);
		praiseContainer = (FrameLayout) findViewById(R.id.fl_zan);
		commentInputLayout = (LinearLayout) findViewById(R.id.ll_comment);
		commentEditText = (EditText) findViewById(R.id.tv_comment_text);
		shareButton = (ImageView) findViewById(R.id.iv_share);
		commentFrame = (FrameLayout) findViewById(R.id.frame_comment);
		shareButton.setOnClickListener(this);
		// The "externalWeb" extra hides share; page code 4 can show it again below.
		if (getIntent().getBooleanExtra("externalWeb", false)) {
			shareButton.setVisibility(View.GONE);
		} else {
			shareButton.setVisibility(View.VISIBLE);
		}
		praiseButton = (ImageView) findViewById(R.id.iv_praise);
		commentButtonIcon = (ImageView) findViewById(R.id.iv_comment);
		// Needs a non-null messageId. On the message page with a real id ("-1" means none), counts
		// and share are shown. The icons stay hidden only when "cancomment" is 0; an absent extra
		// (-1) allows them.
		if (currentPage == 4 && !messageId.equals("-1")) {
			int cancommnet = getIntent().getIntExtra("cancomment", -1);
			if (cancommnet != 0) {
				praiseButton.setVisibility(View.VISIBLE);
				commentButtonIcon.setVisibility(View.VISIBLE);
			}
			shareButton.setVisibility(View.VISIBLE);
			praiseCountView.setVisibility(View.VISIBLE);
			commentCountView.setVisibility(View.VISIBLE);
			// Praise state is fetched only for a logged-in user; otherwise the icon keeps its
			// default image.
			if (AppUtil.getInstance().isLoggedIn(this)) {
				checkPraised();
			}
			loadCommentInfo();
		}
		// "isCanComment" overrides the earlier choice: 0 hides every comment control, 1 shows
		// them, and an absent extra (-1) leaves them as they are.
		int isCanComment = getIntent().getIntExtra("isCanComment", -1);
		if (isCanComment == 0) {
			commentButtonIcon.setVisibility(View.GONE);
			commentContainer.setVisibility(View.GONE);
			commentFrame.setVisibility(View.GONE);
		} else if (isCanComment == 1) {
			commentButtonIcon.setVisibility(View.VISIBLE);
			commentContainer.setVisibility(View.VISIBLE);
			commentFrame.setVisibility(View.VISIBLE);
		}
		// Pages other than the message page start with the input bar shown.
		if (currentPage != 4) {
			commentInputLayout.setVisibility(View.VISIBLE);
		}
		refreshLayout = (RelativeLayout) findViewById(R.id.rl_refresh);
		// The bar's edit text never brings up the keyboard; tapping it opens the comment dialog
		// through onClick.
		disableSoftInput(commentEditText);
		commentButton = (Button) findViewById(R.id.btn_comment);
		webView = (WebView) findViewById(R.id.wv_ack_msg_content);
		HashMap<String, String> paramsMap = (HashMap<String, String>) UrlParamUtils.parseQueryParams(messageUrl);
		backButton = (ImageView) findViewById(R.id.iv_back);
		contentId = paramsMap.get("contentid");
		progressBar = (ProgressBar) findViewById(R.id.website_progress);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setSupportZoom(false);
		// Appended with "&", which assumes the URL already has a query: "...html?id=3" becomes
		// "...html?id=3&appId=" plus the app id.
		messageUrl = new StringBuilder(messageUrl).append("&appId=").append(MXRConstant.MXR_APPID).toString();
		webView.loadUrl(messageUrl);
		// Five names bind four interface classes; page scripts must use these exact names.
		webView.addJavascriptInterface(new JsComment(), "COMMENT");
		webView.addJavascriptInterface(new JsCoin(), "GETCOIN");
		webView.addJavascriptInterface(new JsMxr(), "MXR");
		webView.addJavascriptInterface(new JsMxr(), "LOAD");
		webView.addJavascriptInterface(new JsShare(), "SHARE");
		webView.setWebViewClient(new MessageWebViewClient());
		webView.setWebChromeClient(new MessageChromeClient());
		commentEditText.requestFocus();
		// v2 pages hide the praise and comment containers; their comment count shows through the
		// detail badge.
		if ("v2.html".equals(pageVersion)) {
			praiseContainer.setVisibility(View.GONE);
			commentContainer.setVisibility(View.GONE);
		}
		updateViewsVisibility();
	}

	/**
	 * Fetches praise and comment counts for the message. The "Body" string is decrypted and
	 * parsed; a missing key reads as 0 through optInt, and a parse failure leaves the counts
	 * unchanged.
	 */
	private void loadCommentInfo() {
		String url = URLS.COMMENT_REPLY_INFO + "/" + messageId;
		EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (!ResponseHeaderParser.hasError(response)) {
					String body = CryptoUtil.decrypt(response.optString("Body"));
					try {
						JSONObject bodyObject = new JSONObject(body);
						praiseCount = bodyObject.optInt("praiseCount");
						commentCount = bodyObject.optInt("commentCount");
						showPraiseCount();
						updateCommentCount();
						updateViewsVisibility();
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
		// The queue is initialised and started with this activity before the add; the other
		// request methods here only add.
		RequestQueueManager.getInstance().initQueue(this);
		RequestQueueManager.getInstance().startQueue();
		RequestQueueManager.getInstance().addRequest(request);
	}

	/**
	 * Counts of 0 or less show empty text, 1 to 99 show the number, and 100 or more show "99+";
	 * for example 150 shows "99+".
	 */
	public void updateCommentCount() {
		commentCountView.setVisibility(View.VISIBLE);
		if (commentCount <= 0) {
			commentCountView.setText("");
		} else if (commentCount < 100) {
			commentCountView.setText(String.valueOf(commentCount));
		} else {
			commentCountView.setText("99+");
		}
	}

	/**
	 * Same rule as the comment count: at most 0 shows empty text, 1 to 99 the number, 100 and up
	 * "99+".
	 */
	public void showPraiseCount() {
		praiseCountView.setVisibility(View.VISIBLE);
		if (praiseCount <= 0) {
			praiseCountView.setText("");
		} else if (praiseCount < 100) {
			praiseCountView.setText(String.valueOf(praiseCount));
		} else {
			praiseCountView.setText("99+");
		}
	}

	/**
	 * Opens the publish screen with request code 101 and a Topic carrying only the name from the
	 * intent.
	 */
	private void publishTopic() {
		Intent intent = new Intent(this, PublishDynamicActivity.class);
		intent.putExtra("transmit_or_publish_code", 101);
		intent.putExtra("from_where", "from_message_center");
		Topic topic = new Topic();
		topic.setName(topicName);
		intent.putExtra("topic", topic);
		startActivity(intent);
	}

	/**
	 * Asks the server whether this user praised the message. Only hasPraised equal to 1 changes
	 * state; any other value leaves isPraised false and the icon unchanged.
	 */
	private void checkPraised() {
		String url = URLS.MESSAGE_NOTICE_PRAISE_CHECK + "/" + userId + "/" + messageId;
		EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (!ResponseHeaderParser.hasError(response)) {
					String body = CryptoUtil.decrypt(response.optString("Body"));
					try {
						JSONObject object = new JSONObject(body);
						int hasPraised = object.optInt("hasPraised");
						if (1 == hasPraised) {
							isPraised = true;
							praiseButton.setImageDrawable(MessagePushContentActivity.this.getResources().getDrawable(
									R.drawable.select_book_detail_praise_fill_white));
							praiseCountView.setVisibility(View.VISIBLE);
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

	/**
	 * Decodes the launcher drawable and writes it as a PNG at quality 100 to the app root path the
	 * share code uses. On a stream failure the trace is printed, and the path is still passed to
	 * the share call.
	 */
	private void saveShareIcon() {
		Bitmap bitmapName = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(MXRConstant.APP_ROOT_PATH + "ic_launcher.png");
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			bitmapName.compress(Bitmap.CompressFormat.PNG, 100, bos);
			bos.flush();
			bos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every button is routed to onClick. The toolbar navigation sets finishedFlag before going
	 * back, so leaving this way skips the red-dot event.
	 */
	private void initListeners() {
		commentButton.setOnClickListener(this);
		joinButton.setOnClickListener(this);
		commentEditText.setOnClickListener(this);
		commentEditText.addTextChangedListener(this);
		refreshLayout.setOnClickListener(this);
		praiseButton.setOnClickListener(this);
		commentButtonIcon.setOnClickListener(this);
		commentDetailLayout.setOnClickListener(this);
		if (title != null && !"".equals(title))
			toolbar.setTitle(title);
		toolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finishedFlag = true;
				goBackOrFinish();
			}
		});
	}

	/**
	 * Restores the previous page code and resets the previous one to 4. Example: showing 6 with 5
	 * saved gives 5 and 4; a second back gives 4 and 4. The view goes back only when it has
	 * history and the refresh overlay is hidden; otherwise the activity finishes with RESULT_OK.
	 */
	private void goBackOrFinish() {
		currentPage = previousPage;
		previousPage = 4;
		// Icons and counts are shown again before navigating whenever the restored code is the
		// message page.
		if (currentPage == 4) {
			praiseButton.setVisibility(View.VISIBLE);
			commentButtonIcon.setVisibility(View.VISIBLE);
			praiseCountView.setVisibility(View.VISIBLE);
			commentCountView.setVisibility(View.VISIBLE);
			shareButton.setVisibility(View.VISIBLE);
		}
		if (webView.canGoBack() && refreshLayout.getVisibility() == View.GONE) {
			webView.goBack();
			// For page code 1 the message URL is taken from the view's original URL and the
			// comment type becomes 1.
			if (currentPage == 1) {
				messageUrl = webView.getOriginalUrl();
				commentType = 1;
				toolbar.setTitle(getResources().getString(R.string.book_comments));
			} else if (currentPage == 4 && !messageId.equals("-1")) {
				toolbar.setTitle(getResources().getString(R.string.detail_information));
				showPraiseCount();
				updateCommentCount();
			} else if (currentPage == 5) {
				toolbar.setTitle(getResources().getString(R.string.information_comment));
			}
		} else {
			// Set here too, so a finish reached with the back key also skips the red-dot event.
			finishedFlag = true;
			setResult(RESULT_OK);
			finish();
		}
		updateViewsVisibility();
	}

	/**
	 * The back key shares the toolbar's path.
	 */
	@Override
	public void onBackPressed() {
		goBackOrFinish();
	}

	@Override
	public void onClick(View view) {
		// 防止快速重复点击
		if (System.currentTimeMillis() - lastClickTime < 800L) {
			return;
		} else {
			lastClickTime = System.currentTimeMillis();
		}

		switch (view.getId()) {
			case R.id.btn_join:
				publishTopic();
				break;
			case R.id.btn_comment:
				// Builds a dialog from the current fields if none exists, then triggers its send
				// action.
				if (commentDialog == null) {
					prepareCommentDialog();
				}
				commentDialog.clickCommentButton();
				break;
			// Hides the refresh overlay and loads the message URL again.
			case R.id.rl_refresh:
				refreshLayout.setVisibility(View.GONE);
				webView.loadUrl(messageUrl);
				updateViewsVisibility();
				break;
			case R.id.tv_comment_text:
				// On page code 6 the reply's content text becomes the name passed to the dialog.
				if (currentPage == 6) {
					replyedUserName = contentText;
				}
				showCommentDialog();
				break;
			case R.id.iv_back:
				goBackOrFinish();
				break;
			// 点赞按钮
			case R.id.iv_praise:
				if (!AppUtil.getInstance().isLoggedIn(this)) {
					showLoginDialog(5);
				} else {
					if (isPraised) {
						cancelPraise();
					} else {
						praise();
					}
				}
				break;
			// 点评论按钮
			case R.id.iv_comment:
				// The page code moves to 5 before the login check, so it changes even when only
				// the login prompt appears.
				if (currentPage == 4) {
					previousPage = 4;
					currentPage = 5;
				}
				if (!AppUtil.getInstance().isLoggedIn(this)) {
					showLoginDialog(4);
				} else {
					commentType = 0;
					praiseButton.setVisibility(View.GONE);
					commentButtonIcon.setVisibility(View.GONE);
					shareButton.setVisibility(View.GONE);
					praiseCountView.setVisibility(View.GONE);
					commentCountView.setVisibility(View.GONE);
					commentInputLayout.setVisibility(View.VISIBLE);
					// Identity is read again because the user may have logged in after onCreate.
					DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
					userId = dbHelper.findLoginUserId();
					userName = dbHelper.findLoginUserName();
					userType = dbHelper.findLoginUserAccountType();
					deviceId = UserDeviceDao.getInstance().getDeviceId(this, String.valueOf(userId));
					msgType = 3;
					// The reply page URL replaces every ".html" with "_reply.html", for example
					// ".../p_v1.html?id=2" becomes ".../p_v1_reply.html?id=2". Nothing loads when
					// the URL already holds "_reply.html".
					if (messageUrl.indexOf("_reply.html") == -1) {
						loadingLayout.setVisibility(View.VISIBLE);
						webView.loadUrl(messageUrl.replace(".html", "_reply.html"));
						updateViewsVisibility();
					}
				}
				break;
			case R.id.iv_share:
				// v2 pages build their own share data: the script is asked for it and answers
				// through the SHARE interface.
				if ("v2.html".equals(pageVersion)) {
					webView.loadUrl("javascript:getShareContentByAndroid()");
				} else {
					StoreBook book = new StoreBook();
					book.setSdkShareType(2);
					book.setGUID("011C3EEAB8C342559C0A141DC9056B58");
					String cancomment = commentButtonIcon.getVisibility() == View.VISIBLE ? "1" : "0";
					if (!TextUtils.isEmpty(messageUrl)) {
						// "_share" goes before the first ".html": ".../p_v1.html?id=2&appId=A"
						// becomes
						// ".../p_v1_share.html?id=2&appId=A&type=notification&cancomment=1". A URL
						// with no ".html" shares nothing.
						int index = messageUrl.indexOf(".html");
						if (index != -1) {
							String shareUrl = messageUrl.substring(0, index) + "_share"
									+ messageUrl.substring(index, messageUrl.length()) + "&type=notification&cancomment="
									+ cancomment;
							ShareManager.getInstance().shareContent(this, book, getIntent().getStringExtra("shareBitmapUrl"),
									shareUrl, getIntent().getStringExtra("shareTitle"), "");
						}
					}
				}
				break;
			case R.id.fl_comment_detail:
				// On v2 the area opens the reply list only from the message page and only when
				// comments exist. On v1 it behaves like the comment icon.
				if ("v2.html".equals(pageVersion)) {
					if (commentCount > 0 && currentPage == 4) {
						String url = messageUrl.replace("_v2.", "_v2_reply.");
						webView.loadUrl(url);
						previousPage = 4;
						currentPage = 5;
						updateViewsVisibility();
					}
				} else {
					if (currentPage == 4) {
						previousPage = 4;
						currentPage = 5;
					}
					if (!AppUtil.getInstance().isLoggedIn(this)) {
						showLoginDialog(4);
					} else {
						commentType = 0;
						praiseButton.setVisibility(View.GONE);
						commentButtonIcon.setVisibility(View.GONE);
						shareButton.setVisibility(View.GONE);
						praiseCountView.setVisibility(View.GONE);
						commentCountView.setVisibility(View.GONE);
						commentInputLayout.setVisibility(View.VISIBLE);
						userId = DatabaseHelper.getInstance(this).findLoginUserId();
						userName = DatabaseHelper.getInstance(this).findLoginUserName();
						userType = DatabaseHelper.getInstance(this).findLoginUserAccountType();
						deviceId = UserDeviceDao.getInstance().getDeviceId(this, String.valueOf(userId));
						msgType = 3;
						if (messageUrl.indexOf("_reply.html") == -1) {
							loadingLayout.setVisibility(View.VISIBLE);
							webView.loadUrl(messageUrl.replace(".html", "_reply.html"));
							updateViewsVisibility();
						}
					}
				}
				break;
		}
	}

	/**
	 * The from argument is not read. The prompt shows only when no user or a user with id 0 is
	 * stored; confirming starts login with request code 1, handled in onActivityResult.
	 */
	private void showLoginDialog(int from) {
		User user = DatabaseHelper.getInstance(this).findLoginUser();
		if (user == null || user.getUserID() == 0) {
			final MaterialDialog dialog = DialogFactory.buildDefaultDialog(this);
			dialog.setCancelable(false);
			dialog.setContent(R.string.operation_after_login);
			dialog.setActionButton(DialogAction.POSITIVE, getResources().getText(R.string.login_yes));
			dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(MessagePushContentActivity.this, LoginActivity.class);
					intent.putExtra("type", 1);
					startActivityForResult(intent, 1);
					overridePendingTransition(R.anim.anim_login_up, 0);
					dialog.dismiss();
				}
			});
			dialog.setActionButton(DialogAction.NEGATIVE, getResources().getText(R.string.login_no));
			dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Callable from script threads: the dialog is rebuilt from the current fields, and only the
	 * show is posted to the UI thread.
	 */
	private void showCommentDialog() {
		prepareCommentDialog();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				commentDialog.show(getSupportFragmentManager(), "comment");
			}
		});

	}

	/**
	 * The fullscreen flag is cleared on the UI thread. A new dialog gets a snapshot of the fields,
	 * so later field changes do not reach a dialog already built. "conentId" is the key spelling
	 * used, and it is put twice with the same value.
	 */
	private void prepareCommentDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		});
		commentDialog = MessageComment.newInstance();
		Bundle bundle = new Bundle();
		bundle.putString("guid", guid);
		bundle.putString("conentId", contentId);
		bundle.putString("replyedUserName", replyedUserName);
		bundle.putInt("msgType", msgType);
		bundle.putInt("commentType", commentType);
		bundle.putInt("mMsgID", commentMsgId);
		bundle.putInt("mReplyeredID", replyerId);
		bundle.putInt("mCurrentPage", currentPage);
		bundle.putString("conentId", contentId);
		commentDialog.setArguments(bundle);
		commentDialog.setCallback(this);

	}

	/**
	 * Fills the input bar and gives it focus.
	 */
	public void setCommentText(String text) {
		commentEditText.setText(text);
		commentEditText.requestFocus();
	}

	/**
	 * Returns what the input bar holds.
	 */
	public String getCommentText() {
		return commentEditText.getText().toString();
	}

	/**
	 * Older platforms get input type none. Newer ones try two method names by reflection to turn
	 * off the keyboard on focus; a name that is missing or fails is ignored.
	 */
	private void disableSoftInput(EditText editText) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			editText.setInputType(InputType.TYPE_NULL);
		} else {
			try {
				Method setShowSoftInputOnFocus = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
				setShowSoftInputOnFocus.setAccessible(true);
				setShowSoftInputOnFocus.invoke(editText, false);
			} catch (Exception exception) {
			}
			try {
				Method setSoftInputShownOnFocus = EditText.class.getMethod("setSoftInputShownOnFocus", boolean.class);
				setSoftInputShownOnFocus.setAccessible(true);
				setSoftInputShownOnFocus.invoke(editText, false);
			} catch (Exception exception) {
			}
		}
	}

	// 更新视图状态
	private void updateViewsVisibility() {
		// Page code 4 shows the detail area and badge, and the badge shows the raw count: 150
		// shows "150". Other codes show the send button and the comment title instead.
		if (currentPage == 4) {
			commentButton.setVisibility(View.GONE);
			commentDetailLayout.setVisibility(View.VISIBLE);
			if (commentCount > 0) {
				newsIcon.setVisibility(View.VISIBLE);
				newsCountView.setVisibility(View.VISIBLE);
				newsCountView.setText(String.valueOf(commentCount));
			} else {
				newsIcon.setVisibility(View.GONE);
				newsCountView.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(title)) {
				toolbar.setTitle(title);
			} else {
				toolbar.setTitle(MessagePushContentActivity.this.getResources().getString(R.string.message_detail));
			}
			shareButton.setVisibility(View.VISIBLE);
		} else {
			commentButton.setVisibility(View.VISIBLE);
			commentDetailLayout.setVisibility(View.GONE);
			toolbar.setTitle(MessagePushContentActivity.this.getResources().getString(R.string.comment_message));
			shareButton.setVisibility(View.GONE);
		}
		// A message type name of "100" hides the comment frame and share, whatever the page code.
		if (StringUtil.isNotEmpty(msgTypeName) && msgTypeName.equals("100")) {
			commentFrame.setVisibility(View.GONE);
			shareButton.setVisibility(View.GONE);

		}
	}

	/**
	 * On success the icon switches to the filled image and the count rises by one locally, with no
	 * fresh fetch; errors are only logged.
	 */
	public void praise() {
		EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.MESSAGE_NOTICE_PRAISE, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						if (!ResponseHeaderParser.hasError(response)) {
							CryptoUtil.decrypt(response.optString("Body"));
							isPraised = true;
							praiseButton.setImageDrawable(MessagePushContentActivity.this.getResources().getDrawable(
									R.drawable.select_book_detail_praise_fill_white));
							praiseCountView.setVisibility(View.VISIBLE);
							praiseCount++;
							showPraiseCount();
							Toast.makeText(MessagePushContentActivity.this, R.string.praise_success, Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.logDebug("error");
						Logger.logVolleyError(error, URLS.COMMENT_REPLY_MESSAGE);
					}
				}) {
			@Override
			public byte[] getBody() {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("userID", userId);
				params.put("messageID", messageId);
				return encodeBody(params);
			}
		};
		RequestQueueManager.getInstance().addRequest(request);
	}

	/**
	 * On success the icon returns to the outline image and the count drops by one locally; a
	 * result of 0 or below shows as empty text.
	 */
	public void cancelPraise() {
		EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.MESSAGE_NOTICE_PRAISE_CANCEL, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						if (!ResponseHeaderParser.hasError(response)) {
							CryptoUtil.decrypt(response.optString("Body"));
							isPraised = false;
							praiseButton.setImageDrawable(MessagePushContentActivity.this.getResources().getDrawable(
									R.drawable.select_btn_praise_white));
							praiseCountView.setVisibility(View.VISIBLE);
							Toast.makeText(MessagePushContentActivity.this, R.string.cancel_praise, Toast.LENGTH_SHORT).show();
							praiseCount--;
							showPraiseCount();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.logDebug("error");
						Logger.logVolleyError(error, URLS.COMMENT_REPLY_MESSAGE);

					}
				}) {
			@Override
			public byte[] getBody() {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("userID", userId);
				params.put("messageID", messageId);
				return encodeBody(params);
			}
		};
		RequestQueueManager.getInstance().addRequest(request);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results act. Code 0 reloads the page. Code 1, a login, reads identity
		// again and needs a device id and a logged-in state before it checks praise and loads the
		// reply page. super runs after either branch.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 0:
					webView.reload();
					break;
				case 1:
					userId = DatabaseHelper.getInstance(this).findLoginUserId();
					userType = DatabaseHelper.getInstance(this).findLoginUserAccountType();
					userName = DatabaseHelper.getInstance(this).findLoginUserName();
					deviceId = UserDeviceDao.getInstance().getDeviceId(this, String.valueOf(userId));
					if (deviceId != null && AppUtil.getInstance().isLoggedIn(this)) {
						if (currentPage == 4) {
							checkPraised();
						}
						webView.loadUrl(messageUrl.replace(".html", "_reply.html"));
						updateViewsVisibility();
						Toast.makeText(this, getResources().getString(R.string.login_success), Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 评论后处理
	 */
	@Override
	public void onCommentSentWithText(int type, String content) {
		// A visible dialog is cleared, its keyboard hidden, and it is dismissed and dropped.
		if (commentDialog != null && commentDialog.isVisible()) {
			commentDialog.editText.setText("");
			commentDialog.hideKeyboard();
			commentDialog.dismiss();
			commentDialog = null;
		}
		switch (type) {
			case 0:
				// For type 0, v2 posts the reply natively; v1 passes it to the page script.
				if ("v2.html".equals(pageVersion)) {
					replyMessage(content);
					break;
				}
				// The content is encrypted, Base64-encoded, and stripped of CRLF line breaks. The
				// result then uses only Base64 characters, so it sits inside the single-quoted
				// script argument without escaping.
				String replyContent = Base64.encode(CryptoUtil.encryptToBytes(content, true)).replace("\r\n", "");
				webView.loadUrl("javascript:SendMessageReply('" + replyContent + "')");
				break;
			// Types 1 and 2 record the type and reload the page so it shows the new comment.
			case 1:
				commentType = 1;
				webView.reload();
				break;
			case 2:
				commentType = 2;
				webView.reload();
				break;
		}
		// The input bar is cleared, and on the message page the counts are fetched again.
		commentEditText.setText("");
		if (currentPage == 4) {
			loadCommentInfo();
		}
	}

	/**
	 * 评论后处理
	 */
	@Override
	public void onCommentSent(int commentType) {
		// Closes a visible dialog and clears the bar, without reloading or counting.
		if (commentDialog != null && commentDialog.isVisible()) {
			commentDialog.dismiss();
			commentDialog = null;
		}
		commentEditText.setText("");
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * The send button is enabled only while the input bar holds text.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (s.length() > 0) {
			commentButton.setEnabled(true);
		} else {
			commentButton.setEnabled(false);
		}
	}

	// 新版本(v2)回复消息接口
	private void replyMessage(final String replyContent) {
		// Posts a v2 reply with message, user and device ids. On success it only raises the local
		// count and shows a toast; the views pick up the new count the next time they are updated.
		EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.REPLY_MESSAGE, null,
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (!ResponseHeaderParser.hasError(response)) {
					commentCount++;
					Toast.makeText(MessagePushContentActivity.this, R.string.comment_success, Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.logDebug("error");
			}
		}) {
			@Override
			public byte[] getBody() {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("messageId", messageId);
				params.put("userId", userId);
				params.put("deviceId", deviceId);
				params.put("replyContent", replyContent);
				return encodeBody(params);
			}
		};
		RequestQueueManager.getInstance().addRequest(request);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: identity, then intent extras, then page version, then initViews, which
		// needs messageUrl, messageId and topicName, and then initListeners, which needs the bound
		// views. "MessageUrl" must be present, since contains is called on it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_content_push_layout);
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
		userId = dbHelper.findLoginUserId();
		userName = dbHelper.findLoginUserName();
		userType = dbHelper.findLoginUserAccountType();
		deviceId = UserDeviceDao.getInstance().getDeviceId(this, String.valueOf(userId));
		messageId = getIntent().getStringExtra("mMsgId");
		currentPage = getIntent().getIntExtra("mCurrentPage", 0);
		replyedUserName = getIntent().getStringExtra("mReplyedUserName");
		commentType = getIntent().getIntExtra("commentType", 0);
		contentId = getIntent().getStringExtra("commentId");
		messageUrl = getIntent().getStringExtra("MessageUrl");
		commentBookFlag = getIntent().getBooleanExtra(commentBookKey, false);
		guid = getIntent().getStringExtra("guid");
		title = getIntent().getStringExtra("mTitleName");
		msgTypeName = getIntent().getStringExtra("msgType");
		externalId = getIntent().getIntExtra("externalId", -1);
		typeNotice = getIntent().getStringExtra("typeNotice");
		comeFrom = getIntent().getIntExtra("comfrom", 10);
		topicName = getIntent().getStringExtra("topicName");
		if (messageUrl.contains("v1.html")) {
			pageVersion = "v1.html";
		} else {
			pageVersion = "v2.html";
		}
		initViews();
		initListeners();
	}

	/**
	 * 首页消息按钮红点
	 */
	@Override
	protected void onDestroy() {
		// A blank load and destroy release the WebView. The red-dot event is posted only when the
		// user did not leave by back or the toolbar and comfrom is not 0.
		webView.loadUrl("");
		webView.destroy();
		if (!finishedFlag && comeFrom != 0) {
			MyOttoEvent event = new MyOttoEvent();
			event.setRefreshInnerNoticeRedDot(true);
			SimpleBus.getInstance().post(event);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Ends the analytics session for this screen before the platform pause.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Starts the analytics session for this screen before the platform resume.
		MobclickAgent.onResume(this);
		super.onResume();
	}

}
