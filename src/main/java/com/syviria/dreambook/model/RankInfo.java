package com.syviria.dreambook.model;

/**
 * 榜单
 */
public class RankInfo {
	/**
	 * Plain holder with no checks: unset ints read 0 and unset strings null.
	 */
	private int userId;
	private int userLevel;
	private String userName;
	private String iconUrl;
	/**
	 * Kept as a string exactly as given; nothing here parses it as a number, so any format is the
	 * caller's.
	 */
	private String finishRate;
	private int rankNum;
	/**
	 * @return userId
	 */
	public int getUserId() {
		return userId;
	}
	/**
	 * @param userId 要设置的 userId
	 */
	public void setUserId(int userId) {
		this.userId = userId;
	}
	/**
	 * @return userLevel
	 */
	public int getUserLevel() {
		return userLevel;
	}
	/**
	 * @param userLevel 要设置的 userLevel
	 */
	public void setUserLevel(int userLevel) {
		this.userLevel = userLevel;
	}
	/**
	 * @return userName
	 */
	public String getUserName() {
		return userName;
	}
	/**
	 * @param userName 要设置的 userName
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}
	/**
	 * @return iconUrl
	 */
	public String getIconUrl() {
		return iconUrl;
	}
	/**
	 * @param iconUrl 要设置的 iconUrl
	 */
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	/**
	 * @return finishRate
	 */
	public String getFinishRate() {
		return finishRate;
	}
	/**
	 * @param finishRate 要设置的 finishRate
	 */
	public void setFinishRate(String finishRate) {
		this.finishRate = finishRate;
	}
	/**
	 * @return rankNum
	 */
	public int getRankNum() {
		return rankNum;
	}
	/**
	 * @param rankNum 要设置的 rankNum
	 */
	public void setRankNum(int rankNum) {
		this.rankNum = rankNum;
	}
	
}
