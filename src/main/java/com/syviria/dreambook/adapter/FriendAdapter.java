/*
 * Binds a list of friends to rows that show a name and an avatar, and reports row taps to a single
 * listener by position. onCreateViewHolder and onBindViewHolder hand off to the public
 * createHolder and bindFriend, which do the inflating and filling. Avatars load through Picasso:
 * from the friend's icon URL when one is set, and from a local drawable otherwise.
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
import com.syviria.dreambook.model.Friend;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FriendAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Friend> friends;
    /**
     * This must be set through setOnFriendClickListener before any row is tapped, because the
     * click handler calls it without a null check.
     */
    private OnFriendClickListener listener;

    public FriendAdapter(Context context, List<Friend> friends) {
        this.context = context;
        this.friends = friends;
    }

    public FriendHolder createHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent without being attached, so it gets layout
        // parameters from the RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.activity_friend_item, parent, false);
        return new FriendHolder(view);
    }

    public void bindFriend(FriendHolder holder, final int position) {

        Friend friend = friends.get(position);
        // A null entry is skipped, so its recycled row keeps the name, image and click handler it
        // showed before.
        if (friend == null) {
            return;
        }

        holder.name.setText(friend.getmUserName());

        String logo = friend.getmUserIcon();
        if (!TextUtils.isEmpty(logo)) {
            Picasso.with(context).load(logo).error(R.drawable.message_dreamer_default).into(holder.logo);
        } else {
            // With no icon, user id 0 gets the same drawable as the error fallback, and any other
            // id gets the friend background.
            int resId = friend.getmUserId() == 0 ? R.drawable.message_dreamer_default : R.drawable.default_friend_bg;
            Picasso.with(context).load(resId).error(R.drawable.message_dreamer_default).into(holder.logo);
        }

        holder.frontView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time is reported, not the holder's current adapter
                // position.
                listener.onItemClick(v, position);
            }
        });
    }

    public void setOnFriendClickListener(OnFriendClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return friends == null ? 0 : friends.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFriend((FriendHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    static class FriendHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public ImageView logo;
        public LinearLayout frontView;

        public FriendHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.tv_msg_sender_name);
            logo = (ImageView) itemView.findViewById(R.id.img_msg_sender_logo);
            frontView = (LinearLayout) itemView.findViewById(R.id.front_view);
        }
    }

    public interface OnFriendClickListener {
        public void onItemClick(View v, int position);
    }

}
