/*
 * Works out the tax period before a given moment. It is the previous calendar month, or the
 * previous calendar quarter when the confirmation in force on that month's last day is of the
 * small-scale type, read through TaxDeclareHelper.
 */
package kd.taxc.tcvat.business.service.draft;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;

/**
 * 税款所属期计算
 */
public class PeriodService {

    /**
     * 执行时间（为空取当前时间）所在属期的上一属期 {startDate, endDate}：上月；
     * 上月末适用的税种认定为小规模纳税人（zzsxgmnsr）时为上一季度。
     */
    public static Map<String, Date> preTaxPeriod(String org, Date executeTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.trunc(executeTime == null ? new Date() : executeTime));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // 本月第一天到上季度第一天相隔的月数
        int quarterBack = calendar.get(Calendar.MONTH) % 3 + 3;
        calendar.add(Calendar.MONTH, -1);
        Map<String, Date> period = period(calendar.getTime(), 1);
        Object taxpayerType = TaxDeclareHelper.getTaxPayerType(org, period.get("startDate"), period.get("endDate")).get("taxpayertype");
        if ("zzsxgmnsr".equals(taxpayerType)) {
            // Continuing from the previous month's first day, for month index 4 (May) quarterBack
            // is 4 % 3 + 3 = 4. Adding 1 - 4 = -3 months moves from the first of April to the
            // first of January, giving the January–March quarter.
            calendar.add(Calendar.MONTH, 1 - quarterBack);
            period = period(calendar.getTime(), 3);
        }
        return period;
    }

    public static Map<String, Date> getPreTaxPeriod(String draftPurpose, String org, Date now) {
        return preTaxPeriod(org, now);
    }

    /**
     * The end is start plus months less one day, so a start on the first ends on the last day of
     * that month (1) or of the third month (3).
     */
    private static Map<String, Date> period(Date start, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        calendar.add(Calendar.MONTH, months);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        Map<String, Date> period = new HashMap<>(4);
        period.put("startDate", start);
        period.put("endDate", calendar.getTime());
        return period;
    }
}
