/*
 * Drives the list of user-made books on the book-editing screen. Each row shows a book's title,
 * size, publisher, description and cover, and its buttons start or pause a download or upload,
 * open the book, delete it, withdraw it from the server or open its upload screen.
 * onBindViewHolder maps each book's load state and existence state to visibility, text and enabled
 * flags, and tags every clickable view with its row position so that the single onClick can find
 * the book again. Server calls are Volley POSTs whose bodies carry the book GUID and a user id.
 * Their listeners change the shared book list and refresh the whole adapter, while the
 * cancelCoinPending flag links the delete dialog, its buttons and the coin-cancel responses.
 */
package com.syviria.dreambook.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.activity.DIYUploadActivity;
import com.syviria.dreambook.activity.EditBooksActivity;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.bus.ImageLoader;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BusShelfChange;
import com.syviria.dreambook.model.DIYBook;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.cache.UploadService;
import com.syviria.dreambook.util.db.BookOrderDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.download.DownloadManager2;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.view.widget.BookCoverDrawable;
import com.syviria.dreambook.view.widget.CircleProgress;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as both the RecyclerView adapter and the click listener for every button in a book row.
 * Book rows use view type 0 and sit at positions 0 to books.size()-1. When showFooter is on, a
 * footer of type 1 takes position books.size().
 */
public class EditBooksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements android.view.View.OnClickListener
{
    /**
     * Used for resources, dialogs, database helpers and for the casts to BooksActivity,
     * EditBooksActivity and Activity further down, so it must be an activity of the matching type
     * wherever those casts run.
     */
    private Context   context    = null;
    /**
     * The constructor stores the caller's list reference as given. Removals done by the delete
     * paths therefore change that same list, and row positions index straight into it.
     */
    private List<DIYBook> books = null;
    /**
     * Read only when the footer is bound. While it is true, the footer shows noMoreView and hides
     * loadingView.
     */
    private boolean showLoading = true;
    /**
     * When true, getItemCount reports one extra row for the footer. showFooter() sets it, and
     * nothing in this class clears it.
     */
    private boolean showFooter  = false;
    /**
     * Looked up once in the constructor. deleteDiyBook and unloadBook send it as a string, while
     * the coin-cancel requests read the logged-in user id again at the moment their bodies are
     * built.
     */
    private int     userId;

    /**
     * Set by the upload branch of onClick just before DIYUploadActivity is started for a result.
     * getCurrentBook exposes that book to callers.
     */
    private DIYBook currentBook;
    
    /**
     * Set to true while the delete dialog is built for a book in load state 1 or 2 with load type
     * 2, before the user answers. The dialog's positive button reads it to decide whether to also
     * cancel the upload coin. cancelUploadCoin's response reads it to choose between removing the
     * book and marking it finished. A successful cancel response or the dialog's negative button
     * sets it back to false.
     */
    private boolean cancelCoinPending = false;

    public DIYBook getCurrentBook() {
        return currentBook;
    }

    public void setCurrentBook(DIYBook currentBook)
    {
        this.currentBook = currentBook;
    }

    /**
     * Only turns the footer flag on and does not notify the adapter, so the extra row appears at
     * the next refresh.
     */
    public void showFooter()
    {
        showFooter = true;
    }

    /**
     * The user id is read from the database here, once, and reused for every delete and unload
     * request made by this adapter.
     */
    public EditBooksAdapter(Context c, List<DIYBook> list)
    {
        context = c;
        books = list;

        userId = DatabaseHelper.getInstance(c).findLoginUserId();
    }
    
    /**
     * Positions past the end, an empty list and null entries are ignored. Otherwise the book is
     * flagged as read and its create time is replaced with the current time, both in memory and in
     * the database (matched by GUID). The book is then converted to a Book and passed to
     * ARUtil.onBookClick. The adapter is not notified here.
     */
    public void markAsRead(int position) {
        if (!books.isEmpty() && position <books.size()) {
            DIYBook book = books.get(position);
            if(book!=null) {
                Book bk = null;
                book.setHasRead(true);
                String createTime = AppUtil.getInstance().getCurrentTimeString();
                book.setBookCreateTime(createTime);
                DatabaseHelper.getInstance(context).updateCreateDate(book.getBookGUID(), createTime);
                bk = BookConverter.fromDiyBook(book);
                ARUtil.getInstance().onBookClick(bk, context);
            }
        }
    }

