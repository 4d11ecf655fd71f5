package com.syviria.dreammoments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreammoments.model.Topic;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 梦想圈顶部的推荐话题条：每个话题一格（图片和名称），最后多一格"更多话题"。
 * The listener gets the tapped cell and its index; the extra cell has index topics.size().
 */
public class TopicAdapter extends RecyclerView.Adapter<TopicAdapter.TopicViewHolder> {

    public interface OnTopicClickListener {
        void onTopicClick(View clickView, View partialChild, int index);
    }

    private List<Topic> topics;
    private Context context;
    private OnTopicClickListener listener;

    public TopicAdapter(List<Topic> topics, Context context) {
        this.topics = topics;
        this.context = context;
    }

    public void setOnTopicClickListener(OnTopicClickListener listener) {
        this.listener = listener;
    }

    /**
     * Drops the topic at index from the shared list, as when it has been deleted.
     */
    public void removeTopic(int index) {
        if (index >= 0 && index < topics.size()) {
            topics.remove(index);
            notifyItemRemoved(index);
        }
    }

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.dream_group_topic_item, parent, false);
        return new TopicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TopicViewHolder holder, int position) {
        if (position == topics.size()) {
            holder.nameView.setText(R.string.more_topics);
            holder.picView.setImageResource(R.drawable.default_pic);
            return;
        }
        Topic topic = topics.get(position);
        holder.nameView.setText(topic.getName());
        if (TextUtils.isEmpty(topic.getPic())) {
            holder.picView.setImageResource(R.drawable.default_pic);
        } else {
            Picasso.with(context).load(topic.getPic()).placeholder(R.drawable.default_pic)
                    .error(R.drawable.default_pic).into(holder.picView);
        }
    }

    /**
     * One cell per topic plus the trailing "more topics" cell.
     */
    @Override
    public int getItemCount() {
        return topics.size() + 1;
    }

    class TopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View topicView;
        private ImageView picView;
        private TextView nameView;

        TopicViewHolder(View itemView) {
            super(itemView);
            topicView = itemView.findViewById(R.id.fl_topic);
            picView = (ImageView) itemView.findViewById(R.id.iv_topic_pic);
            nameView = (TextView) itemView.findViewById(R.id.tv_topic_name);
            topicView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onTopicClick(itemView, v, getAdapterPosition());
            }
        }
    }
}
