/*
 * Shows an invite-for-reward screen. On creation it binds views, sizes the toolbar below the
 * status bar, and posts a request whose decrypted body fills the reward text, a QR code, the
 * inviter's card and a horizontal row of invitee avatars. The share card layout is rendered into a
 * JPEG at one fixed path, and that file is what every share channel sends. The two WeChat channels
 * share the file at once. The QZone channel first uploads it through an ImageUploader, whose
 * complete callback then starts the share with the uploaded image's URL. Clicks are throttled to
 * one per 800 ms, and the uploader is stopped in onDestroy.
 */
package com.syviria.dreambook.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.InviteeAvatarAdapter;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.InviteeAvatar;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.StringUtil;
import com.syviria.dreambook.util.cache.ImageUploader;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.share.ShareManager;
import com.syviria.dreambook.view.dialog.FaceShareDialog;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邀请好友得金币
 */

public class AppInviteActivity extends AppCompatActivity implements View.OnClickListener, ImageUploader.UploadListener {

    /**
     * The region captured into the screenshot. The share* views below sit inside it and are filled
     * by fillViews, so the image carries the reward, avatar, name and QR code.
     */
    private LinearLayout shareLayout;//获取图片选区
    /**
     * One file, overwritten by every capture. Both the direct shares and the QZone upload read
     * this same path, so a capture must finish writing before either uses it.
     */
    private static final String screenshotPath = MXRConstant.APP_ROOT_PATH + "ShareAppInvite.jpg";//分享生成的图片
    private TextView shareCoinNum, shareCoinType, shareName, shareWords, shareGetCoin;
    private CircleImageView shareAvatar;
    private ImageView shareQrCode;

    private LinearLayout showLayout;
    private TextView showCoinNum, showCoinType, showExplain;
    private RelativeLayout inviteEnterLayout;
    private TextView avatarListContent;
    private RecyclerView avatarList;
    private TextView invitedNum;
    private LinearLayout momentsLayout, wechatLayout, qzoneLayout, faceShareLayout;
    private RelativeLayout loadingLayout, uploadLoadingLayout;//进度条，上传照片
    private LinearLayout loadFailedLayout;

    /**
     * The same list object is handed to the adapter. The response listener appends to it and
     * fillViews notifies the adapter, so the field must not be replaced once the adapter exists.
     */
    private List<InviteeAvatar> invitees;
    private InviteeAvatarAdapter inviteeAdapter;

    /**
     * Link drawn into the share card's QR image and passed on to the face share screen.
     */
    private String qrCodeUrl;
    /**
     * Zero selects the empty-message branch in fillViews instead of the avatar row.
     */
    private int inviteeCount;
    /**
     * Gates both the arrow icon and opening the full invitee list in onClick.
     */
    private boolean showListEnabled;
    private int activityId;
    private String awardDesc;
    private String awardComment;
    private String phone;
    private String activityName;
    private int awardPrice;
    private String userName;
    private int userId;
    private String userLogo;
    private int sex;
    private int age;
    private String shareDesc;
    private String writeDesc;
    private String noListMessage;

    /**
     * Time of the last accepted click, read by the throttle in onClick.
     */
    private long lastClickTime;
    private TextView loadFailedText;
    private View lineView;
    /**
     * Created lazily on the first QZone share, started once and then reused for later uploads.
     */
    private ImageUploader screenshotCapture;// 分享到Qzone上传截图
    private Toolbar toolbar;
    private int statusBarHeight;
    private int toolbarHeight;
    private ImageView avatarEnterImage;
    /**
     * Created while the activity is constructed on the main thread, so delayed runnables posted
     * here can touch views.
     */
    private Handler handler = new Handler();

