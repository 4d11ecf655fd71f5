/*
 * Collects an account and password, checks them against the server, and on success stores the
 * bound account and carries out follow-up book work chosen by an intent extra. Two text watchers
 * share the fillState bit mask, and the bind button is enabled only when both fields hold text. A
 * click starts a background thread that calls ServiceHub.loadUser. The result goes back as a
 * Message through a weakly referenced Handler to handleBindResult on the main thread. On success
 * it persists an AuthUser, marks the application as logged in, and either opens the store book's
 * detail page or runs download, relate or unlock work before finishing after a short delay.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.ShelfPageFragment;
import com.syviria.dreambook.model.AuthUser;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BusBookUnlocked;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.FileObjectStore;
import com.syviria.dreambook.util.ToastUtils;
import com.syviria.dreambook.util.db.BookUpdateDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.SerialNumberDao;
import com.syviria.dreambook.util.download.DownloadManager2;
import com.syviria.dreambook.util.net.ServiceHub;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

/**
 * 账户绑定
 */
public class EcnuAccountBindActivity extends ToolbarActivity implements View.OnClickListener {
    /**
     * Time of the last accepted tap, used by onClick to ignore taps within 800 ms. It starts at 0,
     * so the first tap always passes, because the current time minus 0 is far above 800.
     */
    private long lastClickTime = 0;
    private EditText accountField;
    private EditText passwordField;
    private TextView contactServiceView;
    private RelativeLayout bindButtonLayout;
    private ProgressBar loadingProgress;
    private TextView bindButtonText;

    private Dialog messageDialog;
    private Dialog loadingDialog;

    // bit 1: account filled, bit 2: password filled
    private int fillState = 0;
    /**
     * Read from the intent, and 0 when the extra is absent. handleBindResult uses it to pick the
     * post-bind branch: 0 opens the book detail page, and the three constants below select the
     * other branches.
     */
    private int downloadType = 0;
    /**
     * These constants are initialised with constant values, so they can serve as case labels in
     * the downloadType switch.
     */
    private final int typeDownloadOnly = 1;
    private final int typeRelate = 2;
    private final int typeUnlock = 3;
    /**
     * May be null when the intent carries no "storeBook" extra. Every use checks for null first.
     */
    private StoreBook storeBook;
    /**
     * Created while the activity is constructed on the main thread, so handleMessage, and with it
     * handleBindResult, runs on the UI thread.
     */
    private Handler handler = new ActivityHandler(this);

