/*
 * A mutable event object whose sender sets only the fields it needs. Every boolean starts false,
 * every int 0, and the other fields null, so a receiver reads any flag the sender left untouched
 * as false or 0. It carries success and login state, an operation type, a coin type, a string,
 * several refresh flags and an Intent.
 */
package com.syviria.dreambook.model;

import android.content.Intent;

/**
 * otto更新数据传递
 */
public class MyOttoEvent {
	private boolean isSuccess;
	private int operateType;
	private String updateOther;
	private boolean isRefreshInnerLetterRedDot;
	/**
	 * Two fields are declared on one line. Each still has its own getter and setter below.
	 */
	private boolean isRefreshInnerNoticeRedDot,isLogin;
	private int getCoinType;
	/**
	 * These three flags are also independent, and a receiver can see any mix of them set.
	 */
	private boolean isRefreshTab,isRefreshRedDot,isStartGetInfo;
	private Intent mIntent;
	
	/**
	 * The doubled "getGet" comes from the field being named getCoinType, so look for this exact
	 * name when searching.
	 */
	public int getGetCoinType() {
		return getCoinType;
	}
	public int getOperateType() {
		return operateType;
	}
	public String getUpdateOther() {
		return updateOther;
	}
	public Intent getmIntent() {
		return mIntent;
	}
	public boolean isLogin() {
		return isLogin;
	}
	public boolean isRefreshInnerLetterRedDot() {
		return isRefreshInnerLetterRedDot;
	}
	public boolean isRefreshInnerNoticeRedDot() {
		return isRefreshInnerNoticeRedDot;
	}
	public boolean isRefreshRedDot() {
		return isRefreshRedDot;
	}
	public boolean isRefreshTab() {
		return isRefreshTab;
	}
	public boolean isStartGetInfo() {
		return isStartGetInfo;
	}
	public boolean isSuccess() {
		return isSuccess;
	}
	public void setGetCoinType(int getCoinType) {
		this.getCoinType = getCoinType;
	}
	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}
	public void setOperateType(int operateType) {
		this.operateType = operateType;
	}
	public void setRefreshInnerLetterRedDot(boolean isRefreshInnerLetterRedDot) {
		this.isRefreshInnerLetterRedDot = isRefreshInnerLetterRedDot;
	}
	public void setRefreshInnerNoticeRedDot(boolean isRefreshInnerNoticeRedDot) {
		this.isRefreshInnerNoticeRedDot = isRefreshInnerNoticeRedDot;
	}
	public void setRefreshRedDot(boolean isRefreshRedDot) {
		this.isRefreshRedDot = isRefreshRedDot;
	}
	public void setRefreshTab(boolean isRefreshTab) {
		this.isRefreshTab = isRefreshTab;
	}
	public void setStartGetInfo(boolean isStartGetInfo) {
		this.isStartGetInfo = isStartGetInfo;
	}
	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}
	public void setUpdateOther(String updateOther) {
		this.updateOther = updateOther;
	}
	/**
	 * The Intent is stored by reference, so a receiver sees any changes the sender makes to it
	 * later.
	 */
	public void setmIntent(Intent mIntent) {
		this.mIntent = mIntent;
	}
	
}
