/*
 * Scans book codes from the live camera or from a picked or passed-in image, and turns each result
 * into activation, download and reading actions for the matching books. A recognized QR code or
 * barcode is debounced, then resolved on a worker thread through the local database, remote book
 * lookups or the activation presenter, and the outcome returns on the UI thread through
 * showScanResult or the presenter callbacks. showScanResult picks a dialog from whether each book
 * is stored locally, fully downloaded or paused, and the dialog buttons lead to startBookDownload,
 * downloadBooks or the presenter to record activations and queue downloads. The fields scanMode,
 * codeType, scannedBook and scannedBooks carry state between the scan thread, the presenter
 * callbacks and the dialogs. Only one dialog is kept, in the inherited dialog field, and it is
 * closed before each new one is built.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.PurchaseCache;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookActivation;
import com.syviria.dreambook.model.PurchaseBook;
import com.syviria.dreambook.model.ResBookInfo;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookActivationManager;
import com.syviria.dreambook.util.BookCollectionManager;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.BookInfoLoader;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.DownloadListLoader;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.UrlParamUtils;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.SerialNumberDao;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.download.DownloadManager2;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.Symbol;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanActivity extends BaseScanActivity implements View.OnClickListener,
        BookActivationManager.ActivationView, BookActivationManager.CoinView, BookActivationManager.ScanView {
    /**
     * Time in milliseconds of the last camera code accepted by onCodeScanned; a code that arrives
     * less than 1000 ms later is ignored.
     */
    private long lastScanTime;
    /**
     * Time of the last accepted tap in onClick; a tap less than 800 ms later is dropped, so a
     * quick double tap opens the picker once.
     */
    private long lastClickTime;
    private String privateLetterImagePath;
    /**
     * The worker thread in onCodeScanned writes these two fields, and showBookList and
     * showScanResult write them on the UI thread; onActivated later reads scannedBooks. A non-null
     * list takes priority over the single book in showScanResult.
     */
    private List<Book> scannedBooks;
    private Book scannedBook;
    private BookActivationManager unlockPresenter;
    private BookInfoLoader bookInfoService;
    /**
     * Assigned on the comma-separated QR path before the remote lookup, and chooses the publish,
     * preview-test or audit fetch; it keeps its last value between scans.
     */
    private ScanType scanType;

    private String fromWhere;
    private String bookGUID;
    /**
     * Starts as "" and becomes "cid" or "a_c" only on the QR query-parameter path; nothing in this
     * class resets it, so later barcode scans still see the last mode. activateBook, openBook,
     * startBookDownload, downloadBooks, activateAndDownloadBooks and showScanResult all branch on
     * it.
     */
    private String scanMode = "";
    /**
     * Set to false on the publish lookup and to true on the preview-test and audit lookups.
     */
    private boolean isPreviewOrAudit = false;
    /**
     * Either "qr" or "isbn", set on the worker thread; showScanResult uses it to pick the
     * not-recognized message when no book was found, and shows nothing for any other value.
     */
    private String codeType = "";
    /**
     * Read from the intent and defaults to true; false sends presenter results to the internal
     * activate dialog and makes onActivated take its single-book branch.
     */
    private boolean isExternalUnlock;
    private boolean isOfflineUnlock = false;
    /**
     * Value of the "a_c" query parameter from the last such QR code; it is passed to the presenter
     * by the status check and by both activateBook call sites.
     */
    private String activateCode;
    private int totalCount;
    /**
     * totalCount and surplusCount come only from updateUsage; surplusCount is shown in the
     * activation and limit dialogs, and a value of 0 removes the activate button from
     * showInternalActivateDialog.
     */
    private int surplusCount;
    /**
     * Holds the download list returned to the DownloadListLoader callback; it is reset to ""
     * before each fetch and read right after it, so an empty value leads to the publish book being
     * dropped or to nothing being saved.
     */
    private String fetchedData = "";

    /**
     * Picks the larger rounded ratio between the image side and the target side, so neither side
     * stays much above the target. Example: a 3200x2400 image with an 800x800 target gives
     * heightRatio round(3.0)=3 and widthRatio round(4.0)=4, so 4. A 1000x600 image enters the
     * branch but both ratios round to 1, so it is not reduced.
     */
    private int calculateSampleSize(BitmapFactory.Options options, int targetW, int targetH){
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if(height > targetH || width > targetW){
            int heightRatio = Math.round((float)height / (float)targetH);
            int widthRatio = Math.round((float)width / (float)targetW);

            inSampleSize = heightRatio >= widthRatio ? heightRatio:widthRatio;
        }
        return inSampleSize;
    }
    /**
     * Loads an image file at reduced size and runs the inherited zbar imageScanner on it,
     * returning the scanner's result count; 0 is returned when the file cannot be decoded. Runs on
     * the worker thread started by scanPhotoPath.
     */
    private int decodeAndScanFile(String filePath, int maxSize){
        int scanResult = 0;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the first decode fills only outWidth and outHeight, which
        // calculateSampleSize needs before the real decode.
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = calculateSampleSize(options, maxSize, maxSize);
        // The flag must be cleared, or the second decode would again return no pixels and the
        // method would return 0.
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            return scanResult;
        }

        int imgWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();

        // Bitmap pixels come out as packed ints; they are wrapped as an "RGB4" zbar image and
        // converted to the grey "Y800" format the scanner reads.
        int[] pix = new int[imgWidth * imgHeight];
        bitmap.getPixels(pix, 0, imgWidth, 0, 0, imgWidth, imgHeight);

        Image barcode = new Image(imgWidth, imgHeight, "RGB4");
        barcode.setData(pix);

        scanResult = imageScanner.scanImage(barcode.convert("Y800"));

        if(bitmap != null) {
            bitmap.recycle();
        }
        return scanResult;
    }

    /**
     * Starts or resumes one book's download after network and storage checks. With no network only
     * a toast appears; low storage shows a notice whose button rescans; a non-Wi-Fi network asks
     * first; Wi-Fi runs at once. activate=true is used for books already stored locally and queues
     * by GUID; activate=false is used for books not yet stored and enqueues the whole Book.
     * finishAfter closes the activity with RESULT_OK when fromWhere matches neither named source.
     */
    private void startBookDownload(final Book book, final boolean activate, final boolean finishAfter) {
        NetworkInfo an = ServiceHub.getInstance().getActiveNetwork(this);
        if (an == null) {
            AppUtil.getInstance().showToastResId(this, R.string.network_no_connect);
        } else if (FileUtils.isStorageLow()) {
            closeDialog();
            dialog = DialogFactory.createDialogBuilder(ScanActivity.this)
                    .content(R.string.out_of_disk_space)
                    .positiveText(R.string.i_see)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            restartScan();
                            materialDialog.dismiss();
                        }
                    })
                    .build();
            dialog.show();
        } else if (an.getType() != ConnectivityManager.TYPE_WIFI) {
            closeDialog();
            dialog = DialogFactory.createDialogBuilderNoCancel(ScanActivity.this)
                    .content(R.string.network_2g_3g).positiveText(R.string.download_now)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            if (activate) {
                                BookCollectionManager.getInstance().restoreCollection(ScanActivity.this, book.getGUID());
                                activateBook(book);
                                // The a_c mode passes 17 and every other mode 18 as the third
                                // queueBook argument; the same split appears in each download path
                                // of this class.
                                if ("a_c".equals(scanMode)) {
                                    DownloadManager2.getInstance(ScanActivity.this).queueBook(book.getGUID(), false, 17);
                                } else {
                                    DownloadManager2.getInstance(ScanActivity.this).queueBook(book.getGUID(), false, 18);
                                }
                            } else {
                                // In a_c mode with a book not stored yet, the presenter activates
                                // the book and the method returns before navigation, restartScan
                                // and the dismiss below run.
                                if ("a_c".equals(scanMode)) {
                                    unlockPresenter.activateBook(book.getGUID(), activateCode);
                                    return;
                                }
                                BookCollectionManager.getInstance().restoreCollection(ScanActivity.this, book.getGUID());
                                activateBook(book);
                                DownloadManager2.getInstance(ScanActivity.this).enqueueBookWithPosition(book, false, 18);
                            }
                            if ("bookStore".equals(fromWhere)) {
                                goToBookshelf();
                                finish();
                            } else if ("fromBook".equals(fromWhere)) {
                                setResult(Activity.RESULT_OK);
                                finish();
                            } else if (finishAfter) {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                            restartScan();
                            materialDialog.dismiss();
                        }
                    })
                    .negativeText(R.string.download_later)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            if ("fromBook".equals(fromWhere)) {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                            restartScan();
                            materialDialog.dismiss();
                        }
                    })
                    .build();
            dialog.show();
        } else {
            // Wi-Fi path: same actions as the confirm dialog's positive button, run without
            // asking.
            if (activate) {
                BookCollectionManager.getInstance().restoreCollection(ScanActivity.this, book.getGUID());
                activateBook(book);
                if ("a_c".equals(scanMode)) {
                    DownloadManager2.getInstance(ScanActivity.this).queueBook(book.getGUID(), false, 17);
                } else {
                    DownloadManager2.getInstance(ScanActivity.this).queueBook(book.getGUID(), false, 18);
                }
            } else {
                // Here too the a_c early return skips navigation and restartScan, leaving the next
                // step to the presenter.
                if ("a_c".equals(scanMode)) {
                    unlockPresenter.activateBook(book.getGUID(), activateCode);
                    return;
                }
                BookCollectionManager.getInstance().restoreCollection(ScanActivity.this, book.getGUID());
                activateBook(book);
                DownloadManager2.getInstance(ScanActivity.this).enqueueBookWithPosition(book, false, 18);
            }
            // Navigation is checked in order: a bookstore caller goes to the shelf, a book caller
            // gets RESULT_OK, and finishAfter applies only when neither matched. restartScan still
            // runs after finish has been requested.
            if ("bookStore".equals(fromWhere)) {
                goToBookshelf();
                finish();
            } else if ("fromBook".equals(fromWhere)) {
                setResult(Activity.RESULT_OK);
                finish();
            } else if (finishAfter) {
                setResult(Activity.RESULT_OK);
                finish();
            }
            restartScan();
        }
    }

    /**
     * Rebuilds scannedBook from a remote book record, copying identity, name, type, description,
     * date, size, cover, barcode, publisher, tags and list ID, with the serial lock off. A new
     * Book is assigned even for a null record, so scannedBook is never null afterwards; the
     * callers here pass only non-null records.
     */
    private void applyBookInfo(ResBookInfo bookInfo) {
        scannedBook = new Book();
        if (bookInfo != null) {
            scannedBook.setGUID(bookInfo.getBookGuid());
            scannedBook.setBookName(bookInfo.getBookName());
            scannedBook.setBookType(bookInfo.getBookType());
            scannedBook.setDescription(bookInfo.getBookDesc());
            scannedBook.setCreateDate(bookInfo.getCreateTime());
            scannedBook.setBookSize(bookInfo.getTotalSize());
            scannedBook.setCoverImagePath(bookInfo.getBookIconUrl());
            scannedBook.setISBN(bookInfo.getBarCode());
            scannedBook.setPressID(bookInfo.getPublishID());
            scannedBook.setBookTagList(bookInfo.getBookTagList());
            scannedBook.setBookListID(bookInfo.getBookListID());
            scannedBook.setSerialLock(false);
        }
    }

    /**
     * Multi-book version of startBookDownload with the same network and storage checks, but each
     * book is restored to the collection and then handled on its own. No finishAfter flag exists
     * here, and the Wi-Fi branch does not call restartScan, which every caller does right after.
     */
    private void downloadBooks(final List<Book> books, final boolean activate) {
        NetworkInfo an = ServiceHub.getInstance().getActiveNetwork(this);
        if (an == null) {
            AppUtil.getInstance().showToastResId(this, R.string.network_no_connect);
        } else if (FileUtils.isStorageLow()) {
            closeDialog();
            dialog = DialogFactory.createDialogBuilder(ScanActivity.this)
                    .content(R.string.out_of_disk_space)
                    .positiveText(R.string.i_see)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            restartScan();
                            materialDialog.dismiss();
                        }
                    })
                    .build();
            dialog.show();
        } else if (an.getType() != ConnectivityManager.TYPE_WIFI) {
            closeDialog();
            dialog = DialogFactory.createDialogBuilderNoCancel(ScanActivity.this)
                    .content(R.string.network_2g_3g).positiveText(R.string.download_now)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            if (activate) {
                                for (Book book : books) {
                                    BookCollectionManager.getInstance().restoreCollection(ScanActivity.this, book.getGUID());
                                    // Only books free by scan or with unlock type 0 are activated
                                    // and queued; with activate=true any other book is only
                                    // restored to the collection.
                                    if (book.isFreeByScan() || book.getUnlockType() == 0) {
                                        activateBook(book);
                                        if ("a_c".equals(scanMode)) {
                                            DownloadManager2.getInstance(ScanActivity.this).queueBook(book.getGUID(), false, 17);
                                        } else {
                                            DownloadManager2.getInstance(ScanActivity.this).queueBook(book.getGUID(), false, 18);
                                        }
                                    }
                                }
                            } else {
                                // With activate=false a book that fails the free check is still
                                // passed to startDownload instead of being queued with activation.
                                for (Book book : books) {
                                    BookCollectionManager.getInstance().restoreCollection(ScanActivity.this, book.getGUID());
                                    if (book.isFreeByScan() || book.getUnlockType() == 0) {
                                        activateBook(book);
                                        if ("a_c".equals(scanMode)) {
                                            DownloadManager2.getInstance(ScanActivity.this).enqueueBookWithPosition(book, false, 17);
                                        } else {
                                            DownloadManager2.getInstance(ScanActivity.this).enqueueBookWithPosition(book, false, 18);
                                        }
                                    } else {
                                        DownloadManager2.getInstance(ScanActivity.this).startDownload(book);
                                    }
                                }
                            }
                            // Unlike startBookDownload, this navigation has no finishAfter case,
                            // so other callers stay on the scan screen.
                            if ("bookStore".equals(fromWhere)) {
                                goToBookshelf();
                                finish();
                            } else if ("fromBook".equals(fromWhere)) {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                            restartScan();
                            materialDialog.dismiss();
                        }
                    })
                    .negativeText(R.string.download_later)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            if ("fromBook".equals(fromWhere)) {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                            restartScan();
                            materialDialog.dismiss();
                        }
                    })
                    .build();
            dialog.show();
        } else {
            if (activate) {
                for (Book book : books) {
                    BookCollectionManager.getInstance().restoreCollection(ScanActivity.this, book.getGUID());
                    if (book.isFreeByScan() || book.getUnlockType() == 0) {
                        activateBook(book);
                        if ("a_c".equals(scanMode)) {
                            DownloadManager2.getInstance(ScanActivity.this).queueBook(book.getGUID(), false, 17);
                        } else {
                            DownloadManager2.getInstance(ScanActivity.this).queueBook(book.getGUID(), false, 18);
                        }
                    }
                }
            } else {
                // Wi-Fi path, matching the confirm dialog's positive button above.
                for (Book book : books) {
                    BookCollectionManager.getInstance().restoreCollection(ScanActivity.this, book.getGUID());
                    if (book.isFreeByScan() || book.getUnlockType() == 0) {
                        activateBook(book);
                        if ("a_c".equals(scanMode)) {
                            DownloadManager2.getInstance(ScanActivity.this).enqueueBookWithPosition(book, false, 17);
                        } else {
                            DownloadManager2.getInstance(ScanActivity.this).enqueueBookWithPosition(book, false, 18);
                        }
                    } else {
                        DownloadManager2.getInstance(ScanActivity.this).startDownload(book);
                    }
                }
            }
            if ("bookStore".equals(fromWhere)) {
                goToBookshelf();
                finish();
            } else if ("fromBook".equals(fromWhere)) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Handles a scanned book that has no local record. In cid mode it activates free books, then
     * goes to the detail page only when the book is not activated, has a non-zero unlock type and
     * an empty locked page; every other case offers a download. In a_c mode it offers
     * activate-and-download. Otherwise it goes to the detail page only when the serial number is
     * set and reported absent.
     */
    private void openBook(final Book book) {
        if ("cid".equals(scanMode)) {
            activateBook(book);
            // The activation check runs after activateBook, so a free-by-scan book just recorded
            // there already counts as activated and gets the download dialog.
            if (BookActivationDao.getInstance().isBookActivated(this, book.getGUID())) {
                showSingleNoBookDialog(book);
            } else {
                if (book.getUnlockType() == 0) {
                    showSingleNoBookDialog(book);
                } else {
                    if (TextUtils.isEmpty(book.getLockedPage())) {
                        Intent intent = new Intent(this, BookDetailActivity.class);
                        intent.putExtra("bookGUID", book.getGUID());
                        // The detail page gets the same source value 18 as the non-a_c download
                        // paths, and the scan activity closes behind it.
                        intent.putExtra("download_source_type", 18);
                        startActivity(intent);
                        finish();
                    } else {
                        showSingleNoBookDialog(book);
                    }
                }
            }
        } else if ("a_c".equals(scanMode)) {
            showSingleActivatedNotDownloadedDialog(book);
        } else {
            // In any mode other than cid or a_c, activateBook changes nothing, so this branch
            // decides only from the serial number.
            activateBook(book);
            if (TextUtils.isEmpty(book.getSerialNum())) {
                showSingleNoBookDialog(book);
            } else {
                if (SerialNumberDao.getInstance().isSerialAbsent(this, book.getSerialNum())) {
                    Intent intent = new Intent(this, BookDetailActivity.class);
                    intent.putExtra("bookGUID", book.getGUID());
                    intent.putExtra("download_source_type", 18);
                    startActivity(intent);
                    finish();
                } else {
                    showSingleNoBookDialog(book);
                }
            }
        }
    }

    /**
     * Shows the outcome of a scan, on the UI thread. Both results null gives a not-recognized
     * dialog chosen by codeType; a non-null list is handled before a single book. For each book
     * the local database record decides the dialog: fully downloaded, paused or waiting (load
     * state 1 or 4), or still downloading; a book without a local record goes to openBook or a
     * no-book dialog.
     */
    private void showScanResult(Book scannedBook, List<Book> scannedBooks) {
        this.scannedBook = scannedBook;
        this.scannedBooks = scannedBooks;
        // Hides the scanning result view before any dialog appears.
        setResultVisible(false);
        if (this.scannedBook == null && this.scannedBooks == null) {
            if ("qr".equals(codeType)) {
                closeDialog();
                dialog = DialogFactory.createDialogBuilder(ScanActivity.this)
                        .content(R.string.qr_not_recoginze)
                        .positiveText(R.string.rescan)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                restartScan();
                                materialDialog.dismiss();
                            }
                        })
                        .build();
                dialog.show();
            } else if ("isbn".equals(codeType)) {
                closeDialog();
                dialog = DialogFactory.createDialogBuilder(ScanActivity.this)
                        .content(R.string.isbn_not_recoginze)
                        .positiveText(R.string.rescan)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                restartScan();
                                materialDialog.dismiss();
                            }
                        })
                        .build();
                dialog.show();
            }
        } else if (this.scannedBooks != null) {
            // An empty list from the presenter gets the QR message whatever codeType holds.
            if (this.scannedBooks.isEmpty()) {
                closeDialog();
                dialog = DialogFactory.createDialogBuilder(ScanActivity.this)
                        .content(R.string.qr_not_recoginze)
                        .positiveText(R.string.rescan)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                restartScan();
                                materialDialog.dismiss();
                            }
                        })
                        .build();
                dialog.show();
            } else if (this.scannedBooks.size() == 1) {
                // The local record, not the scanned copy, is passed to most dialogs here so they
                // work with its stored progress and load state; the downloaded dialog outside a_c
                // mode gets the scanned copy.
                Book book = DatabaseHelper.getInstance(ScanActivity.this).findBookByGuid(this.scannedBooks.get(0).getGUID());
                if (book != null) {
                    // load states 1 and 4 mean the download is paused or waiting
                    if (book.getDownloadPercent() >= 100) {
                        if ("a_c".equals(scanMode)) {
                            showSingleActivatedAndDownloadedDialog(book);
                        } else {
                            showSingleBookDownloadedDialog(this.scannedBooks.get(0));
                        }
                    } else if (1 == book.getLoadState() || 4 == book.getLoadState()) {
                        if ("a_c".equals(scanMode)) {
                            showSingleActivatedAndPausedDialog(book);
                        } else {
                            showSingleBookPausedDialog(book);
                        }
                    } else {
                        if ("a_c".equals(scanMode)) {
                            showSingleActivatedAndDownloadingDialog(book);
                        } else {
                            showSingleBookDownloadingDialog(book);
                        }
                    }
                    // After the dialog is built, a stored but not yet activated book is recorded
                    // as a purchase; any exception from recording is ignored so the dialog still
                    // shows.
                    if (!BookActivationDao.getInstance().isBookActivated(this, book.getGUID())) {
                        try {
                            if (scannedBooks != null && scannedBooks.size() != 0) {
                                BookActivationDao.getInstance().recordPurchase(ScanActivity.this, scannedBooks.get(0));
                            }
                        } catch (Exception e) {
                        }
                    }
                } else {
                    openBook(this.scannedBooks.get(0));
                }
            } else {
                // Three flags describe the whole list, and each loop stops at the first book that
                // breaks its rule. isAllDownloadComplete is true only if every book has a local
                // record at 100%. isAllDownloaded, despite its name, is true only if no book has a
                // local record. hasPausedBook is true only if every book has a local record in
                // load state 1 or 4.
                boolean isAllDownloadComplete = false;
                boolean isAllDownloaded = false;
                boolean hasPausedBook = false;
                for (Book aScannedBook : this.scannedBooks) {
                    Book book = DatabaseHelper.getInstance(ScanActivity.this).findBookByGuid(aScannedBook.getGUID());
                    if (book == null) {
                        isAllDownloadComplete = false;
                        break;
                    }
                    if (book.getDownloadPercent() >= 100) {
                        isAllDownloadComplete = true;
                    } else {
                        isAllDownloadComplete = false;
                        break;
                    }
                }
                // Example: with books A and B both missing from the database, both lookups return
                // null, the loop runs to the end and isAllDownloaded stays true; if A were stored,
                // the first pass would set it false and stop.
                for (Book aScannedBook : this.scannedBooks) {
                    Book book = DatabaseHelper.getInstance(ScanActivity.this).findBookByGuid(aScannedBook.getGUID());
                    if (book == null) {
                        isAllDownloaded = true;
                    } else {
                        isAllDownloaded = false;
                        break;
                    }
                }
                for (Book aScannedBook : this.scannedBooks) {
                    Book book = DatabaseHelper.getInstance(ScanActivity.this).findBookByGuid(aScannedBook.getGUID());
                    if (book == null || (1 != book.getLoadState() && 4 != book.getLoadState())) {
                        hasPausedBook = false;
                        break;
                    }
                    hasPausedBook = true;
                }
                // The flags are checked in this order, so a mixed list falls to the last branch.
                // Example: two books stored at 100% plus one missing gives false, false, false,
                // and activateAndDownloadBooks queues only the missing one.
                if (isAllDownloadComplete == true) {
                    if ("a_c".equals(scanMode)) {
                        showActivatedAndDownloadedBooksDialog(this.scannedBooks);
                        return;
                    }
                    showMultiBookDownloadedDialog(this.scannedBooks);
                } else if (isAllDownloaded == true) {
                    if ("a_c".equals(scanMode)) {
                        // In a_c mode none of the books is stored, so all of them are recorded as
                        // activated before the dialog offers to download them.
                        activateBooks(this.scannedBooks);
                        showMultiActivatedNotDownloadedDialog(this.scannedBooks);
                    } else {
                        showMultiNoBookDialog(this.scannedBooks);
                    }
                } else if (hasPausedBook == true) {
                    if ("a_c".equals(scanMode)) {
                        showMultiActivatedAndPausedDialog(this.scannedBooks);
                    } else {
                        showMultiBookPausedDialog(this.scannedBooks);
                    }
                } else {
                    // Both modes queue the books without a local record before the dialog appears;
                    // activateAndDownloadBooks picks the mode-specific queue value and activation
                    // rule.
                    if ("a_c".equals(scanMode)) {
                        activateAndDownloadBooks(this.scannedBooks);
                        showMultiActivatedAndDownloadingDialog(this.scannedBooks);
                    } else {
                        activateAndDownloadBooks(this.scannedBooks);
                        showMultiBookDownloadingDialog(this.scannedBooks);
                    }
                }
            }
        } else if (this.scannedBook != null) {
            // The single-book path does not look at scanMode, so its dialogs are always the plain,
            // non-activation ones.
            Book book = DatabaseHelper.getInstance(ScanActivity.this).findBookByGuid(this.scannedBook.getGUID());
            if (book != null) {
                if (book.getDownloadPercent() >= 100) {
                    showSingleBookDownloadedDialog(book);
                } else if (1 == book.getLoadState() || 4 == book.getLoadState()) {
                    showSingleBookPausedDialog(book);
                } else {
                    showSingleBookDownloadingDialog(book);
                }
            } else {
                openBook(this.scannedBook);
            }
        }
    }

    /**
     * Records a book as activated locally: it adds the book to PurchaseCache and saves a
     * BookActivation with state 0. In cid mode this happens only for books free by scan, in a_c
     * mode for every book, and in any other mode not at all.
     */
    private void activateBook(Book book) {
        if ("cid".equals(scanMode)) {
            if (book.isFreeByScan()) {
                PurchaseBook purchaseBook = BookConverter.toPurchaseBook(book);
                PurchaseCache.getInstance().addBook(purchaseBook);
                BookActivation bookActivation = new BookActivation();
                bookActivation.setBookGUID(book.getGUID());
                bookActivation.setActivatState(0);
                BookActivationDao.getInstance().saveActivation(this, bookActivation);
            }
        } else if ("a_c".equals(scanMode)) {
            PurchaseBook purchaseBook = BookConverter.toPurchaseBook(book);
            PurchaseCache.getInstance().addBook(purchaseBook);
            BookActivation bookActivation = new BookActivation();
            bookActivation.setBookGUID(book.getGUID());
            bookActivation.setActivatState(0);
            BookActivationDao.getInstance().saveActivation(this, bookActivation);
        }
    }

    /**
     * Opens the coupon exchange screen with type 1 and the coin count from the presenter, then
     * closes the scan screen.
     */
    private void showExchangeCoupons(int coinNum) {
        Intent service = new Intent(ScanActivity.this, ExchangeCouponsActivity.class);
        service.putExtra("type", 1);
        service.putExtra("coinNum", coinNum);
        ScanActivity.this.startActivity(service);
        ScanActivity.this.finish();
    }

    /**
     * The activation manager takes this activity as the view for its callbacks, so it must be
     * created before any scan can reach onCodeScanned or handlePrivateLetterImage.
     */
    private void initPresenters() {
        unlockPresenter = new BookActivationManager(this);
        bookInfoService = new BookInfoLoader();
    }

    /**
     * The toolbar's back arrow cancels with RESULT_CANCELED, matching onBackPressed; the gallery
     * button is kept in the inherited button field so initData can hide it.
     */
    private void initView() {
        toolbar.setTitle(getResources().getString(R.string.scan_code));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        button = (Button) findViewById(R.id.btn_photos);
        button.setOnClickListener(this);

    }

    /**
     * Reads the caller's extras. A caller of "fromDeblocking" gets no gallery button, so only the
     * camera can scan. External unlock defaults to true and offline unlock to false when the
     * extras are absent.
     */
    private void initData() {
        bookGUID = getIntent().getStringExtra("BookGUID");
        fromWhere = getIntent().getStringExtra("fromwhere");
        if ("fromDeblocking".equals(fromWhere)) {
            button.setVisibility(View.GONE);
        }
        isExternalUnlock = getIntent().getBooleanExtra("is_external_unlock", true);
        isOfflineUnlock = getIntent().getBooleanExtra(".is_offline_unlock", false);
    }

    /**
     * The order matters: initView sets the button that initData may hide, and the presenters must
     * exist before handlePrivateLetterImage starts a scan whose result may reach them.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        initPresenters();
        handlePrivateLetterImage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity from the presenter created in initPresenters, after the base
        // class has been torn down.
        unlockPresenter.setContext(null);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * When opened with an image from a private letter, scans that image at once instead of waiting
     * for the camera; an empty path falls back to camera scanning.
     */
    private void handlePrivateLetterImage() {
        if ("fromPrivateLetter".equals(fromWhere)) {
            privateLetterImagePath = getIntent().getStringExtra("private_letter_image_path");
            if (!TextUtils.isEmpty(privateLetterImagePath)) {
                scanPhotoPath(privateLetterImagePath);
            }
        }
    }

    /**
     * Stops the camera flow before scanning a file: animation off, result view on, autofocus off
     * and the preview callback removed, so live frames do not compete with the file result.
     * Decoding runs on a new thread with an 800-pixel limit per side, and its result count goes to
     * the inherited sendScanResult.
     */
    public void scanPhotoPath(final String path) {
        stopScanAnimation();
        setResultVisible(true);
        autoFocusEnabled = false;
        if (camera != null) {
            camera.setPreviewCallback(null);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = decodeAndScanFile(path, 800);
                sendScanResult(result);
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        // Only successful results are handled: request 1 is the gallery picker started by
        // openImagePicker, and request 2 tells the presenter to bind its channel. The base class
        // still sees every result.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    if (intent != null) {
                        // The content Uri is turned into a file path because decodeAndScanFile
                        // reads from a path; if no path can be found, nothing is scanned and the
                        // camera screen stays as it was.
                        String path = ARUtil.getInstance().getRealPathFromUri(ScanActivity.this, intent.getData());
                        if (!TextUtils.isEmpty(path)) {
                            scanPhotoPath(path);
                        }
                    }
                    break;
                case 2:
                    unlockPresenter.bindChannel();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View view) {
        // Taps within 800 ms of the last accepted one are dropped, and the time is stored only for
        // accepted taps.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        switch (view.getId()) {
            case R.id.btn_photos:
                EventTracker.getInstance(this).trackPressScanGallery();
                openImagePicker();
                break;
        }
    }

    /**
     * Prefers the unlock type stored in PurchaseCache over the book's own, then maps 3 to 0.
     * Example: a cached purchase with type 3 gives 0; no cached entry and a book type of 2 gives
     * 2.
     */
    private int getUnlockType(Book book) {
        PurchaseBook bookPurchased = PurchaseCache.getInstance().findBook(book.getGUID());
        int unlockType = 0;
        if (bookPurchased != null) {
            unlockType = bookPurchased.getUnlockType();
        } else {
            unlockType = book.getUnlockType();
        }
        if (unlockType == 3) {
            unlockType = 0;
        }
        return unlockType;
    }

    /**
     * Reports a download of the given book with a Volley POST (method 1) and acts on the reply. An
     * error in the reply header removes the book from PurchaseCache and resyncs the cache from the
     * server; a good reply updates the cache and the activation, then broadcasts the remaining
     * count and closes the screen. A network error is only logged.
     */
    public void addDownloadRecord(final Book book) {
        EncodedJsonRequest request = new EncodedJsonRequest(1, URLS.ADD_DOWNLOAD_RECORD, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.logDebug("onResponse");
                        if (ResponseHeaderParser.hasError(response)) {
                            PurchaseCache.getInstance().removeBook(book.getGUID());
                            // The device ID is looked up by the logged-in user's ID, the same pair
                            // getBody sends, so the resync targets the same user and device.
                            int userId = DatabaseHelper.getInstance(ScanActivity.this)
                                    .findLoginUserId();
                            String deviceID = UserDeviceDao.getInstance()
                                    .getDeviceId(ScanActivity.this, String.valueOf(userId));
                            PurchaseCache
                                    .getInstance()
                                    .syncFromServer(deviceID,
                                            String.valueOf(userId), true,
                                            null);
                        } else {
                            // The raw unlock type of the book is tested here, but the cached copy
                            // stores the value from getUnlockType, where 3 becomes 0. Books of
                            // type 1 or 4 are not added to the cache; only type 0 skips the
                            // activation record.
                            if (book.getUnlockType() != 1
                                    && book.getUnlockType() != 4) {
                                PurchaseBook saveBook = BookConverter.toPurchaseBook(book);
                                saveBook.setUnlockType(getUnlockType(book));
                                PurchaseCache.getInstance().addBook(saveBook);
                            }
                            if (book.getUnlockType() != 0) {
                                BookActivation bookActivation = new BookActivation();
                                bookActivation.setBookGUID(book.getGUID());
                                bookActivation.setActivatState(0);
                                BookActivationDao.getInstance().saveActivation(
                                        ScanActivity.this, bookActivation);
                            }
                            // The reply Body is decrypted before parsing. optInt gives 0 when
                            // "lastCount" is missing; if the decrypted text is not JSON, only the
                            // stack trace is printed and neither the broadcast nor finish happens.
                            String result = CryptoUtil.decrypt(response
                                    .optString("Body"));
                            int surplusTimes = 0;
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                surplusTimes = jsonObject
                                        .optInt("lastCount");
                                Intent intent = new Intent(
                                        ".scan_unlock_book");
                                intent.putExtra("guid", book.getGUID());
                                intent.putExtra("surplusTimes", surplusTimes);
                                sendBroadcast(intent);
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logVolleyError(error, "URLS.ADD_DOWNLOAD_RECORD");
            }
        }) {

            // Volley calls getBody when it sends, so the unlock type, device ID and code ID are
            // read at send time, not when the request is built; encodeBody is inherited from
            // EncodedJsonRequest.
            @Override
            public byte[] getBody() {
                int unlockType = getUnlockType(book);
                HashMap<String, Object> params = new HashMap<String, Object>();
                int userId = DatabaseHelper.getInstance(ScanActivity.this)
                        .findLoginUserId();
                params.put("deviceID", UserDeviceDao.getInstance()
                        .getDeviceId(ScanActivity.this,
                                String.valueOf(userId)));
                params.put("bookGUID", book.getGUID());
                params.put("unlockType", unlockType);
                params.put("codeID",
                        PurchaseCache.getInstance().getCodeId(book.getGUID()));
                params.put("userId", userId);
                return encodeBody(params);
            }

        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Looks for the book whose GUID equals the one this activity was opened with; a match is
     * reported through addDownloadRecord. No match, an empty list or null gives the not-recognized
     * QR dialog. A null entry in the list is skipped, and a Book with a null GUID would throw on
     * equals.
     */
    public void showBookFromList(List<Book> models) {
        if (models != null && models.size() > 0) {
            Book book = null;
            boolean match = false;
            for (int i = 0; i < models.size(); i++) {
                book = models.get(i);
                if (book != null && book.getGUID().equals(bookGUID)) {
                    match = true;
                    break;
                } else {
                    match = false;
                }
            }
            if (match) {
                addDownloadRecord(book);
            } else {
                setResultVisible(false);
                closeDialog();
                dialog = DialogFactory.createDialogBuilder(ScanActivity.this)
                        .content(R.string.qr_not_recoginze)
                        .positiveText(R.string.rescan)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                restartScan();
                                materialDialog.dismiss();
                            }
                        })
                        .build();
                dialog.show();
            }
        } else {
            setResultVisible(false);
            closeDialog();
            dialog = DialogFactory.createDialogBuilder(ScanActivity.this)
                    .content(R.string.qr_not_recoginze)
                    .positiveText(R.string.rescan)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            restartScan();
                            materialDialog.dismiss();
                        }
                    })
                    .build();
            dialog.show();
        }
    }

    @Override
    public void onScanFinished(boolean stillPreviewing, boolean rescan) {
        // The result view stays visible only while the preview is still running, and a rescan
        // request restarts scanning.
        setResultVisible(stillPreviewing);
        if (rescan) {
            restartScan();
        }
    }

    /**
     * Handles a camera code. Only QR, EAN-13, ISBN-13 and ISBN-10 symbols are acted on; every path
     * returns true. Without a network scanning restarts with a toast. A JSON code of type
     * "diybook" goes to the presenter; any other content is resolved on a worker thread, whose
     * result is shown through runOnUiThread or a dialog.
     */
    @Override
    protected boolean onCodeScanned(final int type, final String content) {
        boolean isOldOrdinaryQR = false;

        if (type == Symbol.QRCODE
                || type == Symbol.EAN13
                || type == Symbol.ISBN13
                || type == Symbol.ISBN10) {
            // The previous results are cleared first so a failed lookup cannot show the last
            // scan's books.
            scannedBooks = null;
            scannedBook = null;

            NetworkInfo an = ServiceHub.getInstance().getActiveNetwork(this);
            if (an == null) {
                restartScan();
                AppUtil.getInstance().showToastResId(this, R.string.network_no_connect);
            } else {
                long scanTime = System.currentTimeMillis();
                // A second code within 1000 ms is dropped before stopScan, so scanning keeps
                // running for the dropped duplicate.
                if (scanTime - lastScanTime < 1000) {
                    return true;
                }
                lastScanTime = scanTime;

                stopScan();

                resumeHelper.play();
                stopScanAnimation();
                setResultVisible(true);

                // A code that is not JSON throws here, and a JSON code whose "type" is not
                // "diybook" leaves the flag false; both take the worker thread path below.
                try {
                    JSONObject jsonObj = new JSONObject(content);
                    String encryptJson = jsonObj.optString("type");
                    String clientJson = jsonObj.optString("bookguid");
                    if ("diybook".equals(encryptJson)) {
                        unlockPresenter.loadBookByQr(clientJson);
                        isOldOrdinaryQR = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    isOldOrdinaryQR = false;
                }

                if (!isOldOrdinaryQR) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Network lookups below run on this worker thread, and every UI change
                            // is posted back with runOnUiThread.
                            HashMap<String, String> param;
                            switch (type) {
                                case Symbol.QRCODE: {
                                    codeType = "qr";
                                    param = (HashMap<String, String>) UrlParamUtils.parseQueryParams(content);
                                    // If the query has a non-empty cid it wins over a_c; if both
                                    // keys are present but empty, the case ends with both results
                                    // null and showScanResult shows the QR message.
                                    if (param.containsKey("cid") || param.containsKey("a_c")) {
                                        String cidContent = param.get("cid");
                                        if (!TextUtils.isEmpty(cidContent)) {
                                            scanMode = "cid";
                                            unlockPresenter.loadCustomization(cidContent, isExternalUnlock);
                                            return;
                                        }
                                        String a_cContent = param.get("a_c");
                                        activateCode = a_cContent;
                                        if (!TextUtils.isEmpty(activateCode)) {
                                            scanMode = "a_c";
                                            // The status check uses the GUID this activity was
                                            // opened with, not one read from the code.
                                            unlockPresenter.checkActivationStatus(bookGUID, activateCode);
                                            return;
                                        }
                                    } else {
                                        // Codes without cid or a_c are split on commas, and field
                                        // 1 is always the book GUID. Example: "x,G1" has two
                                        // fields and takes the publish path with G1;
                                        // "a,G2,c,d,1,K" has six fields with field 4 equal to "1",
                                        // so it is an audit lookup of G2 with K. A code containing
                                        // the preview page address with at least two fields is a
                                        // preview test; a single field is rejected.
                                        String[] values = content.split(",");
                                        if (content.contains("http://www.preview.example:2628/DreamBrowser.html") && values.length > 1) {
                                            scanType = ScanType.TYPE_PREVIEW_TEST;
                                        } else if (values.length > 5 && "1".equals(values[4])) {
                                            scanType = ScanType.TYPE_AUDIT;
                                        } else if (values.length < 2) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setResultVisible(false);
                                                    closeDialog();
                                                    dialog = DialogFactory.createDialogBuilder(ScanActivity.this)
                                                            .content(R.string.qr_not_recoginze)
                                                            .positiveText(R.string.rescan)
                                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                                @Override
                                                                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                                                    restartScan();
                                                                    materialDialog.dismiss();
                                                                }
                                                            })
                                                            .build();
                                                    dialog.show();
                                                }
                                            });
                                            return;
                                        } else {
                                            scanType = ScanType.TYPE_PUBLISTH;
                                        }

                                        // A book already in the local database is used as is and
                                        // skips every remote fetch below.
                                        scannedBook = DatabaseHelper.getInstance(ScanActivity.this)
                                                .findBookByGuid(values[1]);
                                        if (scannedBook == null) {
                                            BookInfoStore infoStore = new BookInfoStore();
                                            if (scanType == ScanType.TYPE_PUBLISTH) {
                                                isPreviewOrAudit = false;
                                                // Only the first book returned by the remote load is
                                                // used.
                                                List<Book> collection = ServiceHub.getInstance().loadBooks(values[1]);
                                                if (collection != null && collection.size() > 0) {
                                                    scannedBook = collection.get(0);
                                                }
                                                // When the stored info for the book is not valid,
                                                // the download list is fetched and saved under the
                                                // book's GUID; if none was obtained, the book is
                                                // dropped and the scan is treated as unrecognized.
                                                if (null != scannedBook && !infoStore.isStoredBookValid(ScanActivity.this, scannedBook.getGUID())) {
                                                    fetchedData = "";
                                                    DownloadListLoader.fetchDownloadList(scannedBook.getGUID(), new DownloadListLoader.DownloadListCallback() {
                                                        @Override
                                                        public void onListSuccess(String result) {
                                                            if (result != null) {
                                                                fetchedData = result;
                                                            }
                                                        }

                                                        @Override
                                                        public void onListFailed(VolleyError error) {
                                                            error.printStackTrace();
                                                        }
                                                    }, true);
                                                    if (!TextUtils.isEmpty(fetchedData)) {
                                                        infoStore.saveBookJson(ScanActivity.this, scannedBook.getGUID(), fetchedData);
                                                    } else {
                                                        scannedBook = null;
                                                    }
                                                }
                                            } else if (scanType == ScanType.TYPE_PREVIEW_TEST) {
                                                isPreviewOrAudit = true;
                                                // For a preview test the fetched record is saved as
                                                // JSON first, and applyBookInfo runs only when that
                                                // JSON is non-empty, so an empty build leaves
                                                // scannedBook null.
                                                ResBookInfo bookInfo = bookInfoService.fetchPreviewBook(values[1]);
                                                if (bookInfo != null) {
                                                    String json = infoStore.buildBookJson(bookInfo, true);
                                                    if (!TextUtils.isEmpty(json)) {
                                                        infoStore.saveBookJson(ScanActivity.this, bookInfo.getBookGuid(), json);
                                                        applyBookInfo(bookInfo);
                                                    }
                                                }
                                            } else if (scanType == ScanType.TYPE_AUDIT) {
                                                isPreviewOrAudit = true;
                                                // For an audit, applyBookInfo runs before the JSON
                                                // is built, so the book is shown even when the JSON
                                                // is empty and nothing is saved.
                                                ResBookInfo bookInfo = bookInfoService.fetchBookDownloadInfo(values[1], values[5]);
                                                if (bookInfo != null) {
                                                    applyBookInfo(bookInfo);
                                                    String json = infoStore.buildBookJson(bookInfo, true);
                                                    if (!TextUtils.isEmpty(json)) {
                                                        infoStore.saveBookJson(ScanActivity.this, bookInfo.getBookGuid(), json);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // A QR scan always ends with a single book or none, never a
                                    // list.
                                    scannedBooks = null;
                                    break;
                                }
                                case Symbol.ISBN10:
                                case Symbol.EAN13:
                                case Symbol.ISBN13: {
                                    codeType = "isbn";
                                    // A barcode may match several books. Each book whose stored
                                    // info is not valid gets its download list fetched and saved;
                                    // unlike the publish path, a book with no list stays in the
                                    // result.
                                    scannedBooks = bookInfoService.fetchBooksByBarcode(content);
                                    if (scannedBooks != null && scannedBooks.size() > 0) {
                                        BookInfoStore infoStore = new BookInfoStore();
                                        Iterator it = scannedBooks.iterator();
                                        while (it.hasNext()) {
                                            Book book = (Book) it.next();
                                            if (!infoStore.isStoredBookValid(ScanActivity.this, book.getGUID())) {
                                                fetchedData = "";
                                                DownloadListLoader.fetchDownloadList(book.getGUID(), new DownloadListLoader.DownloadListCallback() {
                                                    @Override
                                                    public void onListSuccess(String result) {
                                                        if (result != null) {
                                                            fetchedData = result;
                                                        }
                                                    }

                                                    @Override
                                                    public void onListFailed(VolleyError error) {
                                                        error.printStackTrace();
                                                    }
                                                }, true);
                                                if (!TextUtils.isEmpty(fetchedData)) {
                                                    infoStore.saveBookJson(ScanActivity.this, book.getGUID(), fetchedData);
                                                }
                                            }
                                        }
                                        scannedBook = null;
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResultVisible(false);
                                                closeDialog();
                                                dialog = DialogFactory.createDialogBuilder(ScanActivity.this)
                                                        .content(R.string.isbn_not_recoginze)
                                                        .positiveText(R.string.rescan)
                                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                                                restartScan();
                                                                materialDialog.dismiss();
                                                            }
                                                        })
                                                        .build();
                                                dialog.show();
                                            }
                                        });
                                        return;
                                    }
                                    break;
                                }
                            }
                            // Both the scannedBook and scannedBooks fields are passed as arguments
                            // so showScanResult gets the values this thread just wrote.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showScanResult(scannedBook, scannedBooks);
                                }
                            });
                        }
                    }).start();
                }

            }
        }
        return true;
    }

    @Override
    public void updateUsage(int limit, int count) {
        // The presenter's limit and count go to totalCount and surplusCount, and the next dialog
        // built shows the new remaining count.
        totalCount = limit;
        surplusCount = count;
    }

    @Override
    public void showBookList(Book book, List<Book> books) {
        // For an internal unlock only the first book gets the activate dialog, and an empty or
        // null list shows nothing; an external unlock goes through the normal result flow.
        if (!isExternalUnlock) {
            scannedBook = book;
            scannedBooks = books;
            if (scannedBooks != null && scannedBooks.size() > 0) {
                showInternalActivateDialog(scannedBooks.get(0));
            }
        } else {
            showScanResult(book, books);
        }
    }

    @Override
    public void onCodeExpired() {
        closeDialog();
        // A rejected activation code gets a non-cancelable choice: scan again, or leave the scan
        // screen.
        dialog = DialogFactory.createDialogBuilderNoCancel(ScanActivity.this)
                .content(R.string.activate_code_in_correct)
                .positiveText(R.string.rescan)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .negativeText(R.string.exit_scan)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        materialDialog.dismiss();
                        finish();
                    }
                })
                .build();
        dialog.show();
    }

    @Override
    public void showCoins(int coinNum) {
        showExchangeCoupons(coinNum);
    }

    @Override
    public void showUnlockBooks(List<Book> books) {
        // A null list shows nothing; one book gets the single-book limit dialog, and any other
        // size, including an empty list, gets the multi-book dialog.
        if (books != null) {
            if (books.size() == 1) {
                showSingleCodeExceedDialog(books.get(0));
            } else {
                showMultiCodeExceedDialog(books);
            }
        }
    }

    @Override
    public void onActivationError() {
    }

    /**
     * Posted to the UI thread because it touches dialogs, toasts and finish. Both branches read
     * scannedBooks, so it must already hold at least one book; showBookList and showScanResult set
     * it. The internal branch handles only the first book and closes with RESULT_OK and a success
     * toast.
     */
    @Override
    public void onActivated() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isExternalUnlock) {
                    setResult(RESULT_OK);
                    BookCollectionManager.getInstance().restoreCollection(ScanActivity.this, scannedBooks.get(0).getGUID());
                    activateBook(scannedBooks.get(0));
                    Toast.makeText(ScanActivity.this, ScanActivity.this.getString(R.string.activate_success), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // In the external branch every book is restored and activated; a book already
                    // stored is passed to pauseBook, and a new one is enqueued with 17. Then the
                    // screen closes, going to the shelf first for a bookstore caller.
                    for (Book book : scannedBooks) {
                        BookCollectionManager.getInstance().restoreCollection(ScanActivity.this, book.getGUID());
                        activateBook(book);
                        if (DatabaseHelper.getInstance(ScanActivity.this).findBookByGuid(book.getGUID()) != null) {
                            DownloadManager2.getInstance(ScanActivity.this).pauseBook(book.getGUID(), false);
                        } else {
                            DownloadManager2.getInstance(ScanActivity.this).enqueueBookWithPosition(book, false, 17);
                        }
                    }
                    if ("bookStore".equals(fromWhere)) {
                        goToBookshelf();
                        finish();
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Asks for any image through ACTION_GET_CONTENT with request code 1, which onActivityResult
     * maps to a file scan; if no app can pick an image, the error is only logged.
     */
    private void openImagePicker() {
        try {
            Intent intent;
            String imageType = "image/*";
            String selectType = Intent.ACTION_GET_CONTENT;
            intent = new Intent(selectType);
            intent.setType(imageType);
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException ex) {
            Log.e("DreamBook", "Intent.ACTION_GET_CONTENT ActivityNotFoundException error");
        }
    }

    /**
     * Opens the main screen on the bookshelf page; callers call finish themselves when they want
     * the scan screen closed.
     */
    private void goToBookshelf() {
        Intent intent = new Intent(this, MainManageActivity.class);
        intent.putExtra("Message", false);
        intent.putExtra("shelf_page_bookshelf", true);
        startActivity(intent);
    }

    /**
     * Queues only books with no local record, so books already stored keep their download state.
     * In a_c mode each new book is activated and enqueued with 17; otherwise a free-by-scan or
     * type-0 book is activated and enqueued with 18, and any other book goes to startDownload.
     */
    private void activateAndDownloadBooks(List<Book> books) {
        for (Book book : books) {
            if (DatabaseHelper.getInstance(ScanActivity.this).findBookByGuid(book.getGUID()) == null) {
                if ("a_c".equals(scanMode)) {
                    activateBook(book);
                    DownloadManager2.getInstance(ScanActivity.this).enqueueBookWithPosition(book, false, 17);
                } else {
                    if (book.isFreeByScan() || book.getUnlockType() == 0) {
                        activateBook(book);
                        DownloadManager2.getInstance(ScanActivity.this).enqueueBookWithPosition(book, false, 18);
                    } else {
                        DownloadManager2.getInstance(ScanActivity.this).startDownload(book);
                    }
                }
            }
        }
    }

    /**
     * Saves an activation with state 0 for every book, without the PurchaseCache entry or mode
     * checks that activateBook applies.
     */
    private void activateBooks(List<Book> books) {
        for (Book book : books) {
            BookActivation bookActivation = new BookActivation();
            bookActivation.setBookGUID(book.getGUID());
            bookActivation.setActivatState(0);
            BookActivationDao.getInstance().saveActivation(ScanActivity.this, bookActivation);
        }
    }

    /**
     * "Start reading" opens the book and closes the scan screen; "rescan" keeps the screen open
     * and scans again.
     */
    private void showSingleBookDownloadedDialog(final Book book) {
        closeDialog();
        dialog = DialogFactory.createDialogBuilderNoCancel(ScanActivity.this)
                .content(R.string.single_book_downloaded, book.getBookName())
                .positiveText(R.string.start_read)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        ARUtil.getInstance().onBookClick(book, ScanActivity.this);
                        finish();
                        materialDialog.dismiss();
                    }
                })
                .negativeText(R.string.rescan)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * The shelf button closes the scan screen after opening the shelf; cancel returns to scanning.
     */
    private void showMultiBookDownloadedDialog(List<Book> books) {
        closeDialog();
        dialog = DialogFactory.createDialogBuilderNoCancel(ScanActivity.this)
                .content(R.string.multi_book_downloaded).positiveText(R.string.go_shelf)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        goToBookshelf();
                        materialDialog.dismiss();
                        finish();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * Used for a stored book that is neither complete nor paused; it only offers the shelf or a
     * rescan and starts no download itself.
     */
    private void showSingleBookDownloadingDialog(Book book) {
        closeDialog();
        dialog = DialogFactory.createDialogBuilderNoCancel(ScanActivity.this)
                .content(R.string.single_book_downloading, book.getBookName())
                .positiveText(R.string.go_shelf)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        goToBookshelf();
                        materialDialog.dismiss();
                        finish();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * The message is filled with the number of books, which activateAndDownloadBooks has already
     * queued before this dialog appears.
     */
    private void showMultiBookDownloadingDialog(List<Book> books) {
        closeDialog();
        dialog = DialogFactory.createDialogBuilderNoCancel(ScanActivity.this)
                .content(R.string.multi_book_downloading, books.size())
                .positiveText(R.string.go_shelf)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        goToBookshelf();
                        materialDialog.dismiss();
                        finish();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * Continue calls startBookDownload with activate=true, queueing the stored book by GUID, and
     * with finishAfter=false so the screen stays open unless the caller rules in startBookDownload
     * close it.
     */
    private void showSingleBookPausedDialog(final Book book) {
        closeDialog();
        dialog = DialogFactory.createDialogBuilderNoCancel(ScanActivity.this)
                .content(R.string.single_book_pause, book.getBookName())
                .positiveText(R.string.go_on_download)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        startBookDownload(book, true, false);
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * Continue resumes the list through downloadBooks with activate=true, where only free or
     * type-0 books are queued again.
     */
    private void showMultiBookPausedDialog(final List<Book> books) {
        closeDialog();
        dialog = DialogFactory.createDialogBuilderNoCancel(ScanActivity.this)
                .content(R.string.multi_book_pause)
                .positiveText(R.string.go_on_download)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        downloadBooks(books, true);
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * The book has no local record here, so the download path uses activate=false, which enqueues
     * the whole Book or, in a_c mode, sends it to the presenter.
     */
    private void showSingleNoBookDialog(final Book book) {
        closeDialog();
        dialog = DialogFactory.createDialogBuilderNoCancel(ScanActivity.this)
                .content(R.string.single_no_book, book.getBookName())
                .positiveText(R.string.immediately_download)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        startBookDownload(book, false, false);
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * Used outside a_c mode when none of the books is stored; downloadBooks with activate=false
     * passes non-free books to startDownload.
     */
    private void showMultiNoBookDialog(final List<Book> books) {
        closeDialog();
        dialog = DialogFactory.createDialogBuilderNoCancel(ScanActivity.this)
                .content(R.string.multi_no_book, books.size())
                .positiveText(R.string.immediately_download)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        downloadBooks(books, false);
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * With no remaining uses (surplusCount 0) only cancel is offered and the screen closes on it.
     * Example: with surplusCount 2 the activate button sends the book's GUID and the stored
     * activation code to the presenter, whose onActivated closes the screen.
     */
    private void showInternalActivateDialog(final Book book) {
        closeDialog();
        if (surplusCount == 0) {
            dialog = DialogFactory.createDialogBuilderNoCancel(ScanActivity.this)
                    .content(R.string.internal_activate_content, book.getBookName(), surplusCount)
                    .negativeText(R.string.cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            materialDialog.dismiss();
                            finish();
                        }
                    })
                    .build();
        } else {
            dialog = DialogFactory.createDialogBuilderNoCancel(ScanActivity.this)
                    .content(R.string.internal_activate_content, book.getBookName(), surplusCount)
                    .positiveText(R.string.immediately_activate)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            unlockPresenter.activateBook(book.getGUID(), activateCode);
                            materialDialog.dismiss();
                        }
                    })
                    .negativeText(R.string.cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            materialDialog.dismiss();
                            finish();
                        }
                    })
                    .build();
        }
        dialog.show();
    }

    /**
     * Tells the user the code's limit is reached for this book; the feedback button starts a phone
     * call to a fixed support number through the CALL action.
     */
    private void showSingleCodeExceedDialog(Book book) {
        closeDialog();
        dialog = DialogFactory.createDialogBuilderNoCancel(ScanActivity.this)
                .content(R.string.single_code_exceed, book.getBookName(), surplusCount)
                .positiveText(R.string.rescan)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .negativeText(R.string.i_feedback)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        Intent intent = new Intent("android.intent.action.CALL",
                                Uri.parse("tel:400-555-0100"));
                        startActivity(intent);
                        materialDialog.dismiss();
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * Multi-book version of the limit dialog, filled with the book count and the remaining count.
     */
    private void showMultiCodeExceedDialog(List<Book> books) {
        closeDialog();
        dialog = DialogFactory.createDialogBuilderNoCancel(ScanActivity.this)
                .content(R.string.multi_code_exceed, books.size(), surplusCount)
                .positiveText(R.string.rescan)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .negativeText(R.string.i_feedback)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        Intent intent = new Intent("android.intent.action.CALL",
                                Uri.parse("tel:400-555-0100"));
                        startActivity(intent);
                        materialDialog.dismiss();
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * Activate-and-download uses finishAfter=true, so in a_c mode the presenter takes over, and
     * otherwise the screen closes with RESULT_OK after queueing. Cancel closes the screen only for
     * a book caller.
     */
    private void showSingleActivatedNotDownloadedDialog(final Book book) {
        closeDialog();
        dialog = DialogFactory.createDialogBuilderNoCancel(ScanActivity.this)
                .content(R.string.single_activated_and_no_downloaded,
                        book.getBookName(), surplusCount).positiveText(R.string.activate_and_download)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        startBookDownload(book, false, true);
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        if ("fromBook".equals(fromWhere)) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * Reached after activateBooks has saved activations for all books; the download button passes
     * them to downloadBooks with activate=false.
     */
    private void showMultiActivatedNotDownloadedDialog(final List<Book> books) {
        closeDialog();
        dialog = DialogFactory.createDialogBuilderNoCancel(ScanActivity.this)
                .content(R.string.multi_activated_and_no_downloaded,
                        books.size(), surplusCount).positiveText(R.string.immediately_download)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        downloadBooks(books, false);
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        if ("fromBook".equals(fromWhere)) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * a_c version of the paused dialog; continue runs downloadBooks with activate=true, the same
     * as showMultiBookPausedDialog.
     */
    private void showMultiActivatedAndPausedDialog(final List<Book> books) {
        closeDialog();
        dialog = DialogFactory.createDialogBuilderNoCancel(ScanActivity.this)
                .content(R.string.multi_activated_and_pause, books.size(), surplusCount)
                .positiveText(R.string.go_on_download)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        downloadBooks(books, true);
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * a_c version of the single paused dialog, with the remaining count in the message; continue
     * queues the stored book by GUID.
     */
    private void showSingleActivatedAndPausedDialog(final Book book) {
        closeDialog();
        dialog = DialogFactory.createDialogBuilderNoCancel(ScanActivity.this)
                .content(R.string.single_activated_and_pause, book.getBookName(), surplusCount)
                .positiveText(R.string.go_on_download)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        startBookDownload(book, true, false);
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * Shown after activateAndDownloadBooks has enqueued the new books with 17; it offers only the
     * shelf or a rescan.
     */
    private void showMultiActivatedAndDownloadingDialog(final List<Book> books) {
        closeDialog();
        dialog = DialogFactory.createDialogBuilderNoCancel(ScanActivity.this)
                .content(R.string.multi_activated_and_downloading, books.size(), surplusCount)
                .positiveText(R.string.go_shelf)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        goToBookshelf();
                        materialDialog.dismiss();
                        finish();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * Shown for a stored a_c book still downloading; it starts nothing and offers the shelf or a
     * rescan.
     */
    private void showSingleActivatedAndDownloadingDialog(Book book) {
        closeDialog();
        dialog = DialogFactory.createDialogBuilderNoCancel(ScanActivity.this)
                .content(R.string.single_activated_and_downloading, book.getBookName(), surplusCount)
                .positiveText(R.string.go_shelf)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        goToBookshelf();
                        materialDialog.dismiss();
                        finish();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * Shown in a_c mode when every book is stored at 100%; showScanResult returns right after
     * building it.
     */
    private void showActivatedAndDownloadedBooksDialog(List<Book> books) {
        closeDialog();
        dialog = DialogFactory.createDialogBuilderNoCancel(ScanActivity.this)
                .content(R.string.multi_activated_and_downloaded, books.size(), surplusCount)
                .positiveText(R.string.go_shelf).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        goToBookshelf();
                        materialDialog.dismiss();
                        finish();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * Opens the stored book for reading and closes the scan screen; cancel returns to scanning.
     */
    private void showSingleActivatedAndDownloadedDialog(final Book book) {
        closeDialog();
        dialog = DialogFactory.createDialogBuilderNoCancel(ScanActivity.this)
                .content(R.string.single_activated_and_downloaded,
                        book.getBookName(), surplusCount)
                .positiveText(R.string.start_read)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        ARUtil.getInstance().onBookClick(book, ScanActivity.this);
                        finish();
                        materialDialog.dismiss();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        restartScan();
                        materialDialog.dismiss();
                    }
                })
                .build();
        dialog.show();
    }

}
