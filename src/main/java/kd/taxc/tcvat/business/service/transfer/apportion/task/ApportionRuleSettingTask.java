/*
 * For one org and date range, totals each entry's source rows and returns one unsaved
 * tcvat_accdetail_income row per entry, in entry order, holding only amount.
 */
package kd.taxc.tcvat.business.service.transfer.apportion.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;

/**
 * Per entry one row holding the fetched amount for param org and startDate..endDate, in entry order.
 */
public class ApportionRuleSettingTask implements Callable<Object> {

    private final DynamicObjectCollection entries;
    private final Map<String, Object> param;
    private final String suffix;

    public ApportionRuleSettingTask(DynamicObjectCollection entries, Map<String, Object> param, String suffix) {
        this.entries = entries;
        this.param = param;
        this.suffix = suffix;
    }

    @Override
    public List<DynamicObject> call() {
        // param must hold org, startDate and endDate as strings; the casts and Long.parseLong fail
        // otherwise.
        long org = Long.parseLong((String) param.get("org"));
        Date from = DateUtils.stringToDate2((String) param.get("startDate"));
        Date to = DateUtils.stringToDate2((String) param.get("endDate"));
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject entry : entries) {
            // Without a rate there is no duplicate skipping. The null maps are never read, and a
            // source row that matches two entries counts in both.
            List<DynamicObject> rows = NewRuleSettingUtils.fetch(entry, suffix, org, from, to, null, null, null);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("tcvat_accdetail_income");
            // sum applies the entry's absolute and direction settings.
            row.set("amount", NewRuleSettingUtils.sum(entry, suffix, rows));
            result.add(row);
        }
        return result;
    }
}
