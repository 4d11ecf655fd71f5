/*
 * Shows the book categories passed in the fragment arguments as a vertical list in which each row
 * holds up to three categories. initViews first groups the parcelable list into CategoryGroup
 * objects, then configures an XRecyclerView with pull-to-refresh and load-more turned off and
 * hands the groups to BookCategoryAdapter2. The "book_categories" argument must be set before the
 * view is created.
 */
package com.syviria.dreambook.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.BookCategoryAdapter2;
import com.syviria.dreambook.model.BookCategory;
import com.syviria.dreambook.model.CategoryGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 绘本分类Fragment
 * 
 */
public class BookCategoryFragment extends Fragment {

	private XRecyclerView recyclerView;
	private BookCategoryAdapter2 adapter;
	private List<CategoryGroup> categoryGroups;

	/**
	 * A public no-argument constructor lets the framework recreate the fragment, which is why data
	 * comes in through arguments and not constructor parameters.
	 */
	public BookCategoryFragment(){}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_books_page, container, false);
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
	};

	private void initViews(View view) {
		// Grouping runs before the adapter is built because the adapter takes categoryGroups. A
		// null argument list leaves categoryGroups null.
		loadCategoryGroups(getArguments().<BookCategory>getParcelableArrayList("book_categories"));
		recyclerView = (XRecyclerView) view.findViewById(R.id.xrv_books);
		recyclerView.setLoadingMoreFooterText("");
		recyclerView.setPullRefreshEnabled(false);
		recyclerView.setLoadingMoreEnabled(false);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new BookCategoryAdapter2(getActivity(), categoryGroups);
		recyclerView.setAdapter(adapter);
	}

	/**
	 * 整理分类信息，每3个分类为一组。
	 * @param categories
	 */
	private void loadCategoryGroups(List<BookCategory> categories) {
		if (categories != null) {
			categoryGroups = new ArrayList<CategoryGroup>();
			int count = categories.size();
			// This is ceiling division: 6 categories give 2 groups, and 7 give 7/3+1 = 3.
			int groups = (count % 3 == 0 ? count / 3 : count / 3 + 1);
			for (int i = 0; i < groups; i++) {
				CategoryGroup categoryGroup = new CategoryGroup();
				//所有分组满足3项
				if (count % 3 == 0) {
					// Each group is a subList of the argument list, so it reads items from that
					// list's storage.
					categoryGroup.addBookCategories(categories.subList(i * 3, i * 3 + 3));
				} else {
					//仅最后一组不足3项
					if (i == (groups - 1)) {
						// With 7 categories, the last group i = 2 takes subList(6, 7), a single
						// item.
						categoryGroup.addBookCategories(categories.subList(i * 3, count));
					} else {
						categoryGroup.addBookCategories(categories.subList(i * 3, i * 3 + 3));
					}
				}
				categoryGroups.add(categoryGroup);
			}
		}
	}
}
