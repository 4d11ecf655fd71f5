/*
 * Supplies ListView rows from a list of CoinPrice entries, each row showing a coin count, a
 * formatted price and an icon. getView either inflates a new row and stores its child views in a
 * holder kept as the view's tag, or takes the holder back from a recycled row. It then fills the
 * three views from the entry at that position.
 */
package com.syviria.dreambook.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.CoinPrice;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CoinPriceAdapter extends BaseAdapter{

    /**
     * Held by reference, not copied, so getCount and getView always read the caller's current
     * list.
     */
    private ArrayList<CoinPrice> prices;

    public CoinPriceAdapter(ArrayList<CoinPrice> prices){
        this.prices = prices;
    }

    @Override
    public int getCount() {
        return prices.size();
    }

    @Override
    public Object getItem(int position) {
        return prices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index serves as the id, so an id follows the position and not the entry.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CoinPriceViewHolder holder;
        // Only a newly inflated row needs the findViewById lookups; a recycled row brings its
        // holder in the tag set below, so scrolling skips them.
        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recharge_item,parent,false);
            holder = new CoinPriceViewHolder();
            holder.mxbText = (TextView) convertView.findViewById(R.id.mxb_view);
            holder.rmbText = (TextView) convertView.findViewById(R.id.rmb_view);
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            convertView.setTag(holder);
        } else {
            holder = (CoinPriceViewHolder) convertView.getTag();
        }

        CoinPrice price = prices.get(position);
        // Concatenating with the empty string hands setText text whatever type the count has.
        holder.mxbText.setText("" + price.getOriginalCoinNum());
        // The rmb string resource is used as a format pattern, and the entry's price is
        // substituted into it.
        holder.rmbText.setText(String.format(parent.getContext().getResources().getString(R.string.rmb),price.getCoinPrice()));

        // An empty URL shows the default image. The default image also shows while a URL
        // loads or after it fails.
        if (!TextUtils.isEmpty(price.getIconURL())){
            Picasso.with(convertView.getContext())
                    .load(price.getIconURL())
                    .placeholder(R.drawable.icon_dream_diamond_default)
                    .error(R.drawable.icon_dream_diamond_default)
                    .into(holder.icon);
        } else {
            // Cancelling matters on a recycled row: a load started for its earlier entry could
            // otherwise finish later and replace the default image set below.
            Picasso.with(convertView.getContext()).cancelRequest(holder.icon);
            holder.icon.setImageResource(R.drawable.icon_dream_diamond_default);
        }
        return convertView;
    }

    /**
     * Caches one row's child views so that getView looks them up once per inflated row.
     */
    private static class CoinPriceViewHolder{
        private TextView mxbText;
        private TextView rmbText;
        private ImageView icon;
    }
}
