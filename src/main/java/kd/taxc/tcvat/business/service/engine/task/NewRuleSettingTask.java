/*
 * Builds one unsaved detail row per rule entry for one org and one month.
 * NewRuleSettingUtils.fetch picks the source rows and sum totals them under the entry's sign
 * settings. Each row is tagged with the serial number, the rule id, the entry's bizname and the
 * fetch type. usedIds and repeats come from the caller and are filled by fetch.
 */
package kd.taxc.tcvat.business.service.engine.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;

/**
 * One detail row per rule entry for the org and month (yyyy-MM); returns the rows, saves nothing.
 */
public class NewRuleSettingTask implements Callable<Object> {

    /**
     * Ids of source rows already counted, mapped to their entity; only invoiced fetches touch it.
     */
    private final Map<String, String> usedIds;
    /**
     * Rows skipped as already counted, keyed by id, holding their field values.
     */
    private final Map<String, Map<String, Object>> repeats;
    private final DynamicObject rule;
    private final DynamicObjectCollection entries;
    private final String serialno;
    private final String entity;
    private final String taxRate;
    private final String suffix;
    private final String fetchType;
    private final String month;
    /**
     * Set from the model in the constructor; protected so a subclass can point the task at another
     * org.
     */
    protected long org;

    public NewRuleSettingTask(Map<String, String> usedIds, Map<String, Map<String, Object>> repeats, DynamicObject rule,
            TcvatEngineModel model, DynamicObjectCollection entries, String serialno, String entity, String taxRate,
            String suffix, String fetchType, String month) {
        this.usedIds = usedIds;
        this.repeats = repeats;
        this.rule = rule;
        this.entries = entries;
        this.serialno = serialno;
        this.entity = entity;
        this.taxRate = taxRate;
        this.suffix = suffix;
        this.fetchType = fetchType;
        this.month = month;
        this.org = Long.parseLong(model.getOrgId());
    }

    @Override
    public List<DynamicObject> call() {
        // Only GET_DATE_TYPE_ZYSR counts as invoiced. It alone filters by taxRate, skips
        // duplicates through usedIds, and writes invoiceamount/taxamount instead of amount.
        boolean invoiced = RuleSettingConstant.GET_DATE_TYPE_ZYSR.equals(fetchType);
        // month is yyyy-MM; appending -01 and taking that month's last day covers the whole month.
        Date from = DateUtils.stringToDate2(month + "-01");
        Date to = DateUtils.getLastDateOfMonth2(from);
        List<DynamicObject> details = new ArrayList<>();
        for (DynamicObject entry : entries) {
            List<DynamicObject> rows = NewRuleSettingUtils.fetch(entry, suffix, org, from, to,
                    invoiced ? taxRate : null, usedIds, repeats);
            BigDecimal amount = NewRuleSettingUtils.sum(entry, suffix, rows);
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(entity);
            detail.set("serialno", serialno);
            detail.set("org", org);
            detail.set("ruleid", rule.getLong("id"));
            detail.set("bizname", entry.getString("bizname" + suffix));
            detail.set("fetchtype", fetchType);
            if (invoiced) {
                detail.set("invoiceamount", amount);
                // Tax is summed under the same absolute and direction settings as the amount.
                detail.set("taxamount", NewRuleSettingUtils.sum(entry, suffix, rows, "taxamount"));
            } else {
                detail.set("amount", amount);
            }
            details.add(detail);
        }
        return details;
    }
}
