/*
 * Shows BookLabel names in a RecyclerView. Each bind stores the BookLabel in the row's tag, and a
 * click on the label text passes the whole row to LabelClickListener, which can read the label
 * back from that tag. The listener is captured when each holder is created, so it must be set
 * before rows are built.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.BookLabel;

import java.util.List;

/**
 * 标签列表
 */

public class LabelAdapter extends RecyclerView.Adapter<LabelAdapter.LabelViewHolder>{
    private final List<BookLabel> labels;
    private final Context context;
    private LabelClickListener clickListener;

    public interface LabelClickListener{
        void onLabelItemClick(View view);
    }

    public LabelAdapter(Context context, List<BookLabel> labelList){
        this.context=context;
        this.labels=labelList;
    }


    public void setClickListener(LabelClickListener clickListener){
        this.clickListener=clickListener;
    }

    @Override
    public LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(context).inflate(R.layout.book_label_item,parent,false);
        // The listener is copied into the holder here, so changing it later affects only holders
        // created afterwards.
        LabelViewHolder holder=new LabelViewHolder(view,clickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(LabelViewHolder holder, int position) {
        BookLabel label=labels.get(position);
        holder.labelText.setText(label.getBookLabelName());
        // The tag is reset on every bind, so a recycled row always reports the label it currently
        // shows.
        holder.itemView.setTag(label);
    }

    @Override
    public int getItemCount() {
        return labels.size();
    }

    public static class LabelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public final TextView labelText;
        private final LabelClickListener clickListener;

        public LabelViewHolder(View itemView, LabelClickListener listener) {
            super(itemView);
            labelText=(TextView)itemView.findViewById(R.id.tv_book_label);
            clickListener=listener;
            // Only the text view takes clicks. The row view is passed on instead, because the
            // BookLabel tag is set on the row.
            labelText.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(clickListener!=null){
                clickListener.onLabelItemClick(itemView);
            }
        }

    }
}
