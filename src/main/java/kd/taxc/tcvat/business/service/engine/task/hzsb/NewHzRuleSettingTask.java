/*
 * Same task as NewRuleSettingTask, but it fetches the rows of one sub-org of a summary
 * declaration.
 */
package kd.taxc.tcvat.business.service.engine.task.hzsb;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;

/**
 * The rule task for one sub-org of a summary declaration.
 */
public class NewHzRuleSettingTask extends NewRuleSettingTask {

    public NewHzRuleSettingTask(Map<String, String> usedIds, Long subOrgId, Map<String, Map<String, Object>> repeats,
            DynamicObject rule, TcvatEngineModel model, DynamicObjectCollection entries, String serialno, String entity,
            String taxRate, String suffix, String fetchType, String month) {
        super(usedIds, repeats, rule, model, entries, serialno, entity, taxRate, suffix, fetchType, month);
        // Must come after super, which sets org from the model. Every fetch in call then filters
        // on subOrgId, while the rule, entries and month stay the parent's.
        this.org = subOrgId;
    }
}
