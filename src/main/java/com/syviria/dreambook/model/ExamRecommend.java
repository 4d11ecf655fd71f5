/*
 * Recommended book shown with a question bank, built by parseItem from a JSON object nested under
 * a key the caller names. Only keys present in that nested object are copied, and the others stay
 * null or 0.
 */
package com.syviria.dreambook.model;

import com.syviria.dreambook.util.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**推荐书籍信息*/
public class ExamRecommend implements Serializable {

	private static final long serialVersionUID = -10330003510086189L;
	private String bookDesc;
	private String bookGuid;
	private String bookIconUrl;
	private String bookName;
	private int  bookStar;

	/**
	 * Returns null when the response is null or when the named key is missing or is not a JSON
	 * object. For example, with the key "recommendBook" and {"recommendBook":{"bookName":"A"}},
	 * the result has bookName "A", bookStar 0 and null for the other strings.
	 */
	public static ExamRecommend parseItem(JSONObject response,String bookVo) {
		ExamRecommend param = null;
		if (response == null)
			return param;
		JSONObject json = response.optJSONObject(bookVo);
		if (json == null)
			return param;
		try {
			param = new ExamRecommend();
			if (json.has("bookDesc")) {
				param.setBookDesc(JsonUtils.safeGetString(json, "bookDesc"));
			}
			if (json.has("bookGuid")) {
				param.setBookGuid(JsonUtils.safeGetString(json, "bookGuid"));
			}
			if (json.has("bookIconUrl")) {
				param.setBookIconUrl(JsonUtils.safeGetString(json, "bookIconUrl"));
			}
			if (json.has("bookName")) {
				param.setBookName(JsonUtils.safeGetString(json, "bookName"));
			}
			if (json.has("bookStar")) {
				param.setBookStar(JsonUtils.safeGetInt(json, "bookStar"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return param;
	}

	public String getBookDesc() {
		return bookDesc;
	}

	public String getBookGuid() {
		return bookGuid;
	}

	public String getBookIconUrl() {
		return bookIconUrl;
	}

	public String getBookName() {
		return bookName;
	}

	public int getBookStar() {
		return bookStar;
	}

	public void setBookDesc(String bookDesc) {
		this.bookDesc = bookDesc;
	}

	public void setBookGuid(String bookGuid) {
		this.bookGuid = bookGuid;
	}

	public void setBookIconUrl(String bookIconUrl) {
		this.bookIconUrl = bookIconUrl;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public void setBookStar(int bookStar) {
		this.bookStar = bookStar;
	}


}
