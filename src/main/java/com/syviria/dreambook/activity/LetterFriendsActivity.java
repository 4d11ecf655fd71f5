/*
 * Shows the logged-in user's friends and, once one is confirmed, opens the letter screen for that
 * friend with an image path passed in by the caller. onCreate reads the login user and device from
 * the local database, sets up the list view, and then initData requests the friend list when a
 * network is available. The response fills the shared friends list, which backs the adapter.
 * Tapping a row opens a confirm dialog. Confirming calls sendLetter, which looks for an existing
 * conversation with that friend, starts LetterPushContentActivity and finishes this screen.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.FriendAdapter;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Friend;
import com.syviria.dreambook.model.Letter;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LetterFriendsActivity extends ToolbarActivity implements FriendAdapter.OnFriendClickListener {

    private int userId = 0;
    private String userToken = null;
    private int userLevel = 0;

    /**
     * shareType is read from the StoreBook extra in initData and forwarded to the letter screen
     * only on the successful lookup path of sendLetter.
     */
    private int defaultShareMode = 1;
    private int shareType = 0;
    private String deviceId;

    private String imagePath;
    private RecyclerView friendsRecyclerView;
    private LinearLayoutManager layoutManager;
    private List<Friend> friends;
    private FriendAdapter friendAdapter;


    private void initRecyclerView() {
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        friendsRecyclerView = (RecyclerView) findViewById(R.id.lv_friends_list);
        friendsRecyclerView.setLayoutManager(layoutManager);
    }


    /**
     * Fetches the user's letter conversations and reuses the first one where friendId is the
     * sender or the receiver. For example, if friendId is 7 and the second entry has receiverId 7
     * and messageListID 42, then "42" is sent as MessageListID. When nothing matches, or the body
     * fails to parse into an array, "0" is sent instead. The dialog is passed in so it can be
     * dismissed only after the next screen starts. If the request fails, only a debug log is
     * written and the dialog stays open.
     */
    private void sendLetter(final MaterialDialog dialog, final int friendId) {
        String userIdToken = CryptoUtil.encryptToString(userId + "", true);
        String deviceIdToken = CryptoUtil.encryptToString(deviceId + "", true);
        String url = URLS.PRIVATE_LETTER_LIST + "?user_id=" + userIdToken + "&device_id=" + deviceIdToken;
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // When hasError reports an error, the letter screen still opens, with list id "0",
                // so the user can start a new conversation.
                if (ResponseHeaderParser.hasError(response)) {
                    Intent intent = new Intent(LetterFriendsActivity.this, LetterPushContentActivity.class);
                    intent.putExtra("MessageListID", String.valueOf(0));
                    intent.putExtra("image_path", imagePath);
                    intent.putExtra("receiver_id", friendId);
                    startActivity(intent);
                    dialog.dismiss();
                    LetterFriendsActivity.this.finish();
                    return;
                }
                String body = CryptoUtil.decrypt(response.optString("Body"));
                final List<Letter> letters = new ArrayList<Letter>();
                try {
                    JSONArray mJSONArray = new JSONArray(body);
                    for (int index = 0; index < mJSONArray.length(); index++) {
                        JSONObject jsonObject = mJSONArray.optJSONObject(index);
                        // Entries parsed before a JSONException are kept, so a partial list is
                        // still searched for a match.
                        letters.add(new Letter(
                                jsonObject.optInt("messageListID"),
                                jsonObject.optString("senderName"),
                                jsonObject.optString("senderIcon"),
                                jsonObject.optString("lastestTime"),
                                jsonObject.optString("lastestContent"),
                                1,
                                jsonObject.optInt("senderId"),
                                jsonObject.optInt("receiverId"),
                                jsonObject.optString("receiverName"),
                                jsonObject.optString("receiverIcon")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Stays 0 when no conversation involves this friend.
                int mListID = 0;
                for (int index = 0; index < letters.size(); index++) {
                    if (friendId == letters.get(index).getmSenderId()
                            || friendId == letters.get(index).getmReceiverId()) {
                        mListID = letters.get(index).getmMessageListID();
                        break;
                    }
                }
                Intent intent = new Intent(LetterFriendsActivity.this, LetterPushContentActivity.class);
                intent.putExtra("MessageListID", String.valueOf(mListID));
                intent.putExtra("image_path", imagePath);
                intent.putExtra("receiver_id", friendId);
                intent.putExtra("shareType", shareType);
                startActivity(intent);
                dialog.dismiss();
                LetterFriendsActivity.this.finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
            }
        });
        RequestQueueManager.getInstance().addRequest(request);
    }

    private void initData() {
        StoreBook mStoreBook = (StoreBook) getIntent().getSerializableExtra("StoreBook");
        shareType = mStoreBook.getSdkShareType();
        if (!AppUtil.getInstance().isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
            return;
        }
        loadFriendList();
    }

    /**
     * Requests the friend list for userId, with the id encrypted by CryptoUtil into the "u" query
     * parameter, and rebuilds the shared friends list from the decrypted Body array.
     */
    private void loadFriendList() {
        String token = CryptoUtil.encryptToString(userId + "", true);
        String url = URLS.FRIEND_LIST + "?u=" + token;
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    return;
                }
                String body = CryptoUtil.decrypt(response.optString("Body"));
                // The old entries are cleared before parsing, so a reload replaces the list
                // instead of appending duplicates.
                friends.clear();
                try {
                    JSONArray mJSONArray = new JSONArray(body);
                    for (int index = 0; index < mJSONArray.length(); index++) {
                        JSONObject jsonObject = mJSONArray.optJSONObject(index);
                        friends.add(new Friend(jsonObject.optInt("userId"), jsonObject.optString("userName"), jsonObject.optString("userIcon")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The adapter is created once, on the first non-empty result, and the click
                // listener is wired then. Later results only call notifyDataSetChanged. An empty
                // result leaves the view untouched.
                if (friends.size() > 0) {
                    if (friendAdapter == null) {
                        friendAdapter = new FriendAdapter(LetterFriendsActivity.this, friends);
                        friendAdapter.setOnFriendClickListener(LetterFriendsActivity.this);
                        friendsRecyclerView.setAdapter(friendAdapter);
                    } else {
                        friendAdapter.notifyDataSetChanged();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
            }
        });
        RequestQueueManager.getInstance().addRequest(request);
    }


    @Override
    public void onItemClick(View view, final int position) {
        final MaterialDialog dialog = DialogFactory.buildDefaultDialog(this);
        dialog.setCancelable(false);
        dialog.setContent(getString(R.string.share_for) + friends.get(position).getmUserName());
        dialog.setActionButton(DialogAction.POSITIVE, getResources().getText(R.string.edit_confirm));
        dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              sendLetter(dialog,friends.get(position).getmUserId());
            }
        });
        dialog.setActionButton(DialogAction.NEGATIVE, getResources().getText(R.string.login_no));
        dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_letter_friends);
        DatabaseHelper mDBHelper = DatabaseHelper.getInstance(this);
        userId = mDBHelper.findLoginUserId();
        userToken = mDBHelper.findLoginUserName();
        userLevel = mDBHelper.findLoginUserAccountType();
        deviceId = UserDeviceDao.getInstance().getDeviceId(this, String.valueOf(userId));
        friends = new ArrayList<Friend>();
        imagePath = getIntent().getStringExtra("image_path");
        initRecyclerView();
        initData();

    }
}
