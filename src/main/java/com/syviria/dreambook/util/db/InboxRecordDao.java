/*
 * Tracks read and delete flags for inbox items in the InboxRecord table, with type 0 for letters,
 * 1 for replies and 2 for notices. insertMessages adds unseen items as unread, undeleted rows,
 * while getReadState, countUnread and updateRecord query or change those flags. Each query also
 * matches rows whose userID is -1, so such rows count for every user. getInstance(context) must
 * run first to bind the static DatabaseHelper; contexts passed on later calls are ignored.
 */
package com.syviria.dreambook.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syviria.dreambook.model.Letter;
import com.syviria.dreambook.model.Notice;
import com.syviria.dreambook.model.Reply;

import java.util.List;

public class InboxRecordDao {

	private static InboxRecordDao instance = null;
	private static DatabaseHelper dbHelper = null;
	private InboxRecordDao() {
		
	}
	public static InboxRecordDao getInstance(Context context){
		if (null == instance) {
			instance = new InboxRecordDao();
		}
		if (null == dbHelper) {
			dbHelper = DatabaseHelper.getInstance(context);
		}
		return instance;
	}
	/**
	 * 获取对应消息的读取状态
	 * @param userId
	 * @param msgId
	 * @param msgType
	 * @return -1已经删除;0未读;1已读
	 */
	public int getReadState(int userId, String msgId, int msgType, String msgQueryTime){
		int result = 0;
		// The database handles are closed in finally, after the cursor.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		SQLiteDatabase writeDb = dbHelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		try {
			// Letters also match on latestTime, so a letter whose latest time changed finds no row
			// and reads as unread.
			if (msgType == 0) {
				cursor = db.rawQuery("select msgID ,hasDelete ,hasRead from InboxRecord where (userID = ? or userID = -1) AND " +
						"msgID = ? AND msgType = ? AND latestTime = ?", new String[]{String.valueOf(userId), msgId, String.valueOf(msgType), msgQueryTime});

			} else {
				cursor = db.rawQuery("select msgID ,hasDelete ,hasRead from InboxRecord where (userID = ? or userID = -1) AND " +
						"msgID = ? AND msgType = ?", new String[]{String.valueOf(userId), msgId, String.valueOf(msgType)});
			}
			// Only the first matching row is checked, and deletion wins over read: hasDelete=1
			// gives -1 even when hasRead=1.
			if (cursor.getCount() > 0) {
				cursor.moveToNext();
				int hasDelete = cursor.getInt(cursor.getColumnIndex("hasDelete"));
				int hasRead = cursor.getInt(cursor.getColumnIndex("hasRead"));
				if (hasDelete == 1) {
					result = -1;
				} else if (hasRead == 0){
					result = 0;
				} else {
					result = 1;
				}
			} else {
				result = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 0;
		}finally{
			if (null != cursor) {
				cursor.close();
			}
			db.close();
			writeDb.close();
		}
		return result;
	}

	/**
	 * 未读消息数。
	 * @param userId
	 * @param msgType
	 * @return
	 */
	public int countUnread(int userId, int msgType){

		int nResult = 0;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {

			// A msgType of -1 counts unread rows of every type.
			if (msgType == -1) {
				cursor = db.rawQuery("select  msgID from InboxRecord where (userID = ? or userID=-1) AND hasDelete = 0 AND hasRead = 0", new String[]{String.valueOf(userId)});

			} else {
				cursor = db.rawQuery("select  msgID from InboxRecord where (userID = ? or userID=-1) AND msgType = ? AND hasDelete = 0  AND hasRead = 0",
						new String[]{String.valueOf(userId), String.valueOf(msgType)});
			}
			// The result is the row count, so a user row and a matching userID -1 row are counted
			// separately.
			nResult = cursor.getCount();

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (null != cursor) {
				cursor.close();
			}
		}

		return nResult;
	}
	
