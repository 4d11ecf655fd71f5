package com.syviria.dreambook.model;

import com.alibaba.fastjson.JSONObject;

/**
 * Reply of the IP look-up service, parsed by fastjson: {"code":0,"data":{"ip":…,"country":…,
 * "region":…,"city":…,"isp":…}}. code 0 means the look-up succeeded.
 */
public class IpData {

	private int code;
	private JSONObject data;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	/**
	 * The location fields as the service gave them; null when the reply had none.
	 */
	public JSONObject getMxrData() {
		return data;
	}
}
