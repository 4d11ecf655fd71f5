/*
 * Shows a book's comment page in a WebView and connects its JavaScript to native actions. Setup
 * turns on JavaScript and DOM storage, hides the scrollbars, exposes one bridge class to the page
 * and installs a client that handles page loads. Bridge methods are called off the UI thread, so
 * each one moves its UI work onto the host Activity's UI thread; this needs `context` to be an
 * Activity, and for the comment and delete actions a BookDetailActivity. A delete is confirmed in
 * a dialog and then sent as a POST; a successful response reloads the page. Links inside the page
 * open MessagePushContentActivity, and after loading, the view's height is set from its content.
 */
package com.syviria.dreambook.view.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.MessagePushContentActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.UrlParamUtils;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.VersionParamUtil;
import com.syviria.dreambook.view.dialog.DeleteCommentDialog;

import java.util.HashMap;

import org.json.JSONObject;

public class CommentWebView extends WebView {
    private int userId;
    private String bookGuid;
    /**
     * The host used for the Activity casts and login checks. setmContext can replace it, so it may
     * not match getContext(), which some methods use instead.
     */
    private Context context;
    /**
     * Bound to the looper of the thread that builds the view. It delays the resize that runs after
     * a page finishes loading.
     */
    private Handler handler = new Handler();
    /**
     * If the host reports more comments than this, the resized height is cut to five sixths.
     */
    private int lineThreshold = 7;

