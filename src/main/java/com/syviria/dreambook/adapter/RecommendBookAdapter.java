/*
 * Shows a recommendation list in which label rows and book rows share one RecyclerView.
 * getItemViewType sorts each RecommendBook by whether its name and detail name are filled in,
 * onCreateViewHolder inflates the matching layout, and the holder looks up only that layout's
 * views. onBindViewHolder fills the row and highlights the book whose detail name equals
 * selectedDetailName. A click on a book row logs an event chosen by the book's search kind,
 * highlights the row, puts the book in the result Intent and finishes the host activity, so the
 * context must be a RecommendActivity.
 */
package com.syviria.dreambook.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.RecommendActivity;
import com.syviria.dreambook.model.RecommendBook;
import com.syviria.dreambook.util.EventTracker;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.List;

/**
 * 推荐绘本列表适配器
 */
public class RecommendBookAdapter extends RecyclerView.Adapter {

    /**
     * Used for inflating layouts, reading colors and loading images with Picasso, and cast to
     * RecommendActivity when a book row is clicked.
     */
    private Context context;
    /**
     * Kept by reference and indexed directly by adapter position, so every method reads the
     * caller's list as it is at that moment.
     */
    private List<RecommendBook> books;
    //当前主推的推荐项所属标签
    private String selectedDetailName;
    //推荐列表标签项
    private final int VIEW_TYPE_LABEL = 0;
    //推荐列表绘本项
    private final int VIEW_TYPE_ITEM = 1;

    /**
     * selectedDetailName may be null or empty, in which case no book row is highlighted.
     */
    public RecommendBookAdapter(Context context, List<RecommendBook> books, String selectedDetailName) {
        this.context = context;
        this.books = books;
        this.selectedDetailName = selectedDetailName;
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    /**
     * A row with a name but no detail name is a label, for example name "Age 3-5" with an empty
     * detail name. Any row with a detail name is a book item whatever its name is. A row with
     * neither, and any position outside the list, falls back to an item.
     */
    @Override
    public int getItemViewType(int position) {
        // 判断是否有标签
        if (books.size() > 0 && position < books.size() && position >= 0) {
            String label = books.get(position).getName();
            String detail = books.get(position).getDetailName();
            if (!TextUtils.isEmpty(label) && TextUtils.isEmpty(detail)) {
                return VIEW_TYPE_LABEL;
            } else if (!TextUtils.isEmpty(detail)) {
                return VIEW_TYPE_ITEM;
            }
        }
        return VIEW_TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only ever returns RecommendViewHolder.
        RecommendViewHolder viewHolder = (RecommendViewHolder) holder;
        // The type is recomputed from the data rather than read from the holder, so the label and
        // item branches always match the book at this position.
        int viewType = getItemViewType(position);
        final RecommendBook book = books.get(position);
        viewHolder.rootView.setTag(viewType);
        switch (viewType) {
            case VIEW_TYPE_LABEL: {
                // Label rows show only the group name; they get no click listener, image or
                // highlight.
                viewHolder.nameText.setText(book.getName());

            }
            break;
            case VIEW_TYPE_ITEM: {
                //控制项前面的横线是否显示
                if (TextUtils.isEmpty(book.getName()) || position == 1) {
                    // The divider shows only when the name is empty or the row is at position 1,
                    // and never at position 0. For example, position 0 with an empty name hides
                    // it, position 1 with a name shows it, and position 3 with a name hides it.
                    if (position == 0)
                        viewHolder.itemCutLine.setVisibility(View.GONE);
                    else
                        viewHolder.itemCutLine.setVisibility(View.VISIBLE);
                } else
                    viewHolder.itemCutLine.setVisibility(View.GONE);

                //当前主推的推荐项设定
                viewHolder.nameText.getPaint().setFakeBoldText(false);
                // Holders are recycled, so the normal weight, color and hidden mark are restored
                // first; otherwise a row reused from the highlighted book would keep its
                // highlight.
                viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.text_normal_color));
                viewHolder.markImage.setVisibility(View.GONE);

                //加载图片
                if (!TextUtils.isEmpty(book.getIcon())) {
                    // The placeholder covers the cover while Picasso fetches the image from the
                    // icon path.
                    Picasso.with(context).load(book.getIcon()).placeholder(R.drawable.book_defalt).into(viewHolder.coverImage);
                } else {
                    //加载默认图片，防止回收导致的图片错乱情况
                    viewHolder.coverImage.setImageResource(R.drawable.book_defalt);
                }

                //如果当前项中包含主推的推荐项，则点亮
                if (!TextUtils.isEmpty(selectedDetailName)
                        && selectedDetailName.equals(books.get(position).getDetailName())) {
                    // Only the book whose detail name equals selectedDetailName gets the mark,
                    // bold text and the darker color.
                    viewHolder.markImage.setVisibility(View.VISIBLE);
                    viewHolder.nameText.getPaint().setFakeBoldText(true);
                    viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.black_1));
                }
                // Book rows show the detail name, while label rows show the name.
                viewHolder.nameText.setText(book.getDetailName());


