/*
 * Binds a shared list of Book objects into bookshelf cells, with an optional trailing "+" cell
 * after the last book. Taps on a cell go through onClick: in managing mode they toggle the cell's
 * check box, which updates the shared selectedBooks map through onCheckedChanged; otherwise they
 * go to tryOpenBook and then openBook, which shows dialogs or hands the book to the listener. Drag
 * and swipe callbacks reorder or remove entries of the same list the caller passed in, and
 * onDragEnd saves the new order. The touching and pendingRefresh flags hold back full refreshes
 * while a cell is lifted. setSelectedBooks and setListener must be called before managing-mode
 * binding or opening a book, since both are used there without a null check.
 */
package com.syviria.dreambook.adapter;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.bus.ImageLoader;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.ShelfFragment;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BitmapCache;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.RoundCornerTransform;
import com.syviria.dreambook.util.StringUtil;
import com.syviria.dreambook.util.db.BookOrderDao;
import com.syviria.dreambook.util.download.DownloadManager2;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.view.touch.DragStartListener;
import com.syviria.dreambook.view.touch.ItemMoveListener;
import com.syviria.dreambook.view.touch.ItemStateListener;
import com.syviria.dreambook.view.widget.BookProgressGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 书柜，bookshelf, bookcase, bookcassette
 */
