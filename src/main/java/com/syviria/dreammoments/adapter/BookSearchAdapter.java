package com.syviria.dreammoments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Book;
import com.syviria.dreammoments.util.BookTopicCache;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 选书列表：封面、书名和星级。可按书名在本地书里过滤；搜索模式下显示书城的搜索结果。
 * Filtering works on the cached local books and refills the list given to the adapter in place.
 */
public class BookSearchAdapter extends RecyclerView.Adapter<BookSearchAdapter.BookViewHolder>
        implements View.OnClickListener, Filterable {

    public interface OnItemClickListener {
        void onItemClick(View view, Object o);
    }

    private Context context;
    private List<Book> books;
    private OnItemClickListener listener;
    /**
     * false: the user's own books, with covers from their book folders; true: store results.
     */
    private boolean searchMode = false;

    public BookSearchAdapter(Context context, List<Book> books) {
        this.context = context;
        this.books = books;
    }

    public void setBooks(List<Book> books) {
        this.books = books;
    }

    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.book_search_item, parent, false);
        return new BookViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        Book book = books.get(position);
        holder.nameView.setText(book.getBookName());
        holder.starBar.setRating(book.getStar() / 2);
        holder.itemView.setTag(book);
        File localIcon = new File(MXRConstant.APP_ROOT_PATH + book.getGUID() + File.separator + "bookIcon.png");
        if (!searchMode && localIcon.exists()) {
            Picasso.with(context).load(localIcon).placeholder(R.drawable.default_pic)
                    .error(R.drawable.default_pic).into(holder.coverView);
        } else if (!TextUtils.isEmpty(book.getBookIconRealPath())) {
            Picasso.with(context).load(book.getBookIconRealPath()).placeholder(R.drawable.default_pic)
                    .error(R.drawable.default_pic).into(holder.coverView);
        } else {
            holder.coverView.setImageResource(R.drawable.default_pic);
        }
    }

    @Override
    public int getItemCount() {
        return books == null ? 0 : books.size();
    }

    @Override
    public void onClick(View v) {
        if (listener != null && v.getTag() != null) {
            listener.onItemClick(v, v.getTag());
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String keyword = constraint == null ? "" : constraint.toString().trim();
                List<Book> result = new ArrayList<Book>();
                for (Book book : BookTopicCache.getInstance().getBookList()) {
                    if (book.getBookName() != null && book.getBookName().contains(keyword)) {
                        result.add(book);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = result;
                results.count = result.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                List<Book> result = (List<Book>) results.values;
                books.clear();
                if (result != null) {
                    books.addAll(result);
                }
                notifyDataSetChanged();
            }
        };
    }

    class BookViewHolder extends RecyclerView.ViewHolder {
        private ImageView coverView;
        private TextView nameView;
        private RatingBar starBar;

        BookViewHolder(View itemView) {
            super(itemView);
            coverView = (ImageView) itemView.findViewById(R.id.iv_book_cover);
            nameView = (TextView) itemView.findViewById(R.id.tv_book_name);
            starBar = (RatingBar) itemView.findViewById(R.id.rb_book_star);
            itemView.setOnClickListener(BookSearchAdapter.this);
        }
    }
}
