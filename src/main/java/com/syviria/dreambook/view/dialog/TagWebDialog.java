/*
 * Shows a web page in a dialog with a native comment box below it, and exposes Java bridges that
 * the page's JavaScript calls to ask for login, open book screens, share, queue downloads, reload,
 * and pick a comment to answer. Text sent from the box goes to one of two POST endpoints: a plain
 * comment on messageId, which onStart decrypts from the para value of the dialog URL, or a reply
 * to one comment once CommentBridge has stored its ids and nickname and set isReplying. Both
 * requests hide the keyboard when they finish, and they clear the box and the reply state only on
 * success. Screens started for a result use request code 1 for login and 2 for book detail, and
 * onActivityResult reloads the page for each. Bridge calls arrive on a WebView background thread,
 * so several bridge methods post their view work to the UI thread.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.activity.DIYBookActivity;
import com.syviria.dreambook.activity.LoginActivity;
import com.syviria.dreambook.bus.BookStoreManager;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookTag;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.BookDetailLoader;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.StringUtil;
import com.syviria.dreambook.util.cache.UploadSession;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.VersionParamUtil;
import com.syviria.dreambook.util.share.ShareManager;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class TagWebDialog extends WebDialog {
    /**
     * Created lazily by loadArguments or goBackOrDismiss, whichever runs first, and then shared by
     * both.
     */
    public InputMethodManager inputMethodManager;
    /**
     * Decrypted in onStart from the para value of the dialog URL; only sendReply sends it.
     */
    private String messageId;
    /**
     * deviceId belongs to userId and is looked up again on each send; replyedNickName comes from
     * the page through CommentBridge and is used in the hint and in a targeted reply.
     */
    private String deviceId, replyedNickName;
    /**
     * userId starts at 0 and is reloaded from the database on each send; replyId and replyerId
     * name the comment being answered and are set by CommentBridge.
     */
    private int userId = 0, replyId, replyerId;
    /**
     * Page loaded again by the reload bridges: the dialog URL at first, and the upload-success
     * page after onStart handles an upload.
     */
    private String pageUrl;
    /**
     * Chooses the endpoint on send: true goes to sendNoticeReply, false to sendReply.
     * showCommentBox sets it, and only a successful targeted reply clears it.
     */
    private boolean isReplying = false;

    /**
     * Posts a plain comment on messageId. Every outcome hides the keyboard through loadArguments;
     * only success empties the box and restores the default hint, so after a failure the typed
     * text is still there to resend.
     */
    private void sendReply(final String replyContent) {


        String url= URLS.REPLY_MESSAGE;



        EncodedJsonRequest replyMessageRequest = new EncodedJsonRequest(Request.Method.POST,
                url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // A request that reached the server can still be reported as failed here; text and
                // reply state are then kept.
                if (ResponseHeaderParser.hasError(response)) {
                    Toast.makeText(hostActivity, R.string.comment_failed_check_network, Toast.LENGTH_SHORT).show();

                    loadArguments();
                    // 评论失败

                }else {
                    // 评论成功
                    Toast.makeText(hostActivity, R.string.comment_success, Toast.LENGTH_SHORT).show();
                    commentText.setText("");
                    commentText.setHint(getString(R.string.say_sht));
                    isReplying=false;
                    loadArguments();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Transport errors only log and hide the keyboard, with no toast, and leave the
                // typed text in place.
                Logger.logDebug("error");
                loadArguments();
            }
        }){
            // Volley builds the body when it sends the request, so messageId, userId and deviceId
            // are read at that moment, while the text is the one captured at the call.
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<>();
                params.put("messageId", messageId);
                params.put("userId", userId);
                params.put("deviceId", deviceId);
                params.put("replyContent", replyContent);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(replyMessageRequest);
    }

    /**
     * Posts a reply to the comment picked in the page, using the replyId, replyerId and nickname
     * that CommentBridge stored. Unlike sendReply, it also shows a failure toast on transport
     * errors. On any failure isReplying stays set, so the next send targets the same comment.
     */
    private void sendNoticeReply(final String replyContent) {


        String url= URLS.MESSAGE_NOTICE_REPLY;



        EncodedJsonRequest replyMessageRequest = new EncodedJsonRequest(Request.Method.POST,
                url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    loadArguments();
                    Toast.makeText(hostActivity, R.string.comment_failed_check_network, Toast.LENGTH_SHORT).show();

                    // 评论失败

                }else {
                    // 评论成功
                    loadArguments();
                    Toast.makeText(hostActivity, R.string.comment_success, Toast.LENGTH_SHORT).show();
                    commentText.setText("");
                    commentText.setHint(getString(R.string.say_sht));
                    // Only a successful targeted reply returns the box to plain-comment mode.
                    isReplying=false;
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Logger.logDebug("error");
                loadArguments();
                Toast.makeText(hostActivity, R.string.comment_failed_check_network, Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<>();
                params.put("replyContent", replyContent);
                // replyerId is the id the page passed in, while the sender's own device goes out
                // as replyerDeviceId.
                params.put("replyId", replyId);
                params.put("replyerId", replyerId);
                params.put("replyerDeviceId", deviceId);
                params.put("replyedNickName", replyedNickName);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(replyMessageRequest);
    }

    /**
     * Decodes the launcher drawable and writes it as a PNG to ic_launcher.png under APP_ROOT_PATH.
     * The share bridges use that file as the fallback thumbnail. Errors are only printed, so the
     * file may then still be absent.
     */
    private void closeDialog() {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_launcher);
        BufferedOutputStream bos;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(MXRConstant.APP_ROOT_PATH + "ic_launcher.png"));
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
            bos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered as COMMENT; lets the page choose which comment the box will answer.
     */
    public class CommentBridge {
        /**
         * Stores the reply target and switches the send button to sendNoticeReply. On the UI
         * thread, the hint becomes the reply label followed by the nickname, and the keyboard
         * opens.
         */
        @JavascriptInterface
        public void showCommentBox(int replyId, int replyerId, int replyerDeviceId, String replyedNickName) {
            TagWebDialog.this.replyId = replyId;
            TagWebDialog.this.replyerId = replyerId;
            TagWebDialog.this.replyedNickName = replyedNickName;
            TagWebDialog.this.isReplying = true;
            // Bridge calls run on a WebView background thread, so the view changes are posted to
            // the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    commentText.setHint(getString(R.string.reply)+TagWebDialog.this.replyedNickName);
                    goBackOrDismiss();
                }
            });

        }
    }

    /**
     * Registered as COMMON.
     */
    public class Common {
        @JavascriptInterface
        public void needLogin() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoginDialog();
                }
            });
        }

        /**
         * Shows the prompt only when no user row exists or its id is 0, and otherwise does
         * nothing. Confirm opens LoginActivity with type 1 under request code 1, which
         * onActivityResult answers by reloading the page with the new user id.
         */
        private void showLoginDialog() {
            User loginUser = DatabaseHelper.getInstance(getActivity()).findLoginUser();
            if(loginUser==null||loginUser.getUserID()==0) {
                final MaterialDialog dialog = DialogFactory.buildDefaultDialog(getActivity());
                // Back and outside touches cannot close it, so the user must choose a button.
                dialog.setCancelable(false);
                dialog.setContent(R.string.competition_after_login);
                dialog.setActionButton(DialogAction.POSITIVE, getResources().getText(R.string.confirm_message));
                dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent it = new Intent(getActivity(),
                                LoginActivity.class);
                        it.putExtra("type", 1);
                        startActivityForResult(it, 1);
                        getActivity().overridePendingTransition(
                                R.anim.anim_login_up, 0);
                        dialog.dismiss();
                    }
                });
                dialog.setActionButton(DialogAction.NEGATIVE, getResources().getText(R.string.cancel_message));
                dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Registered twice, as JUMP and as LOAD, so the page reaches these methods under either name.
     */
    public class Jump {
        /**
         * Returns "id,flag" for the signed-in user. For example, user 42 with a downloadable book
         * gives "42,1", and without one gives "42,0".
         */
        @JavascriptInterface
        public String getGKBookInfo() {
            boolean hasBook = DatabaseHelper.getInstance(getActivity()).hasDownloadableBookForLoginUser();
            int haveBook = 0;
            if (hasBook) {
                haveBook = 1;
            }
            return DatabaseHelper.getInstance(getActivity()).findLoginUserId() + "," + haveBook;
        }

        /**
         * Fetches the book detail first and opens BookDetailActivity, with download source 11
         * under request code 2, only when a book comes back. A null result or a failed fetch
         * leaves the page unchanged.
         */
        @JavascriptInterface
        public void goToBookDetail(String bookGuid) {
            BookDetailLoader.fetchBookDetail(bookGuid, new BookDetailLoader.BookDetailCallback() {

                @Override
                public void onDetailSuccess(Book book) {
                    if (book != null) {
                        Intent it = new Intent(getActivity(), BookDetailActivity.class);
                        it.putExtra("bookGUID", book.getGUID());
                        it.putExtra("download_source_type", 11);
                        startActivityForResult(it, 2);
                    }
                }

                @Override
                public void onDetailFailed(com.android.volley.VolleyError error) {

                }
            }, false);
        }

        /**
         * Opens the book list for tag 10000 with download source 4. The title comes from the
         * store's tag when it is cached, otherwise from the diybooks string.
         */
        @JavascriptInterface
        public void goToDIY() {
            Intent intent = new Intent(getActivity(), BooksActivity.class);
            intent.putExtra("tagId", 10000);

            BookTag tag = BookStoreManager.getInstance(getActivity()).getTag(10000);

            if (tag != null)
                intent.putExtra("tagName", tag.getTagName());
            else
                intent.putExtra("tagName", getResources().getString(R.string.diybooks));
            intent.putExtra("download_source_type", 4);
            getActivity().startActivity(intent);
        }

        /**
         * Stores the key in UploadSession before opening DIYBookActivity with source 1, so onStart
         * can later build the upload-success URL from it.
         */
        @JavascriptInterface
        public void goToDIY(String key) {
            Intent it = new Intent(getActivity(), DIYBookActivity.class);
            it.putExtra("bookSource", 1);
            it.putExtra("bookSourceContent", key);
            UploadSession.getInstance().setFileKey(key);
            getActivity().startActivity(it);
        }

        /**
         * Reloads pageUrl on the UI thread, then clears the WebView history.
         */
        @JavascriptInterface
        public void reload() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(pageUrl);
                    // loadUrl returns before the new page loads, so the clear is posted 1000 ms
                    // later; back navigation then cannot return to earlier pages.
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
     * Registered as SHARE. Every share is sent as share type 2 under the same fixed GUID, whatever
     * page is shared.
     */
    public class ShareBridge {
        /**
         * Opens the share flow with an empty platform name, so no single platform is preselected.
         */
        @JavascriptInterface
        public void getShareContentAndroid(String url, String image, String title, String content) {
            StoreBook book = new StoreBook();
            book.setSdkShareType(2);
            book.setGUID("011C3EEAB8C342559C0A141DC9056B58");
            // The marker is joined with "&", so url is expected to carry a query already:
            // "page?id=7" becomes "page?id=7&type=notification".
            String long_url = url + "&type=notification";
            String small_logo;
            // Empty images and GIFs fall back to the local launcher PNG, which closeDialog writes
            // first if it is missing; any other image string is passed through unchanged.
            if (StringUtil.isEmpty(image)) {
                if (!FileUtils.fileExists(MXRConstant.APP_ROOT_PATH + "ic_launcher.png")) {
                    closeDialog();
                }
                small_logo = MXRConstant.APP_ROOT_PATH + "ic_launcher.png";
            } else if (String.valueOf(image).endsWith(".gif")) {
                if (!FileUtils.fileExists(MXRConstant.APP_ROOT_PATH + "ic_launcher.png")) {
                    closeDialog();

                }
                small_logo = MXRConstant.APP_ROOT_PATH + "ic_launcher.png";
            } else {
                small_logo = image;
            }
            ShareManager.getInstance().shareContent(getActivity(), book, small_logo, long_url, title, "");
        }

        /**
         * Same URL and image handling as getShareContentAndroid, but aimed at one platform.
         * "Wechat", "Moments" and "QZone" map to the ShareSDK names; any other value, null
         * included, falls back to Wechat.
         */
        @JavascriptInterface
        public void sharePlatform(String platForm, String url, String image, String title, String content) {
            StoreBook book = new StoreBook();
            book.setSdkShareType(2);
            book.setGUID("011C3EEAB8C342559C0A141DC9056B58");
            String long_url = url + "&type=notification";
            String platformName;
            if ("Wechat".equals(platForm)) {
                platformName = Wechat.NAME;
            } else if ("Moments".equals(platForm)) {
                platformName = WechatMoments.NAME;
            } else if ("QZone".equals(platForm)) {
                platformName = QZone.NAME;
            } else {
                platformName = Wechat.NAME;
            }
            String small_logo;
            if (StringUtil.isEmpty(image)) {
                if (!FileUtils.fileExists(MXRConstant.APP_ROOT_PATH + "ic_launcher.png")) {
                    closeDialog();
                }
                small_logo = MXRConstant.APP_ROOT_PATH + "ic_launcher.png";
            } else if (String.valueOf(image).endsWith(".gif")) {
                if (!FileUtils.fileExists(MXRConstant.APP_ROOT_PATH + "ic_launcher.png")) {
                    closeDialog();

                }
                small_logo = MXRConstant.APP_ROOT_PATH + "ic_launcher.png";
            } else {
                small_logo = image;
            }
            ShareManager.getInstance().shareContent(getActivity(), book, small_logo, long_url, title, platformName);

        }
    }

    /**
     * Registered as MXR.
     */
    public class DownloadBridge {
        /**
         * The host activity is cast to BookDetailCallback, so it must implement that interface or
         * this call throws ClassCastException; the activity then receives the fetched detail.
         */
        @JavascriptInterface
        public void addDownloadItem(String akey) {

            BookDetailLoader.fetchBookDetail(akey, (BookDetailLoader.BookDetailCallback) getActivity(), false);
        }

        /**
         * Behaves like Jump.reload: reloads pageUrl, then clears the history 1000 ms later.
         */
        @JavascriptInterface
        public void reload() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(pageUrl);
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
     * Hides the soft keyboard from the comment box's window; every request callback calls it,
     * whatever the result.
     */
    public void loadArguments() {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) this.hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        inputMethodManager.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
    }

    /**
     * Focuses the comment box and opens the keyboard for it; showCommentBox calls this once a
     * reply target is set.
     */
    public void goBackOrDismiss() {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) this.hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // Focus comes first because showSoftInput acts only on the view that holds input focus.
        commentText.requestFocus();
        // 显示输入法
        inputMethodManager.showSoftInput(commentText, 0);
    }

    /**
     * Only RESULT_OK answers are handled: code 1 is the login started by showLoginDialog, and code
     * 2 is the book detail started by goToBookDetail.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    int loginUserId = DatabaseHelper.getInstance(
                            getActivity()).findLoginUserId();
                    // Reloads the current page with its user id parameter rewritten to the new
                    // login id, but only if the login took effect.
                    if (AppUtil.getInstance().isLoggedIn(hostActivity)) {
                        final String url = VersionParamUtil.replaceUserIdParam(webView.getUrl(), loginUserId);
                        webView.loadUrl(url);
                    }
                    break;
                case 2:
                    // Saves the scroll offset before the reload and restores it 300 ms later, once
                    // the page has had time to lay out; a reader 1200 px down returns to 1200.
                    final int scrollY = webView.getScrollY();
                    webView.reload();
                    webView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            webView.scrollTo(0, scrollY);
                        }
                    }, 300);
                    break;
            }
        }

    }

    /**
     * On a load error, the bundled 404 page replaces the failed one, and history is cleared 1000
     * ms later so back cannot return to the failing URL.
     */
    private class ErrorViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            webView.loadUrl("file:///android_asset/404.html");
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.clearHistory();
                }
            }, 1000);
        }
    }

    /**
     * Runs on each start: pushes the user id to the page, handles a finished upload, then decodes
     * messageId.
     */
    @Override
    public void onStart() {
        super.onStart();
        int loginUserId = DatabaseHelper.getInstance(
                getActivity()).findLoginUserId();
        if (AppUtil.getInstance().isLoggedIn(hostActivity)) {
            // User 42, for example, runs "javascript:SetUserID('42')".
            String userScript = String.format("javascript:SetUserID('%d')", loginUserId);
            this.webView.loadUrl(userScript);
        }
        // A file path in UploadSession marks an upload returning here. The page is told through
        // IsHalfMaking, pageUrl moves to the upload-success page for the stored key, and the
        // session is reset so this runs once.
        if (UploadSession.getInstance().getFilePath() != null) {
            this.webView.loadUrl("javascript:IsHalfMaking()");
            pageUrl = URLS.JYS_UPLOAD_SUCCESS + UploadSession.getInstance().getFileKey();
            this.webView.loadUrl(pageUrl);
            UploadSession.getInstance().reset();
        }
        try {
            // Takes the para value up to the next "&" or the end and decrypts it; "a?para=XYZ&b=1"
            // gives decrypt("XYZ"). An exception leaves messageId as it was.
            String key = "para=";
            String nowUrl = this.url.substring(this.url.indexOf(key) + key.length());
            int k = nowUrl.indexOf("&");
            if (k == -1) {
                k = nowUrl.length();
            }
            messageId = CryptoUtil.decrypt(nowUrl
                    .substring(0, k));
        } catch (Exception e) {

        }
    }

    /**
     * Wires the page bridges and the error client, shows the comment frame, and records the
     * starting page and the signed-in user.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.addJavascriptInterface(new Jump(), "JUMP");
        webView.addJavascriptInterface(new Common(), "COMMON");
        // JUMP and LOAD get separate Jump instances with identical methods.
        webView.addJavascriptInterface(new Jump(), "LOAD");
        webView.addJavascriptInterface(new DownloadBridge(), "MXR");
        webView.addJavascriptInterface(new ShareBridge(), "SHARE");
        webView.addJavascriptInterface(new CommentBridge(), "COMMENT");
        webView.setWebViewClient(new ErrorViewClient());
        commentFrame.setVisibility(View.VISIBLE);
        pageUrl = url;
        userId = DatabaseHelper.getInstance(hostActivity).findLoginUserId();
        deviceId = UserDeviceDao.getInstance().getDeviceId(hostActivity, String.valueOf(userId));

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // userId and deviceId are looked up again on every send, since the user may have
                // signed in through the login prompt after the view was created.
                String commentContent = commentText.getText().toString().trim();
                userId = DatabaseHelper.getInstance(hostActivity).findLoginUserId();
                deviceId = UserDeviceDao.getInstance().getDeviceId(hostActivity, String.valueOf(userId));

                // Blank or whitespace-only text gets a toast instead of a request; otherwise
                // isReplying chooses the endpoint.
                if (StringUtil.isNotEmpty(commentContent)) {
                    if (isReplying) {
                        sendNoticeReply(commentContent);

                    } else {
                        sendReply(commentContent);
                    }
                } else {
                    Toast.makeText(hostActivity, getString(R.string.input_text), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
    }
}
