/*
 * Screen for creating a new DIY book or editing an existing one's name, author and cover, with a
 * live cover preview in bookMaskView. The "book" bundle in the launching intent chooses the mode:
 * update mode loads the stored book and asks the server whether the book exists, which can lock
 * the name field; create mode makes a fresh GUID directory and prefills the author from the
 * logged-in user. Two text watchers keep name and author within length and character rules and
 * copy accepted text onto the preview drawable. The bottom panel's two buttons start a camera or
 * picker activity, and onActivityResult passes the image to onCoverPicked; in create mode that
 * writes the book files, adds it to the shelf and finishes. onDestroy deletes the book directory
 * unless bookSaved was set.
 */
package com.syviria.dreambook.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BusShelfChange;
import com.syviria.dreambook.model.DIYBookInfo;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BookJsonStore;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.ReadIndexStore;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.BookOrderDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.view.dialog.WebsiteViewDialog;
import com.syviria.dreambook.view.widget.BookCoverDrawable;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DIYBookActivity extends ToolbarActivity implements View.OnClickListener {


    /**
     * Time of the last accepted click; onClick drops any click that comes within 800 ms of it.
     */
    private long lastClickTime = 0;

    private View avatarPanel;
    private Button cameraButton, galleryButton, cancelButton;
    private ImageView bookMaskView, screenBackgroundView;
    private String bookName, bookAuthor, creatorUserId, bookGuid;
    private Button createNewBookButton, deleteBookNameButton, deleteAuthorButton;
    private EditText bookNameEdit, authorNameEdit;
    /**
     * The name watcher reverts any text longer than this to the last accepted bookName.
     */
    private final int maxBookNameLength = 8;
    /**
     * Author limit for text that is not alphanumeric; alphanumeric text may have 4 * 2 - 1 = 7
     * characters. initData truncates a prefilled user name to the same limits.
     */
    private final int maxAuthorNameLength = 4;
    /**
     * Snapshot taken in beforeTextChanged, put back when the new text has a disallowed character.
     */
    private String previousBookName = "";
    /**
     * Set while the name watcher restores previousBookName, so its own setText neither overwrites
     * the snapshot nor is accepted in afterTextChanged.
     */
    private boolean isRestoringText = false;
    private TextView agreementView, bookNameInputView;
    /**
     * 0 until a click sets modeCamera (tapping the cover) or modeNewPicture (create button); it
     * decides both what the camera button launches and what onCoverPicked does.
     */
    private int coverSource = 0;
    private final int modeCamera = 1;
    private final int modeNewPicture = 2;
    /**
     * File URI of coverFilePath, passed to the system camera as EXTRA_OUTPUT.
     */
    private Uri coverUri;
    /**
     * Scratch file for system-camera photos; onCoverPicked deletes it once a new book is saved.
     */
    private String coverFilePath;
    private final int requestCodeCamera = 1;
    private final int requestCodeGallery = 2;
    private View bookNameCoverView, dividerView;
    private BookCoverDrawable coverDrawable;
    /**
     * Value of "bookIsExists" from the server; 1 makes handleUiMessage lock the name field. It
     * stays 0 when offline or on error.
     */
    private int bookExists;
    /**
     * In create mode this starts as the default shelf cover and is the background that picked
     * pictures are cropped to; after a cover change it holds the image saved in saveBookChanges.
     */
    private Bitmap coverBitmap;
    private String bookDirPath;
    /**
     * Keeps onDestroy from deleting bookDirPath. Update mode sets it at once; create mode sets it
     * only after the book is written.
     */
    private boolean bookSaved = false;
    private String readingLogFileName = "/reading_log.json";
    /**
     * Timestamped .jpg path inside the markers directory, fixed once in initData and used for the
     * first marker and the stored cover.
     */
    private String newCoverPath;
    private boolean isUpdatingBook = false;
    /**
     * The three edited flags decide whether the toolbar back button calls saveBookChanges and
     * which fields that method rewrites.
     */
    private boolean authorNameEdited = false;
    private boolean coverEdited = false;
    private boolean bookNameEdited = false;

    // 封装书籍信息
    private DIYBookInfo buildBookInfo(Book book) {
        // Copies only name, author and cover path; addNewBookToShelf stores the result with
        // saveBookInfo.
        DIYBookInfo bookInfo = new DIYBookInfo();
        bookInfo.setBookName(book.getBookName());
        bookInfo.setBookCreatorName(book.getBookAuthor());
        bookInfo.setBookCover(book.getCoverImagePath());
        return bookInfo;
    }

    // 封面选择
    private void onCoverPicked(Bitmap coverImage, String coverPath) {
        // With modeCamera the picked bitmap just becomes coverBitmap. With modeNewPicture the book
        // is built: the background is saved as marker 0 and the picked image as marker 1, with the
        // read index set to 1. coverBitmap is saved before composeAndSaveCover because that method
        // recycles it. bookSaved is set before finish so onDestroy keeps the directory.
        switch (coverSource) {
            case modeCamera:
                coverBitmap = coverImage;
                break;
            case modeNewPicture:
                ARUtil.getInstance().savePictureWithQuality(newCoverPath, coverBitmap, 100);
                BookJsonStore.getInstance().addPageMarker(bookDirPath + MXRConstant.MARKER_CONFIG_PATH, newCoverPath, 0);
                BookJsonStore.getInstance().addPageMarker(bookDirPath + MXRConstant.MARKER_CONFIG_PATH, coverPath, 1);
                ReadIndexStore.writeReadIndex(bookDirPath + readingLogFileName, 1);
                composeAndSaveCover(coverBitmap, coverImage, coverPath);
                FileUtils.deleteFilePath(coverFilePath);
                bookSaved = true;
                addNewBookToShelf();
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Receives message 3 from the checkBookExists response to update the name field.
     */
    private Handler uiHandler = new ActivityHandler(this);

    /**
     * Holds the activity through a weak reference so queued messages do not keep it alive; a
     * message that arrives after the activity is collected is dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<DIYBookActivity> activityRef;

        public ActivityHandler(DIYBookActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DIYBookActivity activity = activityRef.get();
            if (activity != null && msg != null) {
                activity.handleUiMessage(msg);
            }
        }
    }

    // 消息界面处理
    private void handleUiMessage(Message msg) {
        // Message 3 locks the name when the server reports the book exists: the edit box is
        // disabled and grayed, its delete button hidden, and bookNameCoverView shown on top so
        // taps reach onClick and show a "cannot alter" toast.
        if (msg != null) {
            switch (msg.what) {
                case 3:
                    if (bookExists == 1) {
                        bookNameEdit.setEnabled(false);
                        bookNameCoverView.setVisibility(View.VISIBLE);
                        bookNameEdit.setTextColor(Color.GRAY);
                        deleteBookNameButton.setVisibility(View.GONE);
                        bookNameInputView.setTextColor(Color.GRAY);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws a fresh cover drawable for the given book into a bitmap the size of bookMaskView,
     * without rounded corners, for the shelf cover file. The view must already be laid out,
     * because Bitmap.createBitmap rejects a zero width or height.
     */
    private Bitmap createCoverBitmap(Book book) {
        BookCoverDrawable drawable = new BookCoverDrawable(this);
        drawable.setTitle(book.getBookName());
        drawable.setAuthor(book.getBookAuthor());
        drawable.setRoundCorners(false);
        drawable.loadCover(book.getCoverImagePath());
        final int width = bookMaskView.getWidth();
        final int height = bookMaskView.getHeight();
        final int opacity = drawable.getOpacity();
        // Uses 16-bit RGB_565 only when the drawable reports itself opaque; otherwise ARGB_8888
        // keeps transparency.
        final Bitmap bitmap = Bitmap.createBitmap(width, height, opacity != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diy_book_layout);
        initData();
    }

    /**
     * bindViews must run first because everything below uses its views.
     */
    private void initData() {
        bindViews();
        coverDrawable = new BookCoverDrawable(this);
        Intent intent = getIntent();
        coverFilePath = MXRConstant.APP_ROOT_PATH + "bookcover.jpg";
        coverUri = Uri.fromFile(new File(coverFilePath));
        Bundle bundle = intent.getBundleExtra("book");
        // A missing bundle leaves isUpdatingBook false, so the screen opens in create mode.
        if (bundle != null) {
            isUpdatingBook = bundle.getBoolean("updateBookCover");
            bookName = bundle.getString("bookName");
            bookAuthor = bundle.getString("bookAuthor");
            bookGuid = bundle.getString("bookGUID");
        }
        if (isUpdatingBook) {
            // An existing book's directory must never be deleted by onDestroy, so it counts as
            // saved from the start.
            bookSaved = true;
            createNewBookButton.setVisibility(View.GONE);
            agreementView.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
            bookDirPath = MXRConstant.APP_ROOT_PATH + bookGuid;
            coverDrawable.setTitle(bookName);
            coverDrawable.setAuthor(bookAuthor);
            // The fields are filled before the watchers are added further down, so these setText
            // calls do not set the edited flags.
            bookNameEdit.setText(bookName);
            bookNameEdit.setSelection(bookNameEdit.length());
            authorNameEdit.setText(bookAuthor);
            String coverPath = DatabaseHelper.getInstance(this).findCoverImgPath(bookGuid);
            coverDrawable.loadCover(coverPath);
            newCoverPath = bookDirPath + MXRConstant.MARKERS_NAME + File.separator
                    + String.valueOf(System.currentTimeMillis()) + ".jpg";
            // Only update mode asks the server, so only an existing book can have its name locked.
            checkBookExists();
        } else {
            // Stores the login user id as a string; it becomes the creator on the shelf entry.
            creatorUserId = DatabaseHelper.getInstance(this).findLoginUserId() + "";
            // A random UUID without dashes, uppercased: 32 hex characters used as the book id and
            // directory name.
            bookGuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            bookDirPath = MXRConstant.APP_ROOT_PATH + bookGuid;
            newCoverPath = bookDirPath + MXRConstant.MARKERS_NAME + File.separator
                    + String.valueOf(System.currentTimeMillis()) + ".jpg";
            coverBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.book_shelf_cover);
            FileUtils.createDirectory(bookDirPath);
            FileUtils.createDirectory(bookDirPath + MXRConstant.MARKERS_NAME);
            // The author limits match the author watcher: 4 characters for text that is not
            // alphanumeric, 7 for alphanumeric. For example a user name "dreamreader" is
            // alphanumeric and becomes "dreamre".
            if (AppUtil.getInstance().isLoggedIn(this)) {
                String userName = DatabaseHelper.getInstance(this).findLoginUserName();
                if (!AppUtil.getInstance().isAlphanumeric(userName)) {
                    if (userName.length() > 4) {
                        coverDrawable.setAuthor(userName.substring(0, 4));
                        authorNameEdit.setText(userName.substring(0, 4));
                    } else {
                        coverDrawable.setAuthor(userName);
                        authorNameEdit.setText(userName);
                    }
                } else {
                    if (userName.length() > 7) {
                        coverDrawable.setAuthor(userName.substring(0, 7));
                        authorNameEdit.setText(userName.substring(0, 7));
                    } else {
                        coverDrawable.setAuthor(userName);
                        authorNameEdit.setText(userName);
                    }
                }
                bookAuthor = authorNameEdit.getText().toString();
            } else {
                // Logged out, the preview shows whatever author text the layout provides.
                coverDrawable.setAuthor(authorNameEdit.getText().toString());
            }
            coverDrawable.setTitle(getResources().getString(R.string.my_diybook));
            coverDrawable.loadCover(null);
        }
        bookMaskView.setImageDrawable(coverDrawable);
        bookNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Skips the snapshot while a restore is running, so the rejected text never
                // becomes the fallback.
                if (!isRestoringText) {
                    previousBookName = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Invalid characters roll back to the snapshot; otherwise text over 8 characters
                // rolls back to the last accepted bookName. Either setText starts a nested round
                // of watcher calls.
                boolean result = hasInvalidCharacters(s);
                if (result) {
                    isRestoringText = true;
                    bookNameEdit.setText(previousBookName);
                    bookNameEdit.setSelection(bookNameEdit.length());
                    isRestoringText = false;
                    bookNameEdit.invalidate();
                } else {
                    if (s.length() > maxBookNameLength) {
                        bookNameEdit.setText(bookName);
                        bookNameEdit.setSelection(bookNameEdit.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                bookNameEdited = true;
                // After a setText inside onTextChanged the EditText holds a new Editable, so the
                // outer callback's s no longer matches and is ignored; the nested call for the
                // restored text does the update instead.
                if (isRestoringText || s != bookNameEdit.getText()) {
                    return;
                }
                if (s.length() > maxBookNameLength) {
                    return;
                }
                // Only accepted text reaches here; it becomes the fallback for later rollbacks and
                // the preview title.
                bookName = s.toString();
                if (TextUtils.isEmpty(bookName)) {
                    deleteBookNameButton.setVisibility(View.GONE);
                } else {
                    deleteBookNameButton.setVisibility(View.VISIBLE);
                }
                coverDrawable.setTitle(bookName);
                coverDrawable.invalidateSelf();
                bookMaskView.setImageDrawable(coverDrawable);

            }
        });
        authorNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The limit depends on the whole text: 4 characters unless it is alphanumeric,
                // then 7. For example "abcdefgh" is alphanumeric with 8 characters and is replaced
                // by the previous bookAuthor.
                if (!AppUtil.getInstance().isAlphanumeric(s.toString())) {
                    if (s.length() > maxAuthorNameLength) {

                        authorNameEdit.setText(bookAuthor);
                        authorNameEdit.setSelection(authorNameEdit.length());
                    }
                } else {
                    if (s.length() > maxAuthorNameLength * 2 - 1) {

                        authorNameEdit.setText(bookAuthor);
                        authorNameEdit.setSelection(authorNameEdit.length());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                authorNameEdited = true;
                // Text over the limit is not accepted, so bookAuthor keeps the last valid value
                // that onTextChanged restores.
                if (!AppUtil.getInstance().isAlphanumeric(s.toString())) {
                    if (s.length() > maxAuthorNameLength) {
                        return;
                    }
                    bookAuthor = s.toString();
                    if (TextUtils.isEmpty(bookAuthor)) {
                        deleteAuthorButton.setVisibility(View.GONE);
                    } else {
                        deleteAuthorButton.setVisibility(View.VISIBLE);
                    }
                    coverDrawable.setAuthor(bookAuthor);
                    coverDrawable.invalidateSelf();
                    bookMaskView.setImageDrawable(coverDrawable);

                } else {
                    if (s.length() > maxAuthorNameLength * 2 - 1) {
                        return;
                    }
                    bookAuthor = s.toString();
                    if (TextUtils.isEmpty(bookAuthor)) {
                        deleteAuthorButton.setVisibility(View.GONE);
                    } else {
                        deleteAuthorButton.setVisibility(View.VISIBLE);
                    }
                    coverDrawable.setAuthor(bookAuthor);
                    coverDrawable.invalidateSelf();
                    bookMaskView.setImageDrawable(coverDrawable);
                }

            }
        });
    }

    /**
     * The request path carries the GUID and the directory size cut to a whole number. Offline it
     * sends nothing, so the name stays editable.
     */
    private void checkBookExists() {
        double bookSize = FileUtils.measureFileSize(new File(MXRConstant.APP_ROOT_PATH + bookGuid));
        if (AppUtil.getInstance().isNetworkAvailable(this)) {
            EncodedJsonRequest jsonRequest = new EncodedJsonRequest(Request.Method.GET, URLS.GET_DIY_BASE_INFO + "/" + bookGuid + "/" + (long) bookSize, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A response whose header reports an error is ignored. Otherwise the "Body"
                    // field is decrypted and parsed, and a missing "bookIsExists" counts as 0.
                    if (!ResponseHeaderParser.hasError(response)) {
                        String body = CryptoUtil.decrypt(response.optString("Body"));
                        try {
                            JSONObject obj = new JSONObject(body);
                            bookExists = obj.optInt("bookIsExists", 0);
                            // The view is changed through the handler rather than here;
                            // handleMessage runs on the handler's thread.
                            uiHandler.sendEmptyMessage(3);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logDebug(error.getMessage());
                }
            });
            RequestQueueManager.getInstance().addRequest(jsonRequest);
        }
    }


    private void bindViews() {

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar back button saves only after an edit, unlike onBackPressed, which
                // always calls saveBookChanges.
                if (coverEdited || authorNameEdited || bookNameEdited) {
                    saveBookChanges();
                }
                finish();
            }
        });

        createNewBookButton = (Button) findViewById(R.id.btn_create_new_book);
        createNewBookButton.setOnClickListener(this);
        screenBackgroundView = (ImageView) findViewById(R.id.iv_screen_background);
        screenBackgroundView.setOnClickListener(this);
        avatarPanel = findViewById(R.id.ll_parent_avatar);
        cameraButton = (Button) findViewById(R.id.btn_camera_get);
        galleryButton = (Button) findViewById(R.id.btn_gallery_get);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cameraButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        deleteBookNameButton = (Button) findViewById(R.id.btn_delete_bookname);
        deleteBookNameButton.setOnClickListener(this);
        deleteAuthorButton = (Button) findViewById(R.id.btn_delete_author);
        deleteAuthorButton.setOnClickListener(this);
        bookNameEdit = (EditText) findViewById(R.id.et_mybook_name);
        // bookName and bookAuthor start from the layout's text so the watchers have a value to
        // roll back to before any edit.
        bookNameEdit.setSelection(bookNameEdit.length());
        authorNameEdit = (EditText) findViewById(R.id.et_author_name);
        bookName = bookNameEdit.getText().toString();
        bookAuthor = authorNameEdit.getText().toString();

        bookMaskView = (ImageView) findViewById(R.id.iv_book_mask);
        bookMaskView.setOnClickListener(this);
        agreementView = (TextView) findViewById(R.id.tv_shengming);
        SpannableStringBuilder style = new SpannableStringBuilder(agreementView.getText()
                .toString());
        // Colors the agreement text from character index 14 to its end, so the string must have at
        // least 14 characters.
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.agreement_text_color)), 14, agreementView
                .getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementView.setText(style);
        agreementView.setOnClickListener(this);
        dividerView = (View) findViewById(R.id.line_view);

        bookNameInputView = (TextView) findViewById(R.id.tv_input_bookName);
        bookNameCoverView = findViewById(R.id.bookName_cover);
        bookNameCoverView.setOnClickListener(this);
    }


    /**
     * Stops the slide-in started by showAvatarPanel and hides the panel and its dim background
     * together.
     */
    private void hideAvatarPanel() {
        avatarPanel.clearAnimation();
        avatarPanel.setVisibility(View.GONE);
        screenBackgroundView.setVisibility(View.GONE);
    }

    /**
     * Does anything only in update mode. The result intent always carries the current name and
     * author, and "isAlterCover" is added only after a cover change. setResult runs before the
     * caller finishes, so the result reaches the opening activity.
     */
    private void saveBookChanges() {
        if (isUpdatingBook) {
            Book book = DatabaseHelper.getInstance(this).findBookByGuid(bookGuid);
            Intent intent = new Intent();
            intent.putExtra("bookName", bookNameEdit.getText().toString());
            intent.putExtra("bookAuthor", authorNameEdit.getText().toString());
            book.setGUID(bookGuid);
            if (authorNameEdited || bookNameEdited) {
                book.setBookName(bookNameEdit.getText().toString());
                book.setBookAuthor(authorNameEdit.getText().toString());
                // Name and author are written as a pair to both the Book and the marker config,
                // even if only one of them changed.
                BookJsonStore.getInstance().updateBookNameAuthor(bookDirPath + MXRConstant.MARKER_CONFIG_PATH, book.getBookName(), book.getBookAuthor());
            }
            if (coverEdited) {
                intent.putExtra("isAlterCover", true);
                // Marker 0 is pointed at the new file before the file is written, and the book's
                // cover paths are set before createCoverBitmap so the shelf image uses them.
                BookJsonStore.getInstance().replacePageMarker(bookDirPath + MXRConstant.MARKER_CONFIG_PATH, newCoverPath, 0);
                ARUtil.getInstance().savePictureWithQuality(newCoverPath, coverBitmap, 100);
                book.setCoverImagePath(newCoverPath);
                book.setBookIconRealPath(newCoverPath);
                String coverImagePath = ARUtil.getInstance().getUserPictureDir(bookGuid);
                FileUtils.deleteDirectoryTree(coverImagePath
                        + "bookCover.png");
                ARUtil.getInstance().savePictureWithQuality(coverImagePath
                        + "bookCover.png", createCoverBitmap(book), 100);
            }
            setResult(RESULT_OK, intent);
            DatabaseHelper.getInstance(this).updateBook(book);
        }
    }

    /**
     * Builds the shelf entry for a newly created book. The size is measured after the cover and
     * marker files were written, and the user picture directory is cleared before a new
     * bookCover.png is rendered.
     */
    private void addNewBookToShelf() {
        Book book = new Book();
        book.setBookName(bookNameEdit.getText().toString());
        book.setBookType("200");
        book.setGUID(bookGuid);
        book.setCoverImagePath(newCoverPath);
        book.setBookAuthor(authorNameEdit.getText().toString());
        book.setBookTagList(String.valueOf(10000));
        book.setDownloadPercent(100F);
        book.setLoadState(-3);
        book.setLoadType(2);
        book.setShelfType(7);
        book.setBookSize((long) FileUtils.measureFileSize(new File(MXRConstant.APP_ROOT_PATH + bookGuid)));
        book.setBookSource(getIntent().getIntExtra("bookSource",0));
        book.setSourceContent(getIntent().getStringExtra("bookSourceContent"));
        String coverImagePath = ARUtil.getInstance().getUserPictureDir(bookGuid);
        FileUtils.deleteDirectoryTree(coverImagePath);
        ARUtil.getInstance().savePictureWithQuality(coverImagePath
                + "bookCover.png", createCoverBitmap(book), 100);
        book.setCreaterUserID(creatorUserId);
        // Order and download indexes are one below the smallest stored values, so they never equal
        // an existing entry's index.
        book.setOrderIndex(BookOrderDao.getInstance().getMinOrderIndex(this) - 1);
        book.setDownloadIndex(BookOrderDao.getInstance().getMinDownloadIndex(this) - 1);
        book.setHasRead(true);
        book.setReadTime(System.currentTimeMillis());
        DatabaseHelper.getInstance(this).saveBookProgress(book);
        if (!isUpdatingBook) {
            setResult(RESULT_OK);
            ARUtil.getInstance().onBookClick(book, this);
        }
        // The marker config gets the book info after the shelf entry is saved; the bus event then
        // tells listeners the shelf changed.
        BookJsonStore.getInstance().saveBookInfo(bookDirPath + MXRConstant.MARKER_CONFIG_PATH, bookGuid, buildBookInfo(book));
        AppBus.getInstance().post(new BusShelfChange());
    }

    /**
     * The panel slides in from the bottom over a dim background; tapping the background or cancel
     * hides both.
     */
    public void showAvatarPanel() {
        avatarPanel.setVisibility(View.VISIBLE);
        screenBackgroundView.setVisibility(View.VISIBLE);
        avatarPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_in));
    }

    /*
     * 显示使用协议
     */
    public void showAgreementDialog(Context context, String shengMingUrl) {
        // A null or empty URL opens nothing.
        if (!TextUtils.isEmpty(shengMingUrl)) {
            WebsiteViewDialog shengMingDialog = new WebsiteViewDialog(context, shengMingUrl, getResources()
                    .getString(R.string.xieti_title));
            shengMingDialog.show();
        }
    }

    /**
     * 根据选中的封面，压缩到同样大小，再合成并保存为封面
     */
    public void composeAndSaveCover(Bitmap backgroundBitmap, Bitmap coverBitmap, String filePath) {
        // With a null background nothing is saved. A null cover falls back to decoding filePath,
        // and the cover is cropped to the background's size and written back to filePath. The
        // background is recycled, so the caller must not draw it again.
        if (backgroundBitmap != null) {
            if (coverBitmap == null && !TextUtils.isEmpty(filePath)) {
                coverBitmap = BitmapFactory.decodeFile(filePath);
            }
            coverBitmap = ARUtil.getInstance().cropBitmap(backgroundBitmap.getWidth(), backgroundBitmap.getHeight(),
                    coverBitmap, 0);
            ARUtil.getInstance().savePictureWithQuality(filePath, coverBitmap, 100);
            if (backgroundBitmap != null) {
                backgroundBitmap.recycle();

            }
        }
    }

    /**
     * Checks each character alone against the allowed set: ASCII letters, digits, CJK ideographs
     * U+4E00 to U+9FA5, Unicode punctuation and curly quotes. The first failure shows a toast and
     * returns true; empty or null text returns false. For example "Book 1" fails at the space, and
     * an emoji fails because each half of its surrogate pair is checked alone.
     */
    public boolean hasInvalidCharacters(CharSequence s) {
        if (!TextUtils.isEmpty(s)) {
            int length = s.length();
            for (int i = 0; i < length; i++) {
                String str = "^[A-Za-z\\d\\u4E00-\\u9FA5\\p{P}‘’“”]+$";
                boolean isSpecialChar = Pattern.matches(str, s.subSequence(i, i + 1));
                if (!isSpecialChar) {
                    Toast.makeText(this, R.string.not_special_character, Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 检查返回结果;
        if (resultCode == RESULT_OK || resultCode == 1) {
            switch (requestCode) {
                case requestCodeCamera:
                    coverEdited = true;
                    // No data means the system camera wrote to coverFilePath, so the preview and
                    // coverBitmap are reloaded from that file.
                    if (intent == null) {
                        coverBitmap = ARUtil.getInstance().decodeSmallBitmap(coverFilePath);
                        coverDrawable.reloadCover(coverFilePath);
                        coverDrawable.invalidateSelf();
                        bookMaskView.setImageDrawable(coverDrawable);
                    } else {
                        // Only when handlePickedImage returns false is the "data" bitmap and
                        // "name" path passed on to onCoverPicked.
                        if (!ARUtil.getInstance().handlePickedImage(this, intent.getData())) {
                            if (intent != null) {
                                onCoverPicked((Bitmap) intent.getParcelableExtra("data"),
                                        intent.getStringExtra("name"));
                            }
                        }
                    }
                    break;
                case requestCodeGallery:
                    // coverEdited is set even if the path below cannot be resolved.
                    coverEdited = true;
                    EventTracker.getInstance(this).trackChangeUserHeadImage();
                    if (intent != null) {
                        String path = ARUtil.getInstance().getRealPathFromUri(this, intent.getData());
                        if (TextUtils.isEmpty(path)) {
                            Toast.makeText(this, getString(R.string.resource_path_not_found), Toast.LENGTH_SHORT)
                                    .show();
                            // Returning here also skips super.onActivityResult.
                            return;
                        }
                        coverDrawable.loadCover(path);
                        coverDrawable.invalidateSelf();
                        bookMaskView.setImageDrawable(coverDrawable);
                        // The picked image gets a new timestamped markers path, which becomes
                        // marker 1 in create mode.
                        onCoverPicked(ARUtil.getInstance().loadBitmapRgb(path), bookDirPath + MXRConstant.MARKERS_NAME + File.separator
                                + String.valueOf(System.currentTimeMillis()) + ".jpg");

                    }
                    break;

                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Called on every back press; it writes anything only in update mode.
        saveBookChanges();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // One shared 800 ms debounce: a second tap 500 ms after the first is ignored, whichever
        // button it hits.
        if ((System.currentTimeMillis() - lastClickTime) < 800L) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (v != null) {
            switch (v.getId()) {
                case R.id.btn_create_new_book:
                    EventTracker.getInstance(this).trackCreateNewBook();
                    showAvatarPanel();
                    // The create button turns the panel's buttons into "new picture" and "add
                    // picture", so their results go to the book-building branch of onCoverPicked.
                    coverSource = modeNewPicture;
                    cameraButton.setText(R.string.take_a_new_picture);
                    galleryButton.setText(R.string.add_picture);
                    break;
                case R.id.bookName_cover:
                    AppUtil.getInstance().showToastDialogForMillis(this,
                            getString(R.string.current_bookName_not_alter), 1000L);
                    break;
                case R.id.btn_cancel:
                case R.id.iv_screen_background:
                    hideAvatarPanel();
                    break;
                case R.id.btn_camera_get:
                    hideAvatarPanel();
                    // With coverSource still 0 the camera button only hides the panel.
                    switch (coverSource) {
                        case modeCamera:
                            try {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, coverUri);
                                startActivityForResult(intent, requestCodeCamera);
                            } catch (ActivityNotFoundException ex) {
                                Log.e("DreamBook", "IMAGE_CAPTURE ActivityNotFoundException error");
                            }
                            break;
                        case modeNewPicture:
                            Intent intent = new Intent();
                            intent.setClass(this, ImageCaptureActivity.class);
                            // The capture screen gets the markers directory with a trailing
                            // separator and answers with the camera request code, like the system
                            // camera.
                            intent.putExtra("path", bookDirPath + MXRConstant.MARKERS_NAME + File.separator);
                            startActivityForResult(intent, requestCodeCamera);
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.btn_gallery_get:
                    hideAvatarPanel();
                    try {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(intent, requestCodeGallery);
                    } catch (ActivityNotFoundException ex) {
                        Log.e("DreamBook", "Intent.ACTION_GET_CONTENT ActivityNotFoundException error");
                    }
                    break;
                case R.id.btn_delete_bookname:
                    // Setting empty text goes through the watchers, which accept it and clear the
                    // title or author on the preview.
                    bookNameEdit.setText("");
                    deleteBookNameButton.setVisibility(View.GONE);
                    break;
                case R.id.btn_delete_author:
                    authorNameEdit.setText("");
                    deleteAuthorButton.setVisibility(View.GONE);
                    break;
                case R.id.tv_shengming:
                    showAgreementDialog(this, URLS.AGREEMENT_WEBSITE);
                    break;
                case R.id.iv_book_mask:
                    AppUtil.getInstance().hideKeyboard(this);
                    showAvatarPanel();
                    // Tapping the cover switches the panel to plain camera and album, used to
                    // replace only the cover image.
                    coverSource = modeCamera;
                    cameraButton.setText(R.string.camera);
                    galleryButton.setText(R.string.album);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (uiHandler != null) {
            // Drops a pending message 3 so the handler does not touch views after destruction.
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (!bookSaved) {
            // A create-mode book that was never finished has its directory, made in initData,
            // deleted with all its files.
            FileUtils.removeDirectory(bookDirPath);
        }
    }

    @Override
    protected void onResume() {
        // Starts and ends the analytics session along with the activity's visible life.
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }
}
