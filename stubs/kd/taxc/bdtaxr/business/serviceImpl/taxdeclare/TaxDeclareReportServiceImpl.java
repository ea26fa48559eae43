/* Stand-in for the tax base module's declaration report service (replacement written for this project): saves the declaration row. */
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.taxc.bdtaxr.business.service.taxdeclare.TaxDeclareReportService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.helper.tpo.declare.MultiDeclareReportDataServiceHelper;

public class TaxDeclareReportServiceImpl implements TaxDeclareReportService {

    /** Saves the row, replacing the one business map "cache_sbbid" names when given. */
    @Override
    public void recalDeclare(String modelJson) {
        DeclareRequestModel model = SerializationUtils.fromJsonString(modelJson, DeclareRequestModel.class);
        String cacheId = model.getBusinessMap() == null ? null : model.getBusinessMap().get("cache_sbbid");
        MultiDeclareReportDataServiceHelper.save(model, StringUtils.isNotBlank(cacheId) ? Long.valueOf(cacheId) : model.getId());
    }
}
