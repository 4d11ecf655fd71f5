/*
 * Adapts a list of BookComment objects for an AdapterView and shows at most the first three. Each
 * row has the same content as the RecyclerView comment rows: author, like state and count,
 * optional rating, time, text and up to two reply previews. getView reuses convertView through a
 * holder stored in the view's tag. It sets every visibility on each call, so reused rows carry no
 * stale state. Each call also attaches fresh ActionClickListener objects that carry the row view
 * and its position. These listeners debounce clicks by 800 ms and then turn each one into one of
 * four CommentActionListener callbacks, chosen by the clicked view's id.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
 * 书籍评论适配器（最多显示3条）
 */
public class CommentListAdapter extends BaseAdapter {

    // 上下文
    private Context context;

    // 数据
    private List<BookComment> comments;

    // 操作监听器【查看回复/回复/点赞/删除】
    private CommentActionListener actionListener;

    /**
     * 构造方法
     * @param context 上下文
     * @param comments 数据
     */
    public CommentListAdapter(Context context, List<BookComment> comments) {
        this.context = context;
        // Held by reference and never copied, so the caller's changes show only after
        // notifyDataSetChanged.
        this.comments = comments;
    }

    // 设置评论项操作监听器
    public void setActionListener(CommentActionListener actionListener) {
        // Can be set at any time, even after rows exist, because the click listeners read this
        // field when a click happens, not when they are built.
        this.actionListener = actionListener;
    }

    @Override
    public int getCount() {
        // Caps the row count at three: five comments give 3, two give 2, and an empty list gives
        // 0.
        return comments.size() < 3 ? comments.size() : 3;
    }