    public CommentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initSettings();
    }

    public CommentWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initSettings();
    }

    /**
     * Both constructors call this, so every instance gets the same settings and bridge before
     * anything is loaded.
     */
    private void initSettings() {
        // 启用js
        getSettings().setJavaScriptEnabled(true);
        // 不启用缩放功能
        getSettings().setBuiltInZoomControls(false);
        // 允许webView保存数据
        getSettings().setDomStorageEnabled(true);
        getSettings().setPluginState(WebSettings.PluginState.ON);

        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        // This call replaces the NARROW_COLUMNS algorithm set above, so SINGLE_COLUMN is the one
        // in effect.
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        setVerticalScrollBarEnabled(false);
        setVerticalScrollbarOverlay(false);
        setHorizontalScrollBarEnabled(false);
        setHorizontalScrollbarOverlay(false);

        // The page can reach the same bridge methods under either name, COMMENT or LOAD. Each name
        // gets its own Comment instance.
        addJavascriptInterface(new Comment(), "COMMENT");
        addJavascriptInterface(new Comment(), "LOAD");
        setWebViewClient(new PageWebViewClient());
    }

    public class Comment {
        // 选择评论需要登录
        @JavascriptInterface
        public void needLogin() {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtil.getInstance().showLoginPrompt(getContext());
                }
            });
        }

        // 前往评论或者回复页面
        @JavascriptInterface
        public void goComment(final String commentId, String type, final String bookID) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Login is checked when the tap is handled. The cast needs the view's Context
                    // to be a BookDetailActivity. The type argument from the page is not passed
                    // on; the dialog always gets mode 2.
                    if (!AppUtil.getInstance().isLoggedIn(context)) {
                        AppUtil.getInstance().showLoginPrompt(getContext());
                    } else {
                        ((BookDetailActivity) getContext()).showCommentDialog(2, bookID,
                                commentId);
                    }
                }
            });
        }

        @JavascriptInterface
        public void deleteComment(final int commentId, final int userId) {
            // The dialog is built on the bridge thread and shown on the UI thread. Only the
            // confirm button sends the delete, so dismissing the dialog changes nothing.
            final DeleteCommentDialog pop = DeleteCommentDialog.newInstance();
            pop.setContent(getResources().getString(R.string.delete_comments));
            pop.setConfirmListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    requestDeleteComment(commentId, userId);
                }
            });
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pop.show(((BookDetailActivity) context).getSupportFragmentManager(), "DeleteCommentDialog");
                }
            });
        }

        @JavascriptInterface
        public void deleteReply(final int replyId, final int userId) {
            // Works like deleteComment but uses the reply text and requestDeleteReply. It shows
            // the dialog under the same fragment tag.
            final DeleteCommentDialog pop = DeleteCommentDialog.newInstance();
            pop.setContent(getResources().getString(R.string.delete_reply));
            pop.setConfirmListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    requestDeleteReply(replyId, userId);
                }
            });
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pop.show(((BookDetailActivity) context).getSupportFragmentManager(), "DeleteCommentDialog");
                }
            });
        }

        @JavascriptInterface
        public void reload() {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Loading the current URL again reloads the page in place.
                    loadUrl(getUrl());
                    // One second after the load starts, the back-forward list is cleared, so
                    // goBack has no earlier entries to return to.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clearHistory();
                        }
                    }, 1000);

                }
            });

        }

    }

    /**
     * If the user is not logged in, only the login prompt appears and the URL is dropped.
     * Otherwise the link opens in MessagePushContentActivity, marked as not a book comment.
     */
    private void openMessagePush(String urlStr, String replyedUserName, boolean isCommentBook) {
        if (!AppUtil.getInstance().isLoggedIn(context)) {
            AppUtil.getInstance().showLoginPrompt(getContext());
        } else {
            Intent intent = new Intent(getContext(), MessagePushContentActivity.class);
            intent.putExtra("MessageUrl", urlStr);
            intent.putExtra(MessagePushContentActivity.commentBookKey, isCommentBook);
            // Every link opened from this view passes the fixed values 2 for the comment type and
            // 2 for mCurrentPage.
            intent.putExtra(MessagePushContentActivity.commentTypeKey, 2);
            intent.putExtra("replyedUserName", replyedUserName);
            intent.putExtra("mCurrentPage", 2);
            getContext().startActivity(intent);
        }

    }

    private class PageWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // The resize runs only when the finish callback comes with progress at 100.
            if (getProgress() == 100) {
                Runnable runnable = new Runnable(){
                    public void run() {
                        // Despite its name, this value becomes the view's height: the content
                        // height scaled to pixels. For example, content height 1200 at scale 1.5
                        // gives 1800. With more than 7 comments it gives 1200 × 1.5 × 5 / 6 =
                        // 1500.
                        int desiredWidth = (int) (getContentHeight() * getScale());
                        if (getContext() instanceof BookDetailActivity) {
                            final int ContentHeight = ((BookDetailActivity) getContext()).getCommentTotal();
                            if (ContentHeight > lineThreshold)
                                desiredWidth = (int) (getContentHeight() * getScale() * 5 / 6);
                        }
                        // The width is the full screen width in pixels. Using
                        // LinearLayout.LayoutParams requires the parent to be a LinearLayout.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources()
                                .getDisplayMetrics().widthPixels, desiredWidth);
                        setLayoutParams(params);
                    }
                };
                // The resize runs 500 ms after the finish callback, through the handler.
                handler.postDelayed(runnable, 500);
            }
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            // On any load error, the bundled 404 asset page replaces the content. History is
            // cleared a second later, so going back does not return to the failing URL.
            loadUrl("file:///android_asset/404.html");
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearHistory();
                }
            }, 1000);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
            // The query is parsed before version parameters are appended, so pmap holds only the
            // link's own parameters. The cast requires parseQueryParams to return a HashMap.
            HashMap<String, String> pmap = (HashMap<String, String>) UrlParamUtils.parseQueryParams(urlStr);
            urlStr = VersionParamUtil.appendVersionParams(context, urlStr);
            // This is null when the link has no userName parameter; it is passed on as is.
            String name = pmap.get("userName");
            openMessagePush(urlStr, name, false);
            // Returning true means the WebView never follows a link itself; every in-page
            // navigation goes through openMessagePush.
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each touch first tells the parents not to intercept. During a move, if this view is
        // scrolled to the top (scrollY 0), the parents may intercept again, so an outer scroller
        // can take over the drag.
        requestDisallowInterceptTouchEvent(true);
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (getScrollY() == 0) {
                    requestDisallowInterceptTouchEvent(false);
                } else {
                    requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * The POST body comes from getBody below, not from a JSON object. On success the WebView
     * reloads to show the updated list. A network error is only logged and the page stays as it
     * was.
     */
    public void requestDeleteComment(final int commentId, final int userId) {
        String url = URLS.COMMENT_COMMENT_DELETE;
        EncodedJsonRequest deleteComment = new EncodedJsonRequest(
                Request.Method.POST, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // A server-reported error is passed to the header parser, and no reload happens.
                if (ResponseHeaderParser.hasError(response)) {
                    ResponseHeaderParser.parseHeader(response);
                } else {
                    reload();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");

            }
        }) {

            // The body is built each time Volley asks for it: the comment id under "bcId" and the
            // user id, encoded by EncodedJsonRequest.
            @Override
            public byte[] getBody() {
                HashMap<String, Object> body = new HashMap<String, Object>();
                body.put("bcId", commentId);
                body.put("userId", userId);
                return encodeBody(body);
            }
        };

        RequestQueueManager.getInstance().addRequest(deleteComment);
    }

    /**
     * Same flow as requestDeleteComment apart from the URL. The reply id is also sent under the
     * key "bcId".
     */
    public void requestDeleteReply(final int replyId, final int userId) {
        String url = URLS.COMMENT_REPLY_DELETE;
        EncodedJsonRequest deleteReply = new EncodedJsonRequest(
                Request.Method.POST, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    ResponseHeaderParser.parseHeader(response);
                } else {
                    reload();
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
                HashMap<String, Object> body = new HashMap<String, Object>();
                body.put("bcId", replyId);
                body.put("userId", userId);
                return encodeBody(body);
            }
        };

        RequestQueueManager.getInstance().addRequest(deleteReply);
    }

    /**
     * Replaces the host used for the Activity casts. Any new value must still be an Activity, or
     * later bridge calls will fail at the cast.
     */
    public void setmContext(Context context) {
        this.context = context;
    }

    public void setmBookGUID(String guid) {
        bookGuid = guid;
    }

    public void setmUserID(int mUserID) {
        this.userId = mUserID;
    }
}