    /**
     * Static, and holding only a WeakReference, so a queued result does not keep a destroyed
     * activity alive. A message that arrives after the activity has been collected is dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<EcnuAccountBindActivity> activityRef;

        public ActivityHandler(EcnuAccountBindActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() != null && msg != null) {
                activityRef.get().handleBindResult(msg);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            downloadType = intent.getIntExtra("KEY_BIND_DOWNLOAD_TYPE", 0);
            storeBook = (StoreBook) intent.getSerializableExtra("storeBook");
        }
        setContentView(R.layout.activity_ecnu_account_bind_layout);
        // initViews must follow the intent read because it inspects storeBook. setListeners must
        // follow initViews because it attaches to the views found there.
        initViews();
        setListeners();
    }

    private void initViews() {
        bindButtonText = (TextView) findViewById(R.id.tv_bind_btn);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
        contactServiceView = (TextView) findViewById(R.id.tv_contact_service);
        accountField = (EditText) findViewById(R.id.et_auth_account);
        passwordField = (EditText) findViewById(R.id.et_auth_password);
        bindButtonLayout = (RelativeLayout) findViewById(R.id.btn_ecnu_account_bind_auth);

        // The button starts disabled and dimmed. AccountWatcher enables it only once both fields
        // hold text.
        bindButtonLayout.setEnabled(false);
        bindButtonLayout.setAlpha(0.4F);
        if (storeBook != null) {
            // Any press ID other than "1" swaps the explanatory text and hides the contact link. A
            // null press ID also takes this branch, because "1".equals(null) is false.
            if (!"1".equals(storeBook.getPressID())) {
                TextView authTextView = (TextView) findViewById(R.id.tv_auth_text);
                authTextView.setText(getString(R.string.auth_other_press_text));
                contactServiceView.setVisibility(View.GONE);
            }
        }
    }

    private void setListeners() {
        bindButtonLayout.setOnClickListener(this);
        contactServiceView.setOnClickListener(this);
        // Keys 1 and 2 are the bit values each watcher sets or clears in fillState.
        accountField.addTextChangedListener(new AccountWatcher(1));
        passwordField.addTextChangedListener(new AccountWatcher(2));
    }

    /**
     * 手动输入绑定账户
     */
    private void bindAccount(final String[] credentials) {
        // Network is checked before any thread starts. With no active network, only a 1000 ms
        // message dialog is shown.
        if (ServiceHub.getInstance().getActiveNetwork(this) != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread. The returned user, possibly null, travels as
                    // Message.obj to handleBindResult.
                    User resultUser = ServiceHub.getInstance().loadUser(credentials);
                    Message completeMessage = Message.obtain();
                    completeMessage.obj = resultUser;
                    handler.sendMessage(completeMessage);
                }
            }).start();
        } else {
            showMessageDialog(getString(R.string.network_error), 1000);
        }
    }

    private void showMessageDialog(String text, int duration) {
        // Null or empty text shows nothing and leaves messageDialog as it was.
        if (!TextUtils.isEmpty(text)) {
            messageDialog = AppUtil.getInstance().showToastDialogForMillis(this, text, duration);
        }
    }

    /**
     * An inner, non-static class, so it can update the activity's fillState and button directly.
     */
    class AccountWatcher implements TextWatcher {
        private int watchedField = 0;

        public AccountWatcher(int key) {
            watchedField = key;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Each watcher touches only its own bit. Example: typing in the account field takes 0
            // to 1, then typing the password takes 1 to 3. Clearing the account then subtracts 1,
            // giving 2. The bit test before subtracting keeps repeated empty events from lowering
            // the value twice.
            switch (watchedField) {
                case 1:
                    if (!TextUtils.isEmpty(charSequence)) {
                        fillState = fillState | 0x1;
                    } else {
                        if ((fillState & 0x1) == 0x1) {
                            fillState = fillState - 1;
                        }
                    }
                    break;
                case 2:
                    if (!TextUtils.isEmpty(charSequence)) {
                        fillState = fillState | 0x2;
                    } else {
                        if ((fillState & 0x2) == 0x2) {
                            fillState = fillState - 2;
                        }
                    }
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // A value of 3 means both bits are set. Any other value disables and dims the button
            // again.
            if (fillState == 0x3) {
                bindButtonLayout.setEnabled(true);
                bindButtonLayout.setAlpha(0.8F);
            } else {
                bindButtonLayout.setEnabled(false);
                bindButtonLayout.setAlpha(0.4F);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Milliseconds since the last accepted tap. Taps within 800 ms are ignored for both the
        // bind button and the contact link.
        long currentTime = System.currentTimeMillis() - lastClickTime;
        if (currentTime >= 800L) {
            // The window restarts before the null-view check, so even an ignored null view resets
            // the timer.
            lastClickTime = System.currentTimeMillis();
            if (view == null) return;

            switch (view.getId()) {
                case R.id.btn_ecnu_account_bind_auth:
                    // Busy state makes the layout non-clickable until a failure in
                    // handleBindResult restores it.
                    showBindButtonBusy();
                    bindAccount(new String[]{accountField.getText().toString(), passwordField.getText().toString()});
                    break;
                case R.id.tv_contact_service:
                    // ACTION_SENDTO with a mailto URI opens a mail app. If no app handles it,
                    // startActivity throws, and the catch logs the error instead of crashing.
                    Uri uri = Uri.parse("mailto: support@bookservice.example");
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Dialogs are dismissed first in every case. A null user only restores the button, with no
     * toast. A positive back code is a failure, and so is any account type other than 1. A back
     * code of zero or less with account type 1 counts as success.
     */
    private void handleBindResult(Message completeMessage) {
        if (completeMessage == null) return;
        User resultUser = (User) completeMessage.obj;
        dismissLoadingDialog();
        dismissMessageDialog();
        if (resultUser == null) {
            showBindButtonIdle();
            return;
        }
        if (resultUser.getUserBackCode() > 0) {
            showBindButtonIdle();
            Toast.makeText(this, R.string.str_bind_failed, Toast.LENGTH_SHORT).show();
        } else if (resultUser.getAccountType() == 1) {
            showBindButtonIdle();
            ToastUtils.makeToast(getResources().getString(R.string.str_bind_success)).show();
            // The serial number is saved only when the store book carries a non-empty one.
            if (storeBook != null && !TextUtils.isEmpty(storeBook.getSerialNum())) {
                SerialNumberDao.getInstance().saveSerial(this, storeBook.getSerialNum());
            }
            // Each branch saves the account and then finishes via postDelayed on the button view.
            // Branch 0 waits 2000 ms and opens the book detail page, and the other branches wait
            // 1000 ms.
            switch (downloadType) {
                case 0:
                    saveBoundAccount(resultUser);
                    bindButtonLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openStoreBookAndFinish();
                        }
                    }, 2000);
                    break;
                case typeDownloadOnly:
                    // Reads a Book previously serialized to the ".file_external_book" app file.
                    // The file is deleted once read, whether or not the book was added, so it is
                    // handled only once.
                    Book externalBook = (Book) FileObjectStore.readObjectFile(this, ".file_external_book");
                    if (externalBook != null) {
                        // Books already stored under the same GUID are skipped. Otherwise a
                        // field-by-field copy is queued or saved.
                        if (!DatabaseHelper.getInstance(this).hasBook(externalBook.getGUID())) {
                            Book book = copyBook(externalBook);
                            // While the shelf is in editing mode, the copy is queued for download
                            // at position 0. Otherwise the queue is paused and the book is saved
                            // with load state 0 when getUnfinishedBooks returns non-null, or 2
                            // when it returns null.
                            if (ShelfPageFragment.editing) {
                                DownloadManager2.getInstance(this).enqueueBookWithPosition(book, false, 0);
                            } else {
                                DownloadManager2.getInstance(this).pauseQueue();
                                if (DatabaseHelper.getInstance(this).getUnfinishedBooks() != null) {
                                    book.setLoadState(0);
                                } else {
                                    book.setLoadState(2);
                                }
                                DatabaseHelper.getInstance(this).saveBookProgress(book);
                            }
                        }

                        FileObjectStore.deleteFile(this, ".file_external_book");
                    }
                    saveBoundAccount(resultUser);
                    bindButtonLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeActivity();
                        }
                    }, 1000);

                    break;
                case typeRelate:
                    if (storeBook != null) {
                        // Posts a BusBookUnlocked event with the store book and 0 for subscribers
                        // on the app bus.
                        AppBus.getInstance().post(new BusBookUnlocked(storeBook, 0));
                    }
                    saveBoundAccount(resultUser);
                    bindButtonLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeActivity();
                        }
                    }, 1000);
                    break;
                case typeUnlock:
                    if (storeBook != null) {
                        // Looks up the stored copy by GUID and resets its update state to 0. It
                        // clears the book's cache, passing true only when the load state is 3,
                        // then queues the book again at position 0.
                        Book book = DatabaseHelper.getInstance(this).findBookByGuid(storeBook.getGUID());
                        BookUpdateDao.getInstance().updateState(this, storeBook.getGUID(), 0);
                        if (book.getLoadState() == 3) {
                            DownloadManager2.getInstance(this).deleteBookCache(storeBook.getGUID(), true);
                        } else {
                            DownloadManager2.getInstance(this).deleteBookCache(storeBook.getGUID(), false);
                        }
                        DownloadManager2.getInstance(this).enqueueBookWithPosition(book, false, 0);
                    }
                    saveBoundAccount(resultUser);
                    bindButtonLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeActivity();
                        }
                    }, 1000);
                    break;
            }
        } else {
            showBindButtonIdle();
            Toast.makeText(this, R.string.str_bind_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 保存绑定的账户
     */
    private void saveBoundAccount(User account) {
        // Builds the AuthUser from the server reply plus the typed credentials, and links it to
        // the current login user ID before saving. The application is then switched to the related
        // account type and marked as logged in.
        AuthUser authUser = buildAuthUser(account);
        authUser.setAuthorized(true);
        DatabaseHelper helper = DatabaseHelper.getInstance(this);
        int userId = helper.findLoginUserId();
        authUser.setUserID(userId);
        helper.saveAuthUser(authUser);
        ((MainApplication) getApplication()).setAccountType(MXRConstant.ACCOUNT2_TYPE.ECNU_RELATE_ACCOUNT);
        ((MainApplication) getApplication()).setLoggedIn(true);
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void dismissMessageDialog() {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
    }

    /**
     * The server supplies ID, name, type, gender, image path and server URL. The account and
     * password are read from the text fields as they stand at call time.
     */
    private AuthUser buildAuthUser(User serverUser) {
        AuthUser authUser = new AuthUser();
        authUser.setAuthUserID(serverUser.getUserID());
        authUser.setAccount(accountField.getText().toString());
        authUser.setPsw(passwordField.getText().toString());
        authUser.setName(serverUser.getName());
        authUser.setAccountType(serverUser.getAccountType());
        authUser.setGender(serverUser.getGender());
        authUser.setImagePath(serverUser.getImagePath());
        authUser.setServerUrl(serverUser.getServerUrl());
        return authUser;
    }

    /**
     * finish() is called before the detail page opens, and the context is still usable for the
     * launch. With no store book, neither happens.
     */
    private void openStoreBookAndFinish() {
        if (storeBook != null) {
            finish();
            ARUtil.getInstance().openBookDetail(this, storeBook, 0);
        }
    }

    private void closeActivity() {
        finish();
    }

    /**
     * Uses setClickable rather than setEnabled, so the enabled state driven by fillState stays as
     * it was.
     */
    private void showBindButtonIdle() {
        loadingProgress.setVisibility(View.GONE);
        bindButtonText.setText(getResources().getText(R.string.bind_account));
        bindButtonLayout.setClickable(true);
    }

    private void showBindButtonBusy() {
        loadingProgress.setVisibility(View.VISIBLE);
        bindButtonText.setText(getResources().getText(R.string.bind_account_now));
        bindButtonLayout.setClickable(false);
    }

    @Override
    protected void onDestroy() {
        dismissLoadingDialog();
        dismissMessageDialog();
        // Drops any bind result still queued on the handler, so handleBindResult does not run
        // after destroy.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Copies only the listed fields. Any other Book field keeps the value a new Book starts with.
     */
    private Book copyBook(Book source) {
        Book newBook = new Book();
        newBook.setBookID(source.getBookID());
        newBook.setBookName(source.getBookName());
        newBook.setBookType(source.getBookType());
        newBook.setCoverImagePath(source.getCoverImagePath());
        newBook.setDownloadPercent(source.getDownloadPercent());
        newBook.setGUID(source.getGUID());
        newBook.setHotPoints(source.getHotPoints());
        newBook.setID(source.getID());
        newBook.setISBN(source.getISBN());
        newBook.setLastReadIndex(source.getLastReadIndex());
        newBook.setLoadState(source.getLoadState());
        newBook.setPath(source.getPath());
        newBook.setPressID(source.getPressID());
        newBook.setPressName(source.getPressName());
        newBook.setReadedHotPoints(source.getReadedHotPoints());
        newBook.setReadTime(source.getReadTime());
        newBook.setSeries(source.getSeries());
        newBook.setSeriesID(source.getSeriesID());
        newBook.setSplashImagePath(source.getSplashImagePath());
        newBook.setBookSize(source.getBookSize());
        return newBook;
    }

    @Override
    protected void onResume() {
        // Analytics session tracking, paired with the matching call in onPause.
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }
}
