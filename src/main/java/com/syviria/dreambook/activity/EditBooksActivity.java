/*
 * Shows the logged-in user's self-made books as a list, built by merging a book list fetched from
 * the server with the books stored in the local database. It keeps each row's status and download
 * progress current from upload, download and push-message callbacks. initViews registers this
 * activity with MyReceiver, UploadService and DownloadManager2 and starts the load, and onDestroy
 * unregisters it. Callbacks change entries in diyBooks, the list the adapter shows, and post
 * refreshWhat to MessageHandler, which hides the loading view and notifies the adapter.
 * completedBooks tracks entries that reached load state -4 so that onDownloadSuccessful can write
 * that state to the database.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.EditBooksAdapter;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.DIYBook;
import com.syviria.dreambook.model.IDownloadListener;
import com.syviria.dreambook.model.IMessageListener;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.UploadInfo;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.download.CacheManager;
import com.syviria.dreambook.util.download.DownloadManager2;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.cache.BookUploadListener;
import com.syviria.dreambook.util.cache.UploadCallback;
import com.syviria.dreambook.util.cache.UploadService;
import com.syviria.jpush.MyReceiver;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.kobjects.base64.Base64;

public class EditBooksActivity extends ToolbarActivity implements View.OnClickListener, IDownloadListener, IMessageListener,
		BookUploadListener, UploadCallback {
	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLayoutManager;
	private EditBooksAdapter adapter;
	private String userId;
	private RelativeLayout loadingLayout;
	private TextView editBookText;
	private LinearLayout noMakeBookLayout;
	private MessageHandler handler;
    /**
     * The same list object is handed to EditBooksAdapter, so every add, clear or sort here changes
     * what the list shows once the adapter is notified.
     */
    private List<DIYBook> diyBooks = new ArrayList<DIYBook>();
    /**
     * Message code that makes handleRefreshMessage notify the adapter; any other code only hides
     * the loading overlay.
     */
    private final int refreshWhat = 1001;
	/**
	 * Held only while updateLoadStates walks diyBooks.
	 */
	private Object lock = new Object();
    /**
     * Subset of diyBooks whose load state reached -4; onDownloadSuccessful writes -4 to the
     * database only for books found here.
     */
    private List<DIYBook> completedBooks = new ArrayList<DIYBook>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_books_layout);
		// Created before initViews because the callbacks registered there post refreshWhat through
		// this handler.
		handler = new MessageHandler(this);
		initViews();
		updateTitle();
	}

	/**
	 * Holds the activity through a SoftReference, so a queued message does not keep it strongly
	 * reachable; if the reference is cleared, the message is dropped.
	 */
	private static class MessageHandler extends Handler {
		private SoftReference<Activity> activityRef = null;

		public MessageHandler(Activity activity) {
			activityRef = new SoftReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if ((activityRef.get()) != null) {
				// The cast holds because the only construction passes this EditBooksActivity.
				EditBooksActivity activity = (EditBooksActivity) activityRef.get();
				activity.handleRefreshMessage(msg);
			}
		}
	}

	private void handleRefreshMessage(Message message) {
		// Runs for every message, whatever its code.
		loadingLayout.setVisibility(View.GONE);
		switch (message.what) {

		case refreshWhat:
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Worked example: size 2000 and cached progress 500 give 25; progress 2500 is clamped to 2000
	 * and gives 100. Zero progress or zero size gives 0 and avoids dividing by zero. A book
	 * already at 100 or more is set to 100 without reading the cache.
	 */
	private void updateDownloadPercent(Book book) {
		if (book.getDownloadPercent() < 100) {
			long position = CacheManager.getInstance().getProgress(book.getGUID());
			if (position > book.getBookSize()) {
				position = book.getBookSize();
			}
			if (position == 0 || book.getBookSize() == 0) {
				book.setDownloadPercent(0);
			} else {
				float percent = (float) position * 100f / (float) book.getBookSize();
				book.setDownloadPercent(percent);
			}
		} else {
			book.setDownloadPercent(100);
		}
	}

	/**
	 * Each local book takes the description, size, status, file list and cause from the server
	 * entry with the same GUID and gets existence state 3. That server entry is then removed, so
	 * the leftover server-only entries appended afterwards are not duplicates. The final scan
	 * covers all of diyBooks, not just the entries added here.
	 */
	private void mergeBooks(List<DIYBook> listFromServer, List<Book> listInDb) {
		DIYBook diyBook;
		for (Book book : listInDb) {
			updateDownloadPercent(book);
			diyBook = BookConverter.toDiyBook(book);
			Iterator<DIYBook> it = listFromServer.iterator();
			while (it.hasNext()) {
				DIYBook serverBook = it.next();
				if (diyBook.getBookGUID().equals(serverBook.getBookGUID())) {
					diyBook.setExistence_state(3);
					diyBook.setBookDesc(serverBook.getBookDesc());
					diyBook.setBookSize(serverBook.getBookSize());
					diyBook.setBookStatus(serverBook.getBookStatus());
					diyBook.setBookFileList(serverBook.getBookFileList());
					diyBook.setBookUnderCause(serverBook.getBookUnderCause());
					// Removing through the iterator avoids a ConcurrentModificationException, and
					// the break means one server entry at most is consumed per local book.
					it.remove();
					break;
				}
			}
			diyBooks.add(diyBook);
		}
		diyBooks.addAll(listFromServer);
        for (DIYBook book : diyBooks) {
            if (book.getLoadState() == -4) {
                completedBooks.add(book);
            }
        }
    }

	private void updateTitle() {
		// When the extra is absent the default 0 selects the edit-existing-book title.
		if (getIntent().getIntExtra("title_type", 0) == 0) {
			toolbar.setTitle(getString(R.string.edit_exist_book));
		} else {
			toolbar.setTitle(getString(R.string.my_book));
		}
	}

	private void initViews() {
        // Registered under the class name, which is the same key onDestroy uses to remove it.
        MyReceiver.addMessageListener(EditBooksActivity.class.getName(), this);
		loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
		editBookText = (TextView) findViewById(R.id.tv_edit_book);
		// Text form of the logged-in user's id, used both for the database query and, encrypted,
		// in the request URL.
		userId = String.valueOf(DatabaseHelper.getInstance(this).findLoginUserId());
		mRecyclerView = (RecyclerView) findViewById(R.id.books_list);
		noMakeBookLayout = (LinearLayout) findViewById(R.id.ll_no_make_book);
		mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		findViewById(R.id.btn_make_book).setOnClickListener(this);
		mRecyclerView.setLayoutManager(mLayoutManager);
		// Draws a divider under each visible row, inset by leftOffset on both sides.
		mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
				super.onDraw(c, parent, state);
				Paint dividerPaint = new Paint();
				dividerPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.login_register_05));
				dividerPaint.setColor(getResources().getColor(R.color.mine_background));
				int leftOffset = getResources().getDimensionPixelSize(R.dimen.login_register_15);
				int childCount = parent.getChildCount();
				for (int i = 0; i < childCount; i++) {
					View child = parent.getChildAt(i);
					c.drawLine(parent.getLeft() + leftOffset, child.getBottom(), parent.getRight() - leftOffset, child.getBottom(), dividerPaint);
				}
			}
		});
		// On the offline path diyBooks is filled synchronously here, and the adapter built next
		// receives that same list, so those rows show without a separate notify.
		loadBooksFromServer();
		adapter = new EditBooksAdapter(this, diyBooks);
		mRecyclerView.setAdapter(adapter);

		// Once the user has scrolled down at least once (dy > 0), every later scroll-state change
		// asks the adapter to show its footer.
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			boolean hasDragged = false;

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				if (hasDragged) {
					adapter.showFooter();
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				if (dy > 0) {
					hasDragged = true;
				}
			}
		});
        // These registrations route upload and download progress and state changes to this
        // activity's listener methods.
        UploadService.getInstance().addCallback(this);
        UploadService.getInstance().addBookListener(this);
		DownloadManager2.getInstance(this).addDownloadListener(this);
	}

	/**
	 * Appends to diyBooks and never clears it, so a reload must clear the list first, as
	 * onActivityResult request 2 does. A null or empty server list converts the database books as
	 * they are, without updating their download percent.
	 */
	private void loadLocalBooks(List<DIYBook> listFromServer) {
		DIYBook diyBook;
		List<Book> listInDb = DatabaseHelper.getInstance(this).findBooksByCreater(userId);
		if (listFromServer == null || listFromServer.size() == 0) {
			for (Book book : listInDb) {
				diyBook = BookConverter.toDiyBook(book);
				diyBooks.add(diyBook);
			}
		} else {
			mergeBooks(listFromServer, listInDb);
		}
	}

	/**
	 * The first pass compares every pair and collects each GUID that appears twice or more; an
	 * empty or one-item list skips it. The second pass removes, per such GUID, the first entry
	 * whose status is not 2. Example: three entries for GUID A with statuses 1, 2, 1 leave the
	 * status-2 entry and the later status-1 entry. The given list is changed in place and
	 * returned.
	 */
	private List<DIYBook> removeDuplicates(List<DIYBook> booksFromServer) {
		Set<String> bookGuids = new HashSet<String>();
		for (int i = 0; i < booksFromServer.size() - 1; i++) {
			DIYBook book1 = booksFromServer.get(i);
			for (int j = i + 1; j < booksFromServer.size(); j++) {
				DIYBook book2 = booksFromServer.get(j);
				if (book1.getBookGUID().equals(book2.getBookGUID())) {
					bookGuids.add(book1.getBookGUID());
				}
			}
		}
		for (String bookGuid : bookGuids) {
			Iterator<DIYBook> it = booksFromServer.iterator();
			while (it.hasNext()) {
				DIYBook curBook = it.next();
				if (bookGuid.equals(curBook.getBookGUID()) && curBook.getBookStatus() != 2) {
					it.remove();
					break;
				}
			}
		}
		return booksFromServer;
	}

	private void loadBooksFromServer() {
		if (!AppUtil.getInstance().isNetworkAvailable(this)) {
			loadLocalBooks(null);
			if (diyBooks.size() == 0) {
				showNoMakeBookLayout();
			} else {
				noMakeBookLayout.setVisibility(View.GONE);
			}
		} else {
			loadingLayout.setVisibility(View.VISIBLE);
			// The URL is GET_DIYBOOK_LIST followed by the Base64 form of the encrypted user id.
			EncodedJsonRequest request = new EncodedJsonRequest(Method.GET, URLS.GET_DIYBOOK_LIST
					+ Base64.encode(CryptoUtil.encryptToBytes(userId, true)), null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (contentSet) {
						if (!ResponseHeaderParser.hasError(response)) {
							// The encrypted Body field is decrypted and then parsed as a JSON
							// array of DIYBook.
							String diyBookList = CryptoUtil.decrypt(response.optString("Body"));
							try {
								List<DIYBook> booksFromServer = JSON.parseArray(diyBookList, DIYBook.class);
								booksFromServer = removeDuplicates(booksFromServer);
								// Runs before loadLocalBooks, so the load state 3 it writes to
								// matching database rows is in place when findBooksByCreater reads
								// them.
								markBooksDownloading(booksFromServer);
								loadLocalBooks(booksFromServer);
								adapter.notifyDataSetChanged();
								loadingLayout.setVisibility(View.GONE);
								if (diyBooks.size() == 0) {
									showNoMakeBookLayout();
								} else {
									noMakeBookLayout.setVisibility(View.GONE);
								}
							} catch (JSONException e) {
								loadingLayout.setVisibility(View.GONE);
								loadLocalBooks(null);
								adapter.notifyDataSetChanged();
								AppUtil.getInstance().showCustomToast(EditBooksActivity.this, getString(R.string.get_resource_error), Toast.LENGTH_SHORT);
							}
						} else {
							loadingLayout.setVisibility(View.GONE);
							loadLocalBooks(null);
							adapter.notifyDataSetChanged();
							AppUtil.getInstance().showCustomToast(EditBooksActivity.this, getString(R.string.get_resource_error), Toast.LENGTH_SHORT);
						}
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Falls back to the local books, and shows the empty layout only if there are
					// still none.
					Logger.logDebug("error");
					loadingLayout.setVisibility(View.GONE);
					loadLocalBooks(null);
					adapter.notifyDataSetChanged();
					if (diyBooks.size() == 0) {
						showNoMakeBookLayout();
					}
				}
			});
			// The queue is initialised with this context before the request is added.
			RequestQueueManager.getInstance().initQueue(this);
			RequestQueueManager.getInstance().addRequest(request);
		}
	}

    /**
     * Copies load states from the database's unfinished books onto the matching rows, after
     * forcing books that need an update to -2. A book not in state -4 but at 100 percent or more
     * is shown as 3. Example: database state 2 at 100 percent gives row state 3, and state -4 at
     * 100 percent stays -4.
     */
    private void updateLoadStates() {
        if (diyBooks == null || diyBooks.size() == 0) {
            return;
        }
        List<Book> uploadingBooks = DatabaseHelper.getInstance(this).getUnfinishedBooks();
        if (uploadingBooks == null || uploadingBooks.size() == 0) {
            return;
        }
        for (Book book : uploadingBooks) {
            if (book.isNeedUpdate()) {
                book.setLoadState(-2);
            }
            synchronized (lock) {
                for (DIYBook diyBook : diyBooks) {
                    if (book.getGUID().equals(diyBook.getBookGUID())) {
                        if (book.getLoadState() != -4 && book.getDownloadPercent() >= 100) {
                            diyBook.setLoadState(3);
                        } else {
                            diyBook.setLoadState(book.getLoadState());
                        }
                    }
                }
            }
        }

    }

	public void showNoMakeBookLayout() {
		noMakeBookLayout.setVisibility(View.VISIBLE);
	}

    @Override
    public void onBookChanged(String bookGuid, int newState, String reason) {
        if (!TextUtils.isEmpty(bookGuid)) {
            for (DIYBook book : diyBooks) {
                if (bookGuid.equals(book.getBookGUID())) {
                    book.setLoadState(-4);
                    book.setBookStatus(2);
                    book.setHasRead(false);
                    book.setDownloadPercent(100);
                    book.setExistence_state(3);
                    break;
                }
            }
            if (handler != null) {
                handler.sendEmptyMessage(refreshWhat);
            }
         }
    }

	@Override
	public void onProgress(String bookGuid, long position, long size, boolean isSuccess) {
        // Uses the cached progress rather than the position argument, clamped to size. Example:
        // 900 of 1000 gives 90 and state 2; 100 or more gives state -4 and adds the row to
        // completedBooks once.
        long exactPosition = CacheManager.getInstance().getProgress(bookGuid);
        if (exactPosition > size) {
            exactPosition = size;
        }
		float progress = (float) exactPosition * 100 / size;
        if (diyBooks != null && diyBooks.size() > 0) {
            for (DIYBook diyBook : diyBooks) {
                // Rows in load state 3 keep their percent and state unchanged here.
                if (diyBook.getLoadState() == 3) {
                    continue;
                }
                if (bookGuid.equals(diyBook.getBookGUID())) {
                    diyBook.setDownloadPercent(progress);
                    if (progress >= 100) {
                        diyBook.setLoadState(-4);
                        if (!completedBooks.contains(diyBook)) {
                            completedBooks.add(diyBook);
                        }
                    } else {
                        diyBook.setLoadState(2);
                    }
                }
            }
        }
        if (handler != null) {
            handler.sendEmptyMessage(refreshWhat);
        }
    }

    @Override
    public void onQueueChanged(List<UploadInfo> list) {
        if (handler != null) {
            handler.sendEmptyMessage(refreshWhat);
        }
    }

    /**
     * For each server book that already exists locally and whose status is not 2, the database
     * load state is set to 3.
     */
    public void markBooksDownloading(List<DIYBook> books) {
        if (books == null || books.size() == 0) {
            return;
        }
        for (DIYBook book : books) {
            if (DatabaseHelper.getInstance(this).findBookByGuid(book.getBookGUID()) != null
                    && book.getBookStatus() != 2) {
                DatabaseHelper.getInstance(this).updateLoadState(book.getBookGUID(), 3);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sorts newest creation time first and scrolls to the top on every return, including a
        // cancelled one, before the result is handled.
        Collections.sort(diyBooks, new Comparator<DIYBook>() {
            @Override
            public int compare(DIYBook leftBook, DIYBook rightBook) {
                return rightBook.getBookCreateTime().compareTo(leftBook.getBookCreateTime());
            }
        });
        mLayoutManager.scrollToPosition(0);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Resets the adapter's current book to load state -5 and 0 percent.
                case 1:
                    if (adapter != null) {
                        adapter.getCurrentBook().setLoadState(-5);
                        adapter.getCurrentBook().setDownloadPercent(0);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 2:
                    // Both lists are cleared before reloading because loadLocalBooks and
                    // mergeBooks only append.
                    diyBooks.clear();
                    completedBooks.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    loadBooksFromServer();
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_make_book:
				Intent intent = new Intent(EditBooksActivity.this, DIYBookActivity.class);
				// Request code 2 is the one onActivityResult answers by reloading the whole list.
				startActivityForResult(intent, 2);
				break;
			default:
				break;
		}
	}

    @Override
    public void onDownLoading(LoadInfor loadInfor) {
        if (diyBooks == null || loadInfor == null) {
            return;
        }
        long progress = CacheManager.getInstance().getProgress(loadInfor.getBookGUID());
        if (progress > loadInfor.getBookSize()) {
            progress = loadInfor.getBookSize();
        }
        float percent = (float) progress * 100 / loadInfor.getBookSize();
        for (DIYBook book : diyBooks) {
            if (book.getBookGUID().equals(loadInfor.getBookGUID())) {
                book.setDownloadPercent(percent);
                book.setLoadState(2);
                if (handler != null) {
                    handler.sendEmptyMessage(refreshWhat);
                }
                break;
            }
        }
    }

    @Override
    public void onDownloadSuccessful(LoadInfor loadInfor) {
        if (loadInfor == null) {
            return;
        }
        for (DIYBook book : diyBooks) {
            if (loadInfor.getBookGUID().equals(book.getBookGUID())) {
                book.setDownloadPercent(100);
                book.setExistence_state(3);
                book.setHasRead(false);
                break;
            }
        }
        for (DIYBook book : completedBooks) {
            if (loadInfor.getBookGUID().equals(book.getBookGUID())) {
                DatabaseHelper.getInstance(this).updateLoadState(loadInfor.getBookGUID(), -4);
                break;
            }
        }
        if (handler != null) {
            handler.sendEmptyMessage(refreshWhat);
        }
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
        UploadService.getInstance().removeCallback(this);
		DownloadManager2.getInstance(this).removeDownloadListener(this.toString());
        UploadService.getInstance().removeBookListener(this);
		MyReceiver.removeMessageListener(EditBooksActivity.class.getName());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause so the analytics session follows the activity's
		// visibility.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

    @Override
    public void onUpdateQueueView() {
        updateLoadStates();
        if (handler != null) {
            handler.sendEmptyMessage(refreshWhat);
        }
    }

    /**
     * Left empty; only the five-argument onReceiveMsg acts on push messages.
     */
    @Override
    public void onReceiveInfo() {

    }

    @Override
    public void onReceiveInfo(String bookGUId) {

    }

    @Override
    public void onReceiveMsg(String topic, String msgId, String sendTime) {

    }

    @Override
    public void onReceiveMsg(String topic, String msgId, String sendTime, String bookStatus, String bookGUID) {
        for (DIYBook book : diyBooks) {
            if (book.getBookGUID().equals(bookGUID)) {
                if ("0".equals(bookStatus) || "2".equals(bookStatus)) {
                    book.setBookStatus(1);
                } else if ("1".equals(bookStatus)) {
                    book.setBookStatus(3);
                    book.setLoadState(3);
                } else if ("3".equals(bookStatus)) {
                    book.setBookStatus(0);
                    book.setLoadState(3);
                }
                book.setHasRead(false);
                completedBooks.remove(book);
                break;
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

}
