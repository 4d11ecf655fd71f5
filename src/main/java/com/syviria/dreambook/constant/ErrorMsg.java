/*
 * Error message strings are read from app resources through AppUtils once, when this class is
 * first initialised, and stay fixed afterwards.
 */
package com.syviria.dreambook.constant;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppUtils;

public class ErrorMsg {
	public static final String MSG_INVALID_PARAMETER = AppUtils.getResources().getString(R.string.wu_xiao_parameter);
	

	public static final String MSG_NOT_FOUND_DATA = AppUtils.getResources().getString(R.string.not_found_resources);
}
