/*
 * Shows up to four invitee avatars in a RecyclerView and leaves the rest of the list out. Each
 * avatar is loaded with Picasso from the invitee's logo URL. A default head drawable is used when
 * the URL is empty, while an image loads, and when loading fails.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.InviteeAvatar;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class InviteeAvatarAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<InviteeAvatar> avatars;

    public InviteeAvatarAdapter(Context context, List<InviteeAvatar> avatars) {
        this.context = context;
        this.avatars = avatars;
    }

    public AvatarHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.invitee_avatar_item, parent, false);
        return new AvatarHolder(view);
    }

    public void bindAvatar(AvatarHolder holder, final int position) {
        InviteeAvatar avatar = avatars.get(position);
        // An empty or null logo skips Picasso and sets the default drawable directly.
        if (TextUtils.isEmpty(avatar.getInviteeLogo())) {
            holder.avatar.setImageResource(R.drawable.head_default);
        } else {
            Picasso.with(context).load(avatar.getInviteeLogo()).placeholder(R.drawable.head_default).error(R.drawable.head_default).into(holder.avatar);
        }
    }

    @Override
    public int getItemCount() {
        // The count is capped at four: six invitees show four avatars, and three show three.
        // Binding only sees positions below the cap, so later entries are never read.
        return avatars.size() <= 4 ? avatars.size() : 4;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAvatar((AvatarHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public static class AvatarHolder extends RecyclerView.ViewHolder {
        public CircleImageView avatar;

        public AvatarHolder(View itemView) {
            super(itemView);
            avatar = (CircleImageView) itemView.findViewById(R.id.civ_invite_avatar);
        }
    }

}
