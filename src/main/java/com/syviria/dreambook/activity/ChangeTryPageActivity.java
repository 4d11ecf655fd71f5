/*
 * Lets the user pick a new preview page for a book from a grid of page thumbnails, and returns the
 * choice to the caller. onCreate reads the book GUID and the current page index, binds the grid,
 * then loads page markers from the book's config.json. It drops the first marker and builds one
 * thumbnail per remaining marker. pageMarkers and bitmaps share indices, so a grid position maps
 * straight back to its marker. A tap sets the result and finishes the screen after 500 ms.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.PageGridAdapter;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.PageMarker;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BookJsonStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChangeTryPageActivity extends ToolbarActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private GridView gridView;
	private PageGridAdapter adapter;
	/**
	 * Time of the last accepted click, used for the 800 ms filter in onClick.
	 */
	private long lastClickTime = 0;
	 /** 当前的试读页序号*/
	private String pageIndex;
	/**
	 * Index equals grid position once the first marker is removed.
	 */
	private List<PageMarker> pageMarkers = new ArrayList<PageMarker>();
// 初始化需要的基本信息
	private String bookRootPath = null;
	private String bookGuid = "";
	private List<CustomBitmap> bitmaps = null;
	
	private void readIntentExtras() {
		Intent intent = getIntent();
		bookGuid = intent.getStringExtra("BookGUID");
		pageIndex = intent.getStringExtra("PageIndex");
	}

	private void initAdapter() {
		bookRootPath = ARUtil.getInstance().getAppDir(bookGuid);
		bitmaps = new ArrayList<CustomBitmap>();
		loadThumbnails();
		// The adapter receives the current page index string, along with the markers and
		// thumbnails.
		adapter = new PageGridAdapter(this, bitmaps, pageMarkers, pageIndex);
		gridView.setAdapter(adapter);
	}

	/**
	 * 加载图片资源
	 */
	private void loadThumbnails() {
		if (bitmaps == null) {
			bitmaps = new ArrayList<CustomBitmap>();
		}
		// The path is the book's app directory, then the markers folder, then config.json.
		String path = bookRootPath + MXRConstant.MARKERS_NAME + File.separator + "config.json";
		List<PageMarker> markers = BookJsonStore.getInstance().getPageMarkers(path);
		pageMarkers.addAll(markers);
		// Every later index shifts down by one, so grid position 0 shows the second marker in the
		// file.
		pageMarkers.remove(0);// 去掉第一个
		for (int i = 0; i < pageMarkers.size(); i++) {
			// Each thumbnail stores its grid position, its page number as text and the decoded
			// image.
			CustomBitmap bitmap = new CustomBitmap(i, String.valueOf(pageMarkers.get(i).getNum()), 
					ARUtil.getInstance().loadBitmapRgb(pageMarkers.get(i).getURL(bookGuid)));
			bitmaps.add(bitmap);
		}
	}

	private void bindViews() {
		gridView = (GridView) findViewById(R.id.grid_view);
		gridView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Ignores clicks within 800 ms of the last accepted one. Otherwise it only records the
		// time.
		if (System.currentTimeMillis() - lastClickTime < 800) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_try_page_layout);
		readIntentExtras();
		bindViews();
		initAdapter();
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		adapter.setSelectedPosition(position);
		PageMarker marker = pageMarkers.get(position);
		String imageURL = marker.getURL(bookGuid);
		int pageIndex = marker.getNum();
		Intent data = new Intent();
		data.putExtra("imageURL", imageURL);
		data.putExtra("pageIndex", pageIndex);
		// pageNumber is the one-based grid position, not the marker's own page number.
		data.putExtra("pageNumber", position + 1);
		data.putExtra("isAlterPreview", true);
		setResult(RESULT_OK, data);
		// The timer is cancelled inside its own task, so its thread ends after the single run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			//修改试读页事件的延迟
			@Override
			public void run() {
				finish();
				timer.cancel();
			}

		}, 500);
	}
}
