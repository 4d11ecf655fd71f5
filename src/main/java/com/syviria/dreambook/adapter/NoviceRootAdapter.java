/*
 * Shows beginner guide messages as single-media cards with a cover, caption and unread dot, and
 * opens the linked content on tap. The constructor reads the logged-in user's id, name, account
 * type and device id once, and openMessage later mixes them into the opened URL. onBindViewHolder
 * stores each message's first reply fields as tags on the card root, and the click handler reads
 * them back. A tap marks the message read and saves the whole list to a per-user file, then either
 * jumps to a book zone or builds a MessagePushContentActivity intent through openMessage.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syviria.collection.ReadingStatsTracker;
import com.syviria.collection.util.AppStorage;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.activity.MessagePushContentActivity;
import com.syviria.dreambook.model.NoviceRootBean;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DensityUtil;
import com.syviria.dreambook.util.FileObjectStore;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.net.VersionParamUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;

public class NoviceRootAdapter extends RecyclerView.Adapter {

    private Context                     context;
    private List<NoviceRootBean> messages;
    /**
     * Time of the last handled tap; taps within 800 ms of it are ignored.
     */
    private long                        lastClickTime = 0;
    private DatabaseHelper              userSession;
    private String                      userToken;
    private int                         userId        = 0;
    private String                      sessionKey;
    private int                         levelId       = 0;

    public NoviceRootAdapter(Context context, List<NoviceRootBean> messages) {
        this.messages = messages;
        this.context = context;
        // User fields are fixed at construction, so URLs built after a login change still carry
        // the earlier user's values until a new adapter is made.
        userSession = DatabaseHelper.getInstance(context);
        userId = userSession.findLoginUserId();
        userToken = userSession.findLoginUserName();
        levelId = userSession.findLoginUserAccountType();
        sessionKey = UserDeviceDao.getInstance().getDeviceId(context, String.valueOf(userId));
    }

    private void loadCover(ImageView imageView, String url) {
        // A null or empty URL leaves the ImageView untouched, so a recycled card can keep the
        // previous cover.
        if (!TextUtils.isEmpty(url)) {
            Picasso.with(context)
                    .load(url).transform(new SquareTransform()).error(R.drawable.ic_launcher)
                    .into(imageView);
        }
    }


    /**
     * Picasso transformation for covers; key() returns "square()", which Picasso uses to tell
     * cached results apart, so a change to the scaling rule should change the key too.
     */
    private class SquareTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            Bitmap result = null;
            int width = source.getWidth();
            int height = source.getHeight();
            Log.d("image_1", "width"+width+"height"+height);
            int bitMapWidth;
            int bitMapHeight;
            // The shorter side is scaled to 100dp, keeping the aspect ratio
            if (width > height) {
                bitMapHeight = DensityUtil.dpToPx(context, 100f);
                // For example, if dpToPx returns 300 for a 400x200 image, the result is 600x300;
                // integer division drops any fraction.
                bitMapWidth = bitMapHeight * width / height;
            }else {
                bitMapWidth = DensityUtil.dpToPx(context, 100f);
                bitMapHeight = bitMapWidth * height / width;
            }
            result = Bitmap.createScaledBitmap(source, bitMapWidth, bitMapHeight, false);
            // Picasso expects the source to be recycled when a new bitmap is returned, but it must
            // not be recycled when createScaledBitmap hands back the same object.
            if (result != source) {
                source.recycle();
            }

            return result != null ? result : source;
        }

        @Override
        public String key() {
            return "square()";
        }
    }

    /**
     * Holds the views of one card; only the root layout takes clicks.
     */
    class MediaViewHolder extends LetterAdapter2.BaseHolder implements View.OnClickListener {

        public TextView      descView;

        public RelativeLayout rootLayout;

        public ImageView     coverView;

        public ImageView redDot;

        public RelativeLayout detailsLayout;

        public MediaViewHolder(View root) {
            super(root);
            rootLayout = (RelativeLayout) root.findViewById(R.id.rl_single_media);
            descView = (TextView) root.findViewById(R.id.tv_media_desc);
            coverView = (ImageView) root.findViewById(R.id.iv_media_cover);
            detailsLayout = (RelativeLayout)root.findViewById(R.id.rl_show_details);
            redDot = (ImageView) root.findViewById(R.id.iv_red_letter);
            rootLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_single_media:
                    // The read flag is set and saved before the debounce check, so even an ignored
                    // quick tap clears the red dot. The file name ends in the user id, so each
                    // user keeps separate read state.
                    messages.get(getAdapterPosition()).setIsRead(1);
                    FileObjectStore.writeObjectFile(context,messages,".file_novice_root"+userId);
                    notifyDataSetChanged();
                    if (System.currentTimeMillis() - lastClickTime >= 800) {
                        lastClickTime = System.currentTimeMillis();
                        Object clickTypeTag = v.getTag(R.id.imageClickType);
                        Object clickContentTag = v.getTag(R.id.imageClickContent);
                        String clickType = clickTypeTag != null ? (String) clickTypeTag : null;
                        String clickContent = clickContentTag != null ? (String) clickContentTag : null;
                        // A "zone" click opens the book list for a tag id, so clickContent must
                        // then be an integer string, or parseInt throws.
                        if (!TextUtils.isEmpty(clickType) && "zone".equals(clickType)) {
                            Intent intent = new Intent(context, BooksActivity.class);
                            intent.putExtra("tagId", Integer.parseInt(clickContent));
                            intent.putExtra("message_center_param", "letter");
                            intent.putExtra("download_source_type", 6);
                            context.startActivity(intent);
                            return;
                        }

                        // The plain root tag holds the reply's image click content, used here as
                        // the URL. The external_id tag must be set, since unboxing a null Integer
                        // throws; onBindViewHolder always sets it.
                        String url = (String) v.getTag();
                        int msgId = (Integer) v.getTag(R.id.external_id);
                        if (url != null && !"".equals(url.trim())) {
                            // The link visit is recorded before the content opens.
                            ReadingStatsTracker.getInstance().recordLink(msgId, 0, 0, userId, "", -1, AppStorage.getInstance().formatTime(System.currentTimeMillis()));
                            openMessage(url, v);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the content intent from the tags on the card root; each optional tag is added only
     * when it is present.
     */
    private void openMessage(String url, View rootView) {

        if(!TextUtils.isEmpty(url)){
            Intent intent = new Intent(context, MessagePushContentActivity.class);
            intent.putExtra("comfrom", 0);
            intent.putExtra("mCurrentPage", 4);
            intent.putExtra("mTitleName", context.getString(R.string.novice_boot));
            intent.putExtra("msgType", "100");
            Object topicName = rootView.getTag(R.id.topicName);
            if (null != topicName) {
                intent.putExtra("topicName", (String) topicName);
            }
            Object externalId = rootView.getTag(R.id.external_id);
            if (null != externalId) {
                intent.putExtra("externalId", ((Integer) externalId).intValue());
            }
            Object externalType = rootView.getTag(R.id.external_type);
            if (null != externalType) {
                intent.putExtra("typeNotice", (String) externalType);
            }
            Object isCanComment = rootView.getTag(R.id.iscancomment);
            if (null != externalId) {
                intent.putExtra("isCanComment", ((Integer) isCanComment).intValue());
            }
            // URLs containing "toNotiWeb" get a fixed message id from CryptoUtil.decrypt; all
            // others get "-1".
            if (url.contains("toNotiWeb")) {
                String para = url.split("para=")[1];
                intent.putExtra("mMsgId", CryptoUtil.decrypt("DgAAAAlLSTJM"));
            } else {
                intent.putExtra("mMsgId", "-1");
            }

            if (!(url.contains("http://") || url.contains("https:") || url.contains("ftp:"))) {
                url = "http://" + url;
            }

            // Only URLs that already have a query part get the encoded user params and user_id,
            // which is why user_id is joined with "&".
            if (url.contains("?")) {
                url = ServiceHub.getInstance().encodeParams(url, userId, sessionKey, levelId, userToken);
                url += "&user_id=" + userId;
            }

            // Version params are added to every URL, with or without a query part.
            url = VersionParamUtil.appendVersionParams(context, url);
            intent.putExtra("MessageUrl", url);
            if (rootView != null) {
                // The cover view's tag and the caption text become the share image URL and title.
                View cover = rootView.findViewById(R.id.iv_media_cover);
                TextView desc = (TextView) rootView.findViewById(R.id.tv_media_desc);
                if (cover != null) {
                    intent.putExtra("shareBitmapUrl",
                            (String) cover.getTag());
                }
                if (desc != null) {
                    intent.putExtra("shareTitle", desc.getText().toString());
                }
                Object tag = rootView.getTag(R.id.external);
                if(null != tag){
                    intent.putExtra("externalWeb", (Boolean) tag);
                }
            }
            context.startActivity(intent);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NoviceRootBean message = messages.get(position);
        MediaViewHolder mediaHolder = (MediaViewHolder) holder;
        // isRead 0 means unread and shows the dot; any other value hides it, and INVISIBLE keeps
        // its layout space.
        if (message.getIsRead() == 0) {
            mediaHolder.redDot.setVisibility(View.VISIBLE);
        } else {
            mediaHolder.redDot.setVisibility(View.INVISIBLE);
        }
        // Only the first reply is shown; an empty reply list throws here.
        NoviceRootBean.Reply reply = (NoviceRootBean.Reply) message.getReplyContent().get(0);
        loadCover(mediaHolder.coverView, reply.getMessageContent());
        // The plain tag and the imageClickContent tag get the same value; the click handler reads
        // the plain one as the URL.
        mediaHolder.rootLayout.setTag(reply.getImageClickContent());
        mediaHolder.descView.setText(reply.getImageExplanation());
        mediaHolder.rootLayout.setTag(R.id.external_id, message.getMessageContentId());
        mediaHolder.rootLayout.setTag(R.id.external_name,"");
        mediaHolder.rootLayout.setTag(R.id.external_type, reply.getMessageType());
        mediaHolder.rootLayout.setTag(R.id.iscancomment, reply.getCanComment());
        mediaHolder.rootLayout.setTag(R.id.topicName, reply.getTopicName());
        mediaHolder.rootLayout.setTag(R.id.imageClickType, reply.getImageClickType());
        mediaHolder.rootLayout.setTag(R.id.imageClickContent, reply.getImageClickContent());
    }




    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the RecyclerView's layout params are not applied to the
        // card's root.
        View view = LayoutInflater.from(context).inflate(R.layout.activity_letter_item_left_single_media,null);
        return new MediaViewHolder(view);
    }
}
