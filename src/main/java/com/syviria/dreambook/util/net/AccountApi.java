/*
 * Sends account requests (login, password recovery, barcode lookup, usage data) through the ARUtil
 * singleton and turns the replies into Book lists, User objects or success flags. Each method
 * encodes its parameters with ARUtil and posts them under a function name. The reply is read from
 * the element named after that function plus "Result". A non-empty reply is then decrypted and
 * parsed as JSON. No method reads or writes instance state, so calls can come in any order, and
 * failures show up as null or false returns rather than exceptions.
 */
package com.syviria.dreambook.util.net;

import android.text.TextUtils;

import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.LoadObject;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.CryptoUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the account service calls. Every reply arrives as a cipher string and is decrypted with
 * CryptoUtil before it is parsed.
 */
public class AccountApi {
	private HttpPost postRequest = null;

	/**
	 * 根据接口名称，调用对应的方法
	 */
	public String invokeService(String funcode,
			String[] params) {
		String result = null;
		// The reply element is the function name plus "Result", so "UserLogin" is read from
		// "UserLoginResult". An empty or null reply is returned as it is, without decrypting, so
		// callers must handle both.
		result = ARUtil.getInstance().postForResult(URLS.OLD_URL,
				funcode, ARUtil.getInstance().encodeStringParams(params),
				funcode + "Result", 1);
		if (!TextUtils.isEmpty(result))
			result = CryptoUtil.decrypt(result);
		return result;
	}

	/**
	 * Differs from invokeService only in the endpoint (URLS.ACTIVATE) and in the last argument
	 * passed to postForResult. The decrypted text is returned unparsed.
	 */
	public String invokeActivateService(String funcode,
			String[] params) {
		String result = null;
		result = ARUtil.getInstance().postForResult(URLS.ACTIVATE,
				funcode, ARUtil.getInstance().encodeStringParams(params),
				funcode + "Result", 2);
		if (!TextUtils.isEmpty(result))
			result = CryptoUtil.decrypt(result);
		return result;
	}

	/**
	 * Takes the same path as invokeService: the same endpoint, the same arguments and the same
	 * decryption.
	 */
	public String invokeOldService(String funcode,
			String[] params) {
		String result = null;
		result = ARUtil.getInstance().postForResult(URLS.OLD_URL,
				funcode, ARUtil.getInstance().encodeStringParams(params),
				funcode + "Result", 1);
		if (!TextUtils.isEmpty(result))
			result = CryptoUtil.decrypt(result);
		return result;
	}

	/**
	 * 根据条码扫描获取书籍
	 */
	public List<Book> scanBook(String barcode) {
		// Stays null unless ResultData holds non-empty text. A valid but empty array gives an
		// empty list, so null and empty mean different things to callers.
		List<Book> bookList = null;

		// Sends the barcode, an empty second field and "android", using postForResultV1 against
		// GET_CATEGORIES_BY_TAG.
		String result = ARUtil.getInstance()
				.postForResultV1(
						URLS.GET_CATEGORIES_BY_TAG,
						"BookScanning",
						ARUtil.getInstance().encodeStringParams(
								new String[] { barcode, "", "android" }),
						"BookScanningResult");

		if (!TextUtils.isEmpty(result)) {
			try {
				result = CryptoUtil.decrypt(result);
				JSONObject jsonRoot = new JSONObject(result);

				if (jsonRoot != null) {
					// getString throws when ResultData is missing, and the catch below then makes
					// the whole result null.
					String bookRoot = jsonRoot.getString("ResultData");
					if (!TextUtils.isEmpty(bookRoot)) {
						bookList = new ArrayList<Book>();

						// ResultData is read as text and parsed a second time into an array.
						JSONArray jsonBook = new JSONArray(bookRoot);

						if (jsonBook != null)
							for (int i = 0; i < jsonBook.length(); i++) {

								JSONObject jsonObj = jsonBook.getJSONObject(i);

								if (jsonObj != null) {
									// Each entry is built as a LoadObject, so callers receive that
									// subtype through the Book list.
									Book book = new LoadObject();

									// BookGUID, BarCode, bookIconURL and BookName are read with
									// getString, so a missing one throws and discards the entire
									// list. The opt fields below fall back to defaults instead.
									book.setGUID(jsonObj.getString("BookGUID"));
									book.setISBN(jsonObj.getString("BarCode"));
									book.setCoverImagePath(jsonObj
											.getString("bookIconURL"));
									book.setBookName(jsonObj
											.getString("BookName"));
									book.setBookSize(jsonObj.optLong(
											"TotalSize", 0));
									book.setPressID(jsonObj.optString("PressID",
											""));
									book.setPressName(jsonObj.optString(
											"PressName", ""));
									book.setBookType(jsonObj.optString(
											"BookType", "0"));
									book.setCreateDate(jsonObj.optString(
											"CreateDate", ""));
									book.setFileListURL(jsonObj
											.optString("bookFileList"));
									book.setSerialNum(jsonObj.optString(
											"BookSeries", ""));
									book.setBookTagList(jsonObj.optString(
											"bookTagList", ""));
									book.setBookListID(jsonObj.optString(
											"bookListID", ""));
									
									//设置扫描免费数据
									if (jsonObj.optInt("isFreeByScan", 0) == 1) {
										// A book that is free by scan gets unlock type 0 and the
										// free flag, and any unlockType in the reply is ignored.
										book.setUnlockType(0);
										book.setFreeByScan(true);
									} else {
										// unlockType is read as text and then parsed. A
										// non-numeric value throws NumberFormatException, which
										// the generic catch turns into a null list.
										book.setUnlockType(Integer
												.parseInt(jsonObj.optString(
														"unlockType",
														String.valueOf(0))));
									}
									
									book.setSerialLock(false);
									book.setLockedPage(jsonObj.optString(
											"bookLockedPage", ""));
									String bookPrice = jsonObj
											.optString("bookPrice");
									// A missing or unparsable price leaves the price unset without
									// failing the scan. For example, "12.5" sets 12.5f and "free"
									// is skipped.
									if (!TextUtils.isEmpty(bookPrice)) {
										try {
											float price = Float
													.parseFloat(bookPrice);
											book.setBookPrice(price);
										} catch (NumberFormatException e) {
										}
									}

									bookList.add(book);
								}

							}
					}
				}
			} catch (JSONException e) {
				// Any failure drops the entries built so far, so callers never get a partly filled
				// list.
				bookList = null;
			} catch (Exception e) {
				bookList = null;
			}
		}

		return bookList;
	}

