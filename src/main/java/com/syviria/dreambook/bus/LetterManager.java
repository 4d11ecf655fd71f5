/*
 * Posts image letters once their image upload finishes. addPending queues a letter and its
 * receiver under the image URL key; the uploader then reports progress and completion through the
 * UploadListener methods. On success uploadImage sends a POST to the share or reply endpoint with
 * the image's server URL. A good response fills the letter's message ids, notifies the callback
 * and drops the pending entry, while a failed upload or request drops it without notice.
 */
package com.syviria.dreambook.bus;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.LetterContent;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.cache.ImageUploader;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LetterManager implements ImageUploader.UploadListener {

    private Context context;
    private int receiverId;
    /**
     * Pending letters keyed by local image URL in insertion order; pendingReceivers uses the same
     * keys.
     */
    private LinkedHashMap<String, LetterContent> pendingLetters = new LinkedHashMap<String, LetterContent>();
    private HashMap<String, Integer> pendingReceivers = new HashMap<String, Integer>();
    private ImageUploader uploader = new ImageUploader("letter");
    private LetterCallback callback;

    private static LetterManager instance;

    private LetterManager() {
    }

    public static LetterManager getInstance() {
        if (instance == null) {
            instance = new LetterManager();
        }
        return instance;
    }

    public interface LetterCallback {
        void onLetterImageUploaded(LetterContent content);
    }

    private void uploadImage(final String key, final LetterContent content) {
        final String url = MXRConstant.LETTER_IMAGE_URL + key;
        // The receiver is read now and is null if the key was already removed, which then goes
        // into the request body as null.
        final Integer letterReceiverId = pendingReceivers.get(key);
        if (url.length() > 0) {
            String reqUrl;
            // Share letters go to the share endpoint with sender and receiver; all others are
            // replies to an existing message list.
            if (content.getIsShare()) {
                reqUrl = URLS.SHARE_IMAGE_TO_LETTER;
            } else {
                reqUrl = URLS.PRIVATE_LETTER_REPLY;
            }

            EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, reqUrl, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject arg0) {
                            // A response whose header reports an error is ignored and the entry
                            // stays pending.
                            boolean isError = ResponseHeaderParser.hasError(arg0);
                            if (!isError) {
                                // The body comes back encrypted and is decrypted before parsing;
                                // missing ids become 0 through optInt, so the list id string would
                                // be "0".
                                String responseBody = CryptoUtil.decrypt(arg0.optString("Body"));
                                try {
                                    JSONObject object = new JSONObject(responseBody);
                                    int msgId = object.optInt("messageContentId");
                                    content.setMessageID(msgId);

                                    int msgListId = object.optInt("messageListId");
                                    content.setMessageListId("" + msgListId);

                                    if (callback != null) {
                                        callback.onLetterImageUploaded(content);
                                    }
                                    // The entry is removed only after the callback; a JSON parse
                                    // error leaves it pending.
                                    removePending(key);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError arg0) {
                            Logger.logDebug("error");
                            // A network error drops the letter without telling the callback.
                            removePending(key);
                        }
                    }) {

                @Override
                public byte[] getBody() {
                    // The body is built when Volley sends the request, so it reads the letter's
                    // fields as they are at that moment.
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    if (content.getIsShare()) {
                        // context comes from the most recent addPending call.
                        map.put("senderId", DatabaseHelper.getInstance(context).findLoginUserId());
                        map.put("receiverId", letterReceiverId);
                        map.put("contentType", "image");
                        map.put("content", url);
                    } else {
                        map.put("messageListID", content.getMessageListId());
                        map.put("replierID", "" + content.getReplierID());
                        map.put("replyContent", url);
                        map.put("replyContentType", "image");
                    }
                    return encodeBody(map);
                }

            };

            RequestQueueManager.getInstance().addRequest(request);
        }
    }

    public void setCallback(LetterCallback callback) {
        this.callback = callback;
    }

    /**
     * Clears both maps for the key so they stay in step.
     */
    public void removePending(String imageUrl) {
        pendingLetters.remove(imageUrl);
        pendingReceivers.remove(imageUrl);
    }

    public void addPending(String imageUrl, LetterContent content, Context context, int receiverId) {
        // Adding the same URL again replaces both entries, and the latest context is used by every
        // later share request.
        this.context = context;
        this.receiverId = receiverId;
        pendingLetters.put(imageUrl, content);
        pendingReceivers.put(imageUrl, receiverId);
    }

    public ImageUploader getUploader() {
        return uploader;
    }

    public LinkedHashMap<String, LetterContent> getPendingLetters() {
        return pendingLetters;
    }

    /**
     * Only a successful upload posts the pending letter for this URL. A failed upload drops it.
     */
    @Override
    public void complete(String imageUrl, boolean success) {
        // Unknown URLs are ignored, so a completion for a removed letter does nothing.
        LetterContent content = pendingLetters.get(imageUrl);
        if (content != null) {
            if (success) {
                uploadImage(imageUrl, content);
            } else {
                removePending(imageUrl);
            }
        }
    }

    @Override
    public void progress(String imageUrl, double pos) {
        LetterContent content = pendingLetters.get(imageUrl);
        if (content != null) {
            // pos is a fraction from 0 to 1 turned into a percent; 0.375 becomes 37, with the
            // fraction dropped.
            content.setProgress((int) (pos * 100));
        }
    }
}
