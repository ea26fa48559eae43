/*
 * Reads and totals the source rows that rule entries point at, for both the income tasks and the
 * apportion task. fetch and sum read entry fields ending in the suffix, so one entry can hold
 * several field sets. trimTaxRate turns a rate name into the value that fetch filters on.
 */
package kd.taxc.tcvat.business.service.engine.task.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;

public class NewRuleSettingUtils {

    /**
     * "13%" gives "0.13"; a name without % comes back trimmed.
     */
    public static String trimTaxRate(String taxRate) {
        String rate = taxRate.trim();
        if (!rate.endsWith("%")) {
            return rate;
        }
        // "13%" gives 13, moved two places to 0.13; "10%" gives 0.10, stripped to 0.1. Text before
        // the % that is not a number throws NumberFormatException.
        return new BigDecimal(rate.substring(0, rate.length() - 1).trim()).movePointLeft(2).stripTrailingZeros().toPlainString();
    }

    /**
     * Rows of the entry's source entity (table{suffix}.number) of the org with bizdate in
     * from..to, holding id, the amount field and, when a rate is given, taxamount. With a rate
     * (invoiced income) only rows of that taxrate count, and a row whose id is already in usedIds
     * is skipped and put into repeats; the ids of the rows returned are recorded in usedIds.
     */
    public static List<DynamicObject> fetch(DynamicObject entry, String suffix, long org, Date from, Date to,
            String taxRate, Map<String, String> usedIds, Map<String, Map<String, Object>> repeats) {
        // The source entity is the number of the entry's table reference, and both bizdate bounds
        // are inclusive.
        String entity = entry.getDynamicObject("table" + suffix).getString("number");
        QFilter filter = new QFilter("org", "=", org).and(new QFilter("bizdate", ">=", from))
                .and(new QFilter("bizdate", "<=", to));
        String fields = "id," + amountField(entry, suffix);
        if (taxRate == null) {
            // Without a rate, usedIds and repeats are never touched, which is why
            // ApportionRuleSettingTask can pass null for them.
            return QueryServiceHelper.query(entity, fields, new QFilter[] {filter});
        }
        filter = filter.and(new QFilter("taxrate", "=", taxRate));
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, fields + ",taxamount", new QFilter[] {filter})) {
            String id = row.getString("id");
            // putIfAbsent returns null only for a new id. The first entry to see a row keeps it
            // and later entries record it in repeats, so a row that matches two entries counts
            // once.
            if (usedIds.putIfAbsent(id, entity) == null) {
                rows.add(row);
            } else {
                repeats.put(id, row.getFields());
            }
        }
        return rows;
    }

    public static BigDecimal sum(DynamicObject entry, String suffix, List<DynamicObject> rows) {
        return sum(entry, suffix, rows, amountField(entry, suffix));
    }

    /**
     * Sum of field (the entry's amount field unless given) over rows: absolute when
     * absolute{suffix} is set, negated when datadirection{suffix} is "-1".
     */
    public static BigDecimal sum(DynamicObject entry, String suffix, List<DynamicObject> rows, String field) {
        BigDecimal total = IncomeUtils.getInvoiceTotalAmount(rows, field);
        // Absolute is applied before direction. A total of -50 with absolute set and direction -1
        // gives -50; without absolute it gives 50.
        if (entry.getBoolean("absolute" + suffix)) {
            total = total.abs();
        }
        return "-1".equals(entry.getString("datadirection" + suffix)) ? total.negate() : total;
    }

    private static String amountField(DynamicObject entry, String suffix) {
        // The number of the entry's amount field reference is both the queried column and the
        // summed field.
        return entry.getDynamicObject("amountfield" + suffix).getString("number");
    }
}
