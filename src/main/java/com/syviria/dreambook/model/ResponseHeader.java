/*
 * Holds the error code and message of a response; the fields start with capitals and default to 0
 * and null.
 */
package com.syviria.dreambook.model;

public class ResponseHeader {
    private int ErrCode;
    private String ErrMsg;

    public int getErrCode() {
        return ErrCode;
    }

    public String getErrMsg() {
        return ErrMsg;
    }

    public void setErrCode(int errCode) {
        ErrCode = errCode;
    }

    public void setErrMsg(String errMsg) {
        ErrMsg = errMsg;
    }
}
