/*
 * Binds Notice entries into RecyclerView rows that show a sender name, a relative send time, a
 * title, an unread dot and a sender icon. onCreateViewHolder inflates rows through
 * createNoticeViewHolder, and onBindViewHolder passes each one to bindNotice. bindNotice attaches
 * tap and delayed long-press handlers before it fills the views. The listeners use LetterAdapter's
 * interfaces and are read only when an event fires.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.os.Handler;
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
import java.util.List;

public class NoticeAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Notice> notices;
    /**
     * Uses LetterAdapter's listener types, so one implementation can be registered on both
     * adapters.
     */
    private LetterAdapter.OnItemClickListener clickListener;
    private LetterAdapter.OnItemLongClickListener longClickListener;
    private Handler handler = new Handler();

    public NoticeAdapter(Context context,List<Notice> notices){
        this.context = context;
        this.notices = notices;
    }

    class NoticeViewHolder extends RecyclerView.ViewHolder{

        private TextView senderName;
        private TextView sendTime;
        private TextView title;

        private LinearLayout frontView;
        private ImageView unreadDot;

        private View line;
        private ImageView senderLogo;

        public NoticeViewHolder(View v) {
            super(v);

            senderName = (TextView) v.findViewById(R.id.tv_msg_sender_name);
            // These ids differ from the letter row's ids, so this holder depends on the
            // activity_notice_item layout.
            sendTime = (TextView) v.findViewById(R.id.tv_msg_received_time);
            title = (TextView) v.findViewById(R.id.tv_msg_received_title);

            frontView = (LinearLayout) v.findViewById(R.id.front_view);
            unreadDot = (ImageView) v.findViewById(R.id.img_has_message);

            line = v.findViewById(R.id.line);

            // The view under this id must be a CircleImageView or the cast fails.
            senderLogo = (CircleImageView) v.findViewById(R.id.img_msg_received);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createNoticeViewHolder(parent,viewType);
    }

    public NoticeViewHolder createNoticeViewHolder(ViewGroup parent, int viewType){
        View v = LayoutInflater.from(context).inflate(R.layout.activity_notice_item,parent,false);
        return new NoticeViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NoticeViewHolder noticeViewHolder = (NoticeViewHolder) holder;
        bindNotice(noticeViewHolder,position);
    }

    /**
     * 给holder重新赋值
     */
    public void bindNotice(final NoticeViewHolder noticeViewHolder,final int position){

        // The captured position is the one given to this bind call.
        noticeViewHolder.frontView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v!=null){
                    clickListener.onItemClick(position);
                }
            }
        });

        noticeViewHolder.frontView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // The long-click listener runs 500 ms later on the Handler's thread. Returning
                // true keeps an ordinary click from following the press.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        longClickListener.onItemLongClick(position);
                    }
                },500);
                return true;
            }
        });

        Notice notice = notices.get(position);
        // A null notice leaves the row's text and images as an earlier binding set them.
        if (notice != null){

            noticeViewHolder.senderName.setText(notice.getmSenderName());

            String sendTime = notice.getmSendTime();
            // Empty times are shown as they are. If parsing throws, the unformatted string is kept
            // and shown.
            if(!TextUtils.isEmpty(sendTime)){
                try {
                    sendTime = AppUtil.getInstance().formatRelativeTimeString(sendTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            noticeViewHolder.sendTime.setText(sendTime);

            noticeViewHolder.title.setText(notice.getmMessageTitle());

            // Here a read flag of 2 hides the dot, and any other value, 1 included, shows it. The
            // letter and reply adapters test for 1 instead.
            if (notice.getmHasread() == 2) {
                noticeViewHolder.unreadDot.setVisibility(View.GONE);
            } else {
                noticeViewHolder.unreadDot.setVisibility(View.VISIBLE);
            }

            String senderIcon = notice.getmSenderIcon();
            // A non-empty icon URL loads through Picasso with the default image as placeholder and
            // on error. An empty one sets the default image at once.
            if (!TextUtils.isEmpty(senderIcon)) {
                Picasso.with(context)
                        .load(senderIcon)
                        .placeholder(R.drawable.message_dreamer_default)
                        .error(R.drawable.message_dreamer_default)
                        .into(noticeViewHolder.senderLogo);
            } else {
                noticeViewHolder.senderLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.message_dreamer_default));
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return notices == null ? 0: notices.size();
    }

    public void setOnItemClickListener(LetterAdapter.OnItemClickListener listener){
        this.clickListener = listener;
    }

    public void setOnItemLongClickListener(LetterAdapter.OnItemLongClickListener listener){
        this.longClickListener = listener;
    }

}
