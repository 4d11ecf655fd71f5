/*
 * Shows book categories in a RecyclerView, one row per category with name, description, a
 * formatted book count and an optional icon. onCreateViewHolder and onBindViewHolder delegate to
 * createHolder and bindCategory. Each holder's constructor wires a row click that looks up the
 * category at the holder's current adapter position and hands it to the listener set through
 * setListener.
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
import com.syviria.dreambook.bus.ImageLoader;
import com.syviria.dreambook.model.BookCategory;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 话本分类适配器
 */
public class BookCategoryAdapter extends RecyclerView.Adapter {
    /**
     * Receives the BookCategory object of the tapped row, not its position.
     */
    public interface CategoryClickListener{
        public void onCategoryClick(BookCategory category);
    }
    private List<BookCategory> categories;
    private Context context;
    /**
     * Used without a null check in each row's click handler, so setListener must be called before
     * any row can be tapped.
     */
    private CategoryClickListener listener;

    public BookCategoryAdapter(Context context, List<BookCategory> categories) {
        this.categories = categories;
        this.context = context;
    }

    public CategoryHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.book_category_item_layout, parent, false);
        CategoryHolder holder = new CategoryHolder(itemView);
        return holder;
    }

    public void bindCategory(CategoryHolder holder, int position) {
        BookCategory category = categories.get(position);
        holder.name.setText(category.getName());
        holder.description.setText(category.getDescription());
        // The book count is passed as the format argument of the total_books_2 string resource.
        holder.countText.setText(context.getResources().getString(R.string.total_books_2, category.getBookCount()));
        // The icon is loaded only when a URL is present; otherwise the view is cleared.
        if (!TextUtils.isEmpty(category.getIcon())) {
            ImageLoader.getInstance().load(category.getIcon(), holder.icon);
        } else {
            // Cancels any Picasso request still pending for this recycled ImageView before
            // clearing it.
            Picasso.with(context).cancelRequest(holder.icon);
            holder.icon.setImageDrawable(null);
        }
    }

    public void setListener(CategoryClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCategory((CategoryHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Inner, not static, so its click handler can read the adapter's categories and listener
     * fields.
     */
    public class CategoryHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView description;
        public TextView countText;
        public ImageView arrow;

        public CategoryHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_category_icon);
            name = (TextView) itemView.findViewById(R.id.tv_category_name);
            description = (TextView) itemView.findViewById(R.id.tv_category_desc);
            countText = (TextView) itemView.findViewById(R.id.tv_count);
            arrow = (ImageView) itemView.findViewById(R.id.iv_category_arrow);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's current position at tap time rather than
                    // the one it was bound at.
                    listener.onCategoryClick(categories.get(getAdapterPosition()));
                }
            });
        }
    }
}
