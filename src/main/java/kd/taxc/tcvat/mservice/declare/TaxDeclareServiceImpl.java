/*
 * Implements the VAT declaration service by delegating to TaxDeclareHelper and PeriodService; the
 * two map results pass through ServiceResultUtils.returnResultHandler, while the policy
 * confirmation is returned as the helper gives it.
 */
package kd.taxc.tcvat.mservice.declare;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.mservice.api.declare.TaxDeclareService;

/**
 * 纳税申报微服务接口
 */
public class TaxDeclareServiceImpl implements TaxDeclareService {

    @Override
    public Map<String, Object> getTemplateType(String type, String orgId, String startDate, String endDate, String draftPurpose) {
        Map<String, Object> map = TaxDeclareHelper.getTemplateType(type, orgId, startDate, endDate, draftPurpose);
        return ServiceResultUtils.returnResultHandler(map);
    }

    @Override
    public Map<String, Object> getPreTaxPeriod(String draftPurpose, String orgId) {
        // The latest period is found relative to the moment of the call, so repeated calls can
        // differ; the Date map is copied into an Object map to match the result handler's
        // parameter type.
        Map<String, Date> map = PeriodService.getPreTaxPeriod(draftPurpose, orgId, new Date());
        Map<String, Object> result = new HashMap<>(16);
        result.putAll(map);

        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public DynamicObject getPolicyConfirm(String entityName, Long sbbid) {
        return TaxDeclareHelper.getPolicyConfirm(entityName, sbbid);
    }
}
