/*
 * Publishes a user post (a Dynamic), first uploading any local images it lists and then sending
 * the post to the server. submitDynamic splits the post's comma-separated picture paths and
 * enqueues each on the ImageUploader under a fresh random name, which it records as pending. The
 * uploader reports each result through complete, which collects the remote URLs. When the last
 * pending name is confirmed, the URLs replace the post's picture field, the local files are
 * deleted and publishDynamic sends the POST. A post without images goes straight to
 * publishDynamic, and the outcome is reported through PublishCallback.
 */
package com.syviria.dreammoments.util;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.cache.ImageUploader;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreammoments.model.Dynamic;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicImageUploader implements ImageUploader.UploadListener {

    /**
     * Local image paths parsed from the submitted post; rebuilt by each submitDynamic call and
     * read again in complete to delete the files.
     */
    private List<String> imagePaths;

    private Dynamic currentDynamic;

    /**
     * Generated upload names still waiting for a successful complete call; when it becomes empty,
     * every image has been uploaded.
     */
    private LinkedList<String> pendingUploads = new LinkedList<>();

    private ImageUploader uploader;

    private PublishCallback callback;

    /**
     * Comma-joined remote URLs of finished uploads, in the order uploads completed rather than the
     * order they were enqueued.
     */
    private StringBuilder uploadedUrls = new StringBuilder();

    // topic-related fields
    private boolean isTopicPost;
    /**
     * In topic posts, 1 sends book fields and 2 sends recommend-zone fields; any other value sends
     * neither.
     */
    private int contentSourceType;

    /**
     * The uploader is started here, so it is ready before submitDynamic enqueues anything, and
     * this object receives every upload result.
     */
    public DynamicImageUploader(PublishCallback callback) {
        this.callback = callback;

        uploader = new ImageUploader("dynamic");
        uploader.addListener(this);
        uploader.start();
    }

    public DynamicImageUploader(PublishCallback callback, boolean isTopicPost, int contentSourceType) {
        this(callback);
        this.isTopicPost = isTopicPost;
        this.contentSourceType = contentSourceType;
    }

    /**
     * Drops a trailing .temp before taking the extension, so cache copies made by buildCachePath
     * keep their real type: "/a/b.jpg.temp" gives ".jpg". The result keeps the dot. For a path
     * with no dot, lastIndexOf returns -1 and substring throws.
     */
    private String getFileExtension(String picUrl) {
        if (picUrl.endsWith(".temp")) {
            picUrl = picUrl.substring(0, picUrl.length() - ".temp".length());
        }
        return picUrl.substring(picUrl.lastIndexOf("."));
    }

    /**
     * Maps a source image to its copy in the upload cache: "/sd/pic.jpg" with folder "f" becomes
     * IMAGE_ROOT_PATH + "/UploadCache/f/pic.jpg.temp". Only the file name of the source is kept.
     */
    public static String buildCachePath(String picUrl, String cacheFolderName) {
        File file = new File(picUrl);
        return MXRConstant.IMAGE_ROOT_PATH + "/UploadCache/" + cacheFolderName + File.separator + file.getName() + ".temp";
    }

    private void publishDynamic() {
        EncodedJsonRequest request;

        // Without an active network the request is not sent, and failure is reported on the UI
        // thread with the post as submitted.
        if (ServiceHub.getInstance().getActiveNetwork(AppUtils.getContext()) == null) {
            if (callback != null) {
                AppUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPublished(false, currentDynamic);

                    }
                });
            }
            return;
        }

        request = new EncodedJsonRequest(Request.Method.POST, URLS.PUBLISH_DYNAMIC_URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Dynamic dynamic;
                if (ResponseHeaderParser.hasError(response)) {
                    ResponseHeaderParser.parseHeader(response);
                    if (callback != null) {
                        callback.onPublished(false, currentDynamic);
                    }
                } else {
                    // The payload is read from the encrypted Body field. If it does not parse,
                    // dynamic stays null and success is still reported, so callers must accept a
                    // null Dynamic together with success.
                    String body = CryptoUtil.decrypt(JsonHelper.getString(response, "Body"));
                    dynamic = null;
                    try {
                        dynamic = JsonModelParser.parseDynamic(new JSONObject(body));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (callback != null) {
                        callback.onPublished(true, dynamic);
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onPublished(false, currentDynamic);
                }
            }
        }) {
            @Override
            public byte[] getBody() {
                // The body is built when the request is sent, from currentDynamic at that moment.
                // Topic posts carry the topic ids and content type, then book or zone fields
                // chosen by contentSourceType. Normal posts always carry the book fields.
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userId", currentDynamic.getUserId());
                params.put("userName", currentDynamic.getUserName());
                params.put("userLogo", currentDynamic.getUserLogo());
                params.put("qaId", currentDynamic.getQaId());
                params.put("contentWord", currentDynamic.getContentWord());
                params.put("contentPic", currentDynamic.getContentPic());
                params.put("contentPicType", currentDynamic.getContentPicType());
                params.put("clientUuid", currentDynamic.getClientUuid());
                if (isTopicPost) {
                    // Topic post: bind topic + bind content
                    params.put("topicIds", currentDynamic.getTopicIds());
                    params.put("bookContentType", currentDynamic.getBookContentType());
                    if (contentSourceType == 1) {
                        // Book
                        params.put("contentBookId", currentDynamic.getContentBookId());
                        params.put("contentBookName", currentDynamic.getContentBookName());
                        params.put("contentBookLogo", currentDynamic.getContentBookLogo());
                        params.put("contentBookStarlevel", currentDynamic.getContentBookStarlevel());
                    } else if (contentSourceType == 2) {
                        // Recommend Zone
                        params.put("contentZoneId", currentDynamic.getContentZoneId());
                        params.put("contentZoneName", currentDynamic.getContentZoneName());
                        params.put("contentZoneCover", currentDynamic.getContentZoneCover());
                    }
                } else {
                    // Normal post
                    params.put("contentBookId", currentDynamic.getContentBookId());
                    params.put("contentBookName", currentDynamic.getContentBookName());
                    params.put("contentBookLogo", currentDynamic.getContentBookLogo());
                    params.put("contentBookStarlevel", currentDynamic.getContentBookStarlevel());
                }
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Compresses each image into its buildCachePath location on a new background thread. The
     * method returns at once and gives no signal when copying finishes.
     */
    public static void copyImagesToCache(final List<String> imageList, final String cacheFolderName) {
        new Thread() {

            @Override
            public void run() {
                for (String path : imageList) {
                    ImageUploader.compressImage(path, buildCachePath(path, cacheFolderName));
                }
            }

        }.start();
    }

    /**
     * Empty entries are skipped, so "a.jpg,,b.jpg" yields two paths. A null contentPic throws
     * NullPointerException from split.
     */
    private void collectImagePaths(Dynamic dynamic) {
        String picStr = dynamic.getContentPic();
        String[] paths = picStr.split(",");
        for (int i = 0; i < paths.length; i++) {
            if (!TextUtils.isEmpty(paths[i])) {
                imagePaths.add(paths[i]);
            }
        }
    }

    public void submitDynamic(Dynamic dynamic) {
        this.currentDynamic = dynamic;
        // A null post is stored and then ignored, and no callback is made.
        if (dynamic == null) {
            return;
        }
        imagePaths = new ArrayList<String>();
        collectImagePaths(dynamic);

        if (imagePaths.size() > 0) {
            // has image
            pendingUploads.clear();
            for (String path : imagePaths) {
                String ext = getFileExtension(path);
                // The name is an uppercase 32-character hex UUID plus the original extension, so
                // two files with the same local name still get distinct remote names.
                String finalName = UUID.randomUUID().toString().replace("-", "").toUpperCase() + ext;
                uploader.enqueue(path, finalName);
                pendingUploads.add(finalName);
            }
        } else {
            // no image, publish immediately
            publishDynamic();
        }
    }

    /**
     * Deletes children before the directory itself, because File.delete fails on a non-empty
     * directory. list() returns null on an I/O error, and failed deletes are ignored.
     */
    public void deleteRecursively(File dir) {

        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String s : children) {
                    deleteRecursively(new File(dir.getAbsolutePath() + File.separator + s));
                }
            }
        }
        dir.delete();

    }

    @Override
    public void progress(String path, double percentage) {

    }

    @Override
    public void complete(String path, boolean isSuccess) {
        // A single failed upload fails the whole post: failure is posted to the UI thread and the
        // uploader is stopped.
        if (!isSuccess) {
            if (callback != null) {
                AppUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPublished(false, currentDynamic);
                    }
                });
            }
            uploader.stop();
        } else {
            if (uploadedUrls.length() != 0) {
                uploadedUrls.append(",");
            }
            uploadedUrls.append(MXRConstant.DYNAMIC_IMAGE_URL + path);
            // The name is removed only if the uploader reports the same name that submitDynamic
            // enqueued.
            pendingUploads.remove(path);

            if (pendingUploads.isEmpty()) {
                // From here on the post holds remote URLs, so a later publish failure hands back
                // the post with URLs rather than local paths.
                currentDynamic.setContentPic(uploadedUrls.toString());
                uploader.stop();
                // After the last upload, the local originals are deleted, then the whole folder of
                // the first image, including any other files in it.
                File firstImageDir = null;
                if (imagePaths.size() > 0) {
                    firstImageDir = new File(imagePaths.get(0)).getParentFile();
                }
                for (String p : imagePaths) {
                    new File(p).delete();
                }
                if (firstImageDir != null && firstImageDir.exists()) {
                    deleteRecursively(firstImageDir);
                }

                publishDynamic();
            }
        }

    }

    /**
     * A false success comes with the submitted post; a true success comes with the post parsed
     * from the server reply.
     */
    public interface PublishCallback {
        void onPublished(boolean success, Dynamic dynamic);
    }

}
