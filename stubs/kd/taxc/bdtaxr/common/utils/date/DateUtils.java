/* Stand-in for the tax base module's other date utilities (replacement written for this project): yyyy-MM-dd parsing. */
package kd.taxc.bdtaxr.common.utils.date;

import java.util.Date;

public class DateUtils {

    public static Date stringToDate(String text) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate2(text);
    }
}
