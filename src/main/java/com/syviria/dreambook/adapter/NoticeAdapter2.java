/*
 * Lists notices in a RecyclerView, each row showing sender name, a relative send time, the message
 * title, an unread badge and a sender avatar. onBindViewHolder fills a row from the Notice at that
 * position, turning the stored timestamp into relative text when it parses. Each holder routes
 * click and long click on its front view to an optional NoticeClickListener with the holder's
 * adapter position.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.Notice;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class NoticeAdapter2 extends RecyclerView.Adapter {
    private List<Notice> notices;
    private Context context;

    private NoticeClickListener listener;

    public interface NoticeClickListener {
        public void onItemClick(int position);
        public void onItemLongClick(int position);
    }

    public NoticeAdapter2(Context context,List<Notice> notices) {
        this.context = context;
        this.notices = notices;
    }

    public void setListener(NoticeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return notices == null ? 0 : notices.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NoticeHolder noticeHolder = (NoticeHolder) holder;
        Notice notice = notices.get(position);
        // A null entry leaves the row as it was last bound.
        if(notice != null){
            noticeHolder.senderName.setText(notice.getmSenderName());
            String timeText = notice.getmSendTime();
            // Send times must match "yyyy-MM-dd HH:mm:ss" to become relative text; a
            // ParseException leaves the raw string in place, and an empty or null time is shown
            // unchanged.
            SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (!TextUtils.isEmpty(timeText)) {
                try {
                    long sendMillis = sFormat.parse(timeText).getTime();
                    timeText = AppUtil.getInstance().formatRelativeTime(sendMillis);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            noticeHolder.time.setText(timeText);
            noticeHolder.messageTitle.setText(notice.getmMessageTitle());
            // Only a read flag of 2 hides the badge; any other value shows it.
            if (notice.getmHasread() == 2) {
                noticeHolder.unreadBadge.setVisibility(View.GONE);
            } else {
                noticeHolder.unreadBadge.setVisibility(View.VISIBLE);
            }
            String icon_url = notice.getmSenderIcon();
            // With a URL, Picasso shows the default avatar while loading and on error; without one
            // the default is set directly.
            if (!TextUtils.isEmpty(icon_url)) {
                Picasso.with(context)
                        .load(icon_url)
                        .placeholder(R.drawable.message_dreamer_default)
                        .error(R.drawable.message_dreamer_default)
                        .into(noticeHolder.avatar);
            } else {
                noticeHolder.avatar.setImageDrawable(context.getResources().getDrawable(R.drawable.message_dreamer_default));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.notice_item,parent,false);
        return new NoticeHolder(view);
    }

    /**
     * Inner so the click handlers can reach the adapter's listener field.
     */
    class NoticeHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener{

        private TextView senderName,time,messageTitle;
        private ImageView avatar,unreadBadge;
        private LinearLayout frontView;
        private View divider;
        public NoticeHolder(View itemView) {
            super(itemView);
            senderName = (TextView) itemView.findViewById(R.id.tv_msg_sender_name);
            time = (TextView) itemView.findViewById(R.id.tv_msg_received_time);
            messageTitle = (TextView) itemView.findViewById(R.id.tv_msg_received_title);
            frontView = (LinearLayout) itemView.findViewById(R.id.front_view);
            unreadBadge = (ImageView) itemView.findViewById(R.id.img_has_message);
            divider = itemView.findViewById(R.id.line);
            // The layout must hold a CircleImageView at this id for the cast to succeed.
            avatar = (CircleImageView) itemView.findViewById(R.id.img_msg_received);

            // Only the front view takes clicks, not the whole item view.
            frontView.setOnClickListener(this);
            frontView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(v == null){
                return;
            }
            switch (v.getId()){
                case R.id.front_view:
                    if (listener != null) {
                        listener.onItemClick(getAdapterPosition());
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if(v == null){
                return false;
            }
            switch (v.getId()){
                case R.id.front_view:
                    if(listener != null){
                        listener.onItemLongClick(getAdapterPosition());
                    }
                    break;
                default:
                    break;
            }
            // Returning false leaves the long press unconsumed, so the view can still deliver a
            // normal click when the finger lifts.
            return false;
        }
    }

}
