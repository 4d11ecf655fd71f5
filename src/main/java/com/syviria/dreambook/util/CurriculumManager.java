/*
 * Tracks a daily scan sequence per key, stored as JSON in the "curriculum" shared preferences.
 * Dates are stored as yyyyMMdd integers, so simple subtraction only gives a day count within one
 * month. isConsecutiveDay covers the month and year boundaries. updateScanIndex advances, keeps or
 * resets the index based on the gap since the last scan, then records today and saves. The
 * singleton's scannedToday flag reflects only the most recent update.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.syviria.dreambook.model.Curriculum;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 课程列表管理类
 * 
 */
public class CurriculumManager {

	/**
	 * Shared by all callers of the singleton and overwritten by each updateScanIndex call.
	 */
	private boolean scannedToday = false;

	private static CurriculumManager instance;
	
	private CurriculumManager () {}
	
	/**
	 * The instance is created lazily without synchronization.
	 */
	public static CurriculumManager getInstance() {
		if (instance == null) {
			instance = new CurriculumManager();
		}
		
		return instance;
	}
	
	/** 是否是指定月份的最后一天 */
	private boolean isLastDayOfMonth(int thatDay) {
		// Builds the last day of thatDay's month by setting the year and month from the yyyyMMdd
		// integer and the day to the month's maximum.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); 
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, thatDay/10000);
		c.set(Calendar.MONTH, thatDay/100%100 - 1);
		c.set(Calendar.DATE, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		
		// Formats the date and strips the dashes to get a yyyyMMdd integer comparable to thatDay.
		int lastDayOfMonth = Integer.parseInt(sdf.format(c.getTime()).replaceAll("-", ""));
				
		return lastDayOfMonth == thatDay;
	}
	
	/**
	 * Returns today's date as a yyyyMMdd integer, for example 20240301.
	 */
	private int today() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); 
		return Integer.parseInt(sdf.format(Calendar.getInstance().getTime()).replaceAll("-", ""));
	}

	/** 距离上一次扫描的时间 */
	private int daysSinceLastScan(Curriculum curriculum) {
		// Plain integer subtraction: 20240131 to 20240201 gives 70, not 1.
		return today() - curriculum.getLastScanDate();
	}

	/** 距离上一次扫描的时间是否是一天 */
	private boolean isConsecutiveDay(Curriculum curriculum) {
		// True only when today is the 1st of the month and the last scan was on the last day of
		// the previous month. For example, 20240301 after 20240229 passes, because 2024 has a
		// 29-day February.
		int today = today();
		int lastScanDate = curriculum.getLastScanDate();
		
		// The year test covers December to January, where the yyyyMM values differ by 89 rather
		// than 1.
		return 
			// 12月至次年1月份
			(((today/10000 - lastScanDate/10000 == 1)
					&& (today/100%100 == 1
							&& lastScanDate/100%100 == 12))
			|| (today/100 - lastScanDate/100 == 1))
			
			// 当天是月初第一天
			&& (today%100 == 1)
			
			// 上次扫描日期是所在月份的最后一天
			&& isLastDayOfMonth(lastScanDate);
	}

	/**
	 * 获得课程列表
	 * @param key
	 */
	public Curriculum getCurriculum(Context context, String key) {
		// A missing key yields a new default Curriculum instead of null.
		SharedPreferences activityPrefs = context.getSharedPreferences("curriculum", Context.MODE_PRIVATE);
		String curriculumStr = activityPrefs.getString(key, "");
		Curriculum curriculum;
		if (!TextUtils.isEmpty(curriculumStr)) {
			// The stored text is parsed by fastjson, so it must be Curriculum JSON.
			curriculum = JSON.parseObject(curriculumStr, Curriculum.class);
		} else {
			curriculum = new Curriculum();
		}
		
		return curriculum;
	}
	
	/**
	 * 更新课程列表
	 * @param key
	 * @param scanIndexCount 一组课程中扫描方案的数量
	 */
	public void updateScanIndex(final Context context, final String key, final int scanIndexCount) {
		// Reads the stored state, computes the new index, then saves it with today as the last
		// scan date.
		Curriculum curriculum = getCurriculum(context, key);
		int newScanIndex = 0;
		int days = daysSinceLastScan(curriculum);
		
		// Sets the flag that isScannedToday returns.
		if (days == 0) {
			// 相同天
			scannedToday = true;
		} else {
			scannedToday = false;
		}
		
		// Day 0 keeps the index, and day 1 advances it. Larger or negative gaps go to the default
		// branch.
		switch (days) {
		case 0: // 同一天，暂时不递增
			newScanIndex = curriculum.getScanIndex();
			break;
		case 1: // 第二天不死机
			newScanIndex = curriculum.getScanIndex() + 1;
			break;
		default:
			// A broken streak leaves newScanIndex at 0. The curriculum is marked not alive only
			// when the index had moved from its default.
			if (isConsecutiveDay(curriculum)) {
				// 直接连续的两天
				newScanIndex = curriculum.getScanIndex() + 1;
			} else {
				if (curriculum.getScanIndex() != Curriculum.DEFAULT_SCAN_INDEX) {
					curriculum.setIsAlive(false);
				}
			}
		}

		// The index wraps, so with a count of 3, index 2 plus 1 becomes 0. A count of 0 throws
		// ArithmeticException.
		curriculum.setScanIndex(newScanIndex % scanIndexCount);
		curriculum.setLastScanDate(today());
		
		saveCurriculum(context, key, curriculum);
	}
	
	/**
	 * 保存课程列表
	 * @param key
	 * @param curriculum
	 */
	public void saveCurriculum(Context context, String key, Curriculum curriculum) {
		SharedPreferences activityPrefs = context.getSharedPreferences("curriculum", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = activityPrefs.edit();
		// Stores toString(), which getCurriculum parses back as JSON. commit writes synchronously.
		ed.putString(key, curriculum.toString());
		ed.commit();
	}
	
	/**
	 * The argument is ignored. The result comes from the last updateScanIndex call on any key.
	 */
	public boolean isScannedToday(Curriculum curriculum) {
		return scannedToday;
	}
	
	/**
	 * Reads the stored index without changing it.
	 */
	public int getScanIndex(Context context, String key) {
		return getCurriculum(context, key).getScanIndex();
	}
}
