/*
 * Builds the vertical list of bookstore sections, one row per BookStoreCategory, with a title, an
 * optional "see all" link and one of three child views chosen by the category type. Type 2 uses a
 * ViewPager with BookStoreViewPagerAdapter, while types 1 and 3 use horizontal RecyclerViews with
 * BookStoreSubItemAdapter. Item clicks from either child adapter come back through this class and
 * are passed on to one CategoryEventListener. The same listener is told about page or scroll
 * changes, and a custom scroll bar is sized after layout to match the child content. setListener
 * must be called before any click or scroll, since every callback uses the listener without a null
 * check.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.model.BookStoreCategory;
import com.syviria.dreammoments.view.widget.MyScrollBar;

import java.util.List;

/**
 * 书城分类列表的适配器，按分类类型显示翻页或横向列表
 */
public class BookStoreAdapter extends RecyclerView.Adapter implements BookStoreViewPagerAdapter.BookItemClickListener, BookStoreSubItemAdapter.ItemClickListener {

    /**
     * Receives every click and paging event; it must be set before the rows become interactive.
     */
    private CategoryEventListener listener;

    public void setListener(CategoryEventListener listener) {
        this.listener = listener;
    }

    public interface CategoryEventListener{
        /**
         * rootView is the category row, view is the clicked view, position is the item index, and
         * categoryPosition is the row index.
         */
        void onItemClick(View rootView, View view, int position , int categoryPosition);
        /**
         * For type 2, currentPage is the selected page; for types 1 and 3 it is always 0, and
         * allSize is the item count of the row.
         */
        void onPageChanged(View rootView, int categoryPosition, int currentPage, int allSize);
    }

    private Context context;

    private List<BookStoreCategory> categories;
    private int screenWidth;
    private int screenHeight;

    public BookStoreAdapter(Context context, List<BookStoreCategory> categories) {
        this.context = context;
        this.categories = categories;
        // The context must be a MainManageActivity, or this cast fails; screen width is later used
        // to size the scroll bar for list rows.
        Window window = ((MainManageActivity) context).getWindow();
        screenWidth = window.getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = window.getWindowManager().getDefaultDisplay().getHeight();
    }

    @Override
    public int getItemCount() {
        // A null category list yields an empty adapter.
        return categories == null ? 0 : categories.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCategoryHolder((CategoryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCategoryHolder(parent, viewType);
    }

    public CategoryViewHolder createCategoryHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.book_store_item, parent, false);
        CategoryViewHolder holder = new CategoryViewHolder(view);
        return holder;
    }

    @Override
    public void onPagerItemClick(View rootView, View view, int position, int categoryPosition) {
        listener.onItemClick(rootView, view, position, categoryPosition);
    }

