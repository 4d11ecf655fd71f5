/*
 * Lists books in search results. Binding fills the cover, title, description, star grade, read
 * count, category badge, download state and a lock icon that depends on the account type and
 * whether the book is activated. Binding stores each row's position as a tag on the download
 * button and on the body view. onClick, throttled to one click per 500 ms, reads that tag back to
 * find the book and calls into SearchActivity: the download button opens the book, and the body
 * either shows an update dialog or opens the reader. The account type is read from MainApplication
 * when the adapter is built and can be replaced with setAccountType.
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

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.SearchActivity;
import com.syviria.dreambook.bus.ImageLoader;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.view.widget.StarView;
import com.syviria.dreambook.view.widget.TextProgressBar;

import java.util.List;

/**
 * 书店绘本列表适配器
 */
public class StoreBookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {


    /**
     * The host activity, cast to SearchActivity when rows are clicked.
     */
    private AppCompatActivity activity = null;
    private List<StoreBook> books = null;

    //当前账户类型
    private MXRConstant.ACCOUNT2_TYPE accountType = MXRConstant.ACCOUNT2_TYPE.UN_KNOW;

    /**
     * Time of the last accepted click, in milliseconds, for the 500 ms throttle in onClick.
     */
    private long lastClickTime = 0L;


    /**
     * The account type comes from the application object, so the activity's application context
     * must be a MainApplication.
     */
    public StoreBookAdapter(AppCompatActivity activity, List<StoreBook> books) {
        this.activity = activity;
        this.books = books;
        this.accountType = ((MainApplication) activity.getApplicationContext()).getAccountType();
    }

    /**
     * Does not rebind the rows; the new type only takes effect on later binds.
     */
    public void setAccountType(MXRConstant.ACCOUNT2_TYPE accountType) {
        this.accountType = accountType;
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        final StoreBookViewHolder holder = (StoreBookViewHolder) viewHolder;


        StoreBook book = books.get(position);

        // ECNU_ACCOUNT falls through to ECNU_RELATE_ACCOUNT. A book with unlock type 3 hides its
        // lock there; any other book falls through to the UN_KNOW check, whose test for type 3
        // then fails, so the lock is also hidden. Under UN_KNOW, a type 3 book that is not
        // activated shows the lock. The result is also written to the book with setShowLockIcon.
        // An account type not listed here leaves the lock as the recycled holder had it.
        switch (accountType) {
            case ECNU_ACCOUNT:

            case ECNU_RELATE_ACCOUNT:
                //可兼容展示解权绘本，其他绘本按未登录处理
                if (book.getUnlockType() == 3) {
                    holder.lockIcon.setVisibility(View.GONE);
                    book.setShowLockIcon(false);
                    break;
                }
            case UN_KNOW:

                if (book.getUnlockType() == 3
                        && BookActivationDao.getInstance().isBookActivated(activity, book.getGUID()) == false) {
                    holder.lockIcon.setVisibility(View.VISIBLE);
                    book.setShowLockIcon(true);
                } else {
                    holder.lockIcon.setVisibility(View.GONE);
                    book.setShowLockIcon(false);
                }
                break;
        }


        // The stored value is halved before it becomes the star grade, for example 7 becomes 3.5.
        holder.ratingStars.setGrade(activity, book.getStars() / 2.0f);

        int read_times = book.getBookReadTimes();
        // The read count is formatted by AppUtil and then placed into the read_times string
        // resource.
        holder.readTimesText.setText(
                activity.getResources().getString(R.string.read_times,
                        AppUtil.getInstance().formatCount(read_times)));


        // The title is shown with its parentheses stripped by ARUtil.
        holder.titleText.setText(ARUtil.getInstance().stripParentheses(book.getBookName()));


        if (!TextUtils.isEmpty(book.getBookDesc())) {
            // The "#r#n" markers are removed from the description. An empty or null description
            // clears the text so that a recycled row does not keep old text.
            holder.descText.setText(book.getBookDesc().replace("#r#n", ""));
        } else {
            holder.descText.setText("");
        }

        // Load state 4 is shown the same way as -1. The other listed values are passed through
        // unchanged, and any unlisted value leaves the bar in its previous state.
        switch (book.getLoadState()) {
            case -2:
                holder.downloadProgress.setStateType(-2);
                break;
            case -1:
            case 4:
                holder.downloadProgress.setStateType(-1);
                break;
            case 0:
                holder.downloadProgress.setStateType(0);
                break;
            case 1:
                holder.downloadProgress.setStateType(1);
                break;
            case 2:
                holder.downloadProgress.setStateType(2);
                break;
            case 3:
                holder.downloadProgress.setStateType(3);
                break;
        }


        // Categories 1 to 5 each have a badge drawable. Any other value clears the background so
        // that a recycled row loses its old badge.
        switch (book.getBookCategory()) {
            case 1: {
                holder.typeTag.setBackgroundResource(R.drawable.type_color_egg);
            }
            break;

            case 2: {

                holder.typeTag.setBackgroundResource(R.drawable.type_rzk);
            }
            break;
            case 3: {
                holder.typeTag.setBackgroundResource(R.drawable.type_magic_glasses);
            }
            break;
            case 4: {
                holder.typeTag.setBackgroundResource(R.drawable.type_ar_book);
            }
            break;
            case 5: {
                holder.typeTag.setBackgroundResource(R.drawable.type_some_read);
            }
            break;
            default: {
                holder.typeTag.setBackgroundDrawable(null);
            }
            break;
        }
        // The progress comes from the book's download percent.
        holder.downloadProgress.setProgress(book.getDownloadPercent());
        holder.downloadProgress.setOnClickListener(this);
        holder.downloadProgress.setEnabled(true);
        // The position is stored as an Integer tag, and onClick parses its string form back into
        // an index.
        holder.downloadProgress.setTag(position);
        holder.stubView.setTag(position);
        holder.stubView.setOnClickListener(this);

        // The cover is loaded from the book's real icon path into the recycled ImageView.
        ImageLoader.getInstance().load(book.getBookIconRealPath(), holder.coverImage);

    }

