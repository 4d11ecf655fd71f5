/*
 * Composes and sends a post in one of two modes read from the launching intent: publishing new
 * text with a chosen book and up to nine images, or forwarding an existing post with added words.
 * onCreate reads the intent, finds the views, fills the screen for the mode, and for exam shares
 * submits on its own after a delay. Publishing hands a built Dynamic to DynamicImageUploader,
 * whose callback reports through the static messageHandler and queues failures in a file.
 * Forwarding posts through Volley and queues failures the same way. clientUuid ties the cached
 * image copies to the post, and the submitted flag decides whether leaving the screen deletes
 * those copies.
 */
package com.syviria.dreammoments.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.collection.ReadingStatsTracker;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.ToolbarNotSlidingActivity;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DefaultCoverHolder;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ToastUtil;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.view.widget.RoundedImageView;
import com.syviria.dreambook.view.widget.StarView;
import com.syviria.dreammoments.adapter.ImageGridAdapter;
import com.syviria.dreammoments.model.Dynamic;
import com.syviria.dreammoments.model.OttoEvent;
import com.syviria.dreammoments.model.Topic;
import com.syviria.dreammoments.util.DynamicImageUploader;
import com.syviria.dreammoments.util.FileUtils;
import com.syviria.dreammoments.util.JsonHelper;
import com.syviria.dreammoments.util.JsonModelParser;
import com.syviria.dreammoments.util.SquareCropTransformation;
import com.syviria.dreammoments.view.widget.MyEditText;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clicks on the publish button, the book rows and the topic button go to onClick. Touches on the
 * photo grid go to onTouch, which only hides the keyboard.
 */