    @Override
    public void onItemClick(View rootView, View view, int position, int categoryPosition) {
        listener.onItemClick(rootView, view, position, categoryPosition);
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder{

        private TextView title;
        private LinearLayout seeAllContainer;
        private MyScrollBar scrollBar;
        private ViewPager firstTypePager;
        private RecyclerView secondTypeList;
        private RecyclerView thirdTypeList;
        private View cutLine;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.type_title);
            seeAllContainer = (LinearLayout) itemView.findViewById(R.id.ll_see_all);
            scrollBar = (MyScrollBar) itemView.findViewById(R.id.scroll_bar);
            firstTypePager = (ViewPager) itemView.findViewById(R.id.rv_first_type);
            secondTypeList = (RecyclerView) itemView.findViewById(R.id.rv_second_type);
            thirdTypeList = (RecyclerView) itemView.findViewById(R.id.rv_third_type);
            cutLine = (View) itemView.findViewById(R.id.cut_line);

            // Each horizontal list gets its own LinearLayoutManager, because a RecyclerView layout
            // manager can belong to only one RecyclerView.
            LinearLayoutManager manager1 = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            LinearLayoutManager manager2 = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            secondTypeList.setLayoutManager(manager1);
            thirdTypeList.setLayoutManager(manager2);

        }
    }

    /**
     * Every child view is hidden first because holders are recycled, then only the one matching
     * the type is shown; a type other than 1, 2 or 3 leaves all three hidden.
     */
    public void bindCategoryHolder(final CategoryViewHolder holder, final int position) {

        holder.title.setText(categories.get(position).getModuleName());
        int type = categories.get(position).getType();
        holder.firstTypePager.setVisibility(View.GONE);
        holder.secondTypeList.setVisibility(View.GONE);
        holder.thirdTypeList.setVisibility(View.GONE);

        if (type == 2) {
            holder.firstTypePager.setVisibility(View.VISIBLE);
            BookStoreViewPagerAdapter bookStoreViewPagerAdapter = new BookStoreViewPagerAdapter(categories.get(position).getItems(), context, position);
            bookStoreViewPagerAdapter.setItemClickListener(this);
            holder.firstTypePager.setAdapter(bookStoreViewPagerAdapter);

            // Posted so the scroll bar has its measured width; the indicator is one item's share,
            // such as 300px over 4 pages giving 75px.
            holder.scrollBar.post(new Runnable() {
                @Override
                public void run() {
                    float lineLength = (float) holder.scrollBar.getWidth()/categories.get(position).getItems().size();
                    holder.scrollBar.setLineLength(lineLength);

                    holder.scrollBar.setStartPoint(0);
                }
            });

            // Removes listeners from the row's previous binding first; otherwise a recycled pager
            // would also report with an old position.
            holder.firstTypePager.clearOnPageChangeListeners();
            holder.firstTypePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int pagePosition, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int pagePosition) {
                    // The captured position comes from bind time, so it is checked against the
                    // current list size before use.
                    if (position < categories.size()) {
                        listener.onPageChanged(holder.itemView, position, pagePosition, categories.get(position).getItems().size());
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

        } else if (type == 1) {
            holder.secondTypeList.setVisibility(View.VISIBLE);
            // The child adapter gets the row position so that item clicks can report which section
            // they came from.
            BookStoreSubItemAdapter bookStoreSubItemAdapter = new BookStoreSubItemAdapter(context, categories.get(position).getItems(), type, position);
            bookStoreSubItemAdapter.setItemClickListener(this);
            holder.secondTypeList.setAdapter(bookStoreSubItemAdapter);
            // Posted so the RecyclerView has done layout and its scroll range and extent are
            // valid.
            holder.secondTypeList.post(new Runnable() {
                @Override
                public void run() {
                    // 滚动条长度按屏幕宽度占内容总宽度的比例计算
                    int scrollRange = holder.secondTypeList.computeHorizontalScrollRange();
                    final int scrollExtent = holder.secondTypeList.computeHorizontalScrollExtent();
                    final int width = holder.scrollBar.getWidth();
                    // Example: a 600px bar, a 1080px screen and a 2160px content range give a
                    // 300px indicator.
                    final float lineLength = (float)width*screenWidth/scrollRange;
                    holder.scrollBar.post(new Runnable() {
                        @Override
                        public void run() {
                            // When the content fits with no scrolling, the extent equals the range
                            // and the indicator fills the whole bar.
                            if(scrollExtent == scrollRange) {
                                holder.scrollBar.setLineLength(width);
                            }else {
                                holder.scrollBar.setLineLength(lineLength);
                            }

                            holder.scrollBar.setStartPoint(0);
                        }
                    });
                }
            });
            // Clears scroll listeners from an earlier binding of this recycled holder before
            // adding the one for this position.
            holder.secondTypeList.clearOnScrollListeners();
            holder.secondTypeList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (position < categories.size()) {
                        // Fires on every scroll step and always reports page 0 with the item
                        // count; any position tracking is left to the listener.
                        listener.onPageChanged(holder.itemView, position, 0, categories.get(position).getItems().size());
                    }
                }
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }
            });
        } else if (type == 3) {
            // Type 3 repeats the type 1 setup on its own list, with a different item layout from
            // BookStoreSubItemAdapter.
            holder.thirdTypeList.setVisibility(View.VISIBLE);
            BookStoreSubItemAdapter bookStoreSubItemAdapter = new BookStoreSubItemAdapter(context, categories.get(position).getItems(), type, position);
            bookStoreSubItemAdapter.setItemClickListener(this);
            holder.thirdTypeList.setAdapter(bookStoreSubItemAdapter);
            holder.thirdTypeList.post(new Runnable() {
                @Override
                public void run() {
                    int scrollRange = holder.thirdTypeList.computeHorizontalScrollRange();
                    final int scrollExtent = holder.thirdTypeList.computeHorizontalScrollExtent();
                    int width = holder.scrollBar.getWidth();
                    final float lineLength = (float)width*screenWidth/scrollRange;
                    holder.scrollBar.post(new Runnable() {
                        @Override
                        public void run() {
                            if(scrollExtent == scrollRange) {
                                holder.scrollBar.setLineLength(width);
                            }else {
                                holder.scrollBar.setLineLength(lineLength);
                            }
                            holder.scrollBar.setStartPoint(0);
                        }
                    });
                }
            });
            holder.thirdTypeList.clearOnScrollListeners();
            holder.thirdTypeList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (position < categories.size()) {
                        listener.onPageChanged(holder.itemView, position, 0, categories.get(position).getItems().size());
                    }
                }
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }
            });
        }


        // The "see all" link is shown only when the category reports more items.
        if(categories.get(position).isHasMore()) {
            holder.seeAllContainer.setVisibility(View.VISIBLE);
        }else {
            holder.seeAllContainer.setVisibility(View.GONE);
        }



        holder.seeAllContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View seeMoreview) {
                // "See all" is reported as item position 0, together with the link view, so the
                // listener tells it apart by the view.
                listener.onItemClick(holder.itemView, seeMoreview, 0 , position);
            }
        });


        // The last section hides its divider line.
        if(position == categories.size()-1) {
            holder.cutLine.setVisibility(View.GONE);
        }else {
            holder.cutLine.setVisibility(View.VISIBLE);
        }


    }

}
