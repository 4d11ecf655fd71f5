/*
 * Abstract base for one way of unlocking a book. It holds the payment and activation-code flags,
 * the activation and activity settings, normal and discount prices with their currency types, end
 * and system time strings, and a remaining balance. Instances are filled either through the long
 * constructor or through parseJson, and each subclass supplies unlock, which acts on a BookInfo
 * from a FragmentActivity. The remaining-balance fields are set only by their own setters.
 */
package com.syviria.dreambook.model;

import android.support.v4.app.FragmentActivity;

import com.syviria.dreammoments.util.JsonHelper;

import org.json.JSONObject;

public abstract class PurchaseMode {

	private boolean mPayMoney;// 是否付钱


	private boolean mPayActivationCode;// 是否使用激活码模式

	private int mActivationType;// 激活码模式，类型

	private int mActivityID;// 激活码模式，对应活动ID

	private int mActivityType;// 激活码模式 对应活动类型

	/**
	 * 正常价格的币种类型
	 */
	private int mNormalPriceType;
	
	/**
	 * 正常价格
	 */
	private int mNormalPrice;

	/**
	 * 折扣价格的币种类型
	 */
	private int mDiscountPriceType;
	
	/**
	 * 折扣价格
	 */
	private int mDiscountPrice;

	private String mEndTime;
	private String mSysTime;
	
	/**
	 * 剩余金额类型
	 */
	private int mRemainMoneyType;
	/**
	 * 剩余金额
	 */
	private float mRemainMoneyPrice;
	

	

	/**
	 * Leaves every field at its Java default (false, 0 or null) until parseJson or the setters
	 * fill it.
	 */
	public PurchaseMode() {
	
   }
	
	

	/**
	 * Assigns each argument to its field one to one; the remaining-balance type and amount are not
	 * parameters and stay at 0.
	 */
	public PurchaseMode(boolean payMoney, boolean payActivationCode,int activationType,int activityID,int activityType,int normalPriceType,int normalPrice,
			int discountPriceType,int discountPrice,String endTime,String sysTime) {
		
		mPayMoney=payMoney;// 是否付钱


		 mPayActivationCode=payActivationCode;// 是否使用激活码模式

		mActivationType=activationType;// 激活码模式，类型

		mActivityID=activityID;// 激活码模式，对应活动ID

		 mActivityType=activityType;// 激活码模式 对应活动类型

	
		 mNormalPriceType=normalPriceType;
				
		 mNormalPrice=normalPrice;//正常价格

		 mDiscountPriceType=discountPriceType;

		 mDiscountPrice=discountPrice;//折扣价格

		 mEndTime=endTime;
		 mSysTime=sysTime;

	}

	public int getActivationType() {
		return mActivationType;
	}

	public int getActivityID() {
		return mActivityID;
	}

	public int getActivityType() {
		return mActivityType;
	}

	public int getDiscountPrice() {
		return mDiscountPrice;
	}

	public int getDiscountPriceType() {
		return mDiscountPriceType;
	}

	public String getEndTime() {
		return mEndTime;
	}

	public int getNormalPrice() {
		return mNormalPrice;
	}

	public int getNormalPriceType() {
		return mNormalPriceType;
	}

	public boolean isPayActivationCode() {
		return mPayActivationCode;
	}

	public boolean isPayMoney() {
		return mPayMoney;
	}

	public void setActivationType(int activationType) {
		mActivationType = activationType;
	}

	public void setActivityID(int activityID) {
		mActivityID = activityID;
	}

	public void setActivityType(int activityType) {
		mActivityType = activityType;
	}

	public void setDiscountPrice(int discountPrice) {
		mDiscountPrice = discountPrice;
	}

	public void setDiscountPriceType(int discountPriceType) {
		mDiscountPriceType = discountPriceType;
	}

	public void setEndTime(String endTime) {
		mEndTime = endTime;
	}

	public void setNormalPrice(int normalPrice) {
		mNormalPrice = normalPrice;
	}

	public void setNormalPriceType(int normalPriceType) {
		mNormalPriceType = normalPriceType;
	}

	public void setPayActivationCode(boolean payActivationCode) {
		mPayActivationCode = payActivationCode;
	}

	public void setPayMoney(boolean payMoney) {
		mPayMoney = payMoney;
	}

	/**
	 * Each subclass implements this; isBestCostPerformance is passed through from the caller, and
	 * its meaning is left to the subclass.
	 */
	public abstract void unlock(BookInfo bookInfo, FragmentActivity context, boolean isBestCostPerformance) ;

	public String getSysTime() {
		return mSysTime;
	}

	public void setSysTime(String sysTime) {
		mSysTime = sysTime;
	}
	
	
	public float getRemainMoneyPrice() {
		return mRemainMoneyPrice;
	}


	/**
	 * 剩余金额类型
	 * @return
	 */
	public int getRemainMoneyType() {
		return mRemainMoneyType;
	}



	public void setRemainMoneyPrice(float remainMoneyPrice) {
		mRemainMoneyPrice = remainMoneyPrice;
	}

	public void setRemainMoneyType(int remainMoneyType) {
		mRemainMoneyType = remainMoneyType;
	}
	
	
	
	
	/**
	 * 解析接口数据
	 * 
	 * @param json
	 *            数据源JSON对象
	 */
	public void parseJson(JSONObject json) {
		// When a key is absent or not a number, the integer fields fall back to -1 and the two
		// flags to false, so -1 is kept apart from a real 0. For example, an object without
		// "discountPrice" leaves getDiscountPrice() at -1.
		setPayMoney(json.optBoolean("payMoney", false));
		setPayActivationCode(json.optBoolean("payActivationCode", false));
		setActivationType(json.optInt("activationType", -1));
		setActivityID(json.optInt("activityId", -1));
		setActivityType(json.optInt("activityType", -1));
		setNormalPriceType(json.optInt("normalPriceType", -1));
		setNormalPrice(json.optInt("normalPrice", -1));
		setDiscountPriceType(json.optInt("discountPriceType", -1));
		setDiscountPrice(json.optInt("discountPrice", -1));
		
	
		// The time strings are read through JsonHelper.getString instead of optString, and the
		// remaining balance is not read from the JSON at all.
		setEndTime(JsonHelper.getString(json, "endTime"));
		setSysTime(JsonHelper.getString(json, "sysTime"));

	}

	
}
