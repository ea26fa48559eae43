/*
 * Computes the amounts behind an input-tax transfer-out apportionment ratio and records where each
 * amount came from. getAmount finds the apportion rule whose transfer-out type number matches the
 * request, then runs unableDeductTax, totalSales and projectSales in that order. Each of these
 * fills one key of the result map (unablededucttax, totalsales, projectsales) and appends detail
 * records to one shared list. An amount is fetched by submitting an ApportionRuleSettingTask over
 * one entry collection of the rule and summing the results, or, when the rule's draft flag is set,
 * read from the incomeamount map in the params. Finally the bill's old detail rows are deleted and
 * the collected ones are saved in one batch.
 */
package kd.taxc.tcvat.mservice.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.transfer.apportion.task.ApportionRuleSettingTask;

/**
 * 进项转出比例服务
 */
public class TransferOutProportionServiceImpl {

    private static Log logger = LogFactory.getLog(TransferOutProportionServiceImpl.class);
    /**
     * Entity that holds the per-source detail rows, tied to a bill through its sbbid field.
     */
    private static final String BILL_INFO_ENTITY = "til_proportion_bill_info";

    /**
     * Params read here and in the helpers are org (a numeric string), transferouttype, an optional
     * billId, startDate, incomeamount for draft-based rules, and whatever the apportion tasks
     * read. Exceptions from the worker tasks propagate to the caller.
     */
    public Map<String, BigDecimal> getAmount(Map<String, Object> param) throws Exception {
        logger.info("开始执行进项分摊比例台账引擎");
        long start = System.currentTimeMillis();
        String orgId = (String) param.get("org");
        Map<String, BigDecimal> resultMap = new HashMap<>(16);
        List<DynamicObject> allDetailList = new ArrayList<>(12);  // 收集所有明细数据
        // Rules come from both shared and org-specific settings, and only the APPORTION list of
        // the returned map is used.
        List<DynamicObject> apportionRuleList = RuleUtils.getSharingAndOrgRules(Long.parseLong(orgId), RuleTypeEnum.APPORTION, "ybnsr", "nssb")
                .get(RuleTypeEnum.APPORTION);
        List<DynamicObject> summaryInvoiceList = new ArrayList<>();
        // Only the first rule whose type number equals transferouttype is processed, because the
        // break ends the loop. If none matches, both the result map and the detail list stay
        // empty.
        for (DynamicObject rule : apportionRuleList) {
            // 找到该转出类型的规则
            String transferOutType = rule.getDynamicObject("wfhfzclxbasedata").getString("number");
            if (transferOutType.equals(param.get("transferouttype"))) {
                this.unableDeductTax(rule, summaryInvoiceList, param, resultMap, allDetailList);
                this.totalSales(rule, summaryInvoiceList, param, resultMap, allDetailList);
                this.projectSales(rule, summaryInvoiceList, param, resultMap, allDetailList);
                break;
            }
        }

        // 统一保存所有进项转出比例分摊明细
        String billId = param.containsKey("billId") ? param.get("billId").toString() : "-1";
        // Runs even when no rule matched, so in that case the bill's existing details are deleted
        // and nothing is saved in their place.
        saveProportionDetails(billId, allDetailList, param);

        logger.info("结束执行进项分摊比例台账引擎，耗时：" + (System.currentTimeMillis() - start));
        return resultMap;
    }

