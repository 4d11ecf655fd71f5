/*
 * Shows one shelf of books in a three-column grid, loading the list off the main thread from
 * BookOrderDao and reporting edit-mode changes to the enclosing ShelfPageFragment. The `books`
 * list is shared with ShelfAdapter. Loads, clicks and the download, upload and book-list callbacks
 * all change it in place on the UI thread and then ask the adapter to redraw. An adapter observer
 * keeps the empty view in step with the list size. Listeners and the progress receiver are
 * registered when the view is created and removed in onDestroyView, and `attached` makes late
 * callbacks return early.
 */
package com.syviria.dreambook.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.adapter.ShelfAdapter;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BusLoadShelfBooks;
import com.syviria.dreambook.model.BusShelfChange;
import com.syviria.dreambook.model.IDownloadListener;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.UploadInfo;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookListRegistry;
import com.syviria.dreambook.util.bookstatus.BookStatusManager;
import com.syviria.dreambook.util.cache.UploadCallback;
import com.syviria.dreambook.util.cache.UploadService;
import com.syviria.dreambook.util.db.BookOrderDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.download.CacheManager;
import com.syviria.dreambook.util.download.DownloadManager2;
import com.syviria.dreambook.view.touch.DragStartListener;
import com.syviria.dreambook.view.touch.ShelfItemTouchCallback;
import com.syviria.dreambook.view.widget.GridSpaceDecoration;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ShelfFragment extends Fragment implements View.OnClickListener, ShelfAdapter.ShelfActionListener,
        IDownloadListener, BookListRegistry.Listener, UploadCallback, DragStartListener {

    /**
     * Looked up by tag in onAttach and may be null, so every use checks it first.
     */
    private ShelfPageFragment pageFragment;

    private RecyclerView recyclerView;
    private ShelfAdapter adapter;
    private View emptyView;
    /**
     * Read from the arguments in onViewCreated. Only 0 and 2 load books or change the empty view;
     * any other value leaves the list empty.
     */
    private int shelfType;
    private ProgressReceiver receiver;

    /**
     * Static, so all instances share it. setEditMode sets it and onDestroyView clears it.
     */
    public static boolean managing = false;
    /**
     * Handed to the adapter in initRecyclerView. clearSelection empties this map but does not
     * notify the adapter.
     */
    private HashMap<String, Book> selectedBooks = new HashMap<String, Book>();

    private MainManageActivity activity;
    private List<Book> storedBooks;
    /**
     * The adapter is built with this list, and later changes clear, add and reorder it in place
     * instead of reassigning the field.
     */
    private ArrayList<Book> books = new ArrayList<Book>();
    private ArrayList<Book> pendingBooks = new ArrayList<Book>();

    private ItemTouchHelper touchHelper;

    /**
     * True only between onViewCreated and onDestroyView. Service callbacks check it so that they
     * never touch a destroyed view or adapter.
     */
    private boolean attached = false;

    //监听条目数量的变化
    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {

        // Only count-changing events are handled: the full reload, insertions and removals. A
        // range change keeps the count, so it cannot flip the empty view.
        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateEmptyView();
        }
    };

    /**
     * Its only job is the delayed refresh in setUserVisibleHint, and hiding the page clears
     * everything queued on it.
     */
    Handler handler = new Handler();

    /**
     * The type stored under "type" is read back in onViewCreated as shelfType.
     */
    public static ShelfFragment newInstance(int type) {
        ShelfFragment f = new ShelfFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        f.setArguments(bundle);
        return f;
    }

    /**
     * The observer reports only later changes, so updateEmptyView is also called once here for the
     * current contents.
     */
    private void bindAdapter(RecyclerView recyclerView, RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
        adapter.registerAdapterDataObserver(adapterObserver);
        updateEmptyView();
    }

    private void initEmptyView(View root) {
        emptyView = root.findViewById(R.id.empty_view);
        ImageView imageView = (ImageView) root.findViewById(R.id.empty_image);
        TextView textView = (TextView) root.findViewById(R.id.empty_text);
        // Type 0 changes only the text and keeps the layout's default image. Type 2 changes both,
        // and other types keep both defaults.
        switch (shelfType) {
            case 0:
                textView.setText(getResources().getString(R.string.no_recent_read));
                break;
            case 2:
                imageView.setImageResource(R.drawable.icon_not_like);
                textView.setText(getResources().getString(R.string.not_like_book));
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainManageActivity, or this cast throws ClassCastException.
        activity = (MainManageActivity) context;
        pageFragment = (ShelfPageFragment) activity.getSupportFragmentManager().findFragmentByTag(
                ShelfPageFragment.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shelf, container, false);
        // Registered once per view lifetime and unregistered in onDestroyView.
        receiver = new ProgressReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(".change_percent");
        // Maximum priority puts this receiver first when the broadcast is sent as an ordered
        // broadcast.
        filter.setPriority(Integer.MAX_VALUE);
        getActivity().registerReceiver(receiver, filter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        attached = true;
        // Must be read before initEmptyView and initRecyclerView, which both switch on it.
        // initEmptyView must run first because bindAdapter calls updateEmptyView, which needs
        // emptyView.
        shelfType = getArguments().getInt("type");
        initEmptyView(view);
        initRecyclerView(view);
        registerListeners();
        // Passing true loads even when this page is not the visible one.
        loadBooks(true);
    }

    @Override
    public void onDestroyView() {
        attached = false;
        // Resetting the shared flag lets a recreated view start out of edit mode.
        managing = false;
        unregisterListeners();
        // unregisterReceiver throws if the receiver is not registered. The exception is swallowed
        // so that teardown always reaches super.onDestroyView.
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
        super.onDestroyView();
    }

    private void initRecyclerView(View root) {
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
        adapter = new ShelfAdapter(activity, books, this);
        adapter.setSelectedBooks(selectedBooks);
        adapter.setDisplayMode(shelfType);
        adapter.setListener(this);
        GridLayoutManager manager = new GridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        bindAdapter(recyclerView, adapter);
        ShelfItemTouchCallback callback = new ShelfItemTouchCallback(adapter);
        // Only shelf type 0 turns dragging off; other types keep the callback's default.
        if (shelfType == 0) {
            callback.setDragEnabled(false);
        }
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
        int space = getResources().getDimensionPixelSize(R.dimen.login_register_10);
        recyclerView.addItemDecoration(new GridSpaceDecoration(space));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * Updates every book whose GUID matches, setting load state 2. Callers post it to the main
     * thread, where the shared list is changed, and the database lookup happens inline. A missing
     * cover path is filled in from the database when the record
     * exists.
     */
    private void updateProgress(final Iterator<Book> iterator, final String guid, final float percent) {
        // The loop does not stop at the first match. Every book with this GUID is updated, and
        // each match posts its own adapter refresh.
        while (iterator.hasNext()) {
            final Book book = iterator.next();
            if (!book.getGUID().equals(guid)) {
                continue;
            }
            book.setDownloadPercent(percent);
            book.setLoadState(2);
            if (TextUtils.isEmpty(book.getCoverImagePath())) {
                Book savedBook = DatabaseHelper.getInstance(activity).findBookByGuid(book.getGUID());
                if (savedBook != null) {
                    book.setCoverImagePath(savedBook.getCoverImagePath());
                }
            }
            // Both callers already run this on the UI thread, so the refresh is queued behind the
            // current runnable and does not run inline.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.refreshIfIdle();
                }
            });
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // On becoming visible, the current selection is reported and a reload follows after 80 ms.
        // Hiding drops every pending message on this handler, including that reload.
        if (isVisibleToUser) {
            onSelectionChanged(selectedBooks);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            }, 80L);
        } else {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDownLoading(LoadInfor infor) {
        if (!attached) {
            return;
        }
        if (infor == null) {
            return;
        }
        // The byte count comes from CacheManager, not from the LoadInfor. It is clamped to the
        // book size so the percent cannot pass 100.
        long doneBytes = CacheManager.getInstance().getProgress(infor.getBookGUID());

        if (doneBytes > infor.getBookSize()) {
            doneBytes = infor.getBookSize();
        }
        // For example, 5,000 of 10,000 bytes gives 50.0. A complete file would give 100 but is
        // held at 99.9, so only onDownloadSuccessful shows 100.
        float percent = doneBytes * 100f / infor.getBookSize();
        if (percent > 99.9f) {
            percent = 99.9f;
        }
        final String guid = infor.getBookGUID();
        final float shownPercent = percent;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProgress(books.iterator(), guid, shownPercent);
            }
        });
    }

    /**
     * Any ".change_percent" broadcast triggers refresh(), which reloads only while this page is
     * visible.
     */
    private class ProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (".change_percent".equals(intent.getAction())) {
                refresh();
            }
        }
    }

    @Override
    public void onDownloadSuccessful(LoadInfor infor) {
        if (!attached) {
            return;
        }
        if (infor == null) {
            return;
        }
        // Load state 3 with 100 percent marks a finished download. The loop and the refresh both
        // run on the UI thread.
        final String guid = infor.getBookGUID();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Book book : books) {
                    if (book.getGUID().equals(guid)) {
                        book.setDownloadPercent(100);
                        book.setLoadState(3);
                    }
                }
                adapter.refreshIfIdle();
            }
        });
    }

    @Override
    public void onProgress(String guid, long current, long total, boolean finished) {
        if (attached) {
            final String bookGuid = guid;
            // The `finished` flag is not read, and this percent is not capped. For example, 250 of
            // 1,000 gives 25.0, and 1,000 of 1,000 shows 100 here.
            final float percent = (float) current / total * 100.0F;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateProgress(books.iterator(), bookGuid, percent);
                }
            });
        }
    }

    /**
     * Called from onViewCreated. unregisterListeners, called from onDestroyView, removes the same
     * four registrations.
     */
    private void registerListeners() {
        AppBus.getInstance().register(this);
        UploadService.getInstance().addCallback(this);
        DownloadManager2.getInstance(activity).addDownloadListener(this);
        BookListRegistry.getInstance().register(this);
    }

    private void unregisterListeners() {
        AppBus.getInstance().unregister(this);
        UploadService.getInstance().removeCallback(this);
        DownloadManager2.getInstance(activity).removeDownloadListener(this.toString());
        BookListRegistry.getInstance().unregister(this.toString());
    }

    @Override
    public void onSelectionChanged(HashMap<String, Book> selected) {
    }

    public void clearSelection() {
        selectedBooks.clear();
    }

    /**
     * Always reports the event as handled.
     */
    public boolean handleTouch(MotionEvent event) {
        return true;
    }

    @Override
    public void onBookClick(Book book) {
        // Moves the clicked book to the front. For example, clicking C in [A, B, C] gives [C, A,
        // B]. contains and remove match by Book.equals, so a book not yet in the list is simply
        // added at the front.
        if (books.contains(book)) {
            books.remove(book);
        }
        books.add(0, book);
        // Only shelf type 2 saves the new order, so the order of other shelves is lost on the next
        // reload.
        if (shelfType == 2) {
            BookOrderDao.getInstance().updateOrderIndexes(activity, books);
        }
        adapter.refreshIfIdle();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }

    /**
     * The queue contents are ignored; any change just reloads the visible page.
     */
    @Override
    public void onQueueChanged(List<UploadInfo> infos) {
        if (!attached) {
            return;
        }
        refresh();
    }

    private void updateEmptyView() {
        // Checks the backing list rather than the adapter count. That works because both hold the
        // same list.
        if (books.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing before initRecyclerView has created the adapter. Otherwise it redraws every
     * item with the new clickable state.
     */
    public void updateEditMode(boolean editingMode) {
        if (adapter != null) {
            adapter.setClickable(editingMode);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Compares each stored status against each shelf book by GUID, which takes stored × shelf
     * comparisons. Status 1 sends a GUID broadcast only for books not already marked as needing an
     * update. Any other status is copied onto the shelf book together with extStr2. The adapter is
     * refreshed only when the store holds at least one book.
     */
    private void syncBookStatus() {
        storedBooks = BookStatusManager.getInstance(activity).getBooks();
        if (storedBooks.size() != 0) {
            for (Book storedBook : storedBooks) {
                for (Book shelfBook : books) {
                    if (storedBook.getGUID().equals(shelfBook.getGUID())) {
                        int bookStatus = storedBook.getBookStatus();
                        switch (bookStatus) {
                            case 1:
                                if (!shelfBook.isNeedUpdate()) {
                                    BookStatusManager.getInstance(activity).sendBookGuidBroadcast(activity,
                                            storedBook.getGUID());
                                }
                                break;
                            default:
                                shelfBook.setBookStatus(bookStatus);
                                shelfBook.setExtStr2(storedBook.getExtStr2());
                                break;
                        }
                    }
                }
            }
            adapter.refreshIfIdle();
        }
    }

    /**
     * Queries on the io scheduler and applies the result on the main thread. With loadRemote
     * false, the load goes ahead only while the page is visible. Visibility is checked before the
     * query, before emitting and again on the main thread, because it can change while the query
     * runs.
     */
    public void loadBooks(final boolean loadRemote) {
        Observable.create(new Observable.OnSubscribe<ArrayList<Book>>() {
            @Override
            public void call(Subscriber<? super ArrayList<Book>> subscriber) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                if (loadRemote || getUserVisibleHint()) {
                    ArrayList<Book> infos = null;
                    switch (shelfType) {
                        // The DAO returns a plain List here, so it is copied into the ArrayList
                        // this Observable emits.
                        case 0:
                            List<Book> unreadFinishedBooks = BookOrderDao.getInstance().getUnreadFinishedBooks(
                                    activity);
                            ArrayList<Book> bookList = new ArrayList<>();
                            bookList.addAll(unreadFinishedBooks);
                            infos = bookList;
                            break;
                        case 2:
                            infos = BookOrderDao.getInstance().getBooksSortedBy(activity, shelfType);
                            break;

                        // Other types emit null, and the subscriber ignores a null result.
                        default:
                            break;
                    }
                    if (loadRemote || getUserVisibleHint()) {
                        subscriber.onNext(infos);
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Action1<ArrayList<Book>>() {
                    @Override
                    public void call(ArrayList<Book> books) {
                        // The parameter shadows the field, which is why the field is reached
                        // through ShelfFragment.this.books.
                        if (books != null && (loadRemote || getUserVisibleHint())) {
                            ShelfFragment.this.books.clear();
                            ShelfFragment.this.books.addAll(books);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                // Runs after the new objects are in the list, so the stored
                                // statuses land on the freshly loaded books.
                                syncBookStatus();
                            }
                            // An empty shelf leaves edit mode, but only when the page fragment
                            // reports this type as its current page.
                            if (books.isEmpty()) {
                                if (pageFragment != null && pageFragment.isCurrentPage(shelfType)) {
                                    setEditMode(false);
                                }
                            }
                            onSelectionChanged(selectedBooks);
                        }
                    }
                });
    }

    @Override
    public void onChanged(final List<String> guids) {
        if (!attached) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without a network connection the change list is dropped and no book is flagged.
                if (AppUtil.getInstance().isNetworkAvailable(activity)) {
                    for (String guid : guids) {
                        for (Book book : books) {
                            if (book.getGUID().equals(guid)) {
                                book.setIsNeedUpdate(true);
                            }
                        }
                    }
                    adapter.refreshIfIdle();
                }
            }
        });
    }

    @Subscribe
    public void refreshShelfBooks(BusLoadShelfBooks event) {
        refresh();
    }

    public void refresh() {
        loadBooks(false);
    }

    @Override
    public void setEditMode(boolean editing) {
        // Falls back to getActivity() when onAttach has not set the field, and returns if there is
        // no activity at all.
        if (activity == null) {
            if (getActivity() == null) {
                return;
            }
            activity = (MainManageActivity) getActivity();
        }
        // Editing hides the activity's tab bar and shows the page's finish view; leaving edit mode
        // does the reverse. Tabs stay unclickable while editing.
        if (editing) {
            managing = true;
            activity.hideTabBar();
            adapter.refreshIfIdle();
            if (pageFragment != null) {
                pageFragment.showFinish();
            }
        } else {
            managing = false;
            activity.showTabBar();
            adapter.refreshIfIdle();
            if (pageFragment != null) {
                pageFragment.hideFinish();
            }
        }
        if (pageFragment != null) {
            pageFragment.setTabsClickable(!editing);
            pageFragment.setTabsVisible(editing);
        }
    }

    @Subscribe
    public void updateShelf(BusShelfChange event) {
        loadBooks(true);
    }

    @Override
    public void onBookRemove(Book book) {
        BookStatusManager.getInstance(activity).removeBook(book.getGUID());
        // The book is removed from both the status store and the order table. The BusShelfChange
        // post then reaches updateShelf on every registered ShelfFragment, and each reloads its
        // list.
        BookOrderDao.getInstance().deleteBook(activity, book.getGUID());
        // 刷新书架
        AppBus.getInstance().post(new BusShelfChange());
    }

    @Override
    public void onUpdateQueueView() {
        if (!attached) {
            return;
        }
        refresh();
    }

}
