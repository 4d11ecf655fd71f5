package com.syviria.dreambook.util;

/**
 * Tells whether a zip entry name read as UTF-8 came out right.
 */
public class NameCharsetUtil {

	/**
	 * True when the name holds Chinese (CJK) characters and no replacement character, i.e. it was
	 * really stored in UTF-8. Plain ASCII names give false, as they read the same in any charset.
	 */
	public static boolean isSpecifiedCharset(String name) {
		if (name == null || name.indexOf('\uFFFD') >= 0) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			Character.UnicodeBlock block = Character.UnicodeBlock.of(name.charAt(i));
			if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
					|| block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
					|| block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
				return true;
			}
		}
		return false;
	}
}