public class ShelfAdapter extends RecyclerView.Adapter implements
        View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener, ItemMoveListener {

    /**
     * View-type codes that createHolder switches on; getItemViewType returns TYPE_BOOK or
     * TYPE_ADD.
     */
    private final int TYPE_BOOK = 0;
    private final int TYPE_FOLDER = 1;// 文件夹抽象
    private final int TYPE_ADD = 2;// “+”添加图书
    /**
     * Checked by tryOpenBook; when false, taps outside managing mode open nothing.
     */
    private boolean clickable = true;
    /**
     * Minimum gap in milliseconds between accepted clicks; onClick ignores any click within 500 ms
     * of the last accepted one.
     */
    private final int CLICK_INTERVAL = 500;
    private long lastClickTime = 0L;
    private LayoutInflater inflater;
    /**
     * The caller's own list reference; onItemMove and onItemSwiped change it in place, so the
     * caller sees the new order and removals.
     */
    private List<Book> books;
    protected MainManageActivity activity;
    /**
     * Selected books keyed by GUID, supplied by setSelectedBooks and filled or emptied by
     * onCheckedChanged.
     */
    private HashMap<String, Book> selectedBooks;
    private ShelfActionListener listener;

    /**
     * A value of 1 makes createHolder inflate list layouts for books and folders; any other value
     * gives grid layouts.
     */
    private int layoutMode = 0;

    /**
     * True from a touch-down or item lift until release; while it is set, refreshIfIdle records a
     * request instead of rebinding.
     */
    private boolean touching = false;
    /**
     * Set when a refresh was requested mid-drag; onItemCleared runs it and clears the flag.
     */
    private boolean pendingRefresh = false;

    /**
     * When true and not managing, a "+" cell follows the last book, but only if the list is not
     * empty.
     */
    protected boolean showAddItem = false;

    private DragStartListener touchHelper;
    private Paint textPaint;
    /**
     * Chooses which saved index onDragEnd writes: 0 read order, 1 download order, 2 custom order;
     * any other value saves nothing.
     */
    private int displayMode;

    /**
     * Callbacks from the shelf to its host for selection, edit mode, removal and opening.
     */
    public interface ShelfActionListener {

        void onSelectionChanged(HashMap<String, Book> selectedBooks);

        void setEditMode(boolean managing);

        void onBookRemove(Book book);

        void onBookClick(Book book);
    }

    /**
     * Looks up the views every cell layout shares. The check-box listener is set here
     * unconditionally, so every inflated layout needs an iv_check view.
     */
    public class ShelfBaseViewHolder extends RecyclerView.ViewHolder {
        public ShelfBaseViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            subTitleView = (TextView) itemView.findViewById(R.id.tv_sub_title);
            progressGroup = (BookProgressGroup) itemView.findViewById(R.id.book_progress);
            checkBox = (CheckBox) itemView.findViewById(R.id.iv_check);
            unreadPoint = (ImageView) itemView.findViewById(R.id.unread_point);
            categoryIcon = (ImageView) itemView.findViewById(R.id.book_category);
            checkBox.setOnCheckedChangeListener(ShelfAdapter.this);
        }

        protected TextView nameView;
        protected TextView subTitleView;
        protected BookProgressGroup progressGroup;
        protected CheckBox checkBox;
        protected ImageView unreadPoint;
        protected ImageView categoryIcon;
    }

    /**
     * Book and "+" cell holder; its ItemStateListener callbacks enlarge the cell to 105% while it
     * is dragged.
     */
    public class ShelfBookViewHolder extends ShelfBaseViewHolder implements ItemStateListener{

        public ShelfBookViewHolder(View itemView) {
            super(itemView);
            container = (ViewGroup) itemView.findViewById(R.id.rl_content);
            coverView = (ImageView) itemView.findViewById(R.id.iv_content);
            updateIcon = (ImageView) itemView.findViewById(R.id.iv_update);
            itemView.setOnClickListener(ShelfAdapter.this);
        }

        public ViewGroup container;
        public ImageView coverView;
        protected ImageView updateIcon;

        @Override
        public void onItemSelected() {
            itemView.setScaleX(1.05f);
            itemView.setScaleY(1.05f);
            touching = true;
        }

        /**
         * Restores the cell and, if a refresh was held back during the drag, runs it now; touching
         * is already false, so refreshIfIdle notifies at once.
         */
        @Override
        public void onItemCleared() {
            touching = false;
            itemView.setScaleX(1.0f);
            itemView.setScaleY(1.0f);
            if (pendingRefresh) {
                refreshIfIdle();
                pendingRefresh = false;
            }
        }
    }

    /**
     * Folder cell holder; the four thumbnail views are kept in imageViews in index order 0 to 3.
     */
    public class ShelfFolderViewHolder extends ShelfBaseViewHolder{

        public ViewGroup container;
        public ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
        public ImageView icon0;
        public ImageView icon1;
        public ImageView icon2;
        public ImageView icon3;

        public ShelfFolderViewHolder(View itemView) {
            super(itemView);
            container = (ViewGroup) itemView.findViewById(R.id.rl_content);
            icon0 = (ImageView) itemView.findViewById(R.id.iv_content_0);
            icon1 = (ImageView) itemView.findViewById(R.id.iv_content_1);
            icon2 = (ImageView) itemView.findViewById(R.id.iv_content_2);
            icon3 = (ImageView) itemView.findViewById(R.id.iv_content_3);
            imageViews.add(icon0);
            imageViews.add(icon1);
            imageViews.add(icon2);
            imageViews.add(icon3);
            itemView.setOnClickListener(ShelfAdapter.this);
        }


    }

    /**
     * The text paint size is 13dp converted to pixels, e.g. 26 px on a screen with density 2.0.
     */
    public ShelfAdapter(MainManageActivity activity, List<Book> books, DragStartListener touchHelper) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.books = books;
        this.touchHelper = touchHelper;
        textPaint = new Paint();
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, activity.getResources()
                .getDisplayMetrics()));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ShelfBaseViewHolder) holder, position);
    }

    /**
     * The "+" cell sits one past the last book, e.g. position 5 when there are 5 books, and only
     * outside managing mode.
     */
    private boolean isAddPosition(int position) {
        return showAddItem && !ShelfFragment.managing && position == books.size();
    }

    /**
     * 尝试打开图书：可点击、GUID有效且已下载完成时才打开
     *
     * @param parent
     * @param book
     */
    private void tryOpenBook(final View parent, final Book book) {
        if (clickable && (book != null)) {
            if (StringUtil.isValidGuid(book.getGUID())) {
                // Partly downloaded books are ignored without feedback; only 100% opens.
                if (book.getDownloadPercent() < 100) {
                    return;
                }
                openBook(book);
            }
        }
    }

    /**
     * Rebinds everything now, or defers it to onItemCleared while a cell is being touched or
     * dragged.
     */
    public void refreshIfIdle() {
        if (!touching) {
            notifyDataSetChanged();
        } else {
            pendingRefresh = true;
        }
    }

    /**
     * A non-http cover path means a local file, read as APP_ROOT_PATH + GUID + "/bookIcon.png"
     * through the cache; http paths load asynchronously from the book's real icon path. A pending
     * async load is cancelled before a bitmap is set directly, so it cannot overwrite the recycled
     * view later.
     */
    private void loadCover(ImageView imageView, Book book, final int defaultIcon) {
        if (!TextUtils.isEmpty(book.getCoverImagePath())) {
            if (!book.getCoverImagePath().startsWith("http")) {
                ImageLoader.getInstance().cancel(imageView);
                Bitmap coverBitmap = loadBitmap(MXRConstant.APP_ROOT_PATH + book.getGUID()
                        + File.separator + "bookIcon.png");
                imageView.setImageBitmap(coverBitmap);
            } else {
                ImageLoader.getInstance().load(book.getBookIconRealPath(), imageView);
            }

        } else {
            ImageLoader.getInstance().cancel(imageView);
            imageView.setImageResource(R.drawable.other_cover_mmbb);
        }
    }

    /**
     * Checks the shared BitmapCache first. On a miss it decodes the file, rounds the corners of a
     * non-null result by the login_register_5 dimension, and stores the result under the path.
     */
    public Bitmap loadBitmap(String path) {
        Bitmap coverBitmap = BitmapCache.getInstance().getBitmap(path);
        if (null == coverBitmap) {
            coverBitmap = ARUtil.getInstance().loadBitmapRgb(path);
            // 设置圆角
            if (coverBitmap != null) {
                coverBitmap = new RoundCornerTransform(activity.getResources().getDimension(R.dimen.login_register_5))
                        .transform(coverBitmap);
            }
            BitmapCache.getInstance().putBitmap(path, coverBitmap);
        }
        return coverBitmap;
    }

    /**
     * The "+" cell always uses the grid layout, whatever layoutMode is. Its text, progress and
     * check box are hidden once here, and it is never bound, so its tag stays null. An unknown
     * view type returns null.
     */
    public ShelfBaseViewHolder createHolder(ViewGroup parent, int viewType) {
        View rootView = null;
        ShelfBaseViewHolder holder = null;
        switch (viewType) {
            case TYPE_BOOK:
                rootView = layoutMode == 1 ?
                        inflater.inflate(R.layout.shelf_list_item, parent, false)
                        : inflater.inflate(R.layout.shelf_grid_item, parent, false);
                holder = new ShelfBookViewHolder(rootView);
                break;
            case TYPE_ADD:
                rootView = inflater.inflate(R.layout.shelf_grid_item, parent, false);
                holder = new ShelfBookViewHolder(rootView);
                ShelfBookViewHolder bookHolder = (ShelfBookViewHolder)holder;
                bookHolder.nameView.setVisibility(View.INVISIBLE);
                bookHolder.subTitleView.setVisibility(View.INVISIBLE);
                bookHolder.progressGroup.setVisibility(View.GONE);
                bookHolder.checkBox.setVisibility(View.GONE);
                bookHolder.coverView.setBackgroundResource(R.drawable.shelf_add);
                bookHolder.coverView.setImageResource(R.drawable.translucent_background_model);
                bookHolder.itemView.setOnLongClickListener(null);
                break;
            case TYPE_FOLDER:
                rootView = layoutMode == 1 ?
                        inflater.inflate(R.layout.shelf_list_folder_item, parent, false)
                        : inflater.inflate(R.layout.shelf_grid_folder_item, parent, false);
                holder = new ShelfFolderViewHolder(rootView);
                break;
            default:
                break;
        }
        return holder;
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public void setListener(ShelfActionListener listener) {
        this.listener = listener;
    }

    /**
     * Skips the "+" position because createHolder already set that cell's look. Every other holder
     * is cast to ShelfBookViewHolder.
     */
    public void bindViewHolder(ShelfBaseViewHolder holder, int position) {
        if (!isAddPosition(position)) {
            Book book = books.get(position);
            bindBookItem((ShelfBookViewHolder) holder, book);
        }
    }

    /**
     * In managing mode the check box shows for every book except load state -5. Its tag is set
     * before setChecked, because setChecked can fire onCheckedChanged, which reads the tag to know
     * which book to add or remove.
     */
    private void bindBookItem(final ShelfBookViewHolder holder, final Book book) {
        loadCover(holder.coverView, book, R.drawable.book_shelf_cover);
        if (ShelfFragment.managing && (-5) != book.getLoadState()) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setTag(book);
            if (selectedBooks.get(book.getGUID()) != null) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        String name = book.getBookName();
        // This one title is split after its fourth character onto two lines, keeping characters
        // 0–3 and 4–7.
        if ("爱他未来有备而来".equals(name)){
            name = name.substring(0,4) + "\n" + name.substring(4, 8);
        }
        holder.nameView.setText(name);
        // onClick reads this tag to get the book; only the never-bound "+" cell has a null tag.
        holder.itemView.setTag(book);
        holder.itemView.setTag(R.id.tag_position, book);
        // Uploaded books show upload states; all others show download and read progress.
        if (book.getLoadType() == Book.LOAD_TYPE_UPLOAD) {
            bindLoadingState(holder, book);
        } else {
            bindNormalState(holder, book);
        }

        // Runs after the state binders on purpose, so the update state wins. A download in
        // progress (state 2) is marked 1 and paused, then the state is forced to -2 and the
        // progress group shows it.
        if (book.isNeedUpdate()) {
            if (book.getLoadState() == 2) {
                book.setLoadState(1);
                DownloadManager2.getInstance(activity).pauseDownload(book.getGUID(), true);
            }
            book.setLoadState(-2);
            holder.progressGroup.setVisibility(View.VISIBLE);
            holder.progressGroup.setLoadState(-2);
        }

        holder.subTitleView.setGravity(Gravity.CENTER);

        // Categories 1 to 5 each get a badge. Any other value clears it, so a recycled cell does
        // not keep the previous book's badge.
        int bookCategory = book.getBookCategory();
        switch (bookCategory){
            case 1:
                holder.categoryIcon.setBackgroundResource(R.drawable.type_color_egg);
                break;
            case 2:
                holder.categoryIcon.setBackgroundResource(R.drawable.type_rzk);
                break;
            case 3:
                holder.categoryIcon.setBackgroundResource(R.drawable.type_magic_glasses);
                break;
            case 4:
                holder.categoryIcon.setBackgroundResource(R.drawable.type_ar_book);
                break;
            case 5:
                holder.categoryIcon.setBackgroundResource(R.drawable.type_some_read);
                break;
            default:
                holder.categoryIcon.setBackgroundDrawable(null);
                break;
        }
    }

    /**
     * Below 100% download, the cell shows progress and hides the subtitle. When finished, it shows
     * read status, with the read percent truncated, e.g. 3 of 8 hot points gives 37. Zero hot
     * points leaves it at 0 to avoid dividing by zero.
     */
    private void bindNormalState(ShelfBookViewHolder holder, Book book) {

        float percent = book.getDownloadPercent();
        holder.progressGroup.setLoadType(1);
        if (percent < 100) {
            holder.progressGroup.setVisibility(View.VISIBLE);
            holder.subTitleView.setVisibility(View.INVISIBLE);
            holder.progressGroup.setProgress(percent);
            holder.progressGroup.setLoadState(book.getLoadState());
        } else {
            int readPercent = 0;
            if (0 != book.getHotPoints()) {
                readPercent = (int) (book.getReadedHotPoints() * 100.0F / book.getHotPoints());
            }
            if (book.getLoadState() == -2) {
                holder.progressGroup.setVisibility(View.VISIBLE);
                holder.progressGroup.setLoadState(book.getLoadState());
            } else {
                holder.progressGroup.setVisibility(View.GONE);
            }
            holder.progressGroup.setReadStatus(book.hasRead());
            holder.subTitleView.setVisibility(View.VISIBLE);
            if (StringUtil.isValidGuid(book.getGUID())) {
                // Audit state -4 only shows the audit label for books already read; unread books
                // show "not read" first.
                if (book.getLoadState() == -4 && book.hasRead()) {
                    holder.subTitleView.setText(activity.getString(R.string.state_audit));
                } else if (!book.hasRead()) {
                    holder.subTitleView.setText(activity.getString(R.string.not_read));
                } else {
                    if ("0".equals(book.getBookType())) {
                    } else if ("5".equals(book.getBookType())) {
                    }
                    holder.subTitleView.setText(activity.getString(R.string.read_finish) + readPercent + "%");
                }
            }
        }
    }

    /**
     * States -5, -4 and -3 have fixed displays, and only -4 shows a subtitle. Other states show
     * upload progress below 100% and hide the group at 100%, setting state 3.
     */
    private void bindLoadingState(ShelfBookViewHolder holder, Book book) {
        int state = book.getLoadState();
        float progress = book.getDownloadPercent();

        holder.subTitleView.setVisibility(View.INVISIBLE);
        holder.progressGroup.setLoadType(2);
        switch (state) {
            case -5:
                holder.progressGroup.setVisibility(View.VISIBLE);
                holder.progressGroup.setLoadState(-5);
                break;
            case -4:
                holder.progressGroup.setVisibility(View.GONE);
                holder.progressGroup.setLoadState(-4);
                holder.subTitleView.setText(activity.getString(R.string.state_audit));
                holder.subTitleView.setVisibility(View.VISIBLE);
                break;
            case -3:
                holder.progressGroup.setVisibility(View.GONE);
                holder.progressGroup.setLoadState(-3);
                break;
            default:
                if (progress < 100) {
                    holder.progressGroup.setVisibility(View.VISIBLE);
                    // A running download (state 2) of a book that needs an update is marked 1 and
                    // paused before its progress is shown.
                    if(book.getLoadState() == 2 && book.isNeedUpdate()){
                        book.setLoadState(1);
                        DownloadManager2.getInstance(activity).pauseDownload(book.getGUID(), true);
                    }
                    holder.progressGroup.setProgress(progress);
                    holder.progressGroup.setLoadState(book.getLoadState());
                } else {
                    holder.progressGroup.setVisibility(View.GONE);
                    holder.progressGroup.setLoadState(3);
                }
                break;
        }

    }

    /**
     * A book that needs an update is never opened. With no network a toast is shown. On Wi-Fi the
     * update dialog opens directly; any other network type asks for confirmation first. Outside
     * managing mode, type "1" or "4" books may be routed to a download confirmation. Otherwise, if
     * no status dialog is shown, the book opens, the listener is told and the shelf rebinds.
     */
    public void openBook(final Book book) {
        if (book == null) {
            return;
        }
        // 先检测书本是否需要更新
        if (book.isNeedUpdate()) {
            NetworkInfo networkInfo = ServiceHub.getInstance().getActiveNetwork(activity);
            if (networkInfo == null) {
                AppUtil.getInstance().showCustomToast(activity, activity.getString(R.string.network_error),
                        Toast.LENGTH_SHORT);
                return;
            }
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    activity.showUpdateDialog(book);
                    break;
                default:
                    activity.dismissDialog();
                    DialogFactory.buildPlainDialog(activity).getBuilder().content(
                            activity.getString(R.string.network_2g_3g)).positiveText(activity.getString(R.string.download_now))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    activity.showUpdateDialog(book);
                                }
                            }).negativeText(activity.getString(R.string.download_later))
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    break;
            }
        } else if (!ShelfFragment.managing) {
            if ("1".equals(book.getBookType()) || "4".equals(book.getBookType())) {
                if (!((MainApplication) activity.getApplicationContext()).isFeatureEnabled() && ARUtil.getInstance().isFlagSet(activity)) {
                    activity.confirmBookDownload(book);

                    return;
                }
            }
            if (!DialogFactory.showBookStatusDialog(activity, book, listener)) {
                ARUtil.getInstance().onBookClick(book, activity);
                listener.onBookClick(book);
                notifyDataSetChanged();
            }
        }
    }

    public void setSelectedBooks(HashMap<String, Book> selectedBooks) {
        this.selectedBooks = selectedBooks;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /**
     * Adds one slot for the "+" cell, e.g. 4 books give 5 items; an empty shelf gives 0 items and
     * no "+" cell.
     */
    @Override
    public int getItemCount() {
        if (showAddItem && !ShelfFragment.managing && !books.isEmpty()) {
            return books.size() + 1;
        }
        return books.size();
    }

    @Override
    public int getItemViewType(int position) {
        int type = TYPE_BOOK;
        if (isAddPosition(position)) {
            type = TYPE_ADD;
        }
        return  type;
    }

    /**
     * Math.abs makes a clock set backwards count as a long gap rather than block clicks. In
     * managing mode a tap on a visible check box toggles it, which goes through onCheckedChanged.
     */
    @Override
    public void onClick(View v) {
        // 防止双次点击
        if (Math.abs(System.currentTimeMillis() - lastClickTime) < CLICK_INTERVAL) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        switch (v.getId()) {
            case R.id.shelf_item_root:
                if (v.getTag() == null) {// “+”添加图书
                    EventTracker.getInstance(activity).trackClickPlus();
                    return;
                }
                Book book = (Book) v.getTag();
                if (ShelfFragment.managing) {
                    CheckBox checkBox= (CheckBox)v.findViewById(R.id.iv_check);
                    if (checkBox.getVisibility() == View.VISIBLE) {
                        checkBox.performClick();
                    }
                } else {
                    tryOpenBook(v, book);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds or removes by GUID, so the same book checked twice is stored once. The listener is told
     * on every change, even when the tag is null.
     */
    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
        Book book = (Book) checkBox.getTag();
        if (isChecked && (book != null)) {
            selectedBooks.put(book.getGUID(), book);
        } else if (book != null) {
            selectedBooks.remove(book.getGUID());
        }

        if (listener != null) {
            listener.onSelectionChanged(selectedBooks);
        }
    }

    /**
     * Remove-then-insert moves one entry, e.g. [A,B,C,D,E] moving 1 to 3 gives [A,C,D,B,E].
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        books.add(toPosition, books.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Writes the whole list's current order to the index that matches displayMode.
     */
    @Override
    public void onDragEnd() {
        switch (this.displayMode) {
            case 0:
                BookOrderDao.getInstance().updateReadIndexes(activity, books);
                break;
            case 1:
                BookOrderDao.getInstance().updateDownloadIndexes(activity, books);
                break;
            case 2:
                BookOrderDao.getInstance().updateOrderIndexes(activity, books);
                break;
            default:
                break;
        }
    }

    /**
     * Drops the entry from the shared list and animates its removal; nothing is saved here.
     */
    @Override
    public void onItemSwiped(int position) {
        books.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * A touch-down marks touching and starts a drag; up or cancel clears the flag. Returning false
     * leaves the event unconsumed, so the view's own click and long-click handling still runs.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (MotionEventCompat.getActionMasked(motionEvent) ==
                MotionEvent.ACTION_DOWN) {
            touching = true;
            ShelfBaseViewHolder holder = (ShelfBaseViewHolder) view.getTag(R.id.tag_position);
            touchHelper.onStartDrag(holder);
        } else if (MotionEventCompat.getActionMasked(motionEvent) ==
                MotionEvent.ACTION_UP ||
                MotionEventCompat.getActionMasked(motionEvent) ==
                        MotionEvent.ACTION_CANCEL) {
            touching = false;
        }

        return false;
    }
}
