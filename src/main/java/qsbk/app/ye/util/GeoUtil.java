/*
 * Computes the great-circle distance in meters with the haversine formula on a sphere of radius
 * 6378137 m, and formats decimals with at most a given number of fraction digits.
 */
package qsbk.app.ye.util;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * 地理位置计算
 */
public class GeoUtil {

    private static final double EARTH_RADIUS = 6378137.0; // 米

    /**
     * 两个经纬度之间的球面距离(米)
     */
    public static double getDistanceOfMeter(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = Math.toRadians(lng1) - Math.toRadians(lng2);
        // s is the central angle in radians; times the radius it gives the arc length. Example:
        // one degree of latitude on the same meridian gives s ≈ 0.017453, about 111,319 m.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        return s * EARTH_RADIUS;
    }

    /**
     * 最多保留 digits 位小数，例如 (1.25, 1) 得 "1.3"，(2.0, 1) 得 "2"
     */
    public static String formatFractionDigits(double value, int digits) {
        // Locale.US gives '.' as the decimal separator, and with grouping off 12345.6 prints as
        // "12345.6", not "12,345.6".
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(digits);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }
}
