/*
 * Mutable bean with no logic: every field has a getter and a setter that store and return the
 * value unchanged. Ints start at 0, Strings at null, and isAuthorized at false until it is set.
 */
package com.syviria.dreambook.model;

/**
 * 用于授权激活的用户账号
 */
public class AuthUser {
	/**
	 * userID and authUserID are separate ids; nothing keeps them in step.
	 */
	private int userID = 0;
	private int authUserID = 0;
	private String name = null;
	private String account = null;
	/**
	 * Held as a plain String and returned as is by getPsw.
	 */
	private String psw = null;
	private int accountType = 0;
	private int gender = 0;
	private String imagePath = null;
	private String serverUrl;
	private boolean isAuthorized = false;	//用于授权用户是否已经被激活

	public String getAccount() {
		return account;
	}

	public int getAccountType() {
		return accountType;
	}

	public int getAuthUserID() {
		return authUserID;
	}

	public int getGender() {
		return gender;
	}

	public String getImagePath() {
		return imagePath;
	}

	public String getName() {
		return name;
	}

	public String getPsw() {
		return psw;
	}

	public String getServerUrl() {
		return serverUrl;
	}
	public int getUserID() {
		return userID;
	}

	public boolean isAuthorized() {
		return isAuthorized;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}

	public void setAuthUserID(int authUserID) {
		this.authUserID = authUserID;
	}

	/**
	 * The only place the flag changes; a new instance always reports that it is not authorized.
	 */
	public void setAuthorized(boolean isAuthorized) {
		this.isAuthorized = isAuthorized;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPsw(String psw) {
		this.psw = psw;
	}

	public void setServerUrl(String url) {
		this.serverUrl = url;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}
}