    @Override
    public void onClick(View view) {


        //快速点击的限制
        if (System.currentTimeMillis() - lastClickTime < 500L) {
            // For example, after an accepted click at 0 ms, a click at 400 ms is dropped and a
            // click at 600 ms is handled.
            return;
        }
        lastClickTime = System.currentTimeMillis();

        switch (view.getId()) {
            //下载按钮
            case R.id.cp_download_state:

                ((SearchActivity) activity).hideKeyboard();

                // This branch casts to SearchActivity without checking, so download clicks require
                // the adapter to be hosted in a SearchActivity.
                int position = Integer.parseInt(view.getTag().toString());
                StoreBook book = books.get(position);
                if (book != null) {
                    ((SearchActivity) activity).openBook(book);
                }
                break;
            //主体
            case R.id.stub_view:

                // Skips the click when the tag is missing or not a plain number, before any
                // parsing.
                if (view.getTag() == null
                        || !TextUtils.isDigitsOnly(view.getTag().toString())) {
                    return;
                }
                int stubPosition = Integer.parseInt(view.getTag().toString());
                StoreBook stubBook = books.get(stubPosition);
                if (stubBook == null) {
                    return;
                }

                //如果app需要更新，则更新app
                if (stubBook.isAppNeedUpdate() && !TextUtils.isEmpty(stubBook.getAppDownloadPath())) {
                    if (activity instanceof SearchActivity) {
                        ((SearchActivity) activity).showUpdateDialog(stubBook.getAppDownloadPath(), false);
                    }
                    break;
                }

                if(activity instanceof SearchActivity){
                    //已经点赞过的绘本
                    if(((SearchActivity) activity).getAddedBookGuids().contains(stubBook.getGUID())){
                        stubBook.setPraiseTimes(stubBook.getPraiseTimes()+1);
                        ((SearchActivity) activity).openBookReader(stubBook, 9);
                        stubBook.setPraiseTimes(stubBook.getPraiseTimes()-1);
                    }else{
                        ((SearchActivity) activity).openBookReader(stubBook, 9);
                    }
                }
                break;

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.search_book_item, parent, false);
        return new StoreBookViewHolder(view);
    }

    public class StoreBookViewHolder extends RecyclerView.ViewHolder {

        public ImageView coverImage;
        public TextView titleText;

        public StarView ratingStars;

        public TextView readTimesText;
        //描述
        public TextView descText;
        //小锁
        public View lockIcon;
        public View stubView;
        public TextProgressBar downloadProgress;
        //分类
        public ImageView typeTag;

        /**
         * Looks up every row view once; CENTER_CROP fills the cover area and crops whatever does
         * not fit.
         */
        public StoreBookViewHolder(View itemView) {
            super(itemView);

            coverImage = (ImageView) itemView.findViewById(R.id.scan_book_icon);
            titleText = (TextView) itemView.findViewById(R.id.scan_book_title);
            ratingStars = (StarView) itemView.findViewById(R.id.rb_heart);

            readTimesText = (TextView) itemView.findViewById(R.id.tv_read_times);

            descText = (TextView) itemView.findViewById(R.id.scan_book_desc);

            lockIcon = itemView.findViewById(R.id.iv_lock);
            stubView = itemView.findViewById(R.id.stub_view);
            coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            downloadProgress = (TextProgressBar) itemView.findViewById(R.id.cp_download_state);
            typeTag = (ImageView) itemView.findViewById(R.id.iv_book_type);

        }
    }


}
