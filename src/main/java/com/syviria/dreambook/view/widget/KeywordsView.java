/*
 * Scatters keyword labels over a grid of three columns and four rows of equal cells inside the
 * view. A global layout listener records the view's size and calls layoutKeywords whenever it
 * changes; that call removes all children, builds the twelve cell origins, shuffles them, and
 * gives the i-th keyword the i-th cell: a RelativeLayout holding one single-line TextView with a
 * size, a shuffled color and a centered, left or right alignment. Nothing is added until keywords
 * is set and the view has a nonzero size.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class KeywordsView extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener{

    private OnClickListener onItemClickListener;
    private int viewWidth = 0;
    private int viewHeight = 0;

    private List<String> keywords = null;
    /**
     * ARGB colors, picked by the indices from getRandomColorIndexList.
     */
    public int[] colors = {0xFF00ADCF, 0xFFE51837, 0xFFF78F2C};
    /**
     * Inset in pixels on every side of the grid; setMargin only takes effect at the next
     * layoutKeywords call.
     */
    private int margin = 20;
    /**
     * Left and top offsets of the grid cells; entry i of both vectors belongs to the same cell.
     */
    private Vector<Integer> xPositions = new Vector<>();
    private Vector<Integer> yPositions = new Vector<>();
    private boolean laidOut = false;
    private float[] textSizes = null;

    public KeywordsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        registerLayoutListener();

    }

    public KeywordsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerLayoutListener();
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    /**
     * The same listener goes on every keyword TextView, so it tells keywords apart by the clicked
     * view it receives.
     */
    public void setOnItemClickListener(OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Applies one shuffled order of indices 0 to 11 to both vectors, so each cell keeps its own x
     * and y pair; both vectors need at least twelve entries, and layoutKeywords gives exactly
     * twelve.
     */
    private void shuffleItems(Vector<Integer> xs, Vector<Integer> ys) {
        int[] positions = {0,1,2,3,4,5,6,7,8,9,10,11};
        List<Integer> indexList = new ArrayList<>();

        for (int val : positions){
            indexList.add(val);
        }
        Collections.shuffle(indexList);

        Vector<Integer> tempXs = new Vector<>();
        Vector<Integer> tempYs = new Vector<>();
        for (int i=0;i<indexList.size();i++){
            tempXs.add(xs.get(indexList.get(i)));
            tempYs.add(ys.get(indexList.get(i)));
        }
        xs.clear();
        ys.clear();
        xs.addAll(tempXs);
        ys.addAll(tempYs);
    }

    private void registerLayoutListener(){
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Three 0s, three 1s and four 2s in random order, so over ten keywords the third color appears
     * once more than the others.
     */
    private List<Integer> getRandomColorIndexList(){
        int[] colorIndexs = {0,0,0,1,1,1,2,2,2,2};
        List<Integer> indexList = new ArrayList<>();
        for (int index : colorIndexs){
            indexList.add(index);
        }
        Collections.shuffle(indexList);
        return indexList;
    }

    public void layoutKeywords(){
        if (viewWidth == 0 || viewHeight == 0 || keywords == null){
            return;
        }
        int horizontalMargin = margin * 2;
        int verticalMargin = margin * 2;
        int horizontalCount = 3;
        int verticalCount = 4;
        // Example: a 1000 by 800 view with margin 20 gives cells 320 wide and 190 high; the cell
        // in column 1, row 2 starts at left 340, top 400.
        int blockWidth = (viewWidth - horizontalMargin) / horizontalCount;
        int blockHeight = (viewHeight - verticalMargin) / verticalCount;

        // A new size lays everything out anew: the old cells and keyword views go first.
        removeAllViews();
        xPositions.clear();
        yPositions.clear();
        for (int x=0; x < horizontalCount; x++) {
            for (int y=0; y < verticalCount; y++) {
                int left = margin + blockWidth * x;
                int top = margin + blockHeight * y;
                xPositions.add(left);
                yPositions.add(top);
            }
        }

        shuffleItems(xPositions, yPositions);

        List<Integer> colorIndexList = getRandomColorIndexList();

        for (int i=0; i < keywords.size(); i++){
            // RelativeLayout
            RelativeLayout container = new RelativeLayout(getContext());
            FrameLayout.LayoutParams containerLp = new LayoutParams(blockWidth, blockHeight);
            containerLp.gravity = Gravity.LEFT | Gravity.TOP;
            containerLp.leftMargin = xPositions.get(i);
            containerLp.topMargin = yPositions.get(i);
            addView(container, containerLp);

            float textSize;
            // Keywords 0 to 3 use textSizes[0], 4 to 6 use textSizes[1] and the rest textSizes[2];
            // a keyword longer than five characters drops to textSizes[2] wherever it falls. The
            // values are applied in dp.
            if (i < 4) {
                textSize = textSizes[0];
            } else if (i < 7) {
                textSize = textSizes[1];
            } else {
                textSize = textSizes[2];
            }

            String text = keywords.get(i);
            if (text.length() > 5) {
                textSize = textSizes[2];
            }

            int colorIndex = colorIndexList.get(i);
            int color = colors[colorIndex];

            TextView textView = new TextView(getContext());
            textView.setText(keywords.get(i));
            textView.setSingleLine(true);
            textView.setTextColor(color);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            textView.setGravity(Gravity.CENTER);
            textView.setOnClickListener(onItemClickListener);
            RelativeLayout.LayoutParams textViewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Alignment inside the cell cycles with the index: centered, left, right.
            if (i % 3 == 0) {
                textViewLp.addRule(RelativeLayout.CENTER_IN_PARENT);
            } else if (i % 3 == 1) {
                textViewLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else if (i % 3 == 2) {
                textViewLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            container.addView(textView, textViewLp);
        }
        laidOut = true;
    }

    @Override
    public void onGlobalLayout() {
        int width = getWidth();
        int height = getHeight();

        // The grid is rebuilt only when the size differs from the last one recorded, so the layout
        // pass that follows adding the new views does not rebuild it again.
        if (width != 0 && width != 0) {
            if (viewWidth != width || viewHeight != height){
                viewWidth = width;
                viewHeight = height;
                layoutKeywords();
            }
        }
    }
}
