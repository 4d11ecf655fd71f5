/*
 * Binds DynamicComment items to comment rows and forwards taps to a CommentActionListener. Each
 * bind fills in the name, relative time, text, avatar, praise count and praise icon. A reply to
 * another user gets a prefix string plus that user's name, drawn in colour. Clicks on the row and
 * on the praise icon both reach onItemChildClick, told apart by the clicked view. Taps on a name
 * inside the text reach onUserClick.
 */
package com.syviria.dreammoments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.syviria.dreammoments.model.DynamicComment;
import com.syviria.dreammoments.view.widget.PartialClickTextView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CommentAdapter extends
		RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

	private final Context context;
	private final List<DynamicComment> items;
	private CommentActionListener listener;

	public CommentAdapter(Context context, List<DynamicComment> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(this.context).inflate(
				R.layout.dreammoments_dynamic_detail_comment_item, parent, false);
		// The listener is handed to each holder when the holder is created, so setListener must
		// run before the RecyclerView creates holders. Holders made earlier keep the listener they
		// were given, and if that was null their taps are ignored.
		return new CommentViewHolder(view, listener);
	}

	@Override
	public void onBindViewHolder(CommentViewHolder holder, int position) {
		bindComment(holder, position);
	}

	public void setListener(CommentActionListener listener) {
		this.listener = listener;
	}

	public void bindComment(final CommentViewHolder holder, int position) {

		DynamicComment comment = items.get(position);
		holder.accountView.setText(comment.getUsername());
		holder.timeView.setText(AppUtil.getInstance().formatRelativeTime(comment.getCreateTime()));

		if (TextUtils.isEmpty(comment.getSrcUsername())) {
			holder.contentView.setText(comment.getContent());
		} else {
			// 回复别人的内容
			SpannableStringBuilder ssb = new SpannableStringBuilder(
					context.getString(R.string.huifu_pinglun)
							+ comment.getSrcUsername() + ":"
							+ comment.getContent());
			// The span starts at offset 2 and runs for the length of the source name. It therefore
			// covers exactly that name only when the huifu_pinglun string is two characters long.
			// For a source name of length 3 it colours characters 2 to 4.
			ssb.setSpan(new ForegroundColorSpan(android.support.v4.content.ContextCompat.getColor(
					context, R.color.text_blue)), 2, comment.getSrcUsername()
					.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.contentView.setText(ssb);
		}
		if (TextUtils.isEmpty(comment.getUserAvatar())) {
			holder.avatarView.setImageResource(R.drawable.head_default);
		} else {
			Picasso.with(context).load(comment.getUserAvatar())
					.placeholder(R.drawable.head_default)
					.error(R.drawable.head_default).into(holder.avatarView);
		}

		// 赞的逻辑
		if (comment.getPraiseNum() == 0) {
			// A count of zero hides the number with GONE, so it takes no space instead of showing
			// 0.
			holder.zanCountView.setVisibility(View.GONE);
		} else {
			holder.zanCountView.setVisibility(View.VISIBLE);
			holder.zanCountView.setText(String.valueOf(comment.getPraiseNum()));
		}
		// The icon follows isPraise alone, so it can show the praised state even while the count
		// view above is hidden.
		if (!comment.isPraise()) {
			// 并没有赞过
			holder.zanIcon.setImageResource(R.drawable.dianzan_gray_sel);
		} else {
			// 已经赞过
			holder.zanIcon.setImageResource(R.drawable.dianzan_green_sel);
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public static class CommentViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, PartialClickTextView.OnPartialClickListener {
		public final LinearLayout parentLayout;
		public final CircleImageView avatarView;
		public final TextView accountView;
		public final ImageView zanIcon;
		public final TextView timeView;
		public final TextView zanCountView;
		// 动态评论
		public final PartialClickTextView contentView;
		private final CommentActionListener listener;

		/**
		 * Looks up the child views once and registers itself as the click handler for the row, the
		 * praise icon and the partially clickable text.
		 */
		public CommentViewHolder(View itemView, CommentActionListener listener) {
			super(itemView);
			parentLayout = (LinearLayout) itemView.findViewById(R.id.ll_parent);
			avatarView = (CircleImageView) itemView
					.findViewById(R.id.civ_avatar);
			accountView = (TextView) itemView.findViewById(R.id.tv_account);
			zanIcon = (ImageView) itemView.findViewById(R.id.iv_comment_zan);
			timeView = (TextView) itemView.findViewById(R.id.tv_time);
			zanCountView = (TextView) itemView.findViewById(R.id.tv_zan_count);
			contentView = (PartialClickTextView) itemView.findViewById(R.id.ptv_comment_content);
			this.listener = listener;
			zanIcon.setOnClickListener(this);
			parentLayout.setOnClickListener(this);
			contentView.setOnPartialClickListener(this);
		}

		@Override
		public void onPartialClick(String username) {
			if (listener != null) {
				listener.onUserClick(username);
			}
		}

		@Override
		public void onClick(View v) {
			if (listener != null) {
				// getLayoutPosition gives the row's current position in the layout. It is passed
				// together with the row view and the exact view that was clicked, so the listener
				// can find the comment and tell the two click targets apart.
				listener.onItemChildClick(itemView, v, getLayoutPosition());
			}
		}
	}

	public interface CommentActionListener {
		void onItemChildClick(View parent, View v, int position);

		void onUserClick(String uid);
	}
}
