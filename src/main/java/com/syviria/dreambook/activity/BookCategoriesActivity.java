package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.BookCategoryAdapter;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BookCategory;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 绘本分类：列出书城的分类（名称、简介、书数），点一个分类进入该分类的书单页（BooksActivity）。
 * Extras: "tagName" is the title; "firstRank" true lists the top categories, false the
 * sub-categories of "tagId". The screen always returns RESULT_OK, which the search screen takes
 * as its cue to close the keyboard.
 */
public class BookCategoriesActivity extends ToolbarActivity implements View.OnClickListener,
        BookCategoryAdapter.CategoryClickListener {

    private int parentId;
    private List<BookCategory> categories = new ArrayList<BookCategory>();
    private BookCategoryAdapter adapter;
    private View loadingView;
    private View loadFailedView;
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_categories_layout);
        Intent intent = getIntent();
        String tagName = intent.getStringExtra("tagName");
        if (!TextUtils.isEmpty(tagName)) {
            toolbar.setTitle(tagName);
        }
        parentId = intent.getBooleanExtra("firstRank", true) ? 0 : intent.getIntExtra("tagId", 0);
        setResult(RESULT_OK);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_categories);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BookCategoryAdapter(this, categories);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        loadingView = findViewById(R.id.rl_loading);
        loadFailedView = findViewById(R.id.load_failed);
        findViewById(R.id.tv_load_failed).setOnClickListener(this);
        loadCategories();
    }

    private void loadCategories() {
        loadFailedView.setVisibility(View.GONE);
        if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
            loadingView.setVisibility(View.GONE);
            loadFailedView.setVisibility(View.VISIBLE);
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, URLS.GET_BOOK_CATEGORY + "?id=" + parentId, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        loadingView.setVisibility(View.GONE);
                        if (ResponseHeaderParser.hasError(response)) {
                            loadFailedView.setVisibility(View.VISIBLE);
                            return;
                        }
                        List<BookCategory> list = JSON.parseArray(CryptoUtil.decrypt(response.optString("Body")), BookCategory.class);
                        categories.clear();
                        if (list != null) {
                            categories.addAll(list);
                        }
                        adapter.notifyDataSetChanged();
                        if (categories.isEmpty()) {
                            loadFailedView.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logVolleyError(error, URLS.GET_BOOK_CATEGORY);
                loadingView.setVisibility(View.GONE);
                loadFailedView.setVisibility(View.VISIBLE);
            }
        });
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * The books screen loads the category's own sub-categories as its tabs.
     */
    @Override
    public void onCategoryClick(BookCategory category) {
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        Intent intent = new Intent(this, BooksActivity.class);
        intent.putExtra("tagId", category.getId());
        intent.putExtra("tagName", category.getName());
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_load_failed) {
            loadCategories();
        }
    }
}
