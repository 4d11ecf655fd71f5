/*
 * Drives what happens when the user taps a book's download control, choosing an action from the
 * book's load state and unlock type. `handleLoadState` is the entry point. It sends each state to
 * an update prompt, to network and storage checks, to queueing or resuming, or to opening the
 * book. Books that are not yet activated go through `startDownload`, which registers this handler
 * with `EventRouter` before any purchase, code, binding or confirm flow runs. The router later
 * calls back `onUnlockedByPurchase`, which enqueues the download using the download type saved in
 * `pendingDownloadType`. The `dialog` field holds the dialog this handler may need to close again.
 */
package com.syviria.dreambook.util.purchase;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.EcnuAccountBindActivity;
import com.syviria.dreambook.bus.EventRouter;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.LoadBookDetail;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.BookPurchaser2;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.bookstatus.BookStatusManager;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.util.db.BookUpdateDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.download.CacheManager;
import com.syviria.dreambook.util.download.DownloadManager2;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.view.dialog.ClearCacheDialog;

import java.util.concurrent.atomic.AtomicBoolean;

public class BookDownloadHandler implements EventRouter.BookUnlockListener {
    protected FragmentActivity activity;
    private Dialog dialog;
    private BookInfo bookInfo;
    private boolean autoDownload = true;
    private EventRouter.BookUnlockListener listener;

    private BookPurchaser2 downloadTask;
    private int pendingDownloadType;

    /**
     * When `bookInfo` is null, neither field is assigned, so `activity` stays null and every
     * private helper guarded by `activity != null` does nothing.
     */
    public BookDownloadHandler(FragmentActivity activity, BookInfo bookInfo) {
        if (null != bookInfo) {
            this.activity = activity;
            this.bookInfo = bookInfo;
        }
    }

    /**
     * Returns a formatted tip only for book type "1" or "103", or null for any other type or when
     * there is no activity.
     */
    private String getDownloadTip(String bookName, String bookType) {
        String tip = null;
        if (activity != null) {
            if ("1".equals(bookType)) {
                tip = String.format(activity.getString(R.string.tip_4d_draw_download),
                        bookName);
            } else if ("103".equals(bookType)) {
                tip = String.format(activity.getString(R.string.tip_4d_dabaike_download),
                        bookName);
            }
        }
        return tip;
    }

    /**
     * Type "1" books get the not-enough-books dialog only when the application feature check is
     * off and the `ARUtil` flag is set for this activity; every other case hands the converted
     * `Book` to `ARUtil.onBookClick`.
     */
    private void openBook() {
        if (activity != null) {
            Book book = BookConverter.toBook(bookInfo);
            String bookType = bookInfo.getBookType();
            if ("1".equals(bookType) &&//涂绘本
                    !((MainApplication) activity.getApplicationContext()).isFeatureEnabled() &&
                    ARUtil.getInstance().isFlagSet(activity)) {
                DialogFactory.buildNotEnoughBookDialog(activity,
                        new AtomicBoolean(false)).show();
            } else {
                ARUtil.getInstance().onBookClick(book, activity);
            }
        }
    }

    private void downloadBookInfo(BookInfo bookInfo, int downloadType) {
        if (activity != null) {
            Book book = BookConverter.toBook(bookInfo);

            DownloadManager2.getInstance(activity).enqueueBookWithPosition(book, false, downloadType);
        }
    }

    /**
     * Opens the account-binding screen, passing the store book when present and the download type
     * under "KEY_BIND_DOWNLOAD_TYPE".
     */
    private void bindAccountForDownload(StoreBook storeBook, int downloadType) {
        if (activity != null) {
            Intent intent = new Intent();
            intent.setClass(activity, EcnuAccountBindActivity.class);
            if (null != storeBook) {
                intent.putExtra("storeBook", storeBook);
            }
            intent.putExtra("KEY_BIND_DOWNLOAD_TYPE", downloadType);
            activity.startActivity(intent);
        }
    }

