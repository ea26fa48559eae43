/*
 * Computes income totals for an org's tax period from its income rules. It covers every org in the
 * org's declaration plan and every period date that TaxDeclarationService.getRealQuarter returns.
 * For each org, date and income rule it starts three NewHzRuleSettingTask fetches in parallel
 * (invoice, other income and uninvoiced income), waits for all three, and keeps their rounded sum
 * on an in-memory summary object. The summaries are then added up overall and by tax method id
 * into four result keys. The two concurrent maps created per call are passed to every task, so the
 * dedup state they hold spans all orgs, dates and rules of the run.
 */
package kd.taxc.tcvat.mservice.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.hzsb.NewHzRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;
import kd.taxc.tcvat.common.util.UUID;

public class YbhzIncomeEngineService {

    private static Log logger = LogFactory.getLog(YbhzIncomeEngineService.class);

    /**
     * Tax method ids whose amounts are summed into jyzstaxamount; ids 3 and 19 get their own
     * totals below.
     */
    private static final Set<String> TAX_METHOD_JYZS = new HashSet<String>() {
        {
            add("4");
            add("5");
        }
    };

    public Map<String, BigDecimal> execute(Map<String, Object> param) throws Exception {
        String orgId = (String) param.get("org");
        String startDateStr = (String) param.get("startDate");
        Date startDate = DateUtils.stringToDate(startDateStr);
        String endDateStr = (String) param.get("endDate");
        Date endDate = DateUtils.stringToDate(endDateStr);
        TcvatEngineModel model = new TcvatEngineModel(orgId, startDateStr, endDateStr);
        // The whole param map is copied into the model's custom values so the tasks can read it.
        // taxPayerType defaults to zzsybnsr below when absent.
        model.getCustom().putAll(param);
        String rulePurpose = (String) param.get("rulePurpose");
        // 记录收入规则已使用的发票明细 id，累加销售额时作去重用
        Map<String, String> allInvoiceItemIdBeUsedByIncomeRuleXseMap = new ConcurrentHashMap<>();
        // 重复的销售额数据
        Map<String, Map<String, Object>> repeatInvoiceDataMap = new ConcurrentHashMap<>();
        // 台账汇总数据
        List<DynamicObject> summaryList = new ArrayList<>();
        // Every date reruns every rule, so summaries multiply as orgs × dates × rules: 2 orgs, 3
        // dates and 4 rules give 24 summaries.
        List<String> dateList = TaxDeclarationService.getRealQuarter(rulePurpose, model.getOrgId(), model.getStartDate(), model.getEndDate());
        List<Long> orglist = queryOrgList(orgId, startDate, endDate);
        for (Long suborgid : orglist) {
            // Rules, including sharing rules, are loaded once per sub-org and reused for each
            // date.
            List<DynamicObject> incomeRuleList = RuleUtils.getSharingAndOrgRules(suborgid, RuleTypeEnum.INCOME, "ybnsr", rulePurpose).get(RuleTypeEnum.INCOME);
            for (String date : dateList) {
                for (DynamicObject incomeRule : incomeRuleList) {
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(DraftConstant.YBHZ_HZ_ACCOUNT_SUMMARY);
                    DynamicObject summary = new DynamicObject(entityType);
                    String serialno = UUID.randomUUID();
                    // The summary records the requested org and range, not the sub-org or the date
                    // currently being processed.
                    summary.set("org", orgId);
                    summary.set("startdate", startDate);
                    summary.set("enddate", endDate);
                    summary.set("ruleid", incomeRule.get("id"));
                    summary.set("taxpayertype", model.getCustom().getOrDefault("taxPayerType", "zzsybnsr"));
                    DynamicObject taxmethodValue = incomeRule.getDynamicObject("taxation");
                    // The method name is stored for display, while the id drives the grouping at
                    // the end.
                    summary.set("taxmethod", taxmethodValue.get("name"));
                    summary.set("taxmethodtype", taxmethodValue.get("id"));
                    String taxrate = incomeRule.getDynamicObject("taxrate").getString("name");
                    summary.set("taxrate", taxrate);
                    // The summary keeps the rate's displayed name, and the tasks receive the form
                    // returned by NewRuleSettingUtils.trimTaxRate.
                    taxrate = NewRuleSettingUtils.trimTaxRate(taxrate);

                    // 收入-发票取数
                    NewHzRuleSettingTask invoiceTask =
                            new NewHzRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleXseMap, suborgid, repeatInvoiceDataMap, incomeRule, model,
                                    incomeRule.getDynamicObjectCollection("invoiceentity"), serialno, DraftConstant.YBHZ_HZ_INVOICE_DETAIL, taxrate, "12",
                                    RuleSettingConstant.GET_DATE_TYPE_ZYSR, date);
                    // Submitting only queues the task, and all three submits happen before any
                    // wait, so the three fetches overlap.
                    List<Future<Object>> invoiceFutures = ThreadPoolsService.getInstance().submitReturnFuture(invoiceTask);

                    // 其他收入
                    NewHzRuleSettingTask otherInvoiceTask =
                            new NewHzRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleXseMap, suborgid, repeatInvoiceDataMap, incomeRule, model,
                                    incomeRule.getDynamicObjectCollection("entryentity1"), serialno, DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL, taxrate, "1",
                                    RuleSettingConstant.GET_DATE_TYPE_QTSR, date);
                    List<Future<Object>> otherFutures = ThreadPoolsService.getInstance().submitReturnFuture(otherInvoiceTask);

                    // 收入-未开票收入
                    NewHzRuleSettingTask ruleSettingTask =
                            new NewHzRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleXseMap, suborgid, repeatInvoiceDataMap, incomeRule, model,
                                    incomeRule.getDynamicObjectCollection("entryentity"), serialno, DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL, taxrate, "",
                                    RuleSettingConstant.GET_DATE_TYPE_WKPSR, date);
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);

