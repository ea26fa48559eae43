/*
 * Totals income for one organisation and period from its INCOME rules. For each rule, it builds a
 * tcvat_account_summary record and submits three NewRuleSettingTask jobs to the shared thread
 * pool: invoiced income, other accounted income and uninvoiced accounted income. It then collects
 * the three results, sums them onto the record and finally adds all records into an overall total
 * and per-tax-method totals. Expected param keys are org, startDate, endDate and rulePurpose.
 */
package kd.taxc.tcvat.mservice.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;
import kd.taxc.tcvat.common.util.UUID;

public class IncomeEngineService {

	private static final String PAGE_ACCOUNT_SUMMARY = "tcvat_account_summary";
	
	private static final String PAGE_ACCOUNTING_DETAIL = "tcvat_accdetail_income";

	/**
	 * Rules whose taxation id is "4" or "5" count towards jyzstaxamount.
	 */
	private static final Set<String> TAX_METHOD_JYZS = new HashSet<String>() {
		{
			add("4");
			add("5");
		}
	};

	/**
	 * "org" must be a numeric string because it is parsed with Long.parseLong. startDate must have
	 * at least seven characters, since each task receives its first seven.
	 */
	public Map<String, BigDecimal> execute(Map<String, Object> param) throws Exception {
		String orgId = (String) param.get("org");

		TcvatEngineModel model = new TcvatEngineModel(orgId, (String) param.get("startDate"),
				(String) param.get("endDate"));
		String rulePurpose = (String) param.get("rulePurpose");
		// Fetches both shared and org-specific INCOME rules for the "ybnsr" category and the given
		// purpose, then keeps only the INCOME entry of the returned map.
		List<DynamicObject> incomeRuleList = RuleUtils.getSharingAndOrgRules(Long.parseLong(orgId),
				RuleTypeEnum.INCOME, "ybnsr",rulePurpose).get(RuleTypeEnum.INCOME);
		// 组装结果
		List<DynamicObject> summaryList = new ArrayList<DynamicObject>(10);
		// 单根组织，异步多任务;每任务一个规则查一次多张单据
		for (int i = 0; i < incomeRuleList.size(); i++) {
			DynamicObject incomerule = incomeRuleList.get(i);
			// A fresh serial number links this summary record to the rows its three tasks produce.
			String serialno = UUID.randomUUID();
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(PAGE_ACCOUNT_SUMMARY);
			DynamicObject summary = new DynamicObject(entityType);
			summary.set("serialno", serialno);
			summary.set("jzjt", incomerule.get("jzjt"));
			summary.set("org", orgId);
			summary.set("taxperiod", model.getCustom().get("taxperiod"));
			summary.set("ruleid", incomerule.getLong("id"));
			summary.set("description", incomerule.getString("name"));
			// Each rule must carry taxation and taxrate references. taxmethodtype stores the
			// taxation id, which the totals loop below compares as a string.
			DynamicObject taxmethodValue = incomerule.getDynamicObject("taxation");
			summary.set("taxmethod", taxmethodValue.getString("name"));
			summary.set("taxmethodtype", taxmethodValue.get("id"));
			String taxrate = incomerule.getDynamicObject("taxrate").getString("name");
			summary.set("taxrate", taxrate);
			// The summary keeps the untrimmed rate name, while the tasks receive the trimmed form.
			taxrate = NewRuleSettingUtils.trimTaxRate(taxrate);

			// ==========任务1
			NewRuleSettingTask invoiceTask = new NewRuleSettingTask(new ConcurrentHashMap<>(),
					new ConcurrentHashMap<>(), incomerule, model, incomerule.getDynamicObjectCollection("invoiceentity"),
					serialno, "tcvat_income_invoice", taxrate, "12",RuleSettingConstant.GET_DATE_TYPE_ZYSR,model.getStartDate().substring(0, 7));
			List<Future<Object>> invoiceFutures = ThreadPoolsService.getInstance().submitReturnFuture(invoiceTask);
			// ==========任务2
			NewRuleSettingTask otherInvoiceTask = new NewRuleSettingTask(new ConcurrentHashMap<>(),
					new ConcurrentHashMap<>(), incomerule, model,
					incomerule.getDynamicObjectCollection("entryentity1"), serialno, PAGE_ACCOUNTING_DETAIL, taxrate,
					"1",RuleSettingConstant.GET_DATE_TYPE_QTSR,model.getStartDate().substring(0, 7));
			List<Future<Object>> otherFutures = ThreadPoolsService.getInstance().submitReturnFuture(otherInvoiceTask);
			// ==========任务3
			NewRuleSettingTask ruleSettingTask = new NewRuleSettingTask(new ConcurrentHashMap<>(),
					new ConcurrentHashMap<>(), incomerule, model,
					incomerule.getDynamicObjectCollection("entryentity"), serialno, PAGE_ACCOUNTING_DETAIL, taxrate,
					"",RuleSettingConstant.GET_DATE_TYPE_WKPSR,model.getStartDate().substring(0, 7));
			// All three tasks are submitted before any result is read, so they run in parallel for
			// one rule. The rules themselves are processed one after another.
			List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);

			// 发票
			List<DynamicObject> invoiceList = EngineTask.getFutureList(invoiceFutures);
			BigDecimal invoiceamount = IncomeUtils.getInvoiceTotalAmount(invoiceList, "invoiceamount");

			// 其他
			List<DynamicObject> otherAccountingList = EngineTask.getFutureList(otherFutures);
			BigDecimal otherAccount = IncomeUtils.getAccountingAmount(otherAccountingList);
			// 未开票
			List<DynamicObject> accountingList = EngineTask.getFutureList(futures);
			BigDecimal accountingamount = IncomeUtils.getAccountingAmount(accountingList);

			summary.set("invoiceamount", invoiceamount);
			BigDecimal invoicetaxamount = IncomeUtils.getInvoiceTotalAmount(invoiceList, "taxamount");
			// invoicetaxamount is the invoice amount plus the invoice tax; for example, 100 + 13
			// gives 113.
			summary.set("invoicetaxamount", BigDecimalUtil.addObject(invoiceamount, invoicetaxamount));
			// taxamount adds invoice amount (without tax), other income and uninvoiced income; for
			// example, 100 + 20 + 30 gives 150.
			BigDecimal totalAmount = BigDecimalUtil.addObject(BigDecimalUtil.addObject(invoiceamount, otherAccount),accountingamount);
			summary.set("taxamount", totalAmount);
			summaryList.add(summary);
		}

		BigDecimal taxAmount = BigDecimal.ZERO;
		BigDecimal jyzsTaxAmount = BigDecimal.ZERO;
		BigDecimal msTaxAmount = BigDecimal.ZERO;
		BigDecimal ckmsAmount = BigDecimal.ZERO;
		Map<String, BigDecimal> resultMap = new HashMap<>(8);
		// With no rules, the map comes back empty rather than holding zeros, so callers cannot
		// rely on any key being present.
		if (summaryList.size() > 0) {
			for (DynamicObject object : summaryList) {
				// Every record adds to the overall total. Records with ids other than 3, 4, 5 and
				// 19 add to the overall total only.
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
		}
		return resultMap;
	}

}
