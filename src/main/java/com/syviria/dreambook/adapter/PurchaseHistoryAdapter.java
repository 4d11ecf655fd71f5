/*
 * Lists purchased books in a RecyclerView, with an optional footer after the last book that shows
 * a loading view or a no-more view. When showFooter is set getItemCount adds one slot, and
 * getItemViewType gives the slot at index books.size() type 1 so that onCreateViewHolder builds a
 * footer there. Each book row shows title, size in megabytes, publisher, description, a
 * download-state circle and an unlock-type icon with a remaining count. Taps on the download
 * circle come back to this adapter's onClick, which finds the book by the position stored in the
 * circle's tag and starts a BookDownloadHandler. Taps elsewhere on a row go to the registered item
 * listener.
 */
package com.syviria.dreambook.adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.ImageLoader;
import com.syviria.dreambook.model.PurchaseBook;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.purchase.BookDownloadHandler;
import com.syviria.dreambook.view.widget.CircleProgress;

import java.util.List;

/**
 * 购买历史adapter
 */
public class PurchaseHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        View.OnClickListener {

    /**
     * Used to inflate rows, read string resources and construct the download handler.
     */
    private AppCompatActivity activity = null;
    private List<PurchaseBook> books = null;
    private OnItemClickListener clickListener;
    /**
     * Time in milliseconds of the last download tap that was handled; onClick ignores any tap that
     * comes within 500 ms of it.
     */
    private long lastClickTime = 0;
    private boolean showFooter = false;
    /**
     * Read only when a footer is bound: true shows the no-more view and false shows the loading
     * view.
     */
    private boolean noMore = true; //没有更多数据

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public PurchaseHistoryAdapter(AppCompatActivity activity, List<PurchaseBook> books) {
        this.activity = activity;
        this.books = books;
    }