	/**
	 * msgId 不为空,则更新某个消息的状态;为空，则更新一类消息的状态.
	 * @param msgId
	 * @param userId
	 * @param msgType
	 * @param delete  -1,不更改否则改相应的状态
	 * @param read  同delete一样
	 */
	public  void updateRecord(String msgId, int userId, 
			int msgType, int delete, int read) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// Passing -1 leaves that flag out of the update, so updateRecord("", 5, 2, -1, 1) marks
		// every notice for user 5 and for userID -1 as read without touching hasDelete.
		if (delete != -1) {
			cv.put("hasDelete", delete);
		}
		if (read != -1) {
			cv.put("hasRead", read);
		}
		//msgid不为空则更新对应的消息
		if (!msgId.equals("")) {
			db.update(DatabaseHelper.TableName.inboxRecordTable, cv, "msgID = ? AND (userID = ? or userID = -1) AND msgType = ?", 
					new String [] {String.valueOf(msgId), String.valueOf(userId), String.valueOf(msgType)});
		} else {//msgid为空则更新一类消息
			db.update(DatabaseHelper.TableName.inboxRecordTable, cv, "(userID = ? or userID = -1) AND msgType = ?", 
					new String [] {String.valueOf(userId), String.valueOf(msgType)});
		}
		
	}
	/**
	 * 将消息记录插入表 InboxRecord 中，已存在的记录不重复插入
	 * 
	 * @param items
	 * @param type
	 *            1 reply, 0 msg， 2 notice
	 * 
	 */
	public void insertMessages(List<?> items, int type, int userId) {

		Cursor cursor = null;
		SQLiteDatabase dbWriter = dbHelper.getWritableDatabase();
		SQLiteDatabase dbReader = dbHelper.getReadableDatabase();
		ContentValues values = new ContentValues();

		// Items must be of the class that matches type, or the cast throws and the remaining items
		// are skipped.
		try {
			switch (type) {
			case 0:
				for (int i = 0; i < items.size(); i++) {

					Letter m = (Letter) items.get(i);
					//只记录发送者ID为0的信
					if (m.getmSenderId() == 0) {
						// Each lookup closes the previous cursor before it opens the next.
						if (null != cursor) {
							cursor.close();
						}
						cursor = dbReader.rawQuery("select  msgID from InboxRecord where msgID = ? AND (userID = ? or userID  =  -1) AND msgType  =  ? AND latestTime = ?",
								new String[] {String.valueOf(m.getmMessageListID()), String.valueOf(userId), String.valueOf(type), m.getmLastestTime()});
						if (cursor != null) {
							if (cursor.getCount() == 0) {
								// values is reused across items, but all six keys are overwritten
								// before each insert, so no field carries over.
								values.put("msgID", m.getmMessageListID());
								values.put("userID", userId);
								values.put("msgType", 0);
								values.put("hasDelete", 0);
								values.put("hasRead", 0);
								values.put("latestTime", m.getmLastestTime());
								dbWriter.insert(DatabaseHelper.TableName.inboxRecordTable, null, values);

							}
						}
					}
				}
				break;
			case 1:
				for (int i = 0; i < items.size(); i++) {

					Reply r = (Reply) items.get(i);
					if (null != cursor) {
						cursor.close();
					}
					cursor = dbReader.rawQuery("select  msgID from InboxRecord where msgID = ? AND (userID = ? or userID = -1) AND msgType = ?",
							new String[] {String.valueOf(r.getmMsgId()) + String.valueOf(r.getReplyMessageID()) , String.valueOf(userId), String.valueOf(type)});
					if (cursor != null) {
						if (cursor.getCount() == 0) {
							values.put("msgID",(r.getmMsgId() + "" + r.getReplyMessageID()));
							values.put("userID", userId);//user
							values.put("msgType", 1);
							values.put("hasDelete", 0);
							values.put("hasRead", 0);
							values.put("latestTime", r.getmReplyTime());
							dbWriter.insert(DatabaseHelper.TableName.inboxRecordTable, null, values);

						}
					}
				}
				break;
			case 2:
				for (int i = 0; i < items.size(); i++) {

					Notice n = (Notice) items.get(i);
					if (null != cursor) {
						cursor.close();
					}
					cursor = dbReader.rawQuery("select  msgID from InboxRecord where msgID = ? AND (userID = ? or userID = -1) AND msgType = ?",
							new String[] {String.valueOf(n.getmMessageID()), String.valueOf(userId), String.valueOf(type)});
					if (cursor != null) {
						if (cursor.getCount() == 0) {
							values.put("msgID", n.getmMessageID());
							values.put("userID", userId);
							values.put("msgType", 2);
							values.put("hasDelete", 0);
							values.put("hasRead", 0);
							values.put("latestTime", n.getmSendTime());
							dbWriter.insert(DatabaseHelper.TableName.inboxRecordTable, null, values);

						}
					}
				}
				break;

			// Any other type inserts nothing, but the databases are still closed.
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
			}
			dbWriter.close();
			dbReader.close();
		}

	}

}
