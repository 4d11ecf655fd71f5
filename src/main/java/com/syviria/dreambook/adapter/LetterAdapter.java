/*
 * Binds Letter entries into RecyclerView rows that show a name, a relative time, the latest
 * content, an unread dot and an avatar. onCreateViewHolder inflates a row through
 * createLetterViewHolder. onBindViewHolder casts the holder and passes it to bindLetter, which
 * sets the click handlers and fills the views. A tap on a row's front view goes straight to the
 * click listener, while a long press reaches the long-click listener half a second later through a
 * Handler. Both listeners are set after construction and are read when an event fires, not when a
 * row is bound.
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
import com.syviria.dreambook.model.Letter;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.util.List;

public class LetterAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Letter> letters;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * adapter. The delayed long-click callbacks run there.
     */
    private Handler handler = new Handler();

    public interface OnItemClickListener  {
        void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    public LetterAdapter(Context context,List<Letter> letters){
        this.context = context;
        this.letters = letters;
    }

    class LetterViewHolder extends RecyclerView.ViewHolder{

        public TextView senderName;
        public TextView sendTime;
        public TextView content;

        public LinearLayout frontView;
        public ImageView unreadDot;

        public View line;
        public ImageView senderLogo;

        public LetterViewHolder(View v) {
            super(v);

            senderName = (TextView) v.findViewById(R.id.tv_msg_sender_name);
            sendTime = (TextView) v.findViewById(R.id.tv_msg_send_time);
            content = (TextView) v.findViewById(R.id.tv_msg_send_content);

            frontView = (LinearLayout) v.findViewById(R.id.front_view);
            unreadDot = (ImageView) v.findViewById(R.id.img_has_message);

            line = v.findViewById(R.id.line);

            // The cast requires the view under this id to be a CircleImageView, or construction of
            // the holder fails.
            senderLogo = (CircleImageView) v.findViewById(R.id.img_msg_sender_logo);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLetterViewHolder(parent,viewType);
    }

    public LetterViewHolder createLetterViewHolder(ViewGroup parent, int viewType){
        View v = LayoutInflater.from(context).inflate(R.layout.activity_letter_item,parent,false);
        return new LetterViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LetterViewHolder letterViewHolder = (LetterViewHolder) holder;
        bindLetter(letterViewHolder,position);
    }

    /**
     * 给holder重新赋值
     */
    public void bindLetter(final LetterViewHolder letterViewHolder,final int position){

        // The handler captures the position given to this bind, so a row that moves without being
        // rebound reports the position it had when it was bound.
        letterViewHolder.frontView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v!=null){
                    clickListener.onItemClick(position);
                }
            }
        });

        letterViewHolder.frontView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // The listener is called 500 ms after the press. Returning true consumes the long
                // click, so no ordinary click fires for the same press.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        longClickListener.onItemLongClick(position);
                    }
                },500);
                return true;
            }
        });

        Letter letter = letters.get(position);
        // With a null entry only the click handlers are set; the text and images keep whatever an
        // earlier binding put in this row.
        if (letter != null){

            String latestTime = letter.getmLastestTime();
            // Only non-empty times are reformatted. If parsing throws, latestTime keeps its raw
            // value and that raw string is shown.
            if(!TextUtils.isEmpty(latestTime)){
                try {
                    latestTime = AppUtil.getInstance().formatRelativeTimeString(latestTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            letterViewHolder.sendTime.setText(latestTime);
            letterViewHolder.content.setText(letter.getmLastestContent());

            // Only a read flag of exactly 1 hides the dot; any other value shows it.
            if (letter.getmHasread() == 1) {
                letterViewHolder.unreadDot.setVisibility(View.GONE);
            } else {
                letterViewHolder.unreadDot.setVisibility(View.VISIBLE);
            }

            String icon = letter.getReceiverIcon();
            String senderName = letter.getmSenderName();
            String receiverName = letter.getReceiverName();
            int senderId = letter.getmSenderId();
            letter.getmReceiverId();

            // A sender id of 0 shows the sender's name and any other id shows the receiver's name.
            // The avatar below comes from the receiver icon in both cases.
            if (senderId ==  0) {
                letterViewHolder.senderName.setText(senderName);
            } else {
                letterViewHolder.senderName.setText(receiverName);
            }

            if (!TextUtils.isEmpty(icon)) {
                Picasso.with(context)
                        .load(icon)
                        .placeholder(R.drawable.message_dreamer_default)
                        .error(R.drawable.message_dreamer_default)
                        .into(letterViewHolder.senderLogo);
            } else {
                // With no URL the default drawable is set directly and no image request is made.
                letterViewHolder.senderLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.message_dreamer_default));
            }

        }
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener){
        this.longClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return letters == null ? 0: letters.size();
    }

}
