/*
 * Binds a list of BookComment objects into RecyclerView rows. Each row shows the author, the like
 * state and count, an optional star rating, a relative time, the comment text and up to two reply
 * previews. onCreateViewHolder inflates a row and hands the adapter's current listener to the new
 * holder. The holder then reports clicks on the row container and on the delete, like and comment
 * icons. onBindViewHolder sets every visibility in both branches of each check, so a recycled
 * holder never keeps the previous comment's state. Because each holder keeps the listener it was
 * built with, setItemClickListener has to be called before any holders are created.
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
import com.syviria.dreambook.model.BookComment;
import com.syviria.dreambook.model.UserCommentContent;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.syviria.dreambook.view.widget.StarView;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 评论列表适配器
 */

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

    private Context context;
    /**
     * Held by reference and never copied, so changes made to the caller's list appear here and
     * must be followed by the usual RecyclerView notify calls.
     */
    private List<BookComment> comments;

    // 监听：点赞、评论、删除、查看回复
    private CommentItemClickListener itemClickListener;

    public CommentAdapter(Context context, List<BookComment> commentList) {
        this.context = context;
        comments = commentList;
    }

    @Override
    public CommentViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.book_comment_content_item, parent, false);
        // The listener is read only at this moment, so a later setItemClickListener call does not
        // reach holders that already exist.
        CommentViewHolder holder = new CommentViewHolder(view, itemClickListener);
        return holder;
    }

    /**
     * Reaches only holders created after this call, since each CommentViewHolder copies the
     * reference in its constructor.
     */
    public void setItemClickListener(CommentItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, final int position) {
        final BookComment comment = comments.get(position);
        // Cached comments hide the delete, like and comment icons. Both branches set all three, so
        // a reused row never keeps icons from the comment it showed before.
        if (comment.isCache()) {
            holder.deleteIcon.setVisibility(View.GONE);
            holder.zanIcon.setVisibility(View.GONE);
            holder.commentIcon.setVisibility(View.GONE);
        } else {
            holder.deleteIcon.setVisibility(View.VISIBLE);
            holder.zanIcon.setVisibility(View.VISIBLE);
            holder.commentIcon.setVisibility(View.VISIBLE);
        }
        // An empty or null avatar URL shows the default head drawable directly. Otherwise Picasso
        // shows the same drawable while loading and if the load fails.
        if (TextUtils.isEmpty(comment.getUserAvatar())) {
            holder.avatarImage.setImageResource(R.drawable.head_default);
        } else {
            Picasso.with(context).load(comment.getUserAvatar()).placeholder(R.drawable.head_default).error(R.drawable.head_default).into(holder.avatarImage);
        }
        holder.nicknameText.setText(comment.getNickname());
        // The icon changes only by drawable, not by visibility, so the cache check above still
        // decides whether it is shown.
        if (comment.isZan()) {
            holder.zanIcon.setImageResource(R.drawable.select_comment_zan_green_small);
        } else {
            holder.zanIcon.setImageResource(R.drawable.select_comment_zan_gray_small);
        }
        // INVISIBLE rather than GONE keeps the space the count text takes in the row when there
        // are no likes.
        if (comment.getZanCount() > 0) {
            holder.zanCountText.setVisibility(View.VISIBLE);
            holder.zanCountText.setText(String.valueOf(comment.getZanCount()));
        } else {
            holder.zanCountText.setVisibility(View.INVISIBLE);
        }
        // A star number of zero hides both the rating label and the StarView. Any other value is
        // halved before drawing, so 7 becomes 3.5 and 10 becomes 5.0.
        if (comment.getStarNum() == 0) {
            holder.remarkText.setVisibility(View.GONE);
            holder.ratingView.setVisibility(View.GONE);
        } else {
            holder.remarkText.setVisibility(View.VISIBLE);
            holder.ratingView.setVisibility(View.VISIBLE);
            holder.ratingView.setGrade(context, comment.getStarNum() / 2.0f);
        }
        holder.timeText.setText(AppUtil.getInstance().formatRelativeTime(comment.getTime()));
        holder.contentText.setText(comment.getContent());
        // Only the visibility of the reply count text is set here; its text is never set by this
        // adapter.
        if (comment.getCommentCount() > 0) {
            holder.replyCountText.setVisibility(View.VISIBLE);
        } else {
            holder.replyCountText.setVisibility(View.GONE);
        }
        // The logged-in user's ID is read from DatabaseHelper on every bind and compared with the
        // comment author's ID.
        long loginUserID = DatabaseHelper.getInstance(context).findLoginUserId();
        // 如果是自己的评论，则显示删除图标
        if (comment.getUserID() == loginUserID) {
            // This runs after the cache check, so the delete icon's final visibility depends only
            // on whether the logged-in user wrote the comment.
            holder.deleteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.deleteIcon.setVisibility(View.GONE);
        }
        // A null or empty reply list hides the whole reply container. One reply fills the first
        // slot and hides the second. Two or more fill both slots from indexes 0 and 1; for
        // example, a list of five replies shows only its first two.
        if (comment.getCommentReplyList() != null) {
            if (comment.getCommentReplyList().size() == 0) {
                holder.replyContainer.setVisibility(View.GONE);
            } else {
                holder.replyContainer.setVisibility(View.VISIBLE);
                if (comment.getCommentReplyList().size() == 1) {
                    holder.firstReplyLayout.setVisibility(View.VISIBLE);
                    holder.secondReplyLayout.setVisibility(View.GONE);
                    // Each element is cast to UserCommentContent, so any other element type makes
                    // this line throw ClassCastException.
                    UserCommentContent replyContent1 = (UserCommentContent) comment.getCommentReplyList().get(0);
                    // An empty old nickname hides the reply label and the old-name text, leaving
                    // the nickname and content. A non-empty one shows both, with the old nickname
                    // filled in.
                    if (TextUtils.isEmpty(replyContent1.getOldNickname())) {
                        holder.firstUsernameText.setText(replyContent1.getNickname());
                        holder.firstReplyLabel.setVisibility(View.GONE);
                        holder.firstOldNameText.setVisibility(View.GONE);
                        holder.firstContentText.setText(replyContent1.getContent());
                    } else {
                        holder.firstUsernameText.setText(replyContent1.getNickname());
                        holder.firstReplyLabel.setVisibility(View.VISIBLE);
                        holder.firstOldNameText.setVisibility(View.VISIBLE);
                        holder.firstOldNameText.setText(replyContent1.getOldNickname());
                        holder.firstContentText.setText(replyContent1.getContent());
                    }
                } else {
                    // Both slots are made visible again here, because a reused row may have hidden
                    // the second one for a single-reply comment.
                    holder.firstReplyLayout.setVisibility(View.VISIBLE);
                    holder.secondReplyLayout.setVisibility(View.VISIBLE);
                    UserCommentContent replyContent1 = (UserCommentContent) comment.getCommentReplyList().get(0);
                    if (TextUtils.isEmpty(replyContent1.getOldNickname())) {
                        holder.firstUsernameText.setText(replyContent1.getNickname());
                        holder.firstReplyLabel.setVisibility(View.GONE);
                        holder.firstOldNameText.setVisibility(View.GONE);
                        holder.firstContentText.setText(replyContent1.getContent());
                    } else {
                        holder.firstUsernameText.setText(replyContent1.getNickname());
                        holder.firstReplyLabel.setVisibility(View.VISIBLE);
                        holder.firstOldNameText.setVisibility(View.VISIBLE);
                        holder.firstOldNameText.setText(replyContent1.getOldNickname());
                        holder.firstContentText.setText(replyContent1.getContent());
                    }
                    // The second reply follows the same old-nickname rule as the first, using its
                    // own set of views.
                    UserCommentContent replyContent2 = (UserCommentContent) comment.getCommentReplyList().get(1);
                    if (TextUtils.isEmpty(replyContent2.getOldNickname())) {
                        holder.secondUsernameText.setText(replyContent2.getNickname());
                        holder.secondReplyLabel.setVisibility(View.GONE);
                        holder.secondOldNameText.setVisibility(View.GONE);
                        holder.secondContentText.setText(replyContent2.getContent());
                    } else {
                        holder.secondUsernameText.setText(replyContent2.getNickname());
                        holder.secondReplyLabel.setVisibility(View.VISIBLE);
                        holder.secondOldNameText.setVisibility(View.VISIBLE);
                        holder.secondOldNameText.setText(replyContent2.getOldNickname());
                        holder.secondContentText.setText(replyContent2.getContent());
                    }
                }
            }
        } else {
            holder.replyContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Unlike CommentListAdapter, the count is not capped, so every comment in the list gets a
        // row.
        return comments.size();
    }

    /**
     * 评论项点击事件监听器
     */
    public interface CommentItemClickListener {
        /**
         * 点击事件
         * @param parent 评论项视图
         * @param view 被点击视图
         * @param position 被点击项索引
         */
        void onItemClick(View parent, View view, int position);
    }

    /**
     * 评论ViewHolder
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Copied from the adapter when the holder is built; when it is null, clicks are received
         * but ignored.
         */
        private CommentItemClickListener itemClickListener;

        // 评论内容部分
        private LinearLayout containerLayout;           // 评论容器
        private CircleImageView avatarImage;            // 头像
        private TextView nicknameText;                  // 昵称
        private ImageView deleteIcon;                   // 删除图标
        private ImageView zanIcon;                      // 点赞图标
        private TextView zanCountText;                  // 点赞数
        private TextView praiseAnimText;                // 点赞动画
        private ImageView commentIcon;                  // 评论图标
        private TextView remarkText;                    // 标注：评分
        private StarView ratingView;                    // 评分：自定义星星视图
        private TextView timeText;                      // 时间
        private TextView contentText;                   // 评论内容

        // 回复内容部分
        private LinearLayout replyContainer;            // 回复内容容器
        private LinearLayout firstReplyLayout;          // 第一条回复
        private TextView firstUsernameText;
        private TextView firstReplyLabel;
        private TextView firstOldNameText;
        private TextView firstContentText;
        private LinearLayout secondReplyLayout;         // 第二条回复
        private TextView secondUsernameText;
        private TextView secondReplyLabel;
        private TextView secondOldNameText;
        private TextView secondContentText;
        private TextView replyCountText;                // 回复数

        /**
         * 构造方法
         * @param view 视图
         * @param itemClickListener 点击事件监听器
         */
        public CommentViewHolder(View view, CommentItemClickListener itemClickListener) {
            super(view);
            // Every child view is looked up once per holder, so binding a recycled row only sets
            // content.
            containerLayout = (LinearLayout) view.findViewById(R.id.ll_container);
            avatarImage = (CircleImageView) view.findViewById(R.id.civ_img);
            nicknameText = (TextView) view.findViewById(R.id.tv_username);
            deleteIcon = (ImageView) view.findViewById(R.id.iv_delete);
            zanIcon = (ImageView) view.findViewById(R.id.iv_zan);
            zanCountText = (TextView) view.findViewById(R.id.tv_count_zan);
            praiseAnimText = (TextView) view.findViewById(R.id.tv_praise_ani);
            commentIcon = (ImageView) view.findViewById(R.id.iv_comment);
            remarkText = (TextView) view.findViewById(R.id.tv_remark);
            ratingView = (StarView) view.findViewById(R.id.sv_grade);
            timeText = (TextView) view.findViewById(R.id.tv_time);
            contentText = (TextView) view.findViewById(R.id.tv_content);
            replyContainer = (LinearLayout) view.findViewById(R.id.ll_container_reply);
            firstReplyLayout = (LinearLayout) view.findViewById(R.id.ll_reply_first);
            firstUsernameText = (TextView) view.findViewById(R.id.tv_first_username);
            firstReplyLabel = (TextView) view.findViewById(R.id.tv_first_reply);
            firstOldNameText = (TextView) view.findViewById(R.id.tv_first_oldname);
            firstContentText = (TextView) view.findViewById(R.id.tv_first_content);
            secondReplyLayout = (LinearLayout) view.findViewById(R.id.ll_reply_second);
            secondUsernameText = (TextView) view.findViewById(R.id.tv_second_username);
            secondReplyLabel = (TextView) view.findViewById(R.id.tv_second_reply);
            secondOldNameText = (TextView) view.findViewById(R.id.tv_second_oldname);
            secondContentText = (TextView) view.findViewById(R.id.tv_second_content);
            replyCountText = (TextView) view.findViewById(R.id.tv_reply_count);
            this.itemClickListener = itemClickListener;
            // 设置点击事件
            containerLayout.setOnClickListener(this);
            // These three icons and the container above are the only views that report clicks. The
            // receiver must tell them apart by the clicked view's id.
            deleteIcon.setOnClickListener(this);
            zanIcon.setOnClickListener(this);
            commentIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A null listener makes clicks a no-op instead of throwing.
            if (itemClickListener != null) {
                // getLayoutPosition gives the row's position as of the latest layout pass. Right
                // after a data change and before the next layout, this can differ from the
                // comment's index in the list.
                itemClickListener.onItemClick(itemView, view, getLayoutPosition());
            }
        }
    }

}
