/*
 * Formats millisecond timestamps as fixed patterns, relative "ago" strings, or day-relative chat
 * times. Each call uses a new SimpleDateFormat with Locale.CHINA in the default time zone.
 */
package qsbk.app.ye.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期格式化，时间均为毫秒
 */
public class DateUtil {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * A new formatter per call means no formatter is shared between threads.
     */
    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }

    /**
     * yyyy-MM-dd HH:mm:ss
     */
    public static String getDateStr(long time) {
        return format("yyyy-MM-dd HH:mm:ss", time);
    }

    /**
     * yyyy-MM-dd
     */
    public static String getToday(Date date) {
        return format("yyyy-MM-dd", date.getTime());
    }

    /**
     * 发布时间: 刚刚 / x分钟前 / x小时前 / x天前(一周内) / yyyy-MM-dd
     */
    public static String getTimePostStr(long createdAt) {
        long diff = System.currentTimeMillis() - createdAt;
        // Example: a diff of 3,700,000 ms is at least one HOUR but less than a DAY, so it gives 1
        // hour. A future time gives a negative diff and takes the first branch.
        if (diff < MINUTE) {
            return "刚刚";
        } else if (diff < HOUR) {
            return diff / MINUTE + "分钟前";
        } else if (diff < DAY) {
            return diff / HOUR + "小时前";
        } else if (diff < 7 * DAY) {
            return diff / DAY + "天前";
        }
        return format("yyyy-MM-dd", createdAt);
    }

    /**
     * 对话中的时间: 今天 HH:mm / 昨天 HH:mm / MM-dd HH:mm / yyyy-MM-dd HH:mm；type 为 0 时到分钟，否则到秒
     */
    public static String getDiffDateInfo(Context context, long time, int type) {
        String clock = type == 0 ? "HH:mm" : "HH:mm:ss";
        Calendar today = Calendar.getInstance();
        // Midnight today; anything from 24 hours before it counts as yesterday.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long start = today.getTimeInMillis();
        if (time >= start) {
            return "今天 " + format(clock, time);
        } else if (time >= start - DAY) {
            return "昨天 " + format(clock, time);
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        // Same calendar year shows month and day; otherwise the full year is shown.
        if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return format("MM-dd " + clock, time);
        }
        return format("yyyy-MM-dd " + clock, time);
    }
}
