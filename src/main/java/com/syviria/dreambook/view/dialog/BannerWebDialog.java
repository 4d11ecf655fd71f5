/*
 * Shows a web page whose script can call back into the app through Java objects registered on the
 * WebView. Two Jump instances are exposed under the names JUMP and LOAD, and one Common instance
 * is exposed under COMMON. Jump opens app screens and can reload the current page, and Common asks
 * for login when no user is stored. Each time the dialog starts, it passes the logged-in user id
 * to the page. If the shared UploadSession holds a file path, the dialog also switches to the
 * upload-success page for the key that goToDIY(guid) stored.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.activity.DIYBookActivity;
import com.syviria.dreambook.activity.LoginActivity;
import com.syviria.dreambook.bus.BookStoreManager;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookTag;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookDetailLoader;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.cache.UploadSession;
import com.syviria.dreambook.util.db.DatabaseHelper;

public class BannerWebDialog extends WebsiteViewDialog {

    /**
     * The page reload() goes back to; it starts as the constructor URL and is replaced by the
     * upload-success URL in onStart.
     */
    private String currentUrl;

    public BannerWebDialog(Context context, String url) {
        super(context, url);
        currentUrl = url;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        // The same Jump class is registered twice, as JUMP and LOAD, each with its own instance,
        // so page script can reach its methods through either name.
        webView.addJavascriptInterface(new Jump(), "JUMP");
        webView.addJavascriptInterface(new Common(), "COMMON");
        webView.addJavascriptInterface(new Jump(), "LOAD");
    }

    @Override
    protected void onStart() {
        super.onStart();
        int userId = DatabaseHelper.getInstance(getContext()).findLoginUserId();
        if (AppUtil.getInstance().isLoggedIn(context)) {
            // The id is formatted inside quotes, so the script gets a string: user 42 gives
            // javascript:SetUserID('42').
            webView.loadUrl(String.format("javascript:SetUserID('%d')", userId));
        }
        // The key appended here is the one goToDIY(guid) saved. The session is reset after loading
        // so that a later onStart acts on a new upload only.
        if (UploadSession.getInstance().getFilePath() != null) {
            currentUrl = URLS.JYS_UPLOAD_SUCCESS + UploadSession.getInstance().getFileKey();
            webView.loadUrl(currentUrl);
            UploadSession.getInstance().reset();
        }
    }

    public class Jump {

        @JavascriptInterface
        public void goToDIY() {
            // Opens the book list for tag 10000, using the cached tag name when the store has one
            // and the diybooks string otherwise.
            Intent intent = new Intent(getContext(), BooksActivity.class);
            intent.putExtra("tagId", 10000);
            BookTag tag = BookStoreManager.getInstance(getContext()).getTag(10000);
            if (tag != null) {
                intent.putExtra("tagName", tag.getTagName());
            } else {
                intent.putExtra("tagName", context.getResources().getString(R.string.diybooks));
            }
            intent.putExtra("download_source_type", 4);
            getContext().startActivity(intent);
        }

        @JavascriptInterface
        public void goToDIY(String guid) {
            Intent intent = new Intent(getContext(), DIYBookActivity.class);
            intent.putExtra("bookSource", 1);
            intent.putExtra("bookSourceContent", guid);
            // Storing the guid as the upload file key ties this screen to the success page that
            // onStart later loads.
            UploadSession.getInstance().setFileKey(guid);
            getContext().startActivity(intent);
        }

        @JavascriptInterface
        public void goToBookDetail(String bookId) {
            // The lookup is asynchronous; the detail screen opens only for a non-null book, and a
            // failed lookup does nothing.
            BookDetailLoader.fetchBookDetail(bookId, new BookDetailLoader.BookDetailCallback() {
                @Override
                public void onDetailSuccess(Book book) {
                    if (book != null) {
                        Intent intent = new Intent(getContext(), BookDetailActivity.class);
                        intent.putExtra("bookGUID", book.getGUID());
                        intent.putExtra("download_source_type", 11);
                        getContext().startActivity(intent);
                    }
                }

                @Override
                public void onDetailFailed(VolleyError error) {
                }
            }, false);

        }

        @JavascriptInterface
        public int getUserID() {
            return DatabaseHelper.getInstance(getContext()).findLoginUserId();
        }

        @JavascriptInterface
        public void reload() {
            //must use runOnUiThread, or else the load will not valid
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(currentUrl);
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

    public class Common {

        @JavascriptInterface
        public void needLogin() {
            User user = DatabaseHelper.getInstance(getContext()).findLoginUser();
            if (user == null || user.getUserID() == 0) {//未登录
                ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                final MaterialDialog dialog = DialogFactory.buildDefaultDialog(getContext());
                // Back and outside taps cannot close it; only the two buttons dismiss it.
                dialog.setCancelable(false);
                dialog.setContent(R.string.competition_after_login);
                dialog.setActionButton(DialogAction.POSITIVE, getContext().getResources().getText(R.string.confirm_message));
                dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirm opens the login screen with type 1, using the slide-up entry
                        // animation, and then closes the dialog.
                        Intent intent = new Intent(getContext(), LoginActivity.class);
                        intent.putExtra("type", 1);
                        getContext().startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.anim_login_up, 0);
                        dialog.dismiss();
                    }
                });
                dialog.setActionButton(DialogAction.NEGATIVE, getContext().getResources().getText(R.string.cancel_message));
                dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                }
                });
            }

        }
    }
}
