/*
 * Keeps two hot point figures: a total in the user table's hotPointCount column and a per-user
 * delta in the "user_coin" SharedPreferences file. The total is read from whichever row has
 * isLogin=1 but written by userID. The delta is stored as an encrypted decimal string that
 * getDeltaHotPoint decrypts and parses back. Failures are printed and swallowed, so reads fall
 * back to 0.
 */
package com.syviria.dreambook.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.syviria.dreambook.util.CryptoUtil;

public class HotPointDao {
    private static HotPointDao instance = null;
    /**
     * Delta keys are built as prefix plus "_" plus user id, for example "DeltaHotPointCount_42",
     * so save and get must format the id the same way to meet.
     */
    private final String deltaKeyPrefix = "DeltaHotPointCount";
    /**
     * Name of the SharedPreferences file that holds the deltas, not a database table.
     */
    private final String tableName = "user_coin";

    private HotPointDao() {

    }

    /**
     * Creates the shared instance on the first call and returns it afterwards.
     */
    public static HotPointDao getInstance() {
        if (null == instance) {
            instance = new HotPointDao();
        }
        return instance;
    }

    /**
     * 从数据库中获取已登录用户的热点总数
     *
     * @param context
     * @return
     */
    public int getHotPointCount(Context context) {
        // Stays 0 when no row has isLogin=1 or the query throws; if several rows match, only the
        // first is read.
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getInstance(context)
                    .queryRows(DatabaseHelper.TableName.userTable,
                            new String[] { "hotPointCount" }, "isLogin=?",
                            new String[] { "1" }, null, null,
                            null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("hotPointCount"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * 获取热点增量总数
     *
     * @param context
     * @param userId
     * @return
     */
    public int getDeltaHotPoint(Context context, String userId) {
        String key = String.format("%s_%s", deltaKeyPrefix,userId);
        // A missing key yields "0", which still goes through decrypt below.
        String encryptedCount = context.getSharedPreferences(tableName,
                Context.MODE_MULTI_PROCESS).getString(key, "0");
        int hotPointDelta = 0;
        try {
            String decrypedCount = CryptoUtil.decrypt(encryptedCount);
            // An empty decrypt result, or a failing decrypt or parse, leaves the delta at 0.
            if (!TextUtils.isEmpty(decrypedCount)) {
                hotPointDelta = Integer.parseInt(decrypedCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hotPointDelta;
    }

    /**
     * 保存热点增量总数
     *
     * @param context
     * @param hotPointDelta
     * @param userId
     */
    public void saveDeltaHotPoint(Context context, int hotPointDelta, int userId) {
        try {
            String key = String.format("%s_%s", deltaKeyPrefix, userId);
            // getDeltaHotPoint parses the stored value back as an int. commit() writes
            // synchronously.
            String encryString = CryptoUtil.encryptToString(String.valueOf(hotPointDelta), true);
            context.getSharedPreferences(tableName,
                    Context.MODE_MULTI_PROCESS).edit().putString(key, encryString).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新热点总数
     *
     * @param context
     * @param hotPointCount
     * @param userId
     */
    public void updateHotPointCount(Context context, int hotPointCount,
                                    String userId) {
        // Only hotPointCount is written; the row count from updateRows is not returned, so a
        // missing user goes unnoticed.
        ContentValues cv = new ContentValues();
        cv.put("hotPointCount", hotPointCount);
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        dbHelper.updateRows(DatabaseHelper.TableName.userTable, cv,
                "userID=?", new String[] { userId });
    }
}
