/*
 * Shows the detail page of one store book, named by the "bookGUID" intent extra. The book detail
 * and purchase mode are fetched in parallel, and a worker thread waits for both through a
 * CountDownLatch; the main thread then refreshes the local download state and starts two
 * cooperating worker threads. The resource thread syncs the stored resource list and hands off to
 * the preview thread through resourceLock/resourceReady and previewLock/previewReady; the preview
 * thread then asks MainHandler, by message code, to show preview files already on disk or to
 * download them with DownloadManager3. Preview pages carry tappable buttons read from the preview
 * config, which run audio, video, image, website, model or face-record actions through the
 * ARInterface callbacks. Comments, tags, a topic and recommendations come from separate requests,
 * and comment operations that fail or are made offline are queued in JSON files for later upload.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.CommentListAdapter;
import com.syviria.dreambook.adapter.LabelAdapter;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.bus.ImageLoader;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.ARInterface;
import com.syviria.dreambook.model.Audio;
import com.syviria.dreambook.model.BaseEvent;
import com.syviria.dreambook.model.BaseModel;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookComment;
import com.syviria.dreambook.model.BookCommentBind;
import com.syviria.dreambook.model.BookLabel;
import com.syviria.dreambook.model.BusBookComment;
import com.syviria.dreambook.model.BusBookCommentBind;
import com.syviria.dreambook.model.BusLogin;
import com.syviria.dreambook.model.BusShelfChange;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.CommonModel3D;
import com.syviria.dreambook.model.Environment;
import com.syviria.dreambook.model.IDownloadListener;
import com.syviria.dreambook.model.Image2D;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.Model3D;
import com.syviria.dreambook.model.PreviewRes;
import com.syviria.dreambook.model.ResBookInfo;
import com.syviria.dreambook.model.Size;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.model.UserCommentContent;
import com.syviria.dreambook.model.Vector2D;
import com.syviria.dreambook.model.Vector3D;
import com.syviria.dreambook.model.Video2D;
import com.syviria.dreambook.model.Website;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.BookDetailLoader;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.BookJsonStore;
import com.syviria.dreambook.util.BookListRegistry;
import com.syviria.dreambook.util.BookParser;
import com.syviria.dreambook.util.CollectRequests;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.DownloadListLoader;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.ExperienceAutoOpener;
import com.syviria.dreambook.util.FileObjectStore;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.MarkerManager;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.StringUtil;
import com.syviria.dreambook.util.StubListRegistry;
import com.syviria.dreambook.util.ToastUtils;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.util.db.BookOrderDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.download.CacheManager;
import com.syviria.dreambook.util.download.DownloadItem;
import com.syviria.dreambook.util.download.DownloadManager2;
import com.syviria.dreambook.util.download.DownloadManager3;
import com.syviria.dreambook.util.purchase.BookDownloadHandler;
import com.syviria.dreambook.util.share.ShareManager;
import com.syviria.dreambook.view.dialog.EditCommentFragment;
import com.syviria.dreambook.view.dialog.ImageShowDialog2;
import com.syviria.dreambook.view.dialog.MessageComment;
import com.syviria.dreambook.view.dialog.PurchaseLoadingDialog;
import com.syviria.dreambook.view.dialog.VideoViewDialog;
import com.syviria.dreambook.view.dialog.WebsiteViewDialog;
import com.syviria.dreambook.view.dialog.WebsiteViewPhysicalBookDialog;
import com.syviria.dreambook.view.widget.CircleProgress;
import com.syviria.dreambook.view.widget.FaceRecordView;
import com.syviria.dreambook.view.widget.FullyLinearLayoutManager;
import com.syviria.dreambook.view.widget.HintPopupWindow;
import com.syviria.dreambook.view.widget.StarView;
import com.syviria.dreambook.view.widget.TextProgressBar;
import com.syviria.dreammoments.activity.TopicPageActivity;
import com.syviria.dreammoments.model.Topic;
import com.syviria.dreammoments.util.FileUtils;
import com.syviria.dreammoments.util.JsonHelper;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as a listener with StubListRegistry, DownloadManager2,
 * BookListRegistry and DownloadManager3 in initManagers, and onDestroy unregisters it by
 * toString(). Its download and shelf callbacks can arrive off the main thread, so they only update
 * fields and leave view work to MainHandler messages.
 */
