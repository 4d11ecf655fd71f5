/*
 * Shows a list of DynamicAvatar entries in a RecyclerView, one dynamic_praise_item row each, with
 * a round avatar, the user name and a relative time. The list is held by reference, so whoever
 * changes it must call a notify method on the adapter. onBindViewHolder simply delegates to
 * bindAvatar.
 */
package com.syviria.dreammoments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.syviria.dreammoments.model.DynamicAvatar;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AvatarAdapter extends
	RecyclerView.Adapter<AvatarAdapter.AvatarViewHolder> {

	private Context context;
	private List<DynamicAvatar> avatars;

	public AvatarAdapter(Context context, List<DynamicAvatar> avatars) {
		this.context = context;
		this.avatars = avatars;
	}

	@Override
	public AvatarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(this.context).inflate(
				R.layout.dynamic_praise_item, parent, false);
		return new AvatarViewHolder(view);
	}

	@Override
	public void onBindViewHolder(AvatarViewHolder holder, int position) {
		bindAvatar(holder, position);
	}

	public void bindAvatar(final AvatarViewHolder holder, int position) {

		DynamicAvatar avatar = avatars.get(position);
		// An empty or null avatar URL goes straight to the default head image. Otherwise Picasso
		// loads the URL and shows that same default while loading and on failure.
		if (TextUtils.isEmpty(avatar.getAvatar())) {
			holder.avatarView.setImageResource(R.drawable.head_default);
		} else {
			Picasso.with(context).load(avatar.getAvatar()).placeholder(R.drawable.head_default)
				.error(R.drawable.head_default).into(holder.avatarView);
		}

		holder.nameView.setText(avatar.getUsername());
		// createTime is first parsed into milliseconds and only then formatted as a relative time.
		holder.timeView.setText(AppUtil.getInstance().formatRelativeTime(AppUtil.getInstance().parseTimeMillis(avatar.getCreateTime())));
	}

	@Override
	public int getItemCount() {
		return avatars.size();
	}

	public static class AvatarViewHolder extends RecyclerView.ViewHolder {

		private CircleImageView avatarView;
		private TextView nameView;
		private TextView timeView;

		public AvatarViewHolder(View itemView) {
			super(itemView);
			avatarView = (CircleImageView) itemView.findViewById(R.id.civ_praise_avatar);
			nameView = (TextView) itemView.findViewById(R.id.tv_username);
			timeView = (TextView) itemView.findViewById(R.id.tv_time);
		}
	}
}
