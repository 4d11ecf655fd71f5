/*
 * Shows a list of store books, each row with a cover, a new badge, a lock icon, a category badge,
 * a title and a download progress bar. The constructor reads the account type from the application
 * once. It also works out two row heights, a Paint set to 13dp text and a 95dp title width.
 * bindHolder measures each title with that Paint to pick the tall or short row height, then
 * bindBook fills the views and uses the same measurement to left-align or center the title. Cover
 * and progress-bar clicks go through the holder to OnBookActionListener with the layout position,
 * and each holder allows at most one click per 800 ms. Each holder keeps the listener it was given
 * when it was created, so setListener must be called before any holders exist.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.ImageLoader;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.view.widget.RoundedImageView;
import com.syviria.dreambook.view.widget.TextProgressBar;

import java.util.List;

public class BookStoreAdapter2 extends RecyclerView.Adapter {

    private Context context;
    private List<StoreBook> books;
    /**
     * Row height used when the title fits on one line; maxHeight below is used when it needs two.
     */
    private int minHeight;
    private int maxHeight;
    /**
     * Used only to measure titles in fitsInOneLine; it never draws.
     */
    private Paint paint;
    /**
     * 95dp converted to pixels for the current display; at a density of 2.0 this is 190px.
     */
    private float maxTitleWidth;
    /**
     * Read only when a holder is created, so changing it later does not reach holders that already
     * exist.
     */
    private OnBookActionListener listener;
    /**
     * Set once in the constructor, so later changes to the application's account type are not seen
     * by this adapter.
     */
    private MXRConstant.ACCOUNT2_TYPE accountType = MXRConstant.ACCOUNT2_TYPE.UN_KNOW;

    public BookStoreAdapter2(Context context, List<StoreBook> books) {

        this.context = context;
        this.books = books;
        //判断账号绑定关系
        accountType =  ((MainApplication)context.getApplicationContext()).getAccountType();

        //初始化高度
        minHeight = (int) context.getResources().getDimension(R.dimen.bookstore_min_height);
        maxHeight = (int) context.getResources().getDimension(R.dimen.bookstore_max_height);
        paint = new Paint();
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, context.getResources().getDisplayMetrics()));
        maxTitleWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,95,context.getResources().getDisplayMetrics());
    }

    /**
     * 绑定书籍
     *
     * @param holder
     * @param book
     */
    private void bindBook(BookViewHolder holder, StoreBook book) {
        if (holder != null) {
            // This can also write showLockIcon back into the StoreBook model, not just change the
            // view.
            applyLockState(holder,book);
            //封面
            if (!TextUtils.isEmpty(book.getCoverImagePath())) {
                String coverPath = book.getBookIconRealPath();
                ImageLoader.getInstance().load(coverPath, holder.coverView);
            } else {//没有封面
                holder.coverView.setImageResource(R.drawable.book_disable_cover);
            }

            //set new attribute
            if (book.isNew()) {
                holder.newIcon.setVisibility(View.VISIBLE);
            } else {
                holder.newIcon.setVisibility(View.GONE);
            }
            //set progress background and progress
            switch (book.getLoadState()) {
                case -2:
                    holder.progressBar.setStateType(-2);
                    break;
                case -1:
                case 4:
                    holder.progressBar.setStateType(-1);
                    break;
                case 0:
                    holder.progressBar.setStateType(0);
                    break;
                case 1:
                    holder.progressBar.setStateType(1);
                    break;
                case 2:
                    holder.progressBar.setStateType(2);
                    break;
                case 3:
                    holder.progressBar.setStateType(3);
                    break;
            }
            // The percent is applied whatever the load state is.
            holder.progressBar.setProgress(book.getDownloadPercent());
            // Categories 1 to 5 each get a badge. Any other value clears the background, so a
            // recycled holder does not keep the previous book's badge.
            switch (book.getBookCategory()) {
                case 1:
                    holder.typeIcon.setBackgroundResource(R.drawable.type_color_egg);
                    break;
                case 2:
                    holder.typeIcon.setBackgroundResource(R.drawable.type_rzk);
                    break;
                case 3:
                    holder.typeIcon.setBackgroundResource(R.drawable.type_magic_glasses);
                    break;
                case 4:
                    holder.typeIcon.setBackgroundResource(R.drawable.type_ar_book);
                    break;
                case 5:
                    holder.typeIcon.setBackgroundResource(R.drawable.type_some_read);
                    break;
                default:
                    holder.typeIcon.setBackgroundDrawable(null);
                    break;
            }
            holder.titleView.setText(book.getBookName());
            // This uses the same measurement as bindHolder, so a title that made the row tall is
            // also left-aligned, and a one-line title is centered in a short row.
            if(!fitsInOneLine(book.getBookName())){
                holder.titleView.setGravity(Gravity.LEFT);
            }else{
                holder.titleView.setGravity(Gravity.CENTER);
            }
            //下载进度按钮
            holder.progressBar.setEnabled(true);
        }
    }

    /**
     * 一行内否？
     * @param title
     * @return
     */
    private boolean fitsInOneLine(String title){
        // A width exactly equal to maxTitleWidth still counts as fitting; only a width strictly
        // greater returns false.
        float width = paint.measureText(title);
        if(width > maxTitleWidth){

            return false;
        }
        return true;
    }

    /**
     * 更新锁图标状态
     * @param holder
     * @param book
     */
    private void applyLockState(BookViewHolder holder , StoreBook book){
        // ECNU account types only hide the lock, and only for unlock type 3; for other books they
        // leave the lock as the recycled holder had it. UN_KNOW asks BookActivationDao on every
        // bind. Enum values not listed change nothing.
        switch (accountType) {
            case ECNU_ACCOUNT:
            case ECNU_RELATE_ACCOUNT:
                if(book.getUnlockType() == 3){
                    holder.lockIcon.setVisibility(View.GONE);
                    book.setShowLockIcon(false);
                }
                break;
            case UN_KNOW:
                //需解锁且未激活的图书显示锁
                if (book.getUnlockType() == 3 &&
                        !BookActivationDao.getInstance().isBookActivated(context, book.getGUID())) {
                    holder.lockIcon.setVisibility(View.VISIBLE);
                    book.setShowLockIcon(true);
                } else {
                    holder.lockIcon.setVisibility(View.GONE);
                            book.setShowLockIcon(false);
                }
                break;
        }
    }

    public BookViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching lets the XML root keep layout params
        // suited to the RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.label_book_item, parent, false);
        return new BookViewHolder(view, listener);
    }

    public void setListener(OnBookActionListener listener) {
        this.listener = listener;
    }

    public void bindHolder(BookViewHolder holder, int position) {
        StoreBook book = books.get(position);
        //根据标题宽度来调整
        ViewGroup.LayoutParams params = holder.container.getLayoutParams();
        // Row height must be set before bindBook; it comes from the same 13dp and 95dp measurement
        // that decides title alignment.
        if (!fitsInOneLine(book.getBookName())) {//两行
            params.height = maxHeight;
        } else {//1行
            params.height = minHeight;
        }
        // Setting the params again after changing the height is what asks the view to lay itself
        // out again.
        holder.container.setLayoutParams(params);
        bindBook(holder, book);
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BookViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public static class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OnBookActionListener listener;

        private LinearLayout container;
        private RoundedImageView coverView;
        private ImageView newIcon;
        private View lockIcon;
        private ImageView typeIcon;
        private TextView titleView;
        private TextProgressBar progressBar;

        /**
         * Starts at 0, so the first click on a new holder always passes the 800 ms check.
         */
        private  long lastClickTime;


        public BookViewHolder(View itemView, OnBookActionListener listener) {

            super(itemView);
            this.listener = listener;
            container = (LinearLayout) itemView.findViewById(R.id.ll_container);
            coverView = (RoundedImageView) itemView.findViewById(R.id.riv_book_cover);
            newIcon = (ImageView) itemView.findViewById(R.id.iv_new_icon);
            lockIcon = itemView.findViewById(R.id.lock);
            typeIcon = (ImageView) itemView.findViewById(R.id.iv_book_type);
            titleView = (TextView) itemView.findViewById(R.id.tv_book_title);
            progressBar = (TextProgressBar) itemView.findViewById(R.id.tpb_download_state);

            //按钮事件
            coverView.setOnClickListener(this);
            progressBar.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The cover and the progress bar share one throttle window per holder. For example, a
            // click at 1000 ms passes, one at 1500 ms is dropped, and one at 1800 ms passes.
            if(System.currentTimeMillis() - lastClickTime >= 800){
                lastClickTime = System.currentTimeMillis();
                switch (v.getId()) {
                    case R.id.riv_book_cover:
                        if (listener != null) {
                            listener.onCoverClick(getLayoutPosition());
                        }
                        break;
                    case R.id.tpb_download_state:
                        if (listener != null) {
                            listener.onDownloadClick(getLayoutPosition());
                        }
                        break;
                    default:
                        break;

                }
            }

        }
    }


    /**
     * Positions passed here are layout positions from the holder, used to index the adapter's book
     * list.
     */
    public interface OnBookActionListener {
        void onCoverClick(int position);

        void onDownloadClick(int position);
    }
}
