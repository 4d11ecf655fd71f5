/*
 * Shows one private-letter thread: it loads the thread's messages from the server page by page,
 * sends text replies and images, and offers copy, delete, save and scan actions on a long-pressed
 * item. Each page request carries encrypted parameters, and its decrypted body is parsed into
 * LetterContent items. Older pages are inserted at the front of letterContents on pull-to-refresh,
 * and new sends are appended at the end. Image sends go through the shared ImageUploader and
 * LetterManager's pending map. Upload callbacks find their item through contentMap. After each
 * change the list is set as the activity result, or posted on SimpleBus when the activity is
 * destroyed without finish().
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.LetterAdapter2;
import com.syviria.dreambook.bus.LetterManager;
import com.syviria.dreambook.bus.SimpleBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BaseReplyContent;
import com.syviria.dreambook.model.BookReplyContent;
import com.syviria.dreambook.model.ImageReplyContent;
import com.syviria.dreambook.model.LetterContent;
import com.syviria.dreambook.model.MessageInfo;
import com.syviria.dreambook.model.MutableMediaReplyContent;
import com.syviria.dreambook.model.MyLink;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.model.SingleMediaReplyContent;
import com.syviria.dreambook.model.TextReplyContent;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.cache.ImageUploader;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.view.widget.MyPullToRefreshView;
import com.syviria.dreambook.view.widget.RecyclerViewImplementsContextMenu;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * 推送信件详情页
 */
public class LetterPushContentActivity extends ToolbarActivity implements TextWatcher, View.OnClickListener, LetterManager.LetterCallback, ImageUploader.UploadListener, MyPullToRefreshView.RefreshListener {

    private MyPullToRefreshView refreshView;
    private LinearLayoutManager layoutManager;
    private RecyclerViewImplementsContextMenu recyclerView;
    /**
     * Static, so the value read from the launching Intent in onCreate is shared by every instance
     * of this activity.
     */
    private static int shareType = 0;
    private Button imageReplyButton;
    private TextView replyButton;
    private EditText inputEdit;
    /**
     * Backs the adapter. Older pages are inserted at index 0 and locally sent items are appended,
     * so the oldest item sits at position 0.
     */
    private List<LetterContent> letterContents;
    /**
     * The value "0" means the thread has no server id yet; onLetterImageUploaded replaces it with
     * the id carried by an uploaded item.
     */
    private String messageListId;
    private LetterAdapter2 adapter;

    private LetterContent selectedContent;
    private View deleteView;

    /**
     * Local codes used only by parseReplyContents; plain text uses 0 and an unknown type uses -1.
     * They must stay constant initializers because they are used as switch case labels.
     */
    private final int linkTextType = 1;
    private final int urlType = 2;
    private final int imageType = 3;
    private final int bookType = 4;
    private final int singleMediaType = 5;
    private final int mutableMediaType = 6;

    private int userId = 0;
    private String userIcon = null;
    private String nickname;
    private String replyType;
    private String titleName;
    /**
     * Starts at -1 and holds the server id returned for the most recent successful text reply.
     */
    private int messageContentId = -1;

    /**
     * Set by onCreateContextMenu for image items and read by the save and scan menu actions that
     * follow.
     */
    private String contextImageUrl = null;
    /**
     * Maps the upload key to its LetterContent so progress and complete callbacks can update the
     * right item. sendImageMessage and the first-page merge add entries, and complete removes them
     * on success.
     */
    private Map<String, LetterContent> contentMap;

    private int receiverId;
    private ImageUploader uploader;

    private int screenWidth;
    private int screenHeight;

    /**
     * pageNo starts at 1 and rises by one on each refresh that loads more. lastPageSize is the
     * item count of the last page received. Paging continues only while it equals pageSize.
     */
    private int pageNo = 1;
    private int pageSize = 5;
    private int lastPageSize;

    private String fileName;
    /**
     * Written from background download threads.
     */
    private Bitmap pendingBitmap;
    private File imageDir;
    /**
     * Time of the last accepted click, used by the 800 ms debounce in onClick.
     */
    private long lastClickTime = 0;
    /**
     * Keys of images sent from this screen; server items whose reply JSON contains one of them are
     * skipped, because the local item already shows that image.
     */
    private List<String> uuidKeys;

    private String imagePath;

    private RelativeLayout replyLayout;

    /**
     * List size before an older page was prepended. The scroll after that insert uses it.
     */
    private int newItemStart;

    private TextView borderLine;

    /**
     * Picasso loads each finished upload into this view.
     */
    private ImageView tempImageView;

    /**
     * Fixed in onCreate, so it stays true even after complete() clears imagePath; it decides
     * whether the image selector offers the camera.
     */
    private boolean hasImagePath = false;

    /**
     * Set in finish() so that onDestroy knows the result was already set and does not post the bus
     * event.
     */
    private boolean finishing = false;

    private void setMessageContentId(int messageContentId) {
        this.messageContentId = messageContentId;
    }

