/*
 * Formats dates as text with a fresh SimpleDateFormat per call, in the default locale and time
 * zone; formatTime gives 24-hour hours and minutes, such as 09:05.
 */
package de.ov.epaper.toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtils {

    public static String formatTime(Date date) {
        SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm");
        return timeFmt.format(date);
    }
    public static String formatDate(Date date, String pattern) {
        SimpleDateFormat dateFmt = new SimpleDateFormat(pattern);
        dateFmt.setLenient(true);
        return dateFmt.format(date);
    }

}