    @Override
    public Object getItem(int position) {
        // Reads the backing list directly, so it accepts any index in the full list, not only the
        // first three.
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids follow positions and do not stay attached to a
        // comment when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentItemHolder holder = null;
        // On first inflation every child view is looked up once and the holder is stored as the
        // row's tag; a reused convertView reads that holder back instead.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.book_comment_content_item_basic, parent, false);
            holder = new CommentItemHolder();
            holder.containerLayout = (LinearLayout) convertView.findViewById(R.id.ll_container);
            holder.avatarImage = (CircleImageView) convertView.findViewById(R.id.civ_img);
            holder.nicknameText = (TextView) convertView.findViewById(R.id.tv_username);
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.iv_delete);
            holder.zanIcon = (ImageView) convertView.findViewById(R.id.iv_zan);
            holder.zanCountText = (TextView) convertView.findViewById(R.id.tv_count_zan);
            holder.praiseAnimText = (TextView) convertView.findViewById(R.id.tv_praise_ani);
            holder.commentIcon = (ImageView) convertView.findViewById(R.id.iv_comment);
            holder.remarkText = (TextView) convertView.findViewById(R.id.tv_remark);
            holder.ratingView = (StarView) convertView.findViewById(R.id.sv_grade);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
            holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
            holder.replyContainer = (LinearLayout) convertView.findViewById(R.id.ll_container_reply);
            holder.firstReplyLayout = (LinearLayout) convertView.findViewById(R.id.ll_reply_first);
            holder.firstUsernameText = (TextView) convertView.findViewById(R.id.tv_first_username);
            holder.firstReplyLabel = (TextView) convertView.findViewById(R.id.tv_first_reply);
            holder.firstOldNameText = (TextView) convertView.findViewById(R.id.tv_first_oldname);
            holder.firstContentText = (TextView) convertView.findViewById(R.id.tv_first_content);
            holder.secondReplyLayout = (LinearLayout) convertView.findViewById(R.id.ll_reply_second);
            holder.secondUsernameText = (TextView) convertView.findViewById(R.id.tv_second_username);
            holder.secondReplyLabel = (TextView) convertView.findViewById(R.id.tv_second_reply);
            holder.secondOldNameText = (TextView) convertView.findViewById(R.id.tv_second_oldname);
            holder.secondContentText = (TextView) convertView.findViewById(R.id.tv_second_content);
            holder.replyCountText = (TextView) convertView.findViewById(R.id.tv_reply_count);
            convertView.setTag(holder);
        } else {
            holder = (CommentItemHolder) convertView.getTag();
        }
        final BookComment comment = comments.get(position);
        // Cached comments hide the three action icons. Both branches set all three, so a reused
        // row is always reset.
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
        // shows that drawable while loading and if the load fails.
        if (TextUtils.isEmpty(comment.getUserAvatar())) {
            holder.avatarImage.setImageResource(R.drawable.head_default);
        } else {
            Picasso.with(context).load(comment.getUserAvatar()).placeholder(R.drawable.head_default).error(R.drawable.head_default).into(holder.avatarImage);
        }
        holder.nicknameText.setText(comment.getNickname());
        if (comment.isZan()) {
            holder.zanIcon.setImageResource(R.drawable.select_comment_zan_green_small);
        } else {
            holder.zanIcon.setImageResource(R.drawable.select_comment_zan_gray_small);
        }
        // INVISIBLE rather than GONE keeps the count's space in the row when there are no likes.
        if (comment.getZanCount() > 0) {
            holder.zanCountText.setVisibility(View.VISIBLE);
            holder.zanCountText.setText(String.valueOf(comment.getZanCount()));
        } else {
            holder.zanCountText.setVisibility(View.INVISIBLE);
        }
        // A zero star number hides both the rating label and the StarView. Otherwise the value is
        // halved, so 9 becomes 4.5.
        if (comment.getStarNum() == 0) {
            holder.remarkText.setVisibility(View.GONE);
            holder.ratingView.setVisibility(View.GONE);
        } else {
            holder.remarkText.setVisibility(View.VISIBLE);
            holder.ratingView.setVisibility(View.VISIBLE);
            holder.ratingView.setGrade(context, comment.getStarNum() / 2.f);
        }
        holder.timeText.setText(AppUtil.getInstance().formatRelativeTime(comment.getTime()));
        holder.contentText.setText(comment.getContent());
        // Only the reply count text's visibility is set; its text is never set here.
        if (comment.getCommentCount() > 0) {
            holder.replyCountText.setVisibility(View.VISIBLE);
        } else {
            holder.replyCountText.setVisibility(View.GONE);
        }
        // 如果是自己的评论，则显示删除图标
        long loginUserID = DatabaseHelper.getInstance(context).findLoginUserId();
        // The logged-in user's ID is read from DatabaseHelper on each getView call. Because this
        // runs after the cache check, it alone decides the delete icon's final visibility.
        if (comment.getUserID() == loginUserID) {
            holder.deleteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.deleteIcon.setVisibility(View.GONE);
        }
        // A null or empty reply list hides the reply container. One reply fills the first slot and
        // hides the second. Two or more fill both slots from indexes 0 and 1, so with four replies
        // the last two are not shown.
        if (comment.getCommentReplyList() != null) {
            if (comment.getCommentReplyList().size() == 0) {
                holder.replyContainer.setVisibility(View.GONE);
            } else {
                holder.replyContainer.setVisibility(View.VISIBLE);
                if (comment.getCommentReplyList().size() == 1) {
                    holder.firstReplyLayout.setVisibility(View.VISIBLE);
                    holder.secondReplyLayout.setVisibility(View.GONE);
                    // The cast throws ClassCastException if the reply list holds anything other
                    // than UserCommentContent.
                    UserCommentContent replyContent1 = (UserCommentContent) comment.getCommentReplyList().get(0);
                    // An empty old nickname hides the reply label and the old-name text. A
                    // non-empty one shows both, with the old nickname filled in.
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
                    // Both slots are made visible again because a reused row may have hidden the
                    // second one earlier.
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
                    // The second reply follows the same old-nickname rule, using its own views.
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
        // New listeners are created on every getView and replace the old ones, so each carries the
        // position of the current bind. Their debounce time also starts fresh at zero.
        holder.containerLayout.setOnClickListener(new ActionClickListener(convertView, position));
        holder.deleteIcon.setOnClickListener(new ActionClickListener(convertView, position));
        holder.zanIcon.setOnClickListener(new ActionClickListener(convertView, position));
        // Each of the four views gets its own listener instance, so the debounce applies per view.
        // A tap on the like icon does not block an immediate tap on the delete icon.
        holder.commentIcon.setOnClickListener(new ActionClickListener(convertView, position));
        return convertView;
    }

    // ViewHolder:评论项
    class CommentItemHolder {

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

    }

    // 评论项点击操作，事件监听器
    private class ActionClickListener implements View.OnClickListener {

        /**
         * Time of the last accepted click in milliseconds. It starts at 0, so the first click on a
         * fresh listener always passes.
         */
        private long lastClickTime;

        private int position;
        /**
         * The whole row view, not the clicked child; it is handed to onZanClick.
         */
        private View itemView;

        public ActionClickListener(View itemView, int position) {
            this.position = position;
            this.itemView = itemView;
        }

        @Override
        public void onClick(View view) {
            // 防快速连续点击
            if (System.currentTimeMillis() - lastClickTime < 800) return;
            // Only accepted clicks update the stored time. For example, with clicks at 1000, 1500
            // and 1900 ms, the 1500 click is dropped (500 < 800) and the 1900 click passes (900
            // since 1000).
            lastClickTime = System.currentTimeMillis();
            // The outer switch lets through only the four registered ids, and the inner switch
            // then picks the matching callback.
            switch (view.getId()) {
                case R.id.iv_delete:
                case R.id.iv_zan:
                case R.id.iv_comment:
                case R.id.ll_container:
                    // With no action listener, a click still passes the debounce and updates the
                    // time, but nothing is called.
                    if (actionListener != null) {
                        switch (view.getId()) {
                            case R.id.iv_delete:
                                actionListener.onDeleteClick(position);
                                break;
                            case R.id.iv_zan:
                                // Only the like callback also receives the row view, so the
                                // handler can reach other views in the same row.
                                actionListener.onZanClick(itemView, position);
                                break;
                            case R.id.iv_comment:
                                actionListener.onCommentClick(position);
                                break;
                            case R.id.ll_container:
                                actionListener.onItemClick(position);
                                break;
                        }
                    }
                    break;
            }
        }

    }

    // 评论项操作：点击评论项、点赞、回复、删除
    public interface CommentActionListener {
        // 点击评论项
        void onItemClick(int position);
        // 点击点赞
        void onZanClick(View parent, int position);
        // 点击删除
        void onDeleteClick(int position);
        // 点击评论图标
        void onCommentClick(int position);
    }

}
