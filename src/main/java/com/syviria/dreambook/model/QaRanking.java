/*
 * Represents one ranking row tied to a qaId and a userId, with accuracy, user name and logo, and
 * create and update times, and builds such rows from JSON. parseList takes the array found under a
 * key given by the caller and turns each element into a row through parseItem, dropping any
 * element that yields null.
 */
package com.syviria.dreambook.model;

import com.syviria.dreambook.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QaRanking implements Serializable{
			
	private static final long serialVersionUID = -10330003510086189L;
	private int accuracy;
	private String createTime;
	private int id;
	private int isDelete;
	private int qaId;
	private String updateTime;
	private int userId;
	private String userLogo;
	private String userName;
	
	
	public int getAccuracy() {
		return accuracy;
	}
	public String getCreateTime() {
		return createTime;
	}
	public int getId() {
		return id;
	}
	public int getIsDelete() {
		return isDelete;
	}
	public int getQaId() {
		return qaId;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public int getUserId() {
		return userId;
	}
	public String getUserLogo() {
		return userLogo;
	}
	public String getUserName() {
		return userName;
	}
	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setIsDelete(int isDelete) {
		this.isDelete = isDelete;
	}
	public void setQaId(int qaId) {
		this.qaId = qaId;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public void setUserLogo(String userLogo) {
		this.userLogo = userLogo;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	
	
	public static QaRanking parseItem(JSONObject json) {
		if (json == null) {
			return null;
		}
		QaRanking model = new QaRanking();

			// Each value is read through JsonUtils. If a read throws, the exception is printed and
			// the model is still returned with the fields set before the failure, so callers get a
			// partial object rather than null.
			try {
				
				model.setAccuracy(JsonUtils.safeGetInt(json, "accuracy"));
				model.setCreateTime(JsonUtils.safeGetString(json, "createTime"));
				model.setId(JsonUtils.safeGetInt(json, "id"));
				model.setIsDelete(JsonUtils.safeGetInt(json, "isDelete"));
				model.setQaId(JsonUtils.safeGetInt(json, "qaId"));
				model.setUpdateTime(JsonUtils.safeGetString(json, "updateTime"));
				model.setUserId(JsonUtils.safeGetInt(json, "userId"));
				model.setUserLogo(JsonUtils.safeGetString(json, "userLogo"));
				model.setUserName(JsonUtils.safeGetString(json, "userName"));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return model;
		
	}
	
	public static List<QaRanking> parseList(JSONObject json,String qaUserList){
		
		if(json == null){
			return null;
		}
		
		// The array key is a parameter, so the same parser serves any list field name.
		JSONArray jsonArray = json.optJSONArray(qaUserList);
		
		// Null is returned both for a null object and for a key that is missing or not an array,
		// while an array with no elements gives an empty list, so callers must tell these cases
		// apart.
		if(jsonArray == null){
			return null;
		}
		
		List<QaRanking> list = new ArrayList<QaRanking>();
		for(int i = 0;i < jsonArray.length();i++){
			
			// optJSONObject yields null for an element that is not an object, and parseItem then
			// returns null, which the check below skips. The list can therefore be shorter than
			// the array: three elements, one of them a number, give two rows.
			QaRanking qaRanking = QaRanking.parseItem(jsonArray.optJSONObject(i));
			if(qaRanking != null){
				list.add(qaRanking);
			}
		}
		
		return list;
		
	}	
}