public class PublishDynamicActivity extends ToolbarNotSlidingActivity implements View.OnClickListener, View.OnTouchListener {
    /**
     * Starts at 101, but readIntent overwrites it with the intent extra, or with -1 when the extra
     * is absent; with -1, neither the forward nor the publish branch in initData, submitDynamic or
     * onClick runs.
     */
    private int mode = 101; //101->发布，100->转发
    private GridView photoGrid;
    private TextView publishButton;
    private MyEditText inputEdit;
    private RelativeLayout noBookLayout;
    private RelativeLayout hasBooksLayout;
    private RoundedImageView bookImage;
    private TextView bookTitle;
    private ImageView addTopicButton;
    private FrameLayout middleContent;
    private StarView starView;
    private boolean bookSelected = false;
    /**
     * Set before validation on any publish attempt. While false, the back arrow and back key
     * delete the cached image copies.
     */
    private Boolean submitted=false;//是否点击发布
    /**
     * Time of the last accepted click, used by onClick to drop taps that come within 800 ms of it.
     */
    private long lastClickTime;// 上一次点击的时间
    private ImageGridAdapter photoAdapter;
    /**
     * The list the photo adapter shows. It holds the same picked paths as selectedPaths, but it is
     * the one the image selector is told is already selected.
     */
    private List<String> selectedImages;
    /**
     * Original paths of the picked images. They are copied into the cache under clientUuid, and
     * deleteSelectedImages uses them to rebuild the cache paths it removes.
     */
    private List<String> selectedPaths;
    private User user;
    private Book book;
    private StoreBook storeBook;
    private Dynamic sourceDynamic;
    private Dynamic publishDynamic;
    private InputMethodManager inputMethodManager;
    /**
     * Buffer for the per-user local post file in saveLocalDynamic; it is filled from the file
     * before the new post is added.
     */
    private LinkedList<Dynamic> localDynamics;
    /**
     * Comma-joined cache paths of the post's images. When no images are picked it keeps its
     * earlier value, which starts as null.
     */
    private String contentPicPaths;
    private int wordCount;
    private TextView wordCountText;
    /**
     * Client-side id for this compose session. It names the cache folder for the images and
     * becomes the clientUuid of a new or forwarded post.
     */
    private String clientUuid;
    /**
     * Reused buffer for building the text with an inserted topic in onActivityResult; it is
     * emptied before each use.
     */
    private StringBuilder topicBuilder;
    /**
     * Static, so the uploader callback can reach it without the activity. The callback calls
     * handleMessage directly instead of sending the message, so it runs on whatever thread the
     * callback runs on.
     */
    public static final Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Success: the Dynamic in msg.obj is shown in a custom toast and posted on AppBus.
            // arg1 is 1 for a share from a book and 2 for a plain publish.
            if (msg.what == 103) { //成功

                Toast toast = new Toast(AppUtils.getContext());
                View view = LayoutInflater.from(AppUtils.getContext()).inflate(R.layout.toast_dynamic_layout, null);
                TextView text = (TextView) view.findViewById(R.id.tv_share_success);
                text.setText(R.string.public_dynamic_success);
               if (msg.arg1 == 1){
                   //发送到梦园
                   ReadingStatsTracker.getInstance().recordShare(shareType, 5, 1);
                   text.setText(R.string.share_success);

               }else if (msg.arg1 == 2){
                   //发表到梦圈
                   text.setText(R.string.public_dynamic_success);
               }

                toast.setView(view);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                // Shows the toast for 1000 ms instead of the standard short length.
                ToastUtil.showToastFor(toast,1000);


                Dynamic dynamic = (Dynamic) msg.obj;
                // Posted after the toast, so subscribers get the server's copy of the post.
                AppBus.getInstance().post(dynamic);
            } else if (msg.what == 104) { //失败
                // Recorded as a failed share for every failure, including plain publishes with
                // arg1 2; only the toast text depends on arg1.
                ReadingStatsTracker.getInstance().recordShare(shareType, 5, 0);
                if (msg.arg1 == 2) {

                    Toast.makeText(AppUtils.getContext(), R.string.public_dynamic_failed, Toast.LENGTH_SHORT).show();

                } else if (msg.arg1 == 1){

                    Toast.makeText(AppUtils.getContext(), R.string.share_dreamCircle_failed, Toast.LENGTH_SHORT).show();

                }
            }
        }
    };
    /**
     * With 1, a picked topic is inserted at the cursor. With 0, it is appended without its first
     * character. onClick sets 1 before opening topic search.
     */
    private int topicInsertMode = 1; //0:尾部插入话题 1:光标插入话题
    private Intent intent;
    private Intent resultIntent;
    private String fromWhere;
    private MaterialProgressBar progressBar;
    private List<String> imagePathList;
    /**
     * Buffer for the queue file of posts that failed to send; saveUnuploadedDynamic rebuilds it
     * from the file each time.
     */
    private List<Dynamic> unuploadedList;
    /**
     * Set only when the intent carries "method"; prefillShareText needs it to be non-null before
     * it auto-fills and submits.
     */
    private String fromMethod = null;//是否是分享题目出来
    /**
     * Static because the static messageHandler reads it. initData sets it from the StoreBook of a
     * share.
     */
    private static int shareType = 0;

    /**
     * Scales each RGB channel by 1 - factor/255, rounds to the nearest integer and forces full
     * alpha. For example, factor 51 gives ratio 0.8, so a red channel of 0x33 (51) becomes 40.8 +
     * 0.5, truncated to 41. Factor 0 leaves the color unchanged apart from alpha.
     */
    private int dimColor(int color, int factor) {
        float ratio = 1.0f - factor / 255f;
        int r = (int) ((color >> 16 & 0xff) * ratio + 0.5);
        int g = (int) ((color >> 8 & 0xff) * ratio + 0.5);
        int b = (int) ((color & 0xff) * ratio + 0.5);

        return 0xff << 24 | r << 16 | g << 8 | b;
    }

    /**
     * Maps each path to its cache path under clientUuid and joins them with commas. For example,
     * [a, b] builds "A,B," and the last character is cut to give "A,B". The list must not be
     * empty: the end index would be -1 and substring would throw. Both callers check the size
     * first.
     */
    private String joinImagePaths(List<String> imagePaths){
        StringBuilder contentPicBuilder = new StringBuilder();
        for (int i=0;i<imagePaths.size();i++) {
            String imagePath = DynamicImageUploader.buildCachePath(imagePaths.get(i), clientUuid);
            Log.e("imagePath-->getPath", imagePath);
            contentPicBuilder.append(imagePath + ",");
        }
        return contentPicBuilder.toString().substring(0,contentPicBuilder.toString().length()-1);
    }
    /**
     * 话题颜色
     */
    private int topicColor = AppUtils.getResources().getColor(R.color.edit_input_username_color);


    /**
     * 转发动态
     *
     * @param srcDynamic
     */
    private void forwardDynamic(final Dynamic srcDynamic) {
        // With no active network, the forward is not attempted: a failure toast is shown and the
        // post goes to the unsent queue.
        if (null == ServiceHub.getInstance().getActiveNetwork(this)) {
            Toast.makeText(AppUtils.getContext(), R.string.public_dynamic_failed, Toast.LENGTH_SHORT).show();
            saveDraftDynamic();
        } else {
            // The listeners and getBody read the field sourceDynamic, not the parameter;
            // submitDynamic passes that same object.
            EncodedJsonRequest encodedJsonRequest = new EncodedJsonRequest(Request.Method.POST, URLS.FORWARD_DYNAMIC_URL, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    // A header error with code 600002 posts an OttoEvent that names the forwarded
                    // post by clientUuid and srcId. Any other header error queues the post as
                    // unsent.
                    if (ResponseHeaderParser.hasError(jsonObject)) {
                        if (ResponseHeaderParser.parseHeader(jsonObject).getErrCode() == 600002) {
                            OttoEvent ottoEvent = new OttoEvent();
                            ottoEvent.setErrorCode(600002);
                            ottoEvent.setClientUuid(sourceDynamic.getClientUuid());
                            ottoEvent.setSrcId(sourceDynamic.getSrcId());
                            ottoEvent.setLocalUpload(false);
                            AppBus.getInstance().post(ottoEvent);
                        } else {
                            saveDraftDynamic();
                        }
                    } else {
                        // The payload sits encrypted under "Body". It is decrypted, parsed into a
                        // Dynamic and posted on AppBus. A JSON error is only logged, and the
                        // success toast below is still shown.
                        String encrypt = JsonHelper.getString(jsonObject, "Body");
                        String decrypt = CryptoUtil.decrypt(encrypt);
                        try {
                            JSONObject dynamicJson = new JSONObject(decrypt);
                            Dynamic dynamic = JsonModelParser.parseDynamic(dynamicJson);
                            if (null != dynamic) {
                                AppBus.getInstance().post(dynamic);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Toast toast = new Toast(AppUtils.getContext());
                        View view = LayoutInflater.from(AppUtils.getContext()).inflate(R.layout.toast_dynamic_layout, null);
                        TextView text = (TextView) view.findViewById(R.id.tv_share_success);
                        text.setText(R.string.transmit_dynamic_success);
                        toast.setView(view);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        ToastUtil.showToastFor(toast,1000);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or HTTP failure from Volley queues the post as unsent, the same as
                    // a header error.
                    saveDraftDynamic();
                }
            }) {
                @Override
                public byte[] getBody() {
                    // Always sends the text, pictures, current user, clientUuid and source fields.
                    // Book fields are added only for bookContentType 1 and zone fields only for 2;
                    // any other type sends neither group.
                    HashMap<String, Object> dynamicParams = new HashMap<>();
                    dynamicParams.put("contentWord", sourceDynamic.getContentWord());
                    if (sourceDynamic.getBookContentType() == 1) {//书籍内容
                        dynamicParams.put("contentBookId", sourceDynamic.getContentBookId());
                        dynamicParams.put("contentBookLogo", sourceDynamic.getContentBookLogo());
                        dynamicParams.put("contentBookName", sourceDynamic.getContentBookName());
                        dynamicParams.put("contentBookStarlevel", sourceDynamic.getContentBookStarlevel());
                    } else if (sourceDynamic.getBookContentType() == 2) { //专区信息内容
                        dynamicParams.put("contentZoneId", sourceDynamic.getContentZoneId());
                        dynamicParams.put("contentZoneName", sourceDynamic.getContentZoneName());
                        dynamicParams.put("contentZoneCover", sourceDynamic.getContentZoneCover());
                    }
                    dynamicParams.put("contentPic", sourceDynamic.getContentPic());
                    dynamicParams.put("userId", user.getUserID());
                    dynamicParams.put("userName", user.getName());
                    dynamicParams.put("userLogo", user.getImagePath());
                    dynamicParams.put("clientUuid", sourceDynamic.getClientUuid());
                    dynamicParams.put("bookContentType", sourceDynamic.getBookContentType());
                    dynamicParams.put("srcId", sourceDynamic.getSrcId());
                    dynamicParams.put("srcUserId", sourceDynamic.getSrcUserId());
                    dynamicParams.put("srcUserName", sourceDynamic.getSrcUserName());
                    dynamicParams.put("retransmissionWord", sourceDynamic.getRetransmissionWord());
                    // encodeBody, from the EncodedJsonRequest base, turns the map into the request
                    // bytes.
                    return encodeBody(dynamicParams);
                }
            };
            // Queued without waiting. submitDynamic finishes the activity right after this call,
            // and the listeners report only through toasts, the bus and files.
            RequestQueueManager.getInstance().addRequest(encodedJsonRequest);
        }
    }

    /**
     * 通过事件总线发送动态
     */
    private void postDynamicEvent(Dynamic dynamic, int type) {
        AppBus mAppBus = AppBus.getInstance();
        OttoEvent event = new OttoEvent();
        event.setDynamic(dynamic);
        event.setType(type);
        mAppBus.post(event);
    }

    /**
     * Replaces imagePathList with the non-empty parts of a comma list. For example, "a,,b" gives
     * [a, b]. For null or empty input the list is not cleared and keeps its earlier entries.
     */
    private void parseImagePaths(String path) {
        if (!TextUtils.isEmpty(path)) {
            String[] paths = path.split(",");
            imagePathList.clear();
            for (int i = 0; i < paths.length; i++) {
                if (!TextUtils.isEmpty(paths[i])) {
                    imagePathList.add(paths[i]);
                }
            }
        }
    }

    /**
     * Reads the queue file, appends the post and rewrites the whole file through
     * saveUnuploadedList. If the file fails to parse partway, the entries read before the error
     * are kept and the rest are dropped from the rewrite.
     */
    private void saveUnuploadedDynamic(Dynamic dynamic) {
        unuploadedList.clear();
        String content = FileUtils.readFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE);
        try {
            if (!TextUtils.isEmpty(content)) {
                JSONObject rootJsonObject = new JSONObject(content);
                JSONArray dataJsonArray = rootJsonObject.getJSONArray("list");
                for (int i = 0; i < dataJsonArray.length(); i++) {
                    Dynamic dynamicItem = JsonModelParser.parseDynamic(dataJsonArray.getJSONObject(i));
                    unuploadedList.add(dynamicItem);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Appended last, so the queue keeps posts in the order they failed.
        unuploadedList.add(dynamic);
        saveUnuploadedList();
    }

    /**
     * The file name is formatted with userId, so each user has a separate local list.
     */
    private void saveLocalDynamic(Dynamic dynamic, int userId) {
        String content = FileUtils.readFile(String.format(MXRConstant.DYNAMIC_LOCAL_DATA_FILE, userId));

        try {
            // An empty or non-JSON file throws JSONException here; the catch then stores the post
            // as the only new entry.
            JSONObject rootJsonObject = new JSONObject(content);
            JSONArray dataJsonArray = rootJsonObject.optJSONArray("list");
            if (null != dataJsonArray && dataJsonArray.length() > 0) {
                for (int i = 0; i < dataJsonArray.length(); i++) {
                    Dynamic dynamicItem = JsonModelParser.parseDynamic(dataJsonArray.optJSONObject(i));
                    localDynamics.add(dynamicItem);
                }
                // Put at the head after the old entries are loaded, so the list runs newest first.
                localDynamics.addFirst(dynamic);
            } else {
                localDynamics.add(dynamic);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            localDynamics.add(dynamic);
        }
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray array = new JSONArray();
            for (int i = 0; i < localDynamics.size(); i++) {
                // Each entry's toString is parsed back as a JSON object to build the array.
                array.put(new JSONObject(localDynamics.get(i).toString()));
            }
            jsonObject.put("list", array);
            FileUtils.writeFile(String.format(MXRConstant.DYNAMIC_LOCAL_DATA_FILE, userId), jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 界面初始化所需要的数据
     */
    private void readIntent() {
        intent = getIntent();
        // The mode codes are 100 for forwarding and 101 for publishing; any other value, including
        // the -1 default, matches neither.
        mode = intent.getIntExtra("transmit_or_publish_code", -1);
        fromWhere = intent.getStringExtra("from_where");
        if (intent.getStringExtra("method") != null) {
            fromMethod = intent.getStringExtra("method");
        }

    }

    /**
     * 添加监听器
     */
    private void bindListeners() {
        // The grid's touch listener hides the keyboard whenever the photo area is touched.
        publishButton.setOnClickListener(this);
        addTopicButton.setOnClickListener(this);
        noBookLayout.setOnClickListener(this);
        hasBooksLayout.setOnClickListener(this);
        photoGrid.setOnTouchListener(this);
        inputEdit.addTextChangedListener(new WordCountWatcher());
        // The delete-topic callback is set but does nothing.
        inputEdit.setMyTextChangeListener(new MyEditText.TextChangeListener() {
            @Override
            public void onDeleteTopic(boolean changed) {

            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before finish so it does not stay over the previous
                // screen.
                hideKeyboard();
                // Cached image copies are kept once a submit was attempted, since the upload may
                // still read them.
                if (!submitted){
                    deleteSelectedImages();
                }

                finish();
            }
        });
    }

    /**
     * 界面需要的数据的初始化
     */
    private void initData() {
        // clientUuid is the user id followed by the random UUID's 32 hex digits in upper case with
        // the hyphens removed. For example, user 42 gives "42" plus 32 characters. findLoginUser
        // must return a user, or this line throws.
        UUID uuid = UUID.randomUUID();
        user = DatabaseHelper.getInstance(this).findLoginUser();
        clientUuid = user.getUserID() + uuid.toString().replace("-", "").toUpperCase();
        selectedPaths = new ArrayList<>();
        localDynamics = new LinkedList<>();
        selectedImages = new ArrayList<>();
        unuploadedList = new ArrayList<>();
        imagePathList = new ArrayList<>();
        topicBuilder = new StringBuilder();
        // A share from a book: forces publish mode and marks a book as chosen, so the publish
        // check in onClick passes without picking one.
        if (!TextUtils.isEmpty(fromWhere) && "from_share".equals(fromWhere)) {
            mode = 101;
            bookSelected = true;
            String imagePath = intent.getStringExtra("imagePath");
            // Only a local image is attached; an http address is dropped, since only files can be
            // copied to the cache.
            if (!TextUtils.isEmpty(imagePath) && imagePath.startsWith("http")) {
                imagePath = "";
            }
            // The intent must carry a StoreBook here; its share type is read at once.
            storeBook = (StoreBook) intent.getSerializableExtra("StoreBook");
            shareType=storeBook.getSdkShareType();
            book = new Book();
            book.setGUID(storeBook.getGUID());
            book.setBookName(storeBook.getBookName());
            book.setBookIconRealPath(storeBook.getBookIconRealPath());
            book.setStar(storeBook.getStars());
            book.setQaId(storeBook.getQaId());
            String shareText = getString(R.string.canbaby_share);
            // The book description is kept as starting text only when it equals the canbaby_share
            // string; otherwise the input starts empty.
            if (shareText.equals(storeBook.getBookDesc())) {
                inputEdit.setText(storeBook.getBookDesc());
            } else {
                inputEdit.setText("");
            }
            noBookLayout.setVisibility(View.GONE);
            hasBooksLayout.setVisibility(View.VISIBLE);
            bookTitle.setText(book.getBookName());

            if (!TextUtils.isEmpty(book.getBookIconRealPath())) {
                Picasso.with(this).load(book.getBookIconRealPath()).placeholder(DefaultCoverHolder.getInstance(this).getDefaultCover()).error(DefaultCoverHolder.getInstance(this).getDefaultCover()).transform(new SquareCropTransformation()).into(bookImage);
            } else {
                bookImage.setImageDrawable(DefaultCoverHolder.getInstance(this).getDefaultCover());
            }

            // A star value of 0 is shown as the full 5; otherwise the value is halved, so 8 shows
            // as 4. submitDynamic sends 10 in the 0 case, which matches.
            if (book.getStar() == 0) {
                starView.setGrade(this, 5);
            } else {
                starView.setGrade(this, book.getStar() / 2);
            }
            if (!TextUtils.isEmpty(imagePath)) {
                selectedPaths.add(imagePath);
                selectedImages.add(imagePath);
                // Copies the image into the cache folder for clientUuid. joinImagePaths later
                // builds the same cache path from the original path.
                DynamicImageUploader.copyImagesToCache(selectedPaths, clientUuid);
            }
            if (photoAdapter != null) {
                photoAdapter.notifyDataSetChanged();
            } else {
                photoAdapter = new ImageGridAdapter(selectedImages, this);
                if (photoGrid != null) {
                    photoGrid.setAdapter(photoAdapter);
                }
            }
        }
        // Forwarding hides the book area and the photo grid, since a forward carries only words.
        if (mode == 100) {
            toolbar.setTitle(R.string.str_transmit_title);
            middleContent.setVisibility(View.GONE);
            photoGrid.setVisibility(View.GONE);
            sourceDynamic = intent.getParcelableExtra("dynamic");
            if (null != sourceDynamic) {
                StringBuilder builder = new StringBuilder();
                if (sourceDynamic.getAction() == 1) {
                    sourceDynamic.setContentWord(sourceDynamic.getContentWord());
                }
                // Forwarding a forward prefills "//", the previous user's name, a fixed phrase and
                // that user's added words, so the chain of comments stays in the text. The counter
                // is updated for this text.
                if (sourceDynamic.getAction() == 2) {
                    builder.append("//").append(sourceDynamic.getUserName()).append(getString(R.string.str_start_transmit));
                    inputEdit.setContentText(builder.toString() + sourceDynamic.getRetransmissionWord());
                    wordCount = inputEdit.getText().length();
                    if (140 - wordCount < 0) {
                        wordCountText.setTextColor(Color.RED);
                    } else {
                        wordCountText.setTextColor(AppUtils.getResources().getColor(R.color.edit_hint_color));
                    }
                    wordCountText.setText(140 - wordCount + "");
                }
                // Operate type 2 marks a forward, and submitDynamic reads this object later. Type
                // 1 is set on new posts.
                sourceDynamic.setOperateType(2);
            }
        } else if (mode == 101) {
            toolbar.setTitle(R.string.str_publish);
            photoGrid.setVisibility(View.VISIBLE);
            // A topic passed in is written into the input with the cursor at the end, and the
            // counter is updated.
            Topic intentTopic = (Topic) intent.getSerializableExtra("topic");
            if (null != intentTopic) {
                inputEdit.setTopicText(intentTopic.getName());
                inputEdit.setSelection(inputEdit.getText().length());
                wordCount = inputEdit.getText().length();
                wordCountText.setText(140 - wordCount + "");
            }
        }
        // Replaces any adapter made in the share branch with a new one over the same
        // selectedImages list.
        photoAdapter = new ImageGridAdapter(selectedImages, this);

        photoGrid.setAdapter(photoAdapter);
        // A transparent selector hides the grid's default press highlight.
        photoGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * findviews
     */
    private void findViews() {
        // The progress bar appears only during the delayed auto-submit in prefillShareText.
        progressBar = (MaterialProgressBar) findViewById(R.id.dynamic_text);
        photoGrid = (GridView) findViewById(R.id.gv_photo);
        publishButton = (TextView) findViewById(R.id.tv_publish);
        inputEdit = (MyEditText) findViewById(R.id.et_dynamic_input);
        inputEdit.setNeedJump(true);
        noBookLayout = (RelativeLayout) findViewById(R.id.rl_no_book);
        hasBooksLayout = (RelativeLayout) findViewById(R.id.rl_has_books);
        bookImage = (RoundedImageView) findViewById(R.id.iv_book_image);
        bookTitle = (TextView) findViewById(R.id.tv_book_title);
        addTopicButton = (ImageView) findViewById(R.id.iv_add_topic);
        starView = (StarView) findViewById(R.id.star_five);
        middleContent = (FrameLayout) findViewById(R.id.fl_middle_content);
        wordCountText = (TextView) findViewById(R.id.tv_number);
    }

    /**
     * 提交转发或者发布
     */
    private void submitDynamic() {
        // The same Dynamic object is used for the upload, the result intent and the bus event, so
        // later changes to it show up in all three.
        resultIntent = new Intent();
        if (mode == 101) {
            publishDynamic = new Dynamic();
            publishDynamic.setClientUuid(clientUuid);
            publishDynamic.setUserId(user.getUserID());
            publishDynamic.setUserName(user.getName());
            publishDynamic.setUserLogo(user.getImagePath());
            publishDynamic.setContentWord(inputEdit.getText().toString().trim());
            publishDynamic.setContentBookId(book.getGUID());
            publishDynamic.setContentBookName(book.getBookName());
            publishDynamic.setContentBookLogo(book.getBookIconRealPath());
            publishDynamic.setQaId(book.getQaId());
            // A star level of 0 is sent as 10, the value that the star display shows as a full 5.
            if (book.getStar() == 0) {
                publishDynamic.setContentBookStarlevel(10);
            } else {
                publishDynamic.setContentBookStarlevel((int) book.getStar());
            }
            publishDynamic.setCreateTime(System.currentTimeMillis());
            publishDynamic.setOperateType(1);
            // With exactly one image, the full file is decoded to classify it: "H" when wider, "V"
            // when taller, "S" when square. With zero or several images the type is empty.
            if (selectedImages.size() == 1) {
                Bitmap bitmap = BitmapFactory.decodeFile(selectedImages.get(0));
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    publishDynamic.setContentPicType("H");
                } else if (bitmap.getWidth() < bitmap.getHeight()) {
                    publishDynamic.setContentPicType("V");
                } else if (bitmap.getWidth() == bitmap.getHeight()) {
                    publishDynamic.setContentPicType("S");
                }
            } else {
                publishDynamic.setContentPicType("");
            }
            // The adapter's paths are turned into cache paths so the post points at the copies
            // under clientUuid.
            List<String> paths = photoAdapter.getPaths();
            if (paths.size() > 0) {
                contentPicPaths  = joinImagePaths(paths);//合拼返回相对路径
            }
            if (!TextUtils.isEmpty(contentPicPaths)) {

                publishDynamic.setContentPic(contentPicPaths);
            } else {
                publishDynamic.setContentPic("");
            }

            publishDynamic.setAction(1);


            DynamicImageUploader uploader = new DynamicImageUploader(new DynamicImageUploader.PublishCallback() {
                @Override
                public void onPublished(boolean success, Dynamic dynamic) {
                    if (success) {
                        Message msg = new Message();
                        msg.obj = dynamic;
                        msg.what = 103;
                        msg.arg1 = 2;
                        if (!TextUtils.isEmpty(fromWhere) && "from_share".equals(fromWhere))
                        {saveLocalDynamic(dynamic, dynamic.getUserId());
                            msg.arg1 = 1;
                        }
                        messageHandler.handleMessage(msg);
                    } else {
                        // On failure, the built post is marked unsent and queued. For a share, the
                        // callback's dynamic is saved to the local file under the built post's
                        // user id.
                        publishDynamic.setNotUpLoad(true);
                        Message msg = new Message();
                        msg.what = 104;
                        saveUnuploadedDynamic(publishDynamic);
                        msg.arg1 = 2;
                        if (!TextUtils.isEmpty(fromWhere) && "from_share".equals(fromWhere))
                        {saveLocalDynamic(dynamic, publishDynamic.getUserId());
                            msg.arg1 = 1;
                        }
                        messageHandler.handleMessage(msg);
                    }
                }
            });
            // The upload runs asynchronously; the lines below mark the post unsent, post it on the
            // bus with type 1 and finish without waiting for the callback.
            uploader.submitDynamic(publishDynamic);
            publishDynamic.setNotUpLoad(true);
            resultIntent.putExtra("dynamic", publishDynamic);
            postDynamicEvent(publishDynamic, 1);
            // From the message center, the topic from the intent decides where to go next. If the
            // text's hashtags leave out that topic, the first hashtag's page opens with
            // isTopicChanged true. If they include it, that topic's page opens with false. With no
            // hashtags, nothing opens. The intent must carry a topic here.
            if (!TextUtils.isEmpty(fromWhere) && "from_message_center".equals(fromWhere)) {
                Topic topic = (Topic) intent.getSerializableExtra("topic");
                Intent intent = new Intent(this, TopicPageActivity.class);
                intent.putExtra("from_where", "from_message_center");
                intent.putExtra("dynamic", publishDynamic);
                intent.putExtra("topicName", topic.getName());
                List<String> hashTags = AppUtil.getInstance().extractHashtags(publishDynamic.getContentWord());
                if (!hashTags.contains(topic.getName()) && hashTags.size() > 0) {
                    intent.putExtra("isTopicChanged", true);
                    intent.putExtra("topicName", hashTags.get(0));
                    startActivity(intent);
                } else if (hashTags.contains(topic.getName()) && hashTags.size() > 0) {
                    intent.putExtra("topicName", topic.getName());
                    intent.putExtra("isTopicChanged", false);
                    startActivity(intent);
                }
            }

        } else if (mode == 100) {
            if (null == sourceDynamic) {
                sourceDynamic = new Dynamic();
            }
            // Forwarding an original post (action 1) makes it the source: srcId becomes its id and
            // its author becomes the source user. Forwarding a forward (action 2) keeps the
            // existing source fields, so a chain of forwards still points at the first post.
            if (sourceDynamic.getAction() == 1) {
                sourceDynamic.setSrcId(sourceDynamic.getDynamicId());
            } else if (sourceDynamic.getAction() == 2) {
                sourceDynamic.setSrcId(sourceDynamic.getSrcId());
            }
            if (sourceDynamic.getAction() == 1) {
                sourceDynamic.setSrcUserId(sourceDynamic.getUserId());
                sourceDynamic.setSrcUserName(sourceDynamic.getUserName());
            } else if (sourceDynamic.getAction() == 2) {
                sourceDynamic.setSrcUserId(sourceDynamic.getSrcUserId());
                sourceDynamic.setSrcUserName(sourceDynamic.getSrcUserName());
            }
            // The copy becomes a new post by the current user: new clientUuid, action 2, current
            // time, and all counters, the id and the source status reset to zero.
            sourceDynamic.setClientUuid(clientUuid);
            sourceDynamic.setAction(2);
            sourceDynamic.setCreateTime(System.currentTimeMillis());
            sourceDynamic.setUserName(user.getName());
            sourceDynamic.setUserLogo(user.getImagePath());
            sourceDynamic.setUserId(user.getUserID());
            if (book != null) {
                sourceDynamic.setQaId(book.getQaId());
            }
            sourceDynamic.setHasPraised(false);
            sourceDynamic.setPraiseNum(0);
            sourceDynamic.setOrderNum(0);
            sourceDynamic.setDynamicId(0);
            sourceDynamic.setCommentNum(0);
            sourceDynamic.setSrcStatus(0);
            sourceDynamic.setRetransmissionNum(0);
            if (!TextUtils.isEmpty(inputEdit.getText().toString().trim())) {
                sourceDynamic.setRetransmissionWord(inputEdit.getText().toString().trim());
            } else {
                sourceDynamic.setRetransmissionWord("");
            }
            // Sent before marking it unsent and posting the bus event, so the request's body is
            // built from the same object.
            forwardDynamic(sourceDynamic);
            sourceDynamic.setNotUpLoad(true);
            resultIntent.putExtra("dynamic", sourceDynamic);
            postDynamicEvent(sourceDynamic, 2);
        }
        // Every path ends the activity right after starting the send; results arrive through
        // toasts, the bus and files.
        finish();
    }

    /**
     * Request code 106; onActivityResult accepts the answer only with result code 107.
     */
    private void openTopicSearch() {
        Intent intent = new Intent(this, TopicSearchActivity.class);
        intent.putExtra("tag", "topic_search_type");
        startActivityForResult(intent, 106);
    }

    /**
     * Request code 104; onActivityResult accepts the chosen book only with result code 105.
     * openBookPicker starts the same search with the same code.
     */
    private void openBookSearch() {
        Intent intent = new Intent(this, BookSearchActivity.class);
        startActivityForResult(intent, 104);
    }

    private void openBookPicker() {
        Intent intent = new Intent(this, BookSearchActivity.class);
        startActivityForResult(intent, 104);
    }

    /**
     * Allows up to nine images in multi mode and marks the current selectedImages as chosen. The
     * result comes back under request code 2.
     */
    public void openImageSelector() {
        ArrayList<String> selImages = new ArrayList<>();
        me.nereo.multi_image_selector.MultiImageSelector.create()
                .showImage(true)
                .showPreview(true)
                .count(9)
                .multi()
                .selected(selectedImages)
                .origin(selImages)
                .start(PublishDynamicActivity.this, 2);
    }

    /**
     * Writes the buffer as {"list": [...]}. If an entry fails to convert, the error is logged and
     * the entries built so far are still written.
     */
    private void saveUnuploadedList() {
        JSONObject jsonObject = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < unuploadedList.size(); i++) {
                array.put(new JSONObject(unuploadedList.get(i).toString()));
            }
            jsonObject.put("list", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FileUtils.writeFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE, jsonObject.toString());
    }

    /**
     * Used on forward failures; the forwarded post is marked unsent and added to the queue file.
     */
    private void saveDraftDynamic() {
        sourceDynamic.setNotUpLoad(true);
        saveUnuploadedDynamic(sourceDynamic);
    }

    /**
     * 删除缓存的图片及其所在目录
     */
    private void deleteSelectedImages() {
        // Removes the cached copy of each selected image, then the folder of the first one.
        // File.delete removes a folder only when it is empty. Nothing happens when no image
        // was selected.
        if (selectedPaths.size() > 0) {
            // The cache paths are rebuilt from the original paths, as joinImagePaths does when
            // publishing. With no selected images, the earlier contentPicPaths value is used.
            contentPicPaths = joinImagePaths(selectedPaths);
        }
        parseImagePaths(contentPicPaths);
        if (imagePathList.size() > 0) {
            String first = imagePathList.get(0);
            File file = new File(first);
            File dir = file.getParentFile();//父目录
            for (int i = 0; i < imagePathList.size(); i++) {
                new File(imagePathList.get(i)).delete();
            }
            dir.delete();
        }
    }

    /**
     * 隐藏软键盘
     */
    private void hideKeyboard() {
        // The input method service is fetched once and kept in the field; onTouch shares it.
        if (null == inputMethodManager) {
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        }
        inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
    }

    private void prefillShareText() {
        // Runs only for an exam share: a book with a non-zero qaId and a method from the intent.
        // Input is locked and the keyboard hidden, so the prefilled text is what gets sent.
        if (book != null && book.getQaId() != 0 && fromMethod != null) {
            inputEdit.setFocusable(false);
            hideKeyboard();
            progressBar.setVisibility(View.VISIBLE);
            if (fromMethod.equals("exam")){
                inputEdit.setText(getString(R.string.exam_dynamic));
            }else if ((fromMethod.equals("worng"))){
                inputEdit.setText(getString(R.string.worng_share));
            }else if (fromMethod.equals("pass")){
                // The stored accuracy decides the text. Above 60, for example 75, the text is
                // formatted with "75%"; 60 or less uses the second text with no number.
                int result = PreferenceUtil.getInt(this,"exam_accuract");
                if (result>60){
                    inputEdit.setText(getString(R.string.pass_share_text,result+"%"));
                }else {
                    inputEdit.setText(getString(R.string.pass_share_text_two));
                }


            }
            // After 2000 ms, the same checks as the publish button run and the post is submitted.
            // If the method matched none of the three, the text is not set and the checks run on
            // the current input.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //统计发送动态
                    EventTracker.getInstance(PublishDynamicActivity.this).trackDreamCirclePublishClick();
                    submitted = true;
                    if (TextUtils.isEmpty(inputEdit.getText().toString().trim()) && mode != 100 && !"from_share".equals(fromWhere)) {
                        Toast.makeText(PublishDynamicActivity.this, R.string.str_error_input_empty, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (inputEdit.getText().toString().trim().length() > 140) {
                        Toast.makeText(PublishDynamicActivity.this, R.string.beyond_word, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (mode == 100) { //转发

                        submitDynamic(); //发布


                    } else if (mode == 101) {

                        if (!bookSelected) {
                            noBookLayout.setBackgroundDrawable(PublishDynamicActivity.this.getResources().getDrawable(R.drawable.frame_red_line));
                        } else {
                            submitDynamic();//发布
                        }
                    }

                }
            }, 2000);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picked images replace the previous selection and are copied into the cache under
        // clientUuid. The adapter is refreshed because it shows the same selectedImages list.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            List<String> selected = data.getStringArrayListExtra("select_result");
            selectedPaths.clear();
            selectedImages.clear();
            if (selectedPaths.size() < 9) {
                if (selected != null && selected.size() > 0) {
                    selectedPaths.addAll(selected);
                    selectedImages.addAll(selected);
                }
                DynamicImageUploader.copyImagesToCache(selectedPaths, clientUuid);
            }

            if (photoAdapter != null) {
                photoAdapter.notifyDataSetChanged();
            } else {
                photoAdapter = new ImageGridAdapter(selectedImages, this);
                if (photoGrid != null) {
                    photoGrid.setAdapter(photoAdapter);
                }
            }

        } else if (requestCode == 104 && resultCode == 105) {
            // bookSelected is set before the null check, so a result without a book still counts
            // as chosen.
            bookSelected = true;
            book = (Book) data.getSerializableExtra("book");
            if (null == book) {
                return;
            }
            noBookLayout.setVisibility(View.GONE);
            hasBooksLayout.setVisibility(View.VISIBLE);
            bookTitle.setText(book.getBookName());
            if (!TextUtils.isEmpty(book.getBookIconRealPath())) {
                // Covers starting with "http" load from the network; any other path loads as a
                // local file. Both are square-cropped, with the default cover as placeholder.
                if (book.getBookIconRealPath().startsWith("http")) {
                    Picasso.with(PublishDynamicActivity.this).load(book.getBookIconRealPath()).placeholder(DefaultCoverHolder.getInstance(PublishDynamicActivity.this).getDefaultCover()).error(DefaultCoverHolder.getInstance(PublishDynamicActivity.this).getDefaultCover()).transform(new SquareCropTransformation()).into(bookImage);
                } else {
                    Picasso.with(PublishDynamicActivity.this).load(new File(book.getBookIconRealPath())).placeholder(DefaultCoverHolder.getInstance(PublishDynamicActivity.this).getDefaultCover()).error(DefaultCoverHolder.getInstance(PublishDynamicActivity.this).getDefaultCover()).transform(new SquareCropTransformation()).into(bookImage);
                }
            } else {
                bookImage.setImageDrawable(DefaultCoverHolder.getInstance(PublishDynamicActivity.this).getDefaultCover());
            }
            if (book.getStar() == 0) {
                starView.setGrade(PublishDynamicActivity.this, 5);
            } else {
                starView.setGrade(PublishDynamicActivity.this, book.getStar() / 2);
            }

        } else if (requestCode == 106 && resultCode == 107) {
            // Flags the input before the text is replaced below.
            inputEdit.setIsTopicBack(true);
            Topic selTopic = (Topic) data.getSerializableExtra("topic");
            if (null == selTopic) {
                return;
            }
            int position = 0;
            topicBuilder.delete(0, topicBuilder.length());
            topicBuilder.append(inputEdit.getText().toString());
            // For example, text "hello" with the cursor at 5 and a topic name of 6 characters: the
            // name is inserted at 5 and the cursor moves to 11. In append mode the first character
            // is dropped, so the cursor moves by one less.
            if (topicInsertMode == 1) {
                topicBuilder.insert(inputEdit.getSelectionEnd(), selTopic.getName().substring(0, selTopic.getName().length()));
                position = inputEdit.getSelectionEnd() + selTopic.getName().length();
            } else if (topicInsertMode == 0) {
                topicBuilder.append(selTopic.getName().substring(1, selTopic.getName().length()));
                position = inputEdit.getSelectionEnd() + selTopic.getName().length() - 1;
            }
            inputEdit.addTopic(selTopic);
            // Replacing the text fires WordCountWatcher, which recolors the topic that was just
            // inserted.
            inputEdit.setText(topicBuilder);
            inputEdit.setSelection(position);

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Cached images are deleted after the superclass handles back, and only when no submit was
        // attempted.
        super.onBackPressed();
        if (!submitted) {
            deleteSelectedImages();
        }

    }

    @Override
    public void onClick(View v) {

        // Taps within 800 ms of the last accepted tap are ignored. For example, a second tap 500
        // ms after the first does nothing, and lastClickTime is not updated by it.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        if (v != null) {
            switch (v.getId()) {
                case R.id.tv_publish:
                    //统计发送动态
                    EventTracker.getInstance(this).trackDreamCirclePublishClick();

                    hideKeyboard();
                    // Set before validation, so even a rejected attempt keeps the cached images
                    // when the user leaves.
                    submitted = true;
                    // Empty text is rejected only when publishing a non-share. More than 140
                    // characters after trimming is always rejected. Publishing also needs a book;
                    // without one, the no-book row gets a red frame.
                    if (TextUtils.isEmpty(inputEdit.getText().toString().trim()) && mode != 100 && !"from_share".equals(fromWhere)) {
                        Toast.makeText(this, R.string.str_error_input_empty, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (inputEdit.getText().toString().trim().length() > 140) {
                        Toast.makeText(this, R.string.beyond_word, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (mode == 100) { //转发

                        submitDynamic(); //发布


                    } else if (mode == 101) {

                        if (!bookSelected) {
                            noBookLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.frame_red_line));
                        } else {
                            submitDynamic();//发布
                        }

                    }
                    break;

                case R.id.rl_no_book:
                    openBookPicker();
                    break;

                case R.id.rl_has_books:
                    openBookSearch();
                    break;

                case R.id.iv_add_topic: //添加话题
                    // Topics picked from this button go in at the cursor.
                    topicInsertMode = 1;
                    openTopicSearch();
                    break;
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window resizes for the keyboard so the input stays visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_publish_dynamic_layout);
        // The order matters: initData reads the intent fields from readIntent and writes into the
        // views from findViews, and prefillShareText needs the book set by initData.
        readIntent();
        findViews();
        initData();
        bindListeners();
        // Alpha 0 leaves colorPrimary unchanged when dimColor runs.
        tintStatusBar(this, getResources().getColor(R.color.colorPrimary), 0);
        prefillShareText();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * 设置状态栏颜色
     *
     * @param activity
     * @param color    状态栏颜色
     * @param alpha    颜色加深程度
     */
    public void tintStatusBar(Activity activity, int color, int alpha) {
        // On Lollipop and later the window draws its own status bar background in the dimmed
        // color; on older versions nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(dimColor(color, alpha));

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (null == inputMethodManager) {
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        }
        // The result of hiding the keyboard is returned as the touch-consumed flag, so it decides
        // whether the grid also handles the touch.
        return inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
    }

    /**
     * Keeps the remaining-character counter and the topic coloring in step with the input on every
     * edit.
     */
    class WordCountWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {



        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The counter uses the untrimmed length, while the publish checks use the trimmed
            // text. For example, 150 characters show -10 in red and the publish button stops
            // responding.
            wordCount = s.length();
            if (140 - wordCount < 0) {
                wordCountText.setTextColor(Color.RED);
                publishButton.setTextColor(getResources().getColor(R.color.white_7));
                publishButton.setClickable(false);
            } else {
                wordCountText.setTextColor(AppUtils.getResources().getColor(R.color.edit_hint_color));
                publishButton.setTextColor(getResources().getColor(R.color.white_100));
                publishButton.setClickable(true);


            }
            wordCountText.setText(140 - wordCount + "");

            // 关联话题变色
            try {
                String inputStr = s.toString();
                SpannableString inputSp = new SpannableString(inputStr);
                List<int[]> topicList = new ArrayList<>();

                // findTopics returns inclusive start and end pairs, so one is added to the end for
                // the span. The whole text is painted black first, then each topic in topicColor.
                topicList.addAll(inputEdit.findTopics(s.toString()));
                inputSp.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                for (int i = 0; i < topicList.size(); i++) {
                    inputSp.setSpan(new ForegroundColorSpan(topicColor), topicList.get(i)[0], topicList.get(i)[1] + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // The watcher removes itself before setText, since setText would call it again
                // without end. The cursor goes back to the end of the inserted text, start +
                // count.
                inputEdit.removeTextChangedListener(this);
                inputEdit.setText(inputSp);
                inputEdit.setSelection(start + count);
                inputEdit.addTextChangedListener(this);
            } catch (Exception e) {

            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

}
