/*
 * Splits a yyyy-MM-dd period into the yyyy-MM months it touches.
 */
package kd.taxc.tcvat.business.service.draft;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

/**
 * 申报属期拆分
 */
public class TaxDeclarationService {

    /**
     * 属期 start..end（yyyy-MM-dd）内的各月份，格式 yyyy-MM。
     */
    public static List<String> getRealQuarter(String rulePurpose, String org, String start, String end) {
        List<String> months = new ArrayList<>(3);
        YearMonth last = YearMonth.parse(end.substring(0, 7));
        // Only the first seven characters count. A start in month 1 and an end in month 3 give
        // three entries, and an end before the start gives an empty list.
        for (YearMonth month = YearMonth.parse(start.substring(0, 7)); !month.isAfter(last); month = month.plusMonths(1)) {
            months.add(month.toString());
        }
        return months;
    }
}
