/*
 * Lists topics in a RecyclerView and filters them by keyword against the topics held in
 * BookTopicCache. The Filter builds matches on a worker thread. On the UI thread it copies them
 * into the adapter's list, switches to mode 1 and tells the TopicSearchActivity host to hide or
 * show its empty view. Only mode 1 fills rows, and a row tap passes the bound Topic, kept as the
 * row's tag, to TopicClickListener.
 */
package com.syviria.dreammoments.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.view.widget.RoundedImageView;
import com.syviria.dreammoments.activity.TopicSearchActivity;
import com.syviria.dreammoments.model.Topic;
import com.syviria.dreammoments.util.BookTopicCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 适配器
 */
public class TopicAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements View.OnClickListener, Filterable {

	private Context context;
	private List<Topic> topics;
	private TopicClickListener listener;
	private int selectedIndex = -1;
	private int mode;
	private String keyword;
	private String searchType;

	public TopicAdapter2(Context context, List<Topic> topics, int mode) {
		this.context = context;
		this.topics = topics;
		this.mode = mode;
	}

	public void clearTopics() {
		if (topics != null && topics.size() > 0) {
			topics.clear();
		}
	}

	private void resetTopics(CharSequence constraint) {
		topics.clear();
		TopicSearchActivity topicSearchActivity = (TopicSearchActivity) context;
		topicSearchActivity.showNoTopicView();
		notifyDataSetChanged();
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setListener(TopicClickListener listener) {
		this.listener = listener;
	}

	public void setSearchType(String searchType) {
		this.searchType = searchType;
	}

	public void setTopics(List<Topic> topics) {
		this.topics = topics;
	}

	public void removeTopic(String topic) {
		// indexOf relies on Topic's equals, while the loop below matches by name. Every topic with
		// that name is removed, but only one removal is reported, at the index found here.
		selectedIndex = topics.indexOf(new Topic(topic));
		for (Iterator<Topic> iter = topics.iterator(); iter.hasNext();) {
			Topic tp = iter.next();
			if (TextUtils.equals(topic, tp.getName())) {
				iter.remove();
			}
		}
		notifyItemRemoved(selectedIndex);
	}

	/**
	 * 过滤
	 */
	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected Filter.FilterResults performFiltering(CharSequence constraint) {
				Filter.FilterResults results = new Filter.FilterResults();
				// The keyword is stored in a field so that filterTopics and publishResults read
				// the same value. The constraint must not be null.
				keyword = constraint.toString();
				filterTopics(results, BookTopicCache.getInstance().getTopicList());
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, Filter.FilterResults filterResults) {
				if (filterResults.count > 0) {
					mode = 1;
					// The list is cleared and refilled in place, so a list passed to the
					// constructor or to setTopics changes as well.
					topics.clear();
					topics.addAll((List<Topic>) filterResults.values);
					notifyDataSetChanged();
					// searchType must be set before any filter run that finds matches, because
					// equals is called on it.
					if (searchType.equals("topic_search_type")
							|| searchType.equals("topic_dynamic_comment_type")) {

						// 查找去掉首尾字符后与关键字相同的话题
						boolean isTopicExist = false;
						for (Topic topic : topics) {
							// Drops the first and last characters, so a five-character name yields
							// its characters 1 to 3. Names need at least two characters.
							String topicName = topic.getName().substring(1, topic.getName().length() - 1);
							if (topicName.equals(keyword)) {
								isTopicExist = true;
								break;
							}
						}
						TopicSearchActivity topicSearchActivity = (TopicSearchActivity) context;
						topicSearchActivity.hideNoTopicView();
					} else if (searchType.equals("topic_page_type")) {
						TopicSearchActivity topicSearchActivity = (TopicSearchActivity) context;
						topicSearchActivity.hideNoTopicView();
					}
				} else if (constraint.length() != 0) {
					// This branch is reached only for a non-empty keyword with no matches. An
					// empty keyword matches every cached name, since contains of an empty string
					// is true, so it lists the whole cache. With an empty cache, an empty keyword
					// changes nothing.
					resetTopics(constraint);
				}
			}

			public void filterTopics(Filter.FilterResults results, List<Topic> list) {
				List<Topic> result = new ArrayList<Topic>();
				for (int i = 0; i < list.size(); i++) {
					Topic info = list.get(i);
					if (info.getName().contains(TopicAdapter2.this.keyword)) {
						result.add(info);
					}
				}

				results.values = result;
				results.count = result.size();
			}

		};
	}

	@Override
	public int getItemCount() {
		return topics.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
		if (holder instanceof TopicViewHolder) {
			if (topics == null || topics.size() == 0) {
				return;
			}
			Topic topic = topics.get(index);
			TopicViewHolder viewHolder = (TopicViewHolder) holder;
			// Rows are filled only in mode 1; in any other mode a reused holder keeps whatever it
			// showed before.
			switch (mode) {
			case 1:
				viewHolder.nameView.setText(topic.getName());
				// 没有str时按动态数显示
				if (TextUtils.isEmpty(topic.getStr())) {
					// Without a str value, the second line shows the dynamic count through the
					// dynamic_count format string.
					viewHolder.joinNumView.setText(context.getResources().getString(R.string.dynamic_count, topic.getPublishDynamicNum()));
				} else {
					viewHolder.joinNumView.setText(topic.getStr());
				}
				// onClick reads this tag back and hands it to the listener as the clicked topic.
				viewHolder.itemView.setTag(topic);
				if (TextUtils.isEmpty(topic.getSearchPic())) {
					Picasso.with(context).load(R.drawable.default_pic).error(R.drawable.default_pic).transform(new ScaleTopicTransform()).into(viewHolder.iconView);
				} else {
					Picasso.with(context).load(topic.getSearchPic()).placeholder(R.drawable.default_pic).error(R.drawable.default_pic).transform(new ScaleTopicTransform()).into(viewHolder.iconView);
				}
				break;
			default:
				break;
			}

		}

	}

	@Override
	public void onClick(View v) {
		if (v != null && listener != null) {
			listener.onTopicClick(v, v.getTag());
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.topic_item_layout, parent, false);
		return new TopicViewHolder(view);
	}

	class ScaleTopicTransform implements Transformation {

		@Override
		public String key() {
			return "ScaleTransform";
		}

		@Override
		public Bitmap transform(Bitmap bitmap) {
			// Keeps the top-left square whose side is the shorter edge, so 300x200 gives the
			// 200x200 area from (0,0). That square is then scaled to the login_register_100
			// dimension in pixels.
			int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
			Bitmap result = null;
			result = Bitmap.createBitmap(bitmap, 0, 0, size, size);
			int width = (int) context.getResources().getDimension(R.dimen.login_register_100);
			result = Bitmap.createScaledBitmap(result, width, width, false);
			// Only the input is recycled, and only when it differs from the output, as Picasso's
			// Transformation contract requires.
			if (result != bitmap) {
				bitmap.recycle();
			}
			return result;
		}

	}

	public interface TopicClickListener {
		void onTopicClick(View v, Object data);
	}

	public class TopicViewHolder extends RecyclerView.ViewHolder {
		/**
		 * This field hides ViewHolder.itemView and holds the topic_item child instead. That child
		 * receives both the click listener and, through onBindViewHolder, the tag.
		 */
		private View itemView;
		private RoundedImageView iconView;
		private TextView joinNumView;
		private TextView nameView;

		public TopicViewHolder(View view) {
			super(view);
			nameView = (TextView) view.findViewById(R.id.tv_topic_name);
			joinNumView = (TextView) view.findViewById(R.id.tv_join_num);
			iconView = (RoundedImageView) view.findViewById(R.id.iv_topic_icon);
			itemView = view.findViewById(R.id.topic_item);
			itemView.setOnClickListener(TopicAdapter2.this);
		}
	}
}
