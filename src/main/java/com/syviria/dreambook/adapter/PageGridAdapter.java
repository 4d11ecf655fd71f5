/*
 * Fills a grid with page thumbnails, each showing a rounded bitmap, a page number and a selected
 * or unselected check image. The selection is held as a page index string, not a position. It
 * starts from the currentMarkerIndex given at construction and changes through
 * setSelectedPosition, which maps a grid position to that page's index and redraws. getView
 * compares each page's index with it to choose the check image.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.PageMarker;
import com.syviria.dreambook.util.ARUtil;

import java.util.List;

public class PageGridAdapter extends BaseAdapter {

    private Context context;
    private List<CustomBitmap> bitmaps;
    private List<PageMarker> markers;
    private LayoutInflater inflater;
    /**
     * This may start as null or as an index that matches no page; then no item shows as selected.
     */
    private String selectedPageIndex;
    private int imageSize;

    public PageGridAdapter(Context ctx, List<CustomBitmap> bitmaps, List<PageMarker> markers, String currentMarkerIndex) {
        this.context = ctx;
        this.bitmaps = bitmaps;
        this.markers = markers;
        this.inflater = LayoutInflater.from(ctx);
        this.selectedPageIndex = currentMarkerIndex;
        // This size is passed to ARUtil.roundBitmap for every thumbnail.
        this.imageSize = ctx.getResources().getDimensionPixelSize(R.dimen.login_register_5);
    }

    public void setSelectedPosition(int position) {
        // The position is turned into its page index: position 2 selects whatever page index the
        // third bitmap carries.
        selectedPageIndex = bitmaps.get(position).getPageIndex();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bitmaps.size();
    }

    @Override
    public Object getItem(int position) {
        return bitmaps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridItemHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_try_page_item, parent, false);
            ImageView marker = (ImageView) convertView.findViewById(R.id.iv_marker);
            TextView pageNumber = (TextView) convertView.findViewById(R.id.page_number);
            ImageView selected = (ImageView) convertView.findViewById(R.id.iv_selected);
            holder = new GridItemHolder();
            holder.marker = marker;
            holder.pageNumber = pageNumber;
            holder.selected = selected;
            convertView.setTag(holder);
        } else {
            holder = (GridItemHolder) convertView.getTag();
        }
        CustomBitmap markerModel = bitmaps.get(position);
        Bitmap bitmap = markerModel.getBitmap();
        // equals is called on the page's own index, so every CustomBitmap here needs a non-null
        // page index.
        if (markerModel.getPageIndex().equals(selectedPageIndex)) {
            holder.selected.setImageResource(R.drawable.btn_ok_press);
        } else {
            holder.selected.setImageResource(R.drawable.btn_ok_nor);
        }
        // The rounding is redone on every bind, including for recycled rows.
        holder.marker.setImageBitmap(ARUtil.getInstance().roundBitmap(bitmap, imageSize));
        // The number is 1-based and comes from the grid position, not from the page index:
        // position 0 is labelled 1, placed between two string resources.
        holder.pageNumber.setText(context.getString(R.string.di) + (position + 1) + context.getString(R.string.page));

        return convertView;
    }

    class GridItemHolder {
        ImageView marker;
        TextView pageNumber;
        ImageView selected;
    }

}
