/*
 * Backs the grid of followed tags in EditMyAttentionActivity, drawing each tag as a colored label
 * and toggling the activity's "no attention" text as the list fills or empties. addTag and
 * removeSelectedTag change the shared tag list and refresh the grid. setSelectedPosition marks one
 * tag for removal and hides it in the grid, and setLastVisible can draw the last tag fully
 * transparent. getView inflates a new label on each call and styles it by color number, then by
 * the last-visible flag, then by the selection.
 */
package com.syviria.dreambook.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.EditMyAttentionActivity;
import com.syviria.dreambook.model.TagItem;

import java.util.List;

/**
 * 编辑我的关注，标签gridview适配器
 */
public class TagGridAdapter2 extends BaseAdapter {
    private EditMyAttentionActivity activity;
    public List<TagItem> tags;
    /**
     * Found in the activity's own layout, so that layout must contain tv_no_attention when the
     * adapter is built.
     */
    private TextView emptyView;
    /**
     * item visibility
     */
    boolean lastVisible = true;
    /**
     * -1 means no tag is selected.
     */
    public int selectedPosition = -1;
    /**
     * Reassigned on every getView call, so it only ever holds the label built last.
     */
    private TextView itemText;

    public TagGridAdapter2(EditMyAttentionActivity activity, List<TagItem> tags) {
        this.activity = activity;
        this.tags = tags;
        emptyView = (TextView) this.activity.findViewById(R.id.tv_no_attention);
    }

    public TagItem getTagItem(int position) {
        if (tags == null || tags.size() == 0) {
            return null;
        } else {
            return tags.get(position);
        }
    }

    public List<TagItem> getTags() {
        return tags;
    }

    /**
     * The list is shared with callers through the public field and getTags, so this add is visible
     * to them too.
     */
    public void addTag(TagItem tag) {
        tags.add(tag);
        if (tags.size() > 0 ) {
            emptyView.setVisibility(View.GONE);
        }
        notifyDataSetChanged();
    }

    public void setLastVisible(boolean show) {
        lastVisible = show;
    }

    public void removeSelectedTag() {
        if (TextUtils.isEmpty(String.valueOf(selectedPosition))) {
            return;
        }

        // After removal the selection resets to -1, so a second call removes nothing until a new
        // tag is selected.
        if (selectedPosition >= 0) {
            tags.remove(selectedPosition);
            selectedPosition = -1;
            if (tags.size() == 0 || tags == null) {
                emptyView.setVisibility(View.VISIBLE);
            }
            notifyDataSetChanged();
        }
    }

    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tags == null ? 0 : tags.size();
    }

    @Override
    public Object getItem(int i) {
        return getTagItem(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // A new view is inflated on every call and convertView is not reused.
        View v = LayoutInflater.from(activity).inflate(R.layout.gridview_item_red, null);
        itemText = (TextView) v.findViewById(R.id.text_item);
        TagItem tag = getTagItem(i);
        itemText.setText(tag.getName());
        // Color numbers 1 to 5 each pick a text color and matching background drawable; any other
        // value keeps the layout's defaults.
        switch (tag.getColorNum()) {
            case 1:
                itemText.setTextColor(Color.parseColor("#F83142"));
                itemText.setBackgroundResource(R.drawable.shape_textview_83142);
                break;
            case 2:
                itemText.setTextColor(Color.parseColor("#FF6B40"));
                itemText.setBackgroundResource(R.drawable.shape_textview_640);
                break;
            case 3:
                itemText.setTextColor(Color.parseColor("#2BC5E1"));
                itemText.setBackgroundResource(R.drawable.shape_textview_251);
                break;
            case 4:
                itemText.setTextColor(Color.parseColor("#FFA000"));
                itemText.setBackgroundResource(R.drawable.shape_textview_000);
                break;
            case 5:
                itemText.setTextColor(Color.parseColor("#5BD800"));
                itemText.setBackgroundResource(R.drawable.shape_textview_5800);
                break;
        }
        // With lastVisible false the last tag still takes its grid cell but is drawn with
        // transparent text and background.
        if (!lastVisible && i == tags.size() - 1) {
            itemText.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
            itemText.setTextColor(activity.getResources().getColor(android.R.color.transparent));
        }

        if (selectedPosition == i) {
            // A selected first tag is made transparent and keeps its cell, while any other
            // selected tag is set to GONE.
            if (selectedPosition == 0) {
                itemText.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
                itemText.setTextColor(activity.getResources().getColor(android.R.color.transparent));
            } else {
                itemText.setVisibility(View.GONE);
            }
        }

        return v;
    }
}
