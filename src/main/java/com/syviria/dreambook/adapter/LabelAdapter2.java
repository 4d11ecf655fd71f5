/*
 * Shows a two-level label menu. Each parent label row shows its name and icon in the parent's own
 * RGB color. Below them, a WrapTextView holds one TextView chip per child label, rebuilt on every
 * bind. Chips whose label has selected equal to 1 are drawn with white text and are added to
 * selectedLabels; binding only ever adds to that list. Chip clicks go from WrapTextView to the
 * adapter's onClick, and then to OnLabelClickListener with the chip's ChildLabel. Rows with two or
 * fewer children get new layout params that place the right part beside the left part, and other
 * rows get back the params saved when the holder was created.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.ChildLabel;
import com.syviria.dreambook.model.ParentLabel;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.view.widget.WrapTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * 关注和关注 二级菜单
 */
public class LabelAdapter2  extends RecyclerView.Adapter implements View.OnClickListener{
    private Context context;
    private List<ParentLabel> parentLabels;
    /**
     * The horizontal and vertical paddings are passed to createRoundedDrawable for every chip.
     */
    private float horizontalPadding;
    private float verticalPadding;
    private int whiteColor;
    private int transparentColor;
    /**
     * Collects the selected child labels seen during binding; the duplicate check uses
     * ChildLabel's equals.
     */
    private List<ChildLabel> selectedLabels = new ArrayList<>();
    private int selectedIndex = -1;
    //可选择的
    private boolean selectable = true;


    public LabelAdapter2(Context context, List<ParentLabel> parentLabels) {
        this.context = context;
        this.parentLabels = parentLabels;
        horizontalPadding = this.context.getResources().getDimension(R.dimen.login_register_15);
        verticalPadding = this.context.getResources().getDimension(R.dimen.login_register_05);
        transparentColor = this.context.getResources().getColor(R.color.transparent);
        whiteColor = this.context.getResources().getColor(R.color.white);

    }

    public LabelViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.my_label_item, parent, false);
        return new LabelViewHolder(view);
    }

    /**
     * Returns the adapter's own list, so changes the caller makes to it are shared with later
     * binds.
     */
    public List<ChildLabel> getSelectedLabels() {
        return selectedLabels;
    }

    private OnLabelClickListener itemClickListener;

    public void setItemClickListener(OnLabelClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void bindHolder(LabelViewHolder holder, int position) {
        final ParentLabel parentLabel = parentLabels.get(position);
        // One color built from these three components is used for the title and for every chip in
        // the row.
        int r = parentLabel.getrRgb();
        int g = parentLabel.getgRgb();
        int b = parentLabel.getbRgb();
        //一级标签
        holder.tagView.setText(parentLabel.getParentAttentionName());
        holder.tagView.setTextColor(Color.rgb(r, g, b));
        //一级标签logo
        String logo = parentLabel.getParentAttentionIcon();
        // An empty logo leaves logoView showing whatever image a recycled row had before.
        if(!TextUtils.isEmpty(logo)){

            // If the image fails to load, head_default_new is shown instead.
            Picasso.with(context).load(logo).error(R.drawable.head_default_new).into(holder.logoView);

        }
        //二级标签
        List<ChildLabel> childLabels = parentLabel.getChildLabelList();
        //设置二级标签
        holder.wrapTextView.removeAllViews();
        // New chips are created on every bind, after the old ones were removed just above, so
        // chips from a recycled row never remain.
        for (int i = 0; i < childLabels.size(); i++) {
            ChildLabel childLabel = childLabels.get(i);
            TextView checkBox = new TextView(context);
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            ChildLabel label = childLabels.get(i);
            checkBox.setText(label.getAttentionName());
            // The ChildLabel stored as the tag is what onClick passes to the listener.
            checkBox.setTag(childLabel);
            // selected是否选中
            if (label.getSelected() == 1) {
                // Without this check, a row bound again while scrolling would add the same label a
                // second time.
                if (!selectedLabels.contains(childLabel)) {
                    selectedLabels.add(childLabel);
                }
                checkBox.setTextColor(whiteColor);
                // The selected style gives createRoundedDrawable the same two colors in the
                // opposite order from the unselected style below.
                checkBox.setBackground(AppUtil.getInstance().createRoundedDrawable(
                        horizontalPadding,
                        verticalPadding,
                        transparentColor,
                        Color.rgb(r, g, b)));
            } else {
                checkBox.setTextColor(Color.rgb(r, g, b));
                checkBox.setBackground(AppUtil.getInstance().createRoundedDrawable(
                        horizontalPadding,
                        verticalPadding,
                        Color.rgb(r, g, b),
                        transparentColor));
            }
            holder.wrapTextView.addView(checkBox);
        }
        int childSize = childLabels.size();
        // A row with 2 children gets the new params below; a row with 3 uses the params saved in
        // the holder.
        if (childSize <= 2) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins((int) context.getResources().getDimension(R.dimen.login_register_15),
                    (int) context.getResources().getDimension(R.dimen.login_register_10), 0,
                    (int) context.getResources().getDimension(R.dimen.login_register_10));
            // The rule places rightParent to the right of leftParent; this needs leftParent to
            // have an id and rightParent to sit in a RelativeLayout.
            params.addRule(RelativeLayout.RIGHT_OF, holder.leftParent.getId());
            holder.rightParent.setLayoutParams(params);
        } else {
            // Restoring the saved params matters because this holder may have been used before for
            // a row with two or fewer children.
            holder.rightParent.setLayoutParams(holder.rightParams);
        }

    }

    /**
     * Replaces the list; later binds add any selected labels to the new list.
     */
    public void setSelectedLabels(List<ChildLabel> selectedLabels) {
        this.selectedLabels = selectedLabels;
    }

    @Override
    public int getItemCount() {
        return parentLabels.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((LabelViewHolder) holder, position);
    }

    @Override
    public void onClick(View v) {
        if(v != null && itemClickListener != null){
            // For a chip click, the tag is the ChildLabel set during binding.
            itemClickListener.onItemClick(v,v.getTag());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    class LabelViewHolder extends RecyclerView.ViewHolder {

        private View  leftParent, rightParent;
        private ViewGroup.LayoutParams rightParams;
        private TextView tagView;
        private ImageView logoView;

        private WrapTextView wrapTextView;
        public LabelViewHolder(View itemView) {
            super(itemView);
            rightParent = itemView.findViewById(R.id.ll_right_parent);
            rightParams = rightParent.getLayoutParams();
            leftParent = itemView.findViewById(R.id.ll_left_parent);
            tagView = (TextView) itemView.findViewById(R.id.tv_label);
            logoView = (ImageView) itemView.findViewById(R.id.iv_label);
            wrapTextView = (WrapTextView) itemView.findViewById(R.id.wrapTextView);
            //二级标签点击
            wrapTextView.setOnItemClickListener(LabelAdapter2.this);
        }
    }

    public interface OnLabelClickListener {
        void onItemClick(View view, Object tag);
    }
}
