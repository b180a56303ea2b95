/*
 * Computes full years of age up to today and the zodiac sign of a birthday from a Calendar's month
 * and day.
 */
package qsbk.app.ye.util;

import java.util.Calendar;

/**
 * 年龄、星座
 */
public class AstrologyUtils {

    /**
     * Thirteen entries, so that month + 1 is valid for December; the first and last entries are
     * the same sign, covering early January and late December.
     */
    private static final String[] ASTROLOGIES = { "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
            "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座" };
    /** 每月中换到下一个星座的日子 */
    private static final int[] EDGE_DAYS = { 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22 };

    /**
     * 到今天的周岁
     */
    public static int getAge(Calendar birthday) {
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
        // Age drops by one when this year's birthday has not come yet: someone born 2000-06-10 is
        // 19 on 2020-06-09.
        if (now.get(Calendar.MONTH) < birthday.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birthday.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birthday.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    public static String date2Astrology(Calendar birthday) {
        int month = birthday.get(Calendar.MONTH);
        int day = birthday.get(Calendar.DAY_OF_MONTH);
        // Example: March 25 has MONTH 2 and EDGE_DAYS[2] is 21, so 25 >= 21 picks index 3.
        // December 22 picks index 12.
        return day < EDGE_DAYS[month] ? ASTROLOGIES[month] : ASTROLOGIES[month + 1];
    }
}