    /**
     * Looks up every view, then sizes the toolbar and the divider. On Lollipop and later the
     * toolbar is grown by the status bar height and padded down by it, so its content sits below
     * the status bar area.
     */
    private void initViews() {
        shareLayout = (LinearLayout) findViewById(R.id.ll_share);
        shareCoinNum = (TextView) findViewById(R.id.tv_share_coin_num);
        shareCoinType = (TextView) findViewById(R.id.tv_share_coin_type);
        shareAvatar = (CircleImageView) findViewById(R.id.civ_share_avatar);
        shareName = (TextView) findViewById(R.id.tv_share_name);
        shareWords = (TextView) findViewById(R.id.tv_share_words);
        shareQrCode = (ImageView) findViewById(R.id.iv_share_qrcode);
        shareGetCoin = (TextView) findViewById(R.id.tv_share_get_coin);

        showLayout = (LinearLayout) findViewById(R.id.ll_show);
        showCoinNum = (TextView) findViewById(R.id.tv_show_coin_num);
        showCoinType = (TextView) findViewById(R.id.tv_show_coin_type);
        showExplain = (TextView) findViewById(R.id.tv_show_explain);
        inviteEnterLayout = (RelativeLayout) findViewById(R.id.rl_invite_enter);
        avatarListContent = (TextView) findViewById(R.id.tv_avatar_list_content);
        avatarList = (RecyclerView) findViewById(R.id.rv_show_avatar);
        invitedNum = (TextView) findViewById(R.id.tv_invited_num);
        momentsLayout = (LinearLayout) findViewById(R.id.ll_show_moments);
        wechatLayout = (LinearLayout) findViewById(R.id.ll_show_wechat);
        qzoneLayout = (LinearLayout) findViewById(R.id.ll_show_qzone);
        faceShareLayout = (LinearLayout) findViewById(R.id.ll_show_face_share);
        uploadLoadingLayout = (RelativeLayout) findViewById(R.id.rl_upload_loading);
        avatarEnterImage = (ImageView) findViewById(R.id.iv_avatar_enter);

        loadFailedLayout = (LinearLayout) findViewById(R.id.load_failed);
        loadFailedText = (TextView) findViewById(R.id.tv_load_failed);
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        lineView = findViewById(R.id.view_line);

        statusBarHeight = ARUtil.getInstance().getStatusBarHeight(this);//获取状态栏高度
        FrameLayout.LayoutParams toolbarParams = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
        // In onCreate the toolbar has not been laid out yet, so getHeight returns 0 and the
        // dimension resource supplies the height.
        if (toolbar.getHeight() != 0) {
            toolbarHeight = toolbar.getHeight();
        } else {
            toolbarHeight = (int) getResources().getDimension(R.dimen.login_register_56);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Example: a 24 px status bar and a 56 px toolbar give an 80 px toolbar with 24 px of
            // top padding.
            toolbarParams.height = statusBarHeight + toolbarHeight;//标题栏高度
            toolbar.setPadding(0, statusBarHeight, 0, 0);
        } else {
            toolbarParams.height = toolbarHeight;//标题栏高度
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The divider's top margin uses the same sum as the toolbar height, so the line sits
        // directly under the toolbar on both API branches.
        FrameLayout.LayoutParams lineParams = (FrameLayout.LayoutParams) lineView.getLayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lineParams.setMargins(0, statusBarHeight + toolbarHeight, 0, 0);
        } else {
            lineParams.setMargins(0, toolbarHeight, 0, 0);
        }
        lineView.setLayoutParams(lineParams);
    }

    /**
     * Re-captures the share card, records the share event, then builds a fixed StoreBook
     * descriptor with sdk share type 3 that ShareManager receives along with the screenshot path.
     * Only QZone passes a link URL; the other channels pass an empty string.
     */
    private void shareInvite(Context context, String shareChannels, String url) {
        // Captured again here so the file matches the views at the moment of sharing, even if an
        // earlier capture wrote it.
        saveScreenshotToFile();
        //点击分享
        EventTracker.getInstance(context).trackPressShareFromAbout();

        // These fields hold fixed values that are identical for every channel. They describe the
        // app share, not a book from the store.
        StoreBook shareBook = new StoreBook();
        shareBook.setCoverImagePath("about");
        shareBook.setGUID("011C3EEAB8C342559C0A141DC9056B58");
        shareBook.setBookName("downloadapp");
        shareBook.setBookType("102");
        shareBook.setBookPress("1");
        shareBook.setSdkShareType(3);

        // The QZone URL is the uploaded image's address built in complete(). The WeChat calls pass
        // "" as the URL.
        if (QZone.NAME.equals(shareChannels)) {
            ShareManager.getInstance().shareContent(context, shareBook, screenshotPath, url, MXRConstant.SHARE_TITLE, shareChannels);
        } else {
            ShareManager.getInstance().shareContent(context, shareBook, screenshotPath, "", MXRConstant.SHARE_TITLE, shareChannels);
        }
    }