    /**
     * Load states 0 and 1 start the transfer, state 2 pauses it and drops it to 1, and any other
     * state does nothing. Starting needs an active network. With none, only a toast is shown. On
     * any network that is not Wi-Fi, the user must confirm in a dialog first.
     */
    public void toggleDownload(int position)
    {
        if (!books.isEmpty() && position < books.size())
        {
            final DIYBook book = books.get(position);
            if(book!=null) {
                switch (book.getLoadState()) {
                    case 0:
                    case 1:
                        // The row is marked in progress (2) only when the download is started.

                        NetworkInfo networkInfo = ServiceHub.getInstance()
                        .getActiveNetwork(context);
                        // The break leaves the load state untouched, so the row keeps its waiting
                        // or paused look.
                        if (networkInfo == null) {
                            AppUtil.getInstance()
                                    .showCustomToast(context, context.getString(R.string.network_error), Toast.LENGTH_SHORT);
                            break;
                        }

                        // Only TYPE_WIFI counts as Wi-Fi. Mobile and every other network type go
                        // through the confirmation dialog.
                        boolean isWifi = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
                        // The context must be a BooksActivity here, or the cast throws
                        // ClassCastException. Its update dialog is dismissed before the
                        // confirmation dialog is shown.
                        if (!isWifi) {
                            ((BooksActivity) context).dismissUpdateDialog();
                            //没有Wi-Fi，询问下载
                            DialogFactory.buildPlainDialog(context).getBuilder()
                                    .content(context.getString(R.string.network_2g_3g))
                                    .positiveText(context.getString(R.string.download_now)).onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            dialog.dismiss();
                                            //开始下载
                                            book.setLoadState(2);
                                            // State 2 is set in memory before the GUID goes to
                                            // DownloadManager2 through pauseBook with true.
                                            // Choosing "later" leaves the state as it was.
                                            DownloadManager2.getInstance(context).pauseBook(book.getBookGUID(), true);
                                        }
                                    })
                                    .negativeText(context.getString(R.string.download_later)).onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            dialog.dismiss();
                                            //不开始下载
                                        }
                                    })
                                    .show();
                        }
                        else
                        {
                            //开始下载
                            book.setLoadState(2);
                            // On Wi-Fi there is no dialog, and the row is set to 2 and handed to
                            // DownloadManager2 at once.
                            DownloadManager2.getInstance(context).pauseBook(book.getBookGUID(), true);
                        }

                        break;
                    case 2:
                        // The row drops to paused before pauseDownload is called. No notify
                        // follows, so the row shows the new state when it is next bound.
                        book.setLoadState(1);
                        DownloadManager2.getInstance(context).pauseDownload(book.getBookGUID(), true);

                        break;
                }
            }
        }
    }

    /**
     * Posts the coin-cancel request for a book without touching the list. The delete dialog of a
     * server-side book calls it right before deleteDiyBook, and the two requests are queued
     * independently. With no network it only shows a toast and returns, leaving cancelCoinPending
     * as it was.
     */
    private void cancelUploadCoinRemote(final DIYBook diyBook) {
        if (ServiceHub.getInstance().getActiveNetwork(context) == null) {
            AppUtil.getInstance().showCustomToast(context, context.getString(R.string.network_error), Toast.LENGTH_LONG);
            return;
        }

        EncodedJsonRequest req =
                new EncodedJsonRequest(Request.Method.POST, URLS.DIY_UPLOAD_CANCEL_COIN, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // A response with no header error only clears cancelCoinPending. An error
                        // response leaves the flag set.
                        boolean hasError = ResponseHeaderParser.hasError(response);
                        if (!hasError) {
                            cancelCoinPending = false;
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures are only logged. No toast is shown and the flag is not
                        // reset.
                        Logger.logDebug("error");
                    }
                }) {

                    @Override
                    public byte[] getBody() {
                        // Volley builds the body when the request is sent, so the user id is read
                        // from the database at that moment rather than from the userId field.
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("userID", DatabaseHelper.getInstance(context).findLoginUserId());
                        data.put("bookGUID", diyBook.getBookGUID());
                        return encodeBody(data);
                    }
                };

        RequestQueueManager.getInstance().addRequest(req);
    }

    /**
     * On a response with no error, the upload is cancelled in UploadService and the row is then
     * resolved in one of two ways. If cancelCoinPending was set by the delete dialog, the book is
     * removed locally and from the list. Otherwise the row is marked finished. The position was
     * captured when the request was made, so it must still index the same book when the response
     * arrives.
     */
    private void cancelUploadCoin(final String bookId, final int position) {
        if (ServiceHub.getInstance().getActiveNetwork(context) == null) {
            AppUtil.getInstance().showCustomToast(context, context.getString(R.string.network_error), Toast.LENGTH_LONG);
            return;
        }

        EncodedJsonRequest req =
                new EncodedJsonRequest(Request.Method.POST, URLS.DIY_UPLOAD_CANCEL_COIN, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        boolean hasError = ResponseHeaderParser.hasError(response);
                        if (!hasError) {
                            // The upload is cancelled only after the server accepts the coin
                            // cancel. A failed request leaves the upload paused and the row
                            // unchanged.
                            UploadService.getInstance().cancelUpload(bookId);
                            // A true flag means this call came from the delete dialog of a
                            // local-only book, so the book is removed and the flag cleared.
                            if (cancelCoinPending) {
                                removeLocalBook(bookId, position);
                                cancelCoinPending = false;
                            } else {
                                // With the flag false (the toggleUpload path), the row becomes
                                // state 3 at 100 percent. On the next bind it then shows as
                                // finished, with no progress circle.
                                books.get(position).setLoadState(3);
                                books.get(position).setDownloadPercent(100);
                                notifyDataSetChanged();
                            }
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
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("userID", DatabaseHelper.getInstance(context).findLoginUserId());
                        data.put("bookGUID", bookId);
                        return encodeBody(data);
                    }
                };

        RequestQueueManager.getInstance().addRequest(req);
    }

    /**
     * Called from onClick for books whose load type is not download. States 0 and 1 resume the
     * upload after the same network and Wi-Fi checks as toggleDownload; unlike that method, the
     * load state is not changed here. State 2 pauses the upload and asks whether to cancel it. Any
     * other state does nothing.
     */
    private void toggleUpload(int position)
    {
        if (!books.isEmpty() && position < books.size())
        {
            final DIYBook    book      = books.get(position);
            if(book!=null) {
                switch (book.getLoadState()) {
                    case 0:
                    case 1:
                        //上传
                        //开启上传服务
                        NetworkInfo networkInfo = ServiceHub.getInstance()
                                .getActiveNetwork(context);
                        // With no network, the break leaves the upload as it was, after a toast.
                        if (networkInfo == null) {
                            AppUtil.getInstance()
                                    .showCustomToast(context, context.getString(R.string.network_error), Toast.LENGTH_SHORT);
                            break;
                        }

                        // Any network that is not Wi-Fi leads to the same confirmation dialog and
                        // strings that toggleDownload uses. Only the positive button resumes the
                        // upload.
                        boolean isWifi = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
                        // As in toggleDownload, the context must be a BooksActivity for this cast,
                        // and its update dialog is closed first.
                        if (!isWifi) {
                            //没有Wi-Fi，询问下载
                            ((BooksActivity) context).dismissUpdateDialog();
                            DialogFactory.buildPlainDialog(context).getBuilder()
                                    .content(context.getString(R.string.network_2g_3g))
                                    .positiveText(context.getString(R.string.download_now)).onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    //开始上传
                                    UploadService.getInstance().resumeUpload(book.getBookGUID());
                                }
                            })
                                    .negativeText(context.getString(R.string.download_later)).onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    //不开始上传
                                }
                            })
                                    .show();
                        }
                        else
                        {
                            //开始上传
                            UploadService.getInstance().resumeUpload(book.getBookGUID());
                        }
                        break;
                    case 2:
                        // The upload is paused before the dialog opens, so the row reads paused
                        // while the user decides.
                        book.setLoadState(1);
                        UploadService.getInstance().pauseUpload(book.getBookGUID());
                        // The refresh comes before the dialog so the paused row is drawn
                        // underneath it.
                        notifyDataSetChanged();

                        // Touching outside does not close the dialog. The positive button cancels
                        // the upload and its coin through cancelUploadCoin. The negative button
                        // resumes the upload.
                        MaterialDialog dialog = new MaterialDialog.Builder(context).canceledOnTouchOutside(false)
                                .content(R.string.upload_content_cancel)
                                .contentColor(context.getResources().getColor(R.color.black_1))
                                .positiveText(context.getResources().getText(R.string.upload_cancel))
                                .positiveColor(context.getResources().getColor(R.color.black_1))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        // Normally cancelCoinPending is false on this path, so a
                                        // successful response marks this row finished at 100
                                        // percent instead of removing it.
                                        cancelUploadCoin(book.getBookGUID(), position);
                                    }
                                })
                                .negativeText(context.getResources().getString(R.string.upload_pause))
                                .negativeColor(context.getResources().getColor(R.color.black_1))
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        // Resumes through UploadService only. The in-memory load
                                        // state stays at 1 until something else updates it.
                                        UploadService.getInstance().resumeUpload(book.getBookGUID());
                                    }
                                })
                                .build();
                        dialog.show();
                        break;
                }
            }
        }
    }

    /**
     * Deletes the book on the server and, on success, updates local state in this order: clear
     * local data if needed, remove the row, show the empty layout if no rows are left, refresh,
     * then post BusShelfChange. A response with an error shows a toast and changes nothing. A
     * network failure is only logged.
     */
    private void deleteDiyBook(final DIYBook book, final int position)
    {
        if (ServiceHub.getInstance().getActiveNetwork(context) == null)
        {
            AppUtil.getInstance().showCustomToast(context, context.getString(R.string.network_error), Toast.LENGTH_LONG);
            return;
        }
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.DELETE_DIYBOOK, null,
                            new Response.Listener<JSONObject>()
                            {
                                @Override
                                public void onResponse(JSONObject response)
                                {
                                    // Any header error keeps the row in the list, so the user can
                                    // try again.
                                    if (ResponseHeaderParser.hasError(response))
                                    {
                                        AppUtil.getInstance().showCustomToast(context,context.getString(R.string.get_resource_error), Toast.LENGTH_SHORT);
                                    }
                                    else
                                    {
                                        // Only existence state 3 has a local copy to clear. For
                                        // state 2, the order record and cached files are left
                                        // alone and only the row is removed.
                                        if (book.getExistence_state() == 3) {
                                            BookOrderDao.getInstance().deleteBook(context, book.getBookGUID());
                                            DownloadManager2.getInstance(context).deleteBookCache(book.getBookGUID(), false);
                                        }
                                        // Removes by the position captured when the dialog was
                                        // built, so the list must not have shifted in between.
                                        books.remove(position);
                                        // An empty list shows the no-book layout. This requires
                                        // the context to be EditBooksActivity.
                                        if(books.size() == 0) {
                                            ((EditBooksActivity)context).showNoMakeBookLayout();
                                        }

                                        notifyDataSetChanged();
                                        // Posted after the refresh so that other subscribers on
                                        // AppBus can react to the shelf change.
                                        AppBus.getInstance().post(new BusShelfChange());
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Logger.logDebug("error");
                                }
                            }) {
                        @Override
                        public byte[] getBody()
                        {
                            HashMap<String, Object> params = new HashMap<String, Object>();
                            params.put("bookGUID", book.getBookGUID());
                            // The user id goes out as a string here, while the coin-cancel
                            // requests put the integer from the database.
                            params.put("userID", String.valueOf(userId));
                            return encodeBody(params);
                        }
                    };

        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Removes a local-only book with no server call: its order record, its cached files, then the
     * list row. The same empty-list handling and BusShelfChange post as deleteDiyBook follow,
     * including the cast to EditBooksActivity.
     */
    private void removeLocalBook(String diyBookId, int position) {
        BookOrderDao.getInstance().deleteBook(context, diyBookId);
        DownloadManager2.getInstance(context).deleteBookCache(diyBookId, false);
        books.remove(position);
        if(books.size() == 0) {
            ((EditBooksActivity)context).showNoMakeBookLayout();
        }

        notifyDataSetChanged();
        AppBus.getInstance().post(new BusShelfChange());
    }

    /**
     * Converts the row to a Book and enqueues it with DownloadManager2, passing false and 0 as
     * given. The list is not refreshed here.
     */
    private void saveBookLocally(DIYBook diyBook) {
        Book book =  BookConverter.fromDiyBook(diyBook);
        DownloadManager2.getInstance(context).enqueueBookWithPosition(book, false, 0);
    }

    /**
     * Asks the server to withdraw a book. onClick calls this only when the book's status is 1.
     * Without network it shows a toast and returns.
     */
    private void unloadBook(final DIYBook book)
    {
        if (ServiceHub.getInstance().getActiveNetwork(context) == null)
        {
            AppUtil.getInstance().showCustomToast(context, context.getString(R.string.network_error), Toast.LENGTH_LONG);
            return;
        }
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.UNLOAD_DIYBOOK, null,
                                new Response.Listener<JSONObject>()
                                {
                                    @Override
                                    public void onResponse(JSONObject response)
                                    {
                                        if (ResponseHeaderParser.hasError(response))
                                        {
                                            AppUtil.getInstance().showCustomToast(context, context.getString(R.string.get_resource_error), Toast.LENGTH_SHORT);
                                        }
                                        else
                                        {
                                            // Status 0 changes the next bind. For example, a
                                            // server-only book that is not yet withdrawn then gets
                                            // its withdraw button disabled at half alpha.
                                            book.setBookStatus(0);
                                            notifyDataSetChanged();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Logger.logDebug("error");
                                    }
                                }) {
                                    @Override
                                    public byte[] getBody()
                                    {
                                        HashMap<String, Object> params = new HashMap<String, Object>();
                                        params.put("bookGUID", book.getBookGUID());
                                        params.put("userID", String.valueOf(userId));
                                        return encodeBody(params);
                                    }
                                };

        RequestQueueManager.getInstance().addRequest(request);
    }

    @Override
    public int getItemCount()
    {
        // With 5 books and the footer on, this returns 6. With the footer off, it returns 5.
        return showFooter ? books.size() + 1 : books.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Only the index equal to books.size() is the footer. For example, with 5 books, position
        // 5 is type 1 and positions 0 to 4 are type 0. With the footer off, no position reaches
        // books.size(), so every row is a book.
        return position == books.size() ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        // Footer holders take the else branch. Every view a book row touches is reset in some
        // branch below, because holders are recycled between rows.
        if(viewHolder instanceof EditBookViewHolder) {
            EditBookViewHolder holder = (EditBookViewHolder)viewHolder;
            // Book rows only exist for positions below books.size(), so this get stays in range.
            DIYBook book = books.get(position);

            //图书名称
            holder.titleView.setText(book.getBookName());

            //图书大小
            String bookSize = book.getBookSize();
            // The size must be a string of digits giving bytes. Empty, negative or decimal strings
            // such as "1.5" fail isDigitsOnly and show a blank size.
            if (!TextUtils.isEmpty(bookSize) && TextUtils.isDigitsOnly(bookSize))
            {
                // Bytes divided by 1024 squared give megabytes. For example, "3145728" becomes 3.0
                // and is shown as "3.00MB".
                double size = Double.parseDouble(bookSize)/Math.pow(1024, 2);
                String sizeNum = String.format("%.2f", size) + "MB";
                holder.sizeView.setText(sizeNum);
            }
            else
            {
                holder.sizeView.setText("");
            }

            //出版商
            holder.publisherView.setText(book.getBookPublisherName());

            //描述
            if (!TextUtils.isEmpty(book.getBookDesc()))
            {
                holder.descView.setText(book.getBookDesc());
            }
            else
            {
                holder.descView.setText(context.getResources().getString(R.string.default_diy_desc));
            }

            //进度
            if (book.getDownloadPercent() >= 100 && book.getLoadState() != -4) {
                book.setLoadState(3);
            }
            // Each case sets the progress circle, gray overlay, state text and icons for one load
            // state. States that are not listed, such as -3, leave those views as the recycled
            // holder last showed them.
            switch (book.getLoadState()) {
                case 0: //等待
                    holder.uploadProgressLayout.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgress(book.getDownloadPercent());
                    holder.stateText.setText(context.getString(R.string.state_waiting));

                    holder.downloadButton.setText(context.getString(R.string.state_waiting));
                    holder.stateIcon.setImageResource(R.drawable.icon_wait_blue);
                    holder.stateText.setVisibility(View.VISIBLE);
                    holder.grayBgView.setVisibility(View.VISIBLE);

                    // A load type that is neither download nor upload keeps the previous icon
                    // image but still makes it visible.
                    if (book.getLoadType() == Book.LOAD_TYPE_DOWNLOAD) {
                        holder.loadTypeIcon.setImageResource(R.drawable.icon_down);
                    } else if(book.getLoadType() == Book.LOAD_TYPE_UPLOAD) {
                        holder.loadTypeIcon.setImageResource(R.drawable.icon_up);
                    }
                    holder.loadTypeIcon.setVisibility(View.VISIBLE);
                    break;
                case 2: //下载或上传中
                    holder.uploadProgressLayout.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgress(book.getDownloadPercent());
                    holder.stateText.setVisibility(View.VISIBLE);
                    holder.grayBgView.setVisibility(View.VISIBLE);
                    if (book.getLoadType() == Book.LOAD_TYPE_DOWNLOAD) {
                        holder.stateText.setText(context.getString(R.string.state_downloading));
                        holder.downloadButton.setText(context.getString(R.string.state_downloading));
                        holder.loadTypeIcon.setImageResource(R.drawable.icon_down);
                        holder.stateIcon.setImageResource(R.drawable.icon_download_blue);
                    } else if(book.getLoadType() == Book.LOAD_TYPE_UPLOAD) {
                        holder.stateText.setText(context.getString(R.string.state_uploading));
                        holder.downloadButton.setText(context.getString(R.string.state_uploading));
                        holder.loadTypeIcon.setImageResource(R.drawable.icon_up);
                        holder.stateIcon.setImageResource(R.drawable.icon_up_load);
                    }
                    holder.loadTypeIcon.setVisibility(View.VISIBLE);
                    break;
                case 1: //暂停
                    holder.uploadProgressLayout.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgress(book.getDownloadPercent());
                    holder.stateText.setText(context.getString(R.string.state_paused));
                    holder.downloadButton.setText(context.getString(R.string.state_paused));
                    holder.stateIcon.setImageResource(R.drawable.icon_pause_blue);
                    holder.stateText.setVisibility(View.VISIBLE);
                    holder.grayBgView.setVisibility(View.VISIBLE);
                    if (book.getLoadType() == Book.LOAD_TYPE_DOWNLOAD) {
                        holder.loadTypeIcon.setImageResource(R.drawable.icon_down);
                    } else if(book.getLoadType() == Book.LOAD_TYPE_UPLOAD) {
                        holder.loadTypeIcon.setImageResource(R.drawable.icon_up);
                    }
                    holder.loadTypeIcon.setVisibility(View.VISIBLE);
                    break;
                // A finished book shows the start_read badge until it has been read, and no badge
                // after that.
                case 3: //完成
                    holder.uploadProgressLayout.setVisibility(View.GONE);
                    holder.grayBgView.setVisibility(View.GONE);
                    holder.loadTypeIcon.setVisibility(View.GONE);
                    holder.downloadButton.setText(context.getString(R.string.btn_download));
                    holder.stateIcon.setImageResource(R.drawable.icon_download_blue);
                    // The badge background is set only when the badge is shown. A read book just
                    // hides the text view.
                    if (book.hasRead()) {
                        holder.stateText.setVisibility(View.GONE);
                    } else {
                        holder.stateText.setVisibility(View.VISIBLE);
                        holder.stateText.setText(context.getString(R.string.start_read));
                        holder.stateText.setBackgroundResource(R.drawable.book_state_unread_bg);
                    }
                    break;
                case -1: //未下载
                    holder.uploadProgressLayout.setVisibility(View.GONE);
                    holder.grayBgView.setVisibility(View.GONE);
                    holder.stateText.setVisibility(View.GONE);
                    holder.loadTypeIcon.setVisibility(View.GONE);
                    holder.downloadButton.setText(context.getString(R.string.bookdetail_download));
                    holder.stateIcon.setImageResource(R.drawable.icon_download_blue);
                    break;
                case -5: //解压
                    holder.uploadProgressLayout.setVisibility(View.GONE);
                    holder.grayBgView.setVisibility(View.GONE);
                    holder.stateText.setVisibility(View.VISIBLE);
                    holder.loadTypeIcon.setVisibility(View.GONE);
                    holder.stateText.setText(context.getString(R.string.state_zip));
                    holder.downloadButton.setText(context.getString(R.string.state_zip));
                    holder.stateIcon.setImageResource(R.drawable.icon_download_blue);
                    break;
                // An audited book is never forced to state 3 by the percent check above. It shows
                // the audit text once read, and start_read before that.
                case -4: //审核
                    holder.uploadProgressLayout.setVisibility(View.GONE);
                    holder.stateText.setVisibility(View.VISIBLE);
                    holder.loadTypeIcon.setVisibility(View.GONE);
                    holder.grayBgView.setVisibility(View.GONE);
                    holder.stateIcon.setImageResource(R.drawable.icon_download_blue);
                    holder.downloadButton.setText(context.getString(R.string.btn_download));
                    if (book.hasRead()) {
                        holder.stateText.setText(context.getString(R.string.state_audit));
                        holder.stateText.setBackgroundResource(R.drawable.book_state_bg);
                    }else {
                        holder.stateText.setText(context.getString(R.string.start_read));
                        holder.stateText.setBackgroundResource(R.drawable.book_state_unread_bg);
                    }
                    break;
            }

            // Every clickable view gets the row's position as its plain tag on each bind, so a
            // recycled view always points at its current row. onClick parses this tag.
            holder.bookIcon.setOnClickListener(this);
            holder.bookIcon.setTag(position);

            holder.uploadProgressLayout.setOnClickListener(this);
            holder.uploadProgressLayout.setTag(position);

            holder.downloadLayout.setOnClickListener(this);
            holder.downloadLayout.setTag(position);

            holder.unloadLayout.setOnClickListener(this);
            holder.unloadLayout.setTag(position);

            holder.deleteLayout.setOnClickListener(this);
            holder.deleteLayout.setTag(position);

            holder.editLayout.setOnClickListener(this);
            holder.editLayout.setTag(position);

            holder.tipIcon.setOnClickListener(this);
            holder.tipIcon.setTag(position);

            holder.grayBgView.setOnClickListener(this);
            holder.grayBgView.setTag(position);

            String coverURL = book.getBookCoverURL();

            // Covers containing "http" are fetched by ImageLoader. Any other string is passed to a
            // BookCoverDrawable sized 68 by 96, which also draws the title and publisher.
            if (coverURL.contains("http")) {
                ImageLoader.getInstance().load(coverURL, holder.bookIcon);
            } else {
                BookCoverDrawable drawable = new BookCoverDrawable(context, 68.0F, 96.0F);
                drawable.setTitle(book.getBookName());
                drawable.setAuthor(book.getBookPublisherName());
                drawable.loadCover(coverURL);
                holder.bookIcon.setImageDrawable(drawable);
            }

            //下载状态判断
            switch (book.getExistence_state()) {
                // This switch runs after the load-state switch and overrides some of its results,
                // such as the download button text and the enabled flags. Existence states other
                // than 1, 2 and 3 keep what the load-state switch set.
                case 2: //仅在服务器
                    // For a server-only book that is not yet withdrawn, the withdraw button works
                    // only when the status is 1, and only then is the unload tag set that onClick
                    // checks.
                    if(!book.hasUnload()) {
                        if (book.getBookStatus() == 1) {
                            holder.unloadLayout.setEnabled(true);
                            holder.unloadLayout.setAlpha(1f);
                            holder.unloadLayout.setTag(R.id.tag_upload, context.getString(R.string.unload));
                        } else {
                            holder.unloadLayout.setEnabled(false);
                            holder.unloadLayout.setAlpha(0.5f);
                        }
                        holder.unloadButton.setText(context.getString(R.string.unload));
                        holder.hasUnloadIcon.setVisibility(View.GONE);
                        holder.tipIcon.setVisibility(View.GONE);
                    } else {
                        // For a withdrawn book, the button stays disabled but at full alpha with
                        // the has_unload text. The tip icon is shown so the user can read the
                        // reason.
                        holder.unloadLayout.setEnabled(false);
                        holder.unloadLayout.setAlpha(1f);
                        holder.unloadButton.setText(context.getString(R.string.has_unload));
                        // Status 0 adds the withdrawn badge and the gray overlay, even though the
                        // load-state switch may have hidden the overlay.
                        if (book.getBookStatus() == 0) {
                            holder.hasUnloadIcon.setVisibility(View.VISIBLE);
                            holder.grayBgView.setVisibility(View.VISIBLE);
                        } else {
                            holder.hasUnloadIcon.setVisibility(View.GONE);
                        }
                        holder.tipIcon.setVisibility(View.VISIBLE);
                    }


                    // Server-only books use the unload icon in both branches above.
                    holder.unloadIcon.setImageResource(R.drawable.select_btn_diy_unload);

                    //我的梦书，不能编辑。可下载。
                    holder.downloadLayout.setEnabled(true);
                    // A server-only book can always be downloaded but never edited.
                    holder.downloadLayout.setAlpha(1f);
                    holder.editLayout.setEnabled(false);
                    holder.editLayout.setAlpha(0.5f);

                    // Overrides whatever the load-state switch wrote, so every server-only row
                    // offers the download label and icon.
                    holder.downloadButton.setText(context.getString(R.string.bookdetail_download));
                    holder.stateIcon.setImageResource(R.drawable.icon_download_blue);
                    break;
                // For a book on both server and device, the unload button's text, icon and tag
                // depend on whether it was withdrawn, on its status and on whether it has been
                // read. The enabled flags are set later, from the load state.
                case 3: //服务器和本地
                    if (!book.hasUnload()) {
                        // While a transfer is waiting, running or paused, only the withdrawn badge
                        // is hidden. The unload text and tag keep their previous values.
                        switch (book.getLoadState()) {
                            case 0:
                            case 2:
                            case 1:
                                holder.hasUnloadIcon.setVisibility(View.GONE);
                                break;
                            default:
                                // This enabling can be undone further down, since the load-state
                                // check below disables the button for any state other than -4, 3
                                // or -1.
                                holder.unloadLayout.setEnabled(true);
                                switch (book.getBookStatus()) {
                                    case 1:
                                        // With status 1, an unread book offers withdrawal and a
                                        // read book offers upload. Any other status offers upload.
                                        if (!book.hasRead()) {
                                            holder.unloadButton.setText(context.getString(R.string.unload));
                                            holder.unloadIcon.setImageResource(R.drawable.select_btn_diy_unload);
                                            holder.unloadLayout.setTag(R.id.tag_upload, context.getString(R.string.unload));
                                        } else {
                                            holder.unloadButton.setText(context.getString(R.string.upload));
                                            holder.unloadIcon.setImageResource(R.drawable.icon_up_load);
                                            holder.unloadLayout.setTag(R.id.tag_upload, context.getString(R.string.upload));
                                        }
                                        break;
                                    default:
                                        holder.unloadButton.setText(context.getString(R.string.upload));
                                        holder.unloadIcon.setImageResource(R.drawable.icon_up_load);
                                        holder.unloadLayout.setTag(R.id.tag_upload, context.getString(R.string.upload));
                                        break;
                                }

                                holder.hasUnloadIcon.setVisibility(View.GONE);
                                break;
                        }
                        holder.tipIcon.setVisibility(View.GONE);
                    } else {
                        //查看是否正在上传或下载，如果正在上传或下载，不展示未通过审核
                        switch (book.getLoadState()) {
                            // While a transfer is active, the withdrawn badge is hidden, matching
                            // the existing note above.
                            case 0:
                            case 2:
                            case 1:
                                holder.hasUnloadIcon.setVisibility(View.GONE);
                                break;
                            default:
                                switch (book.getBookStatus()) {
                                    // Status 0 marks the book as withdrawn: the badge and gray
                                    // overlay are shown.
                                    case 0:
                                        holder.hasUnloadIcon.setVisibility(View.VISIBLE);
                                        holder.grayBgView.setVisibility(View.VISIBLE);
                                        // An unread withdrawn book cannot be acted on. A read one
                                        // can be uploaded again, so it gets the upload tag.
                                        if (!book.hasRead()) {
                                            holder.unloadLayout.setEnabled(false);
                                            holder.unloadButton.setText(context.getString(R.string.has_unload));
                                            holder.unloadIcon.setImageResource(R.drawable.select_btn_diy_unload);
                                            } else {
                                                holder.unloadLayout.setEnabled(true);
                                                holder.unloadButton.setText(context.getString(R.string.upload));
                                                holder.unloadIcon.setImageResource(R.drawable.icon_up_load);
                                                holder.unloadLayout.setTag(R.id.tag_upload, context.getString(R.string.upload));
                                            }
                                        break;
                                    default:
                                        holder.unloadLayout.setEnabled(true);
                                        holder.unloadButton.setText(context.getString(R.string.upload));
                                        holder.unloadIcon.setImageResource(R.drawable.icon_up_load);
                                        holder.unloadLayout.setTag(R.id.tag_upload, context.getString(R.string.upload));
                                        holder.hasUnloadIcon.setVisibility(View.GONE);
                                        break;
                                }
                            break;
                            }
                        holder.tipIcon.setVisibility(View.VISIBLE);
                    }

                    // Only states -4, 3 and -1 enable the unload, edit and download buttons. For
                    // example, state 2 disables all three at half alpha.
                    if (book.getLoadState() == -4 || book.getLoadState() == 3
                            || book.getLoadState() == -1) {
                        holder.unloadLayout.setAlpha(1f);
                        holder.editLayout.setEnabled(true);
                        holder.editLayout.setAlpha(1f);
                        holder.downloadLayout.setEnabled(true);
                        holder.downloadLayout.setAlpha(1f);
                    } else {
                        holder.unloadLayout.setEnabled(false);
                        holder.unloadLayout.setAlpha(0.5f);
                        holder.editLayout.setEnabled(false);
                        holder.editLayout.setAlpha(0.5f);
                        holder.downloadLayout.setEnabled(false);
                        holder.downloadLayout.setAlpha(0.5f);
                    }

                    // Books in states -4 and 3 are on the device, so the button reads downloaded
                    // with the read icon. Every other state shows the plain download label.
                    if (book.getLoadState() == -4 || book.getLoadState() == 3) {
                        holder.downloadButton.setText(context.getString(R.string.state_downloaded));
                        holder.stateIcon.setImageResource(R.drawable.icon_go_read_blue);
                    } else {
                        holder.downloadButton.setText(context.getString(R.string.btn_download));
                        holder.stateIcon.setImageResource(R.drawable.icon_download_blue);
                    }
                    break;
                // A local-only book cannot be downloaded, and its unload button always offers
                // upload.
                case 1: //仅在本地
                    holder.downloadLayout.setEnabled(false);
                    holder.downloadLayout.setAlpha(0.5f);
                    holder.unloadButton.setText(context.getString(R.string.upload));
                    holder.unloadLayout.setTag(R.id.tag_upload, context.getString(R.string.upload));
                    holder.unloadIcon.setImageResource(R.drawable.icon_up_load);

                    // Edit and upload are enabled only in states -4, -3 and 3. For example, a book
                    // in state 2 has both disabled.
                    if (book.getLoadState() == -4 || book.getLoadState() == -3
                            || book.getLoadState() == 3) {
                        holder.editLayout.setEnabled(true);
                        holder.editLayout.setAlpha(1f);
                        holder.unloadLayout.setEnabled(true);
                        holder.unloadLayout.setAlpha(1f);
                    } else {
                        holder.editLayout.setEnabled(false);
                        holder.editLayout.setAlpha(0.5f);
                        holder.unloadLayout.setEnabled(false);
                        holder.unloadLayout.setAlpha(0.5f);
                    }

                    // Only rows that exist on the server show the tip icon.
                    holder.tipIcon.setVisibility(View.GONE);
                    break;
            }
        } else {
            // Any holder that is not an EditBookViewHolder is treated as the footer.
            FootViewHolder holder = (FootViewHolder)viewHolder;
            // A true showLoading shows the no-more view and hides the loading view.
            if(showLoading) {
                holder.loadingView.setVisibility(View.GONE);
                holder.noMoreView.setVisibility(View.VISIBLE);
            }
            else {
                holder.loadingView.setVisibility(View.VISIBLE);
                holder.noMoreView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Every clickable view in a book row sends its click here. The row is found from the view's
     * position tag, and the action is chosen by the view's id.
     */
    @Override
    public void onClick(View view) {
        // The plain tag must be the Integer position set in onBindViewHolder. Any view without it
        // would throw here.
        int position = Integer.parseInt(view.getTag().toString());
        final DIYBook book = books.get(position);
        // Runs on every click, before the action is chosen: it overwrites the book's publisher id
        // in memory with the logged-in user's id.
        book.setBookPublisherID(String.valueOf(DatabaseHelper.getInstance(context).findLoginUserId()));
        
        switch(view.getId()) {
            case R.id.book_icon:
            case R.id.view_gray_bg:
            case R.id.fl_upload_progress:
                // Under 100 percent the click toggles the transfer by load type, and anything
                // other than a download goes to toggleUpload. For example, an upload at 40 percent
                // calls toggleUpload. At 100 percent or more, the book is opened through
                // markAsRead.
                if (book.getDownloadPercent() < 100) {
                    if (book.getLoadType() == Book.LOAD_TYPE_DOWNLOAD) {
                        toggleDownload(position);
                    } else {
                        toggleUpload(position);
                    }
                } else {
                    markAsRead(position);
                }
                break;
            // The click is tracked first, then the action is chosen by the download percent.
            case R.id.ll_download:
                EventTracker.getInstance(context).trackCircularButtonClickDownload();
                // Any nonzero percent, including a partial one, opens the book. Only 0 percent
                // starts a fresh download.
                if(book.getDownloadPercent()!=0) {
                    markAsRead(position);
                }
                else {
                    // The book is marked as on both server and device before it is enqueued, so
                    // the next bind uses the state-3 layout. No refresh is issued here.
                    book.setExistence_state(3);
                    saveBookLocally(book);
                }
                break;
            // The edit button opens the book through markAsRead, in the same way as a finished
            // row.
            case R.id.ll_edit:
                markAsRead(position);
                break;
            // Builds a delete dialog whose text depends on the load state and whose button actions
            // depend on the existence state. The two parts meet through cancelCoinPending.
            case R.id.ll_del:
                int loadState = books.get(position).getLoadState();
                // The dialog is shown before its content and buttons are set. The listeners
                // attached below replace the buttons' default behaviour.
                final MaterialDialog md_delete = DialogFactory.buildDefaultDialog(context);
                md_delete.show();
                // Only upload-type books in state 1 or 2 set cancelCoinPending. Every other case,
                // including download-type books, keeps the current value of the flag.
                switch (loadState) {
                    case -4:
                        md_delete.setContent(R.string.del_audit);
                        md_delete.setActionButton(DialogAction.POSITIVE, context.getResources().getString(R.string.delete));
                        md_delete.setActionButton(DialogAction.NEGATIVE, context.getResources().getString(R.string.cancel_message));
                        break;
                    case 1:
                        if (book.getLoadType() == Book.LOAD_TYPE_UPLOAD) {
                            md_delete.setContent(R.string.del_pause);
                            md_delete.setActionButton(DialogAction.POSITIVE, context.getResources().getString(R.string.delete));
                            md_delete.setActionButton(DialogAction.NEGATIVE, context.getResources().getString(R.string.cancel_message));
                            // A paused upload has to have its coin cancelled too, so the flag
                            // tells the positive button which path to take.
                            cancelCoinPending = true;
                        } else {
                            md_delete.setContent(R.string.new_delete_message);
                            md_delete.setActionButton(DialogAction.POSITIVE, context.getResources().getString(R.string.delete_yes));
                            md_delete.setActionButton(DialogAction.NEGATIVE, context.getResources().getString(R.string.delete_no));
                        }
                        break;
                    case 2:
                        if (book.getLoadType() == Book.LOAD_TYPE_UPLOAD) {
                            md_delete.setContent(R.string.del_uploading);
                            md_delete.setActionButton(DialogAction.POSITIVE, context.getResources().getString(R.string.delete));
                            md_delete.setActionButton(DialogAction.NEGATIVE, context.getResources().getString(R.string.cancel_message));
                            cancelCoinPending = true;
                        } else {
                            md_delete.setContent(R.string.new_delete_message);
                            md_delete.setActionButton(DialogAction.POSITIVE, context.getResources().getString(R.string.delete_yes));
                            md_delete.setActionButton(DialogAction.NEGATIVE, context.getResources().getString(R.string.delete_no));
                        }
                        break;
                    default:
                        md_delete.setContent(R.string.new_delete_message);
                        md_delete.setActionButton(DialogAction.POSITIVE, context.getResources().getString(R.string.delete_yes));
                        md_delete.setActionButton(DialogAction.NEGATIVE, context.getResources().getString(R.string.delete_no));
                        break;
                }

                // Existence states 2 and 3 delete on the server. State 1 deletes locally, or
                // through the coin cancel. Any other existence state gets no listeners here.
                switch (books.get(position).getExistence_state()) {
                    case 2:
                    case 3:
                        // When the flag is set, the coin cancel and the server delete are both
                        // queued at once, and neither waits for the other.
                        md_delete.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // cancelUploadCoinRemote clears the flag only on a successful
                                // response, so a failed or offline cancel leaves it set.
                                if (cancelCoinPending) {
                                    cancelUploadCoinRemote(book);
                                }
                                deleteDiyBook(book, position);
                                md_delete.dismiss();
                            }
                        });
                        // Cancelling clears the flag, so a later delete or cancelUploadCoin
                        // response does not take the removal path.
                        md_delete.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                cancelCoinPending = false;
                                md_delete.dismiss();
                            }
                        });
                        break;
                    case 1:
                        // For a local-only book with the flag set, removal waits for the
                        // coin-cancel response, which calls removeLocalBook. Without the flag, the
                        // book is removed right away.
                        md_delete.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Example: a paused upload (state 1, upload type) sets the flag.
                                // On success, cancelUploadCoin then removes the row and clears the
                                // flag.
                                if (cancelCoinPending) {
                                    cancelUploadCoin(book.getBookGUID(), position);
                                } else {
                                    removeLocalBook(book.getBookGUID(), position);
                                }
                                md_delete.dismiss();
                            }
                        });
                        // As in the server case, cancelling resets the flag so no pending response
                        // treats the book as deleted.
                        md_delete.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                cancelCoinPending = false;
                                md_delete.dismiss();
                            }
                        });
                        break;
                }

                break;
            // The second tag on this view decides the action. The upload string opens the upload
            // screen, and anything else, including no tag at all, opens the withdraw dialog.
            case R.id.ll_unload:
                // Comparing the string itself keeps this in step with the tags set during binding
                // for whichever text was chosen.
                if(context.getString(R.string.upload).equals(view.getTag(R.id.tag_upload))) {
                    //上传
                        if (ServiceHub.getInstance().getActiveNetwork(context) == null) {
                            // With no network, the click stops here after a toast dialog, before
                            // any database read.
                            AppUtil.getInstance().showToastDialog(context, context.getString(R.string.network_error));
                            return;
                        }
                        // The database copy of the book is read by GUID. Its load state decides
                        // the outcome, and it is the book passed to the upload screen.
                        Book book2 = DatabaseHelper.getInstance(context).findBookByGuid(book.getBookGUID());
                        // A book under audit cannot be uploaded again, so a message is shown for
                        // 3000 ms instead.
                        if (book2.getLoadState() == -4) {
                            AppUtil.getInstance().showToastDialogForDuration(context, context.getString(R.string.audit_no_upload), 3000);
                        } else {
                            // The upload screen gets the database copy under the "book_data"
                            // extra. It is started for a result with request code 1, and the
                            // context must be an Activity for that cast.
                            Intent intent = new Intent(context, DIYUploadActivity.class);
                            intent.putExtra("book_data", book2);
                            setCurrentBook(book);
                            // The row is remembered as the current book and switched to the upload
                            // load type before the screen opens. Later clicks on its progress area
                            // therefore go to toggleUpload.
                            book.setLoadType(Book.LOAD_TYPE_UPLOAD);
                            ((Activity) context).startActivityForResult(intent, 1);
                        }
                } else {
                    // The withdraw dialog asks for confirmation. Its positive button acts only for
                    // books whose status is 1.
                    final MaterialDialog  unload = DialogFactory.buildDefaultDialog(context);
                    unload.setContent(R.string.unload_book);
                    unload.setActionButton(DialogAction.POSITIVE, context.getResources().getString(R.string.unload));
                    unload.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Books with any other status just close the dialog, and no request is
                            // sent.
                            if(book.getBookStatus() == 1) {
                                unloadBook(book);
                            }
                            unload.dismiss();
                        }
                    });
                    unload.setActionButton(DialogAction.NEGATIVE, context.getResources().getString(R.string.cancel_message));
                    unload.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            unload.dismiss();
                        }
                    });
                    unload.show();
                }
                break;
            // Shows the book's stored reason in a centred, non-cancelable dialog, or empty content
            // when there is no reason. The positive button places a phone call.
            case R.id.iv_tip:
                // Starts empty so that a null or empty reason still gives the dialog a non-null
                // content string.
                String cause = "";
                if (!TextUtils.isEmpty(book.getBookUnderCause())) {
                    cause = book.getBookUnderCause();
                }
                // Because the dialog is not cancelable, only the two buttons close it.
                DialogFactory.buildDefaultDialog(context).getBuilder().cancelable(false).title(context.getResources().getString(R.string.contact_title))
                        .titleGravity(GravityEnum.CENTER).content(cause)
                        .positiveText(context.getResources().getString(R.string.detail)).onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // ACTION_CALL places the call directly. If no activity can handle
                                // it, the exception is printed and the dialog stays open.
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:400-0000-000"));
                                try {
                                    context.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .negativeText(context.getResources().getString(R.string.cancel_message)).onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
        }
    }

    /**
     * Creates a footer holder for view type 1 and a book holder for every other type, inflating
     * each layout without a parent.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder holder ;

        // Type 1 matches the footer index returned by getItemViewType.
        if(viewType == 1) {
            // Inflating with a null parent drops the layout's root parameters, so the footer is
            // given match-parent width and wrap-content height explicitly.
            View v = LayoutInflater.from(context).inflate(R.layout.search_foot_item, null);
            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder = new FootViewHolder(v);
        }
        else {
            // The book row is also inflated without a parent, and no layout parameters are set
            // here.
            View v = LayoutInflater.from(context).inflate(
                    R.layout.edit_book_list_item, null);
            holder = new EditBookViewHolder(v);
        }
        return holder;
    }

    /**
     * Finds each view of a book row once, so that binding and click handling reuse them. The
     * fields are private, but the enclosing adapter reads them directly as an inner class can.
     */
    public class EditBookViewHolder extends RecyclerView.ViewHolder {
        private ImageView bookIcon = null;
        private TextView titleView = null;
        private TextView sizeView = null;
        private TextView publisherView = null;
        private TextView descView = null;
        private LinearLayout downloadLayout = null;
        private ImageView stateIcon = null;
        private Button downloadButton = null;
        private CircleProgress progressBar = null;
        private FrameLayout uploadProgressLayout = null;
        private TextView stateText = null;
        private Button unloadButton = null;
        private ImageView unloadIcon = null;
        private LinearLayout unloadLayout = null;
        private LinearLayout deleteLayout = null;
        private LinearLayout editLayout = null;
        private ImageView tipIcon = null;
        private ImageView hasUnloadIcon = null;
        private View grayBgView = null;
        private ImageView loadTypeIcon = null;

        /**
         * Every view id looked up here must exist in the row layout, because binding uses these
         * fields without null checks.
         */
        public EditBookViewHolder(View view) {
            super(view);
            bookIcon = (ImageView) view.findViewById(R.id.book_icon);
            titleView = (TextView) view.findViewById(R.id.scan_book_title);
            sizeView = (TextView) view.findViewById(R.id.scan_book_size);
            publisherView = (TextView) view.findViewById(R.id.scan_book_press);
            descView = (TextView) view.findViewById(R.id.scan_book_desc);
            // Center-crop scaling applies to both loaded covers and generated cover drawables.
            bookIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);

            downloadLayout = (LinearLayout) view.findViewById(R.id.ll_download);
            downloadButton = (Button) view.findViewById(R.id.btn_download);
            uploadProgressLayout = (FrameLayout) view.findViewById(R.id.fl_upload_progress);
            progressBar = (CircleProgress) view.findViewById(R.id.progressBar);
            stateText = (TextView) view.findViewById(R.id.tv_book_state);
            unloadLayout = (LinearLayout) view.findViewById(R.id.ll_unload);
            stateIcon = (ImageView) view.findViewById(R.id.iv_book_state);
            unloadButton = (Button) view.findViewById(R.id.btn_unload);
            unloadIcon = (ImageView) view.findViewById(R.id.iv_unload);
            deleteLayout = (LinearLayout) view.findViewById(R.id.ll_del);
            editLayout = (LinearLayout) view.findViewById(R.id.ll_edit);
            tipIcon = (ImageView) view.findViewById(R.id.iv_tip);
            hasUnloadIcon = (ImageView) view.findViewById(R.id.iv_has_unload);
            grayBgView = view.findViewById(R.id.view_gray_bg);
            loadTypeIcon = (ImageView) view.findViewById(R.id.iv_loadtype);
        }
    }

    /**
     * Holds the footer's two panels, whose visibility onBindViewHolder switches according to
     * showLoading.
     */
    class FootViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup loadingView;
        public ViewGroup noMoreView;

        public FootViewHolder(View itemView) {
            super(itemView);
            loadingView = (ViewGroup)itemView.findViewById(R.id.rl_loading);
            noMoreView = (ViewGroup)itemView.findViewById(R.id.rl_noMore);
        }
    }
}
