/*
 * Named integer status codes kept as public constants: zero means success, and the other values
 * run from three-digit numbers up to six digits.
 */
package com.syviria.dreambook.constant;

public class ErrorCode {
    /** 成功 */
    public static final int CODE_SUCCESS = 0;
	public static final int CODE_INVALID_PARAMETER = 402;
	/** 数据错误 */
    public static final int CODE_DATA_ERROR = 104;

	public static final int CODE_NOT_FOUND_DATA = 404;
    public static final int CODE_SRC_DYNAMIC_ISDELETE = 600002;
    
    public static final int CODE_COLLECTED = 1000;
	public static final int DIY_UPLOAD_ERROR = 10000;
	public static final int DIY_AUDIT = 10001;
}
