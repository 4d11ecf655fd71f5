/*
 * Shows live search suggestions as single text rows. Binding puts each keyword in the text and in
 * the view's tag. The adapter sends clicks on the text to the registered listener, which can read
 * the keyword from the view's tag. Unlike the history list, clicks here are not throttled.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syviria.dreambook.R;

import java.util.List;

/**
 * 搜索时的实时引导适配器
 */
public class SearchLeadAdapter extends RecyclerView.Adapter implements View.OnClickListener {


    /**
     * Clicks are ignored while this listener is null.
     */
    private SearchLeadClickListener listener;

    private Context context;
    /**
     * Kept by reference; each position reads one suggestion straight from it.
     */
    private List<String> keywords;

    public SearchLeadAdapter(Context context, List<String> keywords) {
        this.context = context;
        this.keywords = keywords;
    }

    public void setOnSearchLeadItemClickListener(SearchLeadClickListener clickListener) {
        listener = clickListener;
    }

    /**
     * Replaces the list without notifying, so the caller must refresh the view after calling this.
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
        String keyword = keywords.get(position);

        SearchLeadViewHolder viewHolder = (SearchLeadViewHolder) holder;
        viewHolder.leadText.setText(keyword);
        // The tag gives the click listener the keyword without needing the position.
        viewHolder.leadText.setTag(keyword);
    }

    @Override
    public void onClick(View view) {
        if (null == view) return;
        switch (view.getId()) {
            // Only the suggestion text has this adapter as its click listener, so tv_item is the
            // one id handled.
            case R.id.tv_item:
                if (null != listener)
                    listener.onSearchLeadItemClick(view);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        // One layout serves every row, so viewType is not used.
        View view = LayoutInflater.from(context).inflate(
                R.layout.book_search_lead_item, parent, false);
        return new SearchLeadViewHolder(view);
    }

    class SearchLeadViewHolder extends RecyclerView.ViewHolder {
        //搜索关键字
        private TextView leadText;

        public SearchLeadViewHolder(View itemView) {
            super(itemView);
            leadText = (TextView) itemView.findViewById(R.id.tv_item);
            // The listener is attached once per holder and reused when the holder is bound to
            // other rows.
            leadText.setOnClickListener(SearchLeadAdapter.this);
        }
    }

    public interface SearchLeadClickListener {

        /**
         * 单个项目点击事件
         *
         * @param view 点击的item
         */
        public void onSearchLeadItemClick(View view);

    }

}