    /**
     * 保存进项转出比例分摊明细
     * 
     * @param billId
     *            报表ID
     * @param detailList
     *            明细列表
     * @param param
     *            参数
     */
    private void saveProportionDetails(String billId, List<DynamicObject> detailList, Map<String, Object> param) {
        try {
            // 先删除旧数据
            deleteOldDetails(billId);

            // 批量保存新明细数据
            SaveServiceHelper.save(detailList.toArray(new DynamicObject[0]));

            logger.info("保存进项转出比例分摊明细成功，共 " + detailList.size() + " 条");
        } catch (Exception e) {
            logger.error("保存进项转出比例分摊明细失败", e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * 删除旧明细
     *
     * @param billId 报表ID
     */
    private void deleteOldDetails(String billId) {
        try {
            // billId must be a numeric string; the default "-1" becomes the filter sbbid = -1.
            QFilter parentFilter = new QFilter("sbbid", "=", Long.parseLong(billId));

            // 查询要删除的数据（用于日志）
            DynamicObjectCollection oldDetails = QueryServiceHelper.query(BILL_INFO_ENTITY, "id", new QFilter[] {parentFilter});

            if (!oldDetails.isEmpty()) {
                DeleteServiceHelper.delete(BILL_INFO_ENTITY, new QFilter[] {parentFilter});
                logger.info("删除旧明细成功，共 " + oldDetails.size() + " 条");
            }
        } catch (Exception e) {
            logger.error("删除旧明细失败", e);
        }
    }

    /**
     * 获取不可抵扣的进项税额（收集明细）
     * 
     * @param rule
     *            规则
     * @param summaryInvoiceList
     *            汇总发票明细列表
     * @param param
     *            参数
     * @param resultMap
     *            结果集
     * @param allDetailList
     *            所有明细列表（用于批量保存）
     * @throws Exception
     *             异常
     */
    private void unableDeductTax(DynamicObject rule, List<DynamicObject> summaryInvoiceList, Map<String, Object> param, Map<String, BigDecimal> resultMap,
            List<DynamicObject> allDetailList) throws Exception {
        // The unable-deduct sources live in entryentity. The empty suffix passed to the task and
        // to collectDetails means entry fields are read without a suffix, e.g. bizname.
        DynamicObjectCollection unablePartition = rule.getDynamicObjectCollection("entryentity");
        ApportionRuleSettingTask apportionRuleSettingTask = new ApportionRuleSettingTask(unablePartition, param, "");
        // getFutureList blocks until every returned future finishes and concatenates their results
        // in future order.
        List<Future<Object>> apportionFutures = ThreadPoolsService.getInstance().submitReturnFuture(apportionRuleSettingTask);
        List<DynamicObject> invoiceList = getFutureList(apportionFutures);
        summaryInvoiceList.addAll(invoiceList);

        // 收集明细到统一列表
        collectDetails(invoiceList, allDetailList, "unablededucttax", param, rule.getDynamicObjectCollection("entryentity"), "");

        // The ledger amount is the sum over the fetched rows as computed by
        // IncomeUtils.getAccountingAmount.
        BigDecimal unablededucttax = IncomeUtils.getAccountingAmount(invoiceList);
        resultMap.put("unablededucttax", unablededucttax);
    }

    /**
     * 获取总销售额（收集明细）
     * 
     * @param rule
     *            规则
     * @param summaryInvoiceList
     *            汇总发票明细列表
     * @param param
     *            参数
     * @param resultMap
     *            结果集
     * @param allDetailList
     *            所有明细列表（用于批量保存）
     * @throws Exception
     *             异常
     */
    public void totalSales(DynamicObject rule, List<DynamicObject> summaryInvoiceList, Map<String, Object> param, Map<String, BigDecimal> resultMap,
            List<DynamicObject> allDetailList) throws Exception {
        // isfromdraft1 chooses between the draft total and a fresh fetch from entryentity1 with
        // suffix 1, which reads fields such as bizname1.
        boolean incomeDraft = rule.getBoolean("isfromdraft1");
        if (incomeDraft) {
            // The draft map's keys match those produced by YbhzIncomeEngineService.execute, where
            // taxamount is the sum over all summary rows.
            Map<String, BigDecimal> incomeDataMap = (Map<String, BigDecimal>) param.get("incomeamount");
            resultMap.put("totalsales", incomeDataMap.get("taxamount"));
            // 记录引用草稿的明细
            allDetailList.add(createDraftDetail(param, "totalsales", incomeDataMap.get("taxamount")));
        } else {
            DynamicObjectCollection totalSalesPartition = rule.getDynamicObjectCollection("entryentity1");
            ApportionRuleSettingTask apportionRuleSettingTask = new ApportionRuleSettingTask(totalSalesPartition, param, "1");
            List<Future<Object>> apportionFutures = ThreadPoolsService.getInstance().submitReturnFuture(apportionRuleSettingTask);
            List<DynamicObject> invoiceList = getFutureList(apportionFutures);
            summaryInvoiceList.addAll(invoiceList);

            // 收集明细到统一列表
            collectDetails(invoiceList, allDetailList, "totalsales", param, rule.getDynamicObjectCollection("entryentity1"), "1");

            BigDecimal totalSales = IncomeUtils.getAccountingAmount(invoiceList);

            resultMap.put("totalsales", totalSales);
        }
    }

    /**
     * 获取项目销售额（收集明细）
     * <p>
     * 处理流程：
     * 1. 根据转出类型获取对应的草稿取数配置
     * 2. 如果引用草稿：
     * - 转出类型1：取 mstaxamount 与 ckmsamount 之和
     * - 其他类型：取简易征收取数
     * 3. 如果不引用草稿：
     * - 按转出类型查询对应的分录（entryentity12/13/11）并取数
     * 4. 将取数结果存入 resultMap，明细结果存入 allDetailList
     *
     * @param rule               当前转出类型对应的规则
     * @param summaryInvoiceList 用于汇总所有发票明细数据
     * @param param              报表相关参数
     * @param resultMap          最终返回的结果集
     * @param allDetailList      所有明细列表（用于批量保存）
     * @throws Exception 异常
     */
    private void projectSales(DynamicObject rule, List<DynamicObject> summaryInvoiceList,
                              Map<String, Object> param,
                              Map<String, BigDecimal> resultMap,
                              List<DynamicObject> allDetailList) throws Exception {
        // The type number picks a matching draft flag, entry collection and suffix. Type 1 gives
        // isfromdraft12, entryentity12 and 12; type 14 gives isfromdraft13, entryentity13 and 13;
        // any other type gives isfromdraft11, entryentity11 and 11.
        String transferOutType = rule.getDynamicObject("wfhfzclxbasedata").getString("number");

        // 根据转出类型确定是否引用草稿，以及需要取的数据项
        boolean incomeDraft = rule.getBoolean(
                "1".equals(transferOutType) ? "isfromdraft12" :
                        "14".equals(transferOutType) ? "isfromdraft13" : "isfromdraft11");

        if (incomeDraft) {
            // 引用草稿：直接从草稿数据中获取
            Map<String, BigDecimal> incomeDataMap = (Map<String, BigDecimal>) param.get("incomeamount");

            BigDecimal result;
            // In the type 1 sum a missing key counts as zero, so mstaxamount 100 with no
            // ckmsamount gives 100.
            if ("1".equals(transferOutType)) {
                // 转出类型1: mstaxamount + ckmsamount
                result = incomeDataMap.getOrDefault("mstaxamount", BigDecimal.ZERO)
                        .add(incomeDataMap.getOrDefault("ckmsamount", BigDecimal.ZERO));
            } else {
                // 其他类型: 简易征收
                result = incomeDataMap.get("jyzstaxamount");
            }

            resultMap.put("projectsales", result);
            allDetailList.add(createDraftDetail(param, "projectsales", result));
        } else {
            // 不引用草稿：按转出类型对应的分录取数
            String entry = "1".equals(transferOutType) ? "entryentity12" :
                    "14".equals(transferOutType) ? "entryentity13" : "entryentity11";
            DynamicObjectCollection projectSalesPartition = rule.getDynamicObjectCollection(entry);

            // The task suffix is chosen by the same type test as the entry, so it equals the entry
            // name's last two characters, which is how collectDetails derives it below:
            // entryentity13 gives 13.
            ApportionRuleSettingTask apportionRuleSettingTask =
                    new ApportionRuleSettingTask(projectSalesPartition, param,
                            "1".equals(transferOutType) ? "12" : "14".equals(transferOutType) ? "13" :
                                    "11");

            List<Future<Object>> apportionFutures =
                    ThreadPoolsService.getInstance().submitReturnFuture(apportionRuleSettingTask);
            List<DynamicObject> invoiceList = getFutureList(apportionFutures);
            summaryInvoiceList.addAll(invoiceList);

            // 收集明细
            collectDetails(invoiceList, allDetailList, "projectsales", param,
                    rule.getDynamicObjectCollection(entry), entry.substring(entry.length() - 2));
            BigDecimal projectSales = IncomeUtils.getAccountingAmount(invoiceList);
            resultMap.put("projectsales", projectSales);
        }
    }

    /**
     * 创建引用草稿的标记明细
     * 
     * @param param
     *            参数
     * @param fetchItemNumber
     *            取数项编码
     * @param fetchAmount
     *            取数金额
     * @return 明细对象
     */
    private DynamicObject createDraftDetail(Map<String, Object> param, String fetchItemNumber, BigDecimal fetchAmount) {
        // Defaults: bill -1 when billId is absent, org 0 when org is absent, and an empty tax
        // period string when startDate is missing. That empty string is passed to
        // DateUtils.stringToDate2 as is.
        String billId = param.containsKey("billId") ? param.get("billId").toString() : "-1";
        String orgId = (String) param.get("org");
        String taxPeriod = param.get("startDate") != null ? param.get("startDate").toString() : "";

        // The source-describing fields are left blank or zero because the amount came from the
        // draft rather than from a table, and bizname holds the fixed value dgqs.
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(BILL_INFO_ENTITY);
        detail.set("sbbid", Long.parseLong(billId));  // 设置报表ID
        detail.set("fetchitemnumber", fetchItemNumber);
        detail.set("fetchamount", fetchAmount);
        detail.set("bizname", "dgqs");
        detail.set("org", orgId != null ? Long.parseLong(orgId) : 0L);
        detail.set("taxperiod", DateUtils.stringToDate2(taxPeriod));
        detail.set("datatype", "");
        detail.set("table", 0L);
        detail.set("amountfield", 0L);
        detail.set("filtercondition", "");
        detail.set("datadirection", "");
        detail.set("absolute", "");
        detail.set("conditionjson", "");

        return detail;
    }

    /**
     * 收集明细数据到全局列表
     * 
     * @param invoiceList
     *            发票列表
     * @param allDetailList
     *            所有明细列表（全局）
     * @param dataType
     *            数据类型
     * @param param
     *            参数
     * @param entryentityList
     *            分录集合
     * @param suffix
     *            字段后缀
     */
    public void collectDetails(List<DynamicObject> invoiceList, List<DynamicObject> allDetailList, String dataType, Map<String, Object> param,
                               DynamicObjectCollection entryentityList, String suffix) {
        // Nothing is collected when the fetch returned no rows, even if the rule has entries.
        if (invoiceList == null || invoiceList.isEmpty()) {
            return;
        }

        String orgId = (String) param.get("org");
        // Unlike createDraftDetail, this method requires startDate to be present.
        String taxPeriod = param.get("startDate").toString();
        String billId = param.containsKey("billId") ? param.get("billId").toString() : "-1";

        // Results are paired with entries by position: the i-th fetched row supplies fetchamount
        // for the i-th entry. The pairing relies on the rows arriving in entry order, with at
        // least one row per entry.
        int i = 0;
        for (DynamicObject entryentity : entryentityList) {
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(BILL_INFO_ENTITY);
            detail.set("org", Long.parseLong(orgId));
            // Each source field is read as the base name plus the suffix, so suffix 12 reads
            // bizname12 and table12. The dataType field keeps its capital T.
            detail.set("bizname", entryentity.get("bizname" + suffix));
            detail.set("taxperiod", DateUtils.stringToDate2(taxPeriod));
            detail.set("datatype", entryentity.get("dataType" + suffix));
            detail.set("table", entryentity.get("table" + suffix));
            detail.set("amountfield", entryentity.get("amountfield" + suffix));
            detail.set("filtercondition", entryentity.get("filtercondition" + suffix));
            detail.set("datadirection", entryentity.get("datadirection" + suffix));
            detail.set("absolute", entryentity.get("absolute" + suffix));
            detail.set("fetchamount", invoiceList.get(i++).get("amount"));
            detail.set("conditionjson", entryentity.get("conditionjson" + suffix));
            detail.set("sbbid", Long.parseLong(billId));  // 设置报表ID
            // fetchitemnumber tags the row with the result key it fed, such as totalsales or
            // projectsales.
            detail.set("fetchitemnumber", dataType);

            allDetailList.add(detail);
        }
    }

    /**
     * 获取 Future 列表的所有结果
     * 
     * @param futures
     *            Future列表
     * @return 所有结果的汇总列表
     * @throws Exception
     *             异常
     */
    private List<DynamicObject> getFutureList(List<Future<Object>> futures) throws Exception {
        List<DynamicObject> list = new ArrayList<>();
        for (Future<Object> future : futures) {
            // Each future's result is cast to a collection of DynamicObject. If a task failed,
            // future.get rethrows that failure as an ExecutionException.
            list.addAll((Collection<? extends DynamicObject>) future.get());
        }
        return list;
    }
}
