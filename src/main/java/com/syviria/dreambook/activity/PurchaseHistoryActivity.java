package com.syviria.dreambook.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.PurchaseHistoryAdapter;
import com.syviria.dreambook.bus.PurchaseCache;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.IBookDeleteListener;
import com.syviria.dreambook.model.IDownloadListener;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.PurchaseBook;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.StubListRegistry;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.download.CacheManager;
import com.syviria.dreambook.util.download.DownloadManager2;
import com.syviria.dreambook.util.net.GuidProvider;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PurchaseHistoryActivity extends ToolbarActivity implements View.OnClickListener, IBookDeleteListener,
		IDownloadListener, StubListRegistry.StubListener
{

	private View noHistoryView;
	private TextView noResultText;
	private RecyclerView recyclerView;
	private ViewGroup loadFailedView;
	private List<PurchaseBook> purchases;
	private LinearLayoutManager layoutManager;
	private String deviceId;
	private BroadcastReceiver unlockReceiver;
	private PurchaseHistoryAdapter historyAdapter;
	private MessageHandler handler;
	private final int MSG_UPDATE = 1001;
	private final int MSG_NETWORK_ERROR = -1003;
	private int pageIndex = 1;
	private int limit = Integer.MAX_VALUE;
	private RelativeLayout loadingView;
	private boolean refreshing = false;
	private Object lock = new Object();
	private int userId = 0;
	private boolean stopped = false;
	private RelativeLayout loginView;
	private Button loginButton;
	private boolean updating = false;
	private int filterMode = 1;
	private List<PurchaseBook> allPurchases = new ArrayList<PurchaseBook>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase_history_layout);
		handler = new MessageHandler(this);
		userId = DatabaseHelper.getInstance(this).findLoginUserId();
		initViews();
		bindListeners();
		registerUnlockReceiver();
		deviceId = UserDeviceDao.getInstance().getDeviceId(this, String.valueOf(userId));
		loadPurchaseHistory();
	}

	private void loadPurchaseHistory()
	{

		if (!AppUtil.getInstance().isNetworkAvailable(this))
		{
			loadFailedView.setVisibility(View.VISIBLE);
			return;
		}
		if (!TextUtils.isEmpty(deviceId))
		{
			requestPurchaseHistory();
		} else
		{
			loadingView.setVisibility(View.VISIBLE);
			ServiceHub.getInstance().requestGuid(new GuidProvider.GuidCallback()
			{

				@Override
				public void onGuid(String guid)
				{

					deviceId = guid;
					requestPurchaseHistory();
					UserDeviceDao.getInstance().updateDeviceId(PurchaseHistoryActivity.this, String.valueOf(userId),
							deviceId);
				}

				@Override
				public void onError2(String error)
				{

					if (handler != null)
					{
						handler.sendEmptyMessage(MSG_NETWORK_ERROR);
					}
				}
			}, "2", AppUtil.getInstance().getDeviceInfo());
		}
	}

	private static class MessageHandler extends Handler
	{

		private SoftReference<Activity> activityRef = null;

		public MessageHandler(Activity activity)
		{

			activityRef = new SoftReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{

			super.handleMessage(msg);
			if (activityRef.get() != null)
			{
				((PurchaseHistoryActivity) activityRef.get()).dispatchMessage(msg);
			}
		}
	}

	private void showEmptyMessage(int resId)
	{

		noResultText.setText(resId);
		noHistoryView.setVisibility(View.VISIBLE);
		recyclerView.setVisibility(View.GONE);
	}

	private void dispatchMessage(Message msg)
	{

		loadingView.setVisibility(View.GONE);
		switch (msg.what)
		{
		case MSG_UPDATE:
			if (historyAdapter != null)
			{
				historyAdapter.notifyDataSetChanged();
			}
			updating = false;
			break;
		case MSG_NETWORK_ERROR:
			showEmptyMessage(R.string.network_ill);
			break;
		default:
			break;
		}
	}

	@SuppressLint("InflateParams")
	private void initViews()
	{

		loadFailedView = (ViewGroup) findViewById(R.id.load_failed);
		loadFailedView.setOnClickListener(this);
		purchases = new ArrayList<PurchaseBook>();
		((RadioGroup) findViewById(R.id.rg)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{

				switch (checkedId)
				{
				case R.id.rb_download_all:
					filterMode = 1;
					refreshList();
					break;

				case R.id.rb_download_from_other:
					filterMode = 2;
					loadingView.setVisibility(View.GONE);
					if (DatabaseHelper.getInstance(PurchaseHistoryActivity.this).findLoginUserId() == 0)
					{
						if (noHistoryView.getVisibility() == View.VISIBLE)
						{
							noHistoryView.setVisibility(View.GONE);
						}
						loginView.setVisibility(View.VISIBLE);
					} else
					{
						refreshList();
					}
					break;

				default:
					break;
				}
			}
		});
		loginView = (RelativeLayout) findViewById(R.id.rl_login);
		loginButton = (Button) findViewById(R.id.btn_login);
		recyclerView = (RecyclerView) findViewById(R.id.history_list);
		noHistoryView = findViewById(R.id.rl_no_history);
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{

				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		noResultText = (TextView) findViewById(R.id.txt_no_search_rslt);
		loadingView = (RelativeLayout) findViewById(R.id.rl_loading);
		layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new RecyclerView.ItemDecoration()
		{

			@Override
			public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
			{

				super.onDraw(c, parent, state);
				final Paint paint = new Paint();
				paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.login_register_05));
				paint.setColor(getResources().getColor(R.color.mine_background));

				int dividerW = getResources().getDimensionPixelSize(R.dimen.login_register_15);
				final int childCount = parent.getChildCount();
				for (int i = 0; i < childCount; i++)
				{
					final View child = parent.getChildAt(i);
					c.drawLine(parent.getLeft() + dividerW, child.getBottom(), parent.getRight() - dividerW,
							child.getBottom(), paint);
				}
			}
		});
	}

	private void bindListeners()
	{

		loginButton.setOnClickListener(this);
		loginView.setOnClickListener(this);
		loginView.setSoundEffectsEnabled(false);
		recyclerView.setOnScrollListener(new ScrollListener());
		DownloadManager2.getInstance(this).addDownloadListener(this);
		DownloadManager2.getInstance(this).addDeleteListener(this);
		StubListRegistry.getInstance().register(this);
	}

	private void updateEmptyState()
	{

		if (purchases.size() > 0)
		{
			recyclerView.setVisibility(View.VISIBLE);
			noHistoryView.setVisibility(View.GONE);
		} else
		{
			recyclerView.setVisibility(View.GONE);
			noHistoryView.setVisibility(View.VISIBLE);
		}
	}

	private void refreshList()
	{

		switch (filterMode)
		{
		case 1:
			if (loginView.getVisibility() == View.VISIBLE)
			{
				loginView.setVisibility(View.GONE);
			}
			purchases.clear();
			purchases.addAll(allPurchases);
			break;
		case 2:
			removeLocalBooks();
			break;
		default:
			break;
		}
		if (historyAdapter != null)
		{
			historyAdapter.setShowFooter(false);
			historyAdapter.notifyDataSetChanged();
		}
		updateEmptyState();
	}

	private void removeLocalBooks()
	{
		List<Book> localBooks = DatabaseHelper.getInstance(PurchaseHistoryActivity.this).getBooksOrderedByIndex();
		if(localBooks !=null && localBooks.size()>0){
			for(Book localBook : localBooks){
				for(Iterator<PurchaseBook> it =purchases.iterator();it.hasNext();){
					PurchaseBook remoteBook = it.next();
					if(localBook.getGUID().equals(remoteBook.getGUID())){
						it.remove();
					}
				}
			}
		}
	}

	private void syncDownloadStates()
	{
		
		List<Book> downloadings = DatabaseHelper.getInstance(PurchaseHistoryActivity.this).getBooksOrderedByIndex();
		if (downloadings == null || downloadings.size() == 0)
		{
			return;
		}
		for (Book download : downloadings)
		{
			if (download.isNeedUpdate())
			{
				download.setLoadState(-2);
			}
			synchronized (lock)
			{
				for (PurchaseBook p : purchases)
				{
					if (download.getGUID().equals(p.getGUID()))
					{
						p.setBookType(download.getBookType());
						if (download.getDownloadPercent() >= 100)
						{
							p.setLoadState(3);
						}else{
							p.setLoadState(download.getLoadState());
						}
					}
				}
			}
			
		}
	}

	private void openLogin()
	{

		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("type", 1);
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.anim_login_up, 0);
	}

	private void requestPurchaseHistory()
	{

		loadingView.setVisibility(View.VISIBLE);
		EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.DOWNLOAD_LOGS, null,
				new Response.Listener()
				{

					@Override
					public void onResponse(Object arg0)
					{

						JSONObject response = (JSONObject) arg0;
						handleLogsResponse(response);
					}

					public void handleLogsResponse(JSONObject response)
					{

						if (contentSet && !ResponseHeaderParser.hasError(response))
						{
							loadingView.setVisibility(View.GONE);
							String responseEncoded = response.optString("Body");
							String responseDecoded = CryptoUtil.decrypt(responseEncoded);
							PurchaseCache.getInstance().writeCache(PurchaseHistoryActivity.this, responseDecoded);
							List<PurchaseBook> copy = null;
							try
							{
								copy = ARUtil.getInstance().parsePurchaseBooks(responseDecoded);
								PurchaseCache.getInstance().replaceBooks(copy);
								allPurchases.clear();
								allPurchases.addAll(copy);
								purchases.clear();
								purchases.addAll(copy);
								syncDownloadStates();
								if (historyAdapter == null)
								{
									historyAdapter = new PurchaseHistoryAdapter(PurchaseHistoryActivity.this,
											purchases);
									recyclerView.setAdapter(historyAdapter);
									updateEmptyState();
									historyAdapter.setClickListener(new PurchaseHistoryAdapter.OnItemClickListener()
									{

										@Override
										public void onItemClick(View view, int position)
										{

											if (position >= 0 && position < purchases.size())
											{
												PurchaseBook target = purchases.get(position);
												if (target.getLoadState() == 3)
												{
													Book book = BookConverter.fromPurchaseBook(target);
													ARUtil.getInstance().startBook(book, PurchaseHistoryActivity.this);
												}

											}
										}
									});
								} else
								{
									refreshList();
								}
							} catch (JSONException e)
							{
							}

						} else
						{
							AppUtil.getInstance().showCustomToast(PurchaseHistoryActivity.this,
									getString(R.string.get_resource_error), Toast.LENGTH_SHORT);
						}

					}
				}, new Response.ErrorListener()
				{

					@Override
					public void onErrorResponse(VolleyError arg0)
					{

						Logger.logDebug("error");
					}
				})
		{

			@Override
			public byte[] getBody()
			{

				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("deviceID", deviceId);
				params.put("userID", userId);
				return encodeBody(params);
			}
		};
		RequestQueueManager.getInstance().addRequest(request);
	}

	private void registerUnlockReceiver()
	{

		IntentFilter filter = new IntentFilter();
		filter.addAction("action_unlock_book");
		unlockReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{

				String guid = intent.getStringExtra("guid");
				int surplusTimes = intent.getIntExtra("surplusTimes", 0);
				updateSurplusTimes(guid, surplusTimes);
			}
		};
		registerReceiver(unlockReceiver, filter);
	}

	public void updateSurplusTimes(String guid , int times)
	{
		
		if (!TextUtils.isEmpty(guid))
		{
			for (PurchaseBook p : purchases)
			{
				if (guid.equals(p.getGUID()))
				{
					p.setSurplusUnlockTimes(times);
					break;
				}
			}
			if (historyAdapter != null)
			{
				historyAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
			case 1:
				if (loginView.getVisibility() == View.VISIBLE)
				{
					loginView.setVisibility(View.GONE);
				}
				deviceId = UserDeviceDao.getInstance().getDeviceId(this, String.valueOf(userId));
				userId = DatabaseHelper.getInstance(this).findLoginUserId();
				requestPurchaseHistory();
				break;

			default:
				break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{

		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void onClick(View view)
	{

		switch (view.getId())
		{
		case R.id.load_failed:
			loadFailedView.setVisibility(View.GONE);
			loadPurchaseHistory();
			break;
		case R.id.btn_login:
			openLogin();
			break;
		}
	}

	@Override
	public void onDeleteCompleted(String guid)
	{

		if (purchases == null || TextUtils.isEmpty(guid))
		{
			return;
		}
		synchronized (lock)
		{
			for (PurchaseBook p : purchases)
			{
				if (p.getGUID().equals(guid))
				{
					p.setLoadState(-1);
					if (handler != null)
					{
						handler.sendEmptyMessage(MSG_UPDATE);
					}
					break;
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{

		DownloadManager2.getInstance(this).removeDownloadListener(this.toString());
		DownloadManager2.getInstance(this).removeDeleteListener(this.toString());
		unregisterReceiver(unlockReceiver);
		if (handler != null)
		{
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDownloadSuccessful(LoadInfor vo)
	{

	}

	@Override
	public void onDownLoading(LoadInfor vo)
	{

		if (vo != null)
		{
			long progress = CacheManager.getInstance().getProgress(vo.getBookGUID());
			float percent = 0;
			// the cached size may exceed the book size, cap it at 100%
			if (progress > vo.getBookSize())
			{
				progress = vo.getBookSize();
			}
			percent = progress * 100.0F / vo.getBookSize();
			for (PurchaseBook p : purchases)
			{
				if (p.getGUID().equals(vo.getBookGUID()))
				{
					p.setDownloadPercent(percent);
					p.setLoadState(2);
					if (handler != null)
					{
						handler.sendEmptyMessage(MSG_UPDATE);
					}
					break;
				}
			}
		}
	}

	@Override
	protected void onPause()
	{

		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume()
	{

		MobclickAgent.onResume(this);
		super.onResume();
	}

	private class ScrollListener extends RecyclerView.OnScrollListener
	{

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState)
		{

			super.onScrollStateChanged(recyclerView, newState);
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy)
		{

			super.onScrolled(recyclerView, dx, dy);
			if (dy > 0)
			{
				if (historyAdapter != null)
				{
					historyAdapter.setShowFooter(true);				
				}
			}
		
		}
	}

	@Override
	protected void onStart()
	{

		super.onStart();
		stopped = false;
	}

	@Override
	protected void onStop()
	{

		stopped = true;
		super.onStop();
	}

	@Override
	public void onUpdateQueueView()
	{

		syncDownloadStates();
		if (handler != null)
		{
			handler.sendEmptyMessage(MSG_UPDATE);
		}
	}
}
