/*
 * Lays out books three to a row in a RecyclerView, each row being a LinearLayout whose child slots
 * 0, 2 and 4 hold a cover, a title and a TextProgressBar. getItemCount rounds the book count up to
 * whole rows, and bindLine fills each row's three cells from the flat book list, hiding the cells
 * past its end. Taps on a cover or a progress bar are turned into a book index and forwarded to
 * the BookClickListener set through setClickListener.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.view.widget.TextProgressBar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * 每行展示三本书
 */
public class BookShelfAdapter extends RecyclerView.Adapter {
    class BookCell {
        public ImageView cover;
        public TextView title;
        public TextProgressBar progress;
        /**
         * The cell's column within its row, 0 to 2, used when turning a tap into a book index.
         */
        public int index;
    }
    class BookLineHolder extends RecyclerView.ViewHolder {
        public LinearLayout line;
        public List<BookCell> cells = new ArrayList<>();

        public BookLineHolder(View itemView) {
            super(itemView);
            line = (LinearLayout) itemView.findViewById(R.id.ll_book_line);

            // The row layout must have at least five children, since slots 0, 2 and 4 are read.
            for (int i = 0; i < 3; i++) {
                // 书本视图与分隔视图交替排列
                int position = 0;
                switch (i) {
                    case 0:
                        position = 0;
                        break;
                    case 1:
                        position = 2;
                        break;
                    case 2:
                        position = 4;
                        break;
                    default:
                        break;
                }
                View child = line.getChildAt(position);
                final BookCell cell = new BookCell();
                cell.cover = (ImageView) child.findViewById(R.id.iv_book_item);
                cell.title = (TextView) child.findViewById(R.id.tv_book_name);
                cell.progress = (TextProgressBar) child.findViewById(R.id.tv_download);
                cell.index = i;
                // The listener is called without a null check, so setClickListener must run before
                // any cover or progress bar is tapped.
                cell.cover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Index is (getPosition() - 2) * 3 + cell.index, e.g. a row at position 4
                        // and its third cell give (4 - 2) * 3 + 2 = 8.
                        clickListener.onBookClick((getPosition() - 2) * 3 + cell.index);
                    }
                });

                cell.progress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.onDownloadClick((getPosition() - 2) * 3 + cell.index);
                    }
                });
                cells.add(cell);
            }
        }
    }
    public interface BookClickListener {
        public void onBookClick(int position);
        public void onDownloadClick(int position);
    }
    private List<Book> books;
    private Context context;
    private BookClickListener clickListener;
    public BookShelfAdapter(Context context, List<Book> books) {
        this.context = context;
        this.books = books;
    }

    /**
     * Inflated with the parent but not attached, so the row gets the RecyclerView's layout params.
     */
    public BookLineHolder createLineHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_line_item, parent, false);
        BookLineHolder holder = new BookLineHolder(itemView);
        return holder;

    }

    /**
     * Cell i of row position shows book position * 3 + i, e.g. row 2, cell 1 shows book 7.
     */
    public void bindLine(final BookLineHolder holder, int position) {
        final List<BookCell> cells = holder.cells;
        for (int i = 0; i < cells.size(); i++) {
            // Cells past the last book are INVISIBLE rather than GONE, so they keep their space
            // and the remaining cells of a short last row stay in their columns.
            if (position * 3 + i < books.size()) {
                cells.get(i).cover.setVisibility(View.VISIBLE);
                cells.get(i).progress.setVisibility(View.VISIBLE);
                cells.get(i).title.setVisibility(View.VISIBLE);
                final int index = i;
                // Posted so the check runs after the new title has been set and laid out, when
                // getLineCount is known; a one-line title is centered, a longer one left-aligned.
                cells.get(i).title.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cells.get(index).title.getLineCount() == 1) {
                            cells.get(index).title.setGravity(Gravity.CENTER_HORIZONTAL);
                        } else {
                            cells.get(index).title.setGravity(Gravity.LEFT);
                        }
                    }
                });
                cells.get(i).title.setText(books.get(position * 3 + i).getBookName());
                // The book_defalt drawable is shown while the cover loads.
                Picasso.with(context).load(books.get(position * 3 + i).getBookIconRealPath()).placeholder(R.drawable.book_defalt).into(cells.get(i).cover);
            } else {
                cells.get(i).cover.setVisibility(View.INVISIBLE);
                cells.get(i).progress.setVisibility(View.INVISIBLE);
                cells.get(i).title.setVisibility(View.INVISIBLE);
            }
        }

    }

    public void setClickListener(BookClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        // Rounds up to whole rows, e.g. 7 books give 7 / 3 + 1 = 3 rows and 6 books give 2.
        return books.size() % 3 == 0 ? books.size() / 3 : books.size() / 3 + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLine((BookLineHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLineHolder(parent, viewType);
    }


}
