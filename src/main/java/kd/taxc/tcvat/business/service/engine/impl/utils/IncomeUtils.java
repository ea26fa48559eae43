/*
 * Sums a decimal field over detail rows, starting from zero, so an empty list gives zero;
 * getAccountingAmount is the same sum over the amount field.
 */
package kd.taxc.tcvat.business.service.engine.impl.utils;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class IncomeUtils {

    public static BigDecimal getInvoiceTotalAmount(List<DynamicObject> rows, String field) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            total = total.add(row.getBigDecimal(field));
        }
        return total;
    }

    public static BigDecimal getAccountingAmount(List<DynamicObject> rows) {
        return getInvoiceTotalAmount(rows, "amount");
    }
}