public class BookDetailActivity extends ToolbarActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener, CommentListAdapter.CommentActionListener,
		LabelAdapter.LabelClickListener, ARInterface, IDownloadListener,
		BookListRegistry.Listener, StubListRegistry.StubListener,
		DownloadManager3.DownloadListener, BookDetailLoader.BookDetailCallback {

	/**
	 * CommentListAdapter
	 */
	private CommentListAdapter commentAdapter;
	/**
	 * commentList
	 */
	private List<BookComment> bookComments;

	/**
	 * Full-page loading overlay. loadBookPage shows it before the detail and purchase requests
	 * start and hides it at the end of the main-thread step that follows them; when there is no
	 * network it is hidden after a 2-second delay.
	 */
	private RelativeLayout loadingLayout;

	/**
	 * Guards recommendBooks in the loops of syncRecommendState, onChanged and onDetailSuccess.
	 */
	private final Object recommendLock = new Object();

	/**
	 * 评论列表
	 */
	private ListView commentListView;

	/**
	 * coverView
	 */
	private ImageView coverImage;
	/**
	 * 书名
	 */
	private TextView bookNameView;
	/**
	 * 完整的书名
	 */
	private TextView fullBookNameView;

	/**
	 * Mask shown together with fullBookNameView. Tapping it hides both, and showTitleTemporarily
	 * hides both again 3 seconds after it shows them.
	 */
	private TextView bgMask;

	/**
	 * 出版社
	 */
	private TextView publisherView;

	/**
	 * Made visible only when the detail response sets isNeedShowPublisherInfo to 1; the publisher
	 * text then also gets a " >" suffix and becomes a tap target for the publisher popup.
	 */
	private TextView declareView;

	/**
	 * 简介
	 */
	private TextView descView;
	/**
	 * 简介箭头
	 */
	private TextView descArrow;

	/**
	 * 预览页
	 */
	private ImageView previewImage2;
	/**
	 * 默认的容纳按钮的控件
	 */
	private FrameLayout defaultParent;
	/**
	 * 录音识别parent
	 */
	private FrameLayout faceRecordParent;

	/**
	 * Circle progress for the preview download. onProgress computes downloadProgress on the
	 * download side and message 7 copies it onto this view on the main thread.
	 */
	private CircleProgress downloadingProgress;

	/**
	 * loadingView
	 */
	private View loadingView;

	/**
	 * Preview download progress as a percent from 0 to 100, written by onProgress and read by
	 * handleUiMessage for message 7. For example, 512 bytes of a 2048-byte totalSize gives 25.
	 */
	private float downloadProgress = 0;

	/**
	 * 试读button
	 */
	private Button downloadPreviewButton;

	/**
	 * 预览图集合
	 */
	private ViewPager previewPager;

	/**
	 * 预览图集合
	 */
	private List<View> previewViews;

	/**
	 * 存放指示引导图片的点的容器
	 */
	private LinearLayout dotLayout;

	/**
	 * activity是否已停止
	 */
	private boolean stopped = false;

	/**
	 * 当前的预览图片
	 */
	private int currentPage = 0;

	/**
	 * 当前显示的对话框
	 */
	private Dialog dialog;

	/**
	 * 是否是绘本
	 */
	private boolean isPictureBook = false;

	/**
	 * 是否允许购买
	 */
	private boolean allowBuy = true;

	/**
	 * 点赞数
	 */
	private TextView praiseCountView;
	/**
	 * 下载数
	 */
	private TextView downloadCountView;
	/**
	 * 星级
	 */
	private StarView starView;
	/**
	 * 阅读数
	 */
	private TextView readCountView;
	/**
	 * 收藏button
	 */
	private ImageButton collectButton;
	/**
	 * 买书button
	 */
	private Button buyButton;

	/**
	 * Tapping it first calls releasePreviewEffects, so tracked preview events and any playing
	 * audio stop before the share sheet opens.
	 */
	private View shareView;

	private View screenBg;

	/**
	 * Main download button. refreshDownloadState sets its text, colours and state from
	 * book.getLoadState(); a tap hands the book to a BookDownloadHandler, and
	 * handlePendingDownload also clicks it from code.
	 */
	private TextProgressBar downloadButton;

	/**
	 * refreshBookViews sets its image from activityType, but only while an activity is active,
	 * meaning activityId is not 0 and the server's system time is before the activity end time.
	 */
	private ImageView activityIcon;

	/**
	 * 书的GUID
	 */
	private String bookGuid;
	/**
	 * book
	 */
	private StoreBook book;
	/**
	 * 当前book状态
	 */
	private MXRConstant.BOOK_STATE_TYPE bookState = MXRConstant.BOOK_STATE_TYPE.UN_KNOW;

	/**
	 * 收藏状态
	 */
	private int collectState = 0;

	/**
	 * book
	 */
	private Book localBook;
	/**
	 * 是否预览过第一个界面
	 */
	private boolean firstPreviewLoad = true;

	/**
	 * One-shot guard shared by loadPreviewCover and setupPreviewPager. Each sets it before
	 * building the preview, so repeated messages (1, 2, 6 and the posted call in
	 * loadPreviewConfig) build the preview only once; no shown code sets it back to false.
	 */
	private boolean previewLoaded = false;

	/**
	 * resourceLock
	 */
	private final Object resourceLock = new Object();

	/**
	 * previewLock
	 */
	private final Object previewLock = new Object();

	/**
	 * Set under resourceLock when the resource thread has checked the stored book JSON.
	 */
	private boolean resourceReady = false;

	/**
	 * Set under previewLock when the preview thread has read the preview info.
	 */
	private boolean previewReady = false;

	/**
	 * Created in initManagers on the main thread, so every message it receives runs on the main
	 * thread. onDestroy clears its queue and sets it to null, and every sender checks for null
	 * first so messages sent after destruction are dropped.
	 */
	private BookDetailActivity.MainHandler handler = null;
	/**
	 * 环境配置
	 */
	private Environment environment;
	/**
	 * previewPageIndex
	 */
	private int previewPageIndex = 0;
	/**
	 * imagePadding
	 */
	private int imagePadding = 0;
	/**
	 * lastLabelClickTime
	 */
	private long lastLabelClickTime;
	/**
	 * lastClickTime
	 */
	private long lastClickTime;
	/**
	 * baseSize
	 */
	private Size baseSize;
	/**
	 * previewRes
	 */
	private PreviewRes previewRes;
	/**
	 * maxImageSize
	 */
	private int maxImageSize = 0;
	/**
	 * 按钮缩放比例
	 */
	private float scale = 0;
	/**
	 * downloadSourceType
	 */
	private int downloadSourceType;
	/**
	 * previewCoverPath
	 */
	private String previewCoverPath;
	/**
	 * previewImages
	 */
	private List<String> previewImages;
	/**
	 * previewBitmap
	 */
	private Bitmap previewBitmap;
	/**
	 * downloadTaskManager
	 */
	private DownloadManager3 downloadTaskManager;
	/**
	 * Read from the "needActivate" extra. When the page is opened from the magic-lamp path with
	 * this set, the automatic shelf add or download at the end of loadBookPage is skipped.
	 */
	private boolean needActivate = false;
	/**
	 * Read from the "is_from_magic_lamp" extra. While it is true, refreshBookState skips the local
	 * database lookup; the main-thread step of loadBookPage handles it once and then clears it.
	 */
	private boolean fromMagicLamp = false;

	/**
	 * Button whose background animates while audio plays. dispatchButtonAction and
	 * handleTouchButton replace it when another audio button is tapped, and resetAudioIcon clears
	 * its background.
	 */
	private ImageView audioButton;
	/**
	 * mediaPlayer
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * totalSize
	 */
	private long totalSize = 0;

	/**
	 * eventMap
	 */
	private HashMap<String, BaseEvent> eventMap;
	/**
	 * trackedEventKeys
	 */
	private ArrayList<String> trackedEventKeys;
	/**
	 * resourcePaths
	 */
	private HashMap<String, String> resourcePaths;

	/**
	 * audioTimer
	 */
	private Timer audioTimer = null;

	/**
	 * audioEndTime
	 */
	private float audioEndTime = -1;
	/**
	 * audioStartTime
	 */
	private float audioStartTime = 0;

	/**
	 * face record
	 */
	private FaceRecordView faceRecordView;
	/**
	 * face record视图大小
	 */
	private Size faceRecordSize;
	/**
	 * 标签列表
	 */
	private RecyclerView tagRecyclerView;
	/**
	 * 标签
	 */
	private List<BookLabel> bookLabels;
	/**
	 * labelAdapter
	 */
	private LabelAdapter labelAdapter;
	/**
	 * 当前操作的评论位置
	 */
	private int selectedCommentPosition;
	/**
	 * 活动id
	 */
	private int activityId;
	/**
	 * 活动类型
	 */
	private int activityType;
	/**
	 * 活动系统时间
	 */
	private long activitySysTime;
	/**
	 * 活动结束时间
	 */
	private long activityEndTime;
	/**
	 * 用户评分
	 */
	private int userStarCount;
	/**
	 * 用户是否评过分
	 */
	private boolean hasUserGrade = false;
	/**
	 * 购买控件
	 */
	private TextView needBookView;
	/**
	 * 加入话题
	 */
	private TextView joinTalkView;

	/**
	 * Read once from BookActivationDao in initManagers. handlePendingDownload uses it to decide
	 * whether a buy prompt must come before the automatic download.
	 */
	private boolean purchased;
	/**
	 * Set when refreshBookViews cuts a name longer than 10 characters; only then does tapping the
	 * name show the full title.
	 */
	private boolean titleTruncated = false;
	/**
	 * Chooses the activity result in finish and in the toolbar back handler: RESULT_OK with a
	 * "BookGUID" extra when true, result code 1000 otherwise.
	 */
	private boolean returnWithGuid = false;
	/**
	 * 编辑评论
	 */
	private TextView editCommentView;

	/**
	 * Hidden when the extension info has no recommendations or their count is not a multiple of
	 * three, because the footer always shows them in groups of three.
	 */
	private LinearLayout recommendLayout;

	/**
	 * The three slots (icon, title, progress bar 1 to 3) always show recommendBooks at
	 * recommendIndex, recommendIndex + 1 and recommendIndex + 2.
	 */
	private ImageView recommendIcon1;

	private TextView recommendTitle1;

	private TextProgressBar recommendProgress1;

	private ImageView recommendIcon2;

	private TextView recommendTitle2;

	private TextProgressBar recommendProgress2;

	private ImageView recommendIcon3;

	private TextView recommendTitle3;

	private TextProgressBar recommendProgress3;

	/**
	 * Each tap advances recommendIndex by one group of three and redraws the slots.
	 */
	private TextView changeListButton;

	/**
	 * Start index of the visible group of three recommendations; the change button cycles it
	 * through 0, 3, 6, 9 and back to 0. For example, at index 3 the slots show entries 3, 4 and 5.
	 * refreshRecommendViews draws only when the list has more than index + 2 entries, so with 6
	 * books index 6 leaves the previous group on screen.
	 */
	private int recommendIndex = 0;
	/**
	 * 推荐列表
	 */
	private List<StoreBook> recommendBooks;

	/**
	 * Shown only when the detail response gives a nonzero qaId; its icon opens ExamActivity with
	 * that id.
	 */
	private RelativeLayout questionLayout;
	private ImageView questionIcon;
	private ImageView videoIcon;
	private ImageView guideIcon;
	/**
	 * Filled from "topicInfo" in the extension info; when it is not null, refreshTags shows the
	 * join-talk entry that opens TopicPageActivity.
	 */
	private Topic topic;
	/**
	 * Cover bitmap cached by getCoverBitmap after the first successful cache lookup and reused for
	 * the cover dialog.
	 */
	private Bitmap coverBitmap;

	/**
	 * Bitmap loader taken from the application. Covers and preview images are displayed and looked
	 * up with the key "encoded URL + create date with separators removed".
	 */
	private FinalBitmap bitmapLoader;

	/**
	 * Comment dialog opened by showCommentDialog. When the bus delivers a comment or reply from
	 * this page, its text is cleared and it is dismissed and dropped.
	 */
	private MessageComment messageDialog;
	private EditCommentFragment editCommentFragment;
	/**
	 * True while the description is collapsed. A tap on the text or arrow then expands it to
	 * unlimited lines, and the next tap collapses it back to 3 lines.
	 */
	private boolean descExpanded = true;
	// 评论总数
	private int commentTotal = 0;
	/**
	 * Visible only when commentCount is at least 3; opens BookCommentActivity for logged-in users.
	 */
	private TextView lookMoreView;
	private TextView wonderfulCommentView;
	/**
	 * Visible only when commentCount is 0; every path that changes commentCount resets it.
	 */
	private TextView noCommentView;
	// 评论总数
	private int commentCount;
	/**
	 * Purchase-loading dialog shown while the add-collect request for the collect button is in
	 * flight, and dismissed on both success and error.
	 */
	private DialogFragment loadingDialog;
	/**
	 * Download handler for this page's book. onDestroy detaches the activity from it so later
	 * callbacks do not reach a destroyed page.
	 */
	private BookDownloadHandler collectTask;
	/**
	 * Download handler for the last recommended book whose progress bar was tapped, or the book
	 * delivered by onDetailSuccess.
	 */
	private BookDownloadHandler recommendDownloadTask;

	/**
	 * Page index and size passed to BookCommentActivity; they match the page=1 and rows=14 query
	 * that loadCommentList uses for the first page.
	 */
	private final int defaultPageIndex = 1;
	private final int defaultPageSize = 14;
	private final int unusedLimit = 10;

	/**
	 * Visibility used to hide the full-title overlay and its mask; showTitleTemporarily checks it
	 * to decide whether the overlay is currently hidden.
	 */
	private final int hiddenVisibility = View.GONE;

	/**
	 * Praise count read from the detail response ("bookPraiseCount").
	 */
	private int bookPraiseCount;
	/**
	 * Set by any failure of the detail or purchase-mode request. The main-thread step of
	 * loadBookPage shows the failure layout when it is set and then clears it for the next load.
	 */
	private boolean loadFailed;
	private LinearLayout loadFailedLayout;
	private TextView loadFailedText;
	/**
	 * In-memory copy of the queued comment operations. saveUnuploadedComment rebuilds it from the
	 * queue file before each change, so the file, not this list, holds the queue between calls.
	 */
	private List<BookComment> unuploadedComments;
	/**
	 * In-memory copy of the queued reply operations, rebuilt from its queue file by
	 * saveUnuploadedReply before each append.
	 */
	private List<UserCommentContent> unuploadedReplies;
	/**
	 * Counts taps on the load-failed text. Up to 6 taps reload the page; from the 7th tap on, a
	 * dialog suggests changing network instead.
	 */
	private int loadFailedClickCount;
	/**
	 * Set by a tap on any recommendation progress bar. Only after that do the download, update and
	 * queue callbacks spend time matching recommendation entries and redrawing the slots.
	 */
	private boolean recommendDownloading = false;
	/**
	 * Set when the user taps the download button, and by message 1003 when a download of this book
	 * is seen without that tap. It gates message 9 and also makes removeFromShelf keep the book
	 * row instead of deleting it.
	 */
	private boolean bookDownloadRequested = false;

	/**
	 * Resource list text written by the DownloadListLoader callbacks on the resource thread;
	 * loadBookResources reads it right after the fetch call and treats an empty value as an
	 * unfinished load.
	 */
	String resourceList = "";

    public BookDetailActivity() {
    }

    /**
     * Shows the full book name over the truncated one and schedules it to hide 3 seconds later.
     */
    private void showTitleTemporarily() {
        if (fullBookNameView.getVisibility() == hiddenVisibility) {
            fullBookNameView.setText(book.getBookName());
            fullBookNameView.setVisibility(View.VISIBLE);
            bgMask.setVisibility(View.VISIBLE);
        }
        // Each call posts its own hide and none is removed, so after quick repeated taps the
        // overlay hides 3 seconds after the earliest pending tap.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fullBookNameView.setVisibility(hiddenVisibility);
                bgMask.setVisibility(hiddenVisibility);
            }
        }, 3000);
    }

    /**
     * Looks up the cover in the bitmap loader's cache using the same key format that
     * refreshBookViews used to display it. If that misses, it collapses the last "//" in the path
     * into "/" and tries once more; a miss on both returns null.
     */
    private Bitmap getCoverBitmap() {
        if (coverBitmap == null && !TextUtils.isEmpty(book.getCoverImagePath())) {
            String key = AppUtil.getInstance().encodeUrl(book.getCoverImagePath()) + ARUtil.getInstance().stripDateSeparators(book.getCreateDate());
            coverBitmap = bitmapLoader.getBitmapFromCache(key);
            if (coverBitmap == null) {
                int index = book.getCoverImagePath().lastIndexOf("//");
                if (index > 0 && index < book.getCoverImagePath().length() - 1) {
                    String newPath = book.getCoverImagePath().substring(0, index) + book.getCoverImagePath().substring(index + 1);
                    key = AppUtil.getInstance().encodeUrl(newPath) + ARUtil.getInstance().stripDateSeparators(book.getCreateDate());
                    coverBitmap = bitmapLoader.getBitmapFromCache(key);
                }
            }
        }
        return coverBitmap;
    }

    /**
     * Walks the list backwards because removeTrackedEvent removes each key from trackedEventKeys;
     * walking forwards would skip the entry after each removal.
     */
    private void removeAllTrackedEvents() {
        if (null != trackedEventKeys && trackedEventKeys.size() > 0) {
            for (int i = trackedEventKeys.size() - 1; i >= 0; i--) {
                String key = trackedEventKeys.get(i);
                if (!TextUtils.isEmpty(key)) {
                    removeTrackedEvent(key);
                }
            }
        }
    }

    /**
     * Every dialog helper calls dismissDialog first, so the dialog field refers to at most one
     * showing dialog, and onDestroy can close it with one call.
     */
    private void showPhysicalBookDialog() {
        dismissDialog();
        dialog = new WebsiteViewPhysicalBookDialog(BookDetailActivity.this, book.getBookMailUrl(), false);
        dialog.show();
    }

    private void showCoverDialog() {
        dismissDialog();
        dialog = new ImageShowDialog2(BookDetailActivity.this, getCoverBitmap(), false);
        dialog.show();
    }

    /**
     * Clears the field even when the dialog was not showing, so later helpers and onDestroy never
     * dismiss a stale instance.
     */
    private void dismissDialog() {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    private void resetAudioIcon() {
        if (null != audioButton) {
            audioButton.setBackgroundResource(R.drawable.alpha);
        }
    }

    /**
     * Books of type "5" never get the animated audio icon; other types switch the background to
     * the animation drawable and start it through ARUtil.
     */
    private void startAudioIconAnimation() {
        if (!"5".equals(book.getBookType()) && null != audioButton) {
            audioButton.setBackgroundResource(R.drawable.animation_default_audio);
            ARUtil.getInstance().startAnimation(audioButton);
        }
    }

    /**
     * Copies the local database row's state into bookState and the store book's load state. A row
     * that needs an update always maps to UPDATE (-2). Otherwise the load state maps 3 to
     * DOWNLOADED, 2 to DOWNLOADING, 1 to PAUSE, 0 to WAIT, -2 to UPDATE and 4 to COLLECT; any
     * other value leaves both unchanged. Nothing happens without a GUID, while fromMagicLamp is
     * set, or when there is no local row.
     */
    private void refreshBookState() {
        if (!TextUtils.isEmpty(bookGuid) && !fromMagicLamp) {
            Book localBookItem = DatabaseHelper.getInstance(this).findBookByGuid(bookGuid);
            if (null != localBookItem) {
                if (localBookItem.isNeedUpdate()) {
                    bookState = MXRConstant.BOOK_STATE_TYPE.UPDATE;
                    localBookItem.setLoadState(-2);
                    book.setLoadState(-2);
                } else {
                    // A percent of 100 or more forces state 3 on the local copy only; the row is
                    // not written back, so this lookup repeats the fix every time.
                    if (localBookItem.getDownloadPercent() >= 100f) {
                        localBookItem.setLoadState(3);
                    }
                    if (localBookItem.getLoadState() == 3) {
                        bookState = MXRConstant.BOOK_STATE_TYPE.DOWNLOADED;
                        book.setLoadState(3);
                    } else if (localBookItem.getLoadState() == 2) {
                        bookState = MXRConstant.BOOK_STATE_TYPE.DOWNLOADING;
                        book.setLoadState(2);
                    } else if (localBookItem.getLoadState() == 1) {
                        bookState = MXRConstant.BOOK_STATE_TYPE.PAUSE;
                        book.setLoadState(1);
                    } else if (localBookItem.getLoadState() == 0) {
                        bookState = MXRConstant.BOOK_STATE_TYPE.WAIT;
                        book.setLoadState(0);
                    } else if (localBookItem.getLoadState() == -2) {
                        bookState = MXRConstant.BOOK_STATE_TYPE.UPDATE;
                        book.setLoadState(-2);
                    } else if (localBookItem.getLoadState() == 4) {
                        bookState = MXRConstant.BOOK_STATE_TYPE.COLLECT;
                        book.setLoadState(4);
                    }
                }
            }
        }
    }

    /**
     * The defaults 0 and -1 mean "whole clip"; any other start or end time marks a segment that
     * the timer must end.
     */
    private boolean hasAudioSegment() {
        return audioStartTime != 0 || audioEndTime != -1;
    }

    /**
     * Polls every 100 ms, starting after 100 ms. The timer thread only sends message 8, so the
     * MediaPlayer position check and stop run on the main thread. Any earlier timer is cancelled
     * first, so at most one runs.
     */
    private void startAudioTimer() {
        cancelAudioTimer();
        audioTimer = new Timer();
        audioTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (null != handler) {
                    handler.sendEmptyMessage(8);
                }
            }
        }, 100, 100);
    }

    private void cancelAudioTimer() {
        if (null != audioTimer) {
            audioTimer.cancel();
            audioTimer = null;
        }
    }

    /**
     * 加载本书的评论列表
     */
    private void loadCommentList() {
        // Loads the first page (14 rows) of comments. An error header or a network failure keeps
        // the current list, sets up the adapter if needed and shows a count of 0 in the header;
        // only a good response replaces the list.
        EncodedJsonRequest jsonRequest = new EncodedJsonRequest(Request.Method.GET,
                URLS.BOOK_COMMENT_LIST + "/" + bookGuid + "/list?page=1&rows=14", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseHeaderParser.hasError(response)) {
                            if (commentAdapter != null) {
                                commentAdapter.notifyDataSetChanged();
                            } else {
                                commentAdapter = new CommentListAdapter(BookDetailActivity.this, bookComments);
                                commentListView.setAdapter(commentAdapter);
                                commentAdapter.setActionListener(BookDetailActivity.this);
                            }

                            wonderfulCommentView.setText(getString(R.string.wonderful_comment, 0));

                            if (commentCount == 0) {
                                noCommentView.setVisibility(View.VISIBLE);
                            } else {
                                noCommentView.setVisibility(View.GONE);
                            }
                        } else {
                            String body = response.optString("Body");
                            body = CryptoUtil.decrypt(body);
                            try {
                                JSONObject json = new JSONObject(body);
                                // commentCount comes from the server's "total", not from the size
                                // of the filtered list below, so the header and the look-more
                                // threshold follow the server count.
                                commentCount = json.optInt("total");
                                wonderfulCommentView.setText(getString(R.string.wonderful_comment, commentCount));
                                // A reload (after a login from this page) replaces the list rather than adding to it.
                                bookComments.clear();
                                JSONArray array = json.optJSONArray("list");
                                if (null != array && array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        BookComment comment = new BookComment();
                                        JSONObject object = array.optJSONObject(i);
                                        int creatorId = object.optInt("creatorId");
                                        comment.setUserID(creatorId);
                                        comment.setNickname(JsonHelper.getString(object, "creatorName"));
                                        comment.setUserAvatar(JsonHelper.getString(object, "creatorIcon"));
                                        comment.setStarNum(object.optInt("starNum"));
                                        comment.setContent(JsonHelper.getString(object, "commentContent"));
                                        comment.setCommentID(object.optInt("commentId"));
                                        // A createTime that fails to parse throws ParseException
                                        // out of the loop, so the remaining comments, the
                                        // visibility updates and the adapter refresh for this
                                        // response are skipped.
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                                        comment.setTime(simpleDateFormat.parse(JsonHelper.getString(object, "createTime")).getTime());
                                        comment.setCommentCount(object.optInt("replyCount"));
                                        int commentStatus = object.optInt("commentStatus");
                                        comment.setStatus(commentStatus);
                                        comment.setZan(object.optBoolean("isPraisedComment"));
                                        comment.setZanCount(object.optInt("praisedNum"));
                                        JSONArray array2 = object.optJSONArray("commentReplyList");
                                        if (null != array2 && array2.length() > 0) {
                                            ArrayList<UserCommentContent> commentReplyList = new ArrayList<>();
                                            for (int j = 0; j < array2.length(); j++) {
                                                UserCommentContent comment2 = new UserCommentContent();
                                                JSONObject object2 = array2.optJSONObject(j);
                                                comment2.setCommentID(object2.optInt("commentId"));
                                                int replierId = object2.optInt("replierId");
                                                comment2.setReplayUserID(replierId);
                                                comment2.setOldNickname(JsonHelper.getString(object2, "oldReplierName"));
                                                comment2.setNickname(JsonHelper.getString(object2, "replierName"));
                                                comment2.setContent(JsonHelper.getString(object2, "replyContent"));
                                                comment2.setReplayID(object2.optInt("replyId"));
                                                int replyStatus = object2.optInt("replyStatus");
                                                comment2.setStatus(replyStatus);
                                                // Status 0 replies are shown to everyone; status 2
                                                // or 3 replies only when the replier is the
                                                // logged-in user. && binds tighter than ||, so each
                                                // of the last two terms pairs its status with the
                                                // user check.
                                                if (replyStatus == 0 || (replyStatus == 2 && replierId == (DatabaseHelper.getInstance(BookDetailActivity.this).findLoginUserId())) ||
                                                        (replyStatus == 3) && replierId == (DatabaseHelper.getInstance(BookDetailActivity.this).findLoginUserId())) {
                                                    commentReplyList.add(comment2);
                                                }
                                            }
                                            comment.setCommentReplyList(commentReplyList);
                                        }
                                        // Same rule for the comment itself: status 0 for everyone,
                                        // status 2 or 3 only for its own author.
                                        if (commentStatus == 0 || (commentStatus == 2 && creatorId == (DatabaseHelper.getInstance(BookDetailActivity.this).findLoginUserId())) ||
                                                (commentStatus == 3) && creatorId == (DatabaseHelper.getInstance(BookDetailActivity.this).findLoginUserId())) {
                                            bookComments.add(comment);
                                        }
                                    }
                                }
                                // Look-more appears from 3 comments on. For example, a total of 2
                                // hides it even though both comments are listed.
                                if (commentCount >= 3) {
                                    lookMoreView.setVisibility(View.VISIBLE);
                                } else {
                                    lookMoreView.setVisibility(View.GONE);
                                }
                                if (commentCount == 0) {
                                    noCommentView.setVisibility(View.VISIBLE);
                                } else {
                                    noCommentView.setVisibility(View.GONE);
                                }
                                if (commentAdapter != null) {
                                    commentAdapter.notifyDataSetChanged();
                                } else {
                                    commentAdapter = new CommentListAdapter(BookDetailActivity.this, bookComments);
                                    commentListView.setAdapter(commentAdapter);
                                    commentAdapter.setActionListener(BookDetailActivity.this);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failure path: same result as an error header, with the list left as it was and
                // the header count shown as 0.
                if (commentAdapter != null) {
                    commentAdapter.notifyDataSetChanged();
                } else {
                    commentAdapter = new CommentListAdapter(BookDetailActivity.this, bookComments);
                    commentListView.setAdapter(commentAdapter);
                    commentAdapter.setActionListener(BookDetailActivity.this);
                }

                wonderfulCommentView.setText(getString(R.string.wonderful_comment, 0));

                if (commentCount == 0) {
                    noCommentView.setVisibility(View.VISIBLE);
                } else {
                    noCommentView.setVisibility(View.GONE);
                }
            }
        });

        RequestQueueManager.getInstance().addRequest(jsonRequest);
    }

    /**
     * Writes the whole queue as {"list":[...]}, parsing each comment's toString() back into a JSON
     * object. If any entry fails to parse, the catch skips adding "list" and the file is written
     * as an empty object.
     */
    private void saveUnuploadedComments() {
        JSONObject comments = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < unuploadedComments.size(); i++) {
                JSONObject object = new JSONObject(unuploadedComments.get(i).toString());
                array.put(object);
            }
            comments.put("list", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FileUtils.writeFile(MXRConstant.UNUPLOAD_BOOK_COMMENT_DATA_FILE, comments.toString());
    }

    /**
     * Same scheme for the reply queue and its own file.
     */
    private void saveUnuploadedReplies() {
        JSONObject replies = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < unuploadedReplies.size(); i++) {
                JSONObject object = new JSONObject(unuploadedReplies.get(i).toString());
                array.put(object);
            }
            replies.put("list", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FileUtils.writeFile(MXRConstant.UNUPLOAD_USER_COMMENT_DATA_FILE, replies.toString());
    }

    private void showPurchaseLoading() {
        loadingDialog = PurchaseLoadingDialog.newInstance();
        loadingDialog.show(getSupportFragmentManager(), "PurchaseLoadingDialog");
    }

    private void dismissPurchaseLoading() {
        if (null != loadingDialog) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Draws the three slots only when entries exist at recommendIndex, + 1 and + 2. Load states -2
     * and 0 to 3 pass to the progress bar unchanged, -1 and 4 both show as -1, and any other value
     * leaves the bar's previous state.
     */
    private void refreshRecommendViews() {
        if (null != recommendBooks && recommendBooks.size() > recommendIndex + 2) {
            StoreBook recommendBook = recommendBooks.get(recommendIndex);
            ImageLoader.getInstance().load(recommendBook.getCoverImagePath(), recommendIcon1);
            recommendTitle1.setText(ARUtil.getInstance().stripParentheses(recommendBook.getBookName()));
            switch (recommendBook.getLoadState()) {
                case -2:
                    recommendProgress1.setStateType(-2);
                    break;

                case -1:
                case 4:
                    recommendProgress1.setStateType(-1);
                    break;
                case 0:
                    recommendProgress1.setStateType(0);
                    break;
                case 1:
                    recommendProgress1.setStateType(1);
                    break;
                case 2:
                    recommendProgress1.setStateType(2);
                    break;
                case 3:
                    recommendProgress1.setStateType(3);
                    break;

            }
            recommendProgress1.setProgress(recommendBook.getDownloadPercent());
            recommendProgress1.setEnabled(true);
            StoreBook recommendBook2 = recommendBooks.get(recommendIndex + 1);
            ImageLoader.getInstance().load(recommendBook2.getCoverImagePath(), recommendIcon2);
            recommendTitle2.setText(ARUtil.getInstance().stripParentheses(recommendBook2.getBookName()));
            switch (recommendBook2.getLoadState()) {
                case -2:
                    recommendProgress2.setStateType(-2);
                    break;

                case -1:
                case 4:
                    recommendProgress2.setStateType(-1);
                    break;
                case 0:
                    recommendProgress2.setStateType(0);
                    break;
                case 1:
                    recommendProgress2.setStateType(1);
                    break;
                case 2:
                    recommendProgress2.setStateType(2);
                    break;
                case 3:
                    recommendProgress2.setStateType(3);
                    break;
            }
            recommendProgress2.setProgress(recommendBook2.getDownloadPercent());
            recommendProgress2.setEnabled(true);
            StoreBook recommendBook3 = recommendBooks.get(recommendIndex + 2);
            ImageLoader.getInstance().load(recommendBook3.getCoverImagePath(), recommendIcon3);
            recommendTitle3.setText(ARUtil.getInstance().stripParentheses(recommendBook3.getBookName()));
            switch (recommendBook3.getLoadState()) {
                case -2:
                    recommendProgress3.setStateType(-2);
                    break;

                case -1:
                case 4:
                    recommendProgress3.setStateType(-1);
                    break;
                case 0:
                    recommendProgress3.setStateType(0);
                    break;
                case 1:
                    recommendProgress3.setStateType(1);
                    break;
                case 2:
                    recommendProgress3.setStateType(2);
                    break;
                case 3:
                    recommendProgress3.setStateType(3);
                    break;
            }
            recommendProgress3.setProgress(recommendBook3.getDownloadPercent());
            recommendProgress3.setEnabled(true);
        }
    }

    /**
     * 浏览器去浏览3d模型图片，不可以太大
     *
     * @param size
     *            size
     *
     * @param scale3d
     *            scale3d
     *
     * @return Size
     */
    private Size scaleButtonSize(Size size, Vector3D scale3d) {
        // Returns null when either input is null; addView always passes both.
        Size scaledSize = null;
        if (null != size && null != scale3d) {
            // The image size is multiplied by the model's X and Z scale and by the current view
            // scale, then truncated to int.
            int width = (int) (size.getWidth() * scale3d.getX() * scale);
            int height = (int) (size.getHeight() * scale3d.getZ() * scale);
            scaledSize = new Size();
            // A zero width or height, for example after truncation, falls back to a square of
            // maxImageSize.
            if (0 == width || 0 == height) {
                scaledSize.setWidth(maxImageSize);
                scaledSize.setHeight(maxImageSize);
            } else {
                // Small buttons grow so they stay tappable. Example with maxImageSize 100: 60x40
                // has max 60 < 80 and becomes 90x60; 90x50 has max 90, which is 80 or more but
                // under 100, and becomes 108x60; 120x40 stays as it is.
                int tempWidth = maxImageSize;
                int max = Math.max(width, height);
                if (max < tempWidth) {
                    if (max < 0.8 * tempWidth) {
                        scaledSize.setWidth((int) (1.5f * width));
                        scaledSize.setHeight((int) (1.5f * height));
                    } else {
                        scaledSize.setWidth((int) (1.2f * width));
                        scaledSize.setHeight((int) (1.2f * height));
                    }
                } else {
                    scaledSize.setWidth(width);
                    scaledSize.setHeight(height);
                }
            }

        }
        return scaledSize;
    }

    /**
     * 显示识别list
     *
     * @param x
     *            x
     *
     * @param y
     *            y
     *
     * @param url
     *            url
     */
    private void showFaceRecord(float x, float y, String url) {
        // Does nothing until refreshBookViews has created faceRecordView; the tap position of the
        // button becomes the video's position.
        if (null != faceRecordView) {
            faceRecordParent.setVisibility(View.VISIBLE);
            faceRecordView.showFaceRecordAt(x, y);
            faceRecordView.playVideo(url);
        }
    }

    /**
     * Sets the description text without "#r#n" markers and swaps the arrow's icon and label.
     * setBounds is needed because setCompoundDrawables does not size the drawable itself.
     */
    private void showDescToggle(int drawableId, int textId) {
        if (!TextUtils.isEmpty(book.getBookDesc())) {
            descView.setText(book.getBookDesc().replace("#r#n", ""));
            descArrow.setVisibility(View.VISIBLE);
            Drawable down = ContextCompat.getDrawable(BookDetailActivity.this,
                    drawableId);
            down.setBounds(0, 0, down.getMinimumWidth(),
                    down.getMinimumHeight());
            descArrow.setCompoundDrawables(down, null, null, null);
            descArrow.setText(getResources().getString(textId));
        }
    }

    /**
     * Stamps the logged-in user and the operation type on the reply, then appends it to the reply
     * queue file.
     */
    private void queueReplyOperation(int type, UserCommentContent comment) {
        comment.setLoginUserId(DatabaseHelper.getInstance(this).findLoginUser().getUserID());
        comment.setOperateType(type);
        saveUnuploadedReply(comment);
    }

    /**
     * Runs every MainHandler message on the main thread. The codes come from worker threads and
     * download callbacks: 1 preview download finished, -1 preview download error, 3 preview files
     * already present, 4 preview files must be downloaded, 2 config parsed, 7 progress, 8 audio
     * timer tick, 9 and 1003 this book's download state, 10 recommendation slots.
     */
    private void handleUiMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // For book type "200" the preview is a single cover with buttons from the marker
                // data; other types parse the preview config on a worker thread and continue with
                // message 2.
                if ("200".equals(book.getBookType())) {
                    loadPreviewCover();
                    if (previewRes.getPreviewImgs() != null && !previewRes.getPreviewImgs().isEmpty()) {
                        String cover2 = previewRes.getPreviewImgs().get(0);
                        // The marker name is the first preview image's file name without folder or
                        // extension; for example, ".../preview/p01.jpg" gives "p01".
                        String name2 = cover2.substring(cover2.lastIndexOf("/") + 1, cover2.lastIndexOf("."));
                        String basePath2 = ARUtil.getInstance().getDataPreviewDir(bookGuid);
                        MarkerManager markerManager2 = new MarkerManager(basePath2);
                        final HashMap<String, Button3D> touchButtons = markerManager2.getButton3Ds(name2);
                        // Setting firstPreviewLoad here makes the runnable posted by onFinished
                        // hide the preview-download button instead of showing it.
                        firstPreviewLoad = false;
                        // Buttons are added from a delayed post, after loadPreviewCover has set
                        // the image, because placeButtonView reads the preview image's drawable
                        // and size to fix baseSize and scale.
                        previewImage2.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (null != touchButtons && touchButtons.size() > 0) {
                                    Iterator<Button3D> iterator = touchButtons.values().iterator();
                                    while (iterator.hasNext()) {
                                        Button3D temB = iterator.next();
                                        createButtonView(temB);
                                    }
                                }
                            }
                        }, 10);
                    }
                    loadingView.setVisibility(View.GONE);
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadPreviewConfig();
                            if (null != handler) {
                                handler.sendEmptyMessage(2);
                            }
                        }
                    }).start();
                }
                break;
            // Preview download error reported through onError: the button and spinner are hidden
            // so the user cannot retry from this page.
            case -1:
                AppUtil.getInstance().showCustomToast(BookDetailActivity.this,
                        getString(R.string.preview_download_failed), Toast.LENGTH_SHORT);
                downloadPreviewButton.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                break;
            // Preview files are already on disk: the spinner and the download button go away and
            // the config is parsed on a worker thread before message 2.
            case 3:
                loadingView.setVisibility(View.GONE);
                if (downloadPreviewButton != null) {
                    downloadPreviewButton.setVisibility(View.GONE);
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadPreviewConfig();
                        if (null != handler) {
                            handler.sendEmptyMessage(2);
                        }
                    }
                }).start();
                break;
            // Queues every preview image for download. The save paths use i + 1 so that they match
            // the getPreviewImagePath(bookGuid, i + 1) lookup in setupPreviewPager.
            case 4:
                if (null != previewRes && null != downloadTaskManager) {
                    BookInfoStore bookInfoStore = new BookInfoStore();
                    HashMap<String, Long> fileMap = bookInfoStore.getFileSizes(this, bookGuid);
                    if (previewImages != null && previewImages.size() > 0) {
                        for (int i = 0; i < previewImages.size(); i++) {
                            DownloadItem item = new DownloadItem();
                            item.setGuid(bookGuid);
                            item.setUrl(previewImages.get(i));
                            item.setSavePath(AppUtil.getInstance().getFilePathInDir(bookGuid, (i + 1)));
                            item.setExtraInfo(book.getCreateDate());
                            item.setSize(fileMap.get(item.getUrl()));
                            downloadTaskManager.addItem(item);
                        }
                    }
                    downloadTaskManager.start(false);
                } else {
                    loadingView.setVisibility(View.GONE);
                    AppUtil.getInstance().showCustomToast(BookDetailActivity.this,
                            getString(R.string.preview_download_failed), Toast.LENGTH_SHORT);
                }
                break;
            case 8:
                if (mediaPlayer != null) {
                    int position = mediaPlayer.getCurrentPosition();
                    // Ends a clip segment: once the player passes audioEndTime (in the same units
                    // as getCurrentPosition) it is stopped and released, and the timer is
                    // cancelled.
                    if (null != mediaPlayer && audioEndTime != -1 && position >= audioEndTime) {
                        mediaPlayer.stop();
                        cancelAudioTimer();
                        stopAudio(true);
                    }
                }
                break;
            case 7:
                downloadingProgress.setProgress(downloadProgress);
                break;
            case 2:
                if (downloadTaskManager == null) {
                    downloadTaskManager = new DownloadManager3(this);
                }
                // The preview is drawn only when DownloadManager3 reports status 3 for this book;
                // for other statuses this message does nothing.
                if (downloadTaskManager.getStatus(bookGuid) == 3) {
                    loadingView.setVisibility(View.GONE);
                    if (isPictureBook) {
                        setupPreviewPager();
                        // Fires the preview page's tracked event when that page is the current
                        // one, or when there are no more images than the page index. For example,
                        // page index 2 with 2 images fires even though the pager starts at 0.
                        if ((previewPageIndex == currentPage
                                || (previewImages != null && previewImages.size() <= previewPageIndex))
                                && environment != null && !TextUtils.isEmpty(environment.getPreviewPageImageID())) {
                            ARUtil.getInstance().executeEventActions(this, "DE_EVENT_TRACKED+" + environment.getPreviewPageImageID(),
                                    eventMap);
                        }
                    } else {
                        loadPreviewCover();
                        if (environment != null && !TextUtils.isEmpty(environment.getPreviewPageImageID())) {
                            ARUtil.getInstance().executeEventActions(this, "DE_EVENT_TRACKED+" + environment.getPreviewPageImageID(),
                                    eventMap);
                        }
                    }
                }
                break;
            case 6:
                if (isPictureBook) {
                    setupPreviewPager();
                } else {
                    loadPreviewCover();
                }
                break;
            // Sent after this book finishes downloading or its queue changes, but only once the
            // user has requested the download. A book already flagged on the shelf (bit 1) is also
            // saved and shown as collected.
            case 9:
                refreshDownloadState();
                if (localBook != null) {
                    if (((localBook.getShelfType() & 1) != 0)) {
                        ARUtil.getInstance().saveAddShelf(BookDetailActivity.this, true, bookGuid);
                        setCollectState(1);
                    }
                }
                break;

            // Sent on each download progress tick for this book. The first tick seen without a tap
            // on the download button marks the book as added to the shelf and collected, then sets
            // bookDownloadRequested so this runs only once.
            case 1003:
                refreshDownloadState();
                if (!bookDownloadRequested) {
                    try {
                        bookDownloadRequested = true;
                        ARUtil.getInstance().saveAddShelf(BookDetailActivity.this, true, bookGuid);
                        setCollectState(1);
                    } catch (Exception ignored) {
                    }
                }
                break;
            case 10:
                if (null != recommendBooks && recommendBooks.size() > 0) {
                    refreshRecommendViews();
                }
                break;
            default:
                break;
        }
    }

    private void playScaleAnimation(final View view) {
        // Scales the praise animation view from 1 to 1.5 around its centre over 500 ms; at the end
        // the view is hidden and the list redrawn with the new counts.
        Animation animation = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                view.setVisibility(View.GONE);
                if (commentAdapter != null) {
                    commentAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * 根据风格显示button
     *
     * @param btn
     *            btn
     *
     * @param view
     *            view
     */
    private void dispatchButtonAction(final View view, Button3D btn) {
        // Handles button taps for book type "200" directly from the button's action type, without
        // the event map; any face-record video is stopped first.
        hideFaceRecord(false);
        switch (btn.getActionType()) {
            case DE_ACTION_2D_IMAGE:
                showImageDialog(btn.getUrl());
                break;
            case DE_ACTION_2D_VIDEO:
                showVideoDialog(btn.getUrl(), 0, -1);
                break;
            case DE_ACTION_AUDIO:
                // A tap on a different audio button stops the current clip first. A tap on the
                // same button falls through to playAudioFile, which toggles pause.
                if (null != audioButton && audioButton != view) {
                    stopAudio(true);
                }
                // Set before playAudioFile so the icon animation starts on the tapped button.
                audioButton = (ImageView) view;
                String audioPath = btn.getUrl();
                playAudioFile(audioPath);
                break;
            case DE_ACTION_WEBSITE:
                showWebsiteUrl(btn.getUrl());
                break;
            case DE_ACTION_FACE_RECORD:
                showFaceRecord(view.getX(), view.getY(), btn.getUrl());
                break;
            default:
                break;
        }
    }

    /**
     * 更新下载进度
     *
     * @param localBook
     *            book
     */
    private void updateDownloadPercent(Book localBook) {
        // Below 100 percent the value is recomputed from the bytes in the cache, capped at the
        // book size. For example, 50 of 200 bytes gives 25; 300 bytes is capped to 200 and gives
        // 100. A zero size or zero progress gives 0 without dividing.
        if (localBook.getDownloadPercent() < 100f) {
            long currentSize = CacheManager.getInstance().getProgress(localBook.getGUID());
            if (currentSize > localBook.getBookSize()) {
                currentSize = localBook.getBookSize();
            }
            if (0 == currentSize || localBook.getBookSize() == 0) {
                localBook.setDownloadPercent(0);
            } else {
                float current = currentSize * 100f / localBook.getBookSize();
                localBook.setDownloadPercent(current);
            }
        } else {
            localBook.setDownloadPercent(100f);
        }
    }

    private void saveUnuploadedComment(BookComment comment) {
        // The queue file holds the queue: the list is rebuilt from it before every change. A file
        // that does not parse as JSON is caught and the queue starts empty.
        unuploadedComments.clear();
        String jsonFile = FileUtils.readFile(MXRConstant.UNUPLOAD_BOOK_COMMENT_DATA_FILE);
        JSONObject json;
        try {
            json = new JSONObject(jsonFile);
            JSONArray array = json.optJSONArray("list");
            if (null != array && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject temp = array.optJSONObject(i);
                    BookComment comment2 = BookJsonStore.getInstance().parseBookComment(temp);
                    unuploadedComments.add(comment2);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 12: 点赞, 13: 取消点赞, 14: 评论, 15: 删除
        if (comment.getOperateType() == 12 || comment.getOperateType() == 13) {
            // A praise and a cancel for the same comment cancel each other out. Every queued praise
            // or cancel with this comment ID is removed, and the new entry is queued only when
            // nothing was removed.
            boolean removed = false;
            // Example: a queued praise (12) for comment 7 and a new cancel (13) for comment 7
            // leave nothing queued for that comment; a second praise after that is queued again.
            Iterator<BookComment> it = unuploadedComments.iterator();
            while (it.hasNext()) {
                BookComment temp = it.next();
                if (comment.getCommentID() == temp.getCommentID()
                        && (temp.getOperateType() == 12 || temp.getOperateType() == 13)) {
                    it.remove();
                    removed = true;
                }
            }
            if (!removed) {
                unuploadedComments.add(comment);
            }
        } else if (comment.getOperateType() == 15) {
            // A delete (15) removes a queued new comment (14) with the same client UUID. A comment
            // created and deleted while offline leaves nothing in the queue; otherwise the delete
            // itself is queued.
            boolean removed = false;
            Iterator<BookComment> it = unuploadedComments.iterator();
            while (it.hasNext()) {
                BookComment temp = it.next();
                if (temp.getClientUuid() != null && temp.getClientUuid().equals(comment.getClientUuid())) {
                    if (temp.getOperateType() == 14) {
                        it.remove();
                        removed = true;
                    }
                }
            }
            if (!removed) {
                unuploadedComments.add(comment);
            }
        } else {
            unuploadedComments.add(comment);
        }
        // Rewrites the whole file after each change.
        saveUnuploadedComments();
    }

    /**
     * 在预览图上创建按钮
     */
    private void createButtonView(Button3D button) {
        // Chooses a default icon per action type, and several types share the audio icon. The
        // square size is two thirds of maxImageSize in integer math; for example, 100 gives 100 /
        // 3 * 2 = 66.
        ImageView buttonView = new ImageView(BookDetailActivity.this);
        switch (button.getActionType()) {
            case DE_ACTION_2D_IMAGE:
                buttonView.setBackgroundResource(R.drawable.select_btn_default_image);
                break;
            case DE_ACTION_2D_VIDEO:
                buttonView.setBackgroundResource(R.drawable.select_btn_default_video);
                break;
            case DE_ACTION_3D_MODEL:
                buttonView.setBackgroundResource(R.drawable.select_btn_default_audio);
                break;
            case DE_ACTION_AUDIO:
                buttonView.setImageResource(R.drawable.select_btn_default_audio);
                break;
            case DE_ACTION_3D_BUTTON:
                buttonView.setBackgroundResource(R.drawable.select_btn_default_audio);
                break;
            case DE_ACTION_WEBSITE:
                buttonView.setBackgroundResource(R.drawable.select_btn_default_link);
                break;
            case DE_ACTION_FACE_RECORD:
                buttonView.setBackgroundResource(R.drawable.select_btn_default_face_record);
                break;
            case DE_ACTION_COMMENT:
                buttonView.setBackgroundResource(R.drawable.select_btn_default_comment);
                break;
            case UN_KNOW:
                buttonView.setBackgroundResource(R.drawable.select_btn_default_audio);
                break;
            default:
                break;
        }
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(maxImageSize / 3 * 2, maxImageSize / 3 * 2);
        placeButtonView(button, buttonView, new Size(params1.width, params1.height));
    }

    private void placeButtonView(final Button3D button, ImageView buttonView, Size buttonSize) {
        // Gives every preview button the same padding and click handling and places its centre at
        // the button's position, scaled from the preview's base size to the shown size.
        buttonView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
        buttonView.setScaleType(ImageView.ScaleType.FIT_XY);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The 800 ms debounce shares lastClickTime with the page's onClick, so a button
                // tap also blocks page taps for that time.
                if (System.currentTimeMillis() - lastClickTime < 800) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                if ("200".equals(book.getBookType())) {
                    dispatchButtonAction(view, button);
                } else {
                    handleTouchButton(view, button);
                }
            }
        });
        Size viewSize;
        // baseSize is fixed once, from the image's intrinsic size or the view size, and only
        // cleared in onDestroy; setupPreviewPager may set it first for picture books.
        if (null == baseSize) {
            if (null != previewImage2.getDrawable()) {
                baseSize = new Size(previewImage2.getDrawable().getIntrinsicWidth(),
                        previewImage2.getDrawable().getIntrinsicHeight());
            } else {
                baseSize = new Size(previewImage2.getWidth(), previewImage2.getHeight());
            }
        }
        if (isPictureBook) {
            // Picture books place buttons over the pager, other books over the single preview
            // image.
            viewSize = new Size(previewPager.getWidth(), previewPager.getHeight());
        } else {
            viewSize = new Size(previewImage2.getWidth(), previewImage2.getHeight());
        }
        updateScale(viewSize);
        FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(buttonSize.getWidth(), buttonSize.getHeight());
        Vector3D position = button.getPosition();
        Vector2D location = new Vector2D(position.getX(), position.getZ());
        Vector2D realPosition = ARUtil.getInstance().computeViewPosition(viewSize, baseSize, location);
        // Adding 0.5 rounds the position, and half the button size centres it. For example, x
        // 120.6 with a 60-wide button gives 121 - 30 = 91. Negative results are clamped to 0 so
        // buttons never start off the left or top edge.
        int leftX = (int) (realPosition.getX() + 0.5) - (buttonSize.getWidth() / 2);
        int topY = (int) (realPosition.getY() + 0.5) - (buttonSize.getHeight() / 2);
        leftX = leftX < 0 ? 0 : leftX;
        topY = topY < 0 ? 0 : topY;
        params3.setMargins(leftX, topY, 0, 0);
        defaultParent.addView(buttonView, params3);
    }

    /**
     * Keeps the whole base image inside the view by using the smaller ratio. Example: a 600x800
     * view over a 1200x1200 base gives 0.5 and 0.67, so the scale is 0.5. A null size falls back
     * to 0.05.
     */
    private void updateScale(Size viewSize) {
        if (null == viewSize) {
            scale = 0.05f;
        } else {
            float x = (float) viewSize.getWidth() / (float) baseSize.getWidth();
            float y = (float) viewSize.getHeight() / (float) baseSize.getHeight();
            if (x < y) {
                scale = x;
            } else {
                scale = y;
            }
        }
    }

    private void saveUnuploadedReply(UserCommentContent comment) {
        // Unlike the comment queue, replies are always appended, with no merging or cancelling.
        unuploadedReplies.clear();
        String jsonFile = FileUtils.readFile(MXRConstant.UNUPLOAD_USER_COMMENT_DATA_FILE);
        JSONObject json;
        try {
            json = new JSONObject(jsonFile);
            JSONArray array = json.optJSONArray("list");
            if (null != array && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject temp = array.optJSONObject(i);
                    UserCommentContent reply = BookJsonStore.getInstance().parseUserCommentContent(temp);
                    unuploadedReplies.add(reply);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        unuploadedReplies.add(comment);
        saveUnuploadedReplies();
    }

    /**
     * Runs the event's actions and records its key once, so removeAllTrackedEvents can cancel them
     * later.
     */
    private void trackEvent(String eventKey) {
        if (!TextUtils.isEmpty(eventKey)) {
            ARUtil.getInstance().executeEventActions(this, eventKey, eventMap);
            addTrackedEvent(eventKey);
        }
    }

    /**
     * The start and end positions are passed through so the dialog plays only that part of the
     * video.
     */
    private void showVideoDialog(String path, float startPosition, float endPosition) {
        dismissDialog();
        dialog = new VideoViewDialog(BookDetailActivity.this, path, startPosition, endPosition);
        dialog.show();
    }

    /**
     * Cancels the event's running actions and drops its key; empty keys are ignored.
     */
    private void removeTrackedEvent(String eventKey) {
        if (!TextUtils.isEmpty(eventKey)) {
            ARUtil.getInstance().cancelEventActions(eventKey, eventMap);
            if (trackedEventKeys != null) {
                trackedEventKeys.remove(eventKey);
            }
        }
    }

    private void loadBookDetail(final CountDownLatch countDownLatch) {
        // Fetches the book detail and counts down the latch on every outcome (error header,
        // success, network error), so the waiting thread in loadBookPage always wakes up.
        EncodedJsonRequest jsonRequest = new EncodedJsonRequest(Request.Method.GET, URLS.GET_BOOK_DETAIL + bookGuid, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseHeaderParser.hasError(response)) {
                            if (countDownLatch != null) {
                                countDownLatch.countDown();
                            }
                            loadFailed = true;
                        } else {
                            // The count-down comes before parsing. Volley delivers responses on
                            // the main thread by default, and the waiting thread posts its next
                            // step to that same thread, so that step still runs only after this
                            // callback has finished.
                            if (countDownLatch != null) {
                                countDownLatch.countDown();
                            }
                            String body = response.optString("Body");
                            // An empty body means the book cannot be shown: the user sees a toast
                            // and the page closes.
                            if (TextUtils.isEmpty(body)) {
                                Toast.makeText(BookDetailActivity.this, getString(R.string.book_missing), Toast.LENGTH_SHORT)
                                        .show();
                                finish();
                                return;
                            }
                            body = CryptoUtil.decrypt(body);
                            try {
                                JSONObject json = new JSONObject(body);
                                bookPraiseCount = json.optInt("bookPraiseCount");
                                commentTotal = json.optInt("bookCommentCount");
                                // The GUID from the server replaces the one from the intent and is
                                // used by all later requests.
                                bookGuid = JsonHelper.getString(json, "bookGUID");
                                book.setGUID(bookGuid);
                                book.setBookName(JsonHelper.getString(json, "bookName"));
                                book.setBookDesc(JsonHelper.getString(json, "bookDESC"));
                                book.setBookSize(json.optLong("bookSize"));
                                book.setBookType(JsonHelper.getString(json, "bookType"));
                                book.setFileListURL(JsonHelper.getString(json, "bookFileList"));
                                book.setUnlockType(json.optInt("bookUnlockType", 0));
                                book.setCreateDate(JsonHelper.getString(json, "bookCreateTime"));
                                book.setCoverImagePath(JsonHelper.getString(json, "bookCoverURL"));
                                // Stores the same cover key format that the bitmap loader and
                                // share use, so the shared icon matches the cached cover.
                                book.setBookIconRealPath(AppUtil.getInstance().encodeUrl(book.getCoverImagePath())
                                        + ARUtil.getInstance().stripDateSeparators(book.getCreateDate()));
                                book.setBookPrice(json.optDouble("bookPrice"));
                                book.setLockedPage(JsonHelper.getString(json, "bookLockedPage"));
                                book.setBookCategory(json.optInt("bookCategory"));
                                book.setPublisher(JsonHelper.getString(json, "bookPublisherName"));
                                book.setIsNeedShowPublisherInfo(json.optInt("isNeedShowPublisherInfo"));
                                book.setDownloadTimes(json.optInt("bookDownloadTimes"));
                                book.setStars(json.optInt("bookStar"));
                                book.setBookReadTimes(json.optInt("bookReadTimes"));
                                book.setBookMailUrl(JsonHelper.getString(json, "bookMailURL"));
                                book.setPraiseTimes(json.optInt("bookStarClickNum", 0));
                                book.setPressID(JsonHelper.getString(json, "bookPublisherID"));
                                book.setBookId(JsonHelper.getString(json, "bookId"));
                                book.setSerialNum(JsonHelper.getString(json, "bookSeries"));
                                book.setQaId(json.optInt("qaId"));
                                // Only the value 1 marks the book free by scan; a missing field
                                // defaults to 0.
                                int isFree = json.optInt("isFreeByScan", 0);
                                if (isFree == 1) {
                                    book.setFreeByScan(true);
                                } else {
                                    book.setFreeByScan(false);
                                }

                                // localBook is built from the freshly parsed store book before
                                // handlePendingDownload, which may click the download button with
                                // it.
                                localBook = BookConverter.fromStoreBook(book);
                                handlePendingDownload();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
                if (countDownLatch != null) {
                    countDownLatch.countDown();
                }
                loadFailed = true;
            }

        });
        RequestQueueManager.getInstance().addRequest(jsonRequest);

    }

    /**
     * Does nothing until the detail has given the book a name. A scan entry enqueues the book with
     * the download source; a book already downloaded is only flagged on the shelf and moved to the
     * top; any other book starts downloading.
     */
    private void addBookToShelf(final boolean fromScan) {
        if (!TextUtils.isEmpty(book.getBookName())) {
            if (fromScan) {
                DownloadManager2.getInstance(BookDetailActivity.this).enqueueBookWithPosition(localBook, false, downloadSourceType);
            } else {
                if (localBook != null && bookState == MXRConstant.BOOK_STATE_TYPE.DOWNLOADED) {
                    // Sets shelf bit 1 and puts the book before every other one. For example, a
                    // smallest order index of 5 gives this book 4.
                    localBook.setShelfType(localBook.getShelfType() | 1);
                    int newToppingIndex = BookOrderDao.getInstance().getMinOrderIndex(this);
                    localBook.setOrderIndex(newToppingIndex - 1);
                    BookOrderDao.getInstance().updateOrderIndex(this, localBook);
                    DatabaseHelper.getInstance(this).updateShelfType(localBook.getGUID(), localBook.getShelfType());
                } else {
                    Book book2 = localBook;
                    if (null == book2) {
                        // When the detail has not produced localBook, a book is built on the spot
                        // from the store book for the download.
                        book2 = BookConverter.fromStoreBook(book);
                    }
                    DownloadManager2.getInstance(this).startDownload(book2);
                }
            }
        }
    }

    private void handleTouchButton(View view, Button3D button3D) {
        // Builds the touch-button event key, cancels every other non-tracked event still running
        // (such as another button's audio), then runs this one.
        String key = MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_BUTTON + "+" + button3D.getID();
        ArrayList<String> keys = filterTrackedEvents(key);
        if (keys != null && keys.size() > 0) {
            for (String k : keys) {
                removeTrackedEvent(k);
            }
        }
        // When the button's actions include audio, the tapped view becomes the icon to animate.
        if (ARUtil.getInstance().getAudioAction(eventMap, button3D) != null) {
            audioButton = (ImageView) view;
        }
        trackEvent(key);
    }

    private void loadPurchaseMode(final CountDownLatch countDownLatch) {
        // Fetches purchase mode and activity timing, counting down the latch on every outcome like
        // loadBookDetail.
        EncodedJsonRequest jsonRequest = new EncodedJsonRequest(Request.Method.GET, URLS.GET_BOOK_PURCHASE_MODE +
                bookGuid, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseHeaderParser.hasError(response)) {
                            if (countDownLatch != null) {
                                countDownLatch.countDown();
                            }
                            try {
                                String header = response.optString("Header");
                                JSONObject json = new JSONObject(header);
                                String errorCode = json.getString("ErrCode");
                                // An error code of "404" in the response header means the book is
                                // missing: a toast is shown and the page closes.
                                if (StringUtil.isNotEmpty(errorCode) && errorCode.equals("404")) {
                                    Toast.makeText(BookDetailActivity.this, getString(R.string.book_missing), Toast.LENGTH_SHORT)
                                            .show();
                                    finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            loadFailed = true;
                        } else {
                            if (countDownLatch != null) {
                                countDownLatch.countDown();
                            }
                            String body = response.optString("Body");
                            body = CryptoUtil.decrypt(body);
                            try {
                                JSONObject json = new JSONObject(body);
                                // Missing activity fields default to -1.
                                activityId = json.optInt("activityId", -1);
                                activityType = json.optInt("activityType", -1);
                                activitySysTime = AppUtil.getInstance().parseTimeMillis(JsonHelper.getString(json, "sysTime"));
                                activityEndTime = AppUtil.getInstance().parseTimeMillis(JsonHelper.getString(json, "endTime"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
                if (countDownLatch != null) {
                    countDownLatch.countDown();
                }
                loadFailed = true;
            }
        });
        RequestQueueManager.getInstance().addRequest(jsonRequest);
    }

    private void hideFaceRecord(boolean needRecord) {
        // Hides the face-record area and stops its video; needRecord is passed to stopVideo
        // unchanged.
        if (null != faceRecordView) {
            faceRecordParent.setVisibility(View.GONE);
            faceRecordView.stopVideo(needRecord);

        }
    }

    /**
     * Creates the list on first use and never stores the same key twice.
     */
    private void addTrackedEvent(String eventKey) {
        if (null == trackedEventKeys) {
            trackedEventKeys = new ArrayList<>();
        }
        if (!trackedEventKeys.contains(eventKey)) {
            trackedEventKeys.add(eventKey);
        }
    }

    /**
     * Copies local download state onto every recommended book that is also in the database. A book
     * that needs an update shows -2, a finished one shows 3 and 100 percent, and any other book
     * gets its percent recomputed from the cache. With flag false, the local book's metadata is
     * copied as well.
     */
    private void syncRecommendState(boolean flag) {
        if (null != recommendBooks && recommendBooks.size() != 0) {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(BookDetailActivity.this);
            List<Book> localBooks = databaseHelper.getBooksOrderedByIndex();
            if (null == localBooks || localBooks.size() == 0) {
                return;
            }
            for (Book b : localBooks) {
                if (b.isNeedUpdate()) {
                    b.setLoadState(-2);
                }
                // The lock is taken for each local book because onChanged and onDetailSuccess
                // change recommendBooks from other callbacks.
                synchronized (recommendLock) {
                    for (StoreBook remoteBook : recommendBooks) {
                        if (b.getGUID().equals(remoteBook.getGUID())) {
                            if (b.isNeedUpdate()) {
                                remoteBook.setLoadState(-2);
                            } else {
                                if (b.getDownloadPercent() >= 100f || b.getLoadState() == 3) {
                                    remoteBook.setLoadState(3);
                                    remoteBook.setDownloadPercent(100);
                                } else {
                                    updateDownloadPercent(b);
                                    remoteBook.setLoadState(b.getLoadState());
                                    remoteBook.setDownloadPercent(b.getDownloadPercent());
                                }
                            }
                            if (!flag) {
                                remoteBook.setId(b.getID());
                                remoteBook.setBookId(b.getBookID());
                                remoteBook.setDownloadTimes((int) b.getDownloadTime());
                                remoteBook.setBookReadTimes((int) b.getReadTime());
                                remoteBook.setBookSize(b.getBookSize());
                                remoteBook.setBookPress(b.getPressID());
                                remoteBook.setBookType(b.getBookType());
                                remoteBook.setCreateDate(b.getCreateDate());
                                remoteBook.setAppDownloadPath(b.getPath());
                                remoteBook.setFileListURL(b.getFileListURL());
                                remoteBook.setSerialNum(b.getSerialNum());
                                remoteBook.setUnlockType(b.getUnlockType());
                                remoteBook.setBookTagList(b.getBookTagList());
                                remoteBook.setBookListID(b.getBookListID());
                                remoteBook.setLockedPage(b.getLockedPage());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the tracked keys that are not page-tracked events and not eventKey itself, or null
     * for an empty key or no list. Example: tracked "DE_EVENT_TRACKED+p1", "…TOUCH_BUTTON+3" and
     * "…TOUCH_BUTTON+5" with key "…TOUCH_BUTTON+5" gives only "…TOUCH_BUTTON+3".
     */
    private ArrayList<String> filterTrackedEvents(String eventKey) {
        ArrayList<String> tempEvents = null;
        if (!TextUtils.isEmpty(eventKey) && trackedEventKeys != null) {
            tempEvents = new ArrayList<>();
            Iterator<String> it = trackedEventKeys.iterator();
            while (it.hasNext()) {
                String temp = it.next();
                if (!temp.contains("DE_EVENT_TRACKED") && !eventKey.equals(temp)) {
                    tempEvents.add(temp);
                }
            }
        }
        return tempEvents;
    }

    /**
     * 设置收藏状态
     *
     * @param state
     *            state
     */
    private void setCollectState(int state) {
        // Only COLLECT falls back to UN_KNOW (load state -1) on 0, and only UN_KNOW becomes
        // COLLECT (load state 4) on 1; downloaded, downloading and other states keep their state
        // and only the icon changes. Other values of state do nothing.
        switch (state) {
            case 0:
                collectState = 0;
                if (MXRConstant.BOOK_STATE_TYPE.COLLECT == bookState) {
                    bookState = MXRConstant.BOOK_STATE_TYPE.UN_KNOW;
                    book.setLoadState(-1);
                }
                collectButton.setImageResource(R.drawable.detail_no_zan);
                break;
            case 1:
                collectState = 1;
                if (bookState == MXRConstant.BOOK_STATE_TYPE.UN_KNOW) {
                    bookState = MXRConstant.BOOK_STATE_TYPE.COLLECT;
                    book.setLoadState(4);
                }
                collectButton.setImageResource(R.drawable.detail_zan);
                break;
            default:
                break;
        }
    }


    /**
     * 显示编辑评论界面
     *
     * @param commentType
     *            commentType
     */
    private void showEditComment(int commentType) {
        // The earlier grade is passed only when the user has rated, so the editor can preset the
        // stars.
        editCommentFragment = EditCommentFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("guid", bookGuid);
        bundle.putInt("commentType", commentType);
        bundle.putString("fromwhere", "BookDetailActivity");
        if (hasUserGrade) {
            bundle.putBoolean("isGrade", hasUserGrade);
            bundle.putInt("gradeStar", userStarCount);
        }
        editCommentFragment.setArguments(bundle);
        editCommentFragment.show(getSupportFragmentManager(), "editComment");
    }

    /**
     * 播放语音
     *
     * @param path
     *            path
     */
    private void playAudioFile(String path) {
        // With no player, a new one is created for this path, prepared synchronously and moved to
        // the segment by seekMediaPlayer; a false result or any exception releases it again
        // through stopAudio. With an existing player, a tap pauses when it is playing and resumes
        // otherwise. stopAudio sets the field to null, so each new clip goes through the first
        // branch.
        if (null == mediaPlayer) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopAudio(true);
                }
            });
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.setLooping(false);
                mediaPlayer.setVolume(0.8f, 0.8f);
                mediaPlayer.prepare();
                float duration = mediaPlayer.getDuration();
                if (ARUtil.getInstance().seekMediaPlayer(this, audioStartTime, audioEndTime, duration, mediaPlayer, 1)) {
                    // The timer is needed only when a segment end must be enforced.
                    if (hasAudioSegment()) {
                        startAudioTimer();
                    }
                    startAudioIconAnimation();
                } else {
                    stopAudio(true);
                }
            } catch (Exception e) {
                stopAudio(true);
            }
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            resetAudioIcon();
        } else {
            mediaPlayer.start();
            startAudioIconAnimation();
        }
    }

    /**
     * 加载详情页面
     */
    private void loadBookPage() {
        // Page load. With network, a worker thread waits for the detail and purchase requests, and
        // extension info and comments are requested at the same time without waiting. Without
        // network, the failure layout appears after 2 seconds.
        loadingLayout.setVisibility(View.VISIBLE);
        if (AppUtil.getInstance().isNetworkAvailable(this)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Count 2: one count-down from loadBookDetail and one from loadPurchaseMode.
                    CountDownLatch countDownLatch = new CountDownLatch(2);
                    loadBookDetail(countDownLatch);
                    loadPurchaseMode(countDownLatch);
                    try {
                        countDownLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Order matters: refreshBookState sets the state the views show, and
                            // loadBookResources resets the ready flags before loadPreviewResources
                            // starts the thread that waits on them.
                            refreshBookState();
                            loadBookResources();
                            loadPreviewResources();
                            if ("105".equals(book.getBookType())) {
                                ExperienceAutoOpener.getInstance().registerListener();
                            }
                            // Shows the failure layout once per load and clears the flag so a
                            // retry starts clean.
                            if (loadFailed) {
                                loadFailedLayout.setVisibility(View.VISIBLE);
                                loadFailed = false;
                            } else {
                                loadFailedLayout.setVisibility(View.GONE);
                            }
                            refreshBookViews();
                            updateGuideIcon();
                            loadingLayout.setVisibility(View.GONE);
                            // The magic-lamp entry starts the download directly only on Wi-Fi
                            // (network type 1) and otherwise only collects the book; needActivate
                            // skips both. The flag is then cleared so reloads do not repeat it.
                            if (fromMagicLamp) {
                                if (!needActivate) {
                                    // 仅在WIFI下直接开始下载
                                    NetworkInfo currentNetwork = ServiceHub.getInstance().getActiveNetwork(BookDetailActivity.this);
                                    if (null != currentNetwork && currentNetwork.getType() == 1) {
                                        addBookToShelf(true);
                                    } else {
                                        collectBook();
                                    }
                                }
                                fromMagicLamp = false;
                            }

                        }
                    });
                }
            }).start();
            loadExtensionInfo();
            loadCommentList();
        } else {
            // No network: the overlay stays for 2 seconds, then gives way to the failure layout.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.setVisibility(View.GONE);
                    loadFailedLayout.setVisibility(View.VISIBLE);
                }
            }, 2000);
        }
    }

    /**
     * 更新预览页数标识
     *
     * @param index
     *            index
     */
    private void updatePageIndicator(int index) {
        // Ignores indexes outside the pages. The dots are swapped only when the new page's dot is
        // an ImageView, but currentPage always moves.
        if (index >= 0 && index <= previewViews.size() - 1) {
            if (currentPage != index) {
                if (dotLayout.getChildAt(index) instanceof ImageView) {
                    ((ImageView) dotLayout.getChildAt(index))
                            .setBackgroundResource(R.drawable.pagination_dot_blue);
                    ((ImageView) dotLayout.getChildAt(currentPage))
                            .setBackgroundResource(R.drawable.pagination_dot_gray);
                }
                currentPage = index;
            }
        }
    }

    /**
     * 显示网站
     *
     * @param url
     *            url
     */
    private void showWebsiteUrl(String url) {
        // Empty URLs are ignored, so no empty dialog is opened.
        if (!TextUtils.isEmpty(url)) {
            dismissDialog();
            dialog = new WebsiteViewDialog(BookDetailActivity.this, url);
            dialog.show();
        }
    }

    /**
     * 加载book扩展信息
     */
    private void loadExtensionInfo() {
        // Loads tags, the topic, the user's star count and recommendations. Recommendations are
        // used only when their count is a multiple of 3; otherwise the footer is hidden. The
        // response only replaces fields, so a failed or empty response keeps earlier values.
        EncodedJsonRequest jsonRequest = new EncodedJsonRequest(Request.Method.GET, URLS.GET_BOOK_EXTENSION_INFO
                + "/" + bookGuid, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!ResponseHeaderParser.hasError(response)) {
                            String body = response.optString("Body");
                            body = CryptoUtil.decrypt(body);
                            try {
                                JSONObject json = new JSONObject(body);
                                JSONArray tagArray = json.optJSONArray("bookTags");
                                if (null != tagArray && tagArray.length() > 0) {
                                    bookLabels = new ArrayList<>();
                                    for (int i = 0; i < tagArray.length(); i++) {
                                        BookLabel bookLabel = new BookLabel();
                                        JSONObject object = tagArray.optJSONObject(i);
                                        bookLabel.setBookLabelId(object.optInt("id"));
                                        bookLabel.setBookLabelName(JsonHelper.getString(object, "name"));
                                        bookLabels.add(bookLabel);
                                    }
                                }
                                JSONObject topicObject = json.optJSONObject("topicInfo");
                                if (null != topicObject) {
                                    topic = new Topic();
                                    topic.setId(topicObject.optInt("id"));
                                    topic.setName(JsonHelper.getString(topicObject, "name"));
                                    topic.setParticipateUserNum(topicObject.optInt("participateUserNum"));
                                }
                                userStarCount = json.optInt("userClickedStarsNum");
                                JSONArray recommendBookArray = json.optJSONArray("recommendBooks");
                                if (null != recommendBookArray && recommendBookArray.length() > 0 && recommendBookArray.length() % 3 == 0) {
                                    recommendBooks = new ArrayList<>();
                                    for (int i = 0; i < recommendBookArray.length(); i++) {
                                        StoreBook recommendBook = new StoreBook();
                                        JSONObject object = recommendBookArray.optJSONObject(i);
                                        recommendBook.setBookName(JsonHelper.getString(object, "bookName"));
                                        recommendBook.setStars(object.optInt("bookStar"));
                                        recommendBook.setBookDesc(JsonHelper.getString(object, "bookDESC"));
                                        recommendBook.setCoverImagePath(JsonHelper.getString(object, "bookCoverURL"));
                                        recommendBook.setGUID(JsonHelper.getString(object, "bookGUID"));
                                        recommendBooks.add(recommendBook);
                                    }
                                    // Local download state is copied onto the new entries before
                                    // drawing, so already-downloaded books show as such.
                                    syncRecommendState(false);
                                    refreshRecommendViews();
                                } else {
                                    recommendLayout.setVisibility(View.GONE);
                                }
                                refreshTags();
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
        RequestQueueManager.getInstance().addRequest(jsonRequest);
    }

    /**
     * 显示图片
     *
     * @param url
     *            url
     */
    private void showImageDialog(String url) {
        dismissDialog();
        // Loads the bitmap on the calling thread before opening the dialog.
        Bitmap bitmap = ARUtil.getInstance().loadBitmapRgb(url);
        dialog = new ImageShowDialog2(BookDetailActivity.this, bitmap, false);
        dialog.show();
    }

    /**
     * 更新标签
     */
    private void refreshTags() {
        // Rebuilds the label adapter each time; the join-talk entry follows topic, and
        // hasUserGrade follows userStarCount being above 0.
        if (null != bookLabels && bookLabels.size() > 0) {
            tagRecyclerView.setVisibility(View.VISIBLE);
            labelAdapter = new LabelAdapter(BookDetailActivity.this, bookLabels);
            labelAdapter.setClickListener(BookDetailActivity.this);
            tagRecyclerView.setAdapter(labelAdapter);
        } else {
            tagRecyclerView.setVisibility(View.GONE);
        }
        if (topic != null) {
            joinTalkView.setVisibility(View.VISIBLE);
        } else {
            joinTalkView.setVisibility(View.GONE);
        }
        if (userStarCount <= 0) {
            hasUserGrade = false;
        } else {
            hasUserGrade = true;
        }
    }

    /**
     * 点赞评论
     *
     * @param commentID
     *            commentID
     */
    private void praiseComment(final int commentID) {
        // Online, the tapped comment object is captured now, and an error header or network
        // failure queues praise (12) for that object wherever it is in the list by then. Offline,
        // the operation is queued at once for the selected position.
        if (AppUtil.getInstance().isNetworkAvailable(this)) {
            final BookComment target = bookComments.get(selectedCommentPosition);
            EncodedJsonRequest jsonRequest1 = new EncodedJsonRequest(Request.Method.POST, URLS.PRAISE_BOOK_COMMENT,
                    null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (ResponseHeaderParser.hasError(response)) {
                        recordCommentOperation(12, target);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logDebug("error");
                    recordCommentOperation(12, target);
                }
            }) {
                @Override
                public byte[] getBody() {
                    HashMap<String, Object> bodyMap = new HashMap<>();
                    bodyMap.put("bcId", commentID);
                    bodyMap.put("userId", DatabaseHelper.getInstance(BookDetailActivity.this).findLoginUserId());
                    return encodeBody(bodyMap);
                }

            };
            RequestQueueManager.getInstance().addRequest(jsonRequest1);
        } else {
            recordCommentOperation(12);
        }
    }

    /**
     * 取消点赞评论
     *
     * @param commentID
     *            commentID
     */
    private void cancelPraiseComment(final int commentID) {
        // Same as praiseComment but for cancelling a praise (13); a queued praise and cancel for
        // the same comment later cancel each other out.
        if (AppUtil.getInstance().isNetworkAvailable(this)) {
            final BookComment target = bookComments.get(selectedCommentPosition);
            EncodedJsonRequest jsonRequest2 = new EncodedJsonRequest(Request.Method.POST, URLS.CANCEL_PRAISE_BOOK_COMMENT,
                    null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (ResponseHeaderParser.hasError(response)) {
                        recordCommentOperation(13, target);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logDebug("error");
                    recordCommentOperation(13, target);

                }
            }) {
                @Override
                public byte[] getBody() {
                    HashMap<String, Object> bodyMap = new HashMap<>();
                    bodyMap.put("bcId", commentID);
                    bodyMap.put("userId", DatabaseHelper.getInstance(BookDetailActivity.this).findLoginUserId());
                    return encodeBody(bodyMap);
                }

            };
            RequestQueueManager.getInstance().addRequest(jsonRequest2);
        } else {
            recordCommentOperation(13);
        }
    }

    private void showToastDialog(String message) {
        // Skipped while the activity is finishing or the message is empty.
        if (!isFinishing() && !TextUtils.isEmpty(message)) {
            dismissDialog();
            dialog = AppUtil.getInstance().showToastDialog(this, message);
        }
    }

    // 加载intent参数
    private void loadIntentArgs() {
        // Reads the book GUID and entry options. With no GUID the activity finishes, but onCreate
        // goes on with its setup because finish does not return early.
        Intent intent = getIntent();
        if (null != intent) {
            bookGuid = intent.getStringExtra("bookGUID");
            needActivate = intent.getBooleanExtra("needActivate", false);
            fromMagicLamp = intent.getBooleanExtra("is_from_magic_lamp", false);
            downloadSourceType = intent.getIntExtra("download_source_type", 0);
        }
        if (TextUtils.isEmpty(bookGuid)) {
            Toast.makeText(this, getString(R.string.book_missing), Toast.LENGTH_SHORT)
                    .show();
            finish();
        }
    }

    /**
     * delete评论
     *
     * @param commentID
     *            commentID
     */
    private void deleteComment(final int commentID) {
        // The count drops by one on every path, clamped at 0, before the result is known. On
        // server success the target comment is removed while the selection stays on the previously
        // selected comment; on failure or offline, delete (15) is queued, which also removes the
        // comment from the list.
        if (AppUtil.getInstance().isNetworkAvailable(this)) {
            final BookComment target = bookComments.get(selectedCommentPosition);
            EncodedJsonRequest jsonRequest3 = new EncodedJsonRequest(Request.Method.POST, URLS.COMMENT_COMMENT_DELETE,
                    null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    commentCount = commentCount - 1;
                    if (commentCount < 0) {
                        commentCount = 0;
                    }
                    if (commentCount == 0) {
                        noCommentView.setVisibility(View.VISIBLE);
                    } else {
                        noCommentView.setVisibility(View.GONE);
                    }
                    wonderfulCommentView.setText(getString(R.string.wonderful_comment, commentCount));
                    if (commentCount >= 3) {
                        lookMoreView.setVisibility(View.VISIBLE);
                    } else {
                        lookMoreView.setVisibility(View.GONE);
                    }
                    if (ResponseHeaderParser.hasError(response)) {
                        recordCommentOperation(15, target);
                    } else {
                        BookComment selected = selectedComment();
                        if (null != bookComments && bookComments.remove(target)) {
                            selectComment(selected);
                            if (commentAdapter != null) {
                                commentAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    commentCount = commentCount - 1;
                    if (commentCount < 0) {
                        commentCount = 0;
                    }
                    if (commentCount == 0) {
                        noCommentView.setVisibility(View.VISIBLE);
                    } else {
                        noCommentView.setVisibility(View.GONE);
                    }
                    wonderfulCommentView.setText(getString(R.string.wonderful_comment, commentCount));
                    if (commentCount >= 3) {
                        lookMoreView.setVisibility(View.VISIBLE);
                    } else {
                        lookMoreView.setVisibility(View.GONE);
                    }
                    Logger.logDebug("error");
                    recordCommentOperation(15, target);

                }
            }) {
                @Override
                public byte[] getBody() {
                    HashMap<String, Object> bodyMap = new HashMap<>();
                    bodyMap.put("bcId", commentID);
                    bodyMap.put("userId", DatabaseHelper.getInstance(BookDetailActivity.this).findLoginUserId());
                    return encodeBody(bodyMap);
                }

            };
            RequestQueueManager.getInstance().addRequest(jsonRequest3);
        } else {
            commentCount = commentCount - 1;
            if (commentCount < 0) {
                commentCount = 0;
            }
            if (commentCount == 0) {
                noCommentView.setVisibility(View.VISIBLE);
            } else {
                noCommentView.setVisibility(View.GONE);
            }
            wonderfulCommentView.setText(getString(R.string.wonderful_comment, commentCount));
            if (commentCount >= 3) {
                lookMoreView.setVisibility(View.VISIBLE);
            } else {
                lookMoreView.setVisibility(View.GONE);
            }
            recordCommentOperation(15);
        }
    }

    /**
     * loadPublisherInfo
     *
     * @param bookGuid
     *            bookGuid
     */
    private void loadPublisherInfo(String bookGuid) {
        // Shows a popup with the publisher's name, sex, teaching age and subject; a publisherSex
        // of 1 shows the "man" string and any other value "woman". Errors are only logged.
        EncodedJsonRequest jsonRequest = new EncodedJsonRequest(Request.Method.GET, URLS.PUBLISHER_INFO_URL +
                "?bookGuid=" + bookGuid, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!ResponseHeaderParser.hasError(response)) {
                            String body = response.optString("Body");
                            body = CryptoUtil.decrypt(body);
                            try {
                                JSONObject json = new JSONObject(body);
                                String publisher = JsonHelper.getString(json, "publisher");
                                // 1: man, otherwise woman
                                String sex = "";
                                if (json.optInt("publisherSex") == 1) {
                                    sex = getResources().getString(R.string.man);
                                } else {
                                    sex = getResources().getString(R.string.woman);
                                }
                                int age = json.optInt("publisherTeachingAge");
                                String job = JsonHelper.getString(json, "subject");
                                String publisherInfo = getResources().getString(R.string.publish) + publisher
                                        + getResources().getString(R.string.sex) + sex
                                        + getResources().getString(R.string.working_time) + age
                                        + getResources().getString(R.string.subject) + job;
                                showPublisherPopup(publisherInfo);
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
        RequestQueueManager.getInstance().addRequest(jsonRequest);
    }

    private float getDownloadPercent() {
        if (null != book) {
            return book.getDownloadPercent();
        }
        return 0;
    }

    /**
     * Records the operation for the comment a request was made for, wherever it now is, and keeps
     * selectedCommentPosition on the comment that was tapped last.
     */
    private void recordCommentOperation(int operate, BookComment target) {
        // If the target is no longer in the list, nothing is queued. The previous selection is
        // restored afterwards so later taps still refer to the comment the user picked.
        BookComment selected = selectedComment();
        if (selectComment(target)) {
            recordCommentOperation(operate);
        }
        selectComment(selected);
    }

    private BookComment selectedComment() {
        // Null when the stored position is past the end of the list, for example after a removal.
        return selectedCommentPosition < bookComments.size() ? bookComments.get(selectedCommentPosition) : null;
    }

    private boolean selectComment(BookComment comment) {
        // Leaves the position unchanged when the comment is not found.
        int position = bookComments.indexOf(comment);
        if (position >= 0) {
            selectedCommentPosition = position;
        }
        return position >= 0;
    }

    private void recordCommentOperation(int operate) {
        // Stamps the logged-in user, the operation and the book GUID on the selected comment and
        // queues it. A delete also removes it from the list, so a queued delete disappears from
        // the page at once.
        BookComment comment = bookComments.get(selectedCommentPosition);
        User loginUser = DatabaseHelper.getInstance(this).findLoginUser();
        comment.setLoginUserId(loginUser.getUserID());
        comment.setLoginUserName(loginUser.getName());
        comment.setOperateType(operate);
        comment.setBookGUID(bookGuid);
        saveUnuploadedComment(comment);
        if (operate == 15) {
            if (null != bookComments && !bookComments.isEmpty()) {
                bookComments.remove(selectedCommentPosition);
                if (commentAdapter != null) {
                    commentAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void showPublisherPopup(String text) {
        HintPopupWindow hintPopupWindow = new HintPopupWindow(this, text);
        final int[] location = new int[2];
        publisherView.getLocationOnScreen(location);
        // Places the popup just below the publisher view, with its anchor at the view's right edge
        // minus half of a fixed dimension.
        hintPopupWindow.showAtLocation(publisherView, Gravity.NO_GRAVITY, location[0] + publisherView.getWidth() -
                getResources().getDimensionPixelSize(R.dimen.login_register_182) / 2, location[1] + publisherView.getHeight());
    }

    private void loadPreviewCover() {
        // Prefers the first preview file on disk; when that cannot be loaded, the loader shows the
        // first preview URL using the cover key format.
        if (!previewLoaded) {
            previewLoaded = true;
            if (!TextUtils.isEmpty(previewCoverPath)) {
                previewBitmap = ARUtil.getInstance().loadBitmapRgb(previewCoverPath);
            }
            if (previewBitmap != null) {
                previewImage2.setImageBitmap(previewBitmap);
            } else if (previewImages != null && previewImages.size() > 0) {
                bitmapLoader.display(previewImage2, AppUtil.getInstance()
                        .encodeUrl(previewImages.get(0))
                        + ARUtil.getInstance().stripDateSeparators(book.getCreateDate()));
            }
        }
    }

    private void setupPreviewPager() {
        // Builds one page per preview image, numbered from 1 as in the download step. Pagination
        // dots are added only when there is more than one image, with the first dot blue.
        if (!previewLoaded) {
            previewLoaded = true;
            previewViews = new ArrayList<>();
            if (null != previewImages && previewImages.size() > 0) {
                boolean showIndex;
                if (previewImages.size() > 1) {
                    showIndex = true;
                } else {
                    showIndex = false;
                }
                int pagePadding = (int) this.getResources().getDimension(R.dimen.pagination_dot_padding);
                int pageWidth = (int) this.getResources().getDimension(R.dimen.pagination_dot_width);
                for (int i = 0; i < previewImages.size(); i++) {
                    ImageView page = new ImageView(this);
                    page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    String preViewImagePath = ARUtil.getInstance().getPreviewImagePath(bookGuid, i + 1);
                    if (!TextUtils.isEmpty(preViewImagePath)) {
                        Bitmap bitmap = ARUtil.getInstance().loadBitmapRgb(preViewImagePath);
                        if (bitmap != null) {
                            page.setImageBitmap(bitmap);
                        }
                    }
                    previewViews.add(page);
                    if (baseSize == null) {
                        // For picture books the base size for button placement is the pager's own
                        // size, fixed with the first page.
                        baseSize = new Size(previewPager.getWidth(), previewPager.getHeight());
                    }
                    if (showIndex) {
                        ImageView indicate = new ImageView(this);
                        if (i == 0) {
                            indicate.setBackgroundResource(R.drawable.pagination_dot_blue);
                        } else {
                            indicate.setBackgroundResource(R.drawable.pagination_dot_gray);
                        }
                        LinearLayout.LayoutParams indiParams = new LinearLayout.LayoutParams(pageWidth, pageWidth);
                        indiParams.leftMargin = pagePadding;
                        indicate.setLayoutParams(indiParams);
                        dotLayout.addView(indicate);
                    }
                }
            }
            // Pages are kept in previewViews and added and removed as the pager needs them.
            PagerAdapter pagerAdapter = new PagerAdapter() {
                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView(previewViews.get(position));
                }

                @Override
                public int getCount() {
                    return previewViews.size();
                }

                @Override
                public int getItemPosition(Object object) {
                    return super.getItemPosition(object);
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    container.addView(previewViews.get(position));
                    return previewViews.get(position);
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }
            };
            previewPager.setAdapter(pagerAdapter);
        }
    }

    private void loadPreviewConfig() {
        // Runs on a worker thread. It parses the preview environment from
        // dataPreview/others/config.xml, posts the preview drawing to the main thread, then reads
        // resource paths, events and the preview page index. Callers send message 2 only after
        // this returns, so those fields are set before case 2 reads them.
        BookParser.getInstance().setContext(BookDetailActivity.this);
        String basePath = ARUtil.getInstance().getDataPreviewDir(bookGuid);
        String configPath = basePath + "/others/config.xml";
        environment = BookParser.getInstance().loadEnvironment(basePath, configPath);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isPictureBook) {
                    setupPreviewPager();
                } else {
                    loadPreviewCover();
                }
            }
        });
        // Without a parsed environment, resourcePaths, eventMap and previewPageIndex keep their
        // earlier values.
        if (null != environment) {
            resourcePaths = BookParser.getInstance().readResourcePaths(basePath,
                    configPath);
            eventMap = BookParser.getInstance().readEvents(configPath,
                    environment.getPreviewPageImageID());
            previewPageIndex = BookParser.getInstance().getPageIndex(configPath,
                    environment.getPreviewPageImageID());
        }
    }

    // get views from the parent view
    private void bindViews() {
        bgMask = (TextView) findViewById(R.id.tv_bg);
        buyButton = (Button) findViewById(R.id.btn_buy);
        shareView = findViewById(R.id.iv_share);
        screenBg = findViewById(R.id.iv_screen_bg);
        collectButton = (ImageButton) findViewById(R.id.btn_collect);
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
        loadFailedLayout = (LinearLayout) findViewById(R.id.load_failed);
        loadFailedText = (TextView) findViewById(R.id.tv_load_failed);
        downloadButton = (TextProgressBar) findViewById(R.id.pb_download);
        activityIcon = (ImageView) findViewById(R.id.iv_activity);
        commentListView = (ListView) findViewById(R.id.lv_container);
        // guide
        videoIcon = (ImageView) findViewById(R.id.iv_video);
        guideIcon = (ImageView) findViewById(R.id.iv_guide);

        // Header and footer are added as non-selectable list items, so the header's cover, preview
        // and counts and the footer's recommendations scroll with the comments.
        View headerView = LayoutInflater.from(this).inflate(R.layout.activity_book_detail_header_layout,
                commentListView, false);
        View footerView = LayoutInflater.from(this).inflate(R.layout.activity_book_detail_footer_layout,
                commentListView, false);
        commentListView.addHeaderView(headerView, null, false);
        commentListView.setHeaderDividersEnabled(false);

        commentListView.addFooterView(footerView, null, false);
        commentListView.setFooterDividersEnabled(false);

        coverImage = (ImageView) headerView.findViewById(R.id.iv_book_cover1);
        bookNameView = (TextView) headerView.findViewById(R.id.tv_book_name);
        fullBookNameView = (TextView) headerView.findViewById(R.id.tv_book_full_name);
        publisherView = (TextView) headerView.findViewById(R.id.tv_publisher);
        descView = (TextView) headerView.findViewById(R.id.tv_book_contents);
        descArrow = (TextView) headerView.findViewById(R.id.tv_book_contents_arrow);
        previewImage2 = (ImageView) headerView.findViewById(R.id.iv_preview_page);
        defaultParent = (FrameLayout) headerView.findViewById(R.id.fl_default_parent);
        faceRecordParent = (FrameLayout) headerView.findViewById(R.id.fl_face_record_parent);
        downloadingProgress = (CircleProgress) headerView.findViewById(R.id.cp_downloading);
        loadingView = headerView.findViewById(R.id.fl_loading);
        downloadPreviewButton = (Button) headerView.findViewById(R.id.btn_download_preview);
        previewPager = (ViewPager) headerView.findViewById(R.id.vp_hand_draw);
        dotLayout = (LinearLayout) headerView.findViewById(R.id.ll_dot);
        praiseCountView = (TextView) headerView.findViewById(R.id.tv_count_zan);
        downloadCountView = (TextView) headerView.findViewById(R.id.tv_count_downloaded);
        starView = (StarView) headerView.findViewById(R.id.rb_aixin);
        readCountView = (TextView) headerView.findViewById(R.id.tv_count_read);
        declareView = (TextView) headerView.findViewById(R.id.declare);
        editCommentView = (TextView) headerView.findViewById(R.id.tv_edit_comment);

        tagRecyclerView = (RecyclerView) headerView.findViewById(R.id.rv_book_tag);

        needBookView = (TextView) headerView.findViewById(R.id.tv_need_book);
        joinTalkView = (TextView) headerView.findViewById(R.id.tv_join_talk);

        wonderfulCommentView = (TextView) headerView.findViewById(R.id.tv_wonderful_comment);
        noCommentView = (TextView) headerView.findViewById(R.id.tv_no_comment);


        recommendLayout = (LinearLayout) footerView.findViewById(R.id.read_recommend_content);

        recommendIcon1 = (ImageView) footerView.findViewById(R.id.recommend_book_icon1);
        recommendTitle1 = (TextView) footerView.findViewById(R.id.recommend_book_title1);
        recommendProgress1 = (TextProgressBar) footerView.findViewById(R.id.cp_download_state1);
        recommendIcon2 = (ImageView) footerView.findViewById(R.id.recommend_book_icon2);
        recommendTitle2 = (TextView) footerView.findViewById(R.id.recommend_book_title2);
        recommendProgress2 = (TextProgressBar) footerView.findViewById(R.id.cp_download_state2);
        recommendIcon3 = (ImageView) footerView.findViewById(R.id.recommend_book_icon3);
        recommendTitle3 = (TextView) footerView.findViewById(R.id.recommend_book_title3);
        recommendProgress3 = (TextProgressBar) footerView.findViewById(R.id.cp_download_state3);

        changeListButton = (TextView) footerView.findViewById(R.id.recommend_change_list);

        lookMoreView = (TextView) footerView.findViewById(R.id.tv_look_more);

        questionLayout = (RelativeLayout) footerView.findViewById(R.id.rl_question);
        questionIcon = (ImageView) footerView.findViewById(R.id.iv_question);

        setupTagLayoutManager();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Audio is stopped before returning; the result code follows returnWithGuid as in
                // finish.
                stopAudio(true);
                if (returnWithGuid) {
                    Intent intent = new Intent();
                    intent.putExtra("BookGUID", bookGuid);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    setResult(1000);
                    finish();
                }
            }
        });
    }

    private void setListeners() {
        coverImage.setOnClickListener(this);
        publisherView.setOnClickListener(this);
        bookNameView.setOnClickListener(this);
        downloadPreviewButton.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        bgMask.setOnClickListener(this);
        shareView.setOnClickListener(this);
        screenBg.setOnClickListener(this);
        previewPager.addOnPageChangeListener(this);
        praiseCountView.setOnClickListener(this);
        descView.setOnClickListener(this);
        descArrow.setOnClickListener(this);
        collectButton.setOnClickListener(this);
        loadFailedText.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        editCommentView.setOnClickListener(this);
        lookMoreView.setOnClickListener(this);
        joinTalkView.setOnClickListener(this);
        // Recommendation icons, progress bars and the change button share one listener separate
        // from the page's onClick, so they are not affected by its 800 ms debounce.
        recommendIcon3.setOnClickListener(recommendClickListener);
        changeListButton.setOnClickListener(recommendClickListener);
        recommendIcon1.setOnClickListener(recommendClickListener);
        recommendIcon2.setOnClickListener(recommendClickListener);
        recommendProgress1.setOnClickListener(recommendClickListener);
        recommendProgress2.setOnClickListener(recommendClickListener);
        recommendProgress3.setOnClickListener(recommendClickListener);


        questionIcon.setOnClickListener(this);
        videoIcon.setOnClickListener(this);
        guideIcon.setOnClickListener(this);
    }

    private void initManagers() {
        // Must run after loadIntentArgs, because the activation check uses bookGuid. It also
        // creates handler and the empty store book that the rest of the setup reads.
        StubListRegistry.getInstance().register((StubListRegistry.StubListener) this);
        DownloadManager2.getInstance(BookDetailActivity.this).addDownloadListener((IDownloadListener) this);
        BookListRegistry.getInstance().register(this);
        downloadTaskManager = new DownloadManager3(this);
        downloadTaskManager.addListener(this);
        handler = new MainHandler(BookDetailActivity.this);
        purchased = BookActivationDao.getInstance().isBookActivated(this, bookGuid);
        bitmapLoader = ((MainApplication) getApplication()).getBitmap();
        imagePadding = (int) getResources().getDimension(R.dimen.detail_image_padding);
        maxImageSize = (int) getResources().getDimension(R.dimen.model_3d_small);
        bookComments = new ArrayList<>();
        unuploadedComments = new ArrayList<>();
        unuploadedReplies = new ArrayList<>();
        book = new StoreBook();
    }

    private void refreshDownloadCount() {
        // Counts of 10000 or more are shown in tens of thousands with one decimal; for example,
        // 12345 gives "1.2" plus the ten-thousand and times strings.
        if (book.getDownloadTimes() < 10000) {
            downloadCountView.setText(String.valueOf(book.getDownloadTimes())
                    + AppUtils.getContext().getString(
                            R.string.times));
        } else {
            downloadCountView.setText(String.format(
                    "%.1f",
                    (float) book.getDownloadTimes()
                            / 10000)
                    + AppUtils.getContext().getString(
                            R.string.tenThousand)
                    + AppUtils.getContext().getString(R.string.times));
        }
    }

    private void setupTagLayoutManager() {
        LinearLayoutManager layoutManager = new FullyLinearLayoutManager(BookDetailActivity.this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        tagRecyclerView.setLayoutManager(layoutManager);
    }

    private void handlePendingDownload() {
        // A book stored under ".file_external_book" is a pending download request. It triggers a
        // download button click, preceded by a buy prompt for unpurchased type "107" or "105"
        // books with unlock type 2, and the file is deleted either way so it runs only once.
        Book externalBook = (Book) FileObjectStore.readObjectFile(BookDetailActivity.this, ".file_external_book");
        if (null != externalBook) {
            if (book.getUnlockType() == 2 && ("107".equals(book.getBookType()) ||
                    "105".equals(book.getBookType())) && !purchased) {
                DialogFactory.buildDefaultDialog(BookDetailActivity.this).getBuilder()
                        .cancelable(false).content(R.string.need_buy).positiveText(getResources().getString(R.string.buy_now))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Sound effects are turned off around the programmatic click so no
                                // click sound plays.
                                downloadButton.setSoundEffectsEnabled(false);
                                downloadButton.performClick();
                                downloadButton.setSoundEffectsEnabled(true);
                            }
                        }).negativeText(getResources().getString(R.string.cancel_message)).show();
            } else {
                downloadButton.setSoundEffectsEnabled(false);
                downloadButton.performClick();
                downloadButton.setSoundEffectsEnabled(true);
            }
            FileObjectStore.deleteFile(BookDetailActivity.this, ".file_external_book");
        }
    }


    private void refreshBookViews() {
        // Fills every header view from the parsed book. Negative praise counts are shown as 0.
        if (book.getPraiseTimes() < 0) {
            book.setPraiseTimes(0);
        }
        // Type "1" uses the swipeable preview pager and records the scan; type "4" is never
        // offered for purchase.
        if ("1".equals(book.getBookType())) {
            isPictureBook = true;
            ARUtil.getInstance().saveBookFromScan(BookDetailActivity.this, bookGuid, book.getBookMailUrl());

        } else {
            isPictureBook = false;
            if ("4".equals(book.getBookType())) {
                allowBuy = false;
            }
        }
        // The buy button is hidden for type "200", for books that cannot be bought, and when there
        // is no mall URL.
        if ("200".equals(book.getBookType()) || !allowBuy
                || TextUtils.isEmpty(book.getBookMailUrl())) {
            buyButton.setVisibility(View.GONE);
            needBookView.setVisibility(View.INVISIBLE);
        }
        if ("4".equals(book.getBookType())
                || "105".equals(book.getBookType())
                || "107".equals(book.getBookType())) {
            downloadPreviewButton.setVisibility(View.GONE);
        }
        bitmapLoader.display(coverImage, AppUtil.getInstance()
                .encodeUrl(book.getCoverImagePath())
                + ARUtil.getInstance().stripDateSeparators(book.getCreateDate()));
        // The face-record view is created here at 400x400, so actions before the detail has loaded
        // skip it.
        faceRecordSize = new Size(400, 400);
        faceRecordView = new FaceRecordView(BookDetailActivity.this,
                faceRecordParent, faceRecordSize);
        downloadingProgress.setProgress(0f);
        // A book in the database shows as collected only when it is also recorded as added to the
        // shelf and has shelf bit 1; a book not in the database always starts uncollected.
        if (DatabaseHelper.getInstance(BookDetailActivity.this).hasBook(bookGuid)) {
            if (localBook != null && ARUtil.getInstance().isAddedToShelf(BookDetailActivity.this, bookGuid) && ((localBook.getShelfType() & 1) != 0)) {
                setCollectState(1);
            }
        } else {
            setCollectState(0);
        }
        // read times
        if (book.getBookReadTimes() < 10000) {
            readCountView.setText(String.valueOf(book.getBookReadTimes())
                    + AppUtils.getContext().getString(R.string.person));
        } else {
            readCountView.setText(String.format(
                    "%.1f",
                    (float) book.getBookReadTimes() / 10000)
                    + AppUtils.getContext().getString(
                            R.string.tenThousand)
                    + AppUtils.getContext().getString(R.string.person));
        }
        if (!TextUtils.isEmpty(book.getBookName())) {
            // Names longer than 10 characters are cut; for example, a 12-character name shows its
            // first 10 followed by " ...", and a tap then shows the full name.
            if (book.getBookName().length() > 10) {
                titleTruncated = true;
                bookNameView.setText(book.getBookName().substring(0, 10) + " ...");
            } else {
                bookNameView.setText(book.getBookName());
            }
        }
        if (!TextUtils.isEmpty(book.getPublisher())) {
            if (book.isNeedShowPublisherInfo() == 1) {
                if (book.getPublisher().length() > 7) {
                    publisherView.setText(book.getPublisher().substring(0, 7) + " >");
                } else {
                    publisherView.setText(book.getPublisher() + " >");
                }
                declareView.setVisibility(View.VISIBLE);
            } else {
                publisherView.setText(book.getPublisher());
            }

        }
        if (!TextUtils.isEmpty(book.getBookDesc())) {
            // Descriptions over 65 characters start collapsed at 3 lines with the arrow; shorter
            // ones show in full and ignore taps.
            if (book.getBookDesc().length() > 65) {
                descView.setMaxLines(3);
                descArrow.setVisibility(View.VISIBLE);
            } else {
                descView.setMaxLines(Integer.MAX_VALUE);
                descView.setClickable(false);
            }
            descView.setText(book.getBookDesc().replace("#r#n", ""));
        }
        refreshDownloadCount();
        // The star value is halved for display; for example, 7 gives 3.5 stars.
        starView.setGrade(this, book.getStars() / 2f);
        praiseCountView.setText(getString(R.string.praise_count, book.getPraiseTimes()));
        if (isPictureBook) {
            previewImage2.setVisibility(View.GONE);
            previewPager.setVisibility(View.VISIBLE);
            dotLayout.setVisibility(View.VISIBLE);
        } else {
            previewImage2.setVisibility(View.VISIBLE);
            previewPager.setVisibility(View.GONE);
            dotLayout.setVisibility(View.GONE);
        }
        // No icon is set for activity types other than 0 and 1.
        if (activityId != 0 && activitySysTime < activityEndTime) {
            if (activityType == 0) {
                activityIcon.setImageResource(R.drawable.special_sale);
            } else if (activityType == 1) {
                activityIcon.setImageResource(R.drawable.limit_free);
            }
        }
        refreshDownloadState();

        if (book.getQaId() == 0) {
            questionLayout.setVisibility(View.GONE);
        } else {
            questionLayout.setVisibility(View.VISIBLE);
        }
        if ("200".equals(book.getBookType())) {
            videoIcon.setVisibility(View.GONE);
        } else {
            videoIcon.setVisibility(View.VISIBLE);
        }
    }

    private void loadPreviewResources() {
        // Offline, a toast-style dialog is shown but the thread still starts, so preview files
        // already on disk can still be used.
        if (!AppUtil.getInstance().isNetworkAvailable(BookDetailActivity.this)) {
            showToastDialog(getString(R.string.network_error));
        }
        AppUtil.getInstance().clearPreviewCache(bookGuid);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // resourceLock is held for the whole body and previewLock is taken inside it; the
                // resource thread never holds both at once, so the locks are not taken in opposite
                // orders.
                synchronized (resourceLock) {
                    try {
                        // The loop waits until the resource thread sets resourceReady, and also
                        // covers a notify sent before this thread began to wait.
                        while (!resourceReady) {
                            resourceLock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    BookInfoStore bookInfoStore = new BookInfoStore();
                    ResBookInfo info;
                    // Type "200" books read the full book info with preview resources; other books
                    // read the preview info only.
                    if ("200".equals(book.getBookType())) {
                        info = bookInfoStore.getBookInfoWithPreviewRes(
                                BookDetailActivity.this, bookGuid);
                    } else {
                        info = bookInfoStore.getPreviewBookInfo(
                                BookDetailActivity.this, bookGuid);
                    }
                    if (info != null && info.getPreviewRes() != null) {
                        previewRes = info.getPreviewRes();
                        previewImages = previewRes.getPreviewImgs();
                        previewCoverPath = ARUtil.getInstance()
                                .getFirstPreviewPath(bookGuid);
                    }
                    // When the preview download finished earlier, every image is present and the
                    // config exists, message 3 draws from disk; otherwise, when online, message 4
                    // downloads them.
                    if (downloadTaskManager.getStatus(bookGuid) == 3 &&
                            ARUtil.getInstance().hasAllPreviewImages(bookGuid,
                                    previewImages)
                            && com.syviria.dreambook.util.FileUtils.fileExists(ARUtil.getInstance().getDataPreviewDir(bookGuid) + "/others/config.xml")) {
                        if (null != handler)
                            handler.sendEmptyMessage(3);
                    } else {
                        if (AppUtil.getInstance().isNetworkAvailable(BookDetailActivity.this)) {
                            if (null != handler)
                                handler.sendEmptyMessage(4);
                        }
                    }
                    // Wakes the resource thread, which waits for this flag before reading the
                    // preview size.
                    synchronized (previewLock) {
                        previewReady = true;
                        previewLock.notify();
                    }
                }
            }
        })
                .start();
    }


    /**
     * 加载内容
     */
    private void loadBookResources() {
        // Both flags are reset before any thread starts, so a reload never sees values left from
        // the previous load.
        synchronized (resourceLock) {
            resourceReady = false;
        }
        synchronized (previewLock) {
            previewReady = false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean loadEnd = true;
                // A book that needs an update has its cached files deleted before the resource
                // list is compared.
                if (null != localBook && localBook.isNeedUpdate()) {
                    CacheManager.getInstance().deleteBook(bookGuid);
                }
                BookInfoStore bookInfoStore = new BookInfoStore();
                boolean result = bookInfoStore.isStoredBookValid(BookDetailActivity.this, bookGuid);
                // When the stored list is invalid or is only a preview, the list is fetched and
                // saved; when a full stored list exists, it is fetched and only file states are
                // synced against it.
                if (!result || bookInfoStore.isPreviewBook(BookDetailActivity.this, bookGuid)) {
                    DownloadListLoader.fetchDownloadList(bookGuid, new DownloadListLoader.DownloadListCallback() {
                        @Override
                        public void onListFailed(VolleyError error) {
                            error.printStackTrace();
                        }

                        @Override
                        public void onListSuccess(String fileList) {
                            if (null != fileList) {
                                resourceList = fileList;
                            }
                        }
                    }, true);
                    if (!TextUtils.isEmpty(resourceList)) {
                        bookInfoStore.saveBookJson(BookDetailActivity.this, bookGuid, resourceList);
                    } else {
                        loadEnd = false;
                    }

                } else {
                    if (result) {
                        DownloadListLoader.fetchDownloadList(bookGuid, new DownloadListLoader.DownloadListCallback() {
                            @Override
                            public void onListFailed(VolleyError error) {
                                error.printStackTrace();
                            }

                            @Override
                            public void onListSuccess(String fileList) {
                                if (null != fileList) {
                                    resourceList = fileList;
                                }
                            }
                        }, true);

                        if (!TextUtils.isEmpty(resourceList)) {
                            String curBookJson = resourceList;
                            String localBookJson = bookInfoStore.getBookJson(BookDetailActivity.this, bookGuid);
                            bookInfoStore.syncFileStates(BookDetailActivity.this, localBookJson, curBookJson, bookGuid);
                        } else {
                            loadEnd = false;
                        }
                    } else {
                        loadEnd = false;
                    }
                }
                // Validity is checked again after saving or syncing; only a valid list with a
                // finished fetch hands off to the preview thread.
                result = bookInfoStore.isStoredBookValid(BookDetailActivity.this, bookGuid);
                if (result && loadEnd) {
                    // 通知预览线程读取资源，并等待其完成
                    synchronized (resourceLock) {
                        resourceReady = true;
                        resourceLock.notify();
                    }
                    synchronized (previewLock) {
                        try {
                            // Waits until the preview thread has read the preview info before
                            // summing the preview size, which onProgress divides by.
                            while (!previewReady) {
                                previewLock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    bookInfoStore = new BookInfoStore();
                    totalSize = bookInfoStore.getPreviewFileSize(BookDetailActivity.this, bookGuid);
                }

            }
        }).start();
    }

    /**
     * 更新下载状态
     */
    private void refreshDownloadState() {
        // Load states -1 and 4 show the download text with the size in megabytes; for example,
        // 5242880 bytes gives 5.0. States 0 to 2 show the current percent, 3 shows full, and -2
        // shows state -2 at zero progress.
        switch (book.getLoadState()) {
            case -2:
                downloadButton
                        .setTextSize(getResources().getDimensionPixelOffset(R.dimen.login_register_15));
                downloadButton.setStateType(-2);
                downloadButton.setProgress(0f);
                break;
            case -1:
            case 4:
                downloadButton.setText(getString(R.string.e_book_download,
                        (float) book.getBookSize()
                                / Math.pow(1024, 2)));
                downloadButton.setColors(
                        ContextCompat.getColor(this,
                                R.color.white),
                        ContextCompat.getColor(this,
                                R.color.white));
                downloadButton
                        .setTextSize(getResources().getDimensionPixelOffset(R.dimen.login_register_15));
                downloadButton.setStateType(-1);
                downloadButton.setProgress(100f);
                break;
            case 0:
                downloadButton.setColors(
                        ContextCompat.getColor(this, R.color.colorPrimary),
                        ContextCompat.getColor(this, R.color.white));
                downloadButton
                        .setTextSize(getResources().getDimensionPixelOffset(R.dimen.login_register_15));
                downloadButton
                        .setStateType(0);
                downloadButton.setProgress(getDownloadPercent());
                break;
            case 1:
                downloadButton.setColors(
                        ContextCompat.getColor(this, R.color.colorPrimary),
                        ContextCompat.getColor(this, R.color.white));
                downloadButton
                        .setTextSize(getResources().getDimensionPixelOffset(R.dimen.login_register_15));
                downloadButton
                        .setStateType(1);

                downloadButton.setProgress(getDownloadPercent());
                break;
            case 2:
                downloadButton.setColors(
                        ContextCompat.getColor(this, R.color.colorPrimary),
                        ContextCompat.getColor(this, R.color.white));
                downloadButton
                        .setTextSize(getResources().getDimensionPixelOffset(R.dimen.login_register_15));
                downloadButton
                        .setStateType(2);
                downloadButton.setProgress(getDownloadPercent());
                break;
            case 3:
                downloadButton.setColors(ContextCompat.getColor(this,
                        R.color.white),
                        ContextCompat.getColor(this,
                                R.color.white));
                downloadButton
                        .setTextSize(getResources().getDimensionPixelOffset(R.dimen.login_register_15));
                downloadButton
                        .setStateType(3);
                downloadButton.setProgress(100f);

                break;
        }
    }

    private void removeFromShelf() {
        // The collect state always clears. The local row keeps its data and only loses shelf bit 1
        // when bits 2 and 4 are both set, load type is not 4 and some percent has downloaded, or
        // when the user asked for the download; otherwise the row is deleted and the state becomes
        // NO_DATA.
        setCollectState(0);
        if (null != localBook) {
            int shelfType = localBook.getShelfType();
            // && binds tighter than ||, so bookDownloadRequested alone is enough. Example: shelf
            // type 7 with 30 percent downloaded becomes 6 and is kept.
            if ((shelfType & 2) != 0 && (shelfType & 4) != 0 && localBook.getLoadType() != 4
                    && !(getDownloadPercent() <= 0) || bookDownloadRequested) {
                localBook.setShelfType(localBook.getShelfType() & (~1));
                DatabaseHelper.getInstance(BookDetailActivity.this).updateBook(localBook);
            } else {
                BookOrderDao.getInstance().deleteBook(BookDetailActivity.this, localBook.getGUID());
                bookState = MXRConstant.BOOK_STATE_TYPE.NO_DATA;
            }

            AppBus.getInstance().post(new BusShelfChange());
        }
        // The server-side collect is cancelled whether or not a local row existed.
        CollectRequests.cancelCollect(BookDetailActivity.this, new String[]{book.getGUID()}, null, null);
    }

    // 收藏本书并刷新收藏状态
    private void collectBook() {
        // Without a network or with low storage it stops before any change. Otherwise it adds the
        // book to the shelf (a download unless it is already downloaded), marks it collected,
        // shows a toast and posts a shelf-change event.
        NetworkInfo activeNetwork = ServiceHub.getInstance().getActiveNetwork(BookDetailActivity.this);
        if (null == activeNetwork) {
            showToastDialog(getString(R.string.network_error));
            return;
        }
        if (com.syviria.dreambook.util.FileUtils.isStorageLow()) {
            DialogFactory.buildDefaultDialog(BookDetailActivity.this).
                    getBuilder().content(R.string.out_of_disk_space).positiveText(getResources().getString(R.string.i_see)).
                    onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).show();
            return;
        }
        addBookToShelf(false);
        setCollectState(1);
        ARUtil.getInstance().saveAddShelf(BookDetailActivity.this, true, bookGuid);
        ToastUtils.makeCollectSuccessToast(getString(R.string.collect_success)).show();
        AppBus.getInstance().post(new BusShelfChange());
    }

    private void shareBook() {
        // Records a read statistic and marks the book for SDK sharing before the share call; the
        // cover key stored in loadBookDetail is used as the icon.
        ARUtil.getInstance().recordReadStat(BookDetailActivity.this, 3, bookGuid);
        book.setSdkShareType(1);
        String shareUrl = ShareManager.getInstance().buildBookstoreUrl(bookGuid);
        ShareManager.getInstance().setShareInProgress(true);
        ShareManager.getInstance().shareContent(BookDetailActivity.this,
                book, book.getBookIconRealPath(), shareUrl, MXRConstant.SHARE_TITLE, "");
    }

    /**
     * recommendClickListener
     */
    private final View.OnClickListener recommendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Each icon opens another detail page for the book in that slot, after checking
                // that the slot has an entry.
                case R.id.recommend_book_icon1:
                    if (null != recommendBooks && recommendBooks.size() > recommendIndex) {
                        StoreBook temp = recommendBooks.get(recommendIndex);
                        if (null != temp) {
                            Intent intent = new Intent(BookDetailActivity.this, BookDetailActivity.class);
                            intent.putExtra("bookGUID", temp.getGUID());
                            startActivity(intent);
                            EventTracker.getInstance(BookDetailActivity.this).trackBookDetail();
                        }
                    }
                    break;
                case R.id.recommend_book_icon2:
                    if (null != recommendBooks && recommendBooks.size() > recommendIndex + 1) {
                        StoreBook temp = recommendBooks.get(recommendIndex + 1);
                        if (null != temp) {
                            Intent intent = new Intent(BookDetailActivity.this, BookDetailActivity.class);
                            intent.putExtra("bookGUID", temp.getGUID());
                            startActivity(intent);
                            EventTracker.getInstance(BookDetailActivity.this).trackBookDetail();
                        }
                    }
                    break;
                case R.id.recommend_book_icon3:
                    if (null != recommendBooks && recommendBooks.size() > recommendIndex + 2) {
                        StoreBook temp = recommendBooks.get(recommendIndex + 2);
                        if (null != temp) {
                            Intent intent = new Intent(BookDetailActivity.this, BookDetailActivity.class);
                            intent.putExtra("bookGUID", temp.getGUID());
                            startActivity(intent);
                            EventTracker.getInstance(BookDetailActivity.this).trackBookDetail();
                        }
                    }
                    break;
                case R.id.recommend_change_list:
                    // Values other than 0, 3, 6 and 9 are left unchanged.
                    if (recommendIndex == 0) {
                        recommendIndex = 3;
                    } else if (recommendIndex == 3) {
                        recommendIndex = 6;
                    } else if (recommendIndex == 6) {
                        recommendIndex = 9;
                    } else if (recommendIndex == 9) {
                        recommendIndex = 0;
                    }
                    refreshRecommendViews();
                    EventTracker.getInstance(BookDetailActivity.this).trackBookPagePressChange();
                    break;
                case R.id.cp_download_state1:
                    if (null != recommendBooks && recommendBooks.size() > recommendIndex) {
                        recommendDownloading = true;
                        int index = recommendIndex;
                        StoreBook temp = recommendBooks.get(index);
                        if (null != temp) {
                            // An undownloaded online book needs its full detail first:
                            // onDetailSuccess replaces the entry and starts the download. Any
                            // other book goes straight to a download handler.
                            if (temp.getLoadState() == -1 &&
                                    StringUtil.isOnlineBook(temp.getBookType())) {
                                BookDetailLoader.fetchBookDetail(temp.getGUID(), BookDetailActivity.this, false);
                                EventTracker.getInstance(BookDetailActivity.this).trackBookPagePressDownload();
                            } else {
                                recommendDownloadTask = new BookDownloadHandler(BookDetailActivity.this, temp);
                                recommendDownloadTask.handleLoadState(3);
                            }
                        }
                    }
                    break;
                case R.id.cp_download_state2:
                    if (null != recommendBooks && recommendBooks.size() > recommendIndex + 1) {
                        recommendDownloading = true;
                        int index2 = recommendIndex + 1;
                        StoreBook temp = recommendBooks.get(index2);
                        if (null != temp) {
                            if (temp.getLoadState() == -1 &&
                                    StringUtil.isOnlineBook(temp.getBookType())) {
                                BookDetailLoader.fetchBookDetail(temp.getGUID(), BookDetailActivity.this, false);
                                EventTracker.getInstance(BookDetailActivity.this).trackBookPagePressDownload();
                            } else {
                                recommendDownloadTask = new BookDownloadHandler(BookDetailActivity.this, temp);
                                recommendDownloadTask.handleLoadState(3);
                            }
                        }
                    }
                    break;
                case R.id.cp_download_state3:
                    if (null != recommendBooks && recommendBooks.size() > recommendIndex + 2) {
                        recommendDownloading = true;
                        int index3 = recommendIndex + 2;
                        StoreBook temp = recommendBooks.get(index3);
                        if (null != temp) {
                            if (temp.getLoadState() == -1 &&
                                    StringUtil.isOnlineBook(temp.getBookType())) {
                                BookDetailLoader.fetchBookDetail(temp.getGUID(), BookDetailActivity.this, false);
                                EventTracker.getInstance(BookDetailActivity.this).trackBookPagePressDownload();
                            } else {
                                recommendDownloadTask = new BookDownloadHandler(BookDetailActivity.this, temp);
                                recommendDownloadTask.handleLoadState(3);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Cancels all tracked preview events and releases the audio player; called before sharing or
     * buying and from onStop.
     */
    public void releasePreviewEffects() {
        removeAllTrackedEvents();
        stopAudio(true);
    }

    @Override
    public void onItemClick(int position) {
        // Opens the replies for a comment with request code 12; onActivityResult relies on
        // selectedCommentPosition still pointing at it.
        selectedCommentPosition = position;
        int commentID = bookComments.get(selectedCommentPosition)
                .getCommentID();
        Intent intent = new Intent(BookDetailActivity.this, UserCommentActivity.class);
        intent.putExtra("commentID", commentID);
        startActivityForResult(intent, 12);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // Preview download errors only report through message -1, so the view changes run on the
        // main thread.
        if (null != handler) {
            handler.sendEmptyMessage(-1);
        }
    }

    /**
     * 显示评论对话框
     *
     * @param commentType
     *            commentType
     */
    public void showCommentDialog(final int commentType, String conentId, String replyedUserName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fullscreen is cleared on the main thread, likely so the soft keyboard can resize
                // the dialog.
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });
        messageDialog = MessageComment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("guid", bookGuid);
        bundle.putInt("commentType", commentType);
        if (!TextUtils.isEmpty(conentId)) {
            bundle.putString("conentId", conentId);
        }
        if (!TextUtils.isEmpty(replyedUserName)) {
            bundle.putString("replyedUserName", replyedUserName);
        }
        bundle.putString("fromwhere", "BookDetailActivity");
        messageDialog.setArguments(bundle);
        messageDialog.show(getSupportFragmentManager(), "comment");
    }

    @Override
    public void onProgress(long progress) {
        // Skipped until the resource thread has set totalSize. For example, 750 bytes of 3000
        // gives 25; values over the total are capped at 100.
        if (0 != totalSize) {
            downloadProgress = progress * 100.0f / totalSize;
            if (downloadProgress > 100f) {
                downloadProgress = 100f;
            }
            if (null != handler) {
                handler.sendEmptyMessage(7);
            }
        }
    }

    // 给评论点赞
    @Override
    public void onZanClick(View view, int position) {
        selectedCommentPosition = position;
        // The UI changes before the server answers: the praise request is sent, then the flag,
        // count and icon are updated. On cancel the count never goes below 0, and a count of 0
        // hides the number.
        if (!bookComments.get(selectedCommentPosition).isZan()) {
            praiseComment(bookComments.get(selectedCommentPosition).getCommentID());
            bookComments.get(selectedCommentPosition).setZan(true);
            bookComments.get(selectedCommentPosition).setZanCount(bookComments.get(selectedCommentPosition).getZanCount() + 1);
            ((ImageView) view.findViewById(R.id.iv_zan)).setImageResource(R.drawable.select_comment_zan_green_small);
            view.findViewById(R.id.tv_praise_ani).clearAnimation();
            view.findViewById(R.id.tv_count_zan).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tv_count_zan)).setText(String.valueOf(bookComments.get(selectedCommentPosition).getZanCount()));
            playScaleAnimation(view.findViewById(R.id.tv_praise_ani));

        } else {
            cancelPraiseComment(bookComments.get(selectedCommentPosition).getCommentID());
            bookComments.get(selectedCommentPosition).setZan(false);
            ((ImageView) view.findViewById(R.id.iv_zan)).setImageResource(R.drawable.select_comment_zan_gray_small);
            int count = bookComments.get(selectedCommentPosition).getZanCount() - 1;
            if (count <= 0) {
                view.findViewById(R.id.tv_count_zan).setVisibility(View.GONE);
                count = 0;
            } else {
                view.findViewById(R.id.tv_count_zan).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.tv_count_zan)).setText(String.valueOf(count));
            }
            bookComments.get(selectedCommentPosition).setZanCount(count);
            view.findViewById(R.id.tv_praise_ani).clearAnimation();
        }

    }

    @Override
    public void onChanged(List<String> books) {
        if (null != books) {
            for (String guid : books) {
                if (guid.equals(bookGuid)) {
                    if (null != book) {
                        if (book.getLoadState() == 2) {
                            DownloadManager2.getInstance(BookDetailActivity.this)
                                    .pauseDownload(bookGuid, false);
                        }
                        bookState = MXRConstant.BOOK_STATE_TYPE.UPDATE;
                    }
                    break;
                }
            }
            if (recommendDownloading && null != recommendBooks && null != books) {
                for (String guid : books) {
                    synchronized (recommendLock) {
                        for (StoreBook recommendBook : recommendBooks) {
                            // The inner break only ends the scan for this GUID; the outer loop
                            // goes on with the next one.
                            if (recommendBook.getGUID().equals(guid) && recommendBook.getLoadState() == 2) {
                                DownloadManager2.getInstance(BookDetailActivity.this).pauseDownload(recommendBook.getGUID(), false);
                                recommendBook.setLoadState(-2);
                                break;
                            } else if (recommendBook.getGUID().equals(guid)) {
                                recommendBook.setLoadState(-2);
                                break;
                            }
                        }
                    }
                }
                if (null != handler) {
                    handler.sendEmptyMessage(10);
                }
            }
        }
    }

    @Override
    public void addView(Button3D button) {
        if (null != button) {
            String path = null;
            if (null != resourcePaths) {
                path = resourcePaths.get(button.getImageID());
            }
            if (!TextUtils.isEmpty(path)) {
                ImageView buttonView = new ImageView(this);
                Bitmap bitmap = ARUtil.getInstance().loadBitmap(path);
                if (bitmap != null) {
                    buttonView.setImageBitmap(bitmap);
                    Size size = new Size(maxImageSize, maxImageSize);
                    if (null != environment && environment.getBookModeType() == MXRConstant.BOOK_MODE_TYPE.NEW_BOOK) {
                        size = scaleButtonSize(new Size(bitmap.getWidth(),
                                bitmap.getHeight()), button.getScale());
                    }
                    placeButtonView(button, buttonView, size);

                }
            }
        }
    }

    @Override
    public void onFinished() {
        if (null != handler)
            handler.sendEmptyMessage(1);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (firstPreviewLoad) {
                    if (previewRes.getResources() != null && !previewRes.getResources().isEmpty()) {
                        if (null != downloadPreviewButton && !"4".equals(book.getBookType())
                                && !"105".equals(book.getBookType())
                                && !"107".equals(book.getBookType())) {
                            downloadPreviewButton.setVisibility(View.VISIBLE);
                        }
                    }
                    firstPreviewLoad = false;
                } else {
                    if (null != downloadPreviewButton) {
                        downloadPreviewButton.setVisibility(View.GONE);
                    }
                }
            }
        });
    }


    @Override
    public void onDeleteClick(int position) {
        selectedCommentPosition = position;
        // The dialog field now holds this confirm dialog, so dismissDialog and onDestroy close it
        // like the others.
        dialog = DialogFactory.buildDefaultDialog(BookDetailActivity.this);
        ((MaterialDialog) dialog).getBuilder().cancelable(false).content(R.string.sure_to_delete_dynamic_comment)
                .positiveText(getResources().getString(R.string.confirm_message))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Reads the position when the user confirms, so selectedCommentPosition
                        // must not change while the dialog is open.
                        deleteComment(bookComments.get(selectedCommentPosition)
                                .getCommentID());
                    }
                }).negativeText(getResources().getString(R.string.cancel_message))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Server comment count from the detail response; it is separate from commentCount, which the
     * page changes as comments are added or removed.
     */
    public int getCommentTotal() {
        return commentTotal;
    }

    @Override
    public void onCommentClick(int position) {
        selectedCommentPosition = position;
        // Type 4 opens a reply to the tapped comment, passing its id and nickname.
        showCommentDialog(4,
                String.valueOf(bookComments.get(selectedCommentPosition)
                        .getCommentID()), bookComments.get(selectedCommentPosition)
                        .getNickname());
    }

    public void updateGuideIcon() {
        // Types "107" and "105" share one guide image, as do "103" and "5".
        if (ARUtil.getInstance().isGuideShown(this, book.getBookType())) {
            guideIcon.setVisibility(View.GONE);
        } else {
            guideIcon.setVisibility(View.VISIBLE);
            int icon = -1;
            // A page whose detail did not load has no book type; like unlisted types it keeps the
            // current image.
            switch (String.valueOf(book.getBookType())) {
                case "0":
                    icon = R.drawable.guide_book_detail_normal;
                    break;
                case "1":
                    icon = R.drawable.guide_book_detail_hand_draw;
                    break;
                case "4":
                    icon = R.drawable.guide_book_detail_color_egg;
                    break;
                case "107":
                    icon = R.drawable.guide_book_detail_glasses_safety;
                    break;
                case "105":
                    icon = R.drawable.guide_book_detail_glasses_safety;
                    break;
                case "103":
                    icon = R.drawable.guide_book_detail_rzk;
                    break;
                case "5":
                    icon = R.drawable.guide_book_detail_rzk;
                    break;
                case "106":
                    icon = R.drawable.guide_book_detail_curriculum_schedule;
                    break;
            }
            if (icon != -1) {
                guideIcon.setImageResource(icon);
            }
        }
    }

    /**
     * 从服务器分发回来的评论ID绑定
     *
     * @param list
     *            list
     */
    @Subscribe
    public void dealBookCommentBind(BusBookCommentBind list) {
        // Gives locally created comments their server id once uploaded: each cached comment is
        // matched to a bind by client UUID and stops being a cache entry.
        ArrayList<BookCommentBind> bookCommentContentList = list.getBookCommentBindList();
        for (BookComment temp : bookComments) {
            if (temp.isCache()) {
                for (BookCommentBind bind : bookCommentContentList) {
                    if (bind.getBCClientId().equals(temp.getClientUuid())) {
                        temp.setCommentID(bind.getBCId());
                        temp.setCache(false);
                        break;
                    }
                }
            }
        }
    }


    /**
     * 接收评论实体快速显示在页面中
     *
     * @param comment
     *            comment
     */
    @Subscribe
    public void dealBookCommentContent(BookComment comment) {
        // Only comments posted from this page are handled. The comment is put at the top, a star
        // rating updates the user's grade, and the count and header views change. A comment not
        // yet on the server is queued as operation 14 at position 0.
        if ("BookDetailActivity".equals(comment.getFromWhere())) {
            if (null != messageDialog && messageDialog.isVisible()) {
                messageDialog.editText.setText("");
                messageDialog.dismiss();
                messageDialog = null;
            }
            bookComments.add(0, comment);
            if (comment.getStarNum() > 0) {
                hasUserGrade = true;
                userStarCount = comment.getStarNum();
            }
            if (commentAdapter != null) {
                commentAdapter.notifyDataSetChanged();
            }
            commentCount = commentCount + 1;
            wonderfulCommentView.setText(getString(R.string.wonderful_comment, commentCount));
            if (commentCount >= 3) {
                lookMoreView.setVisibility(View.VISIBLE);
            } else {
                lookMoreView.setVisibility(View.GONE);
            }
            if (commentCount == 0) {
                noCommentView.setVisibility(View.VISIBLE);
            } else {
                noCommentView.setVisibility(View.GONE);
            }
            if (comment.isCache()) {
                selectedCommentPosition = 0;
                recordCommentOperation(14);
            }
        }
    }

    /**
     * 接收评论实体快速显示在页面中
     *
     * @param comment
     *            comment
     */
    @Subscribe
    public void dealUserCommentContent(UserCommentContent comment) {
        // Puts the reply at the top of every comment with the same id and raises its reply count.
        // A reply not yet on the server is queued with operation type 16.
        if ("BookDetailActivity".equals(comment.getFromWhere())) {
            if (null != messageDialog && messageDialog.isVisible()) {
                messageDialog.editText.setText("");
                messageDialog.dismiss();
                messageDialog = null;
            }
            Iterator<BookComment> it = bookComments.iterator();
            while (it.hasNext()) {
                BookComment temp = it.next();
                if (temp.getCommentID() == comment.getCommentID()) {
                    ArrayList<UserCommentContent> comments = temp.getCommentReplyList();
                    if (null != comments) {
                        comments.add(0, comment);
                    } else {
                        comments = new ArrayList<>();
                        comments.add(comment);
                    }
                    temp.setCommentCount(temp.getCommentCount() + 1);
                    temp.setCommentReplyList(comments);
                }
            }
            if (commentAdapter != null) {
                commentAdapter.notifyDataSetChanged();
            }
            if (comment.isCache()) {
                queueReplyOperation(16, comment);
            }
        }
    }

    public String getInstructionVideoUrl() {
        // Unlisted or missing book types return an empty URL; types "105" and "107" share one
        // video.
        String url = "";
        switch (String.valueOf(book.getBookType())) {
            case "0":
                url = URLS.host("http://video.example") + "/book/instruction/\u70b9\u8bfb\u4e66.mp4";
                break;
            case "106":
                url = URLS.host("http://video.example") + "/book/instruction/4D\u8bfe\u7a0b\u8868.mp4";
                break;
            case "4":
                url = URLS.host("http://video.example") + "/book/instruction/4D\u5f69\u86cb.mp4";
                break;
            case "103":
                url = URLS.host("http://video.example") + "/book/instruction/4D\u8ba4\u77e5\u5361.mp4";
                break;
            case "5":
                url = URLS.host("http://video.example") + "/book/instruction/4D\u8ba4\u77e5\u5361B.mp4";
                break;
            case "1":
                url = URLS.host("http://video.example") + "/book/instruction/\u7ed8\u672c.mp4";
                break;
            case "105":
            case "107":
                url = URLS.host("http://video.example") + "/book/instruction/4D\u9b54\u955c.mp4";
                break;
            default:
                break;
        }
        return url;
    }

    @Override
    public void finish() {
        stopAudio(true);
        if (returnWithGuid) {
            Intent intent = new Intent();
            intent.putExtra("BookGUID", bookGuid);
            setResult(RESULT_OK, intent);
        } else {
            setResult(1000);
        }
        super.finish();
    }

    @Override
    public Model3D getModel3D() {
        // This page has no 3D scene, so the model query returns null, the hide callbacks do
        // nothing and isShowModel reports false.
        return null;
    }

    @Override
    public void hideImage(Image2D model) {
    }

    @Override
    public void hideModel(BaseModel model) {
    }

    @Override
    public void hideVideo(Video2D video) {
    }

    @Override
    public void hideWebsite(Website website) {
    }

    @Override
    public boolean isShowModel() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 12 with OK: callback type 1 removes the opened comment, 2 puts a new reply at
        // the top, 3 removes replies with the returned id. Request 13 takes the grade back from
        // the comments page. Result code 1 for request 12 copies the praise state from the
        // returned comment.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 12:
                    switch (data.getIntExtra("callback_type", 0)) {
                        case 1:
                            bookComments.remove(selectedCommentPosition);
                            if (commentAdapter != null) {
                                commentAdapter.notifyDataSetChanged();
                            }
                            break;
                        case 2:
                            UserCommentContent comment = data.getParcelableExtra("userComment");
                            if (null != comment) {
                                bookComments.get(selectedCommentPosition)
                                        .getCommentReplyList().add(0, comment);
                            }
                            if (commentAdapter != null) {
                                commentAdapter.notifyDataSetChanged();
                            }
                            break;
                        case 3:
                            int replyId = data.getIntExtra("replyID", 0);
                            Iterator<UserCommentContent> it = bookComments.get(selectedCommentPosition)
                                    .getCommentReplyList().iterator();
                            while (it.hasNext()) {
                                UserCommentContent comment2 = it.next();
                                if (replyId == comment2.getReplayID()) {
                                    it.remove();
                                }
                            }
                            if (commentAdapter != null) {
                                commentAdapter.notifyDataSetChanged();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 13:
                    hasUserGrade = data.getBooleanExtra("isGrade", false);
                    userStarCount = data.getIntExtra("gradeStar", 0);
                    break;

                default:
                    break;
            }
        } else if (resultCode == 1) {
            switch (requestCode) {
                case 12:
                    BookComment comment1 = data.getParcelableExtra("bookComment");
                    bookComments.get(selectedCommentPosition).setZanCount(comment1.getZanCount());
                    bookComments.get(selectedCommentPosition).setZan(comment1.isZan());
                    if (commentAdapter != null) {
                        commentAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // One 800 ms debounce for all page taps, shared with the preview buttons.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.tv_look_more://所有评论
                EventTracker.getInstance(BookDetailActivity.this).trackBookAllComments();
                if (!AppUtil.getInstance().isLoggedIn(BookDetailActivity.this)) {
                    AppUtil.getInstance().showLoginPrompt(BookDetailActivity.this);
                } else {
                    Intent intent = new Intent(BookDetailActivity.this, BookCommentActivity.class);
                    intent.putParcelableArrayListExtra("list", (ArrayList) bookComments);
                    intent.putExtra("BookGUID", bookGuid);
                    intent.putExtra("pageIndex", defaultPageIndex);
                    intent.putExtra("pageSize", defaultPageSize);
                    intent.putExtra("count", commentCount);
                    intent.putExtra("isGrade", hasUserGrade);
                    intent.putExtra("gradeStar", userStarCount);
                    startActivityForResult(intent, 13);
                }
                break;
            case R.id.iv_question:
                NetworkInfo activeNetwork = ServiceHub.getInstance().getActiveNetwork(BookDetailActivity.this);
                if (null == activeNetwork) {
                    showToastDialog(getString(R.string.network_error));
                    return;
                }
                if (!AppUtil.getInstance().isLoggedIn(BookDetailActivity.this)) {
                    AppUtil.getInstance()
                            .showLoginPrompt(BookDetailActivity.this);
                } else {
                    Intent intent = new Intent(BookDetailActivity.this, ExamActivity.class);
                    intent.putExtra("qaId", book.getQaId());
                    startActivity(intent);
                }
                break;
            case R.id.iv_book_cover1:
                showCoverDialog();
                break;
            case R.id.tv_book_name:
                if (titleTruncated) {
                    showTitleTemporarily();
                }
                break;
            case R.id.tv_publisher:
                EventTracker.getInstance(BookDetailActivity.this).trackShowPublisherDetailInfo();
                if (book.isNeedShowPublisherInfo() == 1) {
                    loadPublisherInfo(bookGuid);
                }
                break;
            case R.id.tv_book_contents:
            case R.id.tv_book_contents_arrow:
                if (descExpanded) {
                    showDescToggle(R.drawable.arrow_gray_up, R.string.pick_up);
                    descView.setMaxLines(Integer.MAX_VALUE);
                    descExpanded = false;
                } else {
                    showDescToggle(R.drawable.arrow_gray_down, R.string.expand_message);
                    descView.setMaxLines(3);
                    descExpanded = true;
                }
                break;

            case R.id.btn_download_preview:
                EventTracker.getInstance(BookDetailActivity.this).trackProbationClick();
                // Starts the preview resource download: the byte counter and ring restart at 0,
                // the others URL and each resource are queued with their known sizes, and the
                // spinner replaces the button until onFinished.
                if (null != downloadTaskManager) {
                    downloadTaskManager.resetDownloadedBytes();
                    downloadingProgress.setProgress(0);
                    BookInfoStore bookInfoStore = new BookInfoStore();
                    HashMap<String, Long> fileMap = bookInfoStore.getFileSizes(BookDetailActivity.this, bookGuid);
                    if (!TextUtils.isEmpty(previewRes.getOthersURL())) {
                        DownloadItem item2 = new DownloadItem();
                        item2.setGuid(bookGuid);
                        item2.setUrl(previewRes.getOthersURL());
                        item2.setSavePath(AppUtil.getInstance()
                                .getDataPreviewFilePath(
                                        previewRes.getOthersURL(), bookGuid));
                        item2.setExtraInfo(book.getCreateDate());
                        item2.setSize(fileMap.get(item2.getUrl()));
                        downloadTaskManager.addItem(item2);
                    }
                    List<String> resources = previewRes.getResources();
                    if (resources != null && resources.size() > 0) {
                        for (int i = 0; i < resources.size(); i++) {
                            DownloadItem item = new DownloadItem();
                            item.setGuid(bookGuid);
                            item.setUrl(resources.get(i));
                            item.setSavePath(AppUtil.getInstance()
                                    .getDataPreviewFilePath(resources.get(i),
                                            bookGuid));
                            item.setExtraInfo(book.getCreateDate());
                            item.setSize(fileMap.get(item.getUrl()));
                            downloadTaskManager.addItem(item);
                        }
                    }
                    downloadTaskManager.start(true);
                    loadingView.setVisibility(View.VISIBLE);
                    downloadPreviewButton.setVisibility(View.GONE);
                }
                break;

            case R.id.tv_join_talk:
                EventTracker.getInstance(BookDetailActivity.this).trackGuideToTopic();
                Intent intent = new Intent(BookDetailActivity.this, TopicPageActivity.class);
                intent.putExtra("topicName", topic.getName());
                intent.putExtra("topicId", topic.getId());
                startActivity(intent);
                break;

            case R.id.tv_edit_comment:
                EventTracker.getInstance(BookDetailActivity.this).trackBookComment();
                if (!AppUtil.getInstance().isLoggedIn(BookDetailActivity.this)) {
                    AppUtil.getInstance().showLoginPrompt(BookDetailActivity.this);
                } else {
                    showEditComment(3);
                }
                break;

            case R.id.iv_share:
                releasePreviewEffects();
                shareBook();
                break;

            case R.id.iv_video:
                Intent intent2 = new Intent(BookDetailActivity.this, OnlineVideoActivity.class);
                intent2.putExtra("videoUrl", getInstructionVideoUrl());
                startActivity(intent2);
                overridePendingTransition(0, 0);
                break;

            case R.id.btn_collect:
                // collect
                if (book.getBookSize() != 0) {
                    NetworkInfo networkInfo = ServiceHub.getInstance().getActiveNetwork(BookDetailActivity.this);
                    if (null == networkInfo) {
                        showToastDialog(getString(R.string.network_error));
                        return;
                    }
                    if (collectState == 1) {
                        removeFromShelf();
                    } else {
                        showPurchaseLoading();
                        EventTracker.getInstance(BookDetailActivity.this).trackCollectBook();
                        // The local collect happens only after the server accepts; on error only
                        // the loading dialog closes.
                        CollectRequests.addCollect(BookDetailActivity.this, book.getGUID(), new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                collectBook();
                                dismissPurchaseLoading();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dismissPurchaseLoading();
                            }
                        });
                    }
                }
                break;

            case R.id.btn_buy:
                EventTracker.getInstance(BookDetailActivity.this).trackGoBuyEntityBook();
                releasePreviewEffects();
                NetworkInfo activeNetwork2 = ServiceHub.getInstance().getActiveNetwork(BookDetailActivity.this);
                if (!TextUtils.isEmpty(book.getBookMailUrl())) {
                    if (activeNetwork2 != null) {
                        showPhysicalBookDialog();
                    } else {
                        dialog = AppUtil.getInstance()
                                .showToastDialog(BookDetailActivity.this,
                                        getString(R.string.network_poor));
                    }
                } else {
                    buyButton.setVisibility(View.GONE);
                    needBookView.setVisibility(View.INVISIBLE);
                }
                break;

            case R.id.pb_download: //start download
                // The flag is set even when the size is 0, so later download callbacks for this
                // book still run their shelf steps.
                bookDownloadRequested = true;
                if (book.getBookSize() != 0) {
                    collectTask = new BookDownloadHandler(BookDetailActivity.this, book);
                    collectTask.handleLoadState(downloadSourceType);
                }
                break;

            case R.id.tv_bg:
                bgMask.setVisibility(View.GONE);
                if (fullBookNameView.getVisibility() == View.VISIBLE) {
                    fullBookNameView.setVisibility(hiddenVisibility);
                }
                break;
            case R.id.iv_guide:
                guideIcon.setVisibility(View.GONE);
                ARUtil.getInstance().markGuideShown(this, book.getBookType());
                break;

            case R.id.btn_cancel:
                dismissDialog();
                break;
            case R.id.tv_load_failed:
                loadFailedClickCount++;
                // Example: taps 1 to 6 reload; the 7th and later show the change-network dialog.
                if (loadFailedClickCount > 6) {
                    dialog = DialogFactory.buildConfirmDialog(BookDetailActivity.this);
                    ((MaterialDialog) dialog).getBuilder()
                            .content(getResources().getString(R.string.change_net_try))
                            .positiveText(getResources().getString(R.string.ok)).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    loadBookPage();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the bus is registered before any request, intent arguments come before
        // initManagers reads bookGuid, and views are bound before loadBookPage uses them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail_layout);
        AppBus.getInstance().register(this);
        loadIntentArgs();
        initManagers();
        bindViews();
        setListeners();
        loadBookPage();
    }

    @Override
    protected void onDestroy() {
        // Listeners are removed before the handler is nulled, and the handler's queue is cleared,
        // so late callbacks and messages find nothing to update.
        if (null != collectTask) {
            collectTask.setActivity((FragmentActivity) null);
        }

        AppBus.getInstance().unregister(this);
        DownloadManager2.getInstance(BookDetailActivity.this).removeDownloadListener(toString());
        StubListRegistry.getInstance().unregister(toString());
        BookListRegistry.getInstance().unregister(toString());
        if (null != book && "105".equals(book.getBookType())) {
            ExperienceAutoOpener.getInstance().unregisterListener();
        }
        hideFaceRecord(false);
        if (null != faceRecordView) {
            faceRecordView.release();
        }
        if (null != downloadTaskManager) {
            downloadTaskManager.release();
        }
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;

        }
        dismissDialog();
        // The preview bitmap is recycled here because it was decoded by this page.
        if (null != previewBitmap) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        baseSize = null;
        super.onDestroy();
    }

    @Override
    public void onDetailFailed(VolleyError error) {
        Toast.makeText(this, getString(R.string.get_book_detail_fail), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDetailSuccess(Book book) {
        // The fetched detail replaces the matching recommendation in place under the lock, and the
        // download then starts with the full record. The parameter hides the book field here.
        if (null != book) {
            StoreBook recommendBook2 = BookConverter.toStoreBook(book);
            synchronized (recommendLock) {
                for (int i = 0; i < recommendBooks.size(); i++) {
                    StoreBook temp = recommendBooks.get(i);
                    if (book.getGUID().equals(temp.getGUID())) {
                        recommendBooks.remove(i);
                        recommendBooks.add(i, recommendBook2);
                        break;
                    }
                }
            }
            recommendDownloadTask = new BookDownloadHandler(BookDetailActivity.this, recommendBook2);
            recommendDownloadTask.handleLoadState(3);
        }
    }

    @Override
    public void onDownLoading(LoadInfor infor) {
        if (null != infor && null != book && !TextUtils.isEmpty(bookGuid) && infor.getBookGUID().equals(bookGuid)) {
            // Capped at 99.9 so that 100 is only reached through onDownloadSuccessful. For
            // example, 9.5 MB of 10 MB gives 95; the percent is stored in the database and on the
            // book, and message 1003 redraws the button.
            long currentSize = CacheManager.getInstance().getProgress(bookGuid);
            if (currentSize > infor.getBookSize()) {
                currentSize = infor.getBookSize();
            }
            if (0 != currentSize) {
                float current = currentSize * 100f / infor.getBookSize();
                if (current > 99.9f) {
                    current = 99.9f;
                }
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(BookDetailActivity.this);
                databaseHelper.updateDownloadPercent(bookGuid, current);
                book.setDownloadPercent(current);
                book.setLoadState(2);
                if (null != handler) {
                    handler.sendEmptyMessage(1003);
                }
            }
        }

        if (recommendDownloading && null != recommendBooks && null != infor) {
            // Progress for a recommended book updates its entry and redraws the slots; ticks with
            // no cached bytes yet are ignored.
            long currentSize = CacheManager.getInstance().getProgress(infor.getBookGUID());
            if (currentSize > infor.getBookSize()) {
                currentSize = infor.getBookSize();
            }
            if (0 == currentSize) {
                return;
            }
            float current = currentSize * 100f / infor.getBookSize();
            if (current > 99.9f) {
                current = 99.9f;
            }
            for (StoreBook recommendBook : recommendBooks) {
                if (recommendBook.getGUID().equals(infor.getBookGUID())) {
                    recommendBook.setDownloadPercent(current);
                    recommendBook.setLoadState(2);
                    break;
                }
            }
            if (null != handler) {
                handler.sendEmptyMessage(10);
            }
        }
    }

    @Override
    public void onDownloadSuccessful(LoadInfor infor) {
        // A null info or a null book is also handled as this book's success; message 9 is sent
        // only when the user asked for the download.
        if (null == infor || null == book || infor.getBookGUID().equals(bookGuid)) {
            bookState = MXRConstant.BOOK_STATE_TYPE.DOWNLOADED;
            if (null != book) {
                book.setLoadState(3);
            }
            if (null != handler && bookDownloadRequested) {
                handler.sendEmptyMessage(9);
            }
        }

        if (recommendDownloading && null != infor && null != recommendBooks) {
            for (StoreBook recommendBook : recommendBooks) {
                if (recommendBook.getGUID().equals(infor.getBookGUID())) {
                    recommendBook.setDownloadPercent(100f);
                    recommendBook.setLoadState(3);
                    break;
                }
            }
            if (null != handler) {
                handler.sendEmptyMessage(10);
            }
        }
    }

    @Override
    public void onLabelItemClick(View view) {
        // Has its own debounce time, so label taps are not blocked by other page taps.
        if (System.currentTimeMillis() - lastLabelClickTime < 800) {
            return;
        }
        lastLabelClickTime = System.currentTimeMillis();
        EventTracker.getInstance(BookDetailActivity.this).trackBookTag();
        Intent intent = new Intent(BookDetailActivity.this, LabelBooksActivity.class);
        intent.putExtra("tagID", ((BookLabel) view.getTag()).getBookLabelId());
        intent.putExtra("tagName", ((BookLabel) view.getTag()).getBookLabelName());
        startActivity(intent);
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Buttons belong to the page shown, so all of them are removed on every page change. The
        // preview page's tracked event runs again when it is selected, and the dots follow only
        // when there are several pages.
        if (null != defaultParent) {
            defaultParent.removeAllViews();
        }
        if (position == previewPageIndex
                && environment != null && eventMap != null) {
            ARUtil.getInstance().executeEventActions(this, "DE_EVENT_TRACKED+" + environment.getPreviewPageImageID(),
                    eventMap);
        }
        if (previewViews != null && previewViews.size() > 1) {
            updatePageIndicator(position);
        }
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onStart() {
        // stopped tracks visibility; onStop also releases tracked events and audio.
        stopped = false;
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        releasePreviewEffects();
    }


    @Override
    public void onUpdateQueueView() {
        // Removing pending 9 messages before sending one keeps a burst of queue updates down to
        // one redraw.
        refreshBookState();
        if (null != handler && bookDownloadRequested) {
            handler.removeMessages(9);
            handler.sendEmptyMessage(9);
        }
        if (recommendDownloading) {
            syncRecommendState(true);
            if (null != handler) {
                handler.sendEmptyMessage(10);
            }
        }
    }

    @Override
    public void pauseAudio() {
        // Pauses only a playing player; restartAudio resumes it.
        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }


    @Override
    public void playAudio(Audio audio) {
        // Segment times are set before playAudioFile reads them; a null resourcePaths map, when no
        // config was parsed, is not checked here.
        String path = resourcePaths.get(audio.getAudioID());
        // The segment bounds are set before playAudioFile so that seekMediaPlayer and hasAudioSegment
        // see this clip's values.
        audioStartTime = audio.getStartTime();
        audioEndTime = audio.getEndTime();
        playAudioFile(path);
    }

    /**
     * 刷新评论列表
     *
     * @param list
     *            list
     */
    @Subscribe
    public void refreshCommentList(BusBookComment list) {
        // Replaces the list with the bus copy; unlike loadCommentList, the count here is the list
        // size.
        bookComments.clear();
        if (null != list) {
            bookComments.addAll(list.getBookCommentList());
            commentCount = list.getBookCommentList().size();
            wonderfulCommentView.setText(getString(R.string.wonderful_comment, commentCount));
            if (commentCount >= 3) {
                lookMoreView.setVisibility(View.VISIBLE);
            } else {
                lookMoreView.setVisibility(View.GONE);
            }
            if (commentCount == 0) {
                noCommentView.setVisibility(View.VISIBLE);
            } else {
                noCommentView.setVisibility(View.GONE);
            }
        }
        if (commentAdapter != null) {
            commentAdapter.notifyDataSetChanged();
        } else {
            commentAdapter = new CommentListAdapter(BookDetailActivity.this, bookComments);
            commentListView.setAdapter(commentAdapter);
            commentAdapter.setActionListener(BookDetailActivity.this);
        }
    }

    /**
     * 刷新用户登陆状况
     *
     * @param userLogin
     *            userLogin
     */
    @Subscribe
    public void refreshUserLogin(BusLogin userLogin) {
        // A login reloads the whole page, including comments, so user-specific visibility and
        // praise flags refresh.
        loadBookPage();
    }

    @Override
    public void restartAudio() {
        if (null != mediaPlayer) {
            mediaPlayer.start();
            startAudioIconAnimation();
        }
    }


    @Override
    public void showImage(Image2D model) {
        dismissDialog();
        // Opens the image by its resolved local path.
        dialog = new ImageShowDialog2(BookDetailActivity.this, resourcePaths.get(model.getImageID()));
        dialog.show();
    }


    @Override
    public void showModel(BaseModel model) {
        dismissDialog();
        String modelID = model.getModelID();
        String realPath = resourcePaths.get(modelID);
        if (!TextUtils.isEmpty(realPath) && !TextUtils.isEmpty(bookGuid)) {
            String modelType = "";
            int fileType;
            String description = "";
            if (model instanceof Model3D) {
                int index = realPath.indexOf(bookGuid);
                if (index >= 0) {
                    realPath = realPath.substring(index);
                }
                fileType = ((Model3D) model).getResStoreType();
                String path2 = ((Model3D) model).getResStorePath();
                if (fileType == 2) {
                    int index2 = realPath.indexOf("dataPreview");
                    if (index2 >= 0) {
                        realPath = realPath.substring(0, index2 + "dataPreview".length());
                    }
                    realPath = realPath + File.separator + path2 + "_0";
                }
            } else if (model instanceof CommonModel3D) {
                int index = realPath.indexOf(modelID);
                if (index >= 0) {
                    realPath = realPath.substring(0, index) + modelID;
                }
                description = ((CommonModel3D) model).getCaption();
                if ("1".equals(((CommonModel3D) model)
                        .getExhibitionStyle())) {
                    modelType = "1";
                } else {
                    modelType = "0";
                }
                fileType = ((CommonModel3D) model).getResStoreType();
                String path2 = ((CommonModel3D) model).getResStorePath();
                if (fileType == 2) {
                    int index2 = realPath.indexOf("dataPreview");
                    if (index2 >= 0) {
                        realPath = realPath.substring(0, index2 + "dataPreview".length());
                    }
                    realPath = realPath + File.separator + path2 + "_2";
                }
            } else {
                fileType = 1;
            }
            Intent intent = new Intent();
            intent.setClass(BookDetailActivity.this, ModelViewActivity.class);
            intent.putExtra("modelPath", realPath);
            intent.putExtra("modelFileType", fileType);
            intent.putExtra("bookName", book.getBookName());
            intent.putExtra("modeltype", modelType);
            intent.putExtra("caption", description);
            startActivity(intent);
        }

    }


    @Override
    public void showVideo(Video2D video) {
        // Plays only the video segment between the Video2D's start and end times.
        showVideoDialog(resourcePaths.get(video.getVideoID()),
                video.getStartTime(), video.getEndTime());
    }

    @Override
    public void showWebsite(Website website) {
        String url = website.getLink();
        if (!TextUtils.isEmpty(url)) {
            showWebsiteUrl(url);
        }
    }

    @Override
    public void stopAudio(boolean isReset) {
        // Resets the icon and timer, then releases the player so the next playAudioFile creates a
        // new one.
        resetAudioIcon();
        cancelAudioTimer();
        if (null != mediaPlayer) {
            // Pause, stop and release always go together, and the field is nulled so that
            // playAudioFile rebuilds the player on its next use.
            mediaPlayer.pause();
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Holds the activity through a SoftReference so queued messages do not keep the activity
     * strongly reachable; a message arriving after the activity is gone is dropped.
     */
    private static class MainHandler extends Handler {
        private SoftReference<Activity> activityRef = null;

        public MainHandler(Activity activity) {
            this.activityRef = new SoftReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityRef.get() != null) {
                ((BookDetailActivity) activityRef.get())
                        .handleUiMessage(msg);
            }

        }
    }
}
