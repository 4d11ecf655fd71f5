/*
 * Hosts the screen for writing a new dynamic bound to a topic, or for forwarding an existing one,
 * chosen by an intent code read before any view setup. In publish mode the text, the topic's bound
 * book or zone, and up to nine pictures are copied into a cache folder named from a per-screen
 * client id, then handed to DynamicImageUploader. In forward mode the source dynamic is rewritten
 * with the current user's details and posted through a Volley request. Both paths post bus events
 * at once, and any failure appends the dynamic to a JSON file of pending uploads. The screen
 * finishes straight after submitting. Leaving without publishing removes the cached pictures.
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
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.ToolbarNotSlidingActivity;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DefaultCoverHolder;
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
import com.syviria.dreammoments.view.widget.BindEditText;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for its own publish-button clicks, for touches on the photo grid, and for text-length
 * changes reported by BindEditText.
 */
public class BindPublishDynamicActivity extends ToolbarNotSlidingActivity implements View.OnClickListener,
        View.OnTouchListener, BindEditText.ContentNumberListener {

    private BindEditText contentInput;
    /**
     * Character count of the input, compared against the 140-character limit.
     */
    private int wordCount;
    private GridView photoGrid;
    private TextView wordCountView;
    private RelativeLayout bookBindLayout;
    private RoundedImageView bookCoverView;
    private TextView bookNameView;
    private StarView starView;
    private RelativeLayout zoneBindLayout;
    private RoundedImageView zoneCoverView;
    private TextView zoneNameView;
    private ImageGridAdapter photoAdapter;
    private TextView publishButton;
    private FrameLayout selectContainer;

    /**
     * Time of the last accepted click, used by onClick to drop taps that come within 800 ms of it.
     */
    private long lastClickTime;
    private User currentUser;
    private Dynamic publishDynamic;
    /**
     * Set once in initData. It is shared by the cache folder for the pictures, the published
     * dynamic and the forwarded dynamic, so all of them can be matched later.
     */
    private String clientUuid;
    /**
     * Working copy of the pending-upload file, rebuilt from disk each time a failed dynamic is
     * saved.
     */
    private List<Dynamic> unuploadedDynamics;
    private Intent intent;
    /**
     * Set by the publish button. Once true, back and toolbar navigation keep the cached pictures
     * instead of deleting them.
     */
    private boolean publishClicked;
    /**
     * 101 selects publish mode and 100 selects forward mode. readIntent overwrites this default
     * with -1 when the extra is absent, and then neither branch in initData or submitDynamic runs.
     */
    private int openMode = 101;
    /**
     * Original picture paths chosen in the selector. joinPicPaths maps them to their cached
     * copies.
     */
    private List<String> selectedPaths;
    private InputMethodManager inputMethodManager;
    /**
     * Comma-joined cache paths of the published pictures. It stays null when no picture was
     * chosen.
     */
    private String contentPicPaths;
    /**
     * Scratch list filled by parsePicPaths and read by deleteTempPics.
     */
    private List<String> tempPicPaths;
    private Topic topic;
    private Dynamic transmitDynamic;

    /**
     * Darkens an RGB color by the fraction alpha/255 and forces the result fully opaque. Each
     * channel is scaled by 1 - alpha/255 and rounded. Example: alpha 51 gives factor 0.8, so a red
     * channel of 200 becomes 160. With alpha 0, as onCreate passes, the color only gains full
     * opacity.
     */
    private int mixColorWithAlpha(int src, int alpha) {
        int r = src >> 16 & 0xff;
        int g = src >> 8 & 0xff;
        int b = src & 0xff;
        float factor = 1 - alpha / 255.0f;
        src = 0xff << 24 | ((int)(r * factor + 0.5) << 16) | ((int)(g * factor + 0.5) << 8) | ((int)(b * factor + 0.5));
        return src;
    }

    /**
     * Turns each selected path into its cache path under clientUuid and joins them with commas,
     * cutting the last comma off. Two paths give "c1,c2". Both callers check the list is non-empty
     * first, since an empty builder would make substring(0, -1) throw.
     */
    private String joinPicPaths(List<String> paths) {
        StringBuilder stringBuilder = new StringBuilder();
        int size = paths.size();
        for (int i = 0; i < size; i++) {
            String path = paths.get(i);
            String buildCachePath = DynamicImageUploader.buildCachePath(path, clientUuid);
            stringBuilder.append(buildCachePath + ",");
        }
        return stringBuilder.toString().substring(0, stringBuilder.toString().length() - 1);
    }

    /**
     * Sets the status bar color only on Lollipop and later. Translucent status is cleared and
     * system-bar drawing is enabled so setStatusBarColor takes effect.
     */
    private void tintStatusBar(Activity activity, int color, int alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().setStatusBarColor(mixColorWithAlpha(color, alpha));
        }
    }

    /**
     * Sends the forward request, or saves the dynamic as pending when no active network is
     * reported. The response handler covers three outcomes: the 600002 error code is posted as an
     * OttoEvent carrying the dynamic's ids, any other error is saved as pending, and success posts
     * the parsed dynamic.
     */
    private void forwardDynamic(final Dynamic transmitDynamic) {
        if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
            Toast.makeText(AppUtils.getContext(), R.string.public_dynamic_failed, Toast.LENGTH_SHORT).show();
            saveFailedTransmit();
        } else {
            EncodedJsonRequest forwardRequest = new EncodedJsonRequest(Request.Method.POST, URLS.FORWARD_DYNAMIC_URL, null, new Response
                    .Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if(ResponseHeaderParser.hasError(response)) {
                        // This one error code is not saved locally. It is broadcast with
                        // localUpload false so subscribers identify the forward by clientUuid and
                        // srcId.
                        if (ResponseHeaderParser.parseHeader(response).getErrCode() == 600002) {
                            OttoEvent event = new OttoEvent();
                            event.setErrorCode(600002);
                            event.setClientUuid(transmitDynamic.getClientUuid());
                            event.setSrcId(transmitDynamic.getSrcId());
                            event.setLocalUpload(false);
                            AppBus.getInstance().post(event);
                        } else {
                            saveFailedTransmit();
                        }
                    } else {
                        // A successful body arrives encrypted inside the "Body" field. It is
                        // decrypted before JSON parsing, and a parse failure only skips the bus
                        // post; the success toast still shows.
                        String body = JsonHelper.getString(response, "Body");
                        body = CryptoUtil.decrypt(body);
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            final Dynamic dynamic = JsonModelParser.parseDynamic(jsonObject);
                            if(dynamic != null) {
                                AppBus.getInstance().post(dynamic);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Toast mToast = new Toast(AppUtils.getContext());
                        View toastView = LayoutInflater.from(AppUtils.getContext()).inflate(R.layout.toast_dynamic_layout, null);
                        TextView textView = (TextView) toastView.findViewById(R.id.tv_share_success);
                        textView.setText(R.string.transmit_dynamic_success);
                        mToast.setView(toastView);
                        mToast.setDuration(Toast.LENGTH_SHORT);
                        mToast.setGravity(Gravity.CENTER, 0, 0);
                        // The custom centered toast is shown through ToastUtil for 1000 ms rather
                        // than by show().
                        ToastUtil.showToastFor(mToast, 1000);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    saveFailedTransmit();
                }
            }) {
                @Override
                public byte[] getBody() {
                    final HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("contentWord", transmitDynamic.getContentWord());
                    if (transmitDynamic.getBookContentType() == 1) {
                        params.put("contentBookId", transmitDynamic.getContentBookId());
                        params.put("contentBookLogo", transmitDynamic.getContentBookLogo());
                        params.put("contentBookName", transmitDynamic.getContentBookName());
                        params.put("contentBookStarlevel", transmitDynamic.getContentBookStarlevel());
                    } else if (transmitDynamic.getBookContentType() == 2) {
                        params.put("contentZoneId", transmitDynamic.getContentZoneId());
                        params.put("contentZoneName", transmitDynamic.getContentZoneName());
                        params.put("contentZoneCover", transmitDynamic.getContentZoneCover());
                    }
                    params.put("contentPic", transmitDynamic.getContentPic());
                    params.put("userId", currentUser.getUserID());
                    params.put("userName", currentUser.getName());
                    params.put("userLogo", currentUser.getImagePath());
                    params.put("clientUuid", transmitDynamic.getClientUuid());
                    params.put("bookContentType", transmitDynamic.getBookContentType());
                    params.put("srcId", transmitDynamic.getSrcId());
                    params.put("srcUserId", transmitDynamic.getSrcUserId());
                    params.put("srcUserName", transmitDynamic.getSrcUserName());
                    params.put("retransmissionWord", transmitDynamic.getRetransmissionWord());
                    return encodeBody(params);
                }
            };
            RequestQueueManager.getInstance().addRequest(forwardRequest);
        }
    }

    /**
     * Shared static handler for publish results. Code 103 shows the success toast and posts the
     * returned dynamic on the bus; code 104 shows the failure toast.
     */
    private static final Handler publishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 103) {
                Toast mToast = new Toast(AppUtils.getContext());
                View toastView = LayoutInflater.from(AppUtils.getContext()).inflate(R.layout.toast_dynamic_layout, null);
                TextView textView = (TextView) toastView.findViewById(R.id.tv_share_success);
                textView.setText(R.string.public_dynamic_success);
                mToast.setView(toastView);
                mToast.setDuration(Toast.LENGTH_SHORT);
                mToast.setGravity(Gravity.CENTER, 0, 0);
                ToastUtil.showToastFor(mToast, 1000);
                Dynamic dynamic = (Dynamic) msg.obj;
                AppBus.getInstance().post(dynamic);
            } else if (msg.what == 104) {
                Toast.makeText(AppUtils.getContext(), R.string.public_dynamic_failed, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Wraps a dynamic in an OttoEvent with an action type: submitDynamic uses 1 for a new post and
     * 2 for a forward.
     */
    private void postDynamicEvent(Dynamic publishDynamic, int action) {
        AppBus bus = AppBus.getInstance();
        OttoEvent event = new OttoEvent();
        event.setDynamic(publishDynamic);
        event.setType(action);
        bus.post(event);
    }

    /**
     * Splits a comma-joined path string into tempPicPaths, dropping empty pieces. A null or empty
     * source leaves the list untouched rather than clearing it.
     */
    private void parsePicPaths(String src) {
        if (!TextUtils.isEmpty(src)) {
            String[] split = src.split(",");
            tempPicPaths.clear();
            for (int i = 0; i < split.length; i++) {
                if (!TextUtils.isEmpty(split[i])) {
                    tempPicPaths.add(split[i]);
                }
            }
        }
    }

    /**
     * Appends a dynamic to the pending-upload file by reading every stored entry under "list",
     * adding the new one last, and rewriting the whole file. If the file is empty or missing, the
     * list holds only the new dynamic. A JSON error keeps the entries parsed before it.
     */
    private void saveUnuploadedDynamic(Dynamic dynamic) {
        unuploadedDynamics.clear();
        String str = FileUtils.readFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE);
        try {
            if (!TextUtils.isEmpty(str)) {
                JSONObject json = new JSONObject(str);
                JSONArray array = json.getJSONArray("list");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    Dynamic unuploadedDynamic = JsonModelParser.parseDynamic(obj);
                    unuploadedDynamics.add(unuploadedDynamic);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        unuploadedDynamics.add(dynamic);
        saveUnuploadList();
    }

    /**
     * Must run before initData and submitDynamic, which branch on openMode and read topic.
     */
    private void readIntent() {
        intent = getIntent();
        openMode = intent.getIntExtra("transmit_or_publish_code", -1);
        topic = (Topic) intent.getSerializableExtra("topic");
    }

    /**
     * Looks up every view used later. bindListeners and initData depend on these references.
     */
    private void bindViews() {
        publishButton = (TextView) findViewById(R.id.tv_publish);
        contentInput = (BindEditText) findViewById(R.id.bet_dynamic_input);
        bookBindLayout = (RelativeLayout) findViewById(R.id.rl_bind_book);
        bookCoverView = (RoundedImageView) findViewById(R.id.riv_book_cover);
        bookNameView = (TextView) findViewById(R.id.tv_bookname);
        starView = (StarView) findViewById(R.id.sv_five);
        zoneBindLayout = (RelativeLayout) findViewById(R.id.rl_bind_zone);
        zoneCoverView = (RoundedImageView) findViewById(R.id.riv_zone_cover);
        zoneNameView = (TextView) findViewById(R.id.tv_zone_name);
        photoGrid = (GridView) findViewById(R.id.gv_photo);
        wordCountView = (TextView) findViewById(R.id.tv_number);
        selectContainer = (FrameLayout) findViewById(R.id.fl_select);
    }

    /**
     * Registers this activity for clicks, grid touches and text-length callbacks, and enables
     * topic watching on the input.
     */
    private void bindListeners() {
        publishButton.setOnClickListener(this);
        photoGrid.setOnTouchListener(this);
        contentInput.setDetectContentNumberListener(this);
        contentInput.addTopicWatcher();
        // Toolbar back hides the keyboard and, unless publish was pressed, deletes the cached
        // pictures before closing.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (!publishClicked) {
                    deleteTempPics();
                }
                finish();
            }
        });
    }

    /**
     * Creates the per-screen client id as the user id followed by the UUID's 32 hex digits in
     * upper case. It also allocates the path lists and fills the views for the chosen mode.
     */
    private void initData() {
        UUID uuid = UUID.randomUUID();
        currentUser = DatabaseHelper.getInstance(this).findLoginUser();
        clientUuid = currentUser.getUserID() + uuid.toString().replace("-", "").toUpperCase();
        selectedPaths = new ArrayList<String>();
        unuploadedDynamics = new ArrayList<Dynamic>();
        tempPicPaths = new ArrayList<String>();
        if (openMode == 100) {//转发动态
            toolbar.setTitle(R.string.str_transmit_title);
            // Forwarding carries no new pictures, so the picker and grid are hidden.
            selectContainer.setVisibility(View.GONE);
            photoGrid.setVisibility(View.GONE);
            transmitDynamic = intent.getParcelableExtra("dynamic");
            if (transmitDynamic != null) {
                StringBuilder stringBuilder = new StringBuilder();
                if (transmitDynamic.getAction() == 1) {//直接转发
                    transmitDynamic.setContentWord(transmitDynamic.getContentWord());
                } else if (transmitDynamic.getAction() == 2) {//二次转发
                    // On a second forward the input is prefilled with "//", the previous user's
                    // name, a localized marker and that user's forwarding text. The remaining
                    // count is shown and turns red when negative. Example: a 150-character prefill
                    // shows -10.
                    stringBuilder.append("//").append(transmitDynamic.getUserName()).append(getString(R.string.str_start_transmit));
                    contentInput.setText(stringBuilder.toString() + transmitDynamic.getRetransmissionWord());
                    wordCount = contentInput.getText().length();
                    if (140 - wordCount < 0) {
                        wordCountView.setTextColor(Color.RED);
                    } else {
                        wordCountView.setTextColor(AppUtils.getResources().getColor(R.color.edit_hint_color));
                    }
                    wordCountView.setText(140 - wordCount + "");
                }
                // Operate type 2 marks this dynamic as a forward. submitDynamic sets type 1 for a
                // new post.
                transmitDynamic.setOperateType(2);
            }
        } else if (openMode == 101) {//发布动态
            toolbar.setTitle(R.string.str_publish);
            photoGrid.setVisibility(View.VISIBLE);
            if (topic != null) {//绑定后发布
                // The topic name is placed in the input first so the starting count includes it.
                contentInput.setTopicContent(topic.getName());
            }
            wordCount = contentInput.getText().length();
            wordCountView.setText(String.valueOf(140 - wordCount));
            photoAdapter = new ImageGridAdapter(selectedPaths, this);
            photoGrid.setAdapter(photoAdapter);
            // A transparent selector stops the grid from highlighting a touched cell.
            photoGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
            if (topic.getBindTopicContent() != null) {
                // Content type 1 shows the bound book and type 2 shows the bound zone; the other
                // layout is hidden.
                if (topic.getBindTopicContent().getBookContentType() == 1) {
                    bookBindLayout.setVisibility(View.VISIBLE);
                    zoneBindLayout.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(topic.getBindTopicContent().getContentBookLogo())) {
                        // A logo starting with "http" is fetched by URL, and anything else is
                        // treated as a local file path. Both use the default cover as placeholder
                        // and on error, and both are cropped square.
                        if(topic.getBindTopicContent().getContentBookLogo().startsWith("http")) {
                            Picasso.with(this).load(topic.getBindTopicContent().getContentBookLogo())
                                    .placeholder(DefaultCoverHolder.getInstance(this).getDefaultCover())
                                    .error(DefaultCoverHolder.getInstance(this).getDefaultCover())
                                    .transform(new SquareCropTransformation())
                                    .into(bookCoverView);
                        }else {
                            Picasso.with(this).load(new File(topic.getBindTopicContent().getContentBookLogo()))
                                    .placeholder(DefaultCoverHolder.getInstance(this).getDefaultCover())
                                    .error(DefaultCoverHolder.getInstance(this).getDefaultCover())
                                    .transform(new SquareCropTransformation())
                                    .into(bookCoverView);
                        }
                    } else {
                        bookCoverView.setImageDrawable(DefaultCoverHolder.getInstance(this).getDefaultCover());
                    }
                    bookNameView.setText(topic.getBindTopicContent().getContentBookName());
                    // A stored level of 0 is drawn as five stars. Other levels are halved for the
                    // star view, so 10 gives 5 and 6 gives 3.
                    if (topic.getBindTopicContent().getContentBookStarlevel() == 0) {
                        starView.setGrade(this, 5.0f);
                    } else {
                        starView.setGrade(this, topic.getBindTopicContent().getContentBookStarlevel() / 2);
                    }
                } else if (topic.getBindTopicContent().getBookContentType() == 2) {
                    bookBindLayout.setVisibility(View.GONE);
                    zoneBindLayout.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(topic.getBindTopicContent().getContentZoneCover())) {
                        Picasso.with(this).load(topic.getBindTopicContent().getContentZoneCover())
                                .placeholder(DefaultCoverHolder.getInstance(this).getDefaultCover())
                                .error(DefaultCoverHolder.getInstance(this).getDefaultCover())
                                .into(zoneCoverView);
                    } else {
                        zoneCoverView.setImageDrawable(DefaultCoverHolder.getInstance(this).getDefaultCover());
                    }
                    zoneNameView.setText(topic.getBindTopicContent().getContentZoneName());
                }
            }
        }
    }

    /**
     * Builds and sends the dynamic for the current mode, posts the local event at once, and then
     * closes the screen in either mode.
     */
    private void submitDynamic() {
        if (openMode == 101) {//发布
            publishDynamic = new Dynamic();
            publishDynamic.setTopicIds(String.valueOf(topic.getId()));
            publishDynamic.setBookContentType(topic.getBindTopicContent().getBookContentType());
            if (topic.getBindTopicContent().getBookContentType() == 1) {
                publishDynamic.setContentBookId(topic.getBindTopicContent().getContentBookId());
                publishDynamic.setContentBookName(topic.getBindTopicContent().getContentBookName());
                publishDynamic.setContentBookLogo(topic.getBindTopicContent().getContentBookLogo());
                // A zero star level is sent as 10, matching the five stars initData draws for it.
                if (topic.getBindTopicContent().getContentBookStarlevel() == 0) {
                    publishDynamic.setContentBookStarlevel(10);
                } else {
                    publishDynamic.setContentBookStarlevel(topic.getBindTopicContent().getContentBookStarlevel());
                }
            } else if (topic.getBindTopicContent().getBookContentType() == 2) {
                publishDynamic.setContentZoneId(topic.getBindTopicContent().getContentZoneId());
                publishDynamic.setContentZoneName(topic.getBindTopicContent().getContentZoneName());
                publishDynamic.setContentZoneCover(topic.getBindTopicContent().getContentZoneCover());
            }
            publishDynamic.setClientUuid(clientUuid);
            publishDynamic.setUserId(currentUser.getUserID());
            publishDynamic.setUserName(currentUser.getName());
            publishDynamic.setUserLogo(currentUser.getImagePath());
            publishDynamic.setContentWord(contentInput.getText().toString().trim());
            publishDynamic.setCreateTime(System.currentTimeMillis());
            publishDynamic.setOperateType(1);
            // Only a single picture gets an orientation tag, read from the decoded bitmap's size:
            // wider is "H", taller is "V", square is "S". Example: 1080x1920 gives "V". With zero
            // or several pictures the tag is empty.
            if (selectedPaths.size() == 1) {
                Bitmap bitmap = BitmapFactory.decodeFile(selectedPaths.get(0));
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
            // The adapter's paths are sent as their cache copies, so the uploader reads the files
            // copied in onActivityResult.
            List<String> paths = photoAdapter.getPaths();
            if (paths.size() > 0) {
                contentPicPaths = joinPicPaths(paths);
            }
            if (!TextUtils.isEmpty(contentPicPaths)) {
                publishDynamic.setContentPic(contentPicPaths);
            } else {
                publishDynamic.setContentPic("");
            }
            publishDynamic.setAction(1);
            // Success and failure are passed to the static handler by calling handleMessage
            // directly, so it runs on the thread that invokes the callback rather than through a
            // message queue. A failed upload is also appended to the pending file.
            DynamicImageUploader dynamicDataUploader = new DynamicImageUploader(
                    new DynamicImageUploader.PublishCallback() {
                        @Override
                        public void onPublished(boolean isSuccess, Dynamic dynamic) {
                            if (isSuccess) {
                                Message message = new Message();
                                message.obj = dynamic;
                                message.what = 103;
                                publishHandler.handleMessage(message);
                            } else {
                                Message message = new Message();
                                message.what = 104;
                                saveUnuploadedDynamic(publishDynamic);
                                publishHandler.handleMessage(message);
                            }
                        }
                    }, true, topic.getBindTopicContent().getBookContentType());
            dynamicDataUploader.submitDynamic(publishDynamic);
            // The dynamic is marked not uploaded and announced with type 1 right after it is
            // handed to the uploader.
            publishDynamic.setNotUpLoad(true);
            postDynamicEvent(publishDynamic, 1);
        } else if (openMode == 100) {//转发
            if (transmitDynamic == null) {
                transmitDynamic = new Dynamic();
            }
            // On a first forward (action 1) the source becomes the forwarded dynamic and its
            // author. On a later forward (action 2) the existing source id and author are kept, so
            // every forward in a chain points at the first dynamic.
            if (transmitDynamic.getAction() == 1) {//直接转发第一次转发
                transmitDynamic.setSrcId(transmitDynamic.getDynamicId());
            } else if (transmitDynamic.getAction() == 2) {//二次转发
                transmitDynamic.setSrcId(transmitDynamic.getSrcId());
            }
            if (transmitDynamic.getAction() == 1) {//直接转发第一次转发
                transmitDynamic.setSrcUserId(transmitDynamic.getUserId());
                transmitDynamic.setSrcUserName(transmitDynamic.getUserName());
            } else if (transmitDynamic.getAction() == 2) {//二次转发
                transmitDynamic.setSrcUserId(transmitDynamic.getSrcUserId());
                transmitDynamic.setSrcUserName(transmitDynamic.getSrcUserName());
            }
            // The copy is turned into the current user's own new item: the fresh client id, action
            // 2, the current time, and praise, comment, order and forward counters all reset to
            // zero.
            transmitDynamic.setClientUuid(clientUuid);
            transmitDynamic.setAction(2);
            transmitDynamic.setCreateTime(System.currentTimeMillis());
            transmitDynamic.setUserName(currentUser.getName());
            transmitDynamic.setUserLogo(currentUser.getImagePath());
            transmitDynamic.setUserId(currentUser.getUserID());
            transmitDynamic.setHasPraised(false);
            transmitDynamic.setPraiseNum(0);
            transmitDynamic.setOrderNum(0);
            transmitDynamic.setDynamicId(0L);
            transmitDynamic.setCommentNum(0);
            transmitDynamic.setSrcStatus(0);
            transmitDynamic.setRetransmissionNum(0);
            if (!TextUtils.isEmpty(contentInput.getText().toString().trim())) {
                transmitDynamic.setRetransmissionWord(contentInput.getText().toString().trim());
            } else {
                transmitDynamic.setRetransmissionWord("");
            }
            // The request is sent, and the dynamic is then flagged not uploaded and announced with
            // type 2. This happens without waiting for the network result.
            forwardDynamic(transmitDynamic);
            transmitDynamic.setNotUpLoad(true);
            postDynamicEvent(transmitDynamic, 2);
        }
        finish();
    }

    /**
     * Saves the forwarded dynamic as pending, flagged not uploaded. It is called from the request
     * callbacks and the no-network branch.
     */
    private void saveFailedTransmit() {
        transmitDynamic.setNotUpLoad(true);
        saveUnuploadedDynamic(transmitDynamic);
    }

    /**
     * Rebuilds the cache paths from the current selection, or from contentPicPaths when nothing is
     * selected, and deletes each file. Then it deletes the parent folder of the first one, which
     * File.delete removes only if it is empty.
     */
    private void deleteTempPics() {
        parsePicPaths(selectedPaths.size() > 0 ? joinPicPaths(selectedPaths) : contentPicPaths);
        if (tempPicPaths.size() > 0) {
            File file = new File(tempPicPaths.get(0));
            File dir = file.getParentFile();
            for (int i = 0; i < tempPicPaths.size(); i++) {
                File picFile = new File(tempPicPaths.get(i));
                picFile.delete();
            }
            dir.delete();
        }
    }

    /**
     * Rewrites the whole pending file as {"list": [...]}, parsing each Dynamic's toString() into a
     * JSON object.
     */
    private void saveUnuploadList() {
        JSONObject jsonObject = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < unuploadedDynamics.size(); i++) {
                array.put(new JSONObject(unuploadedDynamics.get(i).toString()));
            }
            jsonObject.put("list", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String str = jsonObject.toString();
        FileUtils.writeFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE, str);
    }

    /**
     * Gets the input method service on first use and keeps it in the field shared with onTouch.
     */
    private void hideKeyboard() {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        }
        inputMethodManager.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);// 强制隐藏键盘
    }

    // Opens the image selector; the result comes back in onActivityResult with request code 1
    public void openImageSelector() {
        // Allows at most nine pictures and preselects the current selection, so the result
        // replaces it rather than adding to it.
        me.nereo.multi_image_selector.MultiImageSelector.create().showImage(true).showPreview(true).count(9).multi().selected(selectedPaths).origin(new ArrayList<String>()).start(this, 1);
    }

    @Override
    public void onContentChanged(CharSequence s, int start, int before, int count) {
        wordCount = s.length();
        if (140 - wordCount < 0) {
            wordCountView.setTextColor(Color.RED);
            publishButton.setTextColor(getResources().getColor(R.color.white_7));
            publishButton.setClickable(false);
        } else {
            wordCountView.setTextColor(getResources().getColor(R.color.edit_hint_color));
            publishButton.setTextColor(getResources().getColor(R.color.white_100));
            publishButton.setClickable(true);
        }
        wordCountView.setText(String.valueOf(140 - wordCount));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches openImageSelector. The selection is replaced by the
        // "select_result" list and copied into the cache folder for clientUuid.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            List<String> list = data.getStringArrayListExtra("select_result");
            selectedPaths.clear();
            int size = selectedPaths.size();
            if (size < 9) {
                if (list != null && list.size() > 0) {
                    selectedPaths.addAll(list);
                }
                DynamicImageUploader.copyImagesToCache(selectedPaths, clientUuid);
            }
            // In forward mode initData never builds the adapter, so it is created here on first
            // result and attached only if the grid exists.
            if (photoAdapter != null) {
                photoAdapter.notifyDataSetChanged();
            } else {
                photoAdapter = new ImageGridAdapter(selectedPaths, this);
                if (photoGrid != null) {
                    photoGrid.setAdapter(photoAdapter);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The parent's back handling runs first, and the cached pictures are removed afterwards
        // unless publish was pressed.
        super.onBackPressed();
        if (!publishClicked) {
            deleteTempPics();
        }
    }

    @Override
    public void onClick(View v) {
        // Taps within 800 ms of the last accepted tap are ignored, which keeps one dynamic from
        // being submitted twice.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (v != null) {
            switch (v.getId()) {
                case R.id.tv_publish:
                    hideKeyboard();
                    // The flag is set before the length check, so cached pictures stay on disk
                    // after any press, including one rejected by the length check.
                    publishClicked = true;
                    // The 140 limit is checked on trimmed text, while the live counter counts
                    // untrimmed text.
                    if (contentInput.getText().toString().trim().length() > 140) {
                        Toast.makeText(this, R.string.beyond_word, Toast.LENGTH_SHORT).show();
                    } else {
                        submitDynamic();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resize mode shrinks the layout when the keyboard opens, keeping the input and counter
        // visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_bind_publish_dynamic_layout);

        // Order matters: the intent fields feed initData, and views must be bound before listeners
        // and data are attached to them.
        readIntent();
        bindViews();
        bindListeners();
        initData();
        tintStatusBar(this, getResources().getColor(R.color.colorPrimary), 0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        }
        return inputMethodManager.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);// 强制隐藏键盘
    }
}
