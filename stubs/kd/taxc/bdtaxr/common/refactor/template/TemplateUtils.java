/* Stand-in for the tax base module's template utilities (replacement written for this project): a bdtaxr_template row by id. */
package kd.taxc.bdtaxr.common.refactor.template;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public class TemplateUtils {

    public static DynamicObject getTemplateObjectById(String id) {
        List<DynamicObject> rows = DataStore.find("bdtaxr_template", new QFilter("id", "=", Long.valueOf(id)));
        return rows.isEmpty() ? null : rows.get(0);
    }
}
