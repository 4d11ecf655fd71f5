/*
 * Shows the saved search keywords, one row per string, each with a keyword text and a remove
 * button. Both views carry the keyword as their tag and send clicks to the adapter. The adapter
 * drops a click that comes within 800 ms of the last one and passes the view and its tag to the
 * registered listener, which can tell the two apart by view id. removeKeyword deletes an entry
 * from the shared list, notifies the view and asks SearchActivity to reload the history.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.SearchActivity;

import java.util.Iterator;
import java.util.List;

/**
 * 搜索历史适配器
 */
public class SearchHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {



    /**
     * Clicks are dropped when this listener is null.
     */
    private SearchHistoryClickListener listener;

    private Context context;
    private List<String> keywords;

    /**
     * Time of the last click that was accepted, in milliseconds, used for the 800 ms throttle.
     */
    private long lastClickTime = 0;

    /**
     * Set by removeKeyword to the position that was removed.
     */
    private int selectedIndex = -1;

    /**
     * The context must be a SearchActivity because removeKeyword casts it to one.
     */
    public SearchHistoryAdapter(Context context, List<String> keywords) {
        this.context = context;
        this.keywords = keywords;
    }

    public void setOnItemClickListener(SearchHistoryClickListener clickListener) {
        listener = clickListener;
    }

    //删除某一个项目
    public void removeKeyword(String keyword) {
        // The index is taken before removal, because it can no longer be found once the entry is
        // gone.
        selectedIndex = keywords.indexOf(keyword);
        Iterator<String> iterator = keywords.iterator();
        while (iterator.hasNext()) {
            // Compares by reference, so only the same String object is removed. A keyword read
            // from a row's tag is the list's own element, since onBindViewHolder tags each row
            // with keywords.get(position).
            if (keyword == iterator.next()) {
                iterator.remove();
            }
        }
        // The index here is the one indexOf returned, or -1 if the keyword was not found.
        notifyItemRemoved(selectedIndex);
        ((SearchActivity) context).loadSearchHistory();
    }

    /**
     * Replaces the list without notifying the view, so the caller must refresh it afterwards.
     */
    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    @Override
    public int getItemCount() {
        return keywords.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The keyword is stored as the tag of both clickable views so that onClick can hand it to
        // the listener.
        String keyword = keywords.get(position);
        SearchHistoryViewHolder viewHolder = (SearchHistoryViewHolder) holder;
        viewHolder.keywordText.setText(keyword);
        viewHolder.removeButton.setTag(keyword);
        viewHolder.keywordText.setTag(keyword);
    }

    @Override
    public void onClick(View view) {
        // For example, a click at 1000 ms is accepted, a click at 1500 ms is dropped with the
        // stored time staying 1000, and a click at 1900 ms is accepted.
        if (System.currentTimeMillis() - lastClickTime < 800L)
            return;
        lastClickTime = System.currentTimeMillis();
        if (null == view)  return;
        // The remove button and the keyword text both lead to the same listener call; the listener
        // tells them apart with view.getId().
        switch (view.getId()) {
            case R.id.iv_item:
            case R.id.tv_item:
                if (null != listener) {
                    listener.onItemClick(view, view.getTag());
                }
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is not used.
        View view = LayoutInflater.from(context).inflate(R.layout.book_search_history_item, parent, false);
        return new SearchHistoryViewHolder(view);
    }

    public class SearchHistoryViewHolder extends RecyclerView.ViewHolder {

        //搜索关键字
        private TextView keywordText;
        //撤销当前关键字项
        private View removeButton;
        //当前item所在的cell中item的布局
        private View historyItem;

        /**
         * Click listeners are set once, when the holder is created; binding only updates the text
         * and tags.
         */
        public SearchHistoryViewHolder(View itemView) {
            super(itemView);
            keywordText = (TextView) itemView.findViewById(R.id.tv_item);
            removeButton = itemView.findViewById(R.id.iv_item);
            historyItem = itemView.findViewById(R.id.history_item);
            removeButton.setOnClickListener(SearchHistoryAdapter.this);
            keywordText.setOnClickListener(SearchHistoryAdapter.this);

        }
    }

    /**
     * 搜索历史项点击监听接口
     */
    public interface SearchHistoryClickListener {

        /**
         * 单个项目点击事件
         *
         * @param view 点击的item
         */
        public void onItemClick(View view, Object tag);

    }

}