                // The listener captures the position at bind time and reads the book from the list
                // again when the row is clicked.
                viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //判断哪种推荐类型，以便区分push哪个type
                        if(books.get(position).getSearch().equals("category")){
                            // A search kind of "category", "tags" or "normal" picks the tracking
                            // call; any other value logs nothing.
                            EventTracker.getInstance(context).trackTypeButton(books.get(position).getDetailName());
                        }else if(books.get(position).getSearch().equals("tags")){
                            EventTracker.getInstance(context).trackTasteButton(books.get(position).getDetailName());

                        }else if(books.get(position).getSearch().equals("normal")){
                            EventTracker.getInstance(context).trackPressButton(books.get(position).getDetailName());

                        }

                        // Highlights the tapped row right away, the same way the bind step marks
                        // the selected book.
                        TextView nameText = (TextView) view.findViewById(R.id.tv_recommend_name);
                        nameText.getPaint().setFakeBoldText(true);
                        // Setting the same text again makes the TextView redraw with the bold flag
                        // that was just set on its paint.
                        nameText.setText(nameText.getText());
                        nameText.setTextColor(context.getResources().getColor(R.color.black_1));
                        View markImage = view.findViewById(R.id.iv_mark);
                        markImage.setVisibility(View.VISIBLE);
                        // The book is sent under the key "recommend_into", so RecommendBook must
                        // be Serializable or this cast fails.
                        Intent data = new Intent();
                        data.putExtra("recommend_into", (Serializable) books.get(position));
                        ((RecommendActivity) context).setResult(Activity.RESULT_CANCELED, data);
                        ((RecommendActivity) context).finish();
                    }
                });
            }
            break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for a type other than the two that getItemViewType returns.
        View view = null;
        switch (viewType) {
            case VIEW_TYPE_LABEL: {
                // Label rows and book rows use different layouts, so the two view types cannot
                // share holders.
                view = LayoutInflater.from(context).inflate(R.layout.recommend_lable, parent, false);
            }
            break;
            case VIEW_TYPE_ITEM: {
                view = LayoutInflater.from(context).inflate(R.layout.recommend_item, parent, false);
            }
            break;
        }
        // The view type is passed along so the holder knows which view ids exist in the inflated
        // layout.
        return new RecommendViewHolder(view, viewType);
    }

    /**
     * Holds the views of one row; the fields that belong to the other view type are left null.
     */
    class RecommendViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        View itemCutLine;
        TextView nameText;
        View labelCutLine;
        ImageView coverImage;
        ImageView markImage;//标记，用于标记当前主推的推荐项

        /**
         * A label holder has no cover, mark or item divider, so binding must use the same type
         * that created the holder.
         */
        public RecommendViewHolder(View itemView, int viewType) {
            super(itemView);
            this.rootView = itemView;
            switch (viewType) {
                case VIEW_TYPE_LABEL:
                    nameText = (TextView) itemView.findViewById(R.id.tv_recommend_name);
                    labelCutLine = itemView.findViewById(R.id.view_cut_line);
                    break;
                case VIEW_TYPE_ITEM:
                    coverImage = (ImageView) itemView.findViewById(R.id.iv_recommend_cover);
                    nameText = (TextView) itemView.findViewById(R.id.tv_recommend_name);
                    markImage = (ImageView) itemView.findViewById(R.id.iv_mark);
                    itemCutLine = itemView.findViewById(R.id.view_cut_item_line);
                    break;
            }
        }
    }

}