                    // 发票取数
                    List<DynamicObject> invoiceList = EngineTask.getFutureList(invoiceFutures);
                    // Invoice rows are summed on their invoiceamount field, while the two
                    // accounting lists use IncomeUtils.getAccountingAmount.
                    BigDecimal invoiceamount = IncomeUtils.getInvoiceTotalAmount(invoiceList, "invoiceamount");

                    // 其他收入
                    List<DynamicObject> otherAccountingList = EngineTask.getFutureList(otherFutures);
                    BigDecimal otherAccount = IncomeUtils.getAccountingAmount(otherAccountingList);

                    // 未开发票收入取数
                    List<DynamicObject> accountingList = EngineTask.getFutureList(futures);
                    BigDecimal accountingamount = IncomeUtils.getAccountingAmount(accountingList);

                    // The three parts are added with half-up rounding into the summary's
                    // taxamount.
                    BigDecimal totalAmount = BigDecimalUtil.addWithHalfUp(new BigDecimal[]{invoiceamount, otherAccount, accountingamount});
                    summary.set("taxamount", totalAmount);
                    summaryList.add(summary);
                }
            }
        }
        Map<String, BigDecimal> resultMap = new HashMap<>(8);
        BigDecimal taxAmount = BigDecimal.ZERO;
        BigDecimal jyzsTaxAmount = BigDecimal.ZERO;
        BigDecimal msTaxAmount = BigDecimal.ZERO;
        BigDecimal ckmsAmount = BigDecimal.ZERO;
        // With no summaries the map is returned with no keys at all, not with zero values.
        if (CollectionUtils.isEmpty(summaryList)) {
            return resultMap;
        }
        // Every summary adds to taxamount, and one whose method id is 4 or 5, 3, or 19 also adds
        // to the matching narrower total. For example, 100 (id 4), 50 (id 3) and 30 (id 7) give
        // taxamount 180, jyzstaxamount 100, mstaxamount 50 and ckmsamount 0.
        for (DynamicObject object : summaryList) {
            taxAmount = taxAmount.add(object.getBigDecimal("taxamount"));
            if (TAX_METHOD_JYZS.contains(object.getString("taxmethodtype"))) {
                jyzsTaxAmount = jyzsTaxAmount.add(object.getBigDecimal("taxamount"));
            }
            if ("3".equals(object.getString("taxmethodtype"))) {
                msTaxAmount = msTaxAmount.add(object.getBigDecimal("taxamount"));
            }
            if ("19".equals(object.getString("taxmethodtype"))) {
                ckmsAmount = ckmsAmount.add(object.getBigDecimal("taxamount"));
            }
        }
        resultMap.put("taxamount", taxAmount);
        resultMap.put("jyzstaxamount", jyzsTaxAmount);
        resultMap.put("mstaxamount", msTaxAmount);
        resultMap.put("ckmsamount", ckmsAmount);
        return resultMap;
    }

    /**
     * Finds the declaration plan covering the org and range, then reads that plan's org rows
     * ordered by level. distinct keeps each org id once, at its first position, so processing
     * follows the plan's level order.
     */
    private List<Long> queryOrgList(String orgId, Date startDate, Date endDate) {
        // 查询当前组织的申报方案
        DynamicObject declarePlanObject = OrgUtils.getOrgDeclarePlan(Long.parseLong(orgId), startDate, endDate);
        // 按级次查询申报方案下的组织
        DynamicObjectCollection collection = QueryServiceHelper.query("tctb_org_group_latest",
                "orgrow.orgid as orgid,orgrow.levelname as levelname,orgrow.declaration,orgrow.issuesbb as issuesbb,orgrow.parentid as parentid",
                new QFilter[] {new QFilter("id", "=", declarePlanObject.getLong("id"))}, "orgrow.level");
        return collection.stream().map(c -> c.getLong("orgid")).distinct().collect(Collectors.toList());
    }
}
