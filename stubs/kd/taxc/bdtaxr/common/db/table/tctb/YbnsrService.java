/* Stand-in for the tax base module's return lookups (replacement written for this project): tcvat_ybnsr_zlb and tcvat_zzs_declare_list rows of an org, type and period. */
package kd.taxc.bdtaxr.common.db.table.tctb;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class YbnsrService {

    public static DynamicObject queryYbnsr(String org, String type, String skssqq, String skssqz, int index, String extra) {
        return first("tcvat_ybnsr_zlb", period(org, type, skssqq, skssqz));
    }

    public static DynamicObject queryYbnsr(String org, String type, String skssqq, String skssqz, Map<String, Object> conditions) {
        QFilter filter = period(org, type, skssqq, skssqz);
        for (Map.Entry<String, Object> entry : conditions.entrySet()) {
            filter = filter.and(new QFilter(entry.getKey(), "=", entry.getValue()));
        }
        return first("tcvat_zzs_declare_list", filter);
    }

    private static QFilter period(String org, String type, String skssqq, String skssqz) {
        return new QFilter("org", "=", Long.valueOf(org)).and(new QFilter("type", "=", type))
                .and(new QFilter("skssqq", "=", DateUtils.stringToDate2(skssqq)))
                .and(new QFilter("skssqz", "=", DateUtils.stringToDate2(skssqz)));
    }

    private static DynamicObject first(String entity, QFilter filter) {
        List<DynamicObject> rows = DataStore.find(entity, filter);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
