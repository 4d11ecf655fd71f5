package com.syviria.dreammoments.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syviria.dreammoments.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out up to nine pictures of a post: four as a 2x2 grid, any other count in rows of three.
 * A single picture is drawn larger, shaped by its type: "H" wide, "V" tall, anything else square.
 * The ImageLoader creates and fills the cells; tapping a cell hands its index to onBindImage.
 */
public class NineGridImageView<T> extends ViewGroup {

    private static final int MAX_COUNT = 9;

    private ImageLoader<T> adapter;
    private List<T> imagesData = new ArrayList<T>();
    private List<ImageView> imageViews = new ArrayList<ImageView>();
    private String singleImageType;
    private int gap;
    private int columnCount;
    private int rowCount;
    private int cellWidth;
    private int cellHeight;

    public NineGridImageView(Context context) {
        super(context);
        init();
    }

    public NineGridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    }

    public void setAdapter(ImageLoader<T> adapter) {
        this.adapter = adapter;
    }

    /**
     * Shows the first nine items. The single-picture shape is reset, so set it again afterwards.
     */
    public void setImagesData(List<T> data) {
        singleImageType = null;
        imagesData.clear();
        if (data != null) {
            imagesData.addAll(data.subList(0, Math.min(data.size(), MAX_COUNT)));
        }
        removeAllViews();
        for (int i = 0; i < imagesData.size(); i++) {
            ImageView imageView = getImageView(i);
            addView(imageView, generateDefaultLayoutParams());
            if (adapter != null) {
                adapter.displayImage(getContext(), imageView, imagesData.get(i));
            }
        }
        requestLayout();
    }

    public void setSingleImageType(String type) {
        singleImageType = type;
        requestLayout();
    }

    private ImageView getImageView(final int position) {
        if (position < imageViews.size()) {
            return imageViews.get(position);
        }
        ImageView imageView = adapter != null ? adapter.createImageView(getContext()) : new GridImageView(getContext());
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    adapter.onBindImage(getContext(), position, imagesData, (ImageView) v);
                }
            }
        });
        imageViews.add(imageView);
        return imageView;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        int count = imagesData.size();
        int height = 0;
        if (count > 0 && contentWidth > 0) {
            if (count == 1) {
                columnCount = 1;
                rowCount = 1;
                if ("H".equals(singleImageType)) {
                    cellWidth = contentWidth * 2 / 3;
                    cellHeight = cellWidth * 3 / 4;
                } else if ("V".equals(singleImageType)) {
                    cellWidth = contentWidth / 2;
                    cellHeight = cellWidth * 4 / 3;
                } else {
                    cellWidth = contentWidth / 2;
                    cellHeight = cellWidth;
                }
            } else {
                columnCount = count == 4 ? 2 : 3;
                rowCount = (count + columnCount - 1) / columnCount;
                // Cells are always a third of the width, so a 2x2 grid lines up with rows of three.
                cellWidth = (contentWidth - gap * 2) / 3;
                cellHeight = cellWidth;
            }
            height = cellHeight * rowCount + gap * (rowCount - 1);
            int childWidthSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
            int childHeightSpec = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY);
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(childWidthSpec, childHeightSpec);
            }
        }
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, count > 0 ? height : 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            int row = i / columnCount;
            int column = i % columnCount;
            int left = getPaddingLeft() + column * (cellWidth + gap);
            int top = getPaddingTop() + row * (cellHeight + gap);
            getChildAt(i).layout(left, top, left + cellWidth, top + cellHeight);
        }
    }
}
