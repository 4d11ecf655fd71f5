/*
 * Binds Reply entries into RecyclerView rows that show the replier's name, the reply text, a
 * relative time, the content being replied to, an unread dot and an avatar. onCreateViewHolder
 * inflates rows through createReplyViewHolder, and onBindViewHolder passes each one to bindReply.
 * bindReply attaches a tap handler and a long-press handler that fires after 500 ms, then fills
 * the views. The click and long-click listeners are set after construction and are read only when
 * an event fires.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.Reply;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.util.List;

public class ReplyAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Reply> replies;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;
    /**
     * Created with no looper argument, so delayed long-click callbacks run on the thread that
     * built the adapter.
     */
    private Handler handler = new Handler();

    public interface OnItemClickListener  {
        void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    public ReplyAdapter(Context context,List<Reply> replies){
        this.context = context;
        this.replies = replies;
    }

    class ReplyViewHolder extends RecyclerView.ViewHolder{

        public TextView replyerName;
        public TextView replyContent;
        public TextView replyTime;
        public TextView myComment;

        public LinearLayout frontView;
        public ImageView unreadDot;

        public View line;
        public ImageView senderLogo;

        public ReplyViewHolder(View v) {
            super(v);

            replyerName = (TextView) v.findViewById(R.id.tv_msg_replyer_name);
            replyContent = (TextView) v.findViewById(R.id.tv_msg_replyer_content);
            replyTime = (TextView) v.findViewById(R.id.tv_msg_replyer_reply_time);
            myComment = (TextView) v.findViewById(R.id.tv_msg_my_comment);

            frontView = (LinearLayout) v.findViewById(R.id.front_view);
            unreadDot = (ImageView) v.findViewById(R.id.img_has_message);

            line = v.findViewById(R.id.line);

            // The view under this id must be a CircleImageView or the cast fails.
            senderLogo = (CircleImageView) v.findViewById(R.id.img_msg_sender_logo);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createReplyViewHolder(parent,viewType);
    }

    public ReplyViewHolder createReplyViewHolder(ViewGroup parent, int viewType){
        View v = LayoutInflater.from(context).inflate(R.layout.activity_reply_item,parent,false);
        return new ReplyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ReplyViewHolder replyViewHolder = (ReplyViewHolder) holder;
        bindReply(replyViewHolder,position);
    }

    /**
     * 给holder重新赋值
     */
    public void bindReply(final ReplyViewHolder replyViewHolder,final int position){

        // The position is captured at bind time, so a row moved without rebinding reports its old
        // position.
        replyViewHolder.frontView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v!=null){
                    clickListener.onItemClick(position);
                }
            }
        });

        replyViewHolder.frontView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // The listener is called 500 ms after the press. Returning true consumes the long
                // click, so no tap fires for it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        longClickListener.onItemLongClick(position);
                    }
                },500);
                return true;
            }
        });

        Reply reply = replies.get(position);
        // A null reply only gets the click handlers; its views keep what an earlier binding set.
        if (reply != null){

            replyViewHolder.replyerName.setText(reply.getmReplyerNickName());

            String replyTime = reply.getmReplyTime();
            // Only non-empty times are reformatted; if parsing throws, the raw string is shown.
            if(!TextUtils.isEmpty(replyTime)){
                try {
                    replyTime = AppUtil.getInstance().formatRelativeTimeString(replyTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            replyViewHolder.replyTime.setText(replyTime);
            // The reply_to_me string is prefixed to the reply's own content.
            replyViewHolder.replyContent.setText(context.getString(R.string.reply_to_me) + reply.getmContent());

            // Message type 2 puts the my_books string before the replied-to content; every other
            // type uses my_comments.
            if (reply.getmMsgType() == 2) {
                replyViewHolder.myComment.setText(context.getString(R.string.my_books) + reply.getmReplyedContent());
            } else {
                replyViewHolder.myComment.setText(context.getString(R.string.my_comments) + reply.getmReplyedContent());
            }

            // Only a read flag of exactly 1 hides the dot.
            if (reply.getmHasread() == 1) {
                replyViewHolder.unreadDot.setVisibility(View.GONE);
            } else {
                replyViewHolder.unreadDot.setVisibility(View.VISIBLE);
            }

            // resize scales the image to fit within 90 by 90 pixels, and centerInside keeps its
            // aspect ratio. Picasso needs the resize for centerInside to take effect.
            if (!TextUtils.isEmpty(reply.getmUserIcon())) {
                Picasso.with(context)
                        .load(reply.getmUserIcon())
                        .resize(90,90)
                        .placeholder(R.drawable.message_dreamer_default)
                        .error(R.drawable.message_dreamer_default)
                        .centerInside()
                        .into(replyViewHolder.senderLogo);
            } else {
                // With no icon URL the default drawable is set directly and no image request is
                // made.
                replyViewHolder.senderLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.message_dreamer_default));
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return replies == null ? 0: replies.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener){
        this.longClickListener = listener;
    }

}
