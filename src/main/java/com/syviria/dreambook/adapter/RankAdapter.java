/*
 * Shows ranking entries in a RecyclerView, each row with a rank number, user name, finish figure,
 * level badge and avatar. onCreateViewHolder inflates rows through createRankViewHolder, and
 * onBindViewHolder passes each one to bindRank, which fills every view from the entry at that
 * position. setRanks swaps the backing list that getItemCount and bindRank read.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.RankInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RankAdapter extends RecyclerView.Adapter implements View.OnClickListener{

    private int selectedIndex = -1;

    private List<RankInfo> ranks;
    private Context context;

    public RankAdapter(Context context, List<RankInfo> list){
        this.context = context;
        // Held by reference, so later changes to the caller's list show on the next bind.
        ranks = list;
    }

    public class RankViewHolder extends RecyclerView.ViewHolder{

        public TextView rankNum;
        public TextView userName;
        public ImageView levelIcon;

        private TextView finishDay;
        private ImageView avatar;

        public RankViewHolder(View v) {
            super(v);

            rankNum = (TextView) v.findViewById(R.id.tv_rank_num);
            userName = (TextView) v.findViewById(R.id.tv_user_name);
            finishDay = (TextView) v.findViewById(R.id.tv_finish_day);
            avatar = (ImageView) v.findViewById(R.id.iv_avatar);
            levelIcon = (ImageView) v.findViewById(R.id.iv_level);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRankViewHolder(parent,viewType);
    }

    public RankViewHolder createRankViewHolder(ViewGroup parent, int viewType){
        // Inflated against the parent without attaching, so the row keeps the layout params from
        // its XML root.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rank_item_layout,parent,false);
        return new RankViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        RankViewHolder rankHolder = (RankViewHolder) holder;
        bindRank(rankHolder,position);
    }

    /**
     * 给holder重新赋值
     */
    public void bindRank(final RankViewHolder rankViewHolder,final int position){

        // The entry is used without a null check, so the list must not hold null at a bound
        // position.
        RankInfo rankInfo = ranks.get(position);

        // String.valueOf hands setText text, so the number is shown as written.
        rankViewHolder.rankNum.setText(String.valueOf(rankInfo.getRankNum()));
        rankViewHolder.userName.setText(rankInfo.getUserName());

        rankViewHolder.finishDay.setText(String.valueOf(rankInfo.getFinishRate()));
        rankViewHolder.finishDay.setText(rankInfo.getFinishRate());

        // Levels 1 to 5 each set a matching badge as the background. Any other level leaves the
        // badge a recycled row already had.
        switch (rankInfo.getUserLevel()){
            case 1:
                rankViewHolder.levelIcon.setBackgroundResource(R.drawable.icon_rank_1);
                break;
            case 2:
                rankViewHolder.levelIcon.setBackgroundResource(R.drawable.icon_rank_2);
                break;
            case 3:
                rankViewHolder.levelIcon.setBackgroundResource(R.drawable.icon_rank_3);
                break;
            case 4:
                rankViewHolder.levelIcon.setBackgroundResource(R.drawable.icon_rank_4);
                break;
            case 5:
                rankViewHolder.levelIcon.setBackgroundResource(R.drawable.icon_rank_5);
                break;
            default:
                break;
        }

        // With no URL the default drawable is still loaded through Picasso. Because into() on this
        // view replaces any request already pending for it, a recycled row's old avatar load
        // cannot land afterwards.
        if (TextUtils.isEmpty(rankInfo.getIconUrl())) {
            Picasso.with(context)
                    .load(R.drawable.head_default_new)
                    .error(R.drawable.head_default_new)
                    .into(rankViewHolder.avatar);
        } else {
            // The default image shows while the URL loads and stays if the load fails.
            Picasso.with(context)
                    .load(rankInfo.getIconUrl())
                    .placeholder(R.drawable.head_default_new)
                    .error(R.drawable.head_default_new)
                    .into(rankViewHolder.avatar);
        }
    }

    /**
     * Only swaps the reference, so the caller must notify the adapter for the list on screen to
     * change.
     */
    public void setRanks(List<RankInfo> ranks) {
        this.ranks = ranks;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return ranks != null ? ranks.size() : 0;
    }

    @Override
    public void onClick(View v) {

    }
}
