/*
 * Binds each CategoryGroup to one row holder with three category slots, showing a cover and a name
 * in each used slot and hiding the rest. Names are measured with a Paint at 13dp against a 95dp
 * limit, and the result decides both the title alignment and the row height. A row becomes tall if
 * any name in it overflows, so every cell in the row shares one height. A tap on a cover is
 * rate-limited, and the tapped category's id is passed to the hosting BooksActivity to select a
 * tab.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.bus.ImageLoader;
import com.syviria.dreambook.model.BookCategory;
import com.syviria.dreambook.model.CategoryGroup;

import java.util.List;

public class BookCategoryAdapter2 extends RecyclerView.Adapter implements View.OnClickListener {
    protected Context context = null;
    protected List<CategoryGroup> groups;
    private LayoutInflater inflater = null;
    /**
     * Time of the last click that was handled; clicks arriving less than 800 ms after it are
     * ignored.
     */
    private long lastClickTime = 0;

    private int shortHeight = 0;
    private int tallHeight = 0;
    private Paint textPaint;
    private float maxTextWidth;

    public BookCategoryAdapter2(Context context, List<CategoryGroup> groups) {
        this.context = context;
        this.groups = groups;
        // Both row heights come from dimension resources and are truncated to whole pixels;
        // bindLine chooses between them for each row.
        shortHeight = (int) context.getResources().getDimension(R.dimen.login_register_185);
        tallHeight = (int) context.getResources().getDimension(R.dimen.login_register_200);
        inflater = LayoutInflater.from(context);

        textPaint = new Paint();
        // Measurement uses pixels, so the 13dp size is converted with the display density; on a
        // density of 2 this gives 26px.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, context.getResources().getDisplayMetrics()));

        // Width limit in pixels for a single-line name; 95dp becomes 190px at density 2.
        maxTextWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 95, context.getResources().getDisplayMetrics());
    }

    /*
     *  绑定书籍分类信息到每个View
     */
    private void bindCategory(StoreBookAdapter2.BookItemHolder holder, BookCategory child) {
        if (holder != null) {
            // A category without an icon URL shows the disabled cover drawable instead of loading
            // an image.
            if (!TextUtils.isEmpty(child.getIcon())) {
                ImageLoader.getInstance().load(child.getIcon(), holder.cover);
            } else {
                holder.cover.setImageResource(R.drawable.book_disable_cover);
            }

            // Category cells reuse the book item holder, so its download-state and type-icon views
            // are hidden.
            holder.downloadState.setVisibility(View.GONE);
            holder.typeIcon.setVisibility(View.GONE);
            holder.title.setText(child.getName());

            // A name that wraps is left-aligned and one that fits is centered, using the same
            // measurement as the row height.
            if (!fitsOneLine(child.getName())) {
                holder.title.setGravity(Gravity.LEFT);
            } else {
                holder.title.setGravity(Gravity.CENTER);
            }

            // The category is stored as the cover's tag so onClick can recover it; this adapter is
            // the click listener for every cover.
            holder.cover.setTag(child);
            holder.cover.setOnClickListener(this);
        }
    }

    /**
     * 计算一个文本字符串要占用的宽度，确定是否是可以放在一行内
     * 如果放不进去：换行
     * 如果可以放进去一行：就都使用放得下的高度
     * 如果有其中一个放不下（那这一行都需要换行）
     */
    private boolean fitsOneLine(String name) {
        float width = textPaint.measureText(name);
        // A width equal to the limit still fits: at density 2, a 190px name fits and a 191px name
        // does not.
        return !(width > maxTextWidth);
    }

    /**
     * 一行内的标题是否都能放在一行
     */
    private boolean allFitOneLine(List<BookCategory> bookCategoryList) {
        // Returns false on the first overflowing name; an empty list returns true.
        for (BookCategory bookCategory : bookCategoryList) {
            if (!fitsOneLine(bookCategory.getName())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLine((StoreBookAdapter2.LineHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLineViewHolder(parent, viewType);
    }

    public StoreBookAdapter2.LineHolder createLineViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.bookstore_line_item, parent, false);
        return new StoreBookAdapter2.LineHolder(view);
    }

    @Override
    public void onClick(View v) {
        // The timestamp is updated only when a click is accepted, so repeated taps keep being
        // dropped until 800 ms pass after the last accepted one.
        if ((System.currentTimeMillis() - lastClickTime) < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.iv_book_store_cover:
                // The tag was set in bindCategory; the cast needs the adapter to have been built
                // with a BooksActivity as its context.
                BookCategory bookCategory = (BookCategory) v.getTag();
                ((BooksActivity) context).selectTabById(bookCategory.getId());
                break;
            default:
                break;
        }
    }

    /**
     * 绑定一行中的分类，多余的位置隐藏
     */
    public void bindLine(StoreBookAdapter2.LineHolder line, int position) {

        // A null category list falls into the short-height branch.
        ViewGroup.LayoutParams layoutParams = line.lineLayout.getLayoutParams();
        List<BookCategory> bookCategoryList = groups.get(position).getBookCategoryList();
        if (bookCategoryList != null && !allFitOneLine(bookCategoryList)) {
            layoutParams.height = tallHeight;
        } else {
            layoutParams.height = shortHeight;
        }

        line.lineLayout.setLayoutParams(layoutParams);

        // The loops below assume the row holder has three slots.
        if (bookCategoryList != null && bookCategoryList.size() > 0) {
            int used = bookCategoryList.size();

            for (int i = 0; i < used; i++) {
                StoreBookAdapter2.BookItemHolder item = line.items.get(i);
                item.itemView.setVisibility(View.VISIBLE);
                bindCategory(item, bookCategoryList.get(i));
            }

            // Unused slots are made INVISIBLE rather than GONE, so the filled cells keep their
            // three-column positions.
            for (int i = used; i < 3; i++) {
                StoreBookAdapter2.BookItemHolder item = line.items.get(i);
                item.itemView.setVisibility(View.INVISIBLE);
            }
        } else {
            // A null or empty list hides all three slots, but the row keeps the height set above.
            for (int i = 0; i < 3; i++) {
                line.items.get(i).itemView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
