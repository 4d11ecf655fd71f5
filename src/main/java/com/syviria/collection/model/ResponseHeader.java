/*
 * Holds an error code and an error message from a response; unlike the other classes here, it is
 * not an ActiveAndroid table.
 */
package com.syviria.collection.model;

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
