/*
 * Converts between the app's book models: BookInfo, Book, StoreBook, PurchaseBook and DIYBook.
 * toBook and asStoreBook pick a converter by runtime type. An instance already of the target type
 * is returned unchanged. A plain BookInfo gets only the shared basic fields copied. Each converter
 * copies a fixed subset of fields, so data not listed is lost and a round trip through another
 * type does not restore everything.
 */
package com.syviria.dreambook.util;

import android.text.TextUtils;

import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.DIYBook;
import com.syviria.dreambook.model.PurchaseBook;
import com.syviria.dreambook.model.StoreBook;

public class BookConverter {

	/**
	 * 将书籍信息转成统一的Book对象
	 */
	public static Book toBook(BookInfo bookInfo) {
		Book book = null;

		// Returns the same instance rather than a copy, so later changes affect the caller's
		// object.
		if (bookInfo instanceof Book) {
			book = (Book) bookInfo;
		} else if (bookInfo instanceof StoreBook) {
			StoreBook storeBook = (StoreBook) bookInfo;
			// A null bookInfo fails every instanceof test and throws a NullPointerException at the
			// first getter in the last branch.
			book = fromStoreBook(storeBook);
		} else if (bookInfo instanceof PurchaseBook) {
			PurchaseBook purchaseBook = (PurchaseBook) bookInfo;
			book = fromPurchaseBook(purchaseBook);
		} else {
			// 只复制基本属性
			book = new Book();
			// Only the fields declared on BookInfo are copied. Load state, download percent and
			// the other Book-only fields keep the defaults of a new Book.
			book.setGUID(bookInfo.getGUID());
			book.setBookName(bookInfo.getBookName());
			book.setBookSize(bookInfo.getBookSize());
			book.setBookType(bookInfo.getBookType());
			book.setCoverImagePath(bookInfo.getCoverImagePath());
			book.setCreateDate(bookInfo.getCreateDate());
			book.setFileListURL(bookInfo.getFileListURL());
			book.setUnlockType(bookInfo.getUnlockType());
			book.setBookCategory(bookInfo.getBookCategory());
			book.setLockedPage(bookInfo.getLockedPage());
			book.setBookPrice(bookInfo.getBookPrice());
			book.setFreeByScan(bookInfo.isFreeByScan());
		}

		return book;
	}

	/**
	 * {@link DIYBook}里的数据放到{@link Book}里
	 */
	public static Book fromDiyBook(DIYBook diyBook) {
		// The DIY cover URL goes into the icon real path only, and the cover image path is left
		// unset.
		Book book = new Book();
		book.setBookName(diyBook.getBookName());
		book.setGUID(diyBook.getBookGUID());
		book.setBookIconRealPath(diyBook.getBookCoverURL());
		// DIY books always get book type "200", whatever the source held.
		book.setBookType("200");
		book.setCreateDate(diyBook.getBookCreateTime());
		book.setFileListURL(diyBook.getBookFileList());
		book.setLoadState(diyBook.getLoadState());
		book.setDownloadPercent(diyBook.getDownloadPercent());
		book.setBookTagList(diyBook.getBookTagList());
		book.setBookListID(diyBook.getBookListID());
		book.setBookAuthor(diyBook.getBookPublisherName());
		// The numeric publisher ID is stored as a string creator ID, and the publisher name
		// becomes the author.
		book.setCreaterUserID(String.valueOf(diyBook.getBookPublisherID()));
		return book;
	}

	/**
	 * {@link PurchaseBook}里的数据放到{@link Book}里
	 */
	public static Book fromPurchaseBook(PurchaseBook purchaseBook) {
		Book book = new Book();
		book.setBookName(purchaseBook.getBookName());
		book.setGUID(purchaseBook.getGUID());
		// The purchase cover path fills both the cover path and the icon real path.
		book.setCoverImagePath(purchaseBook.getCoverImagePath());
		book.setBookIconRealPath(purchaseBook.getCoverImagePath());
		book.setBookType(purchaseBook.getBookType());
		book.setCreateDate(purchaseBook.getCreateDate());
		book.setFileListURL(purchaseBook.getFileListURL());
		book.setLoadState(purchaseBook.getLoadState());
		book.setDownloadPercent(purchaseBook.getDownloadPercent());
		book.setUnlockType(purchaseBook.getUnlockType());
		book.setBookTagList(purchaseBook.getBookTagList());
		book.setBookListID(purchaseBook.getBookListID());
		book.setDescription(purchaseBook.getBookDesc());
		book.setFreeByScan(purchaseBook.isFreeByScan());
		return book;
	}

	/**
	 * 将{@link StoreBook}的数据设置到{@link Book}中
	 */
	public static Book fromStoreBook(StoreBook storeBook) {
		Book book = new Book();
		book.setGUID(storeBook.getGUID());
		book.setBookName(storeBook.getBookName());
		book.setDescription(storeBook.getBookDesc());
		book.setBookMailURL(storeBook.getBookMailUrl());
		book.setBookType(storeBook.getBookType());
		book.setCoverImagePath(storeBook.getCoverImagePath());
		book.setBookIconRealPath(storeBook.getBookIconRealPath());
		book.setCreateDate(storeBook.getCreateDate());
		book.setFileListURL(storeBook.getFileListURL());
		book.setBookTagList(storeBook.getBookTagList());
		book.setBookListID(storeBook.getBookListID());
		book.setUnlockType(storeBook.getUnlockType());
		book.setBookPrice(storeBook.getBookPrice());
		book.setLockedPage(storeBook.getLockedPage());
		book.setBookCategory(storeBook.getBookCategory());
		// The press ID is parsed only when it is non-empty. A non-numeric value throws
		// NumberFormatException out of this method.
		if (StringUtil.isNotEmpty(storeBook.getPressID()))
			book.setBookPublisherID(Integer.parseInt(storeBook.getPressID()));
		book.setQaId(storeBook.getQaId());
		book.setFreeByScan(storeBook.isFreeByScan());
		return book;
	}

