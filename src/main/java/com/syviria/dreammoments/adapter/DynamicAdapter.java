/*
 * Binds a list of Dynamic records to rows of one inflated layout in a RecyclerView. Each bind
 * first hides the picture, book and zone blocks. It then turns parts back on according to the
 * record's action (1 or 2), content type, counters, hot comments and flags, since holders are
 * reused between rows. Clicks on the row's controls and on tagged text spans go to a single
 * ItemActionListener, which must be set through setItemListener before holders are created.
 * Picture grids load through the shared imageLoader, which fetches with Picasso, shrinks large
 * bitmaps with ImageResizeTransform and opens LetterImageShowDialog from onBindImage.
 */
package com.syviria.dreammoments.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.DefaultCoverHolder;
import com.syviria.dreambook.view.dialog.LetterImageShowDialog;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.syviria.dreambook.view.widget.RoundedImageView;
import com.syviria.dreambook.view.widget.StarView;
import com.syviria.dreammoments.model.Dynamic;
import com.syviria.dreammoments.model.DynamicComment;
import com.syviria.dreammoments.util.SquareCropTransformation;
import com.syviria.dreammoments.view.widget.NineGridImageView;
import com.syviria.dreammoments.view.widget.PartialClickTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dynamic Adapter
 */
public class DynamicAdapter extends RecyclerView.Adapter<DynamicAdapter.DynamicViewHolder> {

    /**
     * Used for inflation, resources and Picasso, and cast to Activity when a dialog is shown, so
     * it must be an Activity for the picture dialog to open.
     */
    private final Context context;

    /**
     * The caller's list object itself is kept, not a copy. Removals in this adapter change the
     * caller's list, and changes the caller makes reach the screen only after a notify call.
     */
    private final List<Dynamic> dynamics;

    /**
     * Nothing is loaded here; rows read the list lazily in bindDynamic, so the list may still be
     * filled after construction.
     */
    public DynamicAdapter(List<Dynamic> dynamics, Context context) {
        this.dynamics = dynamics;
        this.context = context;
    }

    /**
     * Packs the URL array, the starting index and the tapped view's centre and size into the
     * fragment arguments under the keys shown. x and y are the centre on screen, not the top-left
     * corner.
     */
    private void showImageDialog(int x, int y, int width, int height, String[] urls, int initPosition){
        LetterImageShowDialog dialog = new LetterImageShowDialog();
        Bundle bundle = new Bundle();
        bundle.putStringArray("urls", urls);
        bundle.putInt("initPosition", initPosition);
        bundle.putInt("targetX", x);
        bundle.putInt("targetY", y);
        bundle.putInt("width", width);
        bundle.putInt("height", height);
        dialog.setArguments(bundle);
        // The cast throws ClassCastException if the adapter was built with a non-Activity context
        // such as the application context.
        dialog.show(((Activity)context).getFragmentManager(),"imageDialog");
    }