    /**
     * Any tracked dialog is dismissed first, even when `tip` is empty and nothing new is shown, so
     * an empty tip just clears the screen.
     */
    private void showDownloadConfirm(String tip) {
        if (activity != null) {
            dismissDialog();
            if (!TextUtils.isEmpty(tip)) {
                dialog = DialogFactory.buildTextDialog(activity, tip);
                ((MaterialDialog) dialog).setActionButton(DialogAction.POSITIVE, activity.getResources().getString(R.string.confirm_message));
                ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        // The network is checked again at click time because connectivity can
                        // change while the dialog is open; with a network, the unlock callback
                        // runs directly and enqueues the download.
                        if (ServiceHub.getInstance().getActiveNetwork(activity) == null) {
                            showNetworkError(activity.getString(R.string.network_error));
                        } else {
                            onUnlockedByPurchase(bookInfo);
                        }
                    }
                });
                ((MaterialDialog) dialog).setActionButton(DialogAction.NEGATIVE, activity.getResources().getString(R.string.cancel_message));
                ((MaterialDialog) dialog).getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {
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
     * Marks the in-memory `bookInfo` as load state 1 and passes the GUID to `pauseDownload` with
     * `true`; the manager decides what the flag does.
     */
    private void resumeDownload() {
        if (activity != null) {
            bookInfo.setLoadState(1);
            DownloadManager2.getInstance(activity).pauseDownload(bookInfo.getGUID(), true);
        }
    }

    private void showNetworkError(String msg) {
        if (activity != null && !TextUtils.isEmpty(msg)) {
            dismissDialog();
            // The toast dialog is kept in `dialog` so a later `dismissDialog` call can close it.
            dialog = AppUtil.getInstance().showToastDialog(activity, msg);
        }
    }

    private void startDownloadTask() {
        if (activity != null) {
            // The purchaser is kept in `downloadTask` so `setActivity` can hand it a new activity
            // while its purchase flow is still running.
            downloadTask = new BookPurchaser2(activity, bookInfo, autoDownload);
            downloadTask.requestPurchaseMode();
        }
    }

    /**
     * Runs for load state -1, in this order: track the click by screen, require a gyroscope for
     * type "105", require a network, require enough storage, then ask for confirmation on
     * non-Wi-Fi networks.
     */
    private void handleNotDownloaded(final int downloadType) {
        if (activity != null) {
            if (activity instanceof BookDetailActivity) {
                EventTracker.getInstance(activity).trackBookDetailClickDownload();
            } else {
                EventTracker.getInstance(activity).trackCircularButtonClickDownload();
            }

            if ("105".equals(bookInfo.getBookType())) {
                SensorManager sm ;
                sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
                // Type "105" books stop here with a toast when the device has no gyroscope sensor;
                // nothing is tracked after this point and no network check runs.
                if (sm.getSensorList(Sensor.TYPE_GYROSCOPE).isEmpty()) {
                    Toast.makeText(activity, activity.getString(R.string.not_gyroscope), Toast.LENGTH_LONG).show();
                    return;
                }
            }

            NetworkInfo networkInfo = ServiceHub.getInstance().getActiveNetwork(activity);
            if (networkInfo == null) {
                showNetworkError(activity.getString(R.string.network_error));
                return;
            } else if (FileUtils.isStorageVeryLow()) {
                ClearCacheDialog.newInstance(false).show(activity.getSupportFragmentManager(), "ClearCacheDialog");
                return;
            }

            // Both branches below make the same choice. Books with a non-zero unlock type, auto
            // download on, and no external unlock skip `startDownload` and reach
            // `onUnlockedByPurchase` through `checkUnlockAndDownload`. `pendingDownloadType` is
            // not updated on that path, so it keeps its last value, which is 0 for a new handler.
            if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                DialogFactory.buildPlainDialog(activity)
                        .getBuilder().content(activity.getString(R.string.network_2g_3g))
                        .positiveText(activity.getString(R.string.download_now))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();

                                if (bookInfo.getUnlockType() != 0 && autoDownload && !bookInfo.isExternalUnlock())
                                    checkUnlockAndDownload();
                                else {
                                    startDownload(downloadType);
                                }
                            }
                        }).negativeText(activity.getString(R.string.download_later)).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
            } else {
                if (bookInfo.getUnlockType() != 0 && autoDownload && !bookInfo.isExternalUnlock())
                    checkUnlockAndDownload();
                else {
                    startDownload(downloadType);
                }
            }
        }
    }

    /**
     * The size string is bytes divided by 1,048,576 to two decimals; for example, 5,242,880 bytes
     * gives "5.00". It is formatted with the default locale.
     */
    private void checkUnlockAndDownload() {
        if (activity != null) {
            String d = String.format("%.2f", bookInfo.getBookSize() / (1024 * 1024.0));
            // Externally unlocked books first get a confirm dialog that shows the book name and
            // size. Any other book goes straight to the unlock callback once a network is present.
            if (bookInfo.isExternalUnlock()) { //externalunlocking
                showDownloadConfirm(activity.getString(R.string.confrim_download_book_message_need_activate, bookInfo.getBookName(), d));
            } else {
                if (ServiceHub.getInstance().getActiveNetwork(activity) == null) {
                    showNetworkError(activity.getString(R.string.network_error));
                } else {
                    onUnlockedByPurchase(bookInfo);
                }
            }
        }
    }

    /**
     * Offered for load state -2 only when a network is present; without one, the network error
     * dialog is shown instead.
     */
    private void showUpdateDialog(final int downloadType) {
        if (activity != null) {
            if (ServiceHub.getInstance().getActiveNetwork(activity) != null) {
                final MaterialDialog confirmDialog = DialogFactory.buildDefaultDialog(activity);
                confirmDialog.setContent(R.string.book_update);
                confirmDialog.setActionButton(DialogAction.POSITIVE, activity.getResources().getText(R.string.confirm_message));
                confirmDialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Confirming resets the stored book: it is removed from
                        // `BookStatusManager`, its update flag is cleared, and its `BookUpdateDao`
                        // state is set to 0 before the cache is deleted and the book is enqueued
                        // again.
                        Book book = DatabaseHelper.getInstance(activity).findBookByGuid(bookInfo.getGUID());
                        BookStatusManager.getInstance(activity).removeBook(book.getGUID());
                        book.setIsNeedUpdate(false);
                        BookUpdateDao.getInstance().updateState(activity, bookInfo.getGUID(), 0);
                        // A book counts as fully downloaded when its load state is 3 or its
                        // percent is at least 100; that choice decides the flag passed to
                        // `deleteBookCache`.
                        if (book.getLoadState() == 3 || book.getDownloadPercent() >= 100) {
                            DownloadManager2.getInstance(activity).deleteBookCache(book.getGUID(), true);
                        } else {
                            DownloadManager2.getInstance(activity).deleteBookCache(book.getGUID(), false);
                        }
                        DownloadManager2.getInstance(activity).enqueueBookWithPosition(book, false, downloadType);
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.setActionButton(DialogAction.NEGATIVE, activity.getResources().getText(R.string.cancel_message));
                confirmDialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.show();
            } else {
                showNetworkError(activity.getString(R.string.network_error));
            }
        }
    }

    /**
     * Records the book in `CacheManager`'s download records and then calls `pauseBook` with
     * `false` for its GUID.
     */
    private void deleteBook(BookInfo bookInfo) {
        if (activity != null) {
            Book book = BookConverter.toBook(bookInfo);
            CacheManager.getInstance().addDownloadRecord(book);
            DownloadManager2.getInstance(activity).pauseBook(book.getGUID(), false);
        }
    }

    /**
     * Clears the field even when the dialog is already hidden, so a stale reference is never
     * dismissed twice.
     */
    private void dismissDialog() {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Used for load states 0, 1 and 4. An externally unlocked book that is not yet activated goes
     * to `startDownload` without any network check, so the activation flow runs first.
     */
    private void downloadWithNetworkCheck(final int downloadType) {
        if (activity != null) {
            if (bookInfo.isExternalUnlock()
                    && !BookActivationDao.getInstance().isBookActivated(activity, bookInfo.getGUID())) {
                startDownload(downloadType);
                return;
            }

            NetworkInfo networkInfo = ServiceHub.getInstance().getActiveNetwork(activity);
            if (networkInfo == null) {
                showNetworkError(activity.getString(R.string.network_error));
                return;
            } else if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                DialogFactory.buildPlainDialog(activity)
                        .getBuilder().content(activity.getString(R.string.network_2g_3g))
                        .positiveText(activity.getString(R.string.download_now))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                DownloadManager2.getInstance(activity).queueBook(bookInfo.getGUID(), true, downloadType);
                            }
                        }).negativeText(activity.getString(R.string.download_later)).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
            } else {
                if (FileUtils.isStorageVeryLow()) {
                    ClearCacheDialog.newInstance(false).show(activity.getSupportFragmentManager(), "ClearCacheDialog");
                    return;
                }

                DownloadManager2.getInstance(activity).queueBook(bookInfo.getGUID(), true, downloadType);
            }
        }
    }

    /**
     * Load states handled: -2 update, -1 not downloaded, 0/1/4 queue with checks, 2 resume, 3
     * open. Any other value does nothing. `bookInfo` must be non-null here because it is read
     * before any `activity` check.
     */
    public void handleLoadState(final int downloadType) {
        switch (bookInfo.getLoadState()) {
            case -2: {
                showUpdateDialog(downloadType);
                break;
            }
            case -1: {
                handleNotDownloaded(downloadType);
                break;
            }
            case 0:
            case 1:
            case 4: {
                downloadWithNetworkCheck(downloadType);
                break;
            }
            case 2: {
                resumeDownload();
                break;
            }
            case 3: {
                openBook();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Also updates a purchaser created earlier, so its later dialogs use the same activity as this
     * handler.
     */
    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
        if (downloadTask != null) {
            downloadTask.setActivity(activity);
        }
    }

    /**
     * A listener set here gets the first chance to handle each unlock callback before this handler
     * acts.
     */
    public void setListener(EventRouter.BookUnlockListener listener) {
        this.listener = listener;
    }

    /**
     * Default true; when false, `onUnlockedByPurchase` downloads nothing itself, and
     * `handleNotDownloaded` always goes through `startDownload`.
     */
    public void setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
    }

    @Override
    public boolean onUnlockedByPurchase(BookInfo bookInfo) {
        // Unregistering first makes the router registration done in `startDownload` last for one
        // unlock only; a later purchase callback needs another `startDownload` call.
        EventRouter.getInstance().removeBookListener(this);
        // If the listener returns true it has taken over, and this handler neither pauses nor
        // enqueues anything.
        if (listener != null && listener.onUnlockedByPurchase(bookInfo)) {
            return true;
        }

        // States 0, 1 and 4 already have download activity, so they go to `deleteBook`; every
        // other state is enqueued with the type saved by the last `startDownload`, or 0 if none
        // ran. The method itself always returns false.
        if (autoDownload) {
            switch (bookInfo.getLoadState()) {
                case 0:
                case 1:
                case 4: {
                    deleteBook(bookInfo);
                    break;
                }
                default: {
                    downloadBookInfo(bookInfo, pendingDownloadType);
                    break;
                }
            }
        }

        return false;
    }

    /**
     * The type is saved before the activity check so a later `onUnlockedByPurchase` can use it.
     * Activated books download at once. Other books register this handler with the router and
     * branch on unlock type: 0 confirm, 1/4/default purchaser, 2 dialog by book type, 3 account
     * check.
     */
    public void startDownload(final int downloadType) {
        this.pendingDownloadType = downloadType;
        if (activity != null) {
            boolean isActivated = BookActivationDao.getInstance().isBookActivated(activity, bookInfo.getGUID());
            if (isActivated) {
                downloadBookInfo(bookInfo, pendingDownloadType);
            } else {
                EventRouter.getInstance().setBookListener(BookDownloadHandler.this);
                switch (bookInfo.getUnlockType()) {
                    case 0:
                        checkUnlockAndDownload();
                        break;
                    case 1:
                    case 4:
                        startDownloadTask();
                        break;
                    case 2: {
                        switch (bookInfo.getBookType()) {
                            case "1":
                            case "103":
                                // The generic puzzle tip is used only when the book name is empty.
                                // Otherwise `getDownloadTip` supplies the text, which for types
                                // "1" and "103" is always non-null while an activity is set.
                                String msg = activity.getResources().getString(R.string.tip_4d_puzzle_download);
                                if (!TextUtils.isEmpty(bookInfo.getBookName())) {
                                    msg = getDownloadTip(bookInfo.getBookName(), bookInfo.getBookType());
                                }

                                // For books not yet opened (load state other than 3), the
                                // needs-entity dialog lets the positive button start the purchaser
                                // and the negative button load the book detail, passing this
                                // dialog along.
                                if (bookInfo.getLoadState() != 3) {
                                    dialog = DialogFactory.buildNeedEntityDialog(activity, msg);
                                    ((MaterialDialog) dialog).getBuilder()
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                                    startDownloadTask();
                                                }
                                            })
                                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                                    new LoadBookDetail(activity, bookInfo.getGUID(), bookInfo.getFileListURL(), dialog).execute();
                                                }
                                            });
                                    dialog.show();
                                } else {
                                    // Load state 3 gets a dialog that cannot be cancelled; only
                                    // its positive button starts the purchaser, and the negative
                                    // button just closes it.
                                    dialog = DialogFactory.buildTextDialog(activity, msg);
                                    ((MaterialDialog) dialog).getBuilder().cancelable(false).positiveText(activity.getResources().getString(R.string.confirm_message))
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                                    startDownloadTask();
                                                }
                                            }).negativeText(activity.getResources().getString(R.string.cancel_message)).show();
                                }
                                break;
                            case "0":
                                // Type "0" books show a normal-download tip with the book name,
                                // again non-cancelable; confirming starts the purchaser.
                                String tip = activity.getResources().getString(R.string.tip_normal_download, bookInfo.getBookName());
                                dialog = DialogFactory.buildTextDialog(activity, tip);
                                ((MaterialDialog) dialog).getBuilder().cancelable(false).positiveText(activity.getResources().getString(R.string.confirm_message))
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                startDownloadTask();
                                            }
                                        }).negativeText(activity.getResources().getString(R.string.cancel_message)).show();
                                break;
                            default:
                                startDownloadTask();
                                break;
                        }
                    }
                    break;
                    case 3: {
                        // Accounts of either ECNU type go to `checkUnlockAndDownload`; any other
                        // account must bind first. The binding screen always gets download type 2,
                        // not the `downloadType` passed in.
                        MXRConstant.ACCOUNT2_TYPE accountType = ((MainApplication) activity.getApplication()).getAccountType();
                        if (accountType == MXRConstant.ACCOUNT2_TYPE.ECNU_ACCOUNT || accountType == MXRConstant.ACCOUNT2_TYPE.ECNU_RELATE_ACCOUNT) {
                            checkUnlockAndDownload();
                        } else {
                            bindAccountForDownload(BookConverter.asStoreBook(bookInfo), 2);
                        }
                        break;
                    }
                    default:
                        startDownloadTask();
                        break;
                }
            }
        }
    }

    /**
     * Forwarded only; unlike `onUnlockedByPurchase`, this does not unregister the handler from the
     * router.
     */
    @Override
    public void onUnlockedByCode(BookInfo bookInfo) {
        if (listener != null) {
            listener.onUnlockedByCode(bookInfo);
        }
    }

    /**
     * Forwarded only; the handler stays registered with the router after a failed unlock.
     */
    @Override
    public void onUnlockFailed(BookInfo bookInfo) {
        if (listener != null) {
            listener.onUnlockFailed(bookInfo);
        }
    }
}
