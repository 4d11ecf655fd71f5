/*
 * Lists text items in a ListView and marks one selected item by showing an icon beside it. getView
 * compares selectedPosition, which is set from outside, against each row's position. Every other
 * row hides the icon, which also clears the mark from recycled rows.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;

import java.util.List;

public class InformAdapter extends BaseAdapter {

    private Context context;
    private List<String> items;
    /**
     * -1 means no row is selected, because no position is negative.
     */
    private int selectedPosition = -1;

    public InformAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * This only stores the value. Rows change when the ListView next calls getView, for example
     * after notifyDataSetChanged on this adapter.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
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
        InformHolder holder;

        if (convertView == null) {
            holder = new InformHolder();
            // Rows are created once, and their views are cached in an InformHolder tag for reuse.
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_inform_item, null, false);
            holder.text = (TextView) convertView.findViewById(R.id.tv_inform_item);
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_inform_item);
            convertView.setTag(holder);
        } else {
            holder = (InformHolder) convertView.getTag();
        }

        holder.text.setText(items.get(position));
        if (selectedPosition == position) {
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            // GONE is used rather than INVISIBLE, so unselected rows also give up the icon's
            // space.
            holder.icon.setVisibility(View.GONE);
        }
        return convertView;
    }

    class InformHolder {
        TextView text;
        ImageView icon;
    }

}
