/*
 * Shows a list of books in a three-column grid through ShelfHeaderAdapter, passing it the shelf
 * type and the delete and click listeners. The grid is set up only when the book list is non-null
 * at view creation.
 */
package com.syviria.dreambook.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.ShelfAdapter;
import com.syviria.dreambook.adapter.ShelfHeaderAdapter;
import com.syviria.dreambook.model.Book;

import java.util.List;

public class ShelfHeaderPageFragment extends Fragment {

    private List<Book> books;

    private RecyclerView recycler;
    private ShelfHeaderAdapter adapter;

    private ShelfHeaderAdapter.BookDeleteListener headerListener;
    private ShelfAdapter.ShelfActionListener shelfListener;

    /**
     * Passed to the adapter as its page type.
     */
    private int shelfType = 0;

    private void setupRecycler() {
        adapter = new ShelfHeaderAdapter(getActivity(), books);
        adapter.setPage(shelfType);
        adapter.setDeleteListener(headerListener);
        adapter.setClickListener(shelfListener);
        recycler.setAdapter(adapter);
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
        recycler.setLayoutManager(manager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shelf_header_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recycler = (RecyclerView) view.findViewById(R.id.shelf_head_recycler);
        // When books is null, the recycler is left without an adapter or layout manager.
        if (books != null) {
            setupRecycler();
        }
    }

}
