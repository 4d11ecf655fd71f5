/*
 * Holds one user's account, profile, location, counters and login flags in plain fields behind
 * getters and setters. The only logic is in setAccountType, which stores the raw int and derives
 * an enum from it, and in toString, which builds a short log line. There is no validation or
 * synchronization, and callers set fields in any order.
 */
package com.syviria.dreambook.model;

import com.syviria.dreambook.constant.MXRConstant.ACCOUNT_TYPE;

public class User {

	private int userID = 0;
	private String Name = null;
	private String fullName = null;
	private String account = null;

	/**
	 * Holds whatever string setPsw receives, unchanged. toString does not include it.
	 */
	private String psw = null;
	/**
	 * Raw account type code. mAccountType holds the enum derived from it, and only setAccountType
	 * keeps the two in step. Both start out agreeing, as 0 and UN_KNOW.
	 */
	private int accountType = 0;
	private int accountSource = 0;
	/**
	 * Gender starts at 1, grade at "" and age at "0-3", so these getters return values rather than
	 * null before any set.
	 */
	private int gender = 1;
	private String grade = "";

	private String ImagePath = null;
	private int HotPointCount = 0;
	private int OnLineCount = 0;
	private int OffLineCount = 0;
	private int sharedCount = 0;
	private int passKid = 0;

	/**
	 * A new user starts as needing upload and not logged in.
	 */
	private boolean isNeedUpload = true;
	private boolean isLogin = false;

	private String schoolID = null;
	private String schoolName = null;
	private String classID = null;
	private String className = null;
	private String provinceID = null;
	private String provinceName = null;

	private String cityID = null;
	private String cityName = null;
	private String areaID = null;
	private String areaName = null;
	private String errorMsg;
	private ACCOUNT_TYPE mAccountType = ACCOUNT_TYPE.UN_KNOW;

	private String age = "0-3";
	/**
	 * These two int flags start at -1, a value different from both 0 and 1.
	 */
	private int isBindPhone = -1;
	private int isperExists = -1;
	/**
	 * Stored separately from HotPointCount. No code here adds one to the other.
	 */
	private int deltaHotPointCount = 0;
	private String mxrCoin = null;
	private String deviceId = null;
	private String bindPhone = null;
	private int userAuthority;
	
	private int userBackCode;
	
	private String serverUrl;
	
	/**
	 * Int login marker that starts at 0, kept separately from the boolean isLogin.
	 */
	private int isRealLogin = 0;
	private String userPressIds;
	
	private boolean isExists=false;
	public String getAccount() {
		return account;
	}

	public int getAccountSource() {
		return accountSource;
	}

	/**
	 * Returns the raw int last passed to setAccountType, not the enum. Use getType for the mapped
	 * value.
	 */
	public int getAccountType() {
		return accountType;
	}

	public String getAge() {
		return age;
	}

	public String getAreaID() {
		return areaID;
	}

	public String getAreaName() {
		return areaName;
	}

	public String getBindPhone() {
		return bindPhone;
	}

	public String getCityID() {
		return cityID;
	}

	public String getCityName() {
		return cityName;
	}

	public String getClassID() {
		return classID;
	}

	public String getClassName() {
		return className;
	}

