/* Stand-in for the tax base module's decimal utilities (replacement written for this project): null-safe sums. */
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {

    public static BigDecimal addObject(Object a, Object b) {
        return toDecimal(a).add(toDecimal(b));
    }

    public static BigDecimal addWithHalfUp(BigDecimal... values) {
        BigDecimal sum = BigDecimal.ZERO;
        for (BigDecimal value : values) {
            sum = sum.add(toDecimal(value));
        }
        return sum.setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }
}
