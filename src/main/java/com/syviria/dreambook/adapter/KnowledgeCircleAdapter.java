/*
 * Shows knowledge items in a BaseAdapter. Each item has two full background rings, 90dp and 70dp,
 * and two progress arcs starting at -90. The arcs sweep finish degree times 360 and finish
 * accuracy times 360. Each holder inflates its own item view in an instance initializer and is
 * kept in that view's tag, so recycled convertViews reuse it. Each bind sets a new click listener
 * that reports the item's position, and posts a check that centers the name when it fits on one
 * line.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.KnowledgeModel;
import com.syviria.dreambook.util.DensityUtil;
import com.syviria.dreambook.view.widget.CircleView;

import java.util.List;

/**
 * 展示知识轮的适配器
 */
public class KnowledgeCircleAdapter extends BaseAdapter {

    private Context mContext;

    public interface KnowledgeClickListener {
        void onItemClick(int position);
    }

    private KnowledgeClickListener listener;
    private List<KnowledgeModel> models;

    /**
     * The listener must not be null, because item clicks call it without a check.
     */
    public KnowledgeCircleAdapter(List<KnowledgeModel> models, Context mContext, KnowledgeClickListener listener) {
        this.models = models;
        this.mContext = mContext;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Object getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * size is in dp and is converted to pixels for both width and height, with the bounds anchored
     * at 0,0; the color is a resource id.
     */
    private void styleCircle(CircleView circleView, int colorId, float startAngle, float sweepAngle, float size) {
        circleView.setCircleBackgroundColor(mContext.getResources().getColor(colorId));
        circleView.setStartAngle(startAngle);
        circleView.setSweepAngle(sweepAngle);
        circleView.setBounds(0.0F, 0.0F, DensityUtil.dipToPx(mContext, size), DensityUtil.dipToPx(mContext, size));
    }

    /**
     * Field initializers run in the order they are written, so the rootView initializer block must
     * stay above the findViewById fields. Moved below them, rootView would still be null and the
     * lookups would throw NullPointerException.
     */
    class KnowledgeItemHolder {
        View rootView;

        public View getRootView() {
            return rootView;
        }

        {
            // Inflated with no parent, so the XML root's layout params are not applied.
            rootView = View.inflate(mContext, R.layout.item_knowledge_layout, null);
        }

        FrameLayout circleContainer = (FrameLayout) rootView.findViewById(R.id.fl_knowledge);
        CircleView circleBcFirst = (CircleView) circleContainer.findViewById(R.id.circle_view_bc_first);
        CircleView circleBcSecond = (CircleView) circleContainer.findViewById(R.id.circle_view_bc_second);
        CircleView circleFirst = (CircleView) circleContainer.findViewById(R.id.circle_first_view);
        CircleView circleSecond = (CircleView) circleContainer.findViewById(R.id.circle_second_view);
        TextView nameView = (TextView) rootView.findViewById(R.id.tv_knowledge_name);
        View topView = rootView.findViewById(R.id.top_view);
        View itemLayout = rootView.findViewById(R.id.ll_item);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final KnowledgeItemHolder holder;
        if (convertView == null) {
            holder = new KnowledgeItemHolder();
            // The holder is stored on its own root view, which getView returns, so a later
            // convertView can give it back.
            holder.getRootView().setTag(holder);
        } else {
            holder = (KnowledgeItemHolder) convertView.getTag();
        }
        // Only the first three positions show topView; every other position hides it, which also
        // resets recycled views.
        if (position == 0 || position == 1 || position == 2) {
            holder.topView.setVisibility(View.VISIBLE);
        } else {
            holder.topView.setVisibility(View.GONE);
        }

        // A new listener is made on every bind so a recycled view reports its current position,
        // not an old one.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(position);
            }
        });

        // The line count is known only after layout, so the check is posted. It runs after the
        // setText below, which happens in the same call.
        holder.nameView.post(new Runnable() {
            @Override
            public void run() {
                if (holder.nameView.getLineCount() == 1) {
                    holder.nameView.setGravity(Gravity.CENTER_HORIZONTAL);
                } else {
                    holder.nameView.setGravity(Gravity.LEFT);
                }
            }
        });

        //书名
        holder.nameView.setText(models.get(position).getBookName());

        //设置背景环
        styleCircle(holder.circleBcFirst, R.color.color_circle_bc_first, 0, 360, 90);
        // Both background rings sweep a full 360 from 0, so they always draw as complete circles.
        styleCircle(holder.circleBcSecond, R.color.color_circle_bc_second, 0, 360, 70);

        //设置进度环
        final float degree = 360 * models.get(position).getFinish_degree();
        // The fraction is scaled to an angle: a finish degree of 0.25 gives a 90 sweep starting at
        // -90.
        styleCircle(holder.circleFirst, R.color.color_circle_first, -90, degree, 90);

        final float accuracy = 360 * models.get(position).getFinish_accuracy();
        // The inner arc uses accuracy the same way: 0.5 gives a 180 sweep on the 70dp ring.
        styleCircle(holder.circleSecond, R.color.color_circle_second, -90, accuracy, 70);

        return holder.getRootView();
    }
}
