/*
 * Plain record of one purchase: a device ID, a user ID, a GUID and the number of coins used. The
 * coin count is held as a double, so fractional amounts are kept.
 */
package com.syviria.dreambook.model;

public class PurchaseHistory {

	private String deviceId;
	private String userId;
	private double usedCoinNum;
	private String guid;
	
	public String getDeviceId() {
		return deviceId;
	}
	public String getGuid() {
		return guid;
	}
	public double getUsedCoinNum() {
		return usedCoinNum;
	}
	public String getUserId() {
		return userId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
	public void setUsedCoinNum(double usedCoinNum) {
		this.usedCoinNum = usedCoinNum;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
}
