package com.syviria.dreambook.activity;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Website;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class WebViewActivity extends ToolbarActivity implements View.OnClickListener {

	private WebView webView;
	private ProgressBar progressBar;
	private TextView titleView;
	private ImageView closeButton;
	private String url;
	private String title;
	private String panoramaId = "";
	private String latitude = "";
	private String longitude = "";
	private String heading = "";
	private String pitch = "";
	private int webWidth;
	private int webHeight;
	private Website website;

	/**
	 * Must run before initWebView, which loads this url.
	 */
	private void readIntentUrl() {
		Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("url");
		}
	}

	private void bindCloseButton() {
		closeButton.setOnClickListener(this);
	}

	private void initWebView() {
		toolbar.setNavigationIcon(null);
		webView = (WebView) findViewById(R.id.wb_webpage);
		titleView = (TextView) findViewById(R.id.tv_title);
		progressBar = (ProgressBar) findViewById(R.id.website_progress);
		closeButton = (ImageView) findViewById(R.id.iv_close);
		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setBuiltInZoomControls(true);
		setting.setAllowFileAccess(true);
		setting.setDomStorageEnabled(true);
		setting.setPluginState(WebSettings.PluginState.ON);
		setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		setting.setUseWideViewPort(true);
		setting.setLoadWithOverviewMode(true);
		addScriptBridge();
		webView.setWebChromeClient(new ChromeClient());
		webView.setWebViewClient(new WebClient());
		if (!TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}
		if (!TextUtils.isEmpty(url)) {
			// Local files are read fully into memory and passed as HTML with no base URL, so
			// relative links inside them have nothing to resolve against.
			if (url.startsWith(MXRConstant.APP_ROOT_PATH)) {
				FileInputStream fis = null;
				try {
					byte[] buf = new byte[2048];
					fis = new FileInputStream(url);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int n;
					while ((n = fis.read(buf)) != -1) {
						bos.write(buf, 0, n);
					}
					webView.loadDataWithBaseURL(null, bos.toString(), "text/html", "UTF-8", null);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				if (!url.startsWith("http")) {
					url = "http://" + url;
				}
				webView.loadUrl(url);
			}
		}
		if (website != null) {
			loadStreetViewData();
		}
	}

	/**
	 * Takes the text after '@' and splits it on commas. The first two fields become panoramaId and
	 * latitude. With more than five fields, fields 3 to 5 give pitch, longitude and heading, each
	 * losing its last character and heading also everything from '/'. Example:
	 * "a@p,1,2,3t,4h,5y/z" gives pitch "3", longitude "4" and heading "5-90", that is "-85.0".
	 */
	private void loadStreetViewData() {
		String streetViewInfo = website.getLink();
		if (!TextUtils.isEmpty(streetViewInfo)) {
			streetViewInfo = streetViewInfo.substring(streetViewInfo.indexOf('@') + 1, streetViewInfo.length());
			panoramaId = streetViewInfo.split(",")[0];
			latitude = streetViewInfo.split(",")[1];
			if (streetViewInfo.split(",").length > 5) {
				pitch = streetViewInfo.split(",")[3];
				longitude = streetViewInfo.split(",")[4];
				heading = streetViewInfo.split(",")[5];
				heading = heading.substring(0, heading.indexOf('/'));
				pitch = pitch.substring(0, pitch.length() - 1);
				longitude = longitude.substring(0, longitude.length() - 1);
				heading = heading.substring(0, heading.length() - 1);
				heading = String.valueOf(Float.parseFloat(heading) - 90f);
			}
		}
		// Waits for layout so the WebView has a real width and height, then removes itself so the
		// page is built only once. The seven values fill the string resource's placeholders in the
		// order given.
		webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				webWidth = webView.getWidth();
				webHeight = webView.getHeight();
				webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				String sWebContent = getResources().getString(R.string.street_view_data);
				sWebContent = String.format(sWebContent, panoramaId, latitude, longitude, heading, pitch
								, String.valueOf(webWidth), String.valueOf(webHeight));
				webView.loadData(sWebContent, "text/html", null);
			}
		});
	}

	public void addScriptBridge() {
		// Exposes ScriptBridge to page scripts as the global object "LOAD".
		webView.addJavascriptInterface(new ScriptBridge(), "LOAD");
	}

	@Override
	public void onBackPressed() {
		// Back navigates within the WebView history before leaving the activity.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	public class ScriptBridge {

		/**
		 * Bridge calls arrive off the UI thread, so the reload is posted to it. History is cleared
		 * a second later so Back does not return to the page that called reload.
		 */
		@JavascriptInterface
		public void reload() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					webView.loadUrl(url);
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

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.iv_close:

				finish();
				break;

			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window flags and feature must be set before setContentView. initWebView must run
		// before bindCloseButton because it looks up closeButton.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_webview);
		readIntentUrl();
		initWebView();
		bindCloseButton();
	}

	private class ChromeClient extends WebChromeClient {

		@Override
		public View getVideoLoadingProgressView() {
			FrameLayout frameLayout = new FrameLayout(WebViewActivity.this);
			frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			return frameLayout;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar hides at 100 percent and reappears when a later load reports less.
			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			} else {
				if (progressBar.getVisibility() == View.GONE) {
					progressBar.setVisibility(View.VISIBLE);
				}
				progressBar.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}

	}

	private class WebClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			toolbar.setNavigationIcon(null);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Only http and https failures switch to the bundled 404 page; clearing history
			// afterwards keeps Back from returning to the failed page.
			if (failingUrl.startsWith("http")) {
				webView.loadUrl("file:///android_asset/404.html");
				webView.postDelayed(new Runnable() {

					@Override
					public void run() {
						webView.clearHistory();
					}
				}, 1000);
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancelling stops any page with a certificate error from loading.
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading non-http schemes such as tel: or
			// intent: links.
			if (!url.startsWith("http")) {
				return true;
			}

			return super.shouldOverrideUrlLoading(view, url);
		}

	};
}