    /**
     * The action string picks the target: "deleteMessage" deletes the whole thread, and
     * "deleteItemMessage" deletes selectedContent as chosen by the last context menu. Any other
     * string makes the positive button do nothing. Cancel only dismisses the dialog.
     */
    private void showDeleteConfirm(final String action) {
        DialogFactory.buildDefaultDialog(this)
                .getBuilder()
                .content(R.string.ensure_delete)
                .positiveText(getResources().getString(R.string.confirm_message))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if ("deleteMessage".equals(action)) {
                            deleteAllMessages();
                        } else if ("deleteItemMessage".equals(action)) {
                            deleteMessageItem(selectedContent);
                        }
                    }
                })
                .negativeText(getResources().getString(R.string.cancel))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Maps each element of the array to a MessageInfo. Missing fields become empty strings, or a
     * star grade of 0, through the opt getters. An empty array yields an empty list.
     */
    private List<MessageInfo> parseMessageInfos(JSONArray info) {
        List<MessageInfo> infos = new ArrayList<>();
        for (int i = 0; i < info.length(); i++) {
            JSONObject dto = info.optJSONObject(i);
            infos.add(new MessageInfo(
                    dto.optString("messageContent"),
                    dto.optString("imagePosition"),
                    dto.optString("imageExplanation"),
                    dto.optInt("bookStarGrade", 0),
                    dto.optString("imageClickType"),
                    dto.optString("imageClickContent")
            ));
        }
        return infos;
    }

    private void deleteMessageItem(final LetterContent letterContent) {
        // The message id is encrypted and Base64-encoded into the URL path rather than sent in a
        // body.
        String url = URLS.PRIVATE_LETTER_CONTENT_DELETE + "/" + Base64.encode(CryptoUtil.encryptToBytes(String.valueOf(letterContent.getMessageID()), true));
        EncodedJsonRequest request = new EncodedJsonRequest(
                Request.Method.POST,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!ResponseHeaderParser.hasError(response)) {
                            // The loop keeps going after a removal, so every list item with the
                            // same message id is removed. The adapter, the toast and the result
                            // are refreshed for each match.
                            Iterator<LetterContent> iterator = letterContents.iterator();
                            while (iterator.hasNext()) {
                                LetterContent content = iterator.next();
                                if (content.getMessageID() == letterContent.getMessageID()) {
                                    iterator.remove();
                                    adapter.notifyDataSetChanged();
                                    Toast.makeText(LetterPushContentActivity.this, getResources().getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                                    //即时保存
                                    notifyResultChanged();
                                }
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logDebug("error");
                        Toast.makeText(LetterPushContentActivity.this, getResources().getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
                    }
                }
        );
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Empty text sends nothing. replyContent is captured by the callbacks, but getBody reads
     * messageListId, userId and replyType from the fields when Volley builds the body.
     */
    private void sendTextReply(final String replyContent) {
        if (!TextUtils.isEmpty(replyContent)) {
            String url = URLS.PRIVATE_LETTER_REPLY;
            EncodedJsonRequest request = new EncodedJsonRequest(
                    Request.Method.POST,
                    url,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (!ResponseHeaderParser.hasError(response)) {
                                // The reply body arrives encrypted under "Body". Decrypting it
                                // gives JSON that carries the new messageContentId.
                                String decrypt = CryptoUtil.decrypt(response.optString("Body"));
                                try {
                                    JSONObject object = new JSONObject(decrypt);
                                    int contentId = object.optInt("messageContentId");
                                    setMessageContentId(contentId);
                                    // The item shown is built from the replyContent that was
                                    // sent. The box is cleared only while it still holds that
                                    // text. The new item carries the server's message ID.
                                    if (replyType.equals("text")) {
                                        // The device clock supplies the shown reply time. Items
                                        // loaded from the server use their own "replyTime"
                                        // instead.
                                        String pattern = "yyyy-MM-dd HH:mm:ss";
                                        SimpleDateFormat format = new SimpleDateFormat(pattern);
                                        String now = format.format(new Date());
                                        List<BaseReplyContent> replyContents = new ArrayList<>();
                                        replyContents.add(new TextReplyContent("text", replyContent));
                                        // Progress 100 marks the item as finished. The false sits
                                        // where paged items pass userId != replierID.
                                        LetterContent sentContent = new LetterContent(messageListId, userId, nickname, replyContents, now, false, 100);
                                        sentContent.setMessageID(contentId);
                                        letterContents.add(sentContent);

                                        if (inputEdit.getText().toString().trim().equals(replyContent)) {
                                            inputEdit.setText("");
                                        }
                                        if (adapter == null) {
                                            adapter = new LetterAdapter2(LetterPushContentActivity.this, letterContents, screenWidth, screenHeight);
                                            recyclerView.setAdapter(adapter);
                                        } else {
                                            adapter.notifyDataSetChanged();
                                        }
                                        // Message 4 scrolls to the last item. Posting it lets the
                                        // adapter change settle first.
                                        handler.sendEmptyMessageDelayed(4, 0);
                                        notifyResultChanged();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.logDebug("error");
                            Logger.logVolleyError(error, URLS.COMMENT_REPLY_MESSAGE);
                        }
                    }
            ) {
                @Override
                public byte[] getBody() {
                    // The request body is built from a parameter map that encodeBody turns into
                    // bytes.
                    Map<String, Object> params = new HashMap<>();
                    params.put("messageListID", messageListId);
                    params.put("replierID", userId + "");
                    params.put("replyContent", replyContent);
                    params.put("replyContentType", replyType);
                    return encodeBody(params);
                }
            };
            RequestQueueManager.getInstance().addRequest(request);
        }
    }

    /**
     * Adds the list as an extra only when there is at least one item; otherwise the Intent is
     * empty. onDestroy sends it inside the bus event.
     */
    private Intent buildResultIntent() {
        Intent intent = new Intent();
        if (letterContents != null && letterContents.size() > 0) {
            intent.putExtra("mLetterContentList", (Serializable) letterContents);
        }
        return intent;
    }

    /**
     * Returns the text with link markup stripped. Example: "Hi
     * [LINK-S][TEXT-S]here[TEXT-E][TYPE-S]web[TYPE-E][LINK-E]!" splits into "Hi ", the link
     * segment and "!", and the link segment contributes only "here", giving "Hi here!". A link
     * segment with no closing TEXT marker contributes "" through the length check.
     */
    private String stripLinkTags(String str) {
        String[] split = str.split("\\[LINK-S\\]|\\[LINK-E\\]");
        List<MyLink> links = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < split.length; i++) {
            if (split[i].contains("[TEXT-S]")) {
                String text;
                String type;
                String function;
                String[] splits = split[i].split("\\[TEXT-S\\]|\\[TEXT-E\\]");
                // Splitting around TEXT-S and TEXT-E puts the link text at index 1. The same rule
                // holds for the TYPE and FUN splits below.
                if (splits.length >= 2) {
                    text = splits[1];
                } else {
                    text = "";
                }
                splits = split[i].split("\\[TYPE-S\\]|\\[TYPE-E\\]");
                if (splits.length >= 2) {
                    type = splits[1];
                } else {
                    type = "web";
                }
                splits = split[i].split("\\[FUN-S\\]|\\[FUN-E\\]");
                if (splits.length >= 2) {
                    function = splits[1];
                } else {
                    function = "";
                }
                links.add(new MyLink(text, type, function, sb.length()));
                sb.append(text);
            } else {
                sb.append(split[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Upload callback. On success the uploaded image is fetched into the hidden temp view, and the
     * item leaves contentMap so later progress calls ignore it. On failure only a toast appears,
     * and the entry stays in the map.
     */
    @Override
    public void complete(String uuidKey, boolean success) {
        LetterContent content = contentMap.get(uuidKey);
        if (success) {
            String imageUrl = URLS.LETTER_IMAGE_URL + uuidKey;
            Picasso.with(this).load(imageUrl).into(tempImageView);
            // Only share uploads show the centered custom toast. They also clear imagePath, so a
            // later first-page load or failed load does not send the shared image again.
            if (content != null && content.getIsShare()) {
                Toast toast = new Toast(this);
                View view = LayoutInflater.from(this)
                        .inflate(R.layout.toast_layout, null);
                toast.setView(view);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                imagePath = null;
            }
            contentMap.remove(uuidKey);
        } else {
            Toast.makeText(this, getResources().getString(R.string.send_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void progress(String uuidKey, double ratio) {
        LetterContent content = contentMap.get(uuidKey);
        if (content != null) {
            content.setProgress((int) (ratio * 100));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are found before initData, because initData may build the adapter and send an
        // image into them. Listeners are bound afterwards, and the uploader is started last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_letter_content_push_layout);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        uploader = LetterManager.getInstance().getUploader();
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
        userId = databaseHelper.findLoginUserId();
        nickname = databaseHelper.findLoginUserImgPath();
        userIcon = UserDeviceDao.getInstance().getDeviceId(this, String.valueOf(userId));
        Intent intent = getIntent();
        messageListId = intent.getStringExtra("MessageListID");
        titleName = intent.getStringExtra("mTitleName");
        imagePath = intent.getStringExtra("image_path");
        // Records whether the screen was opened with a shared image; imagePath itself can later be
        // cleared.
        hasImagePath = imagePath != null;
        receiverId = intent.getIntExtra("receiver_id", 0);
        shareType = intent.getIntExtra("shareType", 0);
        DisplayMetrics dm = new DisplayMetrics();
        // The screen size is only passed on to the adapter for layout.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        initViews();
        initData();
        bindListeners();
        uploader.start();
    }

    private void initViews() {
        refreshView = (MyPullToRefreshView) findViewById(R.id.ptrv_letter_content);
        refreshView.setScrollSensitive(25);
        recyclerView = (RecyclerViewImplementsContextMenu) findViewById(R.id.listview);
        recyclerView.setLayoutManager(layoutManager);
        // Registering the list lets a long press on an item build its menu in onCreateContextMenu.
        registerForContextMenu(recyclerView);
        replyButton = (Button) findViewById(R.id.btn_private_letter_reply);
        imageReplyButton = (Button) findViewById(R.id.btn_image_reply);
        inputEdit = (EditText) findViewById(R.id.et_sendmessage);
        deleteView = findViewById(R.id.tv_delete);
        tempImageView = (ImageView) findViewById(R.id.iv_temp);
        replyLayout = (RelativeLayout) findViewById(R.id.rl_reply);
        borderLine = (TextView) findViewById(R.id.tv_border_line);
    }

    /**
     * The file name is the last path segment of the URL. The download runs off the main thread and
     * hands the bitmap to saveBitmap with isSaved true, which writes it on a second thread.
     */
    private void savePicture(final String imageUrl) {
        String[] split = imageUrl.split("/");
        fileName = split[split.length - 1];
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The download uses the image URL with a fixed suffix added, not the bare URL.
                pendingBitmap = downloadBitmap(imageUrl + "-scale.w.800");
                saveBitmap(pendingBitmap, fileName, true);
            }
        }).start();
    }

    /**
     * Marks the thread read first, then creates the collections that every send and load relies
     * on. A thread id of "0" loads nothing; only a shared image, if present, is sent into a fresh
     * adapter. Any other id loads page 1.
     */
    private void initData() {
        updateUnreadCount();
        contentMap = new HashMap<>();
        uuidKeys = new ArrayList<>();
        letterContents = new ArrayList<>();
        if ("0".equals(messageListId)) {
            if (imagePath != null) {
                if (adapter == null) {
                    adapter = new LetterAdapter2(this, letterContents, screenWidth, screenHeight);
                    recyclerView.setAdapter(adapter);
                    handler.sendEmptyMessageDelayed(4, 0);
                }
                sendImageMessage(imagePath, true);
            }
        } else {
            loadMessages();
        }
    }

    /**
     * Same download as savePicture, but isSaved false stores the file under DiscriminateImages. It
     * then opens ScanActivity through handler message 5.
     */
    private void discriminatePicture(final String imageUrl) {
        String[] split = imageUrl.split("/");
        fileName = split[split.length - 1];
        new Thread(new Runnable() {
            @Override
            public void run() {
                pendingBitmap = downloadBitmap(imageUrl + "-scale.w.800");
                saveBitmap(pendingBitmap, fileName, false);
            }
        }).start();
    }

    /**
     * Returns null when the connection throws an IOException or the stream cannot be decoded;
     * saveBitmap then does nothing.
     */
    private Bitmap downloadBitmap(String imageUrl) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Registers this screen as the LetterManager callback. It also registers both this screen and
     * LetterManager as upload listeners, but onDestroy removes only this screen.
     */
    private void bindListeners() {
        deleteView.setOnClickListener(this);
        replyButton.setOnClickListener(this);
        imageReplyButton.setOnClickListener(this);
        inputEdit.addTextChangedListener(this);
        recyclerView.setOnCreateContextMenuListener(this);
        refreshView.setOnHeaderRefreshListener(this);
        LetterManager.getInstance().setCallback(this);
        uploader.addListener(this);
        uploader.addListener(LetterManager.getInstance());
    }

    private void setResultWithList() {
        Intent intent = new Intent();
        // An empty list gives RESULT_OK with no data; otherwise the list travels as a Serializable
        // extra.
        if (letterContents.size() == 0 || letterContents == null) {
            setResult(RESULT_OK);
        } else {
            intent.putExtra("mLetterContentList", (Serializable) letterContents);
            setResult(RESULT_OK, intent);
        }
    }

    /**
     * The thread id, page number and page size are each encrypted before going into the query
     * string, and the response body is decrypted.
     */
    private void loadMessages() {
        String messageListIdEncrypted = CryptoUtil.encryptToString(messageListId, true);
        String pageNoEncrypted = CryptoUtil.encryptToString(pageNo + "", true);
        String pageSizeEncrypted = CryptoUtil.encryptToString(pageSize + "", true);
        String url = URLS.PRIVATE_LETTER_CONTENT_PAGE + "?messageListId=" + messageListIdEncrypted + "&pageNo=" + pageNoEncrypted + "&pageSize=" + pageSizeEncrypted;
        EncodedJsonRequest request = new EncodedJsonRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The refresh indicator stops on every server response, whether or not the
                        // header reports an error.
                        refreshView.onHeaderRefreshComplete();
                        if (!ResponseHeaderParser.hasError(response)) {
                            String decrypt = CryptoUtil.decrypt(response.optString("Body"));
                            List<LetterContent> temp = new ArrayList<>();
                            try {
                                JSONObject dataObject = new JSONObject(decrypt);
                                dataObject.optInt("hasNextPage");
                                JSONArray dataList = dataObject.optJSONArray("dataList");
                                // The end of paging is decided from the page length: with pageSize
                                // 5, a page of 3 items sets the no-more-messages flag.
                                lastPageSize = dataList.length();
                                if (lastPageSize < pageSize) {
                                    refreshView.setmHasNoNewMessage(true);
                                }
                                for (int i = 0; i < dataList.length(); i++) {
                                    JSONObject object = dataList.optJSONObject(i);
                                    // Only entries whose JSON text contains "[{", meaning an
                                    // embedded array of objects, become items; others are skipped.
                                    if (object.toString().contains("[{")) {
                                        JSONArray jsonArray = new JSONArray(object.optString("replyContent"));
                                        int replierID = object.optInt("replierID");
                                        int readStatus = object.optInt("readStatus", 1);
                                        int messageContentId = object.optInt("messageContentId");
                                        // An empty replyContent array is skipped. Otherwise its
                                        // first element supplies the message type and the click
                                        // and topic metadata.
                                        if (jsonArray.length() != 0) {
                                            JSONObject jsonObject = jsonArray.optJSONObject(0);
                                            String messageType = jsonObject.optString("messageType");
                                            int canComment = jsonObject.optInt("canComment");
                                            String topicName = jsonObject.optString("topicName");
                                            String imageClickType = jsonObject.optString("imageClickType");
                                            String imageClickContent = jsonObject.optString("imageClickContent");
                                            // Multi-media messages are never added to this list.
                                            if (!"mutableMedia".equals(messageType)) {
                                                boolean alreadyListed = false;
                                                // Skips ids already shown, so a page that overlaps
                                                // earlier items does not repeat them.
                                                for (int j = 0; j < letterContents.size(); j++) {
                                                    if (messageContentId == letterContents.get(j).getMessageID()) {
                                                        alreadyListed = true;
                                                        break;
                                                    }
                                                }
                                                if (!alreadyListed) {
                                                    String jsonString = jsonArray.toString();
                                                    boolean sentFromHere = false;
                                                    for (int j = 0; j < uuidKeys.size(); j++) {
                                                        if (jsonString.contains(uuidKeys.get(j))) {
                                                            sentFromHere = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!sentFromHere) {
                                                        // The second-to-last argument is true when someone
                                                        // other than the logged-in user wrote the message,
                                                        // and 100 marks the item as fully loaded.
                                                        LetterContent bean = new LetterContent(messageContentId,
                                                                messageListId, readStatus, replierID, object.optString("replierIcon"),
                                                                parseReplyContents(jsonArray), object.optString("replyTime"),
                                                                userId != replierID, 100);
                                                        bean.setTopicName(topicName);
                                                        bean.setCanComment(canComment);
                                                        bean.setImageClickType(imageClickType);
                                                        bean.setImageClickContent(imageClickContent);
                                                        temp.add(bean);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // On the first page only, this thread's uploads still pending in
                                // LetterManager are appended at the end and registered in
                                // contentMap, so their progress keeps updating here. Pending
                                // letters of other threads are skipped by the continue.
                                if (pageNo == 1) {
                                    int pendingCount = 0;
                                    Iterator<Map.Entry<String, LetterContent>> iterator = LetterManager.getInstance().getPendingLetters().entrySet().iterator();
                                    while (iterator.hasNext()) {
                                        pendingCount++;
                                        Log.i("TAG", "-----------------" + pendingCount);
                                        Map.Entry<String, LetterContent> next = iterator.next();
                                        String messageListId = next.getValue().getMessageListId();
                                        if (!messageListId.equals(LetterPushContentActivity.this.messageListId)) {
                                            continue;
                                        }
                                        letterContents.add(next.getValue());
                                        contentMap.put(next.getKey(), next.getValue());
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (temp.size() != 0) {
                                // The page is reversed before it goes to the front of the list: a
                                // page [A, B, C] is inserted as C, B, A ahead of the existing
                                // items.
                                Collections.reverse(temp);
                                // Example: with 5 items shown and a 5-item older page, the size
                                // becomes 10. The scroll goes to 10 - 5 = 5, the first previously
                                // shown item, so the view stays on what the user was reading.
                                newItemStart = letterContents.size();
                                letterContents.addAll(0, temp);
                                if (letterContents.size() != 0) {
                                    if (adapter == null) {
                                        adapter = new LetterAdapter2(LetterPushContentActivity.this, letterContents, screenWidth, screenHeight);
                                        recyclerView.setAdapter(adapter);
                                        handler.sendEmptyMessageDelayed(4, 0);
                                    } else {
                                        adapter.notifyDataSetChanged();
                                        recyclerView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                recyclerView.scrollToPosition(letterContents.size() - newItemStart);
                                            }
                                        }, 0);
                                    }
                                }
                            }
                            // This runs after a successful first-page response while imagePath is
                            // still set. complete() clears it once a shared upload succeeds.
                            if (imagePath != null && pageNo == 1) {
                                if (adapter == null) {
                                    adapter = new LetterAdapter2(LetterPushContentActivity.this, letterContents, screenWidth, screenHeight);
                                    recyclerView.setAdapter(adapter);
                                    handler.sendEmptyMessageDelayed(4, 0);
                                }
                                sendImageMessage(imagePath, true);
                            }
                            // The reply bar and border are shown once at least one item exists.
                            if (letterContents != null && letterContents.size() > 0) {
                                inputEdit.setVisibility(View.VISIBLE);
                                replyLayout.setVisibility(View.VISIBLE);
                                borderLine.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Steps back the page counter after an error response: a failed
                            // refresh of page 2 returns to 1. Further paging is then marked as
                            // done.
                            pageNo--;
                            refreshView.setmHasNoNewMessage(true);
                            // Only a failed first page (now 0) sends the shared image.
                            if (imagePath != null && pageNo == 0) {
                                if (adapter == null) {
                                    adapter = new LetterAdapter2(LetterPushContentActivity.this, letterContents, screenWidth, screenHeight);
                                    recyclerView.setAdapter(adapter);
                                    handler.sendEmptyMessageDelayed(4, 0);
                                }
                                sendImageMessage(imagePath, true);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure only stops the indicator and logs; pageNo keeps its
                        // value.
                        refreshView.onHeaderRefreshComplete();
                        Logger.logDebug("error");
                        Logger.logVolleyError(error, URLS.COMMENT_REPLY_MESSAGE);
                    }
                }
        );
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Sets the same result as setResultWithList and is called after each deletion, text reply and
     * upload, so the caller gets the current list even if the screen is left abruptly.
     */
    private void notifyResultChanged() {
        Intent intent = new Intent();
        if (letterContents.size() == 0 || letterContents == null) {
            setResult(RESULT_OK);
        } else {
            intent.putExtra("mLetterContentList", (Serializable) letterContents);
            setResult(RESULT_OK, intent);
        }
    }

    /**
     * Opens a multi-select picker for up to 9 images, starting with nothing selected. Request code
     * 1 is matched in onActivityResult. The camera is offered only when the screen was opened with
     * a shared image.
     */
    private void openImageSelector() {
        MultiImageSelector.create()
                .showImage(true)
                .showPreview(true)
                .count(9)
                .multi()
                .selected((List) new ArrayList())
                .showCamera(hasImagePath)
                .origin(new ArrayList<String>())
                .start(this, 1);
    }

    private void returnResult() {
        setResultWithList();
    }

    /**
     * The first reply content of selectedContent decides what is copied. Books copy their message
     * content and single media copy their explanation; both return silently with no toast when
     * that text is empty. Every other type is treated as text and copied with link markup
     * stripped.
     */
    private void copyReplyToClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
        String messageType = selectedContent.getReplyContent().get(0).getmMessageType();
        if ("book".equals(messageType)) {
            BookReplyContent bookReplyContent = (BookReplyContent) selectedContent.getReplyContent().get(0);
            String messageContent = bookReplyContent.getmMessageContent();
            if (TextUtils.isEmpty(messageContent)) {
                return;
            }
            ClipData clip = ClipData.newPlainText(getText(R.string.app_name), messageContent);
            clipboard.setPrimaryClip(clip);
        } else if ("singleMedia".equals(messageType)) {
            SingleMediaReplyContent singleMediaReplyContent = (SingleMediaReplyContent) selectedContent.getReplyContent().get(0);
            String imageExplanation = singleMediaReplyContent.getmImageExplanation();
            if (TextUtils.isEmpty(imageExplanation)) {
                return;
            }
            ClipData clip = ClipData.newPlainText(getText(R.string.app_name), imageExplanation);
            clipboard.setPrimaryClip(clip);
        } else {
            TextReplyContent textReplyContent = (TextReplyContent) selectedContent.getReplyContent().get(0);
            String aboutText = textReplyContent.getmMessageContent();
            ClipData clip = ClipData.newPlainText(getText(R.string.app_name), stripLinkTags(aboutText));
            clipboard.setPrimaryClip(clip);
        }
        Toast.makeText(this, getResources().getString(R.string.copy_success), Toast.LENGTH_SHORT).show();
    }

    private int getMessageContentId() {
        return messageContentId;
    }

    /**
     * Maps the message type string of the first array element to a local code, then the code to a
     * content class. Every code adds exactly one entry, so the list always has one element.
     * "text", "linkText" and "url" share TextReplyContent, and an unknown type becomes a text item
     * with the not-supported message.
     */
    public List<BaseReplyContent> parseReplyContents(JSONArray replyContent) {
        List<BaseReplyContent> contents = new ArrayList<>();
        JSONObject jsonObject = replyContent.optJSONObject(0);
        String messageType = jsonObject.optString("messageType");
        int type = -1;
        switch (messageType) {
            case "text":
                type = 0;
                break;
            case "linkText":
                type = linkTextType;
                break;
            case "url":
                type = urlType;
                break;
            case "image":
                type = imageType;
                break;
            case "book":
                type = bookType;
                break;
            case "singleMedia":
                type = singleMediaType;
                break;
            case "mutableMedia":
                type = mutableMediaType;
                break;
        }
        JSONArray messageInfos = new JSONArray();
        switch (type) {
            case 0:
            case linkTextType:
            case urlType:
                // The original message type is kept, so the adapter can still tell plain text,
                // link text and URL items apart.
                contents.add(new TextReplyContent(messageType, jsonObject.optString("messageContent")));
                break;
            case imageType:
                contents.add(new ImageReplyContent(messageType,
                        jsonObject.optString("messageContent"),
                        jsonObject.optString("imagePosition"),
                        jsonObject.optString("imageExplanation"),
                        jsonObject.optString("imageClickType"),
                        jsonObject.optString("imageClickContent")));
                break;
            case bookType:
                try {
                    // If messageInfo is not a valid JSON array, messageInfos stays empty.
                    messageInfos = new JSONArray(jsonObject.optString("messageInfo"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                contents.add(new BookReplyContent(messageType,
                        jsonObject.optString("messageContent"),
                        jsonObject.optString("messageKeyword"),
                        parseMessageInfos(messageInfos)));
                break;
            case singleMediaType:
                contents.add(new SingleMediaReplyContent(messageType,
                        jsonObject.optString("messageContent"),
                        jsonObject.optString("imagePosition"),
                        jsonObject.optString("imageExplanation"),
                        jsonObject.optString("imageClickType"),
                        jsonObject.optString("imageClickContent")));
                break;
            case mutableMediaType:
                try {
                    // As with books, an invalid messageInfo string leaves messageInfos empty,
                    // giving an item with no entries.
                    messageInfos = new JSONArray(jsonObject.optString("messageInfo"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                contents.add(new MutableMediaReplyContent(messageType, parseMessageInfos(messageInfos)));
                break;
            case -1:
                contents.add(new TextReplyContent(messageType, getResources().getString(R.string.not_support_msg)));
                break;
        }
        return contents;
    }


    /**
     * Posts the user id with type 4 to the unread-count endpoint. On success only RESULT_OK is
     * set, with no data. userId is read when the body is built, after onCreate has set it.
     */
    public void updateUnreadCount() {
        EncodedJsonRequest detailRequest = new EncodedJsonRequest(
                Request.Method.POST,
                URLS.UPDATE_UNREAD_COUNT,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!ResponseHeaderParser.hasError(response)) {
                            setResult(RESULT_OK);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logDebug("error");
                    }
                }
        ) {
            @Override
            public byte[] getBody() {
                Map<String, Object> params = new HashMap<>();
                params.put("userId", userId);
                params.put("type", 4);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(detailRequest);
    }

    /**
     * A null bitmap does nothing. With isSaved true the file goes under LetterImages and is always
     * rewritten, sending message 2 on success or 3 on failure. With isSaved false it goes under
     * DiscriminateImages, an existing file is reused without rewriting, and its path is sent as
     * message 5; a write failure sends message 6.
     */
    public void saveBitmap(final Bitmap bitmap, final String fileName, final boolean isSaved) {
        if (bitmap != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isSaved) {
                        imageDir = new File(MXRConstant.IMAGE_ROOT_PATH + "LetterImages");
                        if (!imageDir.exists()) {
                            // mkdir creates only the last directory level; it fails if
                            // IMAGE_ROOT_PATH does not already exist.
                            imageDir.mkdir();
                        }
                        File file = new File(imageDir.getAbsolutePath() + File.separator + fileName);
                        FileOutputStream fileOutputStream = null;
                        try {
                            fileOutputStream = new FileOutputStream(file);
                            // PNG is lossless, so Android ignores the quality value of 80 here.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 80, fileOutputStream);
                            fileOutputStream.flush();
                            handler.sendEmptyMessage(2);
                        } catch (Exception e) {
                            handler.sendEmptyMessage(3);
                            e.printStackTrace();
                        } finally {
                            if (fileOutputStream != null) {
                                try {
                                    fileOutputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        imageDir = new File(MXRConstant.IMAGE_ROOT_PATH + "DiscriminateImages");
                        if (!imageDir.exists()) {
                            imageDir.mkdir();
                        }
                        File file = new File(imageDir.getAbsolutePath() + File.separator + fileName);
                        if (!file.exists()) {
                            FileOutputStream fileOutputStream = null;
                            try {
                                fileOutputStream = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 80, fileOutputStream);
                                fileOutputStream.flush();
                                Message message = new Message();
                                message.what = 5;
                                message.obj = file.getAbsolutePath();
                                handler.sendMessage(message);
                            } catch (Exception e) {
                                handler.sendEmptyMessage(6);
                                e.printStackTrace();
                            } finally {
                                if (fileOutputStream != null) {
                                    try {
                                        fileOutputStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            Message message = new Message();
                            message.what = 5;
                            message.obj = file.getAbsolutePath();
                            handler.sendMessage(message);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Created during activity construction on the main thread, so the background save threads
     * reach the UI through these messages. Message 2 reads imageDir, which the saving thread set
     * before sending it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    Toast.makeText(LetterPushContentActivity.this,
                            getResources().getString(R.string.picture_has_save) + imageDir.getAbsolutePath() + File.separator + getResources().getString(R.string.file_message),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(LetterPushContentActivity.this,
                            getResources().getString(R.string.save_failure),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    // Scrolls to the last item. Senders post this only after an adapter has been
                    // set.
                    layoutManager.scrollToPosition(adapter.getItemCount() - 1);
                    break;
                case 5:
                    String filePath = (String) msg.obj;
                    // The saved file's path and source tag are passed so ScanActivity can work on
                    // the local copy.
                    Intent intent = new Intent(LetterPushContentActivity.this, ScanActivity.class);
                    intent.putExtra("private_letter_image_path", filePath);
                    intent.putExtra("fromwhere", "fromPrivateLetter");
                    startActivity(intent);
                    break;
            }
        }
    };


    /**
     * When this screen had no thread id, or "0", it adopts the id carried by the uploaded item, so
     * later pages and deletes target the new thread.
     */
    @Override
    public void onLetterImageUploaded(LetterContent selectedContent) {
        if (selectedContent != null) {
            if (messageListId == null || "0".equals(messageListId)) {
                if (!TextUtils.isEmpty(selectedContent.getMessageListId())) {
                    messageListId = selectedContent.getMessageListId();
                }
            }
            notifyResultChanged();
        }
    }

    @Override
    public void onRefresh(MyPullToRefreshView view) {
        // With no active network the indicator just stops. Otherwise the next page is loaded only
        // if the last page was full: with pageSize 5, lastPageSize 5 loads page 2, while 3 stops.
        // Before any page arrives, lastPageSize is 0, so a refresh stops at once.
        if (ServiceHub.getInstance().getActiveNetwork(this) != null) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (lastPageSize == pageSize) {
                        pageNo++;
                        loadMessages();
                    } else {
                        refreshView.onHeaderRefreshComplete();
                    }
                }
            });
        } else {
            refreshView.onHeaderRefreshComplete();
        }
    }

    /**
     * Queues the upload first, then appends a local item with progress 0 and registers it as
     * pending with LetterManager. It does not refresh the adapter itself; callers do.
     */
    public void sendImageMessage(String imagePath, boolean isShare) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The extension is kept from the local path: "/sdcard/DCIM/photo.jpg" gives ".jpg", and
        // the key becomes 32 uppercase hex characters plus ".jpg".
        String suffix = imagePath.substring(imagePath.lastIndexOf("."));
        String uuidKey = UUID.randomUUID().toString().replace("-", "").toUpperCase() + suffix;
        String remoteFilePath = "letter" + "/" + uuidKey;
        uploader.enqueue(imagePath, remoteFilePath);

        // The bare key, without "letter/", is what loadMessages looks for in server JSON, to drop
        // the server copy of this image.
        uuidKeys.add(uuidKey);

        List<BaseReplyContent> replyContents = new ArrayList<>();
        // The local path stands in as the image content until the server version is loaded.
        replyContents.add(new ImageReplyContent("image", imagePath, "left", "", "web", ""));

        LetterContent letter = new LetterContent(
                remoteFilePath, messageListId, userId, nickname, replyContents,
                format.format(new Date()), false, 0, isShare);
        // The key here is the full remote path, the same key given to LetterManager.
        contentMap.put(remoteFilePath, letter);
        letterContents.add(letter);
        LetterManager.getInstance().addPending(remoteFilePath, letter, this, receiverId);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Log.d("TAG_Text", "变化前");
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.d("TAG_Text", "变化时");
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Whitespace-only input counts as empty. The text reply button replaces the image button
        // only while there is real text.
        if (s.toString().trim().length() > 0) {
            replyButton.setVisibility(View.VISIBLE);
            imageReplyButton.setVisibility(View.GONE);
        } else {
            replyButton.setVisibility(View.GONE);
            imageReplyButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On success the local list is cleared and the screen finishes. A failure only logs, and the
     * screen stays open.
     */
    public void deleteAllMessages() {
        EncodedJsonRequest request = new EncodedJsonRequest(
                Request.Method.POST,
                URLS.PRIVATE_LETTER_DELETE,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!ResponseHeaderParser.hasError(response)) {
                            letterContents.clear();
                            Intent intent = new Intent();
                            intent.putExtra("MessageListID", messageListId);
                            intent.putExtra("deleteAll", 1);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logDebug("error");
                    }
                }
        ) {
            @Override
            public byte[] getBody() {
                Map<String, Object> map = new HashMap<>();
                map.put("messageListID", messageListId);
                return encodeBody(map);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    @Override
    public void finish() {
        // The flag is set before the result step, so the later onDestroy skips the bus event.
        finishing = true;
        returnResult();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each picked path is sent as a non-share image. The adapter is then created or refreshed
        // once for all of them, and the list scrolls to the bottom.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            ArrayList<String> images = data.getStringArrayListExtra("select_result");
            for (String localPath : images) {
                sendImageMessage(localPath, false);
            }
            if (adapter == null) {
                adapter = new LetterAdapter2(this, letterContents, screenWidth, screenHeight);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            handler.sendEmptyMessageDelayed(4, 0);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks within 800 ms of the last accepted one are dropped. Example: a click at 1000 ms
        // after one at 500 ms is ignored. Math.abs also drops clicks if the clock moved back by
        // less than 800 ms.
        if (Math.abs(System.currentTimeMillis() - lastClickTime) < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (v != null) {
            switch (v.getId()) {
                case R.id.tv_delete:
                    showDeleteConfirm("deleteMessage");
                    break;
                case R.id.btn_private_letter_reply:
                    // Set before sending, because getBody and the response handler read this field
                    // rather than a parameter.
                    replyType = "text";
                    sendTextReply(inputEdit.getText().toString().trim());
                    break;
                case R.id.btn_image_reply:
                    openImageSelector();
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The image actions use contextImageUrl from the most recent menu creation.
            case R.id.action_discriminate_picture:
                discriminatePicture(contextImageUrl);
                break;
            case R.id.action_save_picture:
                savePicture(contextImageUrl);
                break;
            case R.id.action_delete:
                showDeleteConfirm("deleteItemMessage");
                break;
            case R.id.action_copy:
                copyReplyToClipboard();
                break;
        }
        // Runs for every menu choice, including ones not handled in the switch.
        adapter.setSuppressClick(true);
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The custom list reports the long-pressed position; a negative position builds no menu.
        final int itemPosition = ((RecyclerViewImplementsContextMenu.ContextMenuInfo) menuInfo).position;
        if (itemPosition >= 0) {
            selectedContent = letterContents.get(itemPosition);
            // Items built locally carry message ID 0 until a server ID is known. No menu is built
            // for them.
            if (selectedContent.getMessageID() == 0) {
                return;
            }
            // Text, link text, book and single-media items get the word menu. Image items get the
            // picture menu, and every other type gets none.
            if ("text".equals(selectedContent.getReplyContent().get(0).getmMessageType()) ||
                    "linkText".equals(selectedContent.getReplyContent().get(0).getmMessageType())||
                    "book".equals(selectedContent.getReplyContent().get(0).getmMessageType()) ||
                    "singleMedia".equals(selectedContent.getReplyContent().get(0).getmMessageType())) {
                getMenuInflater().inflate(R.menu.menu_letter_word, menu);
            } else if ("image".equals(selectedContent.getReplyContent().get(0).getmMessageType())) {
                getMenuInflater().inflate(R.menu.menu_letter_picture, menu);
                String letterImageUrl = ((ImageReplyContent) selectedContent.getReplyContent().get(0)).getmMessageContent();
                // Absolute http or https addresses are used as they are. Any other content, such
                // as a local path, is replaced by the server image URL built from the item's UUID
                // key.
                if (letterImageUrl.startsWith("http:") || letterImageUrl.startsWith("https:")) {
                    contextImageUrl = letterImageUrl;
                } else {
                    contextImageUrl = MXRConstant.LETTER_IMAGE_URL + selectedContent.getUUIDKey();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        unregisterForContextMenu(recyclerView);
        // Only this screen stops listening. LetterManager stays registered with the uploader, so
        // pending uploads still finish after the screen closes.
        uploader.removeListener(this);
        // When destroyed without finish(), a non-empty list is posted on the bus with the red-dot
        // refresh flag and the result Intent, since no activity result is set on this path.
        if (!finishing) {
            if (letterContents.size() > 0) {
                MyOttoEvent myOttoEvent = new MyOttoEvent();
                myOttoEvent.setRefreshInnerLetterRedDot(true);
                myOttoEvent.setmIntent(buildResultIntent());
                SimpleBus.getInstance().post(myOttoEvent);
            }
        }
        super.onDestroy();
    }

}