    /**
     * One loader instance is shared by both picture grids in every row; it keeps no per-row state,
     * so sharing it is enough.
     */
    private final ImageLoader<String> imageLoader = new ImageLoader<String>() {
        @Override
        public void onBindImage(Context context, int position, List<String> list, ImageView imageView) {
            // Copies the grid's list into an array because the dialog arguments take a String
            // array. For example, a list of three URLs becomes urls[0..2] in the same order.
            String[] urls = new String[list.size()];
            for (int i=0; i<list.size(); i++) {
                urls[i] = list.get(i);
            }
            // Read at call time; a view that has not been laid out yet reports 0 for both sizes.
            int width = imageView.getWidth();
            int height = imageView.getHeight();
            int imageLocation[] = new int[2];
            imageView.getLocationOnScreen(imageLocation);
            // Centre on screen: the left edge plus half the width. For example, a view at x 100
            // with width 300 gives targetX 250.
            int targetX = imageLocation[0] + imageView.getWidth() / 2;
            int targetY = imageLocation[1] + imageView.getHeight() / 2;
            showImageDialog(targetX, targetY, width, height, urls, position);
        }

        // Uses the adapter's context rather than the context parameter, so loads are tied to the
        // adapter's Activity.
        @Override
        public void displayImage(Context context, ImageView imageView, String imageUrl) {
            // Any string without "http:" or "https:" is treated as a local file path and loaded
            // through a File. Such a string is never sent over the network.
            if (!imageUrl.contains("http:") && !imageUrl.contains("https:")) {
                Picasso.with(DynamicAdapter.this.context).load(new File(imageUrl)).error(R.drawable.default_pic).placeholder(R.drawable.default_pic).transform(new ImageResizeTransform()).into(imageView);
            } else {
                // Remote images are decoded as RGB_565, two bytes per pixel instead of four, which
                // drops alpha. Local files keep the default config.
                Picasso.with(DynamicAdapter.this.context).load(imageUrl).config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_pic).error(R.drawable.default_pic).transform(new ImageResizeTransform()).into(imageView);
            }
        }
    };

    /**
     * One holder serves every row type; the same views are shown or hidden per record in
     * bindDynamic.
     */
    class DynamicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private final ImageView likeIcon, commentIcon, transmitIcon, editList;
        private final TextView time, likeCount, commentCount, transmitCount, account, dynamicType, joinQa;
        private final CircleImageView avatar;
        private final TextView deleteStatus;
        private final LinearLayout likeLayout, commentLayout, transmitLayout, groupLayout;
        private final LinearLayout bookInfo;
        private final TextView bookName;
        private final RoundedImageView bookCover;
        private final NineGridImageView dynamicPics;
        private final PartialClickTextView dynamicContent;
        private final StarView dynamicStar, transpondStar;
        private final LinearLayout transpondBookInfo, dynamicTranspond;
        private final LinearLayout zoneInfo, transpondZoneInfo;
        private final TextView zoneName, transpondZoneName;
        private final RoundedImageView zoneCover, transpondZoneCover;
        private final TextView transpondBookName;
        private final RoundedImageView transpondBookCover;
        private final NineGridImageView transpondPics;
        private final PartialClickTextView transpondContent;
        /**
         * Fixed when the holder is built from the adapter's itemListener at that moment. A
         * listener set later through setItemListener does not reach holders that already exist.
         */
        private final ItemActionListener listener;
        //热门评论
        private final LinearLayout hotComment, firstComment, secondComment;
        private final TextView firstUsername, firstReply, firstOldName, firstContent;
        private final TextView secondUsername, secondReply, secondOldName, secondContent;
        private final ImageView goodSelect;

        /**
         * Looks up every child once so binding does not search the view tree again. Every id
         * looked up here must exist in dream_group_dynamic_item, because each result is used
         * without a null check.
         */
        public DynamicViewHolder(final View itemView, ItemActionListener listener) {
            super(itemView);
            this.listener = listener;
            bookName = (TextView) itemView.findViewById(R.id.tv_bookname);
            bookCover = (RoundedImageView) itemView.findViewById(R.id.iv_book_cover);
            bookInfo = (LinearLayout) itemView.findViewById(R.id.ll_book_info);
            transpondBookName = (TextView) itemView.findViewById(R.id.tv_transpond_bookname);
            transpondBookCover = (RoundedImageView) itemView.findViewById(R.id.iv_transpond_book_cover);
            transpondBookInfo = (LinearLayout) itemView.findViewById(R.id.ll_transpond_book_info);
            dynamicTranspond = (LinearLayout) itemView.findViewById(R.id.ll_dynamic_transpond);
            transpondPics = (NineGridImageView) itemView.findViewById(R.id.ngi_transpond_pic);
            transpondContent = (PartialClickTextView) itemView.findViewById(R.id.ptv_transpond_content);
            dynamicPics = (NineGridImageView) itemView.findViewById(R.id.ngi_dynamic_pic);
            dynamicContent = (PartialClickTextView) itemView.findViewById(R.id.ptv_dynamic_content);
            joinQa = (TextView) itemView.findViewById(R.id.tv_join_qa);
            editList = (ImageView) itemView.findViewById(R.id.iv_edit_list);
            dynamicType = (TextView) itemView.findViewById(R.id.tv_dynamic_type);
            time = (TextView) itemView.findViewById(R.id.tv_time);
            account = (TextView) itemView.findViewById(R.id.tv_account);
            likeLayout = (LinearLayout) itemView.findViewById(R.id.ll_like);
            commentLayout = (LinearLayout) itemView.findViewById(R.id.ll_comment);
            transmitLayout = (LinearLayout) itemView.findViewById(R.id.ll_transmit);
            likeIcon = (ImageView) itemView.findViewById(R.id.iv_like);
            commentIcon = (ImageView) itemView.findViewById(R.id.iv_comment);
            transmitIcon = (ImageView) itemView.findViewById(R.id.iv_transmit);
            likeCount = (TextView) itemView.findViewById(R.id.tv_like);
            commentCount = (TextView) itemView.findViewById(R.id.tv_comment);
            transmitCount = (TextView) itemView.findViewById(R.id.tv_transmit);
            avatar = (CircleImageView) itemView.findViewById(R.id.civ_avatar);
            deleteStatus = (TextView) itemView.findViewById(R.id.tv_dynamic_isdelete);
            groupLayout = (LinearLayout) itemView.findViewById(R.id.ll_dream_group_dynamic);
            dynamicStar = (StarView) itemView.findViewById(R.id.sv_dynamic_heart);
            transpondStar = (StarView) itemView.findViewById(R.id.sv_transpond_heart);
            transpondZoneInfo = (LinearLayout) itemView.findViewById(R.id.ll_transpond_zone_info);
            transpondZoneCover = (RoundedImageView) itemView.findViewById(R.id.riv_transpond_zone_cover);
            transpondZoneName = (TextView) itemView.findViewById(R.id.tv_transpond_zone_name);
            zoneInfo = (LinearLayout) itemView.findViewById(R.id.ll_zone_info);
            zoneCover = (RoundedImageView) itemView.findViewById(R.id.riv_zone_cover);
            zoneName = (TextView) itemView.findViewById(R.id.tv_zone_name);
            hotComment = (LinearLayout) itemView.findViewById(R.id.ll_hot_comment);
            firstComment = (LinearLayout) itemView.findViewById(R.id.ll_comment_first);
            firstUsername = (TextView) itemView.findViewById(R.id.tv_first_username);
            firstReply = (TextView) itemView.findViewById(R.id.tv_first_reply);
            firstOldName = (TextView) itemView.findViewById(R.id.tv_first_oldname);
            firstContent = (TextView) itemView.findViewById(R.id.tv_first_content);
            secondComment = (LinearLayout) itemView.findViewById(R.id.ll_comment_second);
            secondUsername = (TextView) itemView.findViewById(R.id.tv_second_username);
            secondReply = (TextView) itemView.findViewById(R.id.tv_second_reply);
            secondOldName = (TextView) itemView.findViewById(R.id.tv_second_oldname);
            secondContent = (TextView) itemView.findViewById(R.id.tv_second_content);
            goodSelect = (ImageView) itemView.findViewById(R.id.iv_good_select);

            // Ten controls share this holder as their click handler, so onItemClick receives the
            // tapped view and the receiver must tell them apart by that view.
            likeLayout.setOnClickListener(this);
            commentLayout.setOnClickListener(this);
            transmitLayout.setOnClickListener(this);
            transpondBookInfo.setOnClickListener(this);
            bookInfo.setOnClickListener(this);
            transpondZoneInfo.setOnClickListener(this);
            zoneInfo.setOnClickListener(this);
            editList.setOnClickListener(this);
            groupLayout.setOnClickListener(this);
            joinQa.setOnClickListener(this);

            // Span taps in the main text and in the forwarded text are reported separately, so the
            // receiver knows which text view was tapped along with the span's tag.
            dynamicContent.setOnPartialClickListener(new PartialClickTextView.OnPartialClickListener() {
                @Override
                public void onPartialClick(String tag) {
                    if (DynamicViewHolder.this.listener != null) {
                        DynamicViewHolder.this.listener.onPartialClick(itemView, dynamicContent, getLayoutPosition(), tag);
                    }
                }
            });
            transpondContent.setOnPartialClickListener(new PartialClickTextView.OnPartialClickListener() {
                @Override
                public void onPartialClick(String tag) {
                    if (DynamicViewHolder.this.listener != null) {
                        DynamicViewHolder.this.listener.onPartialClick(itemView, transpondContent, getLayoutPosition(), tag);
                    }
                }
            });
        }

        /**
         * Reports the layout position at click time, not the position at bind time, so the index
         * follows later insertions and removals.
         */
        @Override
        public void onClick(View v) {
             if (listener != null) {
                 listener.onItemClick(itemView, v, getLayoutPosition());
             }
        }
    }

    /**
     * Out-of-range indices at or past the size are ignored. The removal is reported one slot later
     * than the list index, so index 0 is reported as adapter position 1. A negative index still
     * reaches List.remove and throws.
     */
    public void removeDynamicAt(int position) {
        if (position >= dynamics.size())
            return;
        dynamics.remove(position);
        // The list element is already gone when RecyclerView is told, so the row count it sees
        // matches the shortened list.
        notifyItemRemoved(position + 1);
    }

    /**
     * Same removal as removeDynamicAt, but the removal is reported two slots past the list index.
     * For example, index 3 is reported as adapter position 5.
     */
    public void removeDynamic(int position) {
        if (position >= dynamics.size())
            return;
        dynamics.remove(position);
        notifyItemRemoved( position + 2);
    }

    /**
     * The type argument is not used; every row inflates the same layout. Inflating with
     * attachToRoot false lets RecyclerView attach the view itself.
     */
    public DynamicViewHolder createDynamicViewHolder(final ViewGroup parent, int type) {
        final View mView = LayoutInflater.from(context).inflate(R.layout.dream_group_dynamic_item, parent, false);
        // Passes the listener field's current value; see the note on the holder's listener field.
        return new DynamicViewHolder(mView, itemListener);
    }

    /**
     * Every view that some record changes is set again here for each record, often both to VISIBLE
     * and GONE. Holders are reused, so a view left untouched would keep the previous row's state.
     */
    public void bindDynamic(DynamicViewHolder holder, int position) {
        holder.account.setText(dynamics.get(position).getUserName());
        holder.time.setText(AppUtil.getInstance().formatRelativeTime(dynamics.get(position).getCreateTime()));
        // An empty logo loads the default drawable through Picasso instead of only skipping the
        // load. That also replaces any pending request for this view, so a reused holder cannot
        // later receive the previous row's avatar.
        if (!TextUtils.isEmpty(dynamics.get(position).getUserLogo())) {
            Picasso.with(context).load(dynamics.get(position).getUserLogo()).placeholder(R.drawable.head_default).error(R.drawable.head_default).into(holder.avatar);
        } else {
            Picasso.with(context).load(R.drawable.head_default).into(holder.avatar);
        }
        //动态删除的状态
        if (dynamics.get(position).getSrcStatus() == 1) {
            // srcStatus 1 shows the deleted marker. The same value also hides the forwarded block
            // below and disables forwarding further down.
            holder.deleteStatus.setVisibility(View.VISIBLE);
        } else {
            holder.deleteStatus.setVisibility(View.GONE);
        }
        //动态动作
        if (dynamics.get(position).getAction() == 1) {
            // Action 1 hides the forwarded block and clears the type label. Action 2 shows that
            // block unless srcStatus is 1 and labels the row with str_transmit.
            holder.dynamicTranspond.setVisibility(View.GONE);
            holder.dynamicType.setText("");
        } else if (dynamics.get(position).getAction() == 2) {
            // A forwarded record whose source has srcStatus 1 keeps only the outer row; the
            // forwarded card stays hidden.
            if (dynamics.get(position).getSrcStatus() == 1) {
                holder.dynamicTranspond.setVisibility(View.GONE);
            } else {
                holder.dynamicTranspond.setVisibility(View.VISIBLE);
            }
            holder.dynamicType.setText(context.getString(R.string.str_transmit));
        }
        // Resets all six optional blocks before the branches below, which only ever turn one of
        // them on. This way no block is carried over from a reused holder.
        holder.transpondPics.setVisibility(View.GONE);
        holder.dynamicPics.setVisibility(View.GONE);
        holder.bookInfo.setVisibility(View.GONE);
        holder.transpondBookInfo.setVisibility(View.GONE);
        holder.zoneInfo.setVisibility(View.GONE);
        holder.transpondZoneInfo.setVisibility(View.GONE);
        //动态图片处理
        if (TextUtils.isEmpty(dynamics.get(position).getContentPic())) {
            // Repeats the reset above for the no-picture case; both grids are already GONE at this
            // point.
            holder.transpondPics.setVisibility(View.GONE);
            holder.dynamicPics.setVisibility(View.GONE);
        } else {
            List<String> firstPicArr = new ArrayList<>();
            // contentPic is a comma-separated list. "a.jpg,b.jpg" gives two entries. String.split
            // drops trailing empty pieces, so "a.jpg," gives one, but an empty middle piece such
            // as "a.jpg,,b.jpg" stays as an empty string.
            Collections.addAll(firstPicArr, dynamics.get(position).getContentPic().split(","));
            if (dynamics.get(position).getAction() == 1) {
                //动态
                holder.dynamicPics.setVisibility(View.VISIBLE);
                // The loader is set before the data so the grid already has a loader when the
                // picture list arrives.
                holder.dynamicPics.setAdapter(imageLoader);
                holder.dynamicPics.setImagesData(firstPicArr);
                // The picture type H, V or S is passed only when there is exactly one picture. Any
                // other value, or several pictures, leaves the grid's type as it was set earlier.
                if (firstPicArr.size() == 1 && !TextUtils.isEmpty(dynamics.get(position).getContentPicType())) {
                    if (dynamics.get(position).getContentPicType().equals("H")) {
                        holder.dynamicPics.setSingleImageType("H");
                    } else if (dynamics.get(position).getContentPicType().equals("V")) {
                        holder.dynamicPics.setSingleImageType("V");
                    } else if(dynamics.get(position).getContentPicType().equals("S")){
                        holder.dynamicPics.setSingleImageType("S");
                    }
                }
            } else if (dynamics.get(position).getAction() == 2) {
                //转发
                holder.transpondPics.setVisibility(View.VISIBLE);
                // Pictures of a forwarded record go into the forwarded grid, leaving the main grid
                // hidden.
                holder.transpondPics.setAdapter(imageLoader);
                holder.transpondPics.setImagesData(firstPicArr);
                // Same single-picture rule as the main grid, applied to the forwarded grid.
                if (firstPicArr.size() == 1 && !TextUtils.isEmpty(dynamics.get(position).getContentPicType())) {
                    if (dynamics.get(position).getContentPicType().equals("H")) {
                        holder.transpondPics.setSingleImageType("H");
                    } else if (dynamics.get(position).getContentPicType().equals("V")) {
                        holder.transpondPics.setSingleImageType("V");
                    } else if(dynamics.get(position).getContentPicType().equals("S")){
                        holder.transpondPics.setSingleImageType("S");
                    }
                }
            }
        }
        //动态类型处理
        if (dynamics.get(position).getBookContentType() == 1) {
            // A book card is shown only when the book name is non-empty; a logo alone is not
            // enough.
            if (TextUtils.isEmpty(dynamics.get(position).getContentBookName())) {
                holder.bookInfo.setVisibility(View.GONE);
                holder.transpondBookInfo.setVisibility(View.GONE);
            } else {
                // Action decides which card is used: 1 fills the card in the main body and 2 the
                // one inside the forwarded block.
                if (dynamics.get(position).getAction() == 1) {
                    holder.bookInfo.setVisibility(View.VISIBLE);
                    // An empty logo still goes through Picasso with the square crop, so the
                    // default cover is cropped like a loaded one and any pending load for this
                    // view is replaced.
                    if (TextUtils.isEmpty(dynamics.get(position).getContentBookLogo())) {
                        Picasso.with(context).load(R.drawable.book_defalt).transform(new SquareCropTransformation()).into(holder.bookCover);
                    } else {
                        Picasso.with(context).load(dynamics.get(position).getContentBookLogo()).placeholder(R.drawable.book_defalt).error(R.drawable.book_defalt)
                                .transform(new SquareCropTransformation()).into(holder.bookCover);
                    }
                    holder.bookName.setText(dynamics.get(position).getContentBookName());
                    // The star level is halved as a float. For example, level 7 gives grade 3.5
                    // and level 10 gives 5.0.
                    holder.dynamicStar.setGrade(context, (float)dynamics.get(position).getContentBookStarlevel() / 2);
                } else if (dynamics.get(position).getAction() == 2) {
                    holder.transpondBookInfo.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(dynamics.get(position).getContentBookLogo())) {
                        Picasso.with(context).load(R.drawable.book_defalt).transform(new SquareCropTransformation()).into(holder.transpondBookCover);
                    } else {
                        Picasso.with(context).load(dynamics.get(position).getContentBookLogo()).placeholder(R.drawable.book_defalt).error(R.drawable.book_defalt)
                                .transform(new SquareCropTransformation()).into(holder.transpondBookCover);
                    }
                    holder.transpondBookName.setText(dynamics.get(position).getContentBookName());
                    // Same halving as the main card, applied to the forwarded card's stars.
                    holder.transpondStar.setGrade(context, (float)dynamics.get(position).getContentBookStarlevel() / 2);
                }
            }
        } else if (dynamics.get(position).getBookContentType() == 2) {
            // 领域
            if (TextUtils.isEmpty(dynamics.get(position).getContentZoneName())) {
                // A zone card needs a non-empty zone name; otherwise both zone cards stay hidden.
                holder.zoneInfo.setVisibility(View.GONE);
                holder.transpondZoneInfo.setVisibility(View.GONE);
            } else {
                // Same action rule as the book card: 1 uses the main zone card and 2 the forwarded
                // one.
                if (dynamics.get(position).getAction() == 1) {
                    holder.zoneInfo.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(dynamics.get(position).getContentZoneCover())) {
                        // With no cover URL the default drawable is set directly instead of
                        // through Picasso. Unlike the book cover, this does not cancel a load
                        // still running for this view.
                        holder.zoneCover.setImageDrawable(DefaultCoverHolder.getInstance(context).getDefaultCover());
                    } else {
                        Picasso.with(context).load(dynamics.get(position).getContentZoneCover()).placeholder(DefaultCoverHolder.getInstance(context).getDefaultCover()).error(DefaultCoverHolder.getInstance(context).getDefaultCover()).into(holder.zoneCover);
                    }
                    holder.zoneName.setText(dynamics.get(position).getContentZoneName());
                } else if (dynamics.get(position).getAction() == 2) {
                    holder.transpondZoneInfo.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(dynamics.get(position).getContentZoneCover())) {
                        holder.transpondZoneCover.setImageDrawable(DefaultCoverHolder.getInstance(context).getDefaultCover());
                    } else {
                        Picasso.with(context).load(dynamics.get(position).getContentZoneCover()).placeholder(DefaultCoverHolder.getInstance(context).getDefaultCover()).error(DefaultCoverHolder.getInstance(context).getDefaultCover()).into(holder.transpondZoneCover);
                    }
                    holder.transpondZoneName.setText(dynamics.get(position).getContentZoneName());
                }
            }
        }
        // 动作数据处理
        if (dynamics.get(position).getAction() == 1) {
            // 原创
            if (TextUtils.isEmpty(dynamics.get(position).getContentWord())) {
                // Action 1 shows the main text only when contentWord is non-empty; the forwarded
                // text view is not touched in this branch.
                holder.dynamicContent.setVisibility(View.GONE);
            } else {
                holder.dynamicContent.setVisibility(View.VISIBLE);
                // The topic list is set before the text on each bind, so the text is never shown
                // with the previous row's topics.
                holder.dynamicContent.setTopicList(dynamics.get(position).getTopicNames());
                holder.dynamicContent.setText(dynamics.get(position).getContentWord());
            }
        } else if (dynamics.get(position).getAction() == 2) {
            // 转发
            holder.transpondContent.setVisibility(View.VISIBLE);
            // Builds "name : word". For example, source user "Ann" and word "hi" give "Ann : hi".
            SpannableStringBuilder spannableStringTranspondContent = new SpannableStringBuilder(dynamics.get(position).getSrcUserName() + " : " + dynamics.get(position).getContentWord());
            // Colours only the source user name, characters 0 up to the name's length, which is 0
            // to 3 for "Ann". EXCLUSIVE_EXCLUSIVE keeps the span from growing onto text inserted
            // at either end.
            spannableStringTranspondContent.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_topic_or_name)), 0, dynamics.get(position).getSrcUserName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.transpondContent.setText(spannableStringTranspondContent);
            // For a forwarded record, the main text view shows the forwarder's own words from
            // retransmissionWord, while contentWord appears inside the forwarded block.
            if (TextUtils.isEmpty(dynamics.get(position).getRetransmissionWord())) {
                holder.dynamicContent.setVisibility(View.GONE);
            } else {
                holder.dynamicContent.setVisibility(View.VISIBLE);
                holder.dynamicContent.setTopicList(dynamics.get(position).getTopicNames());
                holder.dynamicContent.setText(dynamics.get(position).getRetransmissionWord());
            }
        }
        // Each counter follows the same rule: 0 shows a label string, above 999 shows the plus_999
        // resource, and anything else shows the number. For example, 999 shows "999" and 1000
        // shows plus_999.
        int likeCountText = dynamics.get(position).getPraiseNum();
        if (likeCountText == 0) {
            holder.likeCount.setText(context.getString(R.string.str_dianzan));
        } else if (likeCountText > 999) {
            // setText(int) here takes a string resource id, which is meant.
            holder.likeCount.setText(R.string.plus_999);
        } else {
            // String.valueOf is needed because passing the int to setText would treat the count as
            // a resource id and fail to find it.
            holder.likeCount.setText(String.valueOf(likeCountText));
        }
        // A record already praised shows the green icon even when isNotUpLoad is true, because
        // that check comes first.
        if (dynamics.get(position).isHasPraised()) {
            holder.likeIcon.setImageResource(R.drawable.dianzan_green_sel);
        } else if (dynamics.get(position).isNotUpLoad()) {
            holder.likeIcon.setImageResource(R.drawable.dianzan_no);
        } else {
            holder.likeIcon.setImageResource(R.drawable.dianzan_gray_sel);
        }
        // Same three-way rule as the like counter, applied to comments.
        int commentCountText = dynamics.get(position).getCommentNum();
        if (commentCountText == 0) {
            holder.commentCount.setText(context.getString(R.string.str_comment));
        } else if (commentCountText > 999) {
            holder.commentCount.setText(R.string.plus_999);
        } else {
            holder.commentCount.setText(String.valueOf(commentCountText));
        }
        // Same three-way rule again for forwards; the zero case reuses the str_transmit label.
        int transmitCountText = dynamics.get(position).getRetransmissionNum();
        if (transmitCountText == 0) {
            holder.transmitCount.setText(context.getString(R.string.str_transmit));
        } else if (transmitCountText > 999) {
            holder.transmitCount.setText(R.string.plus_999);
        } else {
            holder.transmitCount.setText(String.valueOf(transmitCountText));
        }
        // A disabled view does not pass clicks to the holder's onClick. A record with isNotUpLoad
        // therefore cannot trigger like, comment, forward or group actions, and its counters are
        // greyed with share_app_text_color.
        if (dynamics.get(position).isNotUpLoad()) {
            holder.likeLayout.setEnabled(false);
            holder.likeCount.setTextColor(ContextCompat.getColor(context, R.color.share_app_text_color));
            holder.commentLayout.setEnabled(false);
            holder.commentIcon.setImageResource(R.drawable.pinglun_no);
            holder.commentCount.setTextColor(ContextCompat.getColor(context, R.color.share_app_text_color));
            holder.transmitLayout.setEnabled(false);
            holder.transmitIcon.setImageResource(R.drawable.zhuanfa_no);
            holder.transmitCount.setTextColor(ContextCompat.getColor(context, R.color.share_app_text_color));
            holder.groupLayout.setEnabled(false);
        } else {
            holder.likeLayout.setEnabled(true);
            holder.likeCount.setTextColor(ContextCompat.getColor(context, R.color.text_assistant_color));
            holder.commentLayout.setEnabled(true);
            holder.commentIcon.setImageResource(R.drawable.pinglun_small_sel);
            holder.commentCount.setTextColor(ContextCompat.getColor(context, R.color.text_assistant_color));
            // Even for an uploaded record, forwarding stays disabled and greyed when srcStatus is
            // 1, matching the deleted marker shown above.
            if (dynamics.get(position).getSrcStatus() == 1) {
                holder.transmitLayout.setEnabled(false);
                holder.transmitIcon.setImageResource(R.drawable.zhuanfa_no);
                holder.transmitCount.setTextColor(ContextCompat.getColor(context, R.color.share_app_text_color));
            } else {
                holder.transmitLayout.setEnabled(true);
                holder.transmitIcon.setImageResource(R.drawable.zhuanfa_small_sel);
                holder.transmitCount.setTextColor(ContextCompat.getColor(context, R.color.text_assistant_color));
            }
            holder.groupLayout.setEnabled(true);
        }
        //处理热门评论数据
        ArrayList<DynamicComment> hotCommentList = dynamics.get(position).getDynamicCommentList();
        // Hidden first so a null list, which skips the whole block, still leaves no comments from
        // a reused holder.
        holder.hotComment.setVisibility(View.GONE);
        // An empty list gets the same result as null: the block stays hidden.
        if (hotCommentList != null) {
            if (hotCommentList.size() == 0) {
                holder.hotComment.setVisibility(View.GONE);
            } else if (hotCommentList.size() == 1) {
                // With one comment only the first slot is shown; the second slot is hidden so a
                // reused holder does not show an old second comment.
                holder.hotComment.setVisibility(View.VISIBLE);
                holder.firstComment.setVisibility(View.VISIBLE);
                holder.secondComment.setVisibility(View.GONE);
                DynamicComment comment = hotCommentList.get(0);
                // The reply label and the replied-to name appear only when srcUsername is
                // non-empty. Otherwise both are hidden and the line reads as a plain comment.
                if (TextUtils.isEmpty(comment.getSrcUsername())) {
                    holder.firstUsername.setText(comment.getUsername());
                    holder.firstReply.setVisibility(View.GONE);
                    holder.firstOldName.setVisibility(View.GONE);
                    holder.firstContent.setText(comment.getContent());
                } else {
                    holder.firstUsername.setText(comment.getUsername());
                    holder.firstReply.setVisibility(View.VISIBLE);
                    holder.firstOldName.setVisibility(View.VISIBLE);
                    holder.firstOldName.setText(comment.getSrcUsername());
                    holder.firstContent.setText(comment.getContent());
                }
            } else if (hotCommentList.size() >= 2) {
                // Two or more comments fill both slots from the first two entries; any further
                // entries are not shown.
                holder.hotComment.setVisibility(View.VISIBLE);
                holder.firstComment.setVisibility(View.VISIBLE);
                holder.secondComment.setVisibility(View.VISIBLE);
                DynamicComment comment = hotCommentList.get(0);
                if (TextUtils.isEmpty(comment.getSrcUsername())) {
                    holder.firstUsername.setText(comment.getUsername());
                    holder.firstReply.setVisibility(View.GONE);
                    holder.firstOldName.setVisibility(View.GONE);
                    holder.firstContent.setText(comment.getContent());
                } else {
                    holder.firstUsername.setText(comment.getUsername());
                    holder.firstReply.setVisibility(View.VISIBLE);
                    holder.firstOldName.setVisibility(View.VISIBLE);
                    holder.firstOldName.setText(comment.getSrcUsername());
                    holder.firstContent.setText(comment.getContent());
                }
                // The second slot follows the same srcUsername rule as the first.
                comment = hotCommentList.get(1);
                if (TextUtils.isEmpty(comment.getSrcUsername())) {
                    holder.secondUsername.setText(comment.getUsername());
                    holder.secondReply.setVisibility(View.GONE);
                    holder.secondOldName.setVisibility(View.GONE);
                    holder.secondContent.setText(comment.getContent());
                } else {
                    holder.secondUsername.setText(comment.getUsername());
                    holder.secondReply.setVisibility(View.VISIBLE);
                    holder.secondOldName.setVisibility(View.VISIBLE);
                    holder.secondOldName.setText(comment.getSrcUsername());
                    holder.secondContent.setText(comment.getContent());
                }
            }
        }
        // isSort 1 shows the goodSelect icon; every other value hides it.
        if (dynamics.get(position).getIsSort() == 1) {
            holder.goodSelect.setVisibility(View.VISIBLE);
        } else {
            holder.goodSelect.setVisibility(View.GONE);
        }
        // 是否是该部落动态发布者
        if (dynamics.get(position).getPublisher() == 1) {
            // publisher 1 hides the editList button; every other value shows it, and its taps
            // reach onItemClick.
            holder.editList.setVisibility(View.GONE);
        } else {
            holder.editList.setVisibility(View.VISIBLE);
        }
        //问答id
        if (dynamics.get(position).getQaId() == 0) {
            // qaId 0 hides joinQa; any non-zero id shows it.
            holder.joinQa.setVisibility(View.GONE);
        } else {
            holder.joinQa.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so RecyclerView never asks bindDynamic for a row.
        return dynamics == null ? 0 : dynamics.size();
    }

    /**
     * Shrinks Picasso bitmaps that exceed the dimen limits, keeping the aspect ratio, and returns
     * smaller ones unchanged.
     */
    private class ImageResizeTransform implements Transformation {

        @Override
        public Bitmap transform(Bitmap source) {
            // The limits are read from resources on each call, as pixels truncated to int.
            int desiredWidth = (int) context.getResources().getDimension(R.dimen.login_register_530);
            int desiredHeight = (int) context.getResources().getDimension(R.dimen.login_register_1200);
            // Zero-sized bitmaps are returned as they are, which also keeps the ratio divisions
            // below from dividing by zero.
            if (source.getWidth() == 0 || source.getHeight() == 0) {
                return source;
            }
            // Only bitmaps over a limit on at least one side are scaled; anything within both
            // limits falls through to the final return.
            if (source.getHeight() > desiredHeight || source.getWidth() > desiredWidth) {
                // Wider than tall: the width limit is applied. For example, with a width limit of
                // 500 px a 2000 x 1000 source has aspectRatio 2.0 and becomes 500 x 250.
                if (source.getWidth() > source.getHeight()) {
                    double aspectRatio = (double) source.getWidth() / (double) source.getHeight();
                    int targetWidth = desiredWidth;
                    int targetHeight = source.getHeight();
                    if (source.getWidth() > desiredWidth) {
                        // The height is derived from the limited width and truncated. A 5000 x 1
                        // source with a 500 px limit gives height 0.
                        targetHeight = (int) (targetWidth / aspectRatio);
                    } else {
                        targetWidth = source.getWidth();
                    }
                    // A zero side from truncation skips scaling, and the unscaled source is
                    // returned at the end.
                    if (targetHeight != 0 && targetWidth != 0) {
                        Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
                        // createScaledBitmap can return the same object when the size does not
                        // change. The source is recycled only when a new bitmap came back, as
                        // Picasso requires of a transformation that returns a new bitmap.
                        if (result != source) {
                            source.recycle();
                        }
                        return result;
                    }
                } else {
                    // Height at least the width: the height limit is applied. For example, with a
                    // 1200 px limit a 1000 x 3000 source has aspectRatio 3.0 and becomes 400 x
                    // 1200.
                    double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                    int targetHeight = desiredHeight;
                    int targetWidth = source.getWidth();
                    // If only the width was over its limit, the target keeps the source size, and
                    // createScaledBitmap gets the same dimensions back.
                    if (source.getHeight() > desiredHeight) {
                        targetWidth = (int) (targetHeight / aspectRatio);
                    } else {
                        targetHeight = source.getHeight();
                    }
                    // Same zero-side guard as the landscape branch.
                    if (targetHeight != 0 && targetWidth != 0) {
                        Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
                        if (result != source) {
                            source.recycle();
                        }
                        return result;
                    }
                }
            }
            // Reached for bitmaps within the limits and for scaling skipped by the zero-side
            // guards.
            return source;
        }

        @Override
        public String key() {
            // Every instance reports the same fixed key, so Picasso's cache treats all instances
            // as the same transformation whatever limits the resources hold.
            return "desiredWidth desiredHeight";
        }
    }

    /**
     * Read only by createDynamicViewHolder, so its value at holder creation is what each holder
     * keeps.
     */
    private DynamicAdapter.ItemActionListener itemListener;
    /**
     * Call this before the adapter is attached, or before any holder is created. Holders built
     * earlier keep the old listener, which may be null, and then ignore clicks.
     */
    public void setItemListener(ItemActionListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public DynamicViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // viewType is passed on but not used, so every row uses the same layout.
        return createDynamicViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DynamicViewHolder holder, final int position) {
        // The adapter position is used directly as the list index, with no header offset.
        bindDynamic(holder, position);
    }

    /**
     * Callback for all row interactions; the position comes from the holder's layout position when
     * the click happens.
     */
    public interface ItemActionListener {
        /**
         * root is the whole row and view is the tapped control, one of the ten views registered in
         * the holder constructor.
         */
        void onItemClick(View root, View view, int position);
        /**
         * view is the text view whose span was tapped, either the main or the forwarded text, and
         * obj is the tag that span reported.
         */
        void onPartialClick(View root, View view, int position, String obj);
    }
}