	/**
	 * 忘记密码
	 */
	public User forgotPassword(String[] params) {
		String result = ARUtil.getInstance().postForResultV1(URLS.OLD_URL,
				"ForgotPassword",
				ARUtil.getInstance().encodeStringParams(params),
				"ForgotPasswordResult");

		// Null when the reply is empty. If HResult parses but ResultMessage is missing, the User
		// created below is still returned holding only the code.
		User user = null;
		if (!TextUtils.isEmpty(result)) {
			try {
				result = CryptoUtil.decrypt(result);
				JSONObject jsonRoot = new JSONObject(result);

				user = new User();
				user.setUserBackCode(jsonRoot.getInt("HResult"));// error code
				user.setErrorMsg(jsonRoot.getString("ResultMessage"));// error message
			} catch (JSONException e) {
			}
		}

		return user;
	}

	/**
	 * 用户登录
	 */
	public User login(String[] params) {
		String result = ARUtil.getInstance().postForResultV1(
				URLS.OLD_URL,
				"UserLogin",
				ARUtil.getInstance().encodeStringParams(
						params), "UserLoginResult");
		User user = null;
		if (!TextUtils.isEmpty(result)) {
			try {
				result = CryptoUtil.decrypt(result);
				JSONObject jsonRoot = new JSONObject(result);

				// The User is created before the profile is read. A reply with an error code and
				// no ResultData therefore still returns a User with the code and message, because
				// getJSONArray throws into the catch.
				user = new User();

				user.setUserBackCode(jsonRoot.getInt("HResult"));// error code
				user.setErrorMsg(jsonRoot.getString("ResultMessage"));// error message

				JSONArray jsonArray = jsonRoot.getJSONArray("ResultData");
				// Only the first ResultData entry is used. An empty array throws, and every
				// profile field stays unset.
				user.setUserID(jsonArray.getJSONObject(0).getInt("userID"));// userID
				user.setAccountType(jsonArray.getJSONObject(0).getInt("userType"));
				user.setName(jsonArray.getJSONObject(0).getString("userNickName"));// userName
				user.setImagePath(jsonArray.getJSONObject(0).getString("userIcon"));// userIcon
				// userSex goes through parseIntOrZero: "1" gives 1, while "" or "M" give 0.
				user.setGender(parseIntOrZero(jsonArray.getJSONObject(0).getString("userSex")));// userSex
				user.setProvinceID(jsonArray.getJSONObject(0).getString("userProvince"));// userProvince
				user.setCityID(jsonArray.getJSONObject(0).getString("userCity"));// userCity
				user.setAreaID(jsonArray.getJSONObject(0).getString("userArea"));// userArea
				user.setSchoolID(jsonArray.getJSONObject(0).getString("userSchool"));// userSchool
				user.setClassID(jsonArray.getJSONObject(0).getString("userClass"));// userClass
				user.setFullName(jsonArray.getJSONObject(0).getString("userFullName"));// userFullName
				user.setAge(jsonArray.getJSONObject(0).getString("userAgeRange"));// userAgeRange
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return user;
	}

	/**
	 * 数据收集
	 */
	public boolean submitData(String params, String values, String timeparams,
			String timevalues) {
		boolean isSuccess = false;
		// When all four arguments are the two-character text of a pair of double quotes there is
		// nothing to send, so the method returns false without a request.
		if ("\"\"".equals(params) && "\"\"".equals(values)
				&& "\"\"".equals(timeparams) && "\"\"".equals(timevalues))
			return isSuccess;
		// Unlike the other calls in this class, the values are encoded with encodeRawParams.
		String result = ARUtil.getInstance().postForResultV1(
				URLS.OLD_URL,
				"DataCollection",
				ARUtil.getInstance().encodeRawParams(
						new String[] { params, values, timeparams,
								timevalues }), "DataCollectionResult");
		if (!TextUtils.isEmpty(result)) {
			try {
				result = CryptoUtil.decrypt(result);
				JSONObject jsonRoot = new JSONObject(result);
				// A missing HResult defaults to "1", which fails. A leading minus fails
				// isDigitsOnly, so in practice only "0" passes. An empty value passes isDigitsOnly
				// but throws in parseInt, which also gives false.
				String strHResult = jsonRoot.optString("HResult", "1");
				if (TextUtils.isDigitsOnly(strHResult)
						&& Integer.parseInt(strHResult) <= 0)
					isSuccess = true;
			} catch (JSONException e) {
			} catch (NumberFormatException e) {
			}
		}
		return isSuccess;
	}

	/**
	 * Returns 0 for non-digit text and for digit strings too large for an int; for example,
	 * "99999999999" throws and the exception is swallowed.
	 */
	private int parseIntOrZero(String input) {
		int result = 0;
		if (TextUtils.isDigitsOnly(input)) {
			try {
				result = Integer.parseInt(input);
			} catch (NumberFormatException e) {
			}
		}
		return result;
	}
}
