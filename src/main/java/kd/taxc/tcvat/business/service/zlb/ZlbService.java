/*
 * Totals tcvat_zlb_mdts amounts per item for each requested mdtype, within the model's org and
 * period and narrowed by optional custom values.
 */
package kd.taxc.tcvat.business.service.zlb;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

public class ZlbService {

    /**
     * Model custom keys that become equality filters when they are set.
     */
    private static final String[] CUSTOM_FILTERS = {"accountorg", "bizdimension", "accrualplanid"};

    /**
     * Per type: item -> sum of amount of the tcvat_zlb_mdts rows of the model's org and period with
     * that mdtype (and the model's accountorg, bizdimension, accrualplanid when not 0).
     */
    public Map<String, Map<String, BigDecimal>> fetchMdtsYtse(String[] types, TcvatEngineModel model) {
        // A row counts when its own period lies inside the model's: skssqq on or after the model
        // start and skssqz on or before its end.
        QFilter filter = new QFilter("org", "=", Long.parseLong(model.getOrgId()))
                .and(new QFilter("skssqq", ">=", DateUtils.stringToDate2(model.getStartDate())))
                .and(new QFilter("skssqz", "<=", DateUtils.stringToDate2(model.getEndDate())));
        for (String key : CUSTOM_FILTERS) {
            Object value = model.getCustom().get(key);
            // A missing value, or one whose text is "0", adds no filter.
            if (value != null && !"0".equals(value.toString())) {
                filter = filter.and(new QFilter(key, "=", value));
            }
        }
        Map<String, Map<String, BigDecimal>> result = new HashMap<>(16);
        for (String type : types) {
            Map<String, BigDecimal> items = new HashMap<>(16);
            // One query per type; a type with no rows still gets an empty map.
            QFilter[] filters = {filter, new QFilter("mdtype", "=", type)};
            for (DynamicObject row : QueryServiceHelper.query("tcvat_zlb_mdts", "item,amount", filters)) {
                // merge adds the amounts of repeated items, so item A with 10 and 5 gives A → 15.
                items.merge(row.getString("item"), row.getBigDecimal("amount"), BigDecimal::add);
            }
            result.put(type, items);
        }
        return result;
    }
}
