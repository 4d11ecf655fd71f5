package com.syviria.dreambook.util;

/**
 * String checks.
 */
public class StringUtil {

	/**
	 * True for null, "" and blank text.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * Book types read with the camera (online): "1" hand-drawn, "4" colour egg, "103" card
	 * encyclopedia, "106" curriculum schedule. Also true for a type not known yet (empty), so that
	 * a recommended book's full detail is fetched before its download.
	 */
	public static boolean isOnlineBook(String bookType) {
		return isEmpty(bookType) || "1".equals(bookType) || "4".equals(bookType) || "103".equals(bookType) || "106".equals(bookType);
	}

	/**
	 * Book types that have a reader of their own: the online types plus "5" (flash cards) and
	 * "200" (DIY books). Like isOnlineBook, also true for a type not known yet (empty).
	 */
	public static boolean isSupportedType(String bookType) {
		return isOnlineBook(bookType) || "5".equals(bookType) || "200".equals(bookType);
	}

	/**
	 * A guid is non-empty and made of letters, digits and hyphens only.
	 */
	public static boolean isValidGuid(String guid) {
		return isNotEmpty(guid) && guid.matches("[0-9A-Za-z-]+");
	}
}
