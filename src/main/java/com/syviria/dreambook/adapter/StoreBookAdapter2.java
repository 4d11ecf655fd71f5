/*
 * Lays out book store groups as rows of up to three books. Each book shows a cover, a new badge, a
 * category icon, a lock icon, a title and a download state button. Each group becomes one
 * RecyclerView row, whose LineHolder wraps the first three children of the row layout in
 * BookItemHolders; bindLineHolder sizes the row and then fills or hides those slots. Cover and
 * button taps come back to this adapter's onClick, which finds the book through the view's tag and
 * hands the work to the hosting BooksActivity or to ARUtil. Taps less than 800 ms apart are
 * dropped.
 */
package com.syviria.dreambook.adapter;

import android.graphics.Paint;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.bus.ImageLoader;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.model.StoreBookGroup;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.view.widget.TextProgressBar;

import java.util.ArrayList;
import java.util.List;

public class StoreBookAdapter2 extends RecyclerView.Adapter implements View.OnClickListener {


	protected AppCompatActivity activity = null;// 上下文
	protected List<StoreBookGroup> storeBookGroups;
	private LayoutInflater inflater = null;
	/**
	 * The caller's store type picks the open mode for books not yet downloaded (6 gives 8, any
	 * other value gives 16) and is passed on to downloadBook.
	 */
	private int type;
	
	/**
	 * This is read once from MainApplication in the constructor, so later changes to the account
	 * type are not seen.
	 */
	private MXRConstant.ACCOUNT2_TYPE accountType = MXRConstant.ACCOUNT2_TYPE.UN_KNOW;
	
	
	/**
	 * One value is shared by every cover and download button, so a tap on one blocks taps on all
	 * the others for 800 ms.
	 */
	private long lastClickTime = 0;
	/**
	 * Titles are measured at a 13dp text size against maxTitleWidth, which is 95dp. For example,
	 * at density 2 a title wider than 190 px counts as not fitting.
	 */
	private Paint paint;
	private float maxTitleWidth;
	
	/**
	 * Row heights are in pixels from dimension resources: minHeight when every title fits on one
	 * line, and maxHeight otherwise.
	 */
	private int minHeight = 0;
	private int maxHeight = 0;

