/*
 * Lists special topics by name and picture, loading pictures with Picasso and hiding the divider
 * under the last row. Each holder copies the click listener when it is created, so setItemListener
 * must be called before the list creates holders.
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
import com.syviria.dreambook.model.SpecialTopic;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 专题列表
 */
public class SpecialTopicAdapter extends RecyclerView.Adapter {
    private List<SpecialTopic> topics;
    private Context context;

    public interface SpecialTopicClickListener {
        void onItemClick(int position);
    }

    private SpecialTopicClickListener itemListener;

    public SpecialTopicAdapter(List<SpecialTopic> topics, Context context) {
        this.topics = topics;
        this.context = context;
    }

    /**
     * Only the picture is clickable; it reports to the listener copied at construction.
     */
    class SpecialTopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameView;
        public ImageView picView;
        public View divider;
        public SpecialTopicClickListener itemListener;

        public SpecialTopicViewHolder(View itemView, SpecialTopicClickListener listener) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_special_topic_name);
            picView = (ImageView) itemView.findViewById(R.id.iv_special_topic_pic);
            divider = itemView.findViewById(R.id.view_cut_line2);
            this.itemListener = listener;
            picView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reports the holder position minus one, e.g. position 3 reports 2.
            itemListener.onItemClick(getPosition() - 1);
        }
    }

    public SpecialTopicViewHolder createHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.special_item_layout, parent, false);
        return new SpecialTopicViewHolder(rootView, itemListener);
    }

    /**
     * An empty image URL shows the default drawable; otherwise Picasso shows it as a placeholder
     * until the image loads. The divider is set visible again for other rows, so a recycled
     * last-row holder does not keep it hidden.
     */
    public void bindViewHolder(SpecialTopicViewHolder holder, int position) {
        holder.nameView.setText(topics.get(position).getSpecialTopicName());
        holder.picView.setScaleType(ImageView.ScaleType.FIT_XY);
        if (TextUtils.isEmpty(topics.get(position).getSpecialTopicImage())) {
            holder.picView.setImageResource(R.drawable.default_special_topic);
        } else {
            Picasso.with(context).load(topics.get(position).getSpecialTopicImage()).placeholder(
                    context.getResources().getDrawable(R.drawable.default_special_topic)).into(holder.picView);
        }
        if (position == topics.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
    }

    public void setItemListener(SpecialTopicClickListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    /**
     * Item ids are the positions themselves, e.g. item 4 has id 4.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((SpecialTopicViewHolder) holder, position);
    }
}
