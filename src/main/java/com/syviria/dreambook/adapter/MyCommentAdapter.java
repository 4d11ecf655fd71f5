/*
 * Lists the current user's comment messages. Every row shows the same nickname and avatar given to
 * the constructor, a relative reply time, and two lines of text chosen by message type. Types 1, 2
 * and 5 read as the user commenting, with a prefix before the content that was replied to. Types
 * 3, 4 and 7 read as the user replying to another user by nickname. Tapping a row's front view
 * sends its position to OnCommentReplyListener.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.MyComment;
import com.syviria.dreambook.util.AppUtil;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.util.List;

/**
 * 我的评论
 */
public class MyCommentAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<MyComment> comments;
    //评论者nickname
    private String nickname;
    /**
     * The avatar URL used for every row.
     */
    private String logoUrl;

    public MyCommentAdapter(Context context, List<MyComment> comments, String nickname, String logoUrl) {
        this.context = context;
        this.comments = comments;
        this.nickname = nickname;
        this.logoUrl = logoUrl;
    }

    public CommentViewHolder createHolder(ViewGroup parent, int viewType) {
        // With a null root, the XML root's layout_* attributes are not applied to the row.
        View view = LayoutInflater.from(context).inflate(R.layout.activity_my_comment_item, null);
        return new CommentViewHolder(view);
    }

    public void bindHolder(CommentViewHolder holder, final int position) {
        final MyComment comment = comments.get(position);
        // A null comment leaves the recycled row showing its previous content.
        if (comment != null) {
            //评论者
            holder.nicknameView.setText(nickname);
            //评论时间
            String replyTime = comment.getmReplyTime();
            // An empty time leaves the time view as it is; a parse failure prints the stack
            // trace and clears the time view.
            if(!TextUtils.isEmpty(replyTime)){
                try {
                    String timeString = AppUtil.getInstance().formatRelativeTimeString(replyTime);
                    holder.replyTimeView.setText(timeString);
                } catch (ParseException e) {
                    e.printStackTrace();
                    holder.replyTimeView.setText("");
                }
            }
            //动作,根据类型显示文字
            //1.关注动态
            //2.收藏动态
//            3.评论用户回复我的评论
//            4.评论我回复的评论
          //  5.评论我有所真知评论暂定
//            7.评论用户回复他的评论
            //我评论关注用户联系
            if(comment.getmMsgType() == 1){
                // Types 1, 2 and 5 differ only in the prefix before the replied-to content:
                // notice, books or dynamic. Types 3, 4 and 7 show the replied-to user's nickname
                // followed by a full-width colon. Type 6 or any unlisted type leaves both texts
                // from the previous bind.
                holder.replyContentView.setText(nickname + context.getString(R.string.comment) + comment.getmReplyContent());
                holder.repliedContentView.setText(context.getString(R.string.notice) + comment.getmReplyedContent());
            }//评论我收藏动态
            else if(comment.getmMsgType() == 2){
                holder.replyContentView.setText(nickname + context.getString(R.string.comment) + comment.getmReplyContent());
                holder.repliedContentView.setText(context.getString(R.string.books) + comment.getmReplyedContent());
            }//回复评论|3-4
            else if(comment.getmMsgType() == 3 || comment.getmMsgType() == 4){
                //我的回复内容
                holder.replyContentView.setText(nickname + context.getString(R.string.reply_comment) + comment.getmReplyedNickName()+ "："+ comment.getmReplyContent());
                //被评论者和评论内容
                holder.repliedContentView.setText(comment.getmReplyedNickName() + "：" + comment.getmReplyedContent());
            }//评论--我的有所真知
            else if(comment.getmMsgType() == 5){
                holder.replyContentView.setText(nickname + context.getString(R.string.comment) + comment.getmReplyContent());
                holder.repliedContentView.setText(context.getString(R.string.dynamic) + comment.getmReplyedContent());
            }//用户--回复他的评论
            else if(comment.getmMsgType() == 7){
                //我的回复内容
                holder.replyContentView.setText(nickname + context.getString(R.string.reply_comment) + comment.getmReplyedNickName()+ "："+ comment.getmReplyContent());
                //被评论者和评论内容
                holder.repliedContentView.setText(comment.getmReplyedNickName() + "：" + comment.getmReplyedContent());
            }
            //头像
            if(!TextUtils.isEmpty(logoUrl)){
                // Loaded at 90 by 90 pixels and scaled with centerInside; the default image shows
                // while loading and if the load fails.
                Picasso.with(context).load(logoUrl).resize(90,90)
                        .placeholder(R.drawable.message_dreamer_default)
                        .error(R.drawable.message_dreamer_default).centerInside()
                        .into(holder.logoView);
            }else{
                // An empty URL sets the default image directly, without going through Picasso.
                holder.logoView.setImageResource(R.drawable.message_dreamer_default);
            }
            //setOnclickListener
            holder.frontView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read when the click happens, so it can be set after binding,
                    // but it must be set before the first tap. The position is the one captured
                    // when the row was bound.
                    listener.onReplyClick(position);
                }
            });
        }
    }

    private OnCommentReplyListener listener;

    public void setListener(OnCommentReplyListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return comments == null ? 0 : comments.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((CommentViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public interface OnCommentReplyListener {
        void onReplyClick(int position);
    }

    class CommentViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout frontView;
        public TextView nicknameView;
        public TextView replyTimeView;
        public TextView replyContentView;
        public TextView repliedContentView;
        public View lineView;
        public ImageView logoView;
        public CommentViewHolder(View itemView) {
            super(itemView);
            nicknameView = (TextView) itemView.findViewById(R.id.tv_my_nickname);
            replyTimeView = (TextView) itemView.findViewById(R.id.tv_reply_time);
            replyContentView = (TextView) itemView.findViewById(R.id.tv_my_reply_content);
            repliedContentView = (TextView) itemView.findViewById(R.id.tv_replyed_content);
            frontView = (LinearLayout) itemView.findViewById(R.id.front_view);
            lineView = itemView.findViewById(R.id.line);
            logoView = (ImageView)itemView.findViewById(R.id.img_my_logo);
        }
    }

}