    //点击事件
    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * The new value counts the next time the RecyclerView asks for the item count; rows already
     * laid out are not refreshed here.
     */
    public void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
    }

    @Override
    public int getItemCount() {
        // With 3 books and the footer on, the count is 4 and position 3 is the footer.
        return showFooter ? books.size() + 1 : books.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A position equal to the list size exists only when the footer is counted, so 1 marks the
        // footer and 0 marks a book.
        return position == books.size() ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's class, which matches the view type chosen in
        // onCreateViewHolder.
        if (holder instanceof BookViewHolder) {
            BookViewHolder bookViewHolder = (BookViewHolder) holder;
            PurchaseBook book = books.get(position);
            bookViewHolder.title.setText(ARUtil.getInstance().stripParentheses(book.getBookName()));
            // Divides the size by 1024 squared and keeps two decimals in the default locale, so
            // 5242880 gives "5.00MB".
            bookViewHolder.size.setText(String.format("%.2f", book.getBookSize() / Math
                    .pow(1024, 2)) + "MB");
            bookViewHolder.publisher.setText(book.getPublisherName());

            //描述文字
            if (!TextUtils.isEmpty(book.getBookDesc())) {
                bookViewHolder.desc.setText(book.getBookDesc());
            } else {
                bookViewHolder.desc.setText("");
            }

            //下载状态
            switch (book.getLoadState()) {
                case -1:
                case 4:
                    bookViewHolder.downloadProgress.setStateType(-1);
                    break;
                case 0:
                    bookViewHolder.downloadProgress.setStateType(0);
                    break;
                case 1:
                    bookViewHolder.downloadProgress.setStateType(1);
                    break;
                case 2:
                    bookViewHolder.downloadProgress.setProgress(book.getDownloadPercent());
                    break;
                case 3:
                    bookViewHolder.downloadProgress.setStateType(3);
                    break;
            }

            //购买方式
            switch (book.getUnlockType()) {
                case 0:
                case 3:
                    bookViewHolder.surplusTimes.setVisibility(View.GONE);
                    bookViewHolder.buyWayIcon.setImageResource(R.drawable.buy_free_way);
                    break;
                case 1:
                    bookViewHolder.buyWayIcon.setImageResource(R.drawable.buy_mxb);
                    bookViewHolder.surplusTimes.setVisibility(View.VISIBLE);
                    bookViewHolder.surplusTimes.setText(activity.getResources().getString(R.string
                            .surplus_times, book.getSurplusUnlockTimes()));
                    break;
                case 2:
                    bookViewHolder.buyWayIcon.setImageResource(R.drawable.buy_lock_times);
                    bookViewHolder.surplusTimes.setVisibility(View.VISIBLE);
                    bookViewHolder.surplusTimes.setText(activity.getResources().getString(R.string
                            .surplus_times, book.getSurplusUnlockTimes()));
                    break;
                case 4:
                    bookViewHolder.buyWayIcon.setImageResource(R.drawable.buy_mxz);
                    bookViewHolder.surplusTimes.setVisibility(View.VISIBLE);
                    bookViewHolder.surplusTimes.setText(activity.getResources().getString(R.string
                            .surplus_times, book.getSurplusUnlockTimes()));
                    break;
            }

            // Every row shares this adapter as the circle's listener. The tag holds the position,
            // and it is reset on each bind so that it follows recycling.
            bookViewHolder.downloadProgress.setOnClickListener(this);
            bookViewHolder.downloadProgress.setTag(position);

            //设置cover
            ImageLoader.getInstance().load(book.getCoverImagePath(), bookViewHolder.cover);
        } else {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            if (noMore) {
                footerViewHolder.loadingView.setVisibility(View.GONE);
                footerViewHolder.noMoreView.setVisibility(View.VISIBLE);
            } else {
                footerViewHolder.loadingView.setVisibility(View.VISIBLE);
                footerViewHolder.noMoreView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        // Ignores a tap that comes within 500 ms of the last handled one; with the last at 1000
        // ms, a tap at 1400 ms is dropped and one at 1500 ms proceeds.
        if ((currentTime - lastClickTime) < 500) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.cp_download_state:
                // Reads the position back from the tag written in onBindViewHolder.
                int pos = Integer.parseInt(v.getTag().toString());
                PurchaseBook book = books.get(pos);
                if (book != null) {
                    BookDownloadHandler handler = new BookDownloadHandler(activity, book);
                    // A new handler is built for each accepted tap and asked to handle load state
                    // 2.
                    handler.handleLoadState(2);
                }
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 1) {
            // Inflating with a null parent drops the layout params from the XML root, so the
            // footer gets full width and wrap-content height set here.
            View footView = LayoutInflater.from(activity).inflate(R.layout.search_foot_item, null);
            footView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                    .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder = new FooterViewHolder(footView);
        } else {
            View view = LayoutInflater.from(activity).inflate(R.layout.purchase_history_listview_item, null);
            holder = new BookViewHolder(view);
        }
        return holder;
    }

    /**
     * 正常item
     */
    public class BookViewHolder extends RecyclerView.ViewHolder {
        private ImageView cover = null;
        private TextView title = null;
        private TextView size = null;
        private TextView publisher = null;
        private TextView desc = null;
        private ImageView buyWayIcon = null; //购买方式
        private CircleProgress downloadProgress = null; //下载状态
        private TextView surplusTimes = null; //剩余次数

        public BookViewHolder(View itemView) {
            super(itemView);
            cover = (ImageView) itemView.findViewById(R.id.scan_book_icon);
            title = (TextView) itemView.findViewById(R.id.scan_book_title);
            size = (TextView) itemView.findViewById(R.id.scan_book_size);
            publisher = (TextView) itemView.findViewById(R.id.scan_book_press);
            desc = (TextView) itemView.findViewById(R.id.scan_book_desc);
            buyWayIcon = (ImageView) itemView.findViewById(R.id.iv_buy_way);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);

            downloadProgress = (CircleProgress) itemView.findViewById(R.id.cp_download_state);
            surplusTimes = (TextView) itemView.findViewById(R.id.tv_surplus);

            // getAdapterPosition is read at tap time, so the item listener gets the row's current
            // position and not the one from binding.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemClick(v, getAdapterPosition());
                }
            });
        }
    }

    /**
     * Foot item
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {

        /**
         * Exactly one of these two views is made visible each time the footer is bound.
         */
        public ViewGroup loadingView;
        public ViewGroup noMoreView;

        public FooterViewHolder(View itemView) {
            super(itemView);
            this.loadingView = (ViewGroup) itemView.findViewById(R.id.rl_loading);
            this.noMoreView = (ViewGroup) itemView.findViewById(R.id.rl_noMore);

        }
    }
}
