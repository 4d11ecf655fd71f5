/*
 * Reads and writes the deviceId column of the user table, keyed by userID, and checks for the
 * local user row whose userID is 0. Each method opens the shared DatabaseHelper on its own and
 * holds no state between calls.
 */
package com.syviria.dreambook.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class UserDeviceDao {
	private static UserDeviceDao instance = null;
	
	private UserDeviceDao() {
		
	}
	
	/**
	 * Synchronized, so concurrent first calls share one instance.
	 */
	public synchronized static UserDeviceDao getInstance() {
		if (null == instance) {
			instance = new UserDeviceDao();
		}
		
		return instance;
	}
	
	public int updateDeviceId(Context context, String userId, String deviceId) {
		ContentValues values = new ContentValues();
		
		values.put("deviceId", deviceId);
		
		DatabaseHelper helper = DatabaseHelper.getInstance(context);
		
		// Returns the count reported by updateRows, which is 0 when no row has this userID.
		return helper.updateRows(DatabaseHelper.TableName.userTable, values,
				"userID=?", new String[]{userId});
	}
	
	public String getDeviceId(Context context, String userId) {
		Cursor cursor = null;
		String deviceId = null;
		
		try {
			cursor = DatabaseHelper.getInstance(context).queryRows(
					DatabaseHelper.TableName.userTable, new String[]{"deviceId"}, "userID=?", new String[]{userId}, null, null, null);
			
			// Only the first matching row is read; deviceId stays null when no row matches, the
			// query fails or the column holds null.
			if (cursor.moveToFirst()) {
				deviceId = cursor.getString(cursor.getColumnIndex("deviceId"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		
		return deviceId;
	}
	
	/**
	 * 检查数据库中是否有 userID 为 0 的本地用户
	 * @return true 有， false 无
	 */
	public boolean hasLocalUser(Context context) {
		Cursor cursor = null;
		try {
			cursor = DatabaseHelper.getInstance(context).queryRows(
					DatabaseHelper.TableName.userTable, null, "userID=?", new String[]{"0"}, null, null, null);
			
			// Any row with userID 0 counts, whatever its other columns hold.
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return false;
	}
}
