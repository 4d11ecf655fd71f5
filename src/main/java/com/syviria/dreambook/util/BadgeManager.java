package com.syviria.dreambook.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.NewMessageCenterActivity;
import com.syviria.dreambook.util.db.DatabaseHelper;

import java.lang.reflect.Field;

/**
 * 键值对  userId   (消息的非已读数目)
 * 写入未读数目
 * 计算未读数目
 * 获取未读数目
 */
public class BadgeManager {
	/**
	 * Single shared instance. The count is read from preferences only once, when the first caller
	 * creates it. After a login switch, call loadCount to refresh it.
	 */
	private static BadgeManager instance = null;
	private int unreadCount = 0;
	private String messageType = null;

	private BadgeManager(Context context) {
		this.unreadCount = loadCount(context);
	}

	/**
	 * Not synchronized. A later caller's context is ignored, because the existing instance is
	 * returned as is.
	 */
	public static BadgeManager getInstance(Context context) {
		if (instance == null)
			instance = new BadgeManager(context);
		return instance;
	}

	private void setUnreadCount(int count) {
		unreadCount = count;
	}

	private static void sendSonyBadge(Context context, int count) {
		String launcherClassName = getLauncherActivityName(context);
		if (null == launcherClassName) {
			return;
		}
		// A count of 0 hides the badge instead of showing "0".
		boolean badgeVisibility = count == 0 ? false : true;
		Intent localIntent = new Intent();
		localIntent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
		localIntent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", badgeVisibility);// 是否显示
		localIntent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", launcherClassName);// 启动页
		localIntent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(count));// 数字
		localIntent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", context.getPackageName());// 包名
		context.sendBroadcast(localIntent);
	}

	/**
	 * Stores the count in the notification's MIUI extra by reflection, then posts it. If
	 * reflection fails, it sends a broadcast instead and the notification is not posted. Does
	 * nothing when notification is null.
	 */
	private static void sendXiaomiBadge(Context context, int count,
			Notification notification) {
		if (notification != null) {
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			boolean canShowNotification = true;
			try {
				Object miuiNotification = Class.forName(
						"android.app.MiuiNotification").newInstance();
				Field field = miuiNotification.getClass().getDeclaredField(
						"messageCount");
				field.setAccessible(true);
				field.set(miuiNotification, count);// 设置信息数
				field = notification.getClass().getField("extraNotification");
				field.setAccessible(true);
				field.set(notification, miuiNotification);
			} catch (Exception e) {
				e.printStackTrace();
				canShowNotification = false;
				// 反射失败时改用广播设置角标
				String packageName = context.getPackageName();
				String launcherClassName = getLauncherActivityName(context);
				Intent localIntent = new Intent(
						"android.intent.action.APPLICATION_MESSAGE_UPDATE");
				localIntent.putExtra(
						"android.intent.extra.update_application_component_name",
						packageName + "/" + launcherClassName);
				localIntent
						.putExtra("android.intent.extra.update_application_message_text",
								String.valueOf(count == 0 ? 0 : count));
				context.sendBroadcast(localIntent);
			} finally {
				if (notification != null && canShowNotification) {
					// The fixed ID 101010 makes each new notification replace the previous one
					// instead of stacking.
					mNotificationManager.notify(101010, notification);
				}
			}
		}
	}

	/**
	 * Finds this app's launcher activity, first among default-category matches and then without
	 * that filter. The badge intents name this class.
	 */
	private static String getLauncherActivityName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setPackage(context.getPackageName());
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		ResolveInfo info = packageManager.resolveActivity(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (info == null)
			info = packageManager.resolveActivity(intent, 0);
		return info.activityInfo.name;
	}

	private static void sendSamsungBadge(Context context, int count) {
		String launcherClassName = getLauncherActivityName(context);
		if (null == launcherClassName) {
			return;
		}
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launcherClassName);
		context.sendBroadcast(intent);
	}

	/**
	 * Only the three known types are passed on. Any other type opens the message center without
	 * mMessageType.
	 */
	private Intent createMessageCenterIntent(Context context) {
		Intent intent = new Intent(context, NewMessageCenterActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("newMsg", true);// 点击后，显示新消息
		if ("private-message".equals(messageType)
				|| "comment-message".equals(messageType)
				|| "notice-message".equals(messageType)) {
			bundle.putString("mMessageType", messageType);
		}
		intent.putExtras(bundle);
		// NEW_TASK is needed because the activity is started from a notification, not from an
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**************************** public methods *********************/
	public int getUnreadCount() {
		return unreadCount;
	}

	/**
	 * 保存未读消息数目
	 */
	public void saveCount(Context context, int count) {
		setUnreadCount(count);
		int userId = DatabaseHelper.getInstance(context).findLoginUserId();
		SharedPreferences sp = context.getSharedPreferences("usermessagecount",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(String.valueOf(userId), count);
		// commit writes synchronously, so the value is stored when this returns.
		ed.commit();
	}

	/**
	 * 更新桌面角标的未读数目
	 */
	public void updateBadge(Context context, int count,
			Notification notification) {
		// Clamped to 0..99. For example, 150 gives 99, and 0 or a negative count gives 0.
		int badgeCount = 0;
		if (count > 0)
			badgeCount = Math.max(0, Math.min(count, 99));
		// Only Xiaomi, Sony and Samsung get a badge. Other manufacturers only log.
		if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
			sendXiaomiBadge(context, badgeCount, notification);
		} else if (Build.MANUFACTURER.equalsIgnoreCase("sony")) {
			sendSonyBadge(context, badgeCount);
		} else if (Build.MANUFACTURER.toLowerCase().contains("samsung")) {
			sendSamsungBadge(context, badgeCount);
		} else {
			Log.i("DreamBook", "Not Support");
		}
	}

	/**
	 * 显示一条通知
	 */
	public void showNotification(Context context, String content, String type) {
		// Kept for createMessageCenterIntent, which reads it when the PendingIntent is built
		// below.
		messageType = type;
		// On other manufacturers nothing is shown and the stored count is not incremented.
		if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")
				|| Build.MANUFACTURER.equalsIgnoreCase("sony")
				|| Build.MANUFACTURER.toLowerCase().contains("samsung")) {
			// Clears the push SDK's notifications so this summary is the only one left.
			JPushInterface.clearAllNotifications(context);
			// New total is the stored count plus one. With 4 unread, the text starts with 5.
			int newCount = getUnreadCount() + 1;
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context);
			builder.setContentTitle(context.getResources().getString(
					R.string.app_name));
			builder.setContentText("[" + newCount + context.getString(R.string.new_message2) + "]" + content);
			builder.setShowWhen(true);
			builder.setAutoCancel(true);
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setDefaults(Notification.DEFAULT_ALL);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras, so a tap opens the latest message type.
			builder.setContentIntent(PendingIntent.getActivity(context, 0, createMessageCenterIntent(context), PendingIntent.FLAG_UPDATE_CURRENT));
			// 更新消息数目
			updateBadge(context, newCount,builder.build());
			// Saved after the badge update, with the same value.
			saveCount(context, newCount);
		}
	}

	/**
	 * Reloads the count for the current login user and overwrites the in-memory value. A missing
	 * entry gives 0.
	 */
	public int loadCount(Context context) {
		int userId = DatabaseHelper.getInstance(context).findLoginUserId();
		SharedPreferences sp = context.getSharedPreferences("usermessagecount", Context.MODE_PRIVATE);
		unreadCount = sp.getInt(String.valueOf(userId), 0);
		return unreadCount;
	}
}
