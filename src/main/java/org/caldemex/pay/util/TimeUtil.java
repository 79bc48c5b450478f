/*
 * Returns the current moment formatted with a caller-given pattern. It uses the US locale, so
 * month and day names stay fixed regardless of the device language, and it uses the default time
 * zone.
 */
package org.caldemex.pay.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具
 */
public class TimeUtil {

    /**
     * @param pattern 时间格式，如 yyyy-MM-dd HH:mm:ss
     * @return 按该格式的当前时间
     */
    public static String NowFormat(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
