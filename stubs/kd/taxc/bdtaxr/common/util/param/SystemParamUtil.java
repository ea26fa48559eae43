/* Stand-in for the tax base module's system parameters (replacement written for this project): rows of bos_sysparam (app, name, org, value). */
package kd.taxc.bdtaxr.common.util.param;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public class SystemParamUtil {

    public static boolean getZeroDeclareParameter(String app, String name, Long org) {
        List<DynamicObject> rows = find(app, name, Collections.singletonList(org));
        return !rows.isEmpty() && rows.get(0).getBoolean("value");
    }

    public static Map<Long, Object> getAppParameterBatch(String app, String name, List<Long> orgs) {
        Map<Long, Object> values = new HashMap<>();
        for (DynamicObject row : find(app, name, orgs)) {
            values.putIfAbsent(row.getLong("org"), row.get("value"));
        }
        return values;
    }

    private static List<DynamicObject> find(String app, String name, List<Long> orgs) {
        return DataStore.find("bos_sysparam", new QFilter("app", "=", app), new QFilter("name", "=", name), new QFilter("org", "in", orgs));
    }
}
