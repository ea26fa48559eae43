/* Stand-in for the tax base module's date utilities (replacement written for this project): yyyy-MM-dd dates at day precision. */
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.utils.StringUtils;

public class DateUtils {

    public static Date stringToDate2(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static Date getLastDateOfMonth2(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(trunc(date));
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    public static Date trunc(Date date) {
        return stringToDate2(format(date));
    }

    /** Whether a validity range start..end (null = open) holds both from and to: start <= from and end >= to. */
    public static boolean covers(Date start, Date end, Date from, Date to) {
        return (start == null || !start.after(from)) && (end == null || !end.before(to));
    }
}
