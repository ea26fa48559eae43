/* Stand-in for the tax base module's declaration utilities (replacement written for this project): bill numbers. */
package kd.taxc.bdtaxr.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DeclareUtils {

    /** e.g. zzsybnsr-1001-20240101-20240131 */
    public static String getBillNo(String orgId, Date startDate, Date endDate, String templateType) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        return templateType + "-" + orgId + "-" + format.format(startDate) + "-" + format.format(endDate);
    }
}
