/*
 * Loads a book's details in the background, then opens a website dialog for it. onPreExecute
 * starts a rotating loading image inside the given dialog; doInBackground asks for the download
 * list and the book detail, keeping the list JSON and the book mail URL handed back by the
 * callbacks and saving the JSON. onPostExecute stops the loading image, opens
 * WebsiteViewPhysicalBookDialog with the mail URL when the JSON was saved and a URL came back,
 * otherwise shows a toast, and finally dismisses the dialog.
 */
package com.syviria.dreambook.model;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookDetailLoader;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.DownloadListLoader;
import com.syviria.dreambook.view.dialog.WebsiteViewPhysicalBookDialog;

import net.tsz.afinal.core.AsyncTask;

public class LoadBookDetail extends AsyncTask<Void, Void, Boolean> {
    private Context mContext;
    /**
     * Empty until the list callback hands back a non-null result; doInBackground treats empty as
     * failure.
     */
    private String json = "";
    private String mBookGUID;
    private String mFileListUrl;
    private String mBookMailUrl = "";
    private ImageView mImageLoading;
    private MaterialDialog mMaterialDialog;

    /**
     * The dialog must have a custom view holding R.id.iv_loading, which is looked up here and used
     * as the loading image.
     */
    public LoadBookDetail(Context context, String bookGUID, String fileListUrl, MaterialDialog dialog) {
        super();
        this.mContext = context;
        this.mBookGUID = bookGUID;
        this.mFileListUrl = fileListUrl;
        this.mMaterialDialog = dialog;
        this.mImageLoading = (ImageView) dialog.getCustomView().findViewById(R.id.iv_loading);
    }

    private void dismiss() {
    	if(this.mMaterialDialog.isShowing()){
    		this.mMaterialDialog.dismiss();
    	}
    }

    private void startLoading() {
        this.mImageLoading.setVisibility(View.VISIBLE);
        this.mImageLoading.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.rotateloading));
    }

    private void stopLoading() {
        // Does nothing when the image is already hidden, so a second call has no effect.
        if (this.mImageLoading.getVisibility() == View.VISIBLE) {
            this.mImageLoading.clearAnimation();
            this.mImageLoading.setVisibility(View.GONE);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        BookInfoStore bookInfoStore = new BookInfoStore();

        DownloadListLoader.fetchDownloadList(mBookGUID, new DownloadListLoader.DownloadListCallback() {

            @Override
            public void onListFailed(VolleyError error) {
                error.printStackTrace();
            }

            @Override
            public void onListSuccess(String result) {
                if (null != result) {
                    json = result;
                }

            }

        }, true);

        BookDetailLoader.fetchBookDetail(mBookGUID, new BookDetailLoader.BookDetailCallback() {

            @Override
            public void onDetailFailed(VolleyError error) {
                error.printStackTrace();
            }

            @Override
            public void onDetailSuccess(Book book) {
                if (null != book) {
                    mBookMailUrl = book.getBookMailURL();
                }

            }

        }, true);

        // True only if json already holds a non-empty result when this check runs; that JSON is
        // then saved under mBookGUID through BookInfoStore.
        Boolean result = false;
        if (!TextUtils.isEmpty(json)) {
            bookInfoStore.saveBookJson(this.mContext, mBookGUID, json);
            result = true;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        this.stopLoading();
        boolean dialogShown = false;

        // Needs both the saved JSON and a non-empty mail URL; e.g. a saved list with no mail URL
        // from the detail falls through to the toast.
        if (result && !TextUtils.isEmpty(mBookMailUrl)) {
            new WebsiteViewPhysicalBookDialog(this.mContext, this.mBookMailUrl, false).show();
            dialogShown = true;
        }

        if (!dialogShown) {
            // Shown for 2000 ms when no dialog was opened.
            AppUtil.getInstance().showToastDialogForMillis(this.mContext, this.mContext.getString(R.string.no_physical_book), 2000L);
        }

        // Runs last, after whichever message was shown.
        this.dismiss();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.startLoading();
    }

}
