/*
 * Lets a signed-in user edit a locally built book's name, author, description, cover image,
 * preview page and tags, and then pay coins to queue it for upload. onCreate takes the Book from
 * the launching intent and reads the book's local JSON config into bookInfo. It then asks the
 * server for the price, tag list and whether the book already exists, and copies the config into
 * the views. Text watchers enforce length and character limits, and each accepted change redraws a
 * BookCoverDrawable preview. Network replies reach the UI as UploadHandler messages that fill the
 * tag grid and the coin hint. An upload runs checkNetworkAndPay, confirmUploadContinue,
 * validateAndUpload, the two config writers and then submitUploadCoin, which hands the book to
 * UploadService once the server accepts the payment.
 */
package com.syviria.dreambook.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.TagGridAdapter3;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.DIYBookInfo;
import com.syviria.dreambook.model.TagItem;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookJsonStore;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.cache.UploadService;
import com.syviria.dreambook.util.cache.UploadSession;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.HotPointDao;
import com.syviria.dreambook.util.download.CacheManager;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.view.dialog.WebsiteViewDialog;
import com.syviria.dreambook.view.widget.BookCoverDrawable;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on its own views and item clicks on the tag grid. It keeps the edited metadata in
 * fields shared by the watchers, the result handler and the save methods.
 */
public class DIYUploadActivity extends ToolbarActivity implements OnClickListener, OnItemClickListener {

	private EditText bookNameEdit,authorNameEdit,briefEdit;//书名输入框，作者输入框，书的简介输入框
	private TextView page_number,coinView,change_cover,tryCoverText,textLengthText,protocolText;//第多少页试读标识，mxb余额提示，修改封面，修改试读页，简介字数，上传协议
	/**
	 * coverPath is the absolute path of the cover in use. newCoverPath is set only by
	 * newCoverImagePath() and is read back in onActivityResult once the camera or gallery returns.
	 * previewPath is the image shown as the preview page.
	 */
	private String coverPath,previewPath,briefTxt,userName, newCoverPath, bookDir;
	/**
	 * bookPrice and bookIsExists stay 0 until requestBookDetail gets a reply. A bookIsExists of 1
	 * locks the book name and changes how the preview flag is saved. mxbBalance starts from the
	 * HotPointDao cache and is replaced by each balance reply.
	 */
	private int bookPrice,coverSizePx,userId,mxbBalance,bookIsExists=0;
    /**
     * Both are kept as strings. pageNumber is only displayed. pageIndex is passed to
     * ChangeTryPageActivity and later parsed in saveUploadConfig to name the preview image.
     */
    private String pageNumber, pageIndex;

    private ImageView coverImage,tryImage,screen_background;
	private Button deleteBookName,deleteAuthorName,uploadBtn,btn_cancel,btn_camera_get,btn_gallery_get;//删除书名，删除作者输入框，上传文件
	private GridView tagGrid;
	private BookCoverDrawable coverDrawable;
	private ArrayList<TagItem> tagList, selectItems;//标签列表，当前选中的tag列表
	private TagGridAdapter3 mTagAdapter;//标签列表适配器
	private Book book;
	private DIYBookInfo bookInfo;

	/**
	 * The author limit applies to names that AppUtil.isAlphanumeric rejects. Names it accepts are
	 * limited to 7 characters by literals in onActivityResult, fillBookInfo and the author
	 * watcher.
	 */
	private final int MAX_BOOK_NAME_LEN = 8;
	private final int MAX_AUTHOR_NAME_LEN = 4;
	private final int MAX_TXT_LEN = 300;

	/**
	 * These are the only `what` values that handleResultMessage acts on; any other value is
	 * ignored.
	 */
	private static final int MSG_WHAT_UPDATE_TAGS = 8;
	private static final int MSG_WHAT_MX_B_IS_UPDATED = 3;
	/**
	 * The request codes in use are 4 for the camera, 5 for the gallery, 6 for the preview-page
	 * chooser, 2 for login and 7 for recharge. onActivityResult switches on all five.
	 */
	private static final int CAPTURE_PHOTO_HANDLER = 0x04;
	private static final int DIY_UPLOAD_CODE = 7;// DIY投稿

	private View pickerLayout, bookNameBackground;
	private TextView bookNameInputText, estimate;
	/**
	 * This is set from the preview chooser's result and then stored through
	 * ARUtil.saveAlterPreviewPage. saveBookInfoToConfig reads the stored flag back to decide
	 * whether the preview path goes into the config.
	 */
	private boolean isAlterPreview;
	/**
	 * These are measured once in loadBookInfo. They feed both the size shown in the estimate text
	 * and the size segment of the detail request URL.
	 */
	private double bookDirSize, coverSize, previewSize;
	private TextView completeInfoText;

	/**
	 * Holds the activity only weakly, so a message still queued after the activity has gone is
	 * dropped instead of keeping it alive.
	 */
	private static class UploadHandler extends Handler {
		private final WeakReference<DIYUploadActivity> activityRef;

		public UploadHandler(DIYUploadActivity activity) {
			activityRef = new WeakReference<DIYUploadActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The activity reference is read twice. Both reads run on the handler's thread between
			// lifecycle callbacks.
			if (activityRef.get() != null && msg != null) {
				activityRef.get().handleResultMessage(msg);
			}
		}
	}

