/* Stand-in for the tax base module's declaration helper (replacement written for this project): the template of a type valid for a period (bdtaxr_template). */
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclareServiceHelper {

    public static Long getTemplateId(DeclareRequestModel model) {
        Date start = DateUtils.stringToDate2(model.getSkssqq());
        Date end = DateUtils.stringToDate2(model.getSkssqz());
        for (DynamicObject template : DataStore.find("bdtaxr_template", new QFilter("templatetype", "=", model.getTemplateType()))) {
            if (DateUtils.covers(template.getDate("startdate"), template.getDate("enddate"), start, end)) {
                return template.getLong("id");
            }
        }
        return null;
    }
}