	/**
	 * 将{@link Book}的数据转到{@link StoreBook}中
	 */
	public static StoreBook toStoreBook(Book book) {
		StoreBook storeBook = new StoreBook();

		// 设置各属性
		storeBook.setId(book.getID());
		storeBook.setBookId(book.getBookID());
		storeBook.setBookName(book.getBookName());
		// Download and read times are narrowed to int by a cast, so values beyond the int range
		// wrap.
		storeBook.setDownloadTimes((int) book.getDownloadTime());
		storeBook.setBookReadTimes((int) book.getReadTime());
		storeBook.setGUID(book.getGUID());
		storeBook.setCoverImagePath(book.getCoverImagePath());
		storeBook.setBookIconRealPath(book.getBookIconRealPath());
		storeBook.setBookSize(book.getBookSize());
		// The Book's press ID becomes the StoreBook's press field.
		storeBook.setBookPress(book.getPressID());
		storeBook.setBookType(book.getBookType());
		storeBook.setCreateDate(book.getCreateDate());
		storeBook.setAppIsNeedUpdate(book.isNeedUpdate());
		storeBook.setAppDownloadPath(book.getPath());
		storeBook.setBookDesc(book.getDescription());
		storeBook.setFileListURL(book.getFileListURL());
		storeBook.setLoadState(book.getLoadState());
		storeBook.setDownloadPercent(book.getDownloadPercent());
		storeBook.setSerialNum(book.getSerialNum());
		storeBook.setUnlockType(book.getUnlockType());
		storeBook.setStars(book.getStar());
		storeBook.setBookTagList(book.getBookTagList());
		storeBook.setBookListID(book.getBookListID());
		storeBook.setLockedPage(book.getLockedPage());
		storeBook.setFreeByScan(book.isFreeByScan());
		return storeBook;
	}

	/**
	 * 将{@link Book}的数据转到{@link DIYBook}中
	 */
	public static DIYBook toDiyBook(Book book) {
		DIYBook diyBook = new DIYBook();
		diyBook.setBookName(book.getBookName());
		diyBook.setBookGUID(book.getGUID());
		diyBook.setBookPublisherName(book.getBookAuthor());
		diyBook.setBookCoverURL(book.getCoverImagePath());
		diyBook.setBookCreateTime(book.getCreateDate());
		diyBook.setBookFileList((book.getFileListURL()));
		// The size is stored as its decimal string.
		diyBook.setBookSize(String.valueOf(book.getBookSize()));
		diyBook.setLoadState(book.getLoadState());
		diyBook.setDownloadPercent(book.getDownloadPercent());
		// The existence state is always set to 1 for converted books.
		diyBook.setExistence_state(1);
		diyBook.setLoadType(book.getLoadType());
		diyBook.setHasRead(book.hasRead());

		// The tag list is copied only when it is non-empty, so an empty or null list leaves the
		// DIYBook's default in place.
		if (!TextUtils.isEmpty(book.getBookTagList())) {
			diyBook.setBookTagList(book.getBookTagList());
		}

		return diyBook;
	}

	/**
	 * 将BookInfo的子类实例统一为StoreBook，如果为BookInfo则只复制基本属性
	 */
	public static StoreBook asStoreBook(BookInfo bookInfo) {
		StoreBook storeBook;
		if (bookInfo instanceof Book) {
			// A Book is copied into a new StoreBook, while an existing StoreBook is returned as
			// the same instance.
			storeBook = toStoreBook((Book) bookInfo);
		} else if (bookInfo instanceof StoreBook) {
			storeBook = (StoreBook) bookInfo;
		} else {
			// BookInfo
			storeBook = new StoreBook();
			// The fallback copies the same basic field set as toBook's fallback.
			storeBook.setGUID(bookInfo.getGUID());
			storeBook.setBookName(bookInfo.getBookName());
			storeBook.setBookSize(bookInfo.getBookSize());
			storeBook.setBookType(bookInfo.getBookType());
			storeBook.setCoverImagePath(bookInfo.getCoverImagePath());
			storeBook.setCreateDate(bookInfo.getCreateDate());
			storeBook.setFileListURL(bookInfo.getFileListURL());
			storeBook.setUnlockType(bookInfo.getUnlockType());
			storeBook.setBookCategory(bookInfo.getBookCategory());
			storeBook.setLockedPage(bookInfo.getLockedPage());
			storeBook.setBookPrice(bookInfo.getBookPrice());
			storeBook.setFreeByScan(bookInfo.isFreeByScan());
		}

		return storeBook;
	}

	/**
	 * 将{@link Book}的数据转到{@link PurchaseBook}中
	 */
	public static PurchaseBook toPurchaseBook(Book book) {
		PurchaseBook pBook = new PurchaseBook();
		pBook.setBookName(book.getBookName());
		pBook.setGUID(book.getGUID());
		// The cover comes from the icon real path, not from the cover image path.
		pBook.setCoverImagePath(book.getBookIconRealPath());
		pBook.setBookType(book.getBookType());
		pBook.setCreateDate(book.getCreateDate());
		pBook.setFileListURL(book.getFileListURL());
		pBook.setLoadState(book.getLoadState());
		pBook.setDownloadPercent(book.getDownloadPercent());
		pBook.setUnlockType(book.getUnlockType());
		pBook.setFreeByScan(book.isFreeByScan());
		return pBook;
	}
}