	/**
	 * Bound to the looper of the thread that creates the activity. onDestroy clears its queue.
	 */
	private UploadHandler uiHandler = new UploadHandler(DIYUploadActivity.this);
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Besides RESULT_OK, a result code of 1 is also accepted as success. A cancel from any
		// request re-runs checkLogin, so backing out of the login screen brings the login prompt
		// back.
		if (resultCode == RESULT_OK || resultCode == 1) {
			switch (requestCode) {
			// The camera was told to write to newCoverPath. So the old cover file is deleted, and
			// the config's page-0 marker and the drawable are pointed at the new file.
			case CAPTURE_PHOTO_HANDLER:
				// The old file is deleted before coverPath is overwritten, because coverPath is
				// the only reference to it.
				FileUtils.deleteFilePath(coverPath);
				BookJsonStore.getInstance().replacePageMarker(bookDir + MXRConstant.MARKER_CONFIG_PATH, newCoverPath, 0);
				coverPath = newCoverPath;
				coverDrawable.reloadCover(newCoverPath);
				coverDrawable.invalidateSelf();
				coverImage.setImageDrawable(coverDrawable);
				break;

			// Gallery pick: the chosen image is resolved to a file path and copied to a fresh
			// timestamped path. After that the steps match the camera case. If the path can't be
			// resolved, the method shows a toast and returns before calling super.
			case 5:
				if (data != null) {
					String imagePath = ARUtil.getInstance().getRealPathFromUri(this, data.getData());
					if (TextUtils.isEmpty(imagePath)) {
						Toast.makeText(this, getString(R.string.resource_path_not_found), Toast.LENGTH_SHORT).show();
						return;
					}
					FileUtils.deleteFilePath(coverPath);
					// newCoverImagePath() both returns the target path and stores it in
					// newCoverPath, which the next two lines read.
					ARUtil.getInstance().copyFile(imagePath, newCoverImagePath());
					BookJsonStore.getInstance().replacePageMarker(bookDir + MXRConstant.MARKER_CONFIG_PATH, newCoverPath, 0);
					coverPath = newCoverPath;
					coverDrawable.reloadCover(newCoverPath);
					coverDrawable.invalidateSelf();
					coverImage.setImageDrawable(coverDrawable);
				}
				break;

			// Returning from login: the user fields are re-read from the database and the balance
			// is fetched again. The author field is seeded with the user name, truncated to 4
			// characters if isAlphanumeric rejects it, or to 7 if it accepts it. For example, an
			// accepted 10-character name keeps its first 7 characters.
			case 2:
				// 重新获取用户名、用户id、用户米箱余额
				userName = DatabaseHelper.getInstance(this).findLoginUserName();
				userId = DatabaseHelper.getInstance(this).findLoginUserId();
				requestMxbBalance();
				// 封面
				if (!AppUtil.getInstance().isAlphanumeric(userName)) {
					if (userName.length() > MAX_AUTHOR_NAME_LEN) {
						coverDrawable.setAuthor(userName.substring(0, MAX_AUTHOR_NAME_LEN));
						authorNameEdit.setText(userName.substring(0, MAX_AUTHOR_NAME_LEN));
					} else {
						coverDrawable.setAuthor(userName);
						authorNameEdit.setText(userName);
					}
				} else {
					if (userName.length() > 7) {
						coverDrawable.setAuthor(userName.substring(0, 7));
						authorNameEdit.setText(userName.substring(0, 7));
					} else {
						coverDrawable.setAuthor(userName);
						authorNameEdit.setText(userName);
					}
				}
				coverDrawable.invalidateSelf();
				break;

			// Returning from recharge only refreshes the balance. The coin hint is redrawn when
			// the reply arrives.
			case DIY_UPLOAD_CODE:
				requestMxbBalance();
				break;

            // Preview-page chooser result. pageNumber and pageIndex default to "0" when the extras
            // are missing.
            case 6:
                if (data != null) {
                    String imageURL = data.getStringExtra("imageURL");
                    pageNumber = String.valueOf(data.getIntExtra("pageNumber", 0));
                    pageIndex = String.valueOf(data.getIntExtra("pageIndex", 0));
                    isAlterPreview = data.getBooleanExtra("isAlterPreview", false);
                    // For a new book the flag is stored as received. For an existing book it is
                    // stored only when it is true, so a false result leaves the earlier stored
                    // value in place. Any other bookIsExists value stores nothing.
                    if (bookIsExists == 0) {
                        ARUtil.getInstance().saveAlterPreviewPage(this, isAlterPreview);
                    } else if (isAlterPreview && bookIsExists == 1) {
                        if (isAlterPreview) {
                            ARUtil.getInstance().saveAlterPreviewPage(this, true);
                        }
                    }
                    previewPath = imageURL;
                    if (!TextUtils.isEmpty(imageURL)) {
                        tryImage.setImageBitmap(ARUtil.getInstance().roundBitmap(ARUtil.getInstance().loadBitmapRgb(imageURL), coverSizePx));
                    }
                    page_number.setText(getString(R.string.page_index, pageNumber));
                }
                break;
			}
		} else if (resultCode == RESULT_CANCELED) {
			checkLogin();
		}
		// Runs for every result, including the early return path's siblings, except the
		// unresolved-gallery case, which returns above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The edits are written to the database and the local config before leaving, so a back
		// press keeps the edits. The toolbar's navigation button does the same.
		syncBookToDb();
		saveBookInfoToConfig();
		finish();
	}

	/**
	 * 实例化控件
	 */
	private void initViews() {
		toolbar.setNavigationOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				syncBookToDb();
				saveBookInfoToConfig();
				finish();
			}
		});

		coinView = (TextView) findViewById(R.id.tv_need_coin);
		bookNameEdit = (EditText) findViewById(R.id.et_myBook_name);
		authorNameEdit = (EditText) findViewById(R.id.et_author_name);
		coverImage = (ImageView) findViewById(R.id.iv_book_cover);
		change_cover = (TextView) findViewById(R.id.btn_change_cover);
		tryImage = (ImageView) findViewById(R.id.iv_book_try);
		tryCoverText = (TextView) findViewById(R.id.btn_try_cover);
		briefEdit = (EditText) findViewById(R.id.et_book_brief);
		textLengthText = (TextView) findViewById(R.id.tv_text_length);
		uploadBtn = (Button) findViewById(R.id.btn_upload);
		protocolText = (TextView) findViewById(R.id.tv_upload_protocol);
		deleteBookName = (Button) findViewById(R.id.btn_delete_bookname);
		deleteAuthorName = (Button) findViewById(R.id.btn_delete_author);
		tagGrid = (GridView) findViewById(R.id.gv_book_tag);
		screen_background = (ImageView) findViewById(R.id.iv_screen_background);
		pickerLayout = findViewById(R.id.ll_parent_avatar);
		btn_camera_get = (Button) findViewById(R.id.btn_camera_get);
		btn_gallery_get = (Button) findViewById(R.id.btn_gallery_get);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
        page_number = (TextView) findViewById(R.id.page_number);
		bookNameInputText = (TextView) findViewById(R.id.tv_input_bookName);
		bookNameBackground = findViewById(R.id.bookName_cover);
		estimate = (TextView) findViewById(R.id.tv_estimate);
        TextView bookQA = (TextView) findViewById(R.id.tv_paid_standard);
        bookQA.getPaint().setUnderlineText(true);
        completeInfoText = (TextView) findViewById(R.id.tv_complete_bookInfo);

		tagGrid.setOnItemClickListener(this);
		coverImage.setOnClickListener(this);
		deleteBookName.setOnClickListener(this);
		deleteAuthorName.setOnClickListener(this);
		change_cover.setOnClickListener(this);
		tryCoverText.setOnClickListener(this);
		uploadBtn.setOnClickListener(this);
		tryImage.setOnClickListener(this);
		screen_background.setOnClickListener(this);
		btn_camera_get.setOnClickListener(this);
		btn_gallery_get.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		protocolText.setOnClickListener(this);
		bookNameBackground.setOnClickListener(this);
        bookQA.setOnClickListener(this);
	}

    /**
     * An empty URL shows nothing.
     */
    private void showWebsiteDialog(Context context, String blogUrl, String title) {
        if(!TextUtils.isEmpty(blogUrl)) {
            WebsiteViewDialog dialog = new WebsiteViewDialog(context, blogUrl, title);
            dialog.show();
        }
    }

	// 刷新UI
	private void handleResultMessage(Message msg) {
		// Runs on the UI handler. The two message types come from the detail and balance network
		// replies.
		if (null == msg) return;
		switch (msg.what) {
		case MSG_WHAT_UPDATE_TAGS:// 更新标签内容
			updateCoinHint();
			// The tag ids saved in the local config become preselected entries with an empty name.
			// The adapter gets both tagList and selectItems so it can mark them. onItemClick
			// removes entries by id, so these placeholder objects can still be deselected.
			for (int i=0; i<bookInfo.getBookTagList().length; i++) {
				selectItems.add(new TagItem(bookInfo.getBookTagList()[i], "", 1));
			}
			// The adapter is created on the first message only. Later messages just notify it,
			// because tagList is the same list object that requestBookDetail appends to.
			if (mTagAdapter == null) {
				mTagAdapter = new TagGridAdapter3(DIYUploadActivity.this, tagList, selectItems);
				tagGrid.setAdapter(mTagAdapter);
			} else {
				mTagAdapter.notifyDataSetChanged();
			}

			// An already-uploaded book keeps its name. The field is disabled and the overlay is
			// shown; a tap on the overlay shows a toast through onClick. The coin line switches to
			// the update text and can't be clicked to open recharge.
			if (bookIsExists == 1) {
				bookNameEdit.setEnabled(false);
				bookNameBackground.setVisibility(View.VISIBLE);
				bookNameEdit.setTextColor(Color.GRAY);
				deleteBookName.setVisibility(View.GONE);
				bookNameInputText.setTextColor(Color.GRAY);
				String text = getString(R.string.book_upload_title, mxbBalance, bookPrice);
				coinView.setText(text);
				coinView.setEnabled(false);
				completeInfoText.setText(getString(R.string.update_book_info));
			}
			break;

		case MSG_WHAT_MX_B_IS_UPDATED:// 米箱币更新了
			// A zero balance is not written to the HotPointDao cache.
			if (mxbBalance != 0) {
				HotPointDao.getInstance().updateHotPointCount(this, mxbBalance, String.valueOf(userId));
			}
			updateCoinHint();
			break;

		default:
			break;
		}
	}

	/**
	 * A dialog with a single acknowledge button that can't be dismissed any other way.
	 */
	private void showMessageDialog(final String message) {
		final MaterialDialog dialog = DialogFactory.buildDefaultDialog(DIYUploadActivity.this);
		dialog.getBuilder().cancelable(false).positiveText(getResources().getString(R.string.i_see)).onPositive
				(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
					}
				}).content(message).show();
	}

	private String getUserPicturePath(String bookString) {
		// For example, getUserPicturePath("bookCover.png") gives "/UserPicture/bookCover.png" with
		// the platform separator. This is the relative form stored in the upload config.
		StringBuffer buffer = new StringBuffer();
		buffer.append(File.separator).append("UserPicture").append(File.separator).append(bookString);
		return String.valueOf(buffer);
	}

    /**
     * This is the time of the last accepted click. Any click within 800 ms of it is dropped
     * without updating the time. With clicks at 0, 500 and 900 ms, the one at 500 is dropped, and
     * the one at 900 is accepted because it is measured from 0.
     */
    private long lastClickTime = 0;
    /**
     * Shared by all three text watchers. Set while a watcher restores earlier text, so the
     * before-callbacks don't record the text being replaced as the new baseline.
     */
    private boolean suppressTextWatcher = false;
	@Override
	public void onClick(View v) {
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_book_cover:
            case R.id.btn_change_cover:
                AppUtil.getInstance().hideKeyboard(this);
                showImagePicker();
                break;

            // The chooser receives the book GUID and the current pageIndex. Its reply arrives
            // under request code 6.
            case R.id.iv_book_try:
            case R.id.btn_try_cover:
                Intent intent = new Intent(DIYUploadActivity.this, ChangeTryPageActivity.class);
                intent.putExtra("BookGUID", book.getGUID());
                intent.putExtra("PageIndex", pageIndex);
                startActivityForResult(intent, 6);
                break;

            case R.id.btn_delete_bookname:
                bookNameEdit.setText("");
                deleteBookName.setVisibility(View.GONE);
                break;

            case R.id.btn_delete_author:
                authorNameEdit.setText("");
                deleteAuthorName.setVisibility(View.GONE);
                break;

            case R.id.bookName_cover:
                AppUtil.getInstance().showToastDialogForMillis(DIYUploadActivity.this,
                        getString(R.string.current_bookName_not_alter), 1000L);
                break;

            case R.id.tv_paid_standard:
                showWebsiteDialog(this, URLS.PAID_STANDARD_URL, getString(R.string.use_state));
                break;

            // Opens recharge with the price and current balance. updateCoinHint enables this view
            // only when the price exceeds the balance.
            case R.id.tv_need_coin:// 充值
                Intent recharge = new Intent(DIYUploadActivity.this, RechargeActivity.class);
                recharge.putExtra("NEED_MXB", bookPrice);
                recharge.putExtra("TOTAL_MXB", mxbBalance);
                recharge.putExtra("TYPE", 0);
                startActivityForResult(recharge, DIY_UPLOAD_CODE);
                break;

            case R.id.btn_upload:// 上传
                //先根据标签数量判断当前是否已缓存了书籍详情
                if (!tagList.isEmpty()){
                    // The session is marked finished before the network, balance and Wi-Fi checks,
                    // so it stays marked even if one of them stops the upload. When no tags have
                    // loaded, the click only re-sends the detail request, and the user must click
                    // again once it returns.
                    UploadSession.getInstance().setFinished(true);
                    checkNetworkAndPay();
                } else {
                    requestBookDetail();
                }
                break;

            case R.id.tv_upload_protocol:// 用户协议
                showWebsiteDialog(this, URLS.UPLOAD_PROTOCOL_WEBSITE, "");
                break;

            case R.id.iv_screen_background:// 屏幕背景
            case R.id.btn_cancel:
                hideImagePicker();
                break;

            case R.id.btn_camera_get:// 拍照
                hideImagePicker();
                // The camera writes its photo to a newly generated timestamped file.
                // onActivityResult case 4 relies on newCoverPath still holding that path.
                Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
                getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(newCoverImagePath())));
                startActivityForResult(getImageByCamera, CAPTURE_PHOTO_HANDLER);
                break;

            case R.id.btn_gallery_get:// 本机相册
                hideImagePicker();
                Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
                getImage.setType("image/*");
                startActivityForResult(getImage, 5);
                break;

            default:
                break;
        }
	}

	/**
	 * Order matters. initBookFields loads the book, which initData needs for its GUID.
	 * initViews binds the views, which initData needs for setProtocolStyle. loadBookInfo
	 * needs bookDir from initData. requestBookDetail sends the sizes that loadBookInfo measures.
	 * fillBookInfo runs last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keyboard stays hidden on entry, so the form opens without focus popping up the
		// input.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_complete_book_detail_layout);
		checkLogin();
		initBookFields();// 检验是否传递bookInfo
		initViews();
		initData();
		loadBookInfo();//解析配置文件
		requestBookDetail();// 请求基本信息：到时候请求接口时候，tag列表直接在这个方法里初始化
		fillBookInfo();// 往界面上传值
	}

	@Override
	protected void onDestroy() {
		//清空handler回调队列
		if (uiHandler != null) {
			// Messages from network replies that are still queued are dropped, so they don't touch
			// views after the activity is destroyed.
			uiHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// coverSizePx is a dimension resource. It is passed to roundBitmap whenever the preview
		// image is drawn.
		userId = DatabaseHelper.getInstance(this).findLoginUserId();
		coverSizePx = getResources().getDimensionPixelSize(R.dimen.login_register_5);
		selectItems = new ArrayList<TagItem>();//当前选中的标签列表
		setProtocolStyle();
		bookInfo = new DIYBookInfo();
		// The book's user-picture directory is created here. saveUploadConfig later clears it and
		// fills it with the rendered cover and the preview.
		FileUtils.createDirectory(ARUtil.getInstance().getUserPictureDir(book.getGUID()));
		bookDir = ARUtil.getInstance().getAppDir(book.getGUID());

		//创建bookCoverDrawable
		coverDrawable = new BookCoverDrawable(this, 102.0F, 142.0F);
		// The cover starts with no image. fillBookInfo loads the real cover once loadBookInfo has
		// resolved coverPath.
		coverDrawable.loadCover(null);

		// The cached balance is shown until the network reply replaces it. No request is made when
		// the user is not logged in.
		mxbBalance = HotPointDao.getInstance().getHotPointCount(this);
		if (AppUtil.getInstance().isLoggedIn(this)) {
			requestMxbBalance();
		}
		// Starts empty. The upload click uses its emptiness to tell whether the detail reply has
		// arrived.
		tagList = new ArrayList<TagItem>();// 标签列表：填充数据
	}

	/**
	 * 加载书籍信息：解析本地配置文件
	 */
	private void loadBookInfo() {
		// If the config file is missing, bookInfo stays the empty DIYBookInfo created in initData.
		File file = new File(bookDir + MXRConstant.MARKER_CONFIG_PATH);
		if (file != null && file.exists()) {
			bookInfo = BookJsonStore.getInstance().loadBookInfo(bookDir + MXRConstant.MARKER_CONFIG_PATH, bookDir);// 读取本地文件
		}
		
		coverPath = bookInfo.getBookCover();//封面路径
		// The config stores the cover relative to the DreamBook folder. For example, "/x/1.jpg"
		// becomes "<external storage>/DreamBook/x/1.jpg". saveBookInfoToConfig strips it back to
		// the relative form.
		if (!coverPath.contains("DreamBook")) {
			coverPath = Environment.getExternalStorageDirectory() + File.separator + "DreamBook" + coverPath;
		}
		// Only the first preview page is used.
		previewPath = bookInfo.getBookPreviewPage()[0];//试读页路径


        // These sizes are measured once, before the detail request is built, so the URL carries
        // the sizes of the files as they were on entry.
        bookDirSize = FileUtils.measureFileSize(new File(MXRConstant.APP_ROOT_PATH + book.getGUID()));
        coverSize = FileUtils.measureFileSize(new File(coverPath));
        previewSize = FileUtils.measureFileSize(new File(previewPath));

	}

	/**
	 * 根据书籍信息填充界面
	 */
	private void fillBookInfo() {
		//画封面
		if (bookInfo.getBookName().length() > MAX_BOOK_NAME_LEN) {
			// Book names longer than 8 characters are cut to 8, for example a 10-character name
			// keeps its first 8. The cursor is placed at the end.
			coverDrawable.setTitle(bookInfo.getBookName().substring(0, MAX_BOOK_NAME_LEN));
			bookNameEdit.setText(bookInfo.getBookName().substring(0, MAX_BOOK_NAME_LEN));
        	bookNameEdit.setSelection(bookNameEdit.length());
		} else {
			coverDrawable.setTitle(bookInfo.getBookName());
			bookNameEdit.setText(bookInfo.getBookName());
        	bookNameEdit.setSelection(bookNameEdit.length());
		}

		// Same author truncation as the login result: 4 characters for names isAlphanumeric
		// rejects, 7 for names it accepts.
		if (!AppUtil.getInstance().isAlphanumeric(bookInfo.getBookCreatorName())) {
            if (bookInfo.getBookCreatorName().length() > MAX_AUTHOR_NAME_LEN) {
                coverDrawable.setAuthor(bookInfo.getBookCreatorName().substring(0, MAX_AUTHOR_NAME_LEN));
                authorNameEdit.setText(bookInfo.getBookCreatorName().substring(0, MAX_AUTHOR_NAME_LEN));
            	authorNameEdit.setSelection(authorNameEdit.length());
            } else {
                coverDrawable.setAuthor(bookInfo.getBookCreatorName());
                authorNameEdit.setText(bookInfo.getBookCreatorName());
                authorNameEdit.setSelection(authorNameEdit.length());
            }
		} else {
            if (bookInfo.getBookCreatorName().length() > 7) {
                coverDrawable.setAuthor(bookInfo.getBookCreatorName().substring(0, 7));
                authorNameEdit.setText(bookInfo.getBookCreatorName().substring(0, 7));
            	authorNameEdit.setSelection(authorNameEdit.length());
            } else {
            	coverDrawable.setAuthor(bookInfo.getBookCreatorName());
                authorNameEdit.setText(bookInfo.getBookCreatorName());
                authorNameEdit.setSelection(authorNameEdit.length());
            }
        }

		// coverPath was made absolute in loadBookInfo, so the drawable gets a full file path.
		coverDrawable.loadCover(coverPath);
		coverDrawable.invalidateSelf();
		coverImage.setImageDrawable(coverDrawable);

		pageNumber = bookInfo.getSelectedIndex();
        page_number.setText(getString(R.string.page_index, pageNumber));
		// The preview is decoded from previewPath and rounded with coverSizePx before it is shown.
		tryImage.setImageBitmap(ARUtil.getInstance().roundBitmap(ARUtil.getInstance().loadBitmapRgb(previewPath), coverSizePx));

		//显示简介
		briefTxt = bookInfo.getBookDesc();
		briefEdit.setText(briefTxt);
		// The counter reads "n/300". Text over 300 characters shows the beyond label instead, with
		// its first 6 characters colored red.
		if (TextUtils.isEmpty(briefTxt)) {
			textLengthText.setText("0/" + MAX_TXT_LEN);
		} else if (briefTxt.length() <= MAX_TXT_LEN) {
			textLengthText.setText(briefTxt.length() + "/" + MAX_TXT_LEN);
		} else {
			textLengthText.setText(getResources().getString(R.string.beyond) + "/" + MAX_TXT_LEN);
			SpannableStringBuilder style = new SpannableStringBuilder(textLengthText.getText().toString());
			style.setSpan(new ForegroundColorSpan(Color.RED), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textLengthText.setText(style);
		}

		// The estimate on the next line uses the same weighted sum as the detail request. It shows
		// that sum divided by 1024 twice and scaled by 0.98, with one decimal.
		pageIndex = bookInfo.getSelectedPageIndex();
		// 书的大小约为：
		estimate.setText(getString(R.string.book_estimate_size, String.format("%.1f", (bookDirSize + coverSize/2 + previewSize)/1024/1024*0.98)));

		// The watchers are attached only after the fields have been filled. Otherwise the setText
		// calls above would run them and overwrite the saved baselines.
		addTextWatchers();
	}

    private Bitmap createCoverBitmap() {
        return drawCoverBitmap();
    }

	/**
	 * Renders a square-cornered copy of the cover, with the current name and author, at the
	 * on-screen size of coverImage. The cover view must already be laid out, because
	 * Bitmap.createBitmap rejects a zero width or height.
	 */
	private Bitmap drawCoverBitmap() {
		BookCoverDrawable drawable = new BookCoverDrawable(this, 102.0F, 142.0F);
		drawable.setTitle(bookNameEdit.getText().toString());
		drawable.setAuthor(authorNameEdit.getText().toString());
		drawable.setRoundCorners(false);
		drawable.loadCover(coverPath);
		int w = coverImage.getWidth(), h = coverImage.getHeight();
		// A drawable that isn't opaque gets ARGB_8888 so its transparency is kept. An opaque one
		// gets the smaller RGB_565.
		Bitmap newBitmap = Bitmap.createBitmap(w, h, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565);
		
		Canvas canvas = new Canvas(newBitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return newBitmap;
	}

    /**
     * These are the last accepted values of the two name fields. The watchers restore them when an
     * edit is rejected. initBookFields seeds them from the Book.
     */
    private String bookNameText = "";
    private String authorNameText = "";
	/**
	 * 添加监听事件
	 */
	private void addTextWatchers() {
		// beforeTextChanged records the current name unless a restore is running. onTextChanged
		// rejects the edit by restoring that recorded name. afterTextChanged accepts edits that
		// pass.
		bookNameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// containsOnlyValidChars returns true when it finds a disallowed character. In
				// that case the earlier name is restored under the suppress flag, so the restore
				// doesn't overwrite the recorded baseline.
				if (containsOnlyValidChars(s)) {
                    suppressTextWatcher = true;
                    bookNameEdit.setText(bookNameText);
                    bookNameEdit.setSelection(bookNameEdit.length());
                    suppressTextWatcher = false;
                    bookNameEdit.invalidate();
				} else {
					// An edit over 8 characters is reverted without the suppress flag. The nested
					// callbacks then record the restored name, which is within the limit, as the
					// new baseline.
					if (s.length() > MAX_BOOK_NAME_LEN) {
                        bookNameEdit.setText(bookNameText);
					    bookNameEdit.setSelection(bookNameEdit.length());
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!suppressTextWatcher) {
                    bookNameText = s.toString();
                }
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only names of 8 chars or fewer reach here, and not the text that a restore
				// replaced. They redraw the cover and report type 0 with the name to the caller.
				if (!suppressTextWatcher && s == bookNameEdit.getText() && s.length() <=MAX_BOOK_NAME_LEN) {
                    bookNameText = s.toString();
                    if (TextUtils.isEmpty(bookNameText)) {
						deleteBookName.setVisibility(View.GONE);
					} else {
						deleteBookName.setVisibility(View.VISIBLE);
					}
					coverDrawable.setTitle(bookNameText);
					coverDrawable.invalidateSelf();
					coverImage.setImageDrawable(coverDrawable);
					Intent intent = new Intent();
					intent.putExtra("type", 0);
					intent.putExtra("bookName", bookNameEdit.getText().toString());
					setResult(RESULT_OK, intent);
				}
			}
		});
		
		// The author limit depends on isAlphanumeric: 7 characters if it accepts the text, 4 if it
		// rejects it. For example, a rejected 5-character entry is reverted to the text before the
		// edit.
		authorNameEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (AppUtil.getInstance().isAlphanumeric(s.toString())) {
					if (s.length() > 7) {
                        authorNameEdit.setText(authorNameText);
					    authorNameEdit.setSelection(authorNameEdit.length());
					}
				} else {
					if (s.length() > MAX_AUTHOR_NAME_LEN) {
						authorNameEdit.setText(authorNameText);
						authorNameEdit.setSelection(authorNameEdit.length());
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(!suppressTextWatcher) {
                    authorNameText = s.toString();
                }
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Accepted author text becomes the new restore baseline, toggles the clear button
				// and redraws the cover. Over-limit text falls through, since onTextChanged has
				// already restored the earlier value.
				if (!suppressTextWatcher) {
					if (!AppUtil.getInstance().isAlphanumeric(s.toString())) {
						if (s.length() <= 4) {
                            authorNameText = s.toString();
                            if (TextUtils.isEmpty(authorNameText)) {
								deleteAuthorName.setVisibility(View.GONE);
							} else {
								deleteAuthorName.setVisibility(View.VISIBLE);
							}
							coverDrawable.setAuthor(authorNameText);
							coverDrawable.invalidateSelf();
							coverImage.setImageDrawable(coverDrawable);
						}
					} else {
						if (s.length() <= 7) {
                            authorNameText = s.toString();
                            if (TextUtils.isEmpty(authorNameText)) {
								deleteAuthorName.setVisibility(View.GONE);
							} else {
								deleteAuthorName.setVisibility(View.VISIBLE);
							}
							coverDrawable.setAuthor(authorNameText);
							coverDrawable.invalidateSelf();
							coverImage.setImageDrawable(coverDrawable);
						}
					}
				}
			}
		});

		// The description field may hold 301 characters. The 301st shows the beyond label, and a
		// change that would go past 301 is reverted.
		briefEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// For example, pasting that brings the text to 310 restores the text from before
				// the paste. Typing one character past 300 is kept and flagged instead.
				if (s.length() > MAX_TXT_LEN + 1 && !suppressTextWatcher) {
                    suppressTextWatcher = true;
					briefEdit.setText(briefTxt);
					briefEdit.setSelection(briefEdit.length());
                    suppressTextWatcher = false;
                }
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (!suppressTextWatcher) {
					briefTxt = s.toString();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// At 300 characters or fewer, the text becomes briefTxt and the counter shows its
				// length. At exactly 301 the red beyond label is shown, and briefTxt keeps the
				// value from beforeTextChanged.
				if (s.length() <= MAX_TXT_LEN) {
					briefTxt = s.toString();
					if (TextUtils.isEmpty(briefTxt)) {
						textLengthText.setText("0/" + MAX_TXT_LEN);
					} else {
						textLengthText.setText(briefTxt.length() + "/" + MAX_TXT_LEN);
					}
				} else if (s.length() == MAX_TXT_LEN + 1) {
					textLengthText.setText(getResources().getString(R.string.beyond) + "/" + MAX_TXT_LEN);
					SpannableStringBuilder style = new SpannableStringBuilder(textLengthText.getText().toString());
					style.setSpan(new ForegroundColorSpan(Color.RED), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textLengthText.setText(style);
				}
			}
		});
	}

	/**
	 * 更新书币提示
	 */
	private void updateCoinHint() {
		// For example, with a price of 50 and a balance of 30, the shortfall text is shown and the
		// view is enabled so a tap opens recharge. With a balance of 50 or more it is disabled.
		if (bookPrice > mxbBalance) {
			String text = getString(R.string.need_coin, mxbBalance, bookPrice);
			coinView.setText(text);
			coinView.setEnabled(true);
		} else {
			String text = getString(R.string.need_coin_1, mxbBalance, bookPrice);
			coinView.setText(text);
			coinView.setEnabled(false);
		}
	}

	/**
	 * 用户协议设置颜色
	 */
	private void setProtocolStyle() {
		// The whole protocol text gets the agreement color. The span must cover the full length,
		// so it is measured from the current text.
		SpannableString content = new SpannableString(protocolText.getText().toString());
		content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.agreement_text_color)), 0, protocolText.getText().toString().length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置颜色
		protocolText.setText(content);
	}

	/**
	 * 检验bookInfo
	 */
	private void initBookFields() {
		// On success, the Book's name and author become the first restore baselines for the two
		// name watchers.
		if (readBookExtra()) {
			bookNameText = book.getBookName();
			authorNameText = book.getBookAuthor();
		}
	}

	/**
	 * 接收参数
	 */
	private boolean readBookExtra() {
		Intent intent = getIntent();
		// With no "book_data" extra, the activity finishes and false is returned.
		book = (Book) intent.getSerializableExtra("book_data");
		if (book == null) {
			finish();
			return false;
		}
		return true;
	}

	/**
	 * 检查是否登录，如果没有登陆，提示跳转到登录界面
	 */
	private void checkLogin() {
		final User loginUser = DatabaseHelper.getInstance(this).findLoginUser();// 获取登陆的用户
		// A missing user or a user ID of 0 counts as logged out. The prompt can't be cancelled, so
		// the user must either log in (request code 2) or leave the screen.
		if (null == loginUser || loginUser.getUserID() == 0) {
			final MaterialDialog dialog = DialogFactory.buildDefaultDialog(DIYUploadActivity.this);
			dialog.setCancelable(false);//全屏不能取消dialog
			dialog.setContent(R.string.upload_after_login);
			// 登录
			dialog.setActionButton(DialogAction.POSITIVE, getResources().getText(R.string.confirm_message));
			dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(DIYUploadActivity.this, LoginActivity.class);
					intent.putExtra("type", 1);
					startActivityForResult(intent, 2);
					overridePendingTransition(R.anim.anim_login_up, 0);
					dialog.dismiss();
				}
			});

			// 去意已决
			dialog.setActionButton(DialogAction.NEGATIVE, getResources().getText(R.string.cancel_message));
			dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}
	
	/**
	 * 请求书的基础信息
     */
	private void requestBookDetail() {
		// Without a network nothing is sent and tagList stays empty. The next upload click then
		// calls this again instead of uploading.
		if (AppUtil.getInstance().isNetworkAvailable(this)) {
			// The last URL segment is the weighted size truncated to a long. For example, sizes of
			// 10485760, 1048576 and 524288 give 10485760 + 524288 + 524288 = 11534336. The
			// on-screen estimate divides that sum by 1024 twice, giving 11.0, and multiplies by
			// 0.98, giving 10.78, shown as "10.8".
			EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, URLS.GET_DIY_BASE_INFO + "/" +
                    book.getGUID() + "/" + (long)(bookDirSize + coverSize/2 + previewSize), null,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							if(!ResponseHeaderParser.hasError(response)) {
								// The useful payload is the decrypted "Body" string, parsed as
								// JSON. A parse failure is only printed, and price and tags then
								// keep their earlier values.
								String result = CryptoUtil.decrypt(response.optString("Body"));
								try {
									JSONObject jsonObject = new JSONObject(result);
									bookPrice = jsonObject.optInt("bookPrice", 0);//价格
                                    // A missing key defaults to 0, which is treated as a new book.
                                    bookIsExists = jsonObject.optInt("bookIsExists", 0);

                                    // Tags are appended to tagList, not replaced. The UI message
                                    // is sent only when "bookTagList" is present, so a reply
                                    // without it leaves the grid and the coin hint as they were.
                                    JSONArray jsonArray = jsonObject.optJSONArray("bookTagList");
									if (jsonArray != null) {
										TagItem item = null;
										JSONObject tagJsonObject = null;
										for (int i=0; i<jsonArray.length(); i++) {
											tagJsonObject = jsonArray.optJSONObject(i);
											item = new TagItem();
											item.setId(tagJsonObject.optInt("tagID"));
											item.setName(tagJsonObject.optString("tagName"));
											tagList.add(item);
										}
										uiHandler.sendEmptyMessage(MSG_WHAT_UPDATE_TAGS);
									}

								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Logger.logDebug(error.getMessage());
						}
					});

			RequestQueueManager.getInstance().addRequest(request);
		}

	}
	
	/**
	 * 请求麦橙币余额
     */
	private void requestMxbBalance() {
		// ServiceHub's active network is checked before sending. With none, a toast is shown
		// instead.
		NetworkInfo info = ServiceHub.getInstance().getActiveNetwork(this);
		if (info != null) {
			String url = URLS.USER_URL + "/mxb/all";
			
			EncodedJsonRequest mxbRequest = new EncodedJsonRequest(Request.Method.GET,
					url, null, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							if(!ResponseHeaderParser.hasError(response)) {
								String result = CryptoUtil.decrypt(response.optString("Body"));
								try {
									JSONObject jsonObject = new JSONObject(result);
									// getInt throws when "userMxb" is missing. The catch below
									// then leaves the old balance and sends no message.
									mxbBalance = jsonObject.getInt("userMxb");
									uiHandler.sendEmptyMessage(MSG_WHAT_MX_B_IS_UPDATED);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});
			RequestQueueManager.getInstance().addRequest(mxbRequest);
		} else {
			AppUtil.getInstance().showCustomToast(this, getString(R.string.network_error), Toast.LENGTH_SHORT);
		}
	}
	
	private void showImagePicker() {
		// The picker slides in over a backdrop. A tap on the backdrop or on cancel closes it
		// through hideImagePicker.
		pickerLayout.setVisibility(View.VISIBLE);
		screen_background.setVisibility(View.VISIBLE);
		pickerLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_in));
	}
	
	private void hideImagePicker() {
		// The animation is cleared first so the slide-in doesn't keep running after the layout is
		// hidden.
		pickerLayout.clearAnimation();
		pickerLayout.setVisibility(View.GONE);
		screen_background.setVisibility(View.GONE);
	}

	/**
	 * 检验各个数据是否为空，然后开始上传
     */
	private void validateAndUpload() {
		// Name, author and description must be non-empty, and at least one tag must be selected.
		// The first check that fails shows its toast and stops the upload.
		if (TextUtils.isEmpty(bookNameEdit.getText().toString())) {
			AppUtil.getInstance().showToastDialog(this, getString(R.string.book_no_empty));
		} else if (TextUtils.isEmpty(authorNameEdit.getText().toString())) {
			AppUtil.getInstance().showToastDialog(this, getString(R.string.authorName_no_empty));
		} else if (TextUtils.isEmpty(briefEdit.getText().toString())) {
			AppUtil.getInstance().showToastDialog(this, getString(R.string.bookBrief_no_empty));
		} else if (selectItems.size() == 0) {
			AppUtil.getInstance().showToastDialog(this, getString(R.string.tag_no_empty));
		} else {
			// The upload is refused while the book's database record shows less than 100 percent
			// downloaded.
			if (DatabaseHelper.getInstance(this).findBookByGuid(book.getGUID()).getDownloadPercent() < 100.0f) {
				showMessageDialog(getString(R.string.book_isUploading));
			} else {
                // The stored preview flag is cleared, and the local config is then written before
                // the upload config. saveUploadConfig overwrites the cover and preview fields of
                // the shared bookInfo with relative paths under UserPicture, so the local config
                // must be saved first to keep the real paths.
                ARUtil.getInstance().saveAlterPreviewPage(this, false);
                saveBookInfoToConfig();
                saveUploadConfig();
                submitUploadCoin();
			}
		}
	}

	/**
	 * 最新覆盖图保存路径
	 */
	private String newCoverImagePath() {
		// Each call makes a new name from the current time in milliseconds, so every camera or
		// gallery pick writes a new file next to the markers.
		newCoverPath = bookDir + MXRConstant.MARKERS_NAME + File.separator + System.currentTimeMillis() + ".jpg";
		return newCoverPath;
	}

	/**
	 * Checks run in this order: any network, then enough balance, then Wi-Fi. Off Wi-Fi, a dialog
	 * that can't be cancelled asks before continuing. Cancelling it leaves everything unchanged.
	 */
	private void checkNetworkAndPay() {
		NetworkInfo info = ServiceHub.getInstance().getActiveNetwork(this);
		if(info == null) {
			AppUtil.getInstance().showToastDialog(this, getString(R.string.network_error));
		} else if (mxbBalance < bookPrice) {
			AppUtil.getInstance().showCustomToast(this, getString(R.string.money_no_enough), Toast.LENGTH_SHORT);
		} else {
			if(info.getType() != ConnectivityManager.TYPE_WIFI) {
				final MaterialDialog dialog = DialogFactory.buildDefaultDialog(DIYUploadActivity.this);
				dialog.setCancelable(false);
				dialog.setContent(R.string.current_3g);
				dialog.setActionButton(DialogAction.POSITIVE, getResources().getText(R.string.upload_continue));
				dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						confirmUploadContinue();
						dialog.dismiss();
					}
				});
				dialog.setActionButton(DialogAction.NEGATIVE, getResources().getText(R.string.upload_cancel));
				dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				dialog.show();
			} else {
				confirmUploadContinue();
			}
		}
	}

	private void confirmUploadContinue() {
        // The database is synced and the activity's result is set to type 1 before validation
        // runs. So even an upload that validation rejects leaves this result set.
        syncBookToDb();
        Intent intent = new Intent();
		intent.putExtra("type", 1);
		setResult(RESULT_OK, intent);
		validateAndUpload();
	}

	/**
	 * 提交上传书籍
	 */
	private void submitUploadCoin() {
		// The button stays disabled while the payment request is in flight, so repeated taps can't
		// submit twice. Every failure path below turns it back on.
		uploadBtn.setEnabled(false);

		EventTracker.getInstance(this).trackUploadDiyBook();

		if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
			AppUtil.getInstance().showCustomToast(this, getString(R.string.network_error), Toast.LENGTH_LONG);
			uploadBtn.setEnabled(true);
		} else {
			EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.DIY_UPLOAD_COIN,
					null, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							if(!ResponseHeaderParser.hasError(response)) {
								// Only a success reply marks the book finished in CacheManager,
								// queues it in UploadService, records its GUID in UploadSession
								// and closes the screen.
								CacheManager.getInstance().finishDownload(book.getGUID(), URLS.UPLOAD_FILE);
								UploadService.getInstance().addBook(book);
								UploadSession.getInstance().setFilePath(book.getGUID());
								finish();
							} else {
								uploadBtn.setEnabled(true);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							AppUtil.getInstance().showCustomToast(
									DIYUploadActivity.this,
									getString(R.string.network_poor),
									Toast.LENGTH_LONG);
							uploadBtn.setEnabled(true);
                            Logger.logDebug("error");
						}
					}) {
				@Override
				public byte[] getBody() {
					HashMap<String,Object> params = new HashMap<>();
					params.put("userID", userId);
					params.put("usedCoinNum", bookPrice);
					params.put("bookGUID", book.getGUID());
					return encodeBody(params);
				}
			};
			RequestQueueManager.getInstance().addRequest(request);
		}
	}

    /**
     * 将书籍信息保存到本地配置文件中。
     */
    private void saveBookInfoToConfig() {
        // Writes the edits to the book's local marker config, so they are kept on back navigation
        // and during upload.
        String[] previewPages = {String.valueOf(previewPath)};
        int[] tagLists = new int[selectItems.size()];
        for (int i=0; i<selectItems.size(); i++) {
            tagLists[i] = selectItems.get(i).getId();
        }
        bookInfo.setBookCreator(userId);
        bookInfo.setBookName(bookNameEdit.getText().toString());
        bookInfo.setBookCreatorName(authorNameEdit.getText().toString());
        bookInfo.setBookDesc(briefEdit.getText().toString());
        // The part of the cover path before DreamBook is dropped. For example, "<external
        // storage>/DreamBook/x/1.jpg" is saved as "/x/1.jpg", which loadBookInfo expands again.
        if (coverPath.contains("DreamBook")) {
            bookInfo.setBookCover(coverPath.substring(coverPath.indexOf("DreamBook") + "DreamBook".length(), coverPath.length()));
        } else {
            bookInfo.setBookCover(coverPath);
        }
        // The preview path is written only when ARUtil reports the stored preview flag as set.
        // Otherwise the preview field is saved as null.
        if (ARUtil.getInstance().isAlterPreviewPage(this)) {
            bookInfo.setBookPreviewPage(previewPages);
        } else {
            bookInfo.setBookPreviewPage(null);
        }
        bookInfo.setBookTagList(tagLists);
        bookInfo.setSelectedIndex(pageNumber);
        bookInfo.setSelectedPageIndex(pageIndex);
        BookJsonStore.getInstance().saveBookInfo(bookDir + MXRConstant.MARKER_CONFIG_PATH, book.getGUID(), bookInfo);
    }

	/**
	 * 保存上传的配置信息
	 */
	private void saveUploadConfig() {
        // If pageIndex can't be parsed, the index falls back to 0, so the preview is saved as
        // "0.png".
        int previewPageIndex = 0;
        try {
            previewPageIndex = Integer.parseInt(pageIndex);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        String previewImageName = previewPageIndex + ".png";
        String fileDir = ARUtil.getInstance().getUserPictureDir(book.getGUID());
        // The directory is cleared first, so only the freshly rendered cover and the current
        // preview remain in it.
        FileUtils.deleteDirectoryTree(fileDir);
		// The cover is rendered from the current fields instead of copied from coverPath, so the
		// typed name and author are drawn onto the uploaded image.
		ARUtil.getInstance().savePictureWithQuality(fileDir + "bookCover.png",
				createCoverBitmap(), 100);
        ARUtil.getInstance().savePictureWithQuality(fileDir + previewImageName, 
        		BitmapFactory.decodeFile(previewPath), 100);

		// This local variable shadows the field. Here it holds the relative UserPicture path, not
		// the absolute cover file.
		String coverPath = getUserPicturePath("bookCover.png");

		String[] previewPages = {String.valueOf(getUserPicturePath(previewImageName))};
		int[] tagLists = new int[selectItems.size()];
		for (int i=0; i<selectItems.size(); i++) {
			tagLists[i] = selectItems.get(i).getId();
		}

		bookInfo.setBookCreator(userId);
		bookInfo.setBookName(bookNameEdit.getText().toString());
		bookInfo.setBookCreatorName(authorNameEdit.getText().toString());
		bookInfo.setBookDesc(briefEdit.getText().toString());
		bookInfo.setBookCover(String.valueOf(coverPath));
		bookInfo.setBookPreviewPage(previewPages);
		bookInfo.setBookTagList(tagLists);
		// Written to config.json in the book's root folder. This config uses the relative
		// UserPicture paths, while the marker config keeps the cover's own location.
		BookJsonStore.getInstance().saveDIYBookInfo(MXRConstant.APP_ROOT_PATH + book.getGUID() + File.separator + "config.json", bookInfo);
	}

	/**
	 * 把书籍信息保存到本地数据库
     */
	private void syncBookToDb() {
		// The Book's database row is updated from the current fields, with the creator taken from
		// the logged-in user at the time of the call.
		book.setBookName(bookNameEdit.getText().toString());
		book.setCoverImagePath(coverPath);
		book.setBookAuthor(authorNameEdit.getText().toString());
		book.setCreaterUserID(String.valueOf(DatabaseHelper.getInstance(this).findLoginUserId()));
		DatabaseHelper.getInstance(this).updateBook(book);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Selection lives on the TagItem. The view is restyled directly instead of through the
		// adapter.
		final TextView textView = (TextView) view.findViewById(R.id.text_item);
		final TagItem item = tagList.get(position);
		if (item.getSelected() == 0) {
			item.setSelected(1);// 1：选中；0：未选中
			selectItems.add(item);
			textView.setBackgroundResource(R.drawable.shape_content_green);
			textView.setTextColor(Color.WHITE);
		} else {
			item.setSelected(0);
			// Deselecting removes every selected entry with the same id. This also catches the
			// nameless placeholders that handleResultMessage added from the saved config.
			Iterator<TagItem> iterator = selectItems.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().getId() == item.getId()) {
					iterator.remove();
				}
			}
			textView.setBackgroundResource(R.drawable.shape_textview_blue);
			textView.setTextColor(getResources().getColor(R.color.green_1));
		}
	}

	/**
	 * 逐字检查，遇到非法字符时提示并返回true
	 */
	public boolean containsOnlyValidChars(CharSequence sequence) {
	    // Each character is matched on its own against letters, ASCII digits, the CJK range given,
	    // Unicode punctuation and curly quotes. An empty or null sequence returns false.
	    boolean flag = false;
	    
	    if (!TextUtils.isEmpty(sequence)) {
	    	int length = sequence.length();
	    	for (int i = 0; i < length; i++) {
	    		if (Pattern.matches("^[A-Za-z\\d\\u4E00-\\u9FA5\\p{P}\u2018\u2019\u201c\u201d]+$", sequence.subSequence(i, i+1))) {
                } else {
                    Toast.makeText(this, R.string.special_character, Toast.LENGTH_SHORT).show();
                    // On the first character that doesn't match, the method shows a toast and
                    // returns true without checking the rest.
                    return true;
                }
	    	}
	    }
		return flag;
	}

	@Override
	protected void onPause() {
		// Reports this screen's pause and resume to Umeng analytics.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

}
