/* Stand-in for the tax base module's declaration data helper (replacement written for this project): creates tcvat_zzs_declare_list rows. */
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class MultiDeclareReportDataServiceHelper {

    public static final String ENTITY = "tcvat_zzs_declare_list";

    public static TaxResult<Map> create(String modelJson) {
        DeclareRequestModel model = SerializationUtils.fromJsonString(modelJson, DeclareRequestModel.class);
        if (!DataStore.find(ENTITY, new QFilter("billno", "=", model.getBillNo())).isEmpty()) {
            return TaxResult.fail("400", String.format(ResManager.loadKDString("编号为%s的申报表已存在。", "MultiDeclareReportDataServiceHelper_0", "taxc-bdtaxr-common", new Object[0]), model.getBillNo()));
        }
        return TaxResult.success(new HashMap<>(save(model, model.getId()).getFields()));
    }

    /** Saves the declaration row of the model under id (a new id when null). */
    public static DynamicObject save(DeclareRequestModel model, Long id) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        if (id != null) {
            row.set("id", id);
        }
        row.set("billno", model.getBillNo());
        row.set("org", model.getOrgId());
        row.set("type", model.getTemplateType());
        row.set("skssqq", DateUtils.stringToDate2(model.getSkssqq()));
        row.set("skssqz", DateUtils.stringToDate2(model.getSkssqz()));
        row.set("templateid", model.getTemplateId());
        row.set("templatenumber", model.getTemplateNumber());
        if (model.getBusinessMap() != null) {
            for (Map.Entry<String, String> entry : model.getBusinessMap().entrySet()) {
                row.set(entry.getKey(), entry.getValue());
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }
}
