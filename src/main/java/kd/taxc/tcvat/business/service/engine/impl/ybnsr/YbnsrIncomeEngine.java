/*
 * Each income rule of the org yields a summary and three fetches: invoiced income, other income
 * and uninvoiced income. Each fetch is a NewRuleSettingTask over one entry collection of the rule.
 * A fresh serial number ties the summary to its detail rows. The summary adds up the fetched
 * amounts, and the engine returns summary and details as one flat list.
 */
package kd.taxc.tcvat.business.service.engine.impl.ybnsr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;
import kd.taxc.tcvat.common.util.UUID;

/**
 * 收入台账: per income rule of the model's org one tcvat_account_summary row plus the detail rows
 * of its three fetches. Returns them; EngineUtils saves them.
 */
public class YbnsrIncomeEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    @Override
    public Object call() throws Exception {
        TcvatEngineModel model = getModel();
        List<DynamicObject> rules = RuleUtils.getSharingAndOrgRules(Long.parseLong(model.getOrgId()),
                RuleTypeEnum.INCOME, "ybnsr", "nssb").get(RuleTypeEnum.INCOME);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject rule : rules) {
            // One serial number per rule links its summary to all its detail rows.
            String serialno = UUID.randomUUID();
            String rateName = rule.getDynamicObject("taxrate").getString("name");
            // The trimmed rate (for example "13%" becomes "0.13") is what invoiced rows are
            // filtered on. The other two fetches pass it but do not filter by it.
            String rate = NewRuleSettingUtils.trimTaxRate(rateName);
            // The suffixes "12", "1" and "" pick which set of entry fields (table, amountfield,
            // bizname, absolute, datadirection) each fetch reads.
            List<DynamicObject> invoices = fetch(rule, "invoiceentity", serialno, "tcvat_income_invoice", rate, "12",
                    RuleSettingConstant.GET_DATE_TYPE_ZYSR);
            List<DynamicObject> others = fetch(rule, "entryentity1", serialno, "tcvat_accdetail_income", rate, "1",
                    RuleSettingConstant.GET_DATE_TYPE_QTSR);
            List<DynamicObject> uninvoiced = fetch(rule, "entryentity", serialno, "tcvat_accdetail_income", rate, "",
                    RuleSettingConstant.GET_DATE_TYPE_WKPSR);
            BigDecimal invoiceAmount = IncomeUtils.getInvoiceTotalAmount(invoices, "invoiceamount");
            DynamicObject taxation = rule.getDynamicObject("taxation");
            DynamicObject summary = BusinessDataServiceHelper.newDynamicObject("tcvat_account_summary");
            summary.set("serialno", serialno);
            summary.set("jzjt", rule.get("jzjt"));
            summary.set("org", Long.parseLong(model.getOrgId()));
            summary.set("taxperiod", model.getCustom().get("taxperiod"));
            summary.set("ruleid", rule.getLong("id"));
            summary.set("description", rule.getString("name"));
            summary.set("taxmethod", taxation.getString("name"));
            summary.set("taxmethodtype", taxation.get("id"));
            summary.set("taxrate", rateName);
            summary.set("invoiceamount", invoiceAmount);
            // amount plus tax of the invoices
            summary.set("invoicetaxamount", invoiceAmount.add(IncomeUtils.getInvoiceTotalAmount(invoices, "taxamount")));
            // taxamount adds invoice amounts without their tax to the other and uninvoiced
            // amounts. For example, invoices 100 with tax 13, others 20 and uninvoiced 5 give
            // invoicetaxamount 113 and taxamount 125.
            summary.set("taxamount", invoiceAmount.add(IncomeUtils.getAccountingAmount(others))
                    .add(IncomeUtils.getAccountingAmount(uninvoiced)));
            // Order per rule: summary, invoice details, other details, uninvoiced details.
            result.add(summary);
            result.addAll(invoices);
            result.addAll(others);
            result.addAll(uninvoiced);
        }
        return result;
    }

    private List<DynamicObject> fetch(DynamicObject rule, String entryName, String serialno, String entity, String rate,
            String suffix, String fetchType) {
        TcvatEngineModel model = getModel();
        // New maps are made per fetch, so skipping duplicate ids works only among the entries of
        // one fetch, not across fetches or rules. The month is the first seven characters of the
        // model start date, so only that month is fetched.
        return new NewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule, model,
                rule.getDynamicObjectCollection(entryName), serialno, entity, rate, suffix, fetchType,
                model.getStartDate().substring(0, 7)).call();
    }
}