	public int getDeltaHotPointCount() {
		return deltaHotPointCount;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public String getFullName() {
		return fullName;
	}

	public int getGender() {
		return gender;
	}

	public String getGrade() {
		return grade;
	}

	public int getHotPointCount() {
		return HotPointCount;
	}

	public String getImagePath() {
		return ImagePath;
	}

	public int getIsBindPhone() {
		return isBindPhone;
	}

	public int getIsRealLogin() {
		return isRealLogin;
	}

	public int getIsperExists() {
		return isperExists;
	}

	public String getMxrCoin() {
		return mxrCoin;
	}

	public String getName() {
		return Name;
	}

	public int getOffLineCount() {
		return OffLineCount;
	}

	public int getOnLineCount() {
		return OnLineCount;
	}

	public int getPassKid() {
		return passKid;
	}

	public String getProvinceID() {
		return provinceID;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public String getPsw() {
		return psw;
	}

	public String getSchoolID() {
		return schoolID;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public int getSharedCount() {
		return sharedCount;
	}

	/**
	 * Returns the enum derived in setAccountType. It stays UN_KNOW until setAccountType is called
	 * with 1.
	 */
	public ACCOUNT_TYPE getType() {
		return mAccountType;
	}

	public int getUserAuthority() {
		return userAuthority;
	}

	public int getUserBackCode() {
		return userBackCode;
	}

	public int getUserID() {
		return userID;
	}

	public String getUserPressIds() {
		return userPressIds;
	}

	public boolean isExists() {
		return isExists;
	}

	public boolean isLogin() {
		return isLogin;
	}

	public boolean isNeedUpload() {
		return isNeedUpload;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setAccountSource(int accountSource) {
		this.accountSource = accountSource;
	}

	/**
	 * Stores the raw code and maps it to the enum. Only 1 becomes ECNU_ACCOUNT, and every other
	 * value, including 0 and negatives, becomes UN_KNOW. For example, setAccountType(2) makes
	 * getAccountType return 2 but getType return UN_KNOW.
	 */
	public void setAccountType(int accountType) {
		this.accountType = accountType;
		switch (this.accountType) {
		case 1:
			this.mAccountType = ACCOUNT_TYPE.ECNU_ACCOUNT;
			break;
		default:
			this.mAccountType = ACCOUNT_TYPE.UN_KNOW;
			break;
		}
	}

	public void setAge(String age) {
		this.age = age;
	}

	public void setAreaID(String areaID) {
		this.areaID = areaID;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public void setBindPhone(String bindPhone) {
		this.bindPhone = bindPhone;
	}

	public void setCityID(String cityID) {
		this.cityID = cityID;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public void setClassID(String classID) {
		this.classID = classID;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setDeltaHotPointCount(int deltaHotPointCount) {
		this.deltaHotPointCount = deltaHotPointCount;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setExists(boolean isExists) {
		this.isExists = isExists;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public void setHotPointCount(int hotPointCount) {
		this.HotPointCount = hotPointCount;
	}

	/**
	 * Assigns the capitalized ImagePath field directly, without this.
	 */
	public void setImagePath(String imagePath) {
		ImagePath = imagePath;
	}

	public void setIsBindPhone(int isBindPhone) {
		this.isBindPhone = isBindPhone;
	}

	public void setIsRealLogin(int isRealLogin) {
		this.isRealLogin = isRealLogin;
	}

	public void setIsperExists(int isperExists) {
		this.isperExists = isperExists;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	public void setMxrCoin(String mxrCoin) {
		this.mxrCoin = mxrCoin;
	}

	public void setName(String name) {
		this.Name = name;
	}

	public void setNeedUpload(boolean isNeedUpload) {
		this.isNeedUpload = isNeedUpload;
	}

	public void setOffLineCount(int offLineCount) {
		this.OffLineCount = offLineCount;
	}

	public void setOnLineCount(int onLineCount) {
		this.OnLineCount = onLineCount;
	}

	public void setPassKid(int passKid) {
		this.passKid = passKid;
	}

	public void setProvinceID(String provinceID) {
		this.provinceID = provinceID;
	}

	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}

	public void setPsw(String psw) {
		this.psw = psw;
	}

	public void setSchoolID(String schoolID) {
		this.schoolID = schoolID;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setSharedCount(int sharedCount) {
		this.sharedCount = sharedCount;
	}

	public void setUserAuthority(int userAuthority) {
		this.userAuthority = userAuthority;
	}

	public void setUserBackCode(int userBackCode) {
		this.userBackCode = userBackCode;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public void setUserPressIds(String userPressIds) {
		this.userPressIds = userPressIds;
	}

	/**
	 * Builds a one-line summary of the ID, the name and three counters. Only the ID and
	 * OffLineCount labels end with a colon, so a new user prints as
	 * ID:0|Namenull|HotPointCount0|OnLineCount0|OffLineCount:0.
	 */
	@Override
	public String toString() {

		StringBuffer logBuffer = new StringBuffer();
		logBuffer.append("ID:").append(this.userID).append("|Name").append(this.Name).append("|HotPointCount").append(this.HotPointCount)
				.append("|OnLineCount").append(this.OnLineCount).append("|OffLineCount:").append(this.OffLineCount);

		return logBuffer.toString();
	}
}
