/*
 * Shows a dialog-style page of recommended books and lets the user open or download one, page to
 * the next set, start a quiz, or leave. Portrait shows three books per page and landscape shows
 * two. The list comes from the launching intent or, if that is empty, from a GET request whose
 * decrypted body is a JSON array. Local database state is then merged into that list. Download,
 * queue and book-list callbacks update the shared bookList and post a message to the handler,
 * which redraws the visible page. The back button, bottom area, back key and a right swipe each
 * return the list and current offset to the caller.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.ImageLoader;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.IDownloadListener;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.BookDetailLoader;
import com.syviria.dreambook.util.BookListRegistry;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.StringUtil;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.download.CacheManager;
import com.syviria.dreambook.util.download.DownloadTaskManager;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.purchase.BookDownloadHandler;
import com.syviria.dreambook.view.widget.StarView;
import com.syviria.dreambook.view.widget.TextProgressBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendDialogActivity extends FragmentActivity implements IDownloadListener, BookListRegistry.Listener, BookDetailLoader.BookDetailCallback{
	private RelativeLayout changeListView;
	private View bottomView;
	private ImageView backButton;
	private LinearLayout loadFailedView;
	
	private String guid = null;
	
	
	private RelativeLayout book1Layout;
	private ImageView coverImage1;
	private TextView titleText1;
	private StarView star1;
	private TextView descText1;
	private TextProgressBar progress1;
	
	private RelativeLayout book2Layout;
	private ImageView coverImage2;
	private TextView titleText2;
	private StarView star2;
	private TextView descText2;
	private TextProgressBar progress2;
	
	private RelativeLayout book3Layout;
	private ImageView coverImage3;
	private TextView titleText3;
	private StarView star3;
	private TextView descText3;
	private TextProgressBar progress3;
	
	/**
	 * Books shown on the current page are bookList[listOffset], bookList[listOffset + 1] and, in
	 * portrait only, bookList[listOffset + 2].
	 */
	private List<StoreBook> bookList;
	private Object lock = new Object();
	/**
	 * Index of the first visible book. It starts from the intent's saved position, so a caller
	 * that passes back the returned offset reopens on the same page.
	 */
	private int listOffset = 0;
	/**
	 * Set by updateOrientation inside initViews. It decides whether the third slot exists and how
	 * far the change-list button steps the offset.
	 */
	private boolean isLandscape = false;
	/**
	 * Set to true in initViews. The download, queue and list-change callbacks return early while
	 * it is false.
	 */
	private boolean isActive = true;
	
	private RelativeLayout progressView;
	private View qaButton;
	private View qaLine;
	/**
	 * A value of 0 hides the quiz button and its separator line.
	 */
	private int qaId = 0;
	/**
	 * Taken from the intent; 0 requests landscape, while the default 1 leaves the orientation as
	 * it is.
	 */
	private int orientation = 1;
	private BookDownloadHandler bookOpener;
	private final int messageWhat = 1;
    /**
     * Callbacks post messageWhat here instead of touching views directly, so the redraw runs on
     * the looper of the thread that built the activity.
     */
    private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				switch (msg.what) {
				case messageWhat:
					// An empty list gives refreshBookViews nothing to draw, so the message is
					// dropped.
					if (bookList != null && bookList.size() > 0) {
						refreshBookViews();
					}
					break;
				}
			}
		}
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The landscape request is made before setContentView, ahead of inflating the layout.
		orientation = getIntent().getIntExtra("oriention", 1);
		if(orientation == 0)
		{
			//设置屏幕
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		setContentView(R.layout.offline_content_recommend);
		guid = getIntent().getStringExtra("guid");
		qaId = getIntent().getIntExtra(".qa_id", 0);
		listOffset = getIntent().getIntExtra(".recommend_list_position", 0);
		// Unchecked cast of the extra. When it is absent or empty, initViews creates a new list
		// and fetches it from the server.
		bookList = (List<StoreBook>) getIntent().getSerializableExtra(".recommend_book_list");
		// Views are bound before the listeners are registered, because every callback ends in a
		// handler message that leads to refreshBookViews.
		initViews();
		registerListeners();
	}
	
	@Override
	protected void onDestroy() {
		// Both registrations are removed using this activity's toString() as the key.
		DownloadTaskManager.getInstance(this).removeDownloadListener(toString());
		BookListRegistry.getInstance().unregister(toString());
		if (handler != null) {
			// This drops any queued redraw. Setting handler to null makes later callbacks skip
			// posting, since each one checks it for null first.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Derives the percent from cached byte progress over the book size, clamping progress to the
	 * size. Zero progress or a zero size gives 0. For example, 2,500 of 10,000 bytes gives 25.0. A
	 * stored percent of 100 or more is set to exactly 100.
	 */
	private void updateDownloadPercent(Book info) {
		float percent = 0;
		if (info.getDownloadPercent() < 100) {
			long progress = CacheManager.getInstance().getProgress(
					info.getGUID());
			if (progress > info.getBookSize())
				progress = info.getBookSize();
			if (progress == 0 || info.getBookSize() == 0)
				percent = 0;
			else {
				percent = progress * 100f / info.getBookSize();
			}
			info.setDownloadPercent(percent);
		} else {
			info.setDownloadPercent(100);
		}
	}
	
	private void loadRecommendList(String url){
		EncodedJsonRequest jsonObjectRequest = new EncodedJsonRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                    	progressView.setVisibility(View.GONE);
                    	// On an error header nothing is parsed; updateLoadState shows the failed
                    	// view if the list is still empty.
                    	if (ResponseHeaderParser.hasError(response)) {
                    		updateLoadState();
                		} else {
                			String body = CryptoUtil.decrypt(response.optString("Body"));
                			List<StoreBook> books = new ArrayList<StoreBook>();
                			try {
                				JSONArray array = new JSONArray(body);
                				if (array != null && array.length() != 0) {
                					for (int i = 0; i < array.length(); i++) {
                        				JSONObject json = array.optJSONObject(i);
                        				// An array entry that is not an object still adds an empty
                        				// StoreBook, so positions match the array.
                        				StoreBook book = new StoreBook();
                        				if (json != null) {
                        					book.setBookName(json.optString("bookName"));
                        					book.setBookDesc(json.optString("bookDESC"));
                        					book.setGUID(json.optString("bookGUID"));
                        					book.setStars(json.optInt("bookStar",0));
                        					book.setCoverImagePath(json.optString("bookCoverURL"));
                        				}
                        				books.add(book);
                        			}
                					// Entries are appended to the empty list that initViews
                					// created before issuing the request.
                					bookList.addAll(books);
                					// Full local data (onlyState false) is merged before the first
                					// draw, so already-downloaded books show their real state.
                					mergeLocalState(false);
                					refreshBookViews();
                					updateLoadState();
                				}else{
                					updateLoadState();
                				}
    						} catch (JSONException e) {
    							// On a parse failure the list is left untouched, so an empty list
    							// shows the failed view.
    							updateLoadState();
    							e.printStackTrace();
    						}
                		}
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
						// Network errors take the same path: the spinner is hidden and the failed
						// view shows when the list is empty.
						updateLoadState();
                    }
                });
		RequestQueueManager.getInstance().addRequest(jsonObjectRequest);
    }
	
	/**
	 * For each locally stored book whose GUID matches a list entry, copies the load state and
	 * percent into the entry. When onlyState is false it also copies ids, size, path and the other
	 * stored fields. Returns early if either list is empty.
	 */
	private void mergeLocalState(boolean onlyState) {
		if (bookList == null || bookList.size() == 0)
			return;
		List<Book> books = DatabaseHelper
				.getInstance(RecommendDialogActivity.this)
				.getBooksOrderedByIndex();
		if (books == null || books.size() == 0)
			return;
		for (Book info : books) {
			// Sets state -2 on the database copy, which the match below then mirrors onto the list
			// entry.
			if (info.isNeedUpdate())
				info.setLoadState(-2);
			// Guarded by lock, the same guard used by onDetailSuccess and onChanged when they
			// touch bookList.
			synchronized (lock) {
				for (StoreBook book : bookList) {
					if (info.getGUID().equals(book.getGUID())) {
						if (info.isNeedUpdate()) {
							book.setLoadState(-2);
						} else if (info.getDownloadPercent() >= 100 || info.getLoadState() == 3) {
							book.setLoadState(3);
							book.setDownloadPercent(100);
						} else {
							// Otherwise the percent is recomputed from the download cache before
							// copying, because the stored value may lag behind.
							updateDownloadPercent(info);
							book.setLoadState(info.getLoadState());
							book.setDownloadPercent(info.getDownloadPercent());
						}
						if (!onlyState) {
							book.setId(info.getID());
							book.setBookId(info.getBookID());
							book.setDownloadTimes((int) info.getDownloadTime());
							book.setBookReadTimes((int) info.getReadTime());
							book.setBookSize(info.getBookSize());
							book.setBookPress(info.getPressID());
							book.setBookType(info.getBookType());
							book.setCreateDate(info.getCreateDate());
							book.setAppDownloadPath(info.getPath());
							book.setFileListURL(info.getFileListURL());
							book.setSerialNum(info.getSerialNum());
							book.setUnlockType(info.getUnlockType());
							book.setBookTagList(info.getBookTagList());
							book.setBookListID(info.getBookListID());
							book.setLockedPage(info.getLockedPage());
						}
					}
				}
			}
		}
	}
	
	private void registerListeners() {
		super.onAttachedToWindow();
		// The activity receives download progress, completion and queue callbacks from here on.
		DownloadTaskManager.getInstance(this).addDownloadListener(this);
		// Receives onChanged for book GUIDs until onDestroy unregisters it.
		BookListRegistry.getInstance().register(this);
	}
	

	
	/**
	 * Draws only when the list holds at least listOffset + 3 entries, even in landscape where just
	 * two slots show; otherwise the views are left as they were. For example, listOffset 3 needs a
	 * size of 6 or more.
	 */
	private void refreshBookViews(){
		if ((bookList != null) && (bookList.size() > this.listOffset + 2))
        {
            StoreBook book = (StoreBook)bookList.get(this.listOffset + 0);
            ImageLoader.getInstance().load(book.getCoverImagePath(), this.coverImage1);
            // Stars are halved for the widget, so 7 becomes a grade of 3.5.
            this.star1.setGrade(this, book.getStars() / 2.0F);
            this.titleText1.setText(ARUtil.getInstance().stripParentheses(book.getBookName()));
            // The literal marker "#r#n" is removed from the description text.
            this.descText1.setText(book.getBookDesc().replace("#r#n", ""));
            // States -1 and 4 both display as -1. States -2, 0, 1, 2 and 3 pass through unchanged.
            // Any other state leaves the bar's previous state.
            switch (book.getLoadState())
            {
            case -2: 
                this.progress1.setStateType(-2);
                break;
            case -1: 
            case 4: 
                this.progress1.setStateType(-1);
                break;
            case 0: 
                this.progress1.setStateType(0);
                break;
            case 1: 
                this.progress1.setStateType(1);
                break;
            case 2: 
                this.progress1.setStateType(2);
                break;
            case 3: 
                this.progress1.setStateType(3);
            }
            this.progress1.setProgress(book.getDownloadPercent());
            this.progress1.setEnabled(true);
			
            StoreBook book2 = (StoreBook)bookList.get(this.listOffset + 1);
            ImageLoader.getInstance().load(book2.getCoverImagePath(), this.coverImage2);
            this.star2.setGrade(this, book2.getStars() / 2.0F);
            this.titleText2.setText(ARUtil.getInstance().stripParentheses(book2.getBookName()));
            this.descText2.setText(book2.getBookDesc().replace("#r#n", ""));
            switch (book2.getLoadState())
            {
            case -2: 
                this.progress2.setStateType(-2);
                break;
            case -1: 
            case 4: 
                this.progress2.setStateType(-1);
                break;
            case 0: 
                this.progress2.setStateType(0);
                break;
            case 1: 
                this.progress2.setStateType(1);
                break;
            case 2: 
                this.progress2.setStateType(2);
                break;
            case 3: 
                this.progress2.setStateType(3);
            }
            this.progress2.setProgress(book2.getDownloadPercent());
            this.progress2.setEnabled(true);
            // The third slot is drawn only in portrait, because initViews looks up its views only
            // then.
            if (!this.isLandscape)
            {
                StoreBook book3 = (StoreBook)bookList.get(this.listOffset + 2);
                ImageLoader.getInstance().load(book3.getCoverImagePath(), this.coverImage3);
                this.star3.setGrade(this, book3.getStars() / 2.0F);
                this.titleText3.setText(ARUtil.getInstance().stripParentheses(book3.getBookName()));
                this.descText3.setText(book3.getBookDesc().replace("#r#n", ""));
                switch (book3.getLoadState())
                {
                case -2: 
                    this.progress3.setStateType(-2);
                    break;
                case -1: 
                case 4: 
                    this.progress3.setStateType(-1);
                    break;
                case 0: 
                    this.progress3.setStateType(0);
                    break;
                case 1: 
                    this.progress3.setStateType(1);
                    break;
                case 2: 
                    this.progress3.setStateType(2);
                    break;
                case 3:
                    this.progress3.setStateType(3);
                }
                this.progress3.setProgress(book3.getDownloadPercent());
                this.progress3.setEnabled(true);
            }
        }
    }
	
	/**
	 * Hides the spinner; the failed view is shown only when no books are loaded.
	 */
	private void updateLoadState() {
		progressView.setVisibility(View.GONE);
		if (bookList != null && bookList.size() > 0) {
			this.loadFailedView.setVisibility(View.GONE);
		} else {
			this.loadFailedView.setVisibility(View.VISIBLE);
		}
	}
	
	public void updateOrientation()
	{
		// 2 is Configuration.ORIENTATION_LANDSCAPE.
		if (getResources().getConfiguration().orientation == 2) {
			isLandscape = true;
		} else {
			isLandscape = false;
		}
	}
	
	/**
	 * Recorded by dispatchTouchEvent on down and up to detect horizontal swipes.
	 */
	float touchDownX = 0, touchUpX = 0, touchDownY = 0, touchUpY = 0;
	/**
	 * view事件监听
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back_recommend:
				Intent resultData = new Intent();
				// The list and offset are returned so the caller can reuse them without another
				// request and reopen on the same page.
				resultData.putExtra(".recommend_book_list", (Serializable)bookList);
				resultData.putExtra(".recommend_list_position", listOffset);
				setResult(Activity.RESULT_OK, resultData);
				finish();
				break;
			case R.id.iv_recommend_qa:
				// The quiz opens only when checkLogin passes, and its id is sent as "qaId".
				if (AppUtil.getInstance().checkLogin(RecommendDialogActivity.this)) {
					Intent intent = new Intent(RecommendDialogActivity.this, ExamActivity.class);
					intent.putExtra("qaId", qaId);
					startActivity(intent);
				}
				break;
			case R.id.recommend_change_list:
				// Landscape cycles 0, 2, 4, 6, 8, 10 and back to 0; portrait cycles 0, 3, 6, 9 and
				// back to 0. An offset outside the matching cycle, such as 1, is left unchanged.
				// For example, portrait offset 9 goes to 0.
				if (isLandscape) {
					if (listOffset == 0) {
						listOffset = 2;
					} else if (listOffset == 2) {
						listOffset = 4;
					} else if (listOffset == 4) {
						listOffset = 6;
					} else if (listOffset == 6) {
						listOffset = 8;
					} else if (listOffset == 8) {
						listOffset = 10;
					} else if (listOffset == 10) {
						listOffset = 0;
					}
				} else {
					if (listOffset == 0) {
						listOffset = 3;
					} else if (listOffset == 3) {
						listOffset = 6;
					} else if (listOffset == 6) {
						listOffset = 9;
					} else if (listOffset == 9) {
						listOffset = 0;
					}
				}
				refreshBookViews();
				EventTracker.getInstance(RecommendDialogActivity.this).trackReadingPagePressChange();
				break;
			case R.id.recommend_book1:
				int book1Off = listOffset + 0;
				if (bookList != null && bookList.size() > book1Off) {
					StoreBook book = bookList.get(book1Off);
					if (book != null) {
						// An entry in state -1 with a supported type first has its details
						// fetched; onDetailSuccess then replaces it and opens it. Every other
						// entry goes straight to BookDownloadHandler with 3.
						if (book.getLoadState() == -1 && StringUtil.isSupportedType(book.getBookType())) {
							BookDetailLoader.fetchBookDetail(book.getGUID(), RecommendDialogActivity.this, false);
							EventTracker.getInstance(RecommendDialogActivity.this).trackReadingPagePressDownload();
						} else {
							bookOpener = new BookDownloadHandler(RecommendDialogActivity.this, book);
							bookOpener.handleLoadState(3);
						}
					}
				}
				break;
			case R.id.recommend_book2:
				int book2Off = listOffset + 1;
				if (bookList != null && bookList.size() > book2Off) {
					StoreBook book = bookList.get(book2Off);
					if (book != null) {
						if (book.getLoadState() == -1 && StringUtil.isSupportedType(book.getBookType())) {
							BookDetailLoader.fetchBookDetail(book.getGUID(), RecommendDialogActivity.this, false);
							EventTracker.getInstance(RecommendDialogActivity.this).trackReadingPagePressDownload();
						} else {
							bookOpener = new BookDownloadHandler(RecommendDialogActivity.this, book);
							bookOpener.handleLoadState(3);
						}
					}
				}
				break;
			case R.id.recommend_book3:
				int book3Off = listOffset + 2;
				if (bookList != null && bookList.size() > book3Off) {
					StoreBook book = bookList.get(book3Off);
					if (book != null) {
						if (book.getLoadState() == -1 && StringUtil.isSupportedType(book.getBookType())) {
							BookDetailLoader.fetchBookDetail(book.getGUID(), RecommendDialogActivity.this, false);
							EventTracker.getInstance(RecommendDialogActivity.this).trackReadingPagePressDownload();
						} else {
							bookOpener = new BookDownloadHandler(RecommendDialogActivity.this, book);
							bookOpener.handleLoadState(3);
						}
					}
				}
				break;
			case R.id.recommend_bottom_view:
				Intent resultData1 = new Intent();
				resultData1.putExtra(".recommend_book_list", (Serializable)bookList);
				resultData1.putExtra(".recommend_list_position", listOffset);
				setResult(Activity.RESULT_OK, resultData1);
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	public void initViews(){
		// Must run first, because isLandscape decides below whether the third slot's views are
		// looked up and wired.
		updateOrientation();
		
		changeListView = (RelativeLayout)findViewById(R.id.recommend_change_list);
		bottomView = findViewById(R.id.recommend_bottom_view);
		backButton = (ImageView)findViewById(R.id.iv_back_recommend);
		loadFailedView = (LinearLayout)findViewById(R.id.load_failed);
		progressView = (RelativeLayout)findViewById(R.id.recommend_progress);
		
		book1Layout = (RelativeLayout)findViewById(R.id.recommend_book1);
		book2Layout = (RelativeLayout)findViewById(R.id.recommend_book2);
		
		changeListView.setOnClickListener(clickListener);
		book1Layout.setOnClickListener(clickListener);
		book2Layout.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		bottomView.setOnClickListener(clickListener);
		qaButton = findViewById(R.id.iv_recommend_qa);
		qaLine = findViewById(R.id.line_recommend_qa);
		// The quiz views may be absent from the layout in use, so each is null-checked.
		if (qaButton != null) {
			qaButton.setOnClickListener(clickListener);
		}
		if (qaId == 0) {
			if (qaButton != null)
				qaButton.setVisibility(View.GONE);
			if (qaLine != null)
				qaLine.setVisibility(View.GONE);
		}
		coverImage1 = (ImageView)findViewById(R.id.recommend_book_icon1);
		titleText1 = (TextView)findViewById(R.id.recommend_book_title1);
		star1 = (StarView)findViewById(R.id.rb_heart1);
		descText1 = (TextView)findViewById(R.id.recommend_book_desc1);
		progress1 = (TextProgressBar)findViewById(R.id.cp_download_state1);
		
		coverImage2 = (ImageView)findViewById(R.id.recommend_book_icon2);
		titleText2 = (TextView)findViewById(R.id.recommend_book_title2);
		star2 = (StarView)findViewById(R.id.rb_heart2);
		descText2 = (TextView)findViewById(R.id.recommend_book_desc2);
		progress2 = (TextProgressBar)findViewById(R.id.cp_download_state2);
		
		if (!isLandscape) {
			book3Layout = (RelativeLayout)findViewById(R.id.recommend_book3);
			
			coverImage3 = (ImageView)findViewById(R.id.recommend_book_icon3);
			titleText3 = (TextView)findViewById(R.id.recommend_book_title3);
			star3 = (StarView)findViewById(R.id.rb_heart3);
			descText3 = (TextView)findViewById(R.id.recommend_book_desc3);
			progress3 = (TextProgressBar)findViewById(R.id.cp_download_state3);
			book3Layout.setOnClickListener(clickListener);
		}
		isActive = true;
		// A list passed in the intent is drawn at once. Otherwise a new list is created, the
		// spinner is shown and the list is fetched by the book's guid.
		if (bookList != null && bookList.size() > 0) {
			refreshBookViews();
		} else {
			bookList = new ArrayList<StoreBook>();
			try {
				progressView.setVisibility(View.VISIBLE);
				loadRecommendList(URLS.GET_RECOMMEND_BOOK_LIST + "?bookGuid=" + guid);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Detects horizontal swipes of more than 208 pixels on the up event. A left swipe, such as
	 * down at x=500 and up at x=250, shows a toast. A right swipe with less than 300 pixels of
	 * vertical drift closes the screen with the same result as the back button. Either swipe
	 * returns false without passing the up event to the views. All other events go to super and
	 * return true.
	 */
	@Override
    public boolean dispatchTouchEvent( MotionEvent ev )
    {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownX = ev.getX();
			touchDownY = ev.getY();
		}
		if (ev.getAction() == MotionEvent.ACTION_UP) { 
            touchUpX = ev.getX();    
            touchUpY = ev.getY();  
            if (touchDownX - touchUpX > 208) {
            	AppUtil.getInstance().showToast(this, getString(R.string.is_scroll_right), 100);
            	return false;
            }else if(touchUpX - touchDownX > 208){
            	if (touchDownY - touchUpY < 300 && touchDownY - touchUpY > -300) {
            		Intent resultData1 = new Intent();
    				resultData1.putExtra(".recommend_book_list", (Serializable)bookList);
    				resultData1.putExtra(".recommend_list_position", listOffset);
    				setResult(Activity.RESULT_OK, resultData1);
    				finish();
				}
            	return false;
            } 
        }  
        super.dispatchTouchEvent(ev);
        return true;
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 100 with RESULT_OK hides the quiz button and line, and stores qaId 0 for this
		// guid in the database.
		if (requestCode == 100
				&& resultCode == Activity.RESULT_OK) {
			if (qaButton != null)
				qaButton.setVisibility(View.GONE);
			if (qaLine != null)
				qaLine.setVisibility(View.GONE);
			DatabaseHelper.getInstance(this).updateQaId(guid, 0);
		}
	}


	@Override
	public void onBackPressed() {
		Intent resultData = new Intent();
		resultData.putExtra(".recommend_book_list", (Serializable)bookList);
		resultData.putExtra(".recommend_list_position", listOffset);
		// The result is set before super.onBackPressed, which finishes the activity.
		setResult(Activity.RESULT_OK, resultData);
		super.onBackPressed();
	}

	/**
	 * Marks the first entry with the matching GUID as state 3 at 100 percent, then posts a redraw.
	 */
	@Override
	public void onDownloadSuccessful(final LoadInfor info) {
		if (!isActive || info == null || bookList == null)
			return;
		for (StoreBook book : bookList) {
			if (book.getGUID().equals(info.getBookGUID())) {
				book.setDownloadPercent(100);
				book.setLoadState(3);
				break;
			}
		}
		if (handler != null)
			handler.sendEmptyMessage(messageWhat);
	}

	@Override
	public void onDownLoading(LoadInfor info) {
		if (!isActive || bookList == null || info == null) {
			return;
		}
		// The percent comes from cached bytes over the book size, with progress clamped to the
		// size. Zero progress returns without changes. The value is capped at 99.9, so only
		// onDownloadSuccessful sets 100. For example, 9,995 of 10,000 bytes gives 99.95, which
		// becomes 99.9.
		long progress = CacheManager.getInstance().getProgress(info.getBookGUID());
		if (progress > info.getBookSize())
			progress = info.getBookSize();
		if (progress == 0)
			return;
		float percent = progress * 100f / info.getBookSize();
		if (percent > 99.9f)
			percent = 99.9f;
		for (StoreBook book : bookList) {
			if (book.getGUID().equals(info.getBookGUID())) {
				book.setDownloadPercent(percent);
				// State 2 is applied on every progress tick.
				book.setLoadState(2);
				break;
			}
		}
		if (handler != null)
			handler.sendEmptyMessage(messageWhat);
	}

	@Override
	public void onUpdateQueueView() {
		if (!isActive)
			return;
		// Only state and percent are refreshed, not the other stored fields.
		mergeLocalState(true);
		if (handler != null)
			handler.sendEmptyMessage(messageWhat);
	}

	@Override
	public void onDetailSuccess(Book book) {
		if (book == null)
			return;
		// The converted detail replaces the entry at the same index, so the book stays in its
		// slot.
		StoreBook storeBook = BookConverter.toStoreBook(book);
		synchronized (lock) {
			for (int i = 0; i < bookList.size(); i++) {
				StoreBook info = bookList.get(i);
				if (book.getGUID().equals(info.getGUID())) {
					bookList.remove(i);
					bookList.add(i, storeBook);
					break;
				}
			}
		}
		// The detailed book is opened even when no list entry matched its GUID.
		bookOpener = new BookDownloadHandler(this, storeBook);
		bookOpener.handleLoadState(3);
	}

	@Override
	public void onDetailFailed(VolleyError error) {
		Toast.makeText(this, getString(R.string.get_book_detail_fail), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onChanged(List<String> bookGuids) {
		if (!isActive || bookList == null || bookGuids == null) 
			return;
		for (String guid : bookGuids) {
			synchronized (lock) {
				for (StoreBook book : bookList) {
					if (book.getGUID().equals(guid) && book.getLoadState() == 2) {
						DownloadTaskManager.getInstance(this).pauseDownload(book.getGUID(), false);
						book.setLoadState(-2);
						break;
					} else if (book.getGUID().equals(guid)) {
						book.setLoadState(-2);
						break;
					}
				}
			}
		}
		if (handler != null)
			handler.sendEmptyMessage(messageWhat);
	}

}