    /**
     * 分享到QZone的时候需要上传截屏，分享到朋友圈和微信好友直接分享截屏
     */
    private void prepareScreenshotShare(String shareChannel) {
        // Without an active network, nothing is captured or uploaded. Only a toast is shown, and
        // the overlay stays hidden.
        if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
        } else {
            // Start and listener registration happen once. Later QZone shares reuse the running
            // uploader.
            if (screenshotCapture == null) {
                screenshotCapture = new ImageUploader("screenshot");
                screenshotCapture.start();
                screenshotCapture.addListener(this);
            }
            if (QZone.NAME.equals(shareChannel)) {
                // A UUID's 36 characters lose their four dashes, leaving 32 uppercase hex
                // characters plus ".jpg". This gives each upload its own remote name.
                String imageFileName = UUID.randomUUID().toString().replace("-", "").toUpperCase() + ".jpg";
                saveScreenshotToFile();
                // The result arrives through complete(), which hides the overlay and, on success,
                // starts the QZone share.
                screenshotCapture.enqueue(screenshotPath, imageFileName);
            }
            // The overlay blocks the screen while the upload runs. complete() hides it whether the
            // upload succeeded or not.
            uploadLoadingLayout.setVisibility(View.VISIBLE);//分享到QZONE截屏上传的蒙层
        }
    }

    /**
     * Created before the request is sent, so the response listener always has a list to append to.
     */
    private void initInviteeList() {
        invitees = new ArrayList<>();
    }

    /**
     * 获取邀请数据
     */
    private void loadInviteContent() {
        // The loading overlay stays up until the success branch or one of the failure branches
        // hides it.
        loadingLayout.setVisibility(View.VISIBLE);

        // When offline, the failure layout appears after a 2000 ms delay and the toolbar turns
        // white. The success path instead makes the toolbar transparent.
        if (!AppUtil.getInstance().isNetworkAvailable(this)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.setVisibility(View.GONE);
                    loadFailedLayout.setVisibility(View.VISIBLE);
                    toolbar.setBackgroundColor(Color.WHITE);
                }
            }, 2000);
        } else {
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // An error flagged in the response header skips decryption and shows the retry
                    // layout.
                    if (ResponseHeaderParser.hasError(response)) {
                        loadingLayout.setVisibility(View.GONE);
                        loadFailedLayout.setVisibility(View.VISIBLE);
                    } else {
                        // The "Body" field arrives encrypted. CryptoUtil turns it into the JSON
                        // text parsed next.
                        String result = CryptoUtil.decrypt(response.optString("Body"));
                        try {
                            JSONObject body = new JSONObject(result);
                            if (body != null) {
                                // Missing keys fall back to 0 and false, so an absent count leads
                                // to the empty-message branch in fillViews.
                                inviteeCount = body.optInt("inviteeNums", 0);
                                showListEnabled = body.optBoolean("hasShowList", false);
                                // This local array shadows the invitees field, which is why the
                                // add below goes through AppInviteActivity.this.
                                JSONArray invitees = body.optJSONArray("details");
                                if (invitees != null && invitees.length() > 0) {
                                    for (int i = 0; i < invitees.length(); i++) {
                                        JSONObject invitee = invitees.optJSONObject(i);
                                        InviteeAvatar inviteeAvatar = new InviteeAvatar();
                                        inviteeAvatar.setInviteeId(invitee.optInt("inviteeId"));
                                        inviteeAvatar.setInviteeName(invitee.optString("inviteeName"));
                                        inviteeAvatar.setInviteeLogo(invitee.optString("inviteeLogo"));
                                        // Entries are appended to whatever the list already holds.
                                        AppInviteActivity.this.invitees.add(inviteeAvatar);
                                    }
                                }

                                // If inviterModel is absent, these fields keep their earlier
                                // values: null or 0 on the first load.
                                JSONObject inviter = body.optJSONObject("inviterModel");
                                if (inviter != null) {
                                    activityId = inviter.optInt("activityId");
                                    awardDesc = inviter.optString("awardDesc");
                                    awardComment = inviter.optString("awardComment");
                                    activityName = inviter.optString("activityName");
                                    awardPrice = inviter.optInt("awardPrice");
                                    userName = inviter.optString("userName");
                                    userId = inviter.optInt("userId");
                                    userLogo = inviter.optString("logo");
                                    sex = inviter.optInt("sex");
                                    phone = inviter.optString("phone");
                                    age = inviter.optInt("age");
                                    shareDesc = inviter.optString("shareDesc");
                                    writeDesc = inviter.optString("writeDesc");
                                }

                                // optString returns "" for a missing key, so the QR code and the
                                // empty message get empty text rather than null.
                                qrCodeUrl = body.optString("qrCode");
                                noListMessage = body.optString("noListMsg");
                                // fillViews runs only after every field above is assigned, because
                                // it reads them all.
                                showLayout.setVisibility(View.VISIBLE);
                                fillViews();
                            }

                            // A JSONException skips these three lines and only prints the stack
                            // trace.
                            toolbar.setBackgroundResource(android.R.color.transparent);//toolbar透明
                            loadFailedLayout.setVisibility(View.GONE);//网络加载成功HIDE网络加载失败布局
                            loadingLayout.setVisibility(View.GONE);//网络加载框HIDE
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A transport error is logged, and the loading layout is swapped for the
                    // failed layout.
                    Logger.logDebug("error");
                    loadingLayout.setVisibility(View.GONE);
                    loadFailedLayout.setVisibility(View.VISIBLE);
                }
            };

            // POST with a null JSON object. The real payload comes from the getBody override
            // below.
            EncodedJsonRequest request = new EncodedJsonRequest(
                    Request.Method.POST,
                    URLS.GET_INVITE_CONTENT,
                    null,
                    listener,
                    errorListener) {
                @Override
                public byte[] getBody() {
                    // The parameters are the current region and a device id looked up for the
                    // logged-in user's id. encodeBody turns the map into the request bytes.
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("region", AppUtil.getInstance().getCurrentRegion(AppInviteActivity.this));
                    params.put("device", UserDeviceDao.getInstance().getDeviceId(AppInviteActivity.this, String.valueOf(DatabaseHelper.getInstance(AppInviteActivity.this).findLoginUserId())));
                    return encodeBody(params);
                }
            };
            // Sends the request without waiting; the listeners above run when it completes.
            RequestQueueManager.getInstance().addRequest(request);
        }
    }

    /**
     * Every view here reports to onClick. The entry row and the avatar list share one case there.
     */
    private void bindClickListeners() {
        inviteEnterLayout.setOnClickListener(this);
        momentsLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        qzoneLayout.setOnClickListener(this);
        faceShareLayout.setOnClickListener(this);
        loadFailedText.setOnClickListener(this);
        avatarList.setOnClickListener(this);
    }

    /**
     * 截图分享内容
     */
    private void saveScreenshotToFile() {
        // The drawing cache gives a bitmap of the layout as currently drawn. If it is null, the
        // stream has already created or emptied the file, and nothing is written.
        shareLayout.setDrawingCacheEnabled(true);
        shareLayout.buildDrawingCache();
        try {
            final File screenshot = new File(screenshotPath);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(screenshot));
            try {
                Bitmap bitmap = shareLayout.getDrawingCache();
                if (bitmap != null) {
                    // Full-quality JPEG written over the previous capture at the same path.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();
                }
            } finally {
                // The stream is closed even if compress or flush throws. Errors from opening or
                // writing are only printed.
                bos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 填充界面数据
     */
    private void fillViews() {
        // The displayed name and avatar come from the local login record, not from the server's
        // userName and logo fields.
        String userName = DatabaseHelper.getInstance(this).findLoginUserName();
        String avatarUrl = DatabaseHelper.getInstance(this).findLoginUserImgPath();

        shareCoinNum.setText(awardDesc);
        shareCoinType.setText(awardComment);
        if (StringUtil.isNotEmpty(avatarUrl)) {
            Picasso.with(this).load(avatarUrl).placeholder(R.drawable.message_dreamer_default).
                    error(R.drawable.message_dreamer_default).into(shareAvatar);
        } else {
            shareAvatar.setImageResource(R.drawable.message_dreamer_default);
        }
        shareName.setText(userName);
        shareWords.setText(writeDesc);
        // The QR bitmap is generated on the device from qrCodeUrl.
        shareQrCode.setImageBitmap(AppUtil.getInstance().createQrCode(qrCodeUrl));
        shareGetCoin.setText(shareDesc);

        showCoinNum.setText(awardDesc);
        showCoinType.setText(awardComment);
        // The count is passed to the format string as text. For example, 3 invitees becomes "3".
        showExplain.setText(getString(R.string.app_invite_explain, awardDesc));
        invitedNum.setText(getString(R.string.invited_success_people, String.valueOf(inviteeCount)));

        // With zero invitees the avatar row is replaced by the server's noListMessage. INVISIBLE,
        // rather than GONE, keeps the row's space in the layout.
        if (inviteeCount == 0) {
            avatarEnterImage.setVisibility(View.INVISIBLE);
            avatarList.setVisibility(View.INVISIBLE);
            invitedNum.setVisibility(View.INVISIBLE);
            avatarListContent.setVisibility(View.VISIBLE);
            avatarListContent.setText(noListMessage);
        } else {
            // The arrow shows only when the full list may be opened, matching the check in
            // onClick.
            if (showListEnabled) {
                avatarEnterImage.setVisibility(View.VISIBLE);
            } else {
                avatarEnterImage.setVisibility(View.INVISIBLE);
            }
            avatarList.setVisibility(View.VISIBLE);
            invitedNum.setVisibility(View.VISIBLE);
            avatarListContent.setVisibility(View.INVISIBLE);
            // The first fill creates the adapter over the shared list. A fill after a retry only
            // notifies it.
            if (inviteeAdapter != null) {
                inviteeAdapter.notifyDataSetChanged();
            } else {
                inviteeAdapter = new InviteeAvatarAdapter(this, invitees);
                avatarList.setAdapter(inviteeAdapter);
            }
            // A new horizontal layout manager is set on every fill.
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            avatarList.setLayoutManager(layoutManager);
        }
    }

    //分享到QZONE上传截屏成功之后调出分享
    @Override
    public void complete(String imageName, boolean successful) {
        // Called by the uploader when an upload ends. The overlay hides on both outcomes, and the
        // share starts only on success. The URL is the image base constant followed by the
        // uploaded file name.
        uploadLoadingLayout.setVisibility(View.GONE);
        if (successful) {
            String url = MXRConstant.SCREENSHOT_IMAGE_URL + imageName;
            shareInvite(this, QZone.NAME, url);
        }
    }

    /**
     * Progress updates are ignored; only completion changes the screen.
     */
    @Override
    public void progress(String imageName, double progress) {

    }

    @Override
    public void onClick(View view) {
        // The timer resets only on accepted clicks. Example: a second tap 500 ms after the first
        // is dropped, while one 900 ms after it is handled.
        if (System.currentTimeMillis() - lastClickTime > 800) {
            lastClickTime = System.currentTimeMillis();

            switch (view.getId()) {
                case R.id.rl_invite_enter:
                case R.id.rv_show_avatar:
                    // The list page URL is the invite list base followed by the logged-in user's
                    // id.
                    if (showListEnabled) {
                        Intent intent = new Intent(this, ImmersionWebViewActivity.class);
                        intent.putExtra("url", URLS.INVITE_LIST + DatabaseHelper.getInstance(this).findLoginUserId());
                        intent.putExtra("toolbar_title", getString(R.string.invite_success_friends));
                        startActivity(intent);
                    }
                    break;
                case R.id.ll_show_moments:
                    shareInvite(this, WechatMoments.NAME, "");
                    break;
                case R.id.ll_show_wechat:
                    shareInvite(this, Wechat.NAME, "");
                    break;
                case R.id.ll_show_qzone:
                    prepareScreenshotShare(QZone.NAME);
                    break;
                // Opens the face share screen with the QR link. overridePendingTransition(0, 0)
                // removes the switch animation.
                case R.id.ll_show_face_share:
                    Intent intent = new Intent(this, FaceShareDialog.class);
                    intent.putExtra("share_url", qrCodeUrl);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    break;
                // Retry runs the whole load again, including the loading overlay and the offline
                // check.
                case R.id.tv_load_failed:
                    loadInviteContent();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be bound before listeners and the request, and the list must exist before a
        // response can arrive.
        setContentView(R.layout.activity_app_invite_layout);

        initViews();
        initInviteeList();
        bindClickListeners();
        loadInviteContent();
    }

    @Override
    protected void onDestroy() {
        // The uploader exists only after a QZone share was tried. Stopping it here ties its life
        // to the activity's.
        if (screenshotCapture != null) {
            screenshotCapture.stop();
        }
        super.onDestroy();
    }
}
