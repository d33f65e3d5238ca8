/*
 * Static helpers that format the current time, convert date strings between fixed patterns and
 * render second counts as minute-second text, using SimpleDateFormat instances shared through
 * static fields. Parse failures print a stack trace instead of throwing.
 */
package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
	private static SimpleDateFormat dateTimeIsoFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	private static SimpleDateFormat compactDateFormat = new SimpleDateFormat(
			"yyyyMMdd");
	private static SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
	private static SimpleDateFormat monthDayFormat = new SimpleDateFormat(
			"MM-dd");
	public static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	private static SimpleDateFormat yearFormat = new SimpleDateFormat("-yyyy");
	private static SimpleDateFormat utcMillisFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	private static SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");
	public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat(
			"MM-dd HH:mm:ss");;
	private static SimpleDateFormat chineseDateTimeFormat = new SimpleDateFormat(
			"MM月dd日 HH:mm");;
	private static Calendar c = Calendar.getInstance();

	public static String formatDate(long timestamp) {
		return dateFormat.format(new Date(timestamp));
	}

	public static String getCurrentTimestamp() {
		return System.currentTimeMillis() + "";
	}

	public static String getCurrentDay() {
		Date dateTime = new Date(System.currentTimeMillis());
		return dayFormat.format(dateTime);
	}

	public static String utcToDateTime(String utcDate) {
		String dateString = "";
		try {
			// The 'Z' in this pattern is a quoted literal, so the text is parsed in the device's
			// default time zone, not as UTC; the output uses "yyyy-MM-dd HH:mm:ss", and a parse
			// failure returns an empty string.
			Date date = utcMillisFormat.parse(utcDate);
			dateString = dateTimeFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateString;
	}

	public static String isoToDateTime(String utcDate) {
		String dateString = "";
		try {
			// Parses with the same millisecond pattern as utcToDateTime, so input without the
			// ".SSS" part and trailing Z fails and yields an empty string.
			Date date = utcMillisFormat.parse(utcDate);
			dateString = dateTimeFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateString;
	}

	public static String utcToShortDateTime(String utcDate) {
		String dateString = "";
		try {
			Date date = utcMillisFormat.parse(utcDate);
			dateString = shortDateTimeFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateString;
	}

	/**
	 * 转换为UTC时间
	 */
	public static String dateTimeToUtc(String dateStr) {
		try {
			Date date = dateTimeFormat.parse(dateStr);
			// Setting the zone on the shared formatter stays in effect for every later parse and
			// format through utcMillisFormat; the appended Z is literal text, not an offset.
			utcMillisFormat.setTimeZone(TimeZone.getDefault());
			return utcMillisFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Reached only when the input does not match "yyyy-MM-dd HH:mm:ss".
		return null;
	}

	public static String getCurrentDateTime() {
		Date dateTime = new Date(System.currentTimeMillis());
		return dateTimeFormat.format(dateTime);
	}

	public static long getCurrentMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * 获取现在时间的unix秒
	 */
	public static long getCurrentUnixSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	public static String getChineseWeekday(String dateString) {
		String week = null;
		try {
			Date date = dateFormat.parse(dateString);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and is mapped to the matching
			// Chinese numeral; if parsing fails, week stays null and the result reads "星期null".
			week = String.valueOf(cal.get(Calendar.DAY_OF_WEEK));
			if ("1".equals(week)) {
				week = "日";
			} else if ("2".equals(week)) {
				week = "一";
			} else if ("3".equals(week)) {
				week = "二";
			} else if ("4".equals(week)) {
				week = "三";
			} else if ("5".equals(week)) {
				week = "四";
			} else if ("6".equals(week)) {
				week = "五";
			} else if ("7".equals(week)) {
				week = "六";
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "星期" + week;
	}

	public static String formatMinutesSeconds(int timestamp) {
		if (timestamp <= 0) {
			return "00:00";
		}
		// Splits seconds into minutes and remainder, e.g. 125 gives 2 and 5, which the AppUtils
		// padding helpers then render.
		return AppUtils.padLong(timestamp / 60) + ":"
				+ AppUtils.padInt(timestamp % 60);
	}

	public static String formatDurationChinese(int timestamp) {
		if (timestamp <= 0) {
			return "00分00秒";
		}
		// No zero padding here, so 125 gives "2分5秒", while non-positive input gives the padded
		// "00分00秒".
		return timestamp / 60 + "分" + timestamp % 60 + "秒";
	}
}
