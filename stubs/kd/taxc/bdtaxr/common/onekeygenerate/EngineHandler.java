/* Stand-in for the tax base module's one-key generation handler (replacement written for this project): checks an engine model and records the tcvat_draft row. */
package kd.taxc.bdtaxr.common.onekeygenerate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class EngineHandler {

    public void validate(EngineModel model) {
        Object taxPayerType = model.getCustom().get("taxPayerType");
        if (StringUtils.isBlank(model.getOrgId()) || StringUtils.isBlank(model.getStartDate()) || StringUtils.isBlank(model.getEndDate())
                || taxPayerType == null || StringUtils.isBlank(taxPayerType.toString())) {
            throw new KDBizException(ResManager.loadKDString("组织、税款所属期和纳税人类型不能为空。", "EngineHandler_0", "taxc-bdtaxr-common", new Object[0]));
        }
    }

    public void execute(EngineModel model) {
        DynamicObject draft = BusinessDataServiceHelper.newDynamicObject("tcvat_draft");
        draft.set("org", Long.valueOf(model.getOrgId()));
        draft.set("skssqq", DateUtils.stringToDate2(model.getStartDate()));
        draft.set("skssqz", DateUtils.stringToDate2(model.getEndDate()));
        draft.set("draftpurpose", model.getCustom().get("draftPurpose"));
        draft.set("taxpayertype", model.getCustom().get("taxPayerType"));
        SaveServiceHelper.save(new DynamicObject[]{draft});
    }
}
