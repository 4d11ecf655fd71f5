/*
 * Keeps one JSON record per book in the "BOOKS" shared preferences, keyed by book GUID, and
 * rebuilds ResBookInfo objects from it, filling their metadata from the database Book row.
 * buildBookJson makes a record and saveBookJson stores it. syncFileStates merges a fresh record
 * with the stored one so each file's download state carries over, and updateFileState sets that
 * state for named files. The preview readers map each "preViewPages" number to the fileList entry
 * with the same "index". isFileOutdated compares a file against the config JSON that saveFileInfo
 * writes at AppUtil's config path for that ResFile; most methods print JSON and IO errors and
 * return a default.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.PreviewRes;
import com.syviria.dreambook.model.ResBookInfo;
import com.syviria.dreambook.model.ResFile;
import com.syviria.dreambook.util.db.DatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图书信息保存帮助类
 */
public class BookInfoStore {

	/**
	 * Maps the stored read type: 1 gives OFFLINE, 2 gives ONLINE, and any other value or a null
	 * book gives UN_KOWN.
	 */
	public MXRConstant.NORMAL_BOOK_READ_TYPE getBookReadType(Book book){
		MXRConstant.NORMAL_BOOK_READ_TYPE type= MXRConstant.NORMAL_BOOK_READ_TYPE.UN_KOWN;
		if(book!=null) {
			int bookReadType = book.getBookReadType();
			switch (bookReadType){
				case 1:
					return MXRConstant.NORMAL_BOOK_READ_TYPE.OFFLINE;
				case 2:
					return MXRConstant.NORMAL_BOOK_READ_TYPE.ONLINE;
				default:
					return MXRConstant.NORMAL_BOOK_READ_TYPE.UN_KOWN;

			}
		}
		return type;
	}

