/*
 * Runs the app's main screen: a bottom tab bar whose clicks swap ShelfPageFragment,
 * BookStoreNewFragment, DreamGroupFragment and BookMyFragment inside one container, plus the
 * dialogs, downloads and background requests around them. onCreate fixes the start-up order: it
 * requests permissions, loads the login user and device id, registers on the buses, restores
 * fragments by tag, sets up the account and inbox, binds views, makes the first fragment switch,
 * reads any deep link, sends the login log, starts the external-activation lookup and runs the
 * first-run asset copy. Several dialog builders share the currentDialog field, so they call
 * dismissDialog first to close the one before. Background work returns to the UI thread through
 * runOnUiThread or through mHandler, and mHandler drops its messages while the activity is
 * stopped.
 */
package com.syviria.dreambook.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.syviria.collection.DataCollectService;
import com.syviria.collection.util.AppStorage;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.bus.BookStoreManager;
import com.syviria.dreambook.bus.SimpleBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.MXRConstant.FRAGMENT_TYPE;
import com.syviria.dreambook.constant.MXRConstant.HTTP_STATE_TYPE;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.fragment.BookMyFragment;
import com.syviria.dreambook.fragment.BookStoreNewFragment;
import com.syviria.dreambook.fragment.ShelfPageFragment;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookActivation;
import com.syviria.dreambook.model.BusLogin;
import com.syviria.dreambook.model.BusShelfChange;
import com.syviria.dreambook.model.CopyAssetsInterface;
import com.syviria.dreambook.model.HttpCallbackInterface;
import com.syviria.dreambook.model.MemoryNotEnoughCallback;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.model.NewVersionInfo;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.service.UpdateService;
import com.syviria.dreambook.util.AssetsCopier;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BitmapCache;
import com.syviria.dreambook.util.BookDetailLoader;
import com.syviria.dreambook.util.BookJsonStore;
import com.syviria.dreambook.util.BookListRegistry;
import com.syviria.dreambook.util.BookCollectionManager;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.ExperienceAutoOpener;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.InviteManager;
import com.syviria.dreambook.util.IpCityFetcher;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.Md5Util;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.StubListRegistry;
import com.syviria.dreambook.util.bookstatus.BookStatusManager;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.SerialNumberDao;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.download.CacheManager;
import com.syviria.dreambook.util.download.DownloadManager2;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.net.VersionParamUtil;
import com.syviria.dreambook.view.dialog.ClearCacheDialog;
import com.syviria.dreammoments.activity.TopicPageActivity;
import com.syviria.dreammoments.util.JsonHelper;
import com.syviria.jpush.MyReceiver;
import com.permission.PermissionCallback;
import com.permission.PermissionHelper;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainManageActivity extends AppCompatActivity implements OnClickListener, CopyAssetsInterface, HttpCallbackInterface, BookDetailLoader.BookDetailCallback
{
    /**
     * Assigned the newly created activity in onCreate; nothing in this class clears it.
     */
    private static MainManageActivity sInstance;
    /* 底部tab图标 */
    private ImageView                      bookshelfTab;
    private ImageView                      bookMyTab;
    /**
     * The tab whose pressed image is showing; only selectBookshelfTab and selectBookMyTab assign
     * it, so it only ever holds bookshelfTab or bookMyTab.
     */
    private ImageView                      currentTab;
    /*登陆提示消息tab*/
    private FrameLayout                     newsTabLayout;
    private ImageView                       newsTabIcon;
    private TextView                        newsTabText;
    /* 片段 */
    private ShelfPageFragment              shelfFragment;
    private BookMyFragment                 bookMyFragment;
    private BookStoreNewFragment           bookStoreFragment;
    private com.syviria.dreammoments.fragment.DreamGroupFragment dreamGroupFragment;
    private FragmentManager                fragmentManager;
    /*对话框*/
    private Dialog                        currentDialog;
    private Dialog                          tipDialog;
    private InviteManager                  manager;
    private Handler mHandler;
    /* 初始状态 */
    private final int                      initialState              = 0;
    /**
     * Selects what switchFragment shows; onClick changes it before calling switchFragment, and it
     * starts as BOOKSHELF so the first switch in onCreate opens the shelf.
     */
    private FRAGMENT_TYPE                  currentFragmentType       = FRAGMENT_TYPE.BOOKSHELF;
    /* 书架更新标识 */
    private boolean                        needsShelfRefresh;
    /**
     * Time of the last accepted tab click, used by onClick to ignore taps closer than 200 ms.
     */
    private long                           lastClickTime             = 0;
    private ImageView                       copyLaunchImage;
    private SharedPreferences              firstOpenPrefs;
    /**
     * Requested together in onCreate and requested again from onDenied while the system gives no
     * rationale.
     */
    public static final String[] PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE , Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};;
    public static final int PERMISSIONS_REQUEST_CODE = 1000;
    private int userId;
    private String accountToken;
    private int userType;
    private String deviceId;
    /**
     * Decoded once in onCreate and decoded again lazily by getBannerBitmap if it is still null.
     */
    private Bitmap bannerBitmap;
    
    /**
     * Opened with MODE_MULTI_PROCESS and wiped with clear() at the start of onDestroy.
     */
    private SharedPreferences magicLampPrefs;
    /*激活码使用信息*/
    private int codeUsedTimes,codeLastTimes;
    private final int defaultMode=1;
	/**
	 * Set in onStop and reset in onResume; while true, mHandler discards every message it
	 * receives.
	 */
	private boolean isStopped=false;
	private View statusBarView;
    /*WebView*/
    private String webViewInfo;
    private String userAgent;


    /**
     * Hides every fragment already created so switchFragment can then show or add exactly one;
     * fragments never created are still null and are skipped.
     */
    private void hideFragments(FragmentTransaction transaction)
    {
        /* 隐藏所有的Fragment */
        if (shelfFragment != null)
            transaction.hide(shelfFragment);
        if (bookMyFragment != null)
            transaction.hide(bookMyFragment);
        if (bookStoreFragment != null)
            transaction.hide(bookStoreFragment);
        if (dreamGroupFragment != null)
            transaction.hide(dreamGroupFragment);

    }
    /**
     * 显示已激活书籍的下载提示
     *
     * @param books
     *            书籍集合
     * @param activedNum
     *            激活码已使用次数
     * @param noDownNum
     *            激活码剩余次数
     */
    private void showActivatedDialog(final List<Book> books, int activedNum, int noDownNum)
    {
        // The activation records are written before the dialog appears, so they are saved even if
        // the user then cancels.
        markBooksActivated(books);
        // One book gets a dialog naming it; a list of any other size gets a dialog with the list
        // size; both also show the remaining-count argument.
        if (books.size() == 1)
        {
        	 final Book book = books.get(0);
  			currentDialog = DialogFactory.createCenteredDialogBuilder(this).
  					content(R.string.single_activated_and_no_downloaded, book.getBookName(), noDownNum).
  					positiveText(R.string.immediately_download).
  					onPositive(new SingleButtonCallback()
  					{
  						public void onClick(MaterialDialog dialog, DialogAction which)
  						{
  							// downloadBooks still runs its network, storage and WiFi checks, so
  							// pressing download can end in a tip or another dialog instead of a
  							// download.
  							downloadBooks(books);
  							 dialog.dismiss();
  						}
  					}).
  					negativeText(R.string.cancel).
  					onNegative(new SingleButtonCallback()
  					{
  						@Override
  						public void onClick(MaterialDialog dialog, DialogAction which)
  						{
  							dialog.dismiss();
  						}
  					}).
  					build();
  			currentDialog.show();
          }
          else
          {
  			currentDialog = DialogFactory.createCenteredDialogBuilder(this).
  					content(
  							R.string.multi_activated_and_no_downloaded, books.size(), noDownNum).
  					positiveText(R.string.immediately_download).
  					onPositive(new SingleButtonCallback()
  					{
  						public void onClick(MaterialDialog dialog, DialogAction which)
  						{
  							downloadBooks(books);
  							 dialog.dismiss();
  						}
  					}).
  					negativeText(R.string.cancel).
  					onNegative(new SingleButtonCallback()
  					{
  						@Override
  						public void onClick(MaterialDialog dialog, DialogAction which)
  						{
  							dialog.dismiss();
  						}
  					}).
  					build();
  			currentDialog.show();
          }
      }

	/**
	 * 获取复原信息
	 */
	private void fetchExternalBooks(final String deviceUnique) {
		// books gathers the full records loaded on the worker thread; unlockbooks holds only the
		// name and GUID pairs read from the response.
		final List<Book> books = new ArrayList<Book>();
		final List<Book> unlockbooks = new ArrayList<Book>();
		EncodedJsonRequest request = new EncodedJsonRequest(
				Method.POST, URLS.GET_EXTERNAL_ACTIVATE_BOOK, null,
				new Listener<JSONObject>() {

					private JSONArray jsonArray = null;

					public void onResponse(final JSONObject responseJson) {
						// An error header, an empty Body, a missing last element, a missing unlock
						// list or an empty unlock list each end the callback with nothing shown,
						// and the error listener does nothing either.
						if (!ResponseHeaderParser.hasError(responseJson)) {
							String oResult = JsonHelper.getString(responseJson,
									"Body");
							if (!TextUtils.isEmpty(oResult)) {
								// Body is decrypted with CryptoUtil before it is parsed as a JSON
								// array.
								oResult = CryptoUtil.decrypt(oResult);
								try {
									jsonArray = new JSONArray(oResult);
									if (jsonArray != null) {
										// Only the last array element is read; an empty array asks
										// for index -1, for which optJSONObject returns null, so
										// the method returns there.
										JSONObject ojson = (jsonArray
												.optJSONObject(jsonArray.length() - 1));
										if (ojson != null) {
											codeUsedTimes = ojson
													.optInt("codeUsedTimes");
											codeLastTimes = ojson
													.optInt("codeLastTimes");
										} else {
											return;
										}
										JSONArray unlockArray = ojson
												.optJSONArray("unlockBooksList");
										if (unlockArray != null) {
											for (int i = 0; i < unlockArray
													.length(); i++) {
												// A Book is built for every entry but added only
												// when the entry is a JSON object, so null entries
												// are skipped.
												Book book = new Book();
												JSONObject unlockjson = unlockArray
														.optJSONObject(i);
												if (unlockjson != null) {
													book.setBookName(unlockjson
															.optString("bookName"));
													book.setGUID(unlockjson
															.optString("bookGuid"));
													unlockbooks.add(book);
												}
											}
										} else {
											return;
										}
									} else {
										return;
									}
									if (!unlockbooks.isEmpty()) {
										// ServiceHub.loadBooks is called off the UI thread, one
										// GUID at a time, and each non-null result is appended to
										// books; the dialog is then built through runOnUiThread
										// because views must be touched on the main thread.
										new Thread(new Runnable() {
											public void run() {
												Iterator<Book> it = unlockbooks.iterator();
												while (it.hasNext()) {
													Book book = it.next();
													List<Book> allbooks = ServiceHub
															.getInstance()
															.loadBooks(
																	book.getGUID());
													if (allbooks != null) {
														books.addAll(allbooks);
													}
												}
												MainManageActivity.this
														.runOnUiThread(new Runnable() {
															public void run() {
																showActivatedDialog(
																		books,
																		codeUsedTimes,
																		codeLastTimes);
															}
														});

											};
										}).start();

									} else {
										return;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								return;
							}
						} else {
							return;
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				}) {
			@Override
			public byte[] getBody() {
				// Volley asks for the body when it sends the request; it holds the deviceId field
				// set in onCreate or handleDeepLink and the digest passed in from handler message
				// 8.
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("deviceId", deviceId);
				params.put("deviceUnique", deviceUnique);
				return encodeBody(params);
			}
		};
		RequestQueueManager.getInstance().addRequest(request);
	}
    /**
     * Runs its checks in a fixed order inside the labeled block, and each failure breaks out of
     * it: no active network shows a tip, low storage shows a notice, a non-WiFi network hands the
     * list to show2gDownloadDialog, and only after all three are books queued.
     */
    private void downloadBooks(List<Book> books)
    {
    	//书店下载
    	   hasNetWork : {
	    		NetworkInfo networkInfo = ServiceHub.getInstance().getActiveNetwork(this);
	    		if (networkInfo == null) {
	    			showTip(getString(R.string.network_error));
	    			break hasNetWork;
	    		}
	    		//存储空间不足
	    		if (FileUtils.isStorageLow()) {
	    			currentDialog = DialogFactory.buildDefaultDialog(this);
	    			((MaterialDialog) currentDialog).getBuilder().content(
	    					R.string.out_of_disk_space).positiveText(getString(R.string.i_see)).onPositive(new SingleButtonCallback() {
								
								@Override
								public void onClick(MaterialDialog dialog,DialogAction which) {
									currentDialog.dismiss();
									
								}
							}).show();
	    			break hasNetWork;
	    		}
	    		//网络非WiFi
	    		if (networkInfo.getType() != 1) {
	    			show2gDownloadDialog(books);
	    			break hasNetWork;
	    		}
	    		
	    		//网络好情况下做的任务
	    		if(books.size()==1){
	    			final Book book = books.get(0);
		    		BookCollectionManager.getInstance().takeCollection(this, book.getGUID());//获取是否加密和收费整体书籍的信息
		    		if (book.isSerialLock()&&SerialNumberDao.getInstance().isSerialAbsent(this, book.getSerialNum())) {
	                        openEcnuBind(2, book);
	                    } else if (book != null) {
	    					// Queued with position argument 0 and then recorded in CacheManager;
	    					// show2gDownloadDialog repeats the same pair of calls.
	    					DownloadManager2.getInstance(this).enqueueBookWithPosition(book,false,0);
							CacheManager.getInstance().addDownloadRecord(book);
	                    }
	    		}else{
	        		for(final Book book:books){
	        			BookCollectionManager.getInstance().takeCollection(this, book.getGUID());//获取是否加密和收费整体书籍的信息
	    				DownloadManager2.getInstance(this).enqueueBookWithPosition(book,false,0);
						CacheManager.getInstance().addDownloadRecord(book);
	        		}
	        	}
    		}
    }

    /**
     * Writes one BookActivation with state 0 per book, keyed by its GUID; null entries in the list
     * are skipped.
     */
    private void markBooksActivated(List<Book> books)
    {
        for (Book book : books)
        {
        	if(book!=null) {
	            BookActivation sb = new BookActivation();
	            sb.setBookGUID(book.getGUID());
	            sb.setActivatState(0);
	            BookActivationDao.getInstance().saveActivation(this, sb);
        	}
        }
    }

    /**
     * 内存不足情况删除书籍
     */
    private void clearCacheIfNeeded() {
        // The is_clear_cache preference defaults to true, so the check runs until false is stored,
        // and the dialog still needs FileUtils.isStorageVeryLow to report true.
        if (PreferenceUtil.getBoolean(MainManageActivity.this,"is_clear_cache", true)) {
            if (FileUtils.isStorageVeryLow()) {
                ClearCacheDialog dialog = ClearCacheDialog.newInstance(true);
                dialog.show(getSupportFragmentManager(), "ClearCacheDialog");
            }
        }
    }
    /*
	 * WebView UERR_AGENT 获取
	 */
	private void loadWebViewInfo(){
		// With no webView_info extra on the starting intent, the external-activation lookup never
		// starts.
		webViewInfo = getIntent().getStringExtra("webView_info");
        if(!TextUtils.isEmpty(webViewInfo)){
            new Thread(new Runnable() {
                @Override
                public void run() {
						// fetchCityName runs on a worker thread and its result is stored in
						// userAgent; message 8 is sent only when that result is non-empty, and the
						// handler then builds the lookup key on the main thread.
						userAgent = IpCityFetcher.getInstance()
								.fetchCityName();
						if (!TextUtils.isEmpty(userAgent)) {
							mHandler.sendEmptyMessage(8);
						}
                }
            }).start();

        }
		
		
	}

	/*
	* 统计用户登录次数
	* */
	private void uploadLoginLog(){
		// Nothing is sent unless AppUtil reports a logged-in user; the response is ignored and a
		// failure is only logged.
		if(AppUtil.getInstance().isLoggedIn(this)) {
			EncodedJsonRequest request = new EncodedJsonRequest(Method.POST, URLS.LOGIN_LOG, null,
					new Listener<JSONObject>() {
						@Override
						public void onResponse(final JSONObject response) {
						}
					}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Logger.logDebug("error");
				}
			}) {
				@Override
				public byte[] getBody() {
					HashMap<String, Object> params = new HashMap<String, Object>();
					// The userId field is read when Volley builds the body, so a value set by
					// refreshUserLogin before sending is the one posted.
					params.put("userId", String.valueOf(userId));
					params.put("deviceId", deviceId);
					return encodeBody(params);
				}
			};
			RequestQueueManager.getInstance().addRequest(request);
		}
	}

  	/**
	 * 初始化个人界面元素
	 */
	private void initViews()
	{
		// Must run after setContentView; onCreate also relies on copyLaunchImage being bound here
		// before the asset-copy branch hides it.
		copyLaunchImage = (ImageView) findViewById(R.id.iv_copy_launch);
		bookshelfTab = (ImageView) findViewById(R.id.iv_bookshelf);
		bookMyTab = (ImageView) findViewById(R.id.iv_bookmy);
		// All four tabs route to this activity's onClick, which maps each view id to a fragment
		// type.
		bookshelfTab.setOnClickListener(this);
		bookMyTab.setOnClickListener(this);
		findViewById(R.id.iv_bookstore).setOnClickListener(this);
		findViewById(R.id.fl_tab_news).setOnClickListener(this);

		newsTabIcon = ((ImageView) findViewById(R.id.iv_tab_news));
		newsTabLayout = (FrameLayout) findViewById(R.id.fl_tab_news);
		newsTabText = (TextView)findViewById(R.id.tv_tab_news);
		statusBarView = findViewById(R.id.status_bar);
		// The status-bar spacer gets the device status-bar height from ARUtil and full width.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ARUtil.getInstance().getStatusBarHeight(this));
		statusBarView.setLayoutParams(lp);
	}

	/**
	 * 初始化用户消息和账号相关的信息
	 */
	private void initAccountAndMessages()
	{
        /* 检查heap size */
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // getMemoryClass gives the per-app heap limit in megabytes; below 60 a notice is shown for
        // 8000 ms.
        int heapSize = am.getMemoryClass();
        if (heapSize < 60)
        {
        	currentDialog = AppUtil.getInstance().showToastDialogForMillis(this, getString(R.string.heap_size_error), 8000L);
        }
        final int userId= DatabaseHelper.getInstance(this).findLoginUserId();
        int accountType=DatabaseHelper.getInstance(this).findLoginUserAccountType();
        boolean authorized = DatabaseHelper.getInstance(this).isAuthorized(userId, 1);
		// Account type 1 or an open teacher mode sets the ECNU account type and marks the app
		// logged in; otherwise a user authorized for 1 gets the related type, and everyone else
		// gets UN_KNOW.
		if (accountType == 1 || ARUtil.getInstance().isTeacherOpen(this)) {
			((MainApplication) getApplication())
					.setAccountType(MXRConstant.ACCOUNT2_TYPE.ECNU_ACCOUNT);
			((MainApplication) getApplication()).setLoggedIn(true);
		} else if (authorized) {
			((MainApplication) getApplication())
					.setAccountType(MXRConstant.ACCOUNT2_TYPE.ECNU_RELATE_ACCOUNT);
		} else {
			((MainApplication) getApplication())
					.setAccountType(MXRConstant.ACCOUNT2_TYPE.UN_KNOW);
		}

        //读取本地推送消息，获取status，content，messageID
        String[] messageDetail = ARUtil.getInstance().getMessageFields(this, String.valueOf(userId));
        String status = messageDetail[0];
        String content = messageDetail[1];
        String title = messageDetail[2];
        String messageID = messageDetail[3];
	    if(!TextUtils.isEmpty(content)){
            final ArrayList<com.syviria.dreambook.model.Message> messages = DatabaseHelper.getInstance(this).findMessages(DatabaseHelper.TableName.inboxTable, userId);
	        if (messages != null && messages.size() != 0) {
                for(final com.syviria.dreambook.model.Message message:messages) {
                    // Only the inbox entry with the same id whose hasRead is not 1 raises the
                    // notice, and the break stops after the first such match.
                    if (messageID.equals(message.getMessageID()) && 1 != message.getHasRead()) {
                        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
                        final int loginUserId = databaseHelper.findLoginUserId();
                        final int loginAccountType = databaseHelper.findLoginUserAccountType();
                        final String username = databaseHelper.findLoginUserName();
                        String messageTitle = "";
                        if(!TextUtils.isEmpty(status) && !TextUtils.isEmpty(content)){
                            if ("0".equals(status)) {
                                messageTitle = getString(R.string.check_pass_message);
                            } else if ("1".equals(status)) {
                                messageTitle = getString(R.string.check_not_pass_message);
                            } else if ("2".equals(status)) {
                                messageTitle = getString(R.string.book_up_shelf);
                            } else if ("3".equals(status)) {
                                messageTitle = getString(R.string.book_down_shelf);
                            }

                        }else{
                            // With an empty status the dialog is shown with empty content.
                            content = "";
                        }
                        DialogFactory.buildDefaultDialog(this).getBuilder().
                                title(getResources().
                                        getString(R.string.check_message)).
                                titleGravity(GravityEnum.CENTER).
                                content(content).
                                positiveText(R.string.look_detail).
                                onPositive(new SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        // Confirming marks the message read in the database, then
                                        // opens MessagePushContentActivity with the message URL
                                        // after encodeParams has added the login user, device
                                        // uuid, account type and user name.
                                        message.setHasread(1);
                                        databaseHelper.markMessageRead(message);
                                        Intent messageIntent = new Intent(MainManageActivity.this,MessagePushContentActivity.class);
                                        String messUrl = ServiceHub.getInstance().encodeParams(message.getMessageUrl(), loginUserId, AppUtil.getInstance().getDeviceUuid(MainManageActivity.this), loginAccountType, username);
                                        messageIntent.putExtra("MessageUrl", messUrl);
                                        startActivity(messageIntent);
                                    }
                                }).
                                negativeText(R.string.look_after).
                                onNegative(new SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog mMaterialDialog, DialogAction which) {
                                        mMaterialDialog.dismiss();
                                    }
                                }).
                                show();
                        //已发送过第一条通知，清空保存的该条消息的内容，并更新是否阅读的判断值
                        ARUtil.getInstance().saveMessage(this, String.valueOf(userId), status, "", title, messageID);
                        break;
                    }
                }
            }
        }
		// Created last; getManager hands it out and onDestroy detaches it with setContext(null).
		manager = new InviteManager(this);
	}



	/**
	 * 底部tab书架点击
	 */
	private void selectBookshelfTab()
	{
		// Resets bookMyTab to its normal image if it was current, then shows the shelf tab
		// pressed; the store and news tabs never enter currentTab, so their clicks leave the
		// previous highlight in place.
		if (currentTab != null)
		{
			if (currentTab == bookMyTab)
				currentTab
						.setImageResource(R.drawable.btn_personal);
		}
		currentTab = bookshelfTab;
		bookshelfTab.setImageResource(R.drawable.btn_bookshelf_press);
	}

	/**
	 * 底部tab个人点击
	 */
	private void selectBookMyTab()
	{
		// Mirror of selectBookshelfTab: resets the shelf image if it was current, then shows
		// bookMyTab pressed.
		if (currentTab != null)
		{
			if (currentTab == bookshelfTab)
				currentTab.setImageResource(R.drawable.btn_bookshelf);
		}
		currentTab = bookMyTab;
		bookMyTab.setImageResource(R.drawable.btn_personal_press);
	}

    private void pauseDownloads()
    {
    	// Releases the DownloadManager2 singleton; onDestroy calls it after its other clean-up.
    	DownloadManager2.getInstance(this).release();
    }

    /**
     * 清除获取产品信息时状态的标志位
     */
    private void clearAssetState()
    {
    	// Stores 0 as the back-click count kept by ARUtil.
    	ARUtil.getInstance().saveBackClickCount(this,0 );
    }

    /**
     * 退出程序Dialog
     */
    private void showExitDialog() {
        // Any open dialog is closed and statistics are submitted through syncStats before the
        // question appears, so they are sent even if the user stays.
        dismissDialog();
        ServiceHub.getInstance().syncStats(this);//提交统计结果
        currentDialog = DialogFactory.buildDefaultDialog(this);

        ((MaterialDialog) currentDialog)
                .getBuilder().cancelable(true)
                .canceledOnTouchOutside(true)
                .content(getResources().getString(R.string.exit_app_message))
                .positiveText(getResources().getString(R.string.confirm_message))
                .onPositive(new SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog maDialog, DialogAction which) {
                        ((MainApplication) getApplication()).resetSession();
                        finish();
                    }
                })
                .negativeText(getResources().getString(R.string.cancel_message))
                .onNegative(new SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog maDialog, DialogAction which) {
                                maDialog.dismiss();
                            }
                        }

                ).show();
    }

	private void markFirstOpen()
	{
		// Stores 1 under first_open; commit writes synchronously before returning.
		Editor editor = firstOpenPrefs.edit();
		editor.putInt("first_open", 1);
		editor.commit();
	}

	private int getFirstOpenFlag()
	{
		// -1 is returned when no first_open value has been stored yet.
		return firstOpenPrefs.getInt("first_open", -1);
	}

    public MainManageActivity()
    {
		// Built in the constructor, which runs on the main thread, so the no-argument Handler
		// binds to the main looper and handleMessage may touch views.
		mHandler = new Handler()
		{
            @Override
            public void handleMessage(Message msg)
            {
				// Messages arriving between onStop and the next onResume are discarded, not
				// delayed.
				if (isStopped) {
					return;
				}
				if (msg != null) {
					NewVersionInfo mNewVersionInfo = null;
					switch (msg.what) {
					// what 1 carries a NewVersionInfo; a non-empty download path opens the update
					// dialog with the server's description, since isServerDown is true.
					case 1:
						if (msg.obj != null) {
							mNewVersionInfo = (NewVersionInfo) msg.obj;
							if (!TextUtils.isEmpty(mNewVersionInfo
									.getAppDownloadPath())) {

								showUpdateAppDialog(
										mNewVersionInfo.getAppDownloadPath(),
										mNewVersionInfo.getNewVersionDesc(),
										true);
							}
						}
						break;
					// what 1002 with a Book payload queues it with position argument 1, where the
					// other queueing calls here pass 0.
					case 1002:
						if (msg.obj instanceof Book) {
							final Book book = (Book) msg.obj;
							DownloadManager2.getInstance(MainManageActivity.this).enqueueBookWithPosition(book,false,1);
						}
						break;
					case 8:
						// Joins the two strings and strips the listed tokens in order; for
						// userAgent "A" and webViewInfo "B U;C;wv" the result is "AB U;C;wv", then
						// "AB C;wv", then "AB C".
						String userInfo = userAgent + webViewInfo;
						userInfo = userInfo.replace("U;", "");
						userInfo = userInfo.replace("en-us;", "");
						userInfo = userInfo.replace("zh-cn;", "");
						userInfo = userInfo.replace("zh-CN;", "");
						userInfo = userInfo.replace(";wv", "");
						// The MD5 of the cleaned string is passed to fetchExternalBooks, which
						// sends it as deviceUnique.
						String userAgentMd5 = Md5Util.getInstance().md5(userInfo);
						fetchExternalBooks(userAgentMd5);
						break;
					
					default:
						break;
					}
          
                }
            }
		};
    }

    public void handleDeepLink(){
    	Intent intent = getIntent();
    	String action = intent.getAction();
    	// Only a VIEW intent with a data URI is routed; the query parameter type selects the
    	// target screen, and unknown types start nothing.
    	if("android.intent.action.VIEW".equals(action)){
    		Uri uri = intent.getData();
    		if(uri!=null){
    			String type = uri.getQueryParameter("type");
    			Intent inten = new Intent();
    			if("notification".equals(type)){
    				inten.setClass(this,MessagePushContentActivity.class);

    				String notificationUrl = uri.getQueryParameter("notificationUrl");
    				// Only a page of the app's own host gets the user's ids.
    				if (notificationUrl == null || !Uri.parse(URLS.HOST).getHost().equalsIgnoreCase(Uri.parse(notificationUrl).getHost())) {
    					return;
    				}
    			    String query = uri.getQuery();
    			    // For a raw query type=notification&para=abc&cancomment=1, beginIndex lands
    			    // just after para=, the substring is abc&cancomment=1, and cutting at the
    			    // first & leaves abc; with no later & the rest of the query is kept.
    			    int beginIndex = query.indexOf("para=") + 5;
    			    String para = query.substring(beginIndex);
    			    int endIndex = para.indexOf("&");
    			    if(endIndex == -1){
    				   endIndex = para.length();
    			    }
    			    para = para.substring(0, endIndex);
    			    // The encrypted para stays in the page URL, while its decrypted form is passed
    			    // on as mMsgId.
    			    String messageId = CryptoUtil.decrypt(para);

    			    final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);

    			    // These fields are overwritten with the current login user before the URL is
    			    // built, so the later uploadLoginLog and fetchExternalBooks calls in onCreate
    			    // also use them.
    			    userId = databaseHelper.findLoginUserId();
    			    accountToken = databaseHelper.findLoginUserName();
    			    userType = databaseHelper.findLoginUserAccountType();

    			    deviceId = com.syviria.dreambook.util.db.UserDeviceDao.getInstance().getDeviceId(this, String.valueOf(userId));

    			    notificationUrl = notificationUrl + "&para=" + para;

    			    // encodeParams adds the user values, then user_id and the version parameters
    			    // are appended in that order.
    			    String messUrl = ServiceHub.getInstance().encodeParams(notificationUrl, userId, deviceId, userType, accountToken);
    			    messUrl = messUrl + "&user_id=" +userId;
    			    messUrl = VersionParamUtil.appendVersionParams(this, messUrl);
    			    String cancomment = uri.getQueryParameter("cancomment");

    			    inten.putExtra("MessageUrl", messUrl);
    			    if (cancomment != null) {
    			        inten.putExtra("cancomment", Integer.parseInt(cancomment));
    			    }
    			    inten.putExtra("mMsgId", messageId);
    			    inten.putExtra("mCurrentPage", 4);
    				
    				this.startActivity(inten);
    			}else if("topic".equals(type)){
    				inten.setClass(this, TopicPageActivity.class);
    				String topicName = uri.getQueryParameter("topicName");
    				inten.putExtra("topicName", topicName);
    				this.startActivity(inten);
    			}else if("bookdetail".equals(type)){
                    String guid = uri.getQueryParameter("guid");
                    // The result arrives through this activity's BookDetailCallback:
                    // onDetailSuccess opens the detail screen, and onDetailFailed does nothing.
                    BookDetailLoader.fetchBookDetail(guid, this, false);
                }else if("qa".equals(type)){
                    String qaId = uri.getQueryParameter("qaId");
                    inten.setClass(this, ExamActivity.class);
                    if (qaId != null) {
                        inten.putExtra("qaId",Integer.parseInt(qaId));
                    }
                    startActivity(inten);
                }
    			
    		}
    	}
    }
    /**
     * 绑定页面
     * @param isAfterDown 绑定下载类型
     * @param book
     */
    public void openEcnuBind(int isAfterDown,Book book) {
        // Copies the six fields the bind screen receives into a StoreBook, which is passed as the
        // storeBook extra.
        StoreBook sBook = new StoreBook();
        sBook.setGUID(book.getGUID());
        sBook.setBookName(book.getBookName());
        sBook.setBookType(book.getBookType());
        sBook.setCoverImagePath(book.getCoverImagePath());
        sBook.setCreateDate(book.getCreateDate());
        sBook.setFileListURL(book.getFileListURL());
        Intent mIntent = new Intent();
        mIntent.setClass(this, EcnuAccountBindActivity.class);
        if (sBook!= null)
        {
            mIntent.putExtra("storeBook", sBook);
        }
        // isAfterDown is passed unchanged as KEY_BIND_DOWNLOAD_TYPE; both callers in this class
        // pass 2.
        mIntent.putExtra("KEY_BIND_DOWNLOAD_TYPE", isAfterDown);
        startActivity(mIntent);

    }
	/**
	 * 显示单更新Dialog
	 * @param book
	 */
	public void showUpdateDialog(final Book book)
	{
		dismissDialog();
		if (book != null) {
			// Reads the pending-update list; when it is empty, syncWithServer is called and the
			// list read again, and the count shown is whatever that second read returns.
			List<Book> updateBooks = BookStatusManager.getInstance(this).getBooks();
			// 看看是否有了
			if (updateBooks.isEmpty()) {
				BookStatusManager.getInstance(this).syncWithServer(this);
				updateBooks = BookStatusManager.getInstance(this).getBooks();
			}
			currentDialog = DialogFactory.buildDefaultDialog(this);
			((MaterialDialog) currentDialog).setContent(getResources().getString(R.string.shelf_book_update, updateBooks.size()));
			((MaterialDialog) currentDialog).setActionButton(DialogAction.NEGATIVE, getResources().getString(R.string.only_this_book));
			((MaterialDialog) currentDialog).getActionButton(DialogAction.NEGATIVE).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the tapped book is refreshed.
					refreshBook(book);
					currentDialog.dismiss();
				}
			});

			((MaterialDialog) currentDialog).setActionButton(DialogAction.POSITIVE, getResources().getString(R.string.all));
			((MaterialDialog) currentDialog).getActionButton(DialogAction.POSITIVE).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// All books in BookStatusManager's pending-update list are refreshed.
					downloadAllShelfBooks();
					currentDialog.dismiss();
				}
			});
			currentDialog.show();

		}

	}

	public void startBookCopy(StoreBook book,int source) {
		// A null book opens nothing; otherwise ARUtil opens its detail with the given source
		// value.
		if (book != null)
			ARUtil.getInstance().openBookDetail(this, book,source);
	}

    public void showTip(String content)
    {
    	// Empty content is ignored; otherwise currentDialog is closed and the tip is kept in the
    	// separate tipDialog field, so dismissDialog and dismissTip each close one kind.
    	if(!TextUtils.isEmpty(content)){
			dismissDialog();
			 tipDialog = AppUtil.getInstance().showToastDialog(this, content);
    	}
    }

	public void showUpdateAppDialog(final String appDownloadPath,
			String content,boolean isServerDown) {
		// 应用更新
		dismissDialog();
		// An empty download path shows nothing, though dismissDialog has already closed any open
		// dialog.
		if (!TextUtils.isEmpty(appDownloadPath)) {
			currentDialog = DialogFactory.buildDefaultDialog(this);
		    // When isServerDown is false, the caller's text is replaced by the default
		    // download_app_content string.
		    if(isServerDown == false){
		    	content = getResources().getString(R.string.download_app_content);
		    }
			// Not cancelable, so the user has to pick one of the two buttons to close it.
			currentDialog = ((MaterialDialog) currentDialog).getBuilder().cancelable(false)
					.title(getResources().getString(R.string.update_message))
					.titleGravity(GravityEnum.CENTER)
					.content(content)
					.positiveText(getResources().getString(R.string.update_now))
					.onPositive(new SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog,
								DialogAction which) {
							dialog.dismiss();
							Intent intent = new Intent(
									MainManageActivity.this,
									UpdateService.class);
							// UpdateService receives the download URL and a startActivity value of
							// 0.
							intent.putExtra("url", appDownloadPath);
							intent.putExtra("startActivity", 0);
							startService(intent);
						}
					})
					.negativeText(getResources().getString(R.string.update_later))
					.onNegative(new SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog,
								DialogAction which) {
							dialog.dismiss();
						}
					}).show();

		}
	}
    /**
     * 网络2G/3G环境下载选择
     * @param books
     */
	public void show2gDownloadDialog(final List<Book> books) {
		// Holds downloads until the user confirms on a non-WiFi network; confirming repeats
		// downloadBooks' single-book serial check and multi-book queueing, without checking
		// network or storage again.
		dismissDialog();
		currentDialog = DialogFactory.buildDefaultDialog(this);
		((MaterialDialog) currentDialog).getBuilder().content(getString(R.string.network_2g_3g)).positiveText(getString(R.string.download_now)).onPositive(new SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						//马上下载
						if (books.size() == 1) {
							Book book = books.get(0);
				    		BookCollectionManager.getInstance().takeCollection(MainManageActivity.this, book.getGUID());//获取是否加密整体书籍的信息
				    		//下载书籍不为空时，先检验是否绑定
							if (book.isSerialLock()&&SerialNumberDao.getInstance().isSerialAbsent(MainManageActivity.this, book.getSerialNum())) {
								openEcnuBind(2, book);
							} else if (book != null) {
				                DownloadManager2.getInstance(MainManageActivity.this).enqueueBookWithPosition(book,false,0);
								CacheManager.getInstance().addDownloadRecord(book);

							}							
						} else {
			        		for(Book book:books){
			        			BookCollectionManager.getInstance().takeCollection(MainManageActivity.this, book.getGUID());//获取是否加密整体书籍的信息
			    				DownloadManager2.getInstance(MainManageActivity.this).enqueueBookWithPosition(book,false,0);
								CacheManager.getInstance().addDownloadRecord(book);
			        		}
						}
						currentDialog.dismiss();
					}
				}).negativeText(getString(R.string.download_later)).onNegative(new SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
							currentDialog.dismiss();
					}
				}).show();
	}

	public void setStatusBarVisible(boolean visible)
	{
		// Passing true sets the status-bar spacer to GONE, and false makes it VISIBLE.
		if (visible) {
			statusBarView.setVisibility(View.GONE);
		} else {
			statusBarView.setVisibility(View.VISIBLE);
		}
	}

	public Bitmap getBannerBitmap()
	{
		// Decodes banner_disable only when the field is null; because onCreate already decoded it,
		// later calls normally return the same bitmap.
		if (bannerBitmap == null)
		{
			bannerBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.banner_disable);
		}
		
			
		
		return bannerBitmap;
		
	}

	/**
	 * 当书已经有更新是，刷新book 分发通用的下载
	 * @param book
	 */
	public void refreshBook(Book book)
    {
    	  if(book != null){
			  // The stored book's creation date is copied onto the fresh record, so the update
			  // keeps the original date.
			  Book oldBook = DatabaseHelper.getInstance(this).findBookByGuid(book.getGUID());
			  if(oldBook != null){
				  book.setCreateDate(oldBook.getCreateDate());
			  }
	  			//移除更新集合
	  			BookStatusManager.getInstance(this).removeBook(book.getGUID());
    	  		book.setIsNeedUpdate(false);

              if (currentFragmentType == FRAGMENT_TYPE.BOOKSHELF && shelfFragment != null) {
                  if (currentFragmentType == FRAGMENT_TYPE.BOOKSHELF && shelfFragment != null) {
                  }
				  // Load state 3 or a percent of at least 100 deletes the cache with true,
				  // anything else with false; for example 100F takes the first branch and 42F the
				  // second.
				  if(book.getLoadState() == 3 || book.getDownloadPercent() >= 100F){
					  DownloadManager2.getInstance(this).deleteBookCache(book.getGUID(),true);
				  }else{
                      DownloadManager2.getInstance(this).deleteBookCache(book.getGUID(),false);
				  }
				  // After its cache is deleted, the book is queued again with position argument 0.
				  DownloadManager2.getInstance(this).enqueueBookWithPosition(book, false, 0);
              }
    		}

    }

    /**
     * 不实现功能
     * @param isSyncRecord
     */
	public void setSyncEnabled(boolean isSyncRecord) {
	}

	/**
	 * 隐藏底部tab栏
	 */
	public void hideTabBar() {
		// Hides the tab bar and clears the content's bottom margin; showTabBar restores both,
		// using the login_register_55 dimension as the margin.
		View tabView = findViewById(R.id.tab_view);
		tabView.setVisibility(View.GONE);
		
		View content  = findViewById(R.id.content);
		RelativeLayout.LayoutParams  lp = (RelativeLayout.LayoutParams) content.getLayoutParams();
		lp.setMargins(0, 0, 0, 0);
		
	}


	/*
	* 下载确认框
	* */
	public void confirmBookDownload(final Book book) {
		dismissDialog();
		// One flag object is passed to both buildNotEnoughBookDialog and the positive callback, so
		// both read and write the same flag.
		AtomicBoolean showFlag = new AtomicBoolean();
		currentDialog = DialogFactory.buildNotEnoughBookDialog(this,showFlag);

		((MaterialDialog)currentDialog).getBuilder().onPositive(new MemoryNotEnoughCallback.SubMemoryNotEnoughCallback(this,showFlag) {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				// The base callback handles the click first, then ARUtil.onBookClick opens the
				// book.
				super.onClick(dialog, which);
				ARUtil.getInstance().onBookClick(book, MainManageActivity.this);
			}
		});
		currentDialog.show();
	}


	public void setFragmentVisible(boolean visible)
	{
	}

	/**
	 * 显示底部tab栏
	 */
	public void showTabBar()
	{
		View tabView = findViewById(R.id.tab_view);
		tabView.setVisibility(View.VISIBLE);
		
		View content  = findViewById(R.id.content);
		// The bottom margin equals the login_register_55 dimension in pixels, the space hideTabBar
		// gives back when it removes the tab bar.
		int dimensionValue = (int)this.getResources().getDimension(R.dimen.login_register_55);
		RelativeLayout.LayoutParams  lp = (RelativeLayout.LayoutParams) content.getLayoutParams();
		lp.setMargins(0, 0, 0, dimensionValue);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// On the shelf, a touch that shelfFragment.handleTouch rejects is consumed without
		// reaching any view; this reads shelfFragment, which the first switchFragment in onCreate
		// creates.
		if (currentFragmentType == FRAGMENT_TYPE.BOOKSHELF&&!shelfFragment.handleTouch(ev))
			return false;

		return super.dispatchTouchEvent(ev);
	}

    public void switchFragment() {
        // All fragments are hidden first, then the one for currentFragmentType is added on first
        // use or shown, and the whole change is committed as one transaction.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragments(transaction);
		// The auto-open listener is removed on every switch and registered again only in the shelf
		// case.
		ExperienceAutoOpener.getInstance().unregisterListener();
        switch (currentFragmentType) {
            case BOOKSHELF:
				EventTracker.getInstance(this).trackBookshelfClick();
                selectBookshelfTab();
                if (shelfFragment == null) {
                    shelfFragment = ShelfPageFragment.newInstance();
                    // Each tag used with add must match the tag onCreate passes to
                    // findFragmentByTag when the activity is recreated.
                    transaction.add(R.id.content,shelfFragment, "ShelfPageFragment");
                } else {
                    if (needsShelfRefresh) {
                        // When needsShelfRefresh is set, a shelf that is shown again is moved to
                        // page 2 before it appears.
                        shelfFragment.setCurrentPage(2);
                    }
					shelfFragment.setHeaderVisible(true);
					transaction.show(shelfFragment);
                }
			    shelfFragment.reset();
				ExperienceAutoOpener.getInstance().registerListener();
                break;
			case BOOKSTORE:
				if (bookStoreFragment == null) {
					bookStoreFragment = new BookStoreNewFragment();
					transaction.add(R.id.content, bookStoreFragment, "BookStoreNewFragment");
				} else {
					transaction.show(bookStoreFragment);
				}
				break;
			case DREAMGROUP:
				if (dreamGroupFragment == null) {
					dreamGroupFragment = new com.syviria.dreammoments.fragment.DreamGroupFragment();
					Bundle arguments = new Bundle(); // an empty list: the feed is fetched from the server
					arguments.putParcelableArrayList("localDynamicData", new ArrayList<android.os.Parcelable>());
					dreamGroupFragment.setArguments(arguments);
					transaction.add(R.id.content, dreamGroupFragment, "DreamGroupFragment");
				} else {
					transaction.show(dreamGroupFragment);
				}
				break;
			case BOOKMY:
				EventTracker.getInstance(this).trackGoToBookMy();
				selectBookMyTab();
				if (bookMyFragment == null) {
					bookMyFragment = new BookMyFragment();
					transaction.add(R.id.content, bookMyFragment, "BookMyFragment");
				}else {
					transaction.show(bookMyFragment);
				}

				break;
            default:
                break;
        }
        // commitAllowingStateLoss lets the switch commit even after the activity state has been
        // saved, at the cost that such a change can be lost on restore.
        transaction.commitAllowingStateLoss();
    }

	public void downloadAllShelfBooks() {
		// Iterates a copy, so the removeBook calls inside refreshBook do not change the list being
		// walked.
		List<Book> bookList = new ArrayList<Book>();
        
        bookList.addAll(BookStatusManager.getInstance(this).getBooks());
       	for(Book book:bookList){
       		refreshBook(book);
       	}
	}

    public void dismissDialog() {
        // Does nothing when no dialog exists or it is already hidden.
        if (currentDialog != null && currentDialog.isShowing())
        {
        	currentDialog.dismiss();
        }
    }

    public void dismissTip()
    {
    	if (tipDialog != null && tipDialog.isShowing())
    	{
    		tipDialog.dismiss();
    	}
    }

	public void refreshMyFragment() {
		if(bookMyFragment!=null) {
			bookMyFragment.refreshUserName();
			bookMyFragment.loadAvatar();
		}
	}

	public InviteManager getManager() {
		return manager;
	}

    @Override
    protected void onActivityResult(int reques, int result, Intent data)
    {
        // Only RESULT_OK results are acted on: request 6 reloads the store tag list and request 9
        // refreshes bookMyFragment if it exists.
        if (result == RESULT_OK)
        {
            switch (reques) {
				case 6:
					BookStoreManager.getInstance(this).fetchTagList();
					break;
                case 9:
                    if (bookMyFragment != null) {
                        bookMyFragment.refreshAll();
                    }
                    break;
                default:
                    break;
            }
        }
        // super is always called, so the fragments also receive their own results.
        super.onActivityResult(reques, result, data);
    }

	@Override
	public void onBackPressed()
	{

		showExitDialog();
	}

	@Override
	public void onClick(View view)
	{
		// A tap within 200 ms of the last accepted one is ignored; for example, a tap at 1150
		// after one at 1000 returns here. abs also rejects taps after a backwards clock change of
		// under 200 ms.
		if (Math.abs(System.currentTimeMillis() - lastClickTime) < 200L) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
			if (view != null) {
				switch (view.getId()) {
				case R.id.iv_bookshelf:
					if (currentFragmentType != FRAGMENT_TYPE.BOOKSHELF) {
						currentFragmentType = FRAGMENT_TYPE.BOOKSHELF;
						switchFragment();
					}

					break;

				case R.id.iv_bookstore:
					if (currentFragmentType != FRAGMENT_TYPE.BOOKSTORE) {
						currentFragmentType = FRAGMENT_TYPE.BOOKSTORE;
						switchFragment();
					}
					break;

				case R.id.fl_tab_news:
					if (currentFragmentType != FRAGMENT_TYPE.DREAMGROUP) {
						currentFragmentType = FRAGMENT_TYPE.DREAMGROUP;
						switchFragment();
					}
					break;

				case R.id.iv_bookmy:
					if (currentFragmentType != FRAGMENT_TYPE.BOOKMY) {
						currentFragmentType = FRAGMENT_TYPE.BOOKMY;
						switchFragment();
					}
					break;

				default:
					break;
				}
			}
	}



	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_layout);
		// Permissions are requested before anything else; the answer comes back through
		// onRequestPermissionsResult to permissionCallback.
		PermissionHelper.with(this).requestCode(PERMISSIONS_REQUEST_CODE)
				.permissions(PERMISSIONS).request();

		// The login user and its device id are loaded before any request in this method uses them.
		userId = DatabaseHelper.getInstance(this).findLoginUserId();
		deviceId = com.syviria.dreambook.util.db.UserDeviceDao.getInstance().getDeviceId(this, String.valueOf(userId));

		sInstance=this;

		// Registered here and unregistered in onDestroy, like AppBus below.
		SimpleBus.getInstance().register(this);

		firstOpenPrefs = getSharedPreferences("first_open", initialState);
		magicLampPrefs = getSharedPreferences("magic_lamp_data", Context.MODE_MULTI_PROCESS);
		// Stores 1 only when no first_open value exists yet.
		if ((getFirstOpenFlag() == -1) && (getFirstOpenFlag() != 2))
		{
			markFirstOpen();
		}

		// Starts the pending-update sync whose list showUpdateDialog and downloadAllShelfBooks
		// read.
		BookStatusManager.getInstance(MainManageActivity.this).syncWithServer(MainManageActivity.this);

		/* 获取Fragment的引用 */
		fragmentManager = getSupportFragmentManager();
		// After recreation the fragment manager has already restored the fragments, so they are
		// looked up by tag and switchFragment shows them instead of adding second copies.
		if (savedInstanceState != null)
		{
			shelfFragment = (ShelfPageFragment) fragmentManager.findFragmentByTag("ShelfPageFragment");
			bookMyFragment = (BookMyFragment) fragmentManager.findFragmentByTag("BookMyFragment");
			bookStoreFragment = (BookStoreNewFragment) fragmentManager.findFragmentByTag("BookStoreNewFragment");
			dreamGroupFragment = (com.syviria.dreammoments.fragment.DreamGroupFragment) fragmentManager.findFragmentByTag("DreamGroupFragment");
		}

		/*读取渠道号*/
		((MainApplication) getApplicationContext()).loadChannel(this);
		BookStoreManager.getInstance(this).fetchTagList();
		AppBus.getInstance().register(this);

		// Runs before initViews, so its notice dialogs do not need any of the views bound there.
		initAccountAndMessages();

		initViews();
		AppUtil.getInstance().saveFirstIn(this, false);
		/*切换初始显示fragment*/
		switchFragment();
		bannerBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.banner_disable);

		handleDeepLink();

		//统计登陆次数
		if (!TextUtils.isEmpty(deviceId)) {
			// Only called when a device id was found for the user.
			uploadLoginLog();
		}

		// 捕捉持久的webView_info
		loadWebViewInfo();

		clearCacheIfNeeded();

		// The fixed hex string serves both as a preference key and as a book GUID; while the flag
		// is true (its default) the assets are copied with this activity as callback, and
		// otherwise MXRARActivity opens at once for that GUID.
		if (PreferenceUtil.getBoolean(this, "75B044222E3E45C899D215F53BDFBC0A", true)) {
			if (shelfFragment!=null) {
				shelfFragment.updateEditMode(false);
			}
			AssetsCopier assetsCopier = new AssetsCopier(this);
			assetsCopier.copyAssets("75B044222E3E45C899D215F53BDFBC0A");
		} else {
			Intent intent = new Intent(MainManageActivity.this, MXRARActivity.class);
			intent.putExtra("guid", "75B044222E3E45C899D215F53BDFBC0A");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			copyLaunchImage.setVisibility(View.GONE);
		}
	}


	@Override
	protected void onDestroy()
	{
		// The multi-process preferences are cleared before super.onDestroy and the other clean-up.
		Editor editor = magicLampPrefs.edit();
		editor.clear();
		editor.commit();
        super.onDestroy();
        MyReceiver.removeMessageListener(MainManageActivity.class.getName());
        dismissTip();
		dismissDialog();
		// Collected data is submitted on a worker thread only when the network is available.
		if(AppUtil.getInstance().isNetworkAvailable(this)){
			new Thread(new Runnable() {
				public void run() {
					Map<String, String> dataCollectionMap = BookJsonStore.getInstance().getDataCollection();
					if(dataCollectionMap!=null && dataCollectionMap.size()>0){
						boolean isSuccess = ServiceHub.getInstance().submitData(
					    		dataCollectionMap.get("Para1"),
					    		dataCollectionMap.get("Para2"),
					    		dataCollectionMap.get("Para3"),
					    		dataCollectionMap.get("Para4"));
					    // The local dataCollection.json is deleted only after a successful submit,
					    // so failed data stays on disk.
					    if(isSuccess){
					    	//清除本地统计数据
					    	FileUtils.deleteFilePath(MXRConstant.APP_ROOT_PATH + "dataCollection.json");
					    }
					}
				};
			}).start();
		}

        clearAssetState();
		BitmapCache.getInstance().clear();
		StubListRegistry.getInstance().clear();//清除存储的书籍list
		BookListRegistry.getInstance().clear();
        BookStatusManager.getInstance(MainManageActivity.this).release(this);
		// Resetting this flag keeps a later onResume from finishing the activity.
		MXRConstant.exist = false;
        pauseDownloads();
		AppBus.getInstance().unregister(this);
		SimpleBus.getInstance().unregister(this);
		// When the collect regulation is "0", DataCollectService is started with 0.
		if ("0".equals(AppStorage.getInstance().getCollectRegulation(this))) {
			DataCollectService.startAction(this,0);
		}
		// Detaches the InviteManager from this activity's Context.
		manager.setContext(null);

	}

	@Override
	public void onDetailFailed(VolleyError error) {
		
	}

	@Override
	public void onDetailSuccess(Book book) {

		// A loaded book opens BookDetailActivity with its GUID and a download_source_type of 19; a
		// null book opens nothing.
		if (book != null) {
			Intent intent = new Intent(MainManageActivity.this, BookDetailActivity.class);
			intent.putExtra("bookGUID", book.getGUID());
			intent.putExtra("download_source_type",19);
			startActivity(intent);
		}
		
		
	}

	@Override
	public void onFailedCopyAssets() {
		// Edit mode is turned back on and the launch image hidden; the preference flag stays true,
		// so the next onCreate tries the copy again.
		if (shelfFragment!=null) {
			shelfFragment.updateEditMode(true);
		}
		copyLaunchImage.setVisibility(View.GONE);
	}

	@Override
	public void onFinishCopyAssets() {

        if (shelfFragment!=null) {
            shelfFragment.updateEditMode(true);
        }
		// Posts BusShelfChange, stores false under the fixed key so later starts skip the copy,
		// then opens MXRARActivity in a new task.
		AppBus.getInstance().post(new BusShelfChange());
		PreferenceUtil.putBoolean(this, "75B044222E3E45C899D215F53BDFBC0A", false);

		Intent intent = new Intent(MainManageActivity.this, MXRARActivity.class);
		intent.putExtra("guid","75B044222E3E45C899D215F53BDFBC0A");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		copyLaunchImage.setVisibility(View.GONE);
	}

	/**
	 * called when the activity has a new intent and is active
	 */
	@Override
	protected void onNewIntent(Intent intent) {
	}

	@Override

	protected void onPause() {

		super.onPause();

		// Pairs with MobclickAgent.onResume in onResume.
		MobclickAgent.onPause(this);

	}


    @Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
		// Results are forwarded to PermissionHelper, which calls permissionCallback with the
		// granted or denied list.
		PermissionHelper.onRequestPermissionsResult(requestCode, permissions,
				grantResults, permissionCallback);
	}

	/**
	 * Handles the answer to the PERMISSIONS_REQUEST_CODE request; results for other request codes
	 * are ignored.
	 */
	private PermissionCallback permissionCallback = new PermissionCallback() {

		@Override
		public void onGranted(int requestCode, List<String> acceptedPermissions) {//允许授权
			if (requestCode == PERMISSIONS_REQUEST_CODE) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// From Android M on, overlay permission is granted only in system settings, so
					// that screen is opened with request 1003 when it resolves.
					if (!Settings.canDrawOverlays(getApplicationContext())) {
						Intent overlay = new Intent(
								Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
								Uri.parse("package:" + getPackageName()));
						if (overlay.resolveActivity(getPackageManager()) != null) {
							startActivityForResult(overlay,
									1003);
						}
					}
				}
			}
		}

		@Override
		public void onDenied(int requestCode, List<String> deniedPermissions) {//拒绝权限
			if (requestCode == PERMISSIONS_REQUEST_CODE) {

				// The two branches test the same call with opposite results: with no rationale to
				// show, the permissions are requested again, and otherwise a dialog offers the app
				// settings screen.
				if (!PermissionHelper
						.shouldShowRationale(
								MainManageActivity.this,
								deniedPermissions)) {
					PermissionHelper.with(MainManageActivity.this)
							.requestCode(PERMISSIONS_REQUEST_CODE)
							.permissions(PERMISSIONS).request();

				}
				if (PermissionHelper
						.shouldShowRationale(
								MainManageActivity.this,
								deniedPermissions)) {
					DialogFactory.buildDefaultDialog(MainManageActivity.this).getBuilder()
							.cancelable(false).canceledOnTouchOutside(false)
							.positiveText(getResources().getString(R.string.edit_confirm))
							.onPositive(new SingleButtonCallback() {
								@Override
								public void onClick(
										MaterialDialog dialog,
										DialogAction which) {

									Intent intent = new Intent();
									intent.setAction(
											Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									intent.setData(Uri.fromParts(
											"package",
											getPackageName(), null));
									// Opens the app details screen with request 999; both buttons
									// of this dialog then finish the activity.
									startActivityForResult(
											intent,
											999);
									dialog.dismiss();
									finish();

								}
							})
							.negativeText(getResources().getString(
													R.string.str_cancel))
							.onNegative(new SingleButtonCallback() {
								@Override
								public void onClick(
										MaterialDialog dialog,
										DialogAction which) {
									dialog.dismiss();
									finish();
								}

							}).show();
				}

			}
		}
	};
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        isStopped = false;

        // Finishes at once while MXRConstant.exist is true; onDestroy sets it back to false.
        if (MXRConstant.exist) {
            finish();
        } else {
            MobclickAgent.onResume(this);
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // When a redownload is flagged, the stored book is reset to load state 0 and 0 percent,
        // its cache is deleted with false and it is queued again.
        if (AppUtil.getInstance().needRedownloadBook(this)) {
            String redownloadGuid = AppUtil.getInstance().getRedownloadGuid(this);
            if (!TextUtils.isEmpty(redownloadGuid)) {
                Book book = DatabaseHelper.getInstance(this).findBookByGuid(redownloadGuid);
                if (book != null) {
                    book.setLoadState(0);
                    book.setDownloadPercent(0);
                    DownloadManager2.getInstance(this).deleteBookCache(redownloadGuid,false);
                    DownloadManager2.getInstance(this).enqueueBookWithPosition(book,false,0);
                }
            }
            // The flag is cleared whether or not a GUID or matching book was found.
            AppUtil.getInstance().clearRedownloadFlag(this);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        // From now until onResume, mHandler drops incoming messages.
        isStopped = true;
    }
	@Subscribe
	public void refreshRedDot(MyOttoEvent myOttoEvent){
		if(myOttoEvent.isRefreshRedDot()){
		}
    }
	@Subscribe
	public void refreshPersonInfo(MyOttoEvent myOttoEvent){
    }

	 /**
	  * userId刷新
	  * @param busLogin
	  */
	@Subscribe
	public void refreshUserLogin(BusLogin busLogin){

		// Stores the id from the login event; later request bodies built by uploadLoginLog read
		// this field.
		userId = busLogin.getUserId();
    }
	@Override
	public void setHttpState(HTTP_STATE_TYPE type) {
		// Stores the state reported through HttpCallbackInterface in httpState.
		httpState=type;
	}

	private HTTP_STATE_TYPE httpState=HTTP_STATE_TYPE.UN_KNOW;
	private ArrayList<String> array = new ArrayList<String>();

	@Override
	public void setTagHttpState(HTTP_STATE_TYPE type) {

	}

}
