/*
 * Fills a grid of tag labels and marks a tag as chosen when its id matches any tag in a separate
 * selected list. Each label's default background and text colors are read once when its view is
 * inflated and restored on every bind, so a recycled view does not keep the chosen style. Binding
 * also sets the chosen flag on the matching TagItem itself.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.TagItem;

import java.util.List;

public class TagGridAdapter3 extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<TagItem> items;
    private List<TagItem> selectedItems;

    public TagGridAdapter3(Context context, List<TagItem> items, List<TagItem> selectedItems) {
        this.context = context;
        this.items = items;
        this.selectedItems = selectedItems;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TagViewHolder holder = null;

        // A new view is inflated only when there is no view to reuse; the holder is stored in its
        // tag.
        if (convertView == null) {

            holder = new TagViewHolder();

            convertView = inflater.inflate(R.layout.gridview_item_green, null);
            holder.label = (TextView) convertView.findViewById(R.id.text_item);
            // The default style is saved from the inflated layout so later binds can restore it.
            holder.defaultBackground = holder.label.getBackground();
            holder.defaultTextColors = holder.label.getTextColors();
            convertView.setTag(holder);

        } else {
            holder = (TagViewHolder) convertView.getTag();
        }
        holder.label.setText(items.get(position).name); // set items name
        // Reset to the defaults before the selection check; without this, a recycled view that
        // showed a chosen tag would stay green.
        holder.label.setBackgroundDrawable(holder.defaultBackground);
        holder.label.setTextColor(holder.defaultTextColors);
        // 与已选标签 id 相同的标签显示为选中样式
        for (int i = 0; i < selectedItems.size(); i++) {
            // Every entry is checked, so duplicate ids just apply the same style again.
            if (selectedItems.get(i).getId() == items.get(position).getId()) {
                holder.label.setBackgroundResource(R.drawable.shape_content_green);
                holder.label.setTextColor(Color.WHITE);
                // Only sets the flag to 1; rendering a tag that is not chosen leaves its flag as
                // it was.
                items.get(position).setSelected(1);
            }
        }

        return convertView;
    }

    class TagViewHolder {
        TextView label;
        Drawable defaultBackground;
        ColorStateList defaultTextColors;
    }

}
