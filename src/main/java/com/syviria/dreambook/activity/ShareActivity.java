/*
 * Lets the user share a book in one of three ways, chosen by the integer shareType extra. Type 0
 * shares the book with a fixed download link. Type 1 shares the cover image and reports each
 * chosen platform. Type 2 uploads a local video with ImageUploader, shows its progress, and shares
 * a link to it from complete() once the upload succeeds. The active flag is set in onCreate and
 * cleared in onDestroy, and every uploader callback checks it, so a result that arrives after the
 * screen is gone does nothing. A touch finishes the screen unless the upload panel is showing.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.ResBookInfo;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BookCollectionManager;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.cache.ImageUploader;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.share.ShareManager;
import com.syviria.dreambook.view.widget.ShelfProgress;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class ShareActivity extends Activity implements ImageUploader.UploadListener {
    /**
     * Created only for shareType 2; it stays null otherwise, which is why onDestroy checks it.
     */
    private ImageUploader uploader;
    private ShelfProgress uploadProgress;
    private TextView uploadPercent;
    /**
     * Upload panel, found only for shareType 2; onTouchEvent treats null the same as hidden, so
     * for types 0 and 1 any touch closes the screen.
     */
    private View uploadView;
    /**
     * True from onCreate until onDestroy; complete() and progress() ignore callbacks while it is
     * false.
     */
    private boolean active = false;
    /**
     * Key the upload was enqueued under; progress() compares incoming keys against it so that
     * other uploads on the same uploader are ignored.
     */
    private String remotePath;
    /**
     * Read from the intent in onCreate; only the landscape value changes the requested
     * orientation, so any other value keeps the default portrait.
     */
    private int orientation=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    public int getOrientation() {
        return orientation;
    }

    /**
     * Called by the uploader when the type-2 video upload ends. It hides the panel on the UI
     * thread, because views may only be touched there. On failure it stops there. On success it
     * rebuilds the book from the intent extras and shares a link built from the same user-id and
     * file name that was uploaded. For example, user 42 and path /x/clip.mp4 were uploaded as
     * shareVideo/42_clip.mp4, and the link is SHARE_VIDEO + 42_clip.mp4.
     */
    @Override
    public void complete(String result, boolean success) {
        if (active) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadView.setVisibility(View.GONE);
                }
            });
            // The panel is hidden even on failure, so the user can tap to close the screen
            // afterwards.
            if (!success) {
                return;
            }
            Intent intent = getIntent();
            String path = intent
                    .getStringExtra("path");
            final String guid = intent
                    .getStringExtra("guid");
            String bookName = intent
                    .getStringExtra("bookName");
            String bookType = intent
                    .getStringExtra("bookType");
            String pressID = intent.getStringExtra("pressID");
            String bookListId = intent.
                    getStringExtra("book_list_id");
            StoreBook storeBook = new StoreBook();
            storeBook.setCoverImagePath(path);
            storeBook.setGUID(guid);
            storeBook.setBookName(bookName);
            storeBook.setBookType(bookType);
            storeBook.setBookPress(pressID);
            storeBook.setBookTagList(AppUtil.getInstance().getValidTagId(this, bookListId));
            String userId = String.valueOf(DatabaseHelper.getInstance(this).findLoginUserId());
            String fileName = new File(path).getName();
            String shareFileName = userId + "_" + fileName;
            // The cover path is passed empty here; the shared link points at the uploaded video
            // instead.
            ShareManager.getInstance().shareContentWithCallback(this, storeBook, "", URLS.SHARE_VIDEO + shareFileName, MXRConstant.SHARE_TITLE, "",
                    new ShareContentCustomizeCallback() {
                        @Override
                        public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                            // Runs once for each platform the user picks and records it as a video
                            // share for this book guid.
                            BookCollectionManager.getInstance().reportShare(ShareActivity.this, "video", "bookShare", platform.getId(), guid);
                        }
                    });
            ARUtil.getInstance().recordReadStat(this, 5,
                    guid);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The orientation must be requested before super.onCreate and setContentView, so that the
        // first layout already uses it.
        orientation = intent.getIntExtra("oriention", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_layout);
        active = true;
        if (intent != null) {
            int shareType = intent.getIntExtra(
                    "shareType",
                    0);
            String path = intent.getStringExtra("path");
            final String guid = intent
                    .getStringExtra("guid");
            // A missing or remote cover path is swapped for a local file derived from the stored
            // book info. For an icon URL ending in /img/cover.png, substring keeps the leading
            // slash, giving APP_ROOT_PATH + guid + separator + /cover.png. If there is no book
            // info, no URL or no slash, path stays as it came in.
            if (TextUtils.isEmpty(path) || path.startsWith("http")) {
                BookInfoStore store = new BookInfoStore();
                ResBookInfo resBookInfo = store.loadBookInfo(this, guid, false);
                if (resBookInfo != null) {
                    String url = resBookInfo.getBookIconUrl();
                    if (url != null) {
                        int index = url.lastIndexOf("/");
                        if (index != -1) {
                            String iconName = url.substring(index);
                            path = MXRConstant.APP_ROOT_PATH + guid
                                    + File.separator + iconName;
                        }
                    }
                }
            }

            String shareTitle = intent
                    .getStringExtra("shareTitles");
            String bookName = intent
                    .getStringExtra("bookName");
            String bookType = intent
                    .getStringExtra("bookType");
            String pressID = intent.getStringExtra("pressID");
            final String bookRealPath = intent.getStringExtra("book_real_path");
            String desc = intent
                    .getStringExtra("bookDesc");
            StoreBook storeBook = new StoreBook();
            storeBook.setCoverImagePath(path);
            storeBook.setGUID(guid);
            storeBook.setBookName(bookName);
            storeBook.setBookType(bookType);
            storeBook.setBookPress(pressID);
            storeBook.setBookDesc(desc);
            storeBook.setBookIconRealPath(bookRealPath);
            NetworkInfo netWorkInfo = ServiceHub.getInstance().getActiveNetwork(this);
            // Without an active network nothing is shared; the screen shows a toast and closes at
            // once.
            if (netWorkInfo == null) {
                Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
                finish();
            } else {
                // Set before the switch, so it is set for any shareType, including values that
                // match no case and start nothing.
                ShareManager.getInstance().setShareInProgress(true);
                switch (shareType) {
                    case 0:
                        storeBook.setSdkShareType(5);
                        ARUtil.getInstance().recordReadStat(this,
                                4, guid);
                        // A caller may omit the shareTitles extra; the app-wide share title is
                        // used in that case.
                        if (shareTitle == null) {
                            shareTitle = MXRConstant.SHARE_TITLE;
                        }
                        ShareManager.getInstance().shareContent(this, storeBook,
                                path, "http://bsweb.vendor.example/download/mmbb.html", shareTitle, "");
                        break;
                    case 1:
                        ShareManager.getInstance().shareContentWithCallback(this, storeBook, path, "", MXRConstant.SHARE_TITLE, "",
                                new ShareContentCustomizeCallback() {
                                    @Override
                                    public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                                        // Reports every platform chosen for this image share under
                                        // the tag pic, mirroring the video report in complete().
                                        BookCollectionManager.getInstance().reportShare(ShareActivity.this, "pic", "bookShare", platform.getId(), guid);
                                    }
                                });
                        storeBook.setSdkShareType(2);
                        ARUtil.getInstance().recordReadStat(this,
                                5, guid);
                        break;
                    case 2:
                        // The uploader is started before the file is enqueued, and complete() and
                        // progress() receive its results through the listener added below.
                        uploader = new ImageUploader("bookShareVideo");
                        uploadView = findViewById(R.id.video_upload_view);
                        uploadPercent = (TextView) findViewById(R.id.video_upload_percent);
                        uploadProgress = (ShelfProgress) findViewById(R.id.video_upload_pb);
                        uploadProgress.setProgressColor(R.color.colorPrimary);
                        uploadProgress.setStrokeWidth(R.dimen.login_register_7);
                        uploadProgress.setBackColor(R.color.send_time_text_color);

                        View cancel = findViewById(R.id.cancel);
                        // Finishing triggers onDestroy, which removes the listener and stops the
                        // uploader, so cancelling also ends the upload.
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });

                        uploadView.setVisibility(View.VISIBLE);

                        uploader.start();

                        String userId = String.valueOf(DatabaseHelper.getInstance(this).findLoginUserId());
                        String fileName = new File(path).getName();
                        // Must use the same userId and file-name scheme as complete(), because
                        // complete() rebuilds the share link from those parts without the
                        // shareVideo/ prefix.
                        remotePath = "shareVideo/" + userId + "_" + fileName;
                        uploader.enqueue(path, remotePath);
                        uploader.addListener(this);
                        break;
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Cleared first, so any callback racing with teardown sees an inactive screen and returns.
        active = false;
        if (uploader != null) {
            uploader.removeListener(this);
            uploader.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //视频上传界面显示时点击不关闭
        if (uploadView != null && uploadView.getVisibility() != View.GONE) {
            // The touch is still passed on, but the screen stays open until the upload ends or
            // cancel is pressed.
            return super.onTouchEvent(event);
        }
        finish();
        return super.onTouchEvent(event);
    }

    /**
     * Updates the upload panel for the tracked upload. Percent is scaled by 100 and truncated, so
     * 0.457 shows 45%. Keys other than remotePath are dropped.
     */
    @Override
    public void progress(final String key, final double percent) {
        if (active && remotePath.equals(key)) {
            int value = (int) (percent * 100);
            uploadPercent.setText(value + "%");
            uploadProgress.setProgress(value);
            uploadProgress.invalidate();
        }
    }
}