	public StoreBookAdapter2(AppCompatActivity activity,
			List<StoreBookGroup> storeBookGroups, int type) {

		this.activity = activity;
		this.storeBookGroups = storeBookGroups;
		this.type = type;
		this.accountType = ((MainApplication)activity.getApplicationContext()).getAccountType();
		this.minHeight = (int)activity.getResources().getDimension(R.dimen.bookstore_min_height);
		this.maxHeight = (int)activity.getResources().getDimension(R.dimen.bookstore_max_height);
		this.inflater = LayoutInflater.from(activity);
		this.paint = new Paint();
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13,
				activity.getResources().getDisplayMetrics()));
		this.maxTitleWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 95,
				activity.getResources().getDisplayMetrics());
		
	}


	/**
	 * A plain holder for one book slot inside a row, not a RecyclerView holder; each LineHolder
	 * owns three of them.
	 */
	public static class BookItemHolder {

		public ImageView cover = null;
		private ImageView newIcon = null;
		public ImageView typeIcon;

		/**
		 * 锁标识
		 */
		private View lockIcon = null;

		public TextView title = null;
		public TextProgressBar downloadState = null;
		public View itemView;

		public BookItemHolder(View itemView) {
			this.itemView = itemView;
			this.cover = (ImageView) itemView.findViewById(R.id.iv_book_store_cover);
			this.newIcon = (ImageView) itemView.findViewById(R.id.iv_new_icon);
			this.typeIcon = (ImageView) itemView.findViewById(R.id.iv_book_type);
			this.lockIcon = itemView.findViewById(R.id.iv_lock);
			this.title = (TextView) itemView.findViewById(R.id.tv_book_title);
			this.downloadState = (TextProgressBar) itemView.findViewById(R.id.cp_book_store_download_state);
		}
	}


	public static class LineHolder extends RecyclerView.ViewHolder{
		public ViewGroup lineLayout;
		public List<BookItemHolder> items;

		public LineHolder(View itemView) {
			super(itemView);
			lineLayout = (LinearLayout) itemView.findViewById(R.id.ll_book_line);
			items = new ArrayList<>();
			// There are always three slots, so ll_book_line needs at least three children and a
			// group may hold at most three books.
			for(int i = 0 ; i < 3 ; i ++){
				items.add(new BookItemHolder(lineLayout.getChildAt(i)));
			}
		}
	}

	private void bindBookItem(BookItemHolder holder, StoreBook book) {
		if (holder != null) {
			// The lock state is set first, and it is also written back onto the book through
			// setShowLockIcon.
			updateLockIcon(holder, book);
			// A non-empty cover path loads the image from getBookIconRealPath; an empty one shows
			// the disabled-cover drawable.
			if (!TextUtils.isEmpty(book.getCoverImagePath())) {
				ImageLoader.getInstance().load(book.getBookIconRealPath(), holder.cover);
			} else {
				holder.cover.setImageResource(R.drawable.book_disable_cover);
			}
			if (book.isNew()) {
				holder.newIcon.setVisibility(View.VISIBLE);
			}else {
				holder.newIcon.setVisibility(View.GONE);
			}
			// Maps the load state to the button's state type. -1 and 4 both show as -1, and -2 and
			// 0 to 3 pass through unchanged. Any other value leaves the state from the previous
			// bind.
			switch (book.getLoadState()) {
			case -2:
				holder.downloadState.setStateType(-2);
				break;
			case -1:
			case 4:
				holder.downloadState.setStateType(-1);
				break;
			case 0:
				holder.downloadState.setStateType(0);
				break;
			case 1:
				holder.downloadState.setStateType(1);
				break;
			case 2:
				holder.downloadState.setStateType(2);
				break;
			case 3:
				holder.downloadState.setStateType(3);
				break;
			}
			holder.downloadState.setProgress(book.getDownloadPercent());
			
			// Categories 1 to 5 each get a badge. Any other value clears the background, so a
			// recycled slot loses its old badge.
			switch (book.getBookCategory()) {
			case 1:
				holder.typeIcon.setBackgroundResource(R.drawable.type_color_egg);
				break;
			case 2:
				holder.typeIcon.setBackgroundResource(R.drawable.type_rzk);
				break;
			case 3:
				holder.typeIcon.setBackgroundResource(R.drawable.type_magic_glasses);
				break;
			case 4:
				holder.typeIcon.setBackgroundResource(R.drawable.type_ar_book);
				break;
			case 5:
				holder.typeIcon.setBackgroundResource(R.drawable.type_some_read);
				break;
			default:
				holder.typeIcon.setBackgroundDrawable(null);
				break;
			}
			
			
			holder.title.setText(book.getBookName());

			// Titles that do not fit are left-aligned, and titles that fit are centred.
			if (!fitsOneLine(book.getBookName())) {
				holder.title.setGravity(Gravity.LEFT);
			} else {
				holder.title.setGravity(Gravity.CENTER);
			}
			// The book rides on the tags so onClick can find it. tag_downloaded records load state
			// 3 as downloaded, which onClick uses to read the book instead of opening it in the
			// store.
			holder.downloadState.setTag(book);
			holder.downloadState.setOnClickListener(this);
			holder.downloadState.setEnabled(true);
			holder.cover.setTag(book);
			holder.cover.setTag(R.id.tag_downloaded, book.getLoadState() == 3);
			holder.cover.setOnClickListener(this);
		}
	}

	private void readBook(Book book) {
		ARUtil.getInstance().onBookClick(book, activity);
		// Every row is redrawn after the book is opened.
		StoreBookAdapter2.this.notifyDataSetChanged();
	}

	public LineHolder createLineHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.bookstore_line_item, parent, false);
		return new LineHolder(view);
	}

	public void bindLineHolder(LineHolder holder, int position) {
		List<StoreBook> lines = storeBookGroups.get(position).getStoreBooks();
		ViewGroup.LayoutParams lp = holder.lineLayout.getLayoutParams();
		// One title that does not fit raises the whole row to maxHeight. A null list uses
		// minHeight and shows no books.
		if(lines != null && !allTitlesFitOneLine(lines)){
			lp.height = maxHeight;
		}else{
			lp.height = minHeight;
		}
		holder.lineLayout.setLayoutParams(lp);
		int size = lines != null ? lines.size() : 0;
		for(int i = 0 ; i < size; i ++){
			BookItemHolder itemHolder = holder.items.get(i);
			itemHolder.itemView.setVisibility(View.VISIBLE);
			bindBookItem(itemHolder, lines.get(i));
		}
		// Unused slots become INVISIBLE rather than GONE, so the filled slots keep their places in
		// the row.
		for(int i = size ; i < 3; i ++){
			BookItemHolder itemHolder = holder.items.get(i);
			itemHolder.itemView.setVisibility(View.INVISIBLE);;
		}
		
	}
	@Override
	public int getItemCount() {
		return storeBookGroups.size();
	}
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindLineHolder((LineHolder) holder, position);
	}
	
	@Override
	public void onClick(View v) {
		// For example, a tap at 1000 ms is handled, one at 1500 ms is dropped without moving
		// lastClickTime, and one at 1900 ms is handled.
		if (System.currentTimeMillis() - lastClickTime < 800) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		switch (v.getId()) {
		case R.id.iv_book_store_cover:
			if (v.getTag() != null && v.getTag() instanceof StoreBook) {
				EventTracker.getInstance(activity).trackBookStoreSpecialItemBookCoverClick();
				StoreBook book = (StoreBook) v.getTag();
				if (book != null) {
					// A book that needs a newer app and has a download link shows the update
					// dialog instead of opening.
					if (book.isAppNeedUpdate() && !TextUtils.isEmpty(book.getAppDownloadPath())) {
						((BooksActivity)activity).showUpdateDialog(book.getAppDownloadPath(), null, false);
					} else {
						// Downloaded books are converted with BookConverter and read. Other books
						// open in the store with mode 8 when type is 6, and with mode 16
						// otherwise.
						Boolean isDownloaded = (Boolean) v.getTag(R.id.tag_downloaded);
						if (isDownloaded != null && isDownloaded) {
							readBook(BookConverter.fromStoreBook(book));
						} else {
							if (type == 6) {
								((BooksActivity)activity).openStoreBook(book, 8);
							} else {
								((BooksActivity)activity).openStoreBook(book, 16);
							}
						}
					}
				}
			}
			break;
		case R.id.cp_book_store_download_state:
			// The tag is cast straight to StoreBook, so only buttons bound in bindBookItem should
			// reach this case.
			if (v.getTag() != null) {
				StoreBook tagBook = (StoreBook) v.getTag();
				try {
					if (tagBook != null) {
						if (tagBook.isAppNeedUpdate() && !TextUtils.isEmpty(tagBook.getAppDownloadPath())) {
							((BooksActivity)activity).showUpdateDialog(tagBook.getAppDownloadPath(), null, false);
						} else {
							((BooksActivity)activity).downloadBook(tagBook, type);
						}
					}
				} catch (Exception e) {
					// Any exception from the update or download path is shown as a short toast
					// naming the book.
					Toast.makeText(activity, activity.getString(R.string.book_download_fail, tagBook.getBookName()), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
		
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createLineHolder(parent, viewType);
	}
	
	private void updateLockIcon(BookItemHolder holder, StoreBook book) {
			
			// ECNU accounts always end with the lock hidden: unlock type 3 hides it and breaks,
			// and any other type falls into the UN_KNOW branch, which hides it too. Unknown
			// accounts show the lock only for unlock type 3 books that BookActivationDao does not
			// report as activated. Other account types leave both the icon and the book's flag
			// untouched.
			switch (accountType) {
			case ECNU_ACCOUNT:
			case ECNU_RELATE_ACCOUNT:
				if (book.getUnlockType() == 3) {
					holder.lockIcon.setVisibility(View.GONE);
					book.setShowLockIcon(false);
					break;
				}
				// falls through to the default lock handling
			case UN_KNOW:
				if (book.getUnlockType() == 3) {
					boolean isUnLock = BookActivationDao.getInstance().isBookActivated(activity, book.getGUID());
					if (!isUnLock) {
						holder.lockIcon.setVisibility(View.VISIBLE);
						book.setShowLockIcon(true);
					} else {
						holder.lockIcon.setVisibility(View.GONE);
						book.setShowLockIcon(false);
					}
				} else {
					holder.lockIcon.setVisibility(View.GONE);
					book.setShowLockIcon(false);
				}
				break;
			default:
				break;
			}
		}

	
	

	/**
	 * A width exactly equal to maxTitleWidth still counts as fitting.
	 */
	private boolean fitsOneLine(String title) {
		float width = paint.measureText(title);
		if (width > maxTitleWidth) {
			return false;
		} else {
			return true;
		}
	}
	
	
	/**
	 * This stops at the first title that does not fit, and an empty list returns true.
	 */
	private boolean allTitlesFitOneLine(List<StoreBook> list){
		for(StoreBook book : list){
			if(!fitsOneLine(book.getBookName())){
				return false;
			}
		}
		return true;
	}
	
	



}
