/*
 * Checked exception carrying its own message and a numeric code that is -1 unless given;
 * printStackTrace logs only that message under the tag MXR.
 */
package com.syviria.dreambook.util;

import android.util.Log;

public class MxrException extends Exception {

	private int code = -1;
	private String message = "";
	
	public MxrException(int code, String message) {
		this.code = code;
		this.message = message;
	}
	
	public MxrException(String message) {
		this.message = message;
	}
	
	public int getCode() {
		return code;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void printStackTrace() {
		Log.e("MXR", "" + this.message);
	}
}
