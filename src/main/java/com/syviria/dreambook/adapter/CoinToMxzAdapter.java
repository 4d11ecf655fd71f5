/*
 * Lists the options for converting coins to diamonds; each row shows a coin count and its diamond
 * price. bindHolder styles each row by comparing the price with balance and by whether it is
 * selectedPosition. Rows the user cannot afford are greyed out and not clickable; the selected
 * affordable row is blue, and other affordable rows are grey. A click on a row reaches the
 * adapter's onClick, which passes the clicked view and its tagged Mxbz to OnCoinClickListener.
 * setBalance and setSelectedPosition only store values, so rows change only when they are bound
 * again.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.Mxbz;

import java.util.List;

/**
 * 梦想币转换 适配器
 */
public class CoinToMxzAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private Context context;
    //余额
    private double balance;
    /**
     * May be null; getItemCount then reports no rows.
     */
    private List<Mxbz> coins;
    //选中位置row ， -1未选中
    private int selectedPosition = -1;


    /**
     * Receives the clicked row view and the Mxbz read from that view's tag.
     */
    public interface OnCoinClickListener {
        void onItemClick(View view, Mxbz mxbz);
    }


    /**
     * balance is compared with each coin's getMxz price when rows are bound.
     */
    public CoinToMxzAdapter(Context context, List<Mxbz> coins,double balance) {
        this.context = context;
        this.coins = coins;
        this.balance = balance;
    }

    /**
     * 样式
     *
     * @param holder
     * @param mxbColor
     * @param mxzColor
     * @param bg
     * @param selectable
     */
    private void applyStyle(CoinViewHolder holder, int mxbColor, int mxzColor, int bg, boolean selectable) {
        //梦想币color
        holder.mxbView.setTextColor(mxbColor);
        //梦想钻color
        holder.mxzView.setTextColor(mxzColor);
        //梦想币icon
        holder.iconView.setBackgroundResource(bg);
        //是否允许点击
        holder.parentView.setClickable(selectable);
    }

    public CoinViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.coin_to_mxz_item, parent, false);
        return new CoinToMxzAdapter.CoinViewHolder(view);

    }

    /**
     * Only stores the value; rows show the new balance after they are bound again.
     */
    public void setBalance(double balance) {
        this.balance = balance;
    }

    /**
     * -1 means no row is selected; rows restyle only when they are bound again.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    private OnCoinClickListener listener;

    public void setListener(OnCoinClickListener listener) {
        this.listener = listener;
    }

    public void bindHolder(CoinViewHolder holder, int position) {
        Mxbz coin = coins.get(position);
        holder.mxbView.setText(String.valueOf(coin.getMxb()));
        // The diamond price is followed by the diamond unit string.
        holder.mxzView.setText(coin.getMxz() + context.getString(R.string.mxr_diamond));

        //tag
        holder.itemView.setTag(coins.get(position));

        // 余额不足
        if (balance < coin.getMxz()) {
            // Unaffordable rows use one color for both texts and the pressed icon, and are not
            // clickable, whatever selectedPosition says. This branch restores the layout's background. A
            // balance equal to the price is affordable: 100 against 100 falls to the else branch.
            holder.parentView.setBackgroundDrawable(holder.defaultBackground);
            applyStyle(holder,
                    context.getResources().getColor(R.color.green_dialog_line),
                    context.getResources().getColor(R.color.green_dialog_line),
                    R.drawable.coin_press,
                    false);
        } else {
            // Only affordable rows can show as selected; a selected row the user cannot afford
            // takes the branch above.
            if (selectedPosition == position) {
                //选中蓝色
                holder.parentView.setBackgroundResource(R.drawable.shape_textview_blue_5);

                applyStyle(holder,
                        context.getResources().getColor(R.color.text_blue_color),
                        context.getResources().getColor(R.color.text_blue_color),
                        R.drawable.coin_blue,
                        true);

            } else {
                // Unselected affordable rows use two different colors for the coin count and the
                // diamond price, unlike the selected and unaffordable styles.
                holder.parentView.setBackgroundResource(R.drawable.textview_border_gray_5);

                applyStyle(holder,
                        context.getResources().getColor(R.color.identifying_code_color),
                        context.getResources().getColor(R.color.text_assistant_color),
                        R.drawable.coin,
                        true);

            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return coins != null ? coins.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((CoinViewHolder) holder, position);
    }

    @Override
    public void onClick(View v) {
        // The cast expects the clicked view's tag to hold an Mxbz.
        if (v != null && listener != null) {
            listener.onItemClick(v, (Mxbz) v.getTag());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * It is an inner class rather than static, so its constructor can register the enclosing
     * adapter as the click listener.
     */
    public class CoinViewHolder extends RecyclerView.ViewHolder {

        private View parentView;
        private Drawable defaultBackground;
        public TextView mxbView;
        public TextView mxzView;
        private ImageView iconView;

        public CoinViewHolder(View itemView) {
            super(itemView);
            parentView = itemView.findViewById(R.id.tv_parent);
            // Captured before any bind, so rows the user cannot afford can always return to the
            // layout's own background even after being styled blue or grey.
            defaultBackground = parentView.getBackground();
            mxbView = (TextView) itemView.findViewById(R.id.tv_mxb);
            mxzView = (TextView) itemView.findViewById(R.id.tv_mxz);
            iconView = (ImageView) itemView.findViewById(R.id.iv_mxb);
            parentView.setOnClickListener(CoinToMxzAdapter.this);
        }
    }
}
