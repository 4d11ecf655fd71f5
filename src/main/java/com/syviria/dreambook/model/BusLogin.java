/*
 * Carries a user id and a device id together; both are given at construction and can be replaced
 * through the setters.
 */
package com.syviria.dreambook.model;

public class BusLogin {

	private int mUserId;
	private String mDeviceId;

	public BusLogin(int userId, String deviceId) {
		this.mUserId = userId;
		this.mDeviceId = deviceId;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public int getUserId() {
		return mUserId;
	}

	public void setDeviceId(String deviceId) {
		this.mDeviceId = deviceId;
	}

	public void setUserId(int userId) {
		this.mUserId = userId;
	}

}
