/*
 * Receives an HTTP state from MXRConstant.HTTP_STATE_TYPE through two separate setters.
 */
package com.syviria.dreambook.model;

import com.syviria.dreambook.constant.MXRConstant;

public interface HttpCallbackInterface {
	void setHttpState(MXRConstant.HTTP_STATE_TYPE httpState);
	void setTagHttpState(MXRConstant.HTTP_STATE_TYPE httpState);
}
