/*
 * Shows one page of at most three books from a shared list; setPage picks the page, and every
 * adapter position is offset by page × 3 into the list. Tapping a cover opens the book unless a
 * status dialog takes over. Tapping delete removes the book from the shared list and slides the
 * next page's first book in. A long press asks the listener to enter edit mode. setPage must be
 * called before layout, since getItemCount and binding read it.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.ImageLoader;
import com.syviria.dreambook.fragment.ShelfFragment;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BitmapCache;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.RoundCornerTransform;

import java.util.List;

/**
 * 书柜顶三架
 */
public class ShelfHeaderAdapter extends RecyclerView.Adapter implements
        View.OnClickListener, View.OnLongClickListener {

    /**
     * Cells per page, and also the stride between pages in the list.
     */
    private final int COLUMNS = 3;
    /**
     * Taps within 1000 ms of the last accepted one are ignored.
     */
    private final int CLICK_INTERVAL = 1000;
    private long lastClickTime = 0L;
    private List<Book> books;
    private Context context;

    public interface BookDeleteListener {
        void onBookDelete(Book book);
    }

    public ShelfHeaderAdapter(Context context, List<Book> books) {
        this.context = context;
        this.books = books;
    }

    /**
     * Cover and delete views both report to the adapter; the cover also takes long presses.
     */
    class ShelfHeaderRowViewHolder extends RecyclerView.ViewHolder {
        private ImageView coverView;
        private ImageView deleteView;

        public ShelfHeaderRowViewHolder(View itemView) {
            super(itemView);
            coverView = (ImageView) itemView.findViewById(R.id.iv_content);
            deleteView = (ImageView) itemView.findViewById(R.id.delete_book);
            coverView.setOnClickListener(ShelfHeaderAdapter.this);
            coverView.setOnLongClickListener(ShelfHeaderAdapter.this);
            deleteView.setOnClickListener(ShelfHeaderAdapter.this);
        }
    }

    // Depends on the total number of images
    @Override
    public int getItemCount() {
        // Equals min(3, books left from this page on), e.g. 7 books give 3 on page 0 and 1 on page
        // 2.
        return (books.size() - page * COLUMNS) > COLUMNS ? COLUMNS : books.size() - page * COLUMNS;
    }

    private int page;

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Only books whose tag list is "10000" and whose cover path is local use bookCover.png from
     * the user picture folder. Other books with a cover path load their real icon path
     * asynchronously, and books with no cover path get defaultIcon.
     */
    private void loadCover(ImageView imageView, Book book, int defaultIcon) {
        if (!TextUtils.isEmpty(book.getCoverImagePath())) {
            if (book.getBookTagList().equals(String.valueOf(10000)) &&
                    !book.getCoverImagePath().startsWith("http")) {
                ImageLoader.getInstance().cancel(imageView);
                Bitmap coverBitmap = loadBitmap(ARUtil.getInstance().getUserPictureDir(book.getGUID())  + "bookCover.png");
                imageView.setImageBitmap(coverBitmap);
            } else {
                ImageLoader.getInstance().load(book.getBookIconRealPath(), imageView);
            }
        } else {
            ImageLoader.getInstance().cancel(imageView);
            imageView.setImageResource(defaultIcon);
        }
    }

    /**
     * Same cache-first flow as the shelf: decode on a miss, round the corners, store under the
     * path.
     */
    public Bitmap loadBitmap(String path) {
        Bitmap coverBitmap = BitmapCache.getInstance().getBitmap(path);
        if (null == coverBitmap) {
            coverBitmap = ARUtil.getInstance().loadBitmapRgb(path);
            if (coverBitmap != null) {
                coverBitmap = new RoundCornerTransform(context.getResources().getDimension(R.dimen.login_register_5))
                        .transform(coverBitmap);
            }
            BitmapCache.getInstance().putBitmap(path, coverBitmap);
        }
        return coverBitmap;
    }

    /**
     * Inflated with no parent, so the item root's layout_ attributes have no parent layout params
     * to apply to.
     */
    public ShelfHeaderAdapter.ShelfHeaderRowViewHolder createHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(
                parent.getContext()).inflate(R.layout.shelf_header_item, null);
        return new ShelfHeaderAdapter.ShelfHeaderRowViewHolder(rootView);
    }

    private ShelfAdapter.ShelfActionListener clickListener;
    private BookDeleteListener deleteListener;

    public void setClickListener(ShelfAdapter.ShelfActionListener listener) {
        this.clickListener = listener;
    }

    public void setDeleteListener(BookDeleteListener listener) {
        this.deleteListener = listener;
    }

    /**
     * Index into books is page-relative position plus 3 per page, e.g. page 1, position 2 gives
     * book 5. The delete tag keeps the holder, whose page-relative position is read at tap time.
     */
    public void bindViewHolder(ShelfHeaderRowViewHolder holder, final int position) {
        Book book = books.get(position + COLUMNS * page);
        loadCover(holder.coverView, book, R.drawable.book_shelf_cover);
        holder.coverView.setTag(book);
        if (ShelfFragment.managing) {
            holder.deleteView.setVisibility(View.VISIBLE);
        } else {
            holder.deleteView.setVisibility(View.GONE);
        }
        holder.deleteView.setTag(book);
        holder.deleteView.setTag(R.id.tag_position, holder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ShelfHeaderAdapter.ShelfHeaderRowViewHolder) holder, position);
    }

    /**
     * The tag holds the bound book for both the cover and the delete view.
     */
    @Override
    public void onClick(View view) {
        // 防止双次点击
        long timeMillis = System.currentTimeMillis();
        if (timeMillis - lastClickTime < CLICK_INTERVAL) {
            return;
        }
        lastClickTime = timeMillis;
        Book book = (Book) view.getTag();
        switch (view.getId()) {
            case R.id.iv_content:
                // clickListener is null-checked only after the status dialog check; opening goes
                // ahead even with no listener set.
                if (!DialogFactory.showBookStatusDialog(context, book, clickListener)) {
                    ARUtil.getInstance().onBookClick(book, context);
                    if (clickListener != null) {
                        clickListener.onBookClick(book);
                    }
                }
                break;
            case R.id.delete_book:
                // The absolute index is removed from books, while the notification uses the
                // page-relative position. A page still full afterwards has taken up the first book
                // of the next page into its last cell.
                int position = ((RecyclerView.ViewHolder) view.getTag(R.id.tag_position)).getAdapterPosition();
                books.remove(page * COLUMNS + position);
                notifyItemRemoved(position);
                // E.g. 7 books, page 0, deleting position 1 leaves 6 books; the count is still 3,
                // so cell 2 is announced for the book that was first on page 1.
                if (getItemCount() == COLUMNS) {
                    notifyItemInserted(COLUMNS - 1);
                }
                if (deleteListener != null) {
                    deleteListener.onBookDelete(book);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns false, so the long press is not consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        EventTracker.getInstance(context).trackReadHistoryLongpressBookEditor();
        if (clickListener != null) {
            clickListener.setEditMode(true);
        }
        return false;
    }
}
