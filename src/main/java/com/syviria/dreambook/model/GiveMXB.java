/*
 * Coin gift record parsed from server JSON. parseList walks a JSON array and calls parseItem for
 * each entry, keeping the results in array order.
 */
package com.syviria.dreambook.model;

import com.syviria.dreambook.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiveMXB implements Serializable{

	private static final long serialVersionUID = -10330003510086189L;
	public String mxbNum; // 赠送的币数
	public int userId; // 用户id
	public String presentCause; //赠送原因

	public static GiveMXB parseItem(JSONObject response) {
		GiveMXB param = null;
		if (response == null)
			return param;
		param = new GiveMXB();
		// The coin count is read from the JSON key "coinNum". userId is never read here, so parsed
		// gifts keep userId 0.
		param.mxbNum = JsonUtils.safeGetString(response, "coinNum");
		param.presentCause = JsonUtils.safeGetString(response, "presentCause");

		return param;
	}

	/**
	 * Returns null, not an empty list, when the array is null or empty. An exception is swallowed
	 * and the list built so far is returned. For example, if element 1 of 3 is not an object,
	 * getJSONObject throws and the list holds only element 0.
	 */
	public static List<GiveMXB> parseList(JSONArray array) {
	    List<GiveMXB> giftList = null;
		try{
			if (array != null && array.length() != 0) {
				giftList = new ArrayList<GiveMXB>();
				for (int i = 0; i < array.length(); ++i) {
					GiveMXB gift = GiveMXB.parseItem(array.getJSONObject(i));
					if (gift != null) {
						giftList.add(gift);
					}
				}
			}
		}catch (Exception e) {
			
		}
		return giftList;
	}
	
}
