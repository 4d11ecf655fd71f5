package com.syviria.dreambook.model;

/**
 * The order the server opens for a recharge (MXZ_RODER_NUM), parsed by fastjson.
 */
public class OrderInfo {

	private String orderNo;

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}
}
