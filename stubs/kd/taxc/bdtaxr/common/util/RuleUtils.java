/* Stand-in for the tax base module's rule lookup (replacement written for this project): the org's and the shared rules of a type and purpose. */
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;

public class RuleUtils {

    /** Whole stored rule rows (entries included) whose org is the org or that are shared; taxpayerKind is not stored on the rules. */
    public static Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(Long org, RuleTypeEnum type, String taxpayerKind, String rulePurpose) {
        QFilter ofOrg = new QFilter("org", "=", org);
        List<DynamicObject> rules = new ArrayList<>();
        for (DynamicObject rule : DataStore.find(type.getEntityName(), new QFilter("rulepurpose", "=", rulePurpose))) {
            if (ofOrg.test(rule) || rule.getBoolean("sharing")) {
                rules.add(rule);
            }
        }
        Map<RuleTypeEnum, List<DynamicObject>> result = new HashMap<>(2);
        result.put(type, rules);
        return result;
    }
}
