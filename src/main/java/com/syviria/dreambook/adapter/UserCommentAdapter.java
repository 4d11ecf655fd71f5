/*
 * Lists user comments in a RecyclerView, each row showing nickname, content, an optional relative
 * time and, for replies, a "reply" label with the earlier commenter's name. bindComment fills a
 * row and adjusts nickname widths depending on whether the comment is a reply. The click listener
 * is handed to each holder when it is created, and a tap on a row's content area reports the
 * tapped view and the holder's layout position.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.UserCommentContent;
import com.syviria.dreambook.util.AppUtil;

import java.util.List;

public class UserCommentAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<UserCommentContent> comments;
    /**
     * Copied into each holder at creation, so setListener must be called before holders are
     * created; earlier holders keep the old value, and a null one makes their taps do nothing.
     */
    private CommentClickListener listener;

    public interface CommentClickListener {
        public void onItemClick(View view, int position);
    }

    public UserCommentAdapter(Context context, List<UserCommentContent> comments) {
        this.context = context;
        this.comments = comments;
    }

    public UserCommentHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.user_comment_content_item, parent, false);
        UserCommentHolder holder = new UserCommentHolder(itemView,listener);
        return holder;
    }

    public void setListener(CommentClickListener listener) {
        this.listener = listener;
    }

    public void bindComment(final UserCommentHolder holder, int position) {
        UserCommentContent comment = comments.get(position);
        holder.nickname.setText(comment.getNickname());
        holder.content.setText(comment.getContent());
        // A time of 0 hides the time view; any other value is shown as relative time.
        if (comment.getTime() == 0) {
            holder.time.setVisibility(View.GONE);
        } else {
            holder.time.setVisibility(View.VISIBLE);
            holder.time.setText(AppUtil.getInstance().formatRelativeTime(comment.getTime()));
        }

        // An empty old nickname means a plain comment, so the reply views are hidden.
        if (TextUtils.isEmpty(comment.getOldNickname())) {
            holder.replyLabel.setVisibility(View.GONE);
            holder.oldName.setVisibility(View.GONE);
            // setMaxWidth overrides the 6-em limit a recycled holder may still carry from a reply
            // row, letting the nickname use the full width.
            holder.nickname.setMaxWidth(Integer.MAX_VALUE);
        } else {
            holder.replyLabel.setVisibility(View.VISIBLE);
            holder.oldName.setVisibility(View.VISIBLE);
            // Both names are capped at 6 ems so the nickname, the reply label and the old name
            // share the row.
            holder.nickname.setMaxEms(6);
            holder.oldName.setMaxEms(6);
            holder.oldName.setText(comment.getOldNickname());
        }
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindComment((UserCommentHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Static, so it cannot reach the adapter's fields and takes the listener as a constructor
     * argument instead.
     */
    public static class UserCommentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView nickname;
        public TextView content;
        public TextView time;
        public RelativeLayout contentLayout;
        public TextView replyLabel;
        public TextView oldName;

        private CommentClickListener listener;

        public UserCommentHolder(View itemView, CommentClickListener listener) {
            super(itemView);
            nickname = (TextView) itemView.findViewById(R.id.tv_username);
            content = (TextView) itemView.findViewById(R.id.tv_content);
            time = (TextView) itemView.findViewById(R.id.tv_time);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.rl_content);
            replyLabel = (TextView) itemView.findViewById(R.id.tv_reply);
            oldName = (TextView) itemView.findViewById(R.id.tv_oldname);

            this.listener = listener;
            contentLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Reports the layout position, the row's place as currently laid out.
                listener.onItemClick(v, getLayoutPosition());
            }
        }
    }
}