    /**
     * 从sp中读取Book信息
     * @param bookGuid key
     * @param bWithResFile 是否包含文件列表
     */
	public ResBookInfo loadBookInfo(Context context, String bookGuid, boolean bWithResFile) {
		// A missing key yields "", which skips the parse and returns null.
		String json = context.getSharedPreferences("BOOKS", Context.MODE_MULTI_PROCESS).getString(bookGuid, "");
        // The database row may be absent; the result then has no metadata and only the file list,
        // if one was requested.
        Book book=DatabaseHelper.getInstance(context).findBookByGuid(bookGuid);
        ResBookInfo bookInfo = null;
		if (!TextUtils.isEmpty(json)) {
			try {
                JSONObject jsonObject = new JSONObject(json);
                bookInfo = new ResBookInfo();
                if(book!=null) {
                    String guid = book.getGUID();
                    String ISBN = book.getISBN();
                    String bookName = book.getBookName();
                    String bookImage = book.getCoverImagePath();
                    String bookDescription = book.getDescription();
                    String bookSeries = book.getSeries();
                    String bookUrl = book.getBookMailURL();
                    String bookType = book.getBookType();
                    String createDate = book.getCreateDate();
                    String bookPublishID = String.valueOf(book.getBookPublisherID());
                    long totalSize = book.getBookSize();
                    // Only the preview flag comes from the JSON record; every other field here
                    // comes from the database row.
                    boolean isPreviewBook = jsonObject.optBoolean("isPreviewBook");
                    int bookReadType = book.getBookReadType();

                    String lockedPage = book.getLockedPage();
                    int unlockType = book.getUnlockType();
                    double price = book.getBookPrice();

					String bookTagList = book.getBookTagList();
					String bookListID = book.getBookListID();
                    bookInfo.setBookGuid(guid);//设置图书的唯一标示
                    bookInfo.setBarCode(ISBN);
                    bookInfo.setBookName(bookName);
                    bookInfo.setBookIconUrl(bookImage);
                    bookInfo.setBookDesc(bookDescription);
                    bookInfo.setBookSeries(bookSeries);
                    bookInfo.setBookMailUrl(bookUrl);
                    bookInfo.setBookType(bookType);
                    bookInfo.setCreateTime(createDate);
                    bookInfo.setPublishID(bookPublishID);
                    bookInfo.setTotalSize(totalSize);
                    bookInfo.setPreviewBook(isPreviewBook);//isPreviewBook表示图书是预览版还是完整版
                    bookInfo.setBookReadType(bookReadType);
                    bookInfo.setLockedPage(lockedPage);//锁定页
                    bookInfo.setUnlockType(unlockType);
                    bookInfo.setBookListID(bookListID);
					bookInfo.setBookTagList(bookTagList);
                    bookInfo.setBookPrice(price);
                }

				ArrayList<ResFile> fileList = new ArrayList<ResFile>();
                // Read even when bWithResFile is false, so a record without "fileList" throws and
                // the partly filled bookInfo from above is still returned.
                JSONArray jsonObjArr = jsonObject.getJSONArray("fileList");
				// When false, setResFileList is never called and the result keeps whatever list
				// ResBookInfo starts with.
				if (bWithResFile) {
					for (int i = 0; i < jsonObjArr.length(); i++) {
                        JSONObject jsonObj = jsonObjArr.getJSONObject(i);
                        String fileName = jsonObj.optString("fileName");

						// Entries without a fileName are dropped, so the list can be shorter than
						// the stored array.
						if (!TextUtils.isEmpty(fileName)) {
							// The url is the file name unchanged, since the prefix is empty.
							String url = "" + fileName;
							String md5 = jsonObj.optString("fileMD5");
							long size = jsonObj.optLong("fileSize");
                            int fileType = jsonObj.optInt("fileType");
							// A record built by buildBookJson has no fileState, so this reads 0
							// until a state has been stored.
							int fileState = jsonObj.optInt("fileState");

							String fileId = jsonObj.optString("fileId");
							String version = jsonObj.optString("version");
							String publisher = jsonObj.optString("publisher");

							ResFile resFile = new ResFile();
                            resFile.setFileName(fileName);
                            resFile.setUrl(url);
							resFile.setMd5(md5);
							resFile.setSize(size);
                            resFile.setFileType(fileType);
							resFile.setFileState(fileState);

							resFile.setFileId(fileId);
							resFile.setVersion(version);
							resFile.setPublisher(publisher);

							//通用资源若本地配置已是最新，则状态设为已下载
							if (ResFile.PUBLISHER_COMMON.equals(resFile.getPublisher()) || (ResFile.FILE_TYPE_COMMON== resFile.getFileType())) {
								// Common resources whose config file on disk already matches this
								// fileId and MD5 are reported as state 1, whatever state the
								// record holds; other files keep the stored state.
								boolean isOutdated = isFileOutdated(resFile);
								if (!isOutdated) {//说明是最新
									resFile.setFileState(1);
								}
							}

							fileList.add(resFile);
						}
					}
					bookInfo.setResFileList(fileList);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bookInfo;
	}


	/**
	 * 1、根据传入的资源文件，读取本地资源文件，比较fileId、md5, 是否更新
	 * 2、如果当前没有找到本地资源文件或者需要更新当前资源文件则返回true；否则，返回false
	 */
	private boolean isFileOutdated(ResFile resFile){
		FileInputStream in = null;
        // saveFileInfo writes to the path from this same call, so its output is what gets
        // compared here.
        String filePath = AppUtil.getInstance().getConfigJsonPath(resFile);
        // Returns false only when the config file exists, parses, and has the same non-null fileId
        // and MD5; every other outcome counts as outdated.
        try {
			in = new FileInputStream(filePath);
			// Reads the whole file in 1024-byte chunks, so files of any size are fully buffered
			// before parsing.
			byte[] buf = new byte[1024];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int len;
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			// Decoded with the default charset, the same one saveFileInfo uses when encoding.
			String resJson = new String(bos.toByteArray());

			ResFile local = null;
			try {
				// A parse failure leaves local null, which falls through to true below.
				local = JSON.parseObject(resJson, ResFile.class);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// Both fields must match: stored fileId "a" with MD5 "x" against a file with "a" and
			// "y" returns true.
			if (local != null && local.getFileId() != null && local.getMd5() != null
					&& local.getFileId().equals(resFile.getFileId()) && local.getMd5().equals(resFile.getMd5())) {
				return false;
			}
		} catch (FileNotFoundException e) {
			// No config file yet means the resource has never been recorded, so it is treated as
			// needing download.
			e.printStackTrace();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		} finally {
			if(null != in){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

    /**
     * 将图书信息转换为json字符串，包括文件列表
     * @param isPreviewBook 表示图书是预览版还是完整版
     * @return json字符串，失败返回null
     */
	public String buildBookJson(ResBookInfo bookInf, boolean isPreviewBook) {
        // Returns null when any put fails, so callers must check before passing the result to
        // saveBookJson.
        JSONObject jsonBook = new JSONObject();
		boolean result = true;
		try {
			// Full versions omit both keys, so isPreviewBook reads them back as false and
			// isNeedActivate finds no value and gives 0, meaning false.
			if(isPreviewBook) {//isPreviewBook表示图书是预览版还是完整版
                jsonBook.put("isPreviewBook", true);
                jsonBook.put("isNeedActivate", false);
			}
            jsonBook.put("fileUrl", bookInf.getFileUrl());
            jsonBook.put("bookGuid", bookInf.getBookGuid());
            // The bar code is always stored empty; loadBookInfo takes the ISBN from the database
            // row instead.
            jsonBook.put("barCode", "");
            jsonBook.put("bookName", bookInf.getBookName());
			if(isPreviewBook){
                // This key holds a number, -1 for preview and 0 for full, rather than the book's
                // icon address.
                jsonBook.put("bookIconUrl", -1);
			}else{
                jsonBook.put("bookIconUrl", 0);
			}
            jsonBook.put("bookDesc", bookInf.getBookDesc());
            jsonBook.put("ageGroup", bookInf.getAgeGroup());
            jsonBook.put("bookSeries", bookInf.getBookSeries());
            jsonBook.put("bookMailUrl", bookInf.getBookMailUrl());
            jsonBook.put("bookType", bookInf.getBookType());
            jsonBook.put("createTime", bookInf.getCreateTime());
            jsonBook.put("publishID", bookInf.getPublishID());
            jsonBook.put("totalSize", bookInf.getTotalSize());

			List<ResFile> reslist = bookInf.getResFileList();
			JSONArray jsonArrayFile = new JSONArray();
			for (int i = 0; i < reslist.size(); i++) {
				JSONObject obj = new JSONObject();
				ResFile resFile = reslist.get(i);

				// The stored index is the file's list position; the preview readers and
				// getPreviewFileSize match "preViewPages" numbers against it.
				obj.put("index", i);
				obj.put("fileName", resFile.getFileName());
				obj.put("fileMD5", resFile.getMd5());
				// fileState is not written, so readers using optInt see 0 for every file until
				// updateFileState or syncFileStates sets it.
				obj.put("fileSize", resFile.getSize());
				// fileId, version and publisher are not written either, so code reading a record
				// built here gets "" for them.
				obj.put("fileType", resFile.getFileType());
				jsonArrayFile.put(obj);
			}
            jsonBook.put("fileList", jsonArrayFile);
		} catch (JSONException e) {
			e.printStackTrace();
			result = false;
		}
		return result ? jsonBook.toString() : null;
	}
    /**
     * 删除图书信息
     */
    public void removeBookInfo(Context context, String key) {
        // commit writes synchronously, so the key is gone once this returns.
        SharedPreferences sp = context.getSharedPreferences("BOOKS", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.commit();
    }
    /**
     * 保存图书信息
     */
	public void saveBookJson(Context context, String key, String json) {

		// commit is synchronous and replaces any earlier record under the same key.
		SharedPreferences sp = context.getSharedPreferences("BOOKS", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, json);
        editor.commit();
        // Logs the full record at debug level.
        Logger.logDebug(json);
    }

	/**
	 * 将资源文件信息写入本地配置文件
	 */
	public void saveFileInfo(ResFile resFile) {
		// Uses the same path that isFileOutdated reads, so writing here is what later lets a
		// common resource count as up to date.
		String filePath = AppUtil.getInstance().getConfigJsonPath(resFile);
		// fastjson serializes the ResFile bean's properties, which isFileOutdated parses back into
		// a ResFile.
		String resJson = JSON.toJSONString(resFile);
		FileOutputStream out = null;
		try {
			// Creates missing parent directories first so the stream can open.
			FileUtils.createFileAndParents(filePath);
			out = new FileOutputStream(filePath);
			// Errors are only printed; a failed write leaves the config missing or partial, and
			// isFileOutdated then reports the file as outdated.
			out.write(resJson.getBytes());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != out) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 更新文件状态
	 * @param bookInfo 需要更新状态的文件所在的图书信息
	 * @param fileState 文件下载状态
	 */
	public boolean updateFileState(Context context, ResBookInfo bookInfo, int fileState) {
		// Sets the given state on every stored entry whose fileName equals the name of any file in
		// bookInfo's list; other entries keep their state.
		String bookGuid = bookInfo.getBookGuid();
		List<ResFile> list = bookInfo.getResFileList();

        SharedPreferences sp = context.getSharedPreferences("BOOKS", Context.MODE_MULTI_PROCESS);
        String json = sp.getString(bookGuid, "");
		// No stored record means nothing to update, and false is returned.
		if (!TextUtils.isEmpty(json)) {
			try {
                JSONObject jsonObj = new JSONObject(json);
                JSONArray fileList = jsonObj.getJSONArray("fileList");
				for (int i = 0; i < fileList.length(); i++) {
					JSONObject jsonFile = fileList.getJSONObject(i);
					String fileName = jsonFile.optString("fileName");
					for (int j = 0; j < list.size(); j++) {
						// Names are compared exactly, including any path part; a list entry with a
						// null name never matches.
						if(fileName.equals(list.get(j).getFileName())){
							jsonFile.put("fileState", fileState);
						}
					}
				}
                SharedPreferences.Editor editor = sp.edit();
                // 在"BOOKS" xml文件下按一本书存一个json结构的数据
				editor.putString(bookGuid, jsonObj.toString());
                // The whole record is rewritten, so later readers of this GUID see the new states.
                editor.commit();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

    /**
     * 缓存最新的Book信息
     */
	public boolean syncFileStates(Context context, String oldJson, String newJson, String bookGuid) {
		// Decides each file's state in the new record from the old one, then stores the new record
		// under bookGuid; an unparsable old or new record throws before saving, so nothing is
		// written and false is returned.
		boolean success = false;
		try {
            JSONObject newJsonObject = new JSONObject(newJson);
            JSONObject oldJsonObject = new JSONObject(oldJson);
			boolean isNewFile = true;//判断文件是否不在旧的文件列表中
			boolean isOutDated = false;//判断资源文件是否需要更新，默认不需要

            JSONArray newJsonArray = newJsonObject.getJSONArray("fileList");
            JSONArray oldJsonArray = oldJsonObject.getJSONArray("fileList");
			// Example: old has a.zip with MD5 m1 and state 1; new a.zip with m1 keeps state 1, new
			// b.zip not in old gets 0, and a non-common a.zip with m2 gets 0.
			for (int i = 0; i < newJsonArray.length(); i++) {
                JSONObject newObj = newJsonArray.getJSONObject(i);

				// Only the first old entry with the same name is used, because of the break below.
				for (int j = 0; j < oldJsonArray.length(); j++) {
                    JSONObject oldObj = oldJsonArray.getJSONObject(j);
                    String newFileName = newObj.optString("fileName");
                    String oldFileName = oldObj.optString("fileName");

					if(newFileName.equals(oldFileName)){//找到同名文件
						String newmd5 = newObj.optString("fileMD5");
						String oldmd5 = oldObj.optString("fileMD5");
						if (!newmd5.equals(oldmd5)) {
							String fileId = newObj.optString("fileId");
							String version = newObj.optString("version");
							String publisher = newObj.optString("publisher");
                            int fileType = newObj.optInt("fileType");

							ResFile resFile = new ResFile();
							resFile.setFileName(newFileName);
							resFile.setMd5(newmd5);

							resFile.setFileId(fileId);
							resFile.setVersion(version);
							resFile.setPublisher(publisher);
							resFile.setFileType(fileType);

							// A common resource with a changed MD5 keeps its old state only when
							// its config on disk already matches the new fileId and MD5; otherwise
							// it is reset to 0.
							if(ResFile.PUBLISHER_COMMON.equals(resFile.getPublisher()) || (ResFile.FILE_TYPE_COMMON== resFile.getFileType())){//公共资源文件为准
								boolean outdated = isFileOutdated(resFile);
								if(outdated){//需要更新
                                    isOutDated = true;
								}else{
									newObj.put("fileState", oldObj.optInt("fileState"));
								}
							}else{
                                isOutDated = true;
							}
						} else  {
							newObj.put("fileState", oldObj.optInt("fileState"));
						}
						isNewFile = false;
						break;
					}
				}
				// New files and outdated files are reset to 0 so they will be downloaded again.
				if (isNewFile || isOutDated) {
					newObj.put("fileState", 0);
				}
                // Both flags are reset for the next entry so one file's result never leaks into
                // another.
                isOutDated = false;
                isNewFile = true;
			}
            // Saved even if no state changed, so the new record always replaces the old one.
            saveBookJson(context, bookGuid, newJsonObject.toString());
			success = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}

    /**
     * 判断文件是否存在Book信息中
     */
	public boolean hasBookZip(String bookGuid, String fileName) {
		// Uses the application context and loads the file list, so it returns false when no record
		// exists.
		ResBookInfo book = loadBookInfo(MainApplication.getInstance(), bookGuid, true);
		if (book != null) {
			List<ResFile> fileLst = book.getResFileList();
			Iterator<ResFile> fileItr = fileLst.iterator();
			while(fileItr.hasNext()){
				ResFile resFile = fileItr.next();
				// Directory parts are removed so only the bare name is compared.
				String bareFileName = FileUtils.getFileNameFromPath(resFile.getFileName()); // 剥去文件路径保留纯文件名
				// Checks for the name plus ".zip": "page3" matches a stored "res/page3.zip".
				if (bareFileName.equals(fileName + ".zip")) {//判断Zip文件是否存在
					return true;
				}
			}
		}
		return false;
	}

    /**
     * 读取图书信息
     */
    public String getBookJson(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences("BOOKS", Context.MODE_MULTI_PROCESS);
        // Returns "" when no record exists for the key.
        return sp.getString(key, "");
    }

	/**
	 * 验证保存的图书信息是否合法
	 */
	public boolean isStoredBookValid(Context context, String key) {
		boolean isValid = false;
		SharedPreferences sp = context.getSharedPreferences("BOOKS", Context.MODE_MULTI_PROCESS);
		// An absent key returns false without calling the parser.
		if(sp.contains(key)){
            String json = sp.getString(key, "");
			isValid = MarkerParser.getInstance().isValidJson(json);
		}
		return isValid;
	}

    /**
     * 获取图书的所有文件和文件尺寸
     */
	public HashMap<String, Long> getFileSizes(Context context, String key) {
		String fileName;
        long size;
		// Maps each named file to its stored size; a missing size becomes 0, and a repeated name
		// keeps the last size.
		HashMap<String, Long> flistMap = new HashMap<String, Long>();
		SharedPreferences sp = context.getSharedPreferences("BOOKS", Context.MODE_MULTI_PROCESS);
        // A missing record gives "", which fails to parse and leaves the map empty.
        String json = sp.getString(key, "");
		try {
			JSONObject bookObj = new JSONObject(json);
            JSONArray jsonObjArr = bookObj.getJSONArray("fileList");
			for (int i = 0; i < jsonObjArr.length(); i++) {
                JSONObject jsonObj = jsonObjArr.getJSONObject(i);
				fileName = jsonObj.optString("fileName");
				if (!TextUtils.isEmpty(fileName)) {
					fileName = "" + fileName;
					size = jsonObj.optLong("fileSize");
					flistMap.put(fileName, size);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return flistMap;
	}

	/**
	 * 读取Book信息及所有预览页对应的资源（预览图、资源文件、others文件）
	 */
	public ResBookInfo getBookInfoWithPreviewRes(Context context, String bookGuid) {
		// Builds the same metadata as loadBookInfo except the price, then gathers the files of
		// every preview page.
		ResBookInfo bookInfo = null;
		String json = context.getSharedPreferences("BOOKS", Context.MODE_MULTI_PROCESS).getString(bookGuid, "");
		Book book = DatabaseHelper.getInstance(context).findBookByGuid(bookGuid);
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				bookInfo = new ResBookInfo();
				if (book != null) {
					String guid = book.getGUID();
					String ISBN = book.getISBN();
					String bookName = book.getBookName();
					String bookImage = book.getCoverImagePath();
					String bookDescription = book.getDescription();
					String bookSeries = book.getSeries();
					String bookUrl = book.getBookMailURL();
					String bookType = book.getBookType();
					String createDate = book.getCreateDate();
					String bookPublishID = String.valueOf(book.getBookPublisherID());
					long totalSize = book.getBookSize();
					boolean isPreviewBook = jsonObject.optBoolean("isPreviewBook");
					int bookReadType = book.getBookReadType();

					String lockedPage = book.getLockedPage();
					int unlockType = book.getUnlockType();

					String bookTagList = book.getBookTagList();
					String bookListID = book.getBookListID();
					bookInfo.setBookGuid(guid);
					bookInfo.setBarCode(ISBN);
					bookInfo.setBookName(bookName);
					bookInfo.setBookIconUrl(bookImage);
					bookInfo.setBookDesc(bookDescription);
					bookInfo.setBookSeries(bookSeries);
					bookInfo.setBookMailUrl(bookUrl);
					bookInfo.setBookType(bookType);
					bookInfo.setCreateTime(createDate);
					bookInfo.setPublishID(bookPublishID);
					bookInfo.setTotalSize(totalSize);
					bookInfo.setPreviewBook(isPreviewBook);
					bookInfo.setBookReadType(bookReadType);
					bookInfo.setLockedPage(lockedPage);
					bookInfo.setUnlockType(unlockType);
					bookInfo.setBookListID(bookListID);
					bookInfo.setBookTagList(bookTagList);
				}

				// optJSONArray gives null when there are no preview pages, which leaves all three
				// lists empty.
				JSONArray jsonArrPage = jsonObject.optJSONArray("preViewPages");
				// A record without "fileList" throws here, and the result is returned without
				// preview resources.
				JSONArray jsonArrFile = jsonObject.getJSONArray("fileList");
				List<String> previewImgs = new ArrayList<String>();
				List<String> resources = new ArrayList<String>();
				String othersUrl = null;
				// For each preview page, the first file whose index equals that page number is
				// taken.
				for (int i = 0; jsonArrPage != null && i < jsonArrPage.length(); i++) {
					int page = jsonArrPage.optInt(i);
					for (int j = 0; j < jsonArrFile.length(); j++) {
						JSONObject jsonObj = jsonArrFile.getJSONObject(j);
						// A file with no index reads as 0 and so matches preview page 0.
						int index = jsonObj.optInt("index");
						if (index != -1 && index == page) {
							String fileName = jsonObj.optString("fileName");
							String url = "" + fileName;
							if (StringUtil.isNotEmpty(fileName)) {
								// Sorted by substring, with the image check first: "p1.jpg" is a
								// preview image, "others_1.zip" becomes othersUrl, and "p1.zip" is
								// a resource; a later others file replaces an earlier one.
								if (fileName.contains(".jpg") || fileName.contains(".JPG") || fileName.contains(".png")
										|| fileName.contains(".PNG")) {//预览图
									previewImgs.add(url);
								} else if (fileName.contains("others")) {
									othersUrl = url;
								} else {
									resources.add(url);
								}
							}
							// Stops at the first match even when its name is empty and nothing was
							// added.
							break;
						}
					}
				}
				PreviewRes previewRes = new PreviewRes();
				previewRes.setPreviewImgs(previewImgs);
				previewRes.setResources(resources);
				previewRes.setOthersURL(othersUrl);
				bookInfo.setPreviewRes(previewRes);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bookInfo;
	}

	/**
	 * 读取预览版Book信息：第一个预览页为预览图，第二个为others文件，第三个为资源文件
	 */
	public ResBookInfo getPreviewBookInfo(Context context, String bookGuid) {
		// Unlike getBookInfoWithPreviewRes, this takes the files by position: with pages [4,7,9],
		// file index 4 is the image, 7 is the others file and 9 the resource.
		String json = context.getSharedPreferences("BOOKS", Context.MODE_MULTI_PROCESS).getString(bookGuid, "");
		Book book = DatabaseHelper.getInstance(context).findBookByGuid(bookGuid);
		ResBookInfo bookInfo = null;
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				bookInfo = new ResBookInfo();
				if (book != null) {
					String guid = book.getGUID();
					String ISBN = book.getISBN();
					String bookName = book.getBookName();
					String bookImage = book.getCoverImagePath();
					String bookDescription = book.getDescription();
					String bookSeries = book.getSeries();
					String bookUrl = book.getBookMailURL();
					String bookType = book.getBookType();
					String createDate = book.getCreateDate();
					String bookPublishID = String.valueOf(book.getBookPublisherID());
					long totalSize = book.getBookSize();
					boolean isPreviewBook = jsonObject.optBoolean("isPreviewBook");
					int bookReadType = book.getBookReadType();

					String lockedPage = book.getLockedPage();
					int unlockType = book.getUnlockType();

					String bookTagList = book.getBookTagList();
					String bookListID = book.getBookListID();
					bookInfo.setBookGuid(guid);
					bookInfo.setBarCode(ISBN);
					bookInfo.setBookName(bookName);
					bookInfo.setBookIconUrl(bookImage);
					bookInfo.setBookDesc(bookDescription);
					bookInfo.setBookSeries(bookSeries);
					bookInfo.setBookMailUrl(bookUrl);
					bookInfo.setBookType(bookType);
					bookInfo.setCreateTime(createDate);
					bookInfo.setPublishID(bookPublishID);
					bookInfo.setTotalSize(totalSize);
					bookInfo.setPreviewBook(isPreviewBook);
					bookInfo.setBookReadType(bookReadType);
					bookInfo.setLockedPage(lockedPage);
					bookInfo.setUnlockType(unlockType);
					bookInfo.setBookListID(bookListID);
					bookInfo.setBookTagList(bookTagList);
				}

				JSONArray jsonArrPage = jsonObject.optJSONArray("preViewPages");
				PreviewRes previewRes = null;
				// When the record has no preview pages, previewRes stays null, not an empty
				// object.
				if (jsonArrPage != null) {
					int length = jsonArrPage.length();
					JSONArray jsonArrFile = jsonObject.getJSONArray("fileList");

					List<String> previewImgs = new ArrayList<String>();
					// Each position is read only when the page list is long enough; shorter lists
					// leave the later parts empty or null.
					if (length > 0) {
						int page = jsonArrPage.optInt(0);
						for (int i = 0; i < jsonArrFile.length(); i++) {
							JSONObject jsonObj = jsonArrFile.getJSONObject(i);
							int index = jsonObj.optInt("index");
							if (index != -1 && index == page) {
								// A matching entry without a name adds "" to the list.
								previewImgs.add("" + jsonObj.optString("fileName"));
								break;
							}
						}
					}

					String othersUrl = null;
					if (length > 1) {
						int page = jsonArrPage.optInt(1);
						for (int i = 0; i < jsonArrFile.length(); i++) {
							JSONObject jsonObj = jsonArrFile.getJSONObject(i);
							int index = jsonObj.optInt("index");
							if (index != -1 && index == page) {
								othersUrl = "" + jsonObj.optString("fileName");
								break;
							}
						}
					}

					List<String> resources = new ArrayList<String>();
					if (length > 2) {
						int page = jsonArrPage.optInt(2);
						for (int i = 0; i < jsonArrFile.length(); i++) {
							JSONObject jsonObj = jsonArrFile.getJSONObject(i);
							int index = jsonObj.optInt("index");
							if (index != -1 && index == page) {
								resources.add("" + jsonObj.optString("fileName"));
								break;
							}
						}
					}

					previewRes = new PreviewRes();
					previewRes.setPreviewImgs(previewImgs);
					previewRes.setResources(resources);
					previewRes.setOthersURL(othersUrl);
				}
				bookInfo.setPreviewRes(previewRes);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bookInfo;
	}

    /**
     * 获取LockedPage下的页码
     */
	public String getLockedPage(Context context, String key) {
		// Null when there is no record or it fails to parse; "" when the record lacks
		// "lockedPage", which buildBookJson never writes.
		String result = null;

        String json = context.getSharedPreferences("BOOKS", Context.MODE_MULTI_PROCESS)
				.getString(key, "");
		if (!TextUtils.isEmpty(json)) {
			try {
                JSONObject bookObj = new JSONObject(json);
                result = bookObj.optString("lockedPage", "");//锁定页
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 获取图书发行ID
	 * @param bookGuid 图书GUID
	 */
	public String getPublishId(Context context, String bookGuid) {
		// Defaults to "0" for a missing record, a parse failure or a missing key; optString turns
		// a stored number into its text.
		String id = "0";
		String json = getBookJson(context, bookGuid);
		if (!TextUtils.isEmpty(json)) {
			try {
                JSONObject jsonObj = new JSONObject(json);
                id = jsonObj.optString("publishID", "0");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return id;
	}

    /**
     * 判断是否需要激活（默认需要）
     * @param bookGuid 图书GUID
     */
    public boolean isNeedActivate(Context context, String bookGuid) {
        // True when no record exists or it fails to parse.
        boolean result = true;

        String json = context.getSharedPreferences("BOOKS", Context.MODE_MULTI_PROCESS)
                .getString(bookGuid, "");
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObj = new JSONObject(json);
                // A missing key reads as 0 and gives false, so records from buildBookJson never
                // report needing activation.
                result = (0 != jsonObj.optInt("isNeedActivate", 0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 判断是否是预览版
     * @param bookGuid 图书GUID
     */
	public boolean isPreviewBook(Context context, String bookGuid) {
		// optBoolean gives false for a missing key, so full-version records report false.
		boolean result = false;

        String json = context.getSharedPreferences("BOOKS", Context.MODE_MULTI_PROCESS)
				.getString(bookGuid, "");
		if (!TextUtils.isEmpty(json)) {
			try {
                JSONObject jsonObj = new JSONObject(json);
                result = jsonObj.optBoolean("isPreviewBook");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

    /**
     * 获取预览版的图书大小
     * @param bookGuid 图书GUID
     */
	public long getPreviewFileSize(Context context, String bookGuid) { // 此处获取的不是当前激活图书的totalSize属性，而是各预览页文件大小之和
		// Sums, in an int, the fileSize of the first file matching each preview page: pages [2,5]
		// with sizes 100 and 250 give 350.
		int bookSize = 0;

        String json = context.getSharedPreferences("BOOKS", Context.MODE_MULTI_PROCESS)
				.getString(bookGuid, "");
		if (!TextUtils.isEmpty(json)) {
			try {
                List<Integer> pageList = null;
                JSONObject jsonBook = new JSONObject(json);
                // A record without "preViewPages" throws here and the result stays 0.
                JSONArray jsonArrPage = jsonBook.getJSONArray("preViewPages");
				for (int i = 0; i < jsonArrPage.length(); i++) {
                    // Non-numeric entries read as -1 and are skipped.
                    int page = jsonArrPage.optInt(i, -1);
					if(page != -1){
						if (pageList == null) {
							pageList = new ArrayList<Integer>();
						}
						pageList.add(page);
					}
				}
				// No valid preview page leaves pageList null, and 0 is returned.
				if (pageList != null) {
                    JSONArray jsonArrFile = jsonBook.getJSONArray("fileList");
					for (int page: pageList) {
						for(int j = 0; j < jsonArrFile.length(); j++){
                            JSONObject jsonObj = jsonArrFile.getJSONObject(j);
                            // A file with no index reads as 0 and so counts for preview page 0.
                            int index = jsonObj.optInt("index");
							if(index == page){
								bookSize = (int) (bookSize + jsonObj.optLong("fileSize"));
								break;
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bookSize;
	}

}
