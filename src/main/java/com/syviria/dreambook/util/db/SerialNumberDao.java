/*
 * Records unlock serial numbers in serialUnlockTable. isSerialAbsent reports whether a serial has
 * a row, and saveSerial inserts one without checking for an existing row itself.
 */
package com.syviria.dreambook.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

public class SerialNumberDao {

	private static SerialNumberDao instance = null;
	
	private SerialNumberDao() {
		
	}
	public static SerialNumberDao getInstance(){
		if (null == instance) {
			instance = new SerialNumberDao();
		}
		
		return instance;
	}
	
	/**
	 * 判断该序列号是否不存在.
	 * @param context
	 * @param serial
	 * @return true 表示序列号为空或不存在；false 表示序列号已存在
	 */
	public boolean isSerialAbsent(Context context, String serial) {
		//序列号为空时视为不存在
		if (TextUtils.isEmpty(serial)) {
			return true;
		}
		Cursor cursor = DatabaseHelper.getInstance(context)
				.queryRows(DatabaseHelper.TableName.serialUnlockTable,
						null, "serialNum=?",
						new String[] { serial}, null, null,
						null);
		try {
			// Any row with the serial means it is present.
			if (cursor.getCount() > 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		
		// Reached only when reading the cursor throws, and the serial is then treated as absent.
		return true;
	}
	
	public void saveSerial(Context context, String serial) {
		ContentValues values = new ContentValues();
		values.put("serialNum", serial);
		
		DatabaseHelper.getInstance(context).insertRow(DatabaseHelper.TableName.serialUnlockTable, values);
		
	}
	
}
