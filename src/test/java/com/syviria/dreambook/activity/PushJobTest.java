package com.syviria.dreambook.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BadgeManager;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.DownloadListLoader;
import com.syviria.dreambook.util.db.DatabaseHelper;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.VolleyError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** Push handling: MyReceiver's weekly reminder, notifications with an audit result, and book-update messages. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    static void push(String action, String message, String extra) {
        Bundle extras = new Bundle();
        extras.putString(JPushInterface.EXTRA_MESSAGE, message);
        extras.putString(JPushInterface.EXTRA_ALERT, message);
        extras.putString(JPushInterface.EXTRA_EXTRA, extra);
        JPushInterface.sendMessage(RuntimeEnvironment.getApplication(), action, extras);
    }

    @Test
    public void weeklyAlarmRemindsTheAbsentUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppRun.startToMain();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        AppRun.runFor(300);
        Notification reminder = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1234);
        assertEquals(app.getString(R.string.long_not_go_alert), shadowOf(reminder).getContentText().toString());
    }

    @Test
    public void auditNotificationUpdatesTheBookAndTheBadge() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        Application app = RuntimeEnvironment.getApplication();
        int userId = AppRun.server().addUser("13900005801", "pw13900005801", "Diy Author");
        AppRun.logIn(AppRun.startToMain(), "13900005801", "pw13900005801");
        String guid = "5F2A9C31D7E84B06A1C3E5F7092B4D6E";
        AppRun.placeBook(guid, "The Lighthouse Cat", "0", 1, null);
        int before = BadgeManager.getInstance(app).getUnreadCount();
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "Your book was checked", "{\"messageType\":\"notice-message\","
                + "\"bookGuid\":\"" + guid + "\",\"messageTitle\":\"Check result\",\"messageContent\":\"Not passed\","
                + "\"messageUrl\":\"http://127.0.0.1/web/diy/result.html?id=3\",\"messageId\":\"31\",\"AuditResult\":\"2\"}");
        AppRun.runFor(300);
        assertEquals(-4, DatabaseHelper.getInstance(app).findBookByGuid(guid).getLoadState());
        assertArrayEquals(new String[]{"2", "Not passed", "http://127.0.0.1/web/diy/result.html?id=3", "31"},
                ARUtil.getInstance().getMessageFields(app, String.valueOf(userId)));
        assertEquals(before + 1, BadgeManager.getInstance(app).getUnreadCount());
        Intent badge = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals(before + 1, badge.getIntExtra("badge_count", 0));
    }

    @Test
    public void bookUpdateMessageMarksTheShelfBookForUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppRun.startToMain();
        String guid = "1E2D3C4B5A6978877665544332211000";
        AppRun.placeBook(guid, "Counting with Otters", "0", 1, null);
        // the file list the book's download stored
        DownloadListLoader.fetchDownloadList(guid, new DownloadListLoader.DownloadListCallback() {
            @Override
            public void onListSuccess(String result) {
                new BookInfoStore().saveBookJson(app, guid, result);
            }

            @Override
            public void onListFailed(VolleyError error) {
            }
        }, false);
        AppRun.runUntil(() -> !new BookInfoStore().getBookJson(app, guid).isEmpty(), 5000);
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "update", "{\"BookGuid\":\"" + guid + "\"}");
        AppRun.runUntil(() -> DatabaseHelper.getInstance(app).findBookByGuid(guid).isNeedUpdate(), 10000);
        assertTrue(DatabaseHelper.getInstance(app).findBookByGuid(guid).isNeedUpdate());
        assertEquals("2017-06-01 08:15:00", DatabaseHelper.getInstance(app).findBookByGuid(guid).getCreateDate());
        assertTrue(com.syviria.dreambook.bus.ShelfUpdateQueue.getInstance().remove(guid));
    }

    @Test
    public void unshelvedBookLeavesTheSearchResults() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        // as a book letter's keyword opens the search
        SearchActivity search = org.robolectric.Robolectric.buildActivity(SearchActivity.class,
                new Intent(main, SearchActivity.class).putExtra("searchKey", "Lighthouse")).setup().get();
        AppRun.runUntil(() -> AppRun.texts(search.getWindow().getDecorView()).contains("The Lighthouse Cat"), 5000);
        assertTrue(AppRun.texts(search.getWindow().getDecorView()).contains("The Lighthouse Cat"));
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "unshelve", "{\"BookGuid\":\"5F2A9C31D7E84B06A1C3E5F7092B4D6E\"}");
        AppRun.runUntil(() -> !AppRun.texts(search.getWindow().getDecorView()).contains("The Lighthouse Cat"), 3000);
        assertTrue(!AppRun.texts(search.getWindow().getDecorView()).contains("The Lighthouse Cat"));
    }
}
