/*
 * Converts between seconds-based Unix timestamps held as strings and formatted date text, and
 * gives the current timestamp.
 */
package com.example.jlplugin.module.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    /**
     * 时间戳转时间
     *
     * @param times Unix时间戳
     * @param t     时间格式化
     */
    public static String timeStamp2Date(String times, String t) {
        if (times == null || times.isEmpty() || times.equals("null")) {
            return "";
        }
        if (t == null || t.isEmpty()) {
            t = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(t);
        // Appending "000" turns seconds into milliseconds, e.g. "12" becomes 12000. Non-numeric
        // input throws NumberFormatException.
        String date = simpleDateFormat.format(new Date(Long.valueOf(times + "000")));

        return date;
    }

    /**
     * 时间转时间戳
     *
     * @param time 时间
     * @param t    时间格式化
     */
    public static String date2TimeStamp(String time, String t) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(t);
            // Milliseconds are divided by 1000 with truncation. Any parse failure, or a null
            // pattern, ends in the empty string below.
            return String.valueOf(simpleDateFormat.parse(time).getTime() / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取当前Unix时间戳
     */
    public static String timeStamp() {
        long time = System.currentTimeMillis() / 1000;//获取系统时间的10位的时间戳
        return String.valueOf(time);
    }
}
