/*
 * Fills one horizontal bookstore section with items from a list of BookStoreModuleInfo. The type
 * passed to the constructor fixes one layout for the whole adapter: 1 builds the larger item with
 * a name and a badge, and any other value builds the image-only item. During binding, outer
 * margins differ for the first and last items, images load through Picasso with a default picture,
 * and the name alignment is set after the text has been laid out. A tap on an item image is
 * reported through ItemClickListener with the item position and the section position set at
 * construction.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.BookStoreModuleInfo;
import com.syviria.dreambook.view.widget.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 书城分类中横向列表的适配器
 */
public class BookStoreSubItemAdapter extends RecyclerView.Adapter {

    private Context context;

    private List<BookStoreModuleInfo> modules;
    /**
     * Chooses the holder type for every item; it is not taken per position.
     */
    private int type;
    /**
     * Row index in the parent list, passed back in every click.
     */
    private int categoryPosition;

    public BookStoreSubItemAdapter(Context context, List<BookStoreModuleInfo> modules, int type, int categoryPosition) {
        this.context = context;
        this.modules = modules;
        this.type = type;
        this.categoryPosition = categoryPosition;
    }

    @Override
    public int getItemCount() {
        // A null module list yields no items.
        return modules == null ? 0 : modules.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof SecondTypeViewHolder) {

            // Outer items get a wider edge margin. With a single item, position 0 is also the
            // last, so the last-item branch applies: 095 on the right and 5 on the left.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) ((SecondTypeViewHolder) holder).rootView.getLayoutParams();
            if(position == modules.size() - 1) {
                layoutParams.rightMargin = (int) context.getResources().getDimension(R.dimen.login_register_095);
                layoutParams.leftMargin = (int) context.getResources().getDimension(R.dimen.login_register_5);
            }else if(position == 0) {
                layoutParams.leftMargin = (int) context.getResources().getDimension(R.dimen.login_register_095);
                layoutParams.rightMargin = (int) context.getResources().getDimension(R.dimen.login_register_5);
            }else {
                layoutParams.leftMargin = (int) context.getResources().getDimension(R.dimen.login_register_5);
                layoutParams.rightMargin = (int) context.getResources().getDimension(R.dimen.login_register_5);
            }
            ((SecondTypeViewHolder) holder).rootView.setLayoutParams(layoutParams);

            ((SecondTypeViewHolder) holder).nameView.setText(modules.get(position).getItemName());
            ((SecondTypeViewHolder) holder).nameView.post(new Runnable() {
                @Override
                public void run() {
                    if (((SecondTypeViewHolder) holder).nameView.getLineCount() == 1) {
                        ((SecondTypeViewHolder) holder).nameView.setGravity(Gravity.CENTER_HORIZONTAL);
                    } else {
                        ((SecondTypeViewHolder) holder).nameView.setGravity(Gravity.LEFT);
                    }
                }
            });
            loadImage(((SecondTypeViewHolder) holder).pic, modules.get(position).getItemIcon());
            loadTypeIcon(((SecondTypeViewHolder) holder).typeBadge, modules.get(position).getItemType());
        } else if (holder instanceof ThirdTypeViewHolder) {

            // Same edge rule as above, using the 12 and 075 dimensions for the image-only layout.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) ((ThirdTypeViewHolder) holder).rootView.getLayoutParams();
            if(position == modules.size() - 1) {
                layoutParams.rightMargin = (int) context.getResources().getDimension(R.dimen.login_register_12);
                layoutParams.leftMargin = (int) context.getResources().getDimension(R.dimen.login_register_075);
            }else if(position == 0) {
                layoutParams.leftMargin = (int) context.getResources().getDimension(R.dimen.login_register_12);
                layoutParams.rightMargin = (int) context.getResources().getDimension(R.dimen.login_register_075);
            }else {
                layoutParams.leftMargin = (int) context.getResources().getDimension(R.dimen.login_register_075);
                layoutParams.rightMargin = (int) context.getResources().getDimension(R.dimen.login_register_075);
            }
            ((ThirdTypeViewHolder) holder).rootView.setLayoutParams(layoutParams);

            loadImage(((ThirdTypeViewHolder) holder).pic, modules.get(position).getItemIcon());
        }
    }

    /**
     * Types 1 to 5 each load a badge drawable. Any other value clears the badge view.
     */
    private void loadTypeIcon(ImageView view, int type) {
        switch (type) {
            case 1:
                Picasso.with(context).load(R.drawable.type_color_egg).into(view);
                break;

            case 2:
                Picasso.with(context).load(R.drawable.type_rzk).into(view);
                break;

            case 4:
                Picasso.with(context).load(R.drawable.type_ar_book).into(view);
                break;

            case 3:
                Picasso.with(context).load(R.drawable.type_magic_glasses).into(view);
                break;

            case 5:
                Picasso.with(context).load(R.drawable.type_some_read).into(view);
                break;

            default:
                // Cancels any pending Picasso load into this recycled view so an earlier badge
                // cannot appear, then clears the image.
                Picasso.with(context).cancelRequest(view);
                view.setImageDrawable(null);
                break;
        }
    }

    private void loadImage(RoundedImageView pic, String url) {
        // A null or empty URL loads the default picture directly; otherwise the default is the
        // placeholder and the error image.
        if (!TextUtils.isEmpty(url)) {
            Picasso.with(context).load(url).placeholder(R.drawable.default_pic).error(R.drawable.default_pic).into(pic);
        } else {
            Picasso.with(context).load(R.drawable.default_pic).into(pic);
        }
    }

    class SecondTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private RoundedImageView pic;
        private ImageView typeBadge;
        private TextView nameView;
        private LinearLayout rootView;

        public SecondTypeViewHolder(View itemView) {
            super(itemView);

            pic = (RoundedImageView) itemView.findViewById(R.id.iv_second_type_pic);
            typeBadge = (ImageView) itemView.findViewById(R.id.iv_book_type);
            nameView = (TextView) itemView.findViewById(R.id.tv_second_type_name);
            rootView = (LinearLayout) itemView.findViewById(R.id.ll_second_type_root_view);
            pic.setOnClickListener(this);


        }

        @Override
        public void onClick(View view) {
            // getPosition gives the holder's adapter position at click time, which is passed along
            // with the section index.
            listener.onItemClick(itemView, view, getPosition(), categoryPosition);
        }
    }

    class ThirdTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private RoundedImageView pic;
        private LinearLayout rootView;

        public ThirdTypeViewHolder(View itemView) {
            super(itemView);
            pic = (RoundedImageView) itemView.findViewById(R.id.iv_third_type_pic);
            rootView = (LinearLayout) itemView.findViewById(R.id.ll_third_type_root_view);
            pic.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // Same click reporting as the second-type holder, for the image-only layout.
            listener.onItemClick(itemView, view, getPosition(), categoryPosition);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Only type 1 uses the named layout; 3 and every other value use the image-only one.
        if (type == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.book_store_second_type_item, parent, false);
            holder = new SecondTypeViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.book_store_third_type_item, parent, false);
            holder = new ThirdTypeViewHolder(view);
        }
        return holder;
    }

    private ItemClickListener listener;

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public interface ItemClickListener {
        void onItemClick(View rootView, View view, int position, int categoryPosition);
    }
}
