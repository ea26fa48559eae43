/*
 * Answers VAT declaration questions from an org's tax-type confirmations, and keeps the per-period
 * fill bill. Every confirmation lookup goes through confirms, which lists an org's rows by start
 * date, and covering, which keeps the latest-starting row whose span holds a given range.
 * getTaxPayerType, getTemplateType, getPolicyConfirm and doDraftVerify differ only in the range
 * they pass and how they wrap the result. The verify methods turn results into EngineResponse
 * objects that fail with code 400. All messages go through msg, which puts the org name first and
 * formatted dates after. generateTaxFillBill writes the bill that querysjyt reads back, both
 * matched by periodFilter.
 */
package kd.taxc.tcvat.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.vo.EngineResponse;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.mservice.engine.IncomeEngineService;

/**
 * 增值税申报辅助：税种认定（tcvat_policy_confirm）、申报前校验、申报表填充单（tcvat_fill_bill）。
 */
public class TaxDeclareHelper {

    private static final String POLICY_CONFIRM = "tcvat_policy_confirm";
    private static final String DECLARE_LIST = "tcvat_zzs_declare_list";
    private static final String FILL_BILL = "tcvat_fill_bill";
    /**
     * Amount fields shared by generateTaxFillBill and querysjyt; this order is the order of the
     * saved map and of the queried columns.
     */
    private static final String[] FILL_AMOUNTS = {"taxamount", "jyzstaxamount", "mstaxamount", "ckmsamount"};
    /**
     * Error code of every failed EngineResponse built here.
     */
    private static final String BAD_REQUEST = "400";

    /**
     * 属期止适用的纳税人类型 taxpayertype（无认定为 ""）；该认定在属期起之后才开始时另给 taxpayertypemsg。
     */
    public static Map<String, Object> getTaxPayerType(String org, Date start, Date end) {
        Map<String, Object> result = new HashMap<>(4);
        // Both bounds are the period end, so the confirmation in force on the last day is chosen
        // even when it began inside the period.
        DynamicObject confirm = covering(POLICY_CONFIRM, org, end, end);
        result.put("taxpayertype", confirm == null ? "" : confirm.getString("type"));
        // A confirmation that starts after the period start means the type changed inside the
        // period. For example, a confirmation from the 16th and a period from the 1st add the
        // message, while taxpayertype still carries the new type.
        if (confirm != null && confirm.getDate("startdate").after(start)) {
            result.put("taxpayertypemsg", typeChangedMsg(org, start, end));
        }
        return result;
    }

    /**
     * 覆盖整个属期的税种认定类型 templatetype（type 为 draft 时加 draft_ 前缀），没有时给 orgmsg。
     */
    public static Map<String, Object> getTemplateType(String type, String org, String start, String end, String purpose) {
        Map<String, Object> result = new HashMap<>(4);
        Date startDate = DateUtils.stringToDate2(start);
        Date endDate = DateUtils.stringToDate2(end);
        // Unlike getTaxPayerType, the confirmation must span the whole period, so a mid-period
        // change yields orgmsg instead of a type.
        DynamicObject confirm = covering(POLICY_CONFIRM, org, startDate, endDate);
        if (confirm == null) {
            result.put("orgmsg", msg("%1$s没有覆盖属期%2$s至%3$s的税种认定。", "TaxDeclareHelper_1", org, startDate, endDate));
        } else {
            // For example, type "draft" with a confirmation of type "zzsybnsr" gives
            // "draft_zzsybnsr"; any other type gives the bare confirmation type.
            result.put("templatetype", ("draft".equals(type) ? "draft_" : "") + confirm.getString("type"));
        }
        return result;
    }

    /**
     * 申报表 sbbid 的组织在其属期内适用的 entityName 认定，没有时为 null。
     */
    public static DynamicObject getPolicyConfirm(String entityName, Long sbbid) {
        // Only the declare list row with this id is read; an unknown id gives null before any
        // confirmation is queried.
        DynamicObjectCollection declares = QueryServiceHelper.query(DECLARE_LIST, "org,skssqq,skssqz", new QFilter[]{new QFilter("id", "=", sbbid)});
        if (declares.isEmpty()) {
            return null;
        }
        DynamicObject declare = declares.get(0);
        // entityName must have the id, org, type, startdate and enddate fields that confirms
        // queries.
        return covering(entityName, declare.getLong("org"), declare.getDate("skssqq"), declare.getDate("skssqz"));
    }

    /** 系统参数 tcvat/declarefillmethod（申报填报方式） */
    public static String getDeclareFillMethod(Long org) {
        // The batch lookup is asked for one org and read back by the same key; a missing value
        // gives null.
        Object value = SystemParamUtil.getAppParameterBatch("tcvat", "declarefillmethod", Collections.singletonList(org)).get(org);
        return value == null ? null : value.toString();
    }

    /** 组织不存在时返回提示，否则 null */
    public static String verify(String org) {
        // Existence is checked against bos_org through the same row lookup getTaxRegisterType
        // uses.
        return orgRow(org) == null ? ResManager.loadKDString("组织不存在。", "TaxDeclareHelper_2", "taxc-tcvat-business", new Object[0]) : null;
    }

    /** 零申报组织需校验许可时返回许可检查结果，否则成功 */
    public static EngineResponse verifyZeroDeclareLicenseOrg(boolean zerodeclare, boolean check, String org) {
        // The license is checked only when both flags are set. A getHasLicense that is false or
        // null fails with the license message.
        if (zerodeclare && check) {
            LicenseCheckResult license = LicenseCheckServiceHelper.checkTxftPerformGroup("tcdrs");
            if (!Boolean.TRUE.equals(license.getHasLicense())) {
                return EngineResponse.fail(license.getMsg(), BAD_REQUEST);
            }
        }
        return EngineResponse.success(null, null);
    }

    /** 纳税人类型在属期内变更或没有认定时失败 */
    public static EngineResponse verifyDeclareTaxpayerType(Map<String, Object> taxPayerTypeMap, boolean zerodeclare, String org, Date start, Date end) {
        // A type-change message from getTaxPayerType takes precedence; only without one does a
        // blank type lead to the no-confirmation message. On success the map itself is the
        // response data.
        String message = (String) taxPayerTypeMap.get("taxpayertypemsg");
        if (message == null && StringUtils.isBlank((String) taxPayerTypeMap.get("taxpayertype"))) {
            message = noConfirmMsg(org, start, end);
        }
        return message == null ? EngineResponse.success(null, taxPayerTypeMap) : EngineResponse.fail(message, BAD_REQUEST);
    }

    /** 组织的登记注册类型（bos_org.registertype） */
    public static String getTaxRegisterType(String org) {
        DynamicObject row = orgRow(org);
        return row == null ? null : row.getString("registertype");
    }

    /**
     * 按一般纳税人申报时，该组织已有覆盖属期起的小规模纳税人申报表则不允许重复申报。
     */
    public void checkXgmnsrChangeToYbnsrDeclareRepeat(String org, Date start, String templateType, DynamicObjectCollection allDeclare) {
        // Only templates starting with zzsybnsr are checked; every other template returns at once.
        if (!templateType.startsWith("zzsybnsr")) {
            return;
        }
        // The start is cut to its day so that the inclusive skssqq/skssqz bounds compare whole
        // days.
        Date day = DateUtils.trunc(start);
        QFilter filter = new QFilter("org", "=", org).and(new QFilter("type", "=", "zzsxgmnsr"))
                .and(new QFilter("skssqq", "<=", day)).and(new QFilter("skssqz", ">=", day));
        if (!QueryServiceHelper.query(DECLARE_LIST, "id", new QFilter[]{filter}).isEmpty()) {
            // Any small-scale bill whose period holds that day blocks the call by throwing, and
            // the message carries the org name and the start.
            throw new KDBizException(msg("%1$s在%2$s所属属期已按小规模纳税人申报，不能再按一般纳税人申报。", "TaxDeclareHelper_4", org, start));
        }
    }

    /**
     * 与属期（start..end，未给时为 date 所在月）有交集的每条认定一个结果：data {skssqq, skssqz, taxpayertype}，
     * 覆盖整个属期时成功；没有认定时一个失败结果。
     */
    public static List<EngineResponse> doDraftVerify(Long org, Date date, Date start, Date end, boolean checkLicense, boolean checkZero, String draftPurpose) {
        // When either bound is missing, both are replaced by the month of date: the formatted date
        // keeps its year-month prefix, gets 01 appended, and the end is that month's last day.
        if (start == null || end == null) {
            start = DateUtils.stringToDate2(DateUtils.format(date).substring(0, 8) + "01");
            end = DateUtils.getLastDateOfMonth2(start);
        }
        List<EngineResponse> responses = new ArrayList<>(2);
        // Confirmations come in start-date order, so the responses follow that order.
        for (DynamicObject confirm : confirms(POLICY_CONFIRM, org)) {
            // Bounds are passed here as end, start and below as start, end; the two calls separate
            // a confirmation that touches the period from one that spans all of it.
            if (!DateUtils.covers(confirm.getDate("startdate"), confirm.getDate("enddate"), end, start)) {
                continue;
            }
            Map<String, Object> data = new HashMap<>(4);
            data.put("skssqq", start);
            data.put("skssqz", end);
            data.put("taxpayertype", confirm.getString("type"));
            boolean whole = DateUtils.covers(confirm.getDate("startdate"), confirm.getDate("enddate"), start, end);
            // A partial confirmation still yields its data, but as a failure with the type-change
            // message.
            responses.add(new EngineResponse(whole, data,
                    whole ? null : typeChangedMsg(org, start, end),
                    whole ? null : BAD_REQUEST));
        }
        // An empty list is never returned; without any matching confirmation there is one failure.
        if (responses.isEmpty()) {
            responses.add(EngineResponse.fail(noConfirmMsg(org, start, end), BAD_REQUEST));
        }
        return responses;
    }

    /** 引擎模型，custom 带 taxPayerType 与 draftPurpose */
    public static TcvatEngineModel buildEngineModel(String org, String start, String end, String taxpayerType, String reserved, String draftPurpose) {
        TcvatEngineModel model = new TcvatEngineModel(org, start, end);
        model.addCustom("taxPayerType", taxpayerType);
        model.addCustom("draftPurpose", draftPurpose);
        return model;
    }

    /**
     * 按收入规则（nssb）取数，保存为该组织该属期的申报表填充单（替换原有的），成功时返回各金额。
     */
    public static TaxResult<Map> generateTaxFillBill(Long org, Date start, Date end, String reserved) {
        try {
            Map<String, Object> param = new HashMap<>(8);
            // The income engine takes its parameters as strings, and the nssb purpose selects
            // which income rules it uses.
            param.put("org", String.valueOf(org));
            param.put("startDate", DateUtils.format(start));
            param.put("endDate", DateUtils.format(end));
            param.put("rulePurpose", "nssb");
            Map<String, BigDecimal> amounts = new IncomeEngineService().execute(param);
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(FILL_BILL);
            bill.set("org", org);
            // Days are truncated so that the bill matches periodFilter for the same period.
            bill.set("skssqq", DateUtils.trunc(start));
            bill.set("skssqz", DateUtils.trunc(end));
            Map<String, BigDecimal> saved = new LinkedHashMap<>(8);
            for (String field : FILL_AMOUNTS) {
                BigDecimal amount = amounts.get(field);
                // A missing amount is stored as zero, so the saved map and the bill always hold
                // all four fields.
                saved.put(field, amount == null ? BigDecimal.ZERO : amount);
                bill.set(field, saved.get(field));
            }
            // Bills of the same org and period are deleted before the save, so this path leaves
            // one bill per period.
            DeleteServiceHelper.delete(FILL_BILL, new QFilter[]{periodFilter(org, start, end)});
            SaveServiceHelper.save(new DynamicObject[]{bill});
            return TaxResult.<Map>success(saved);
        } catch (Exception e) {
            // Any exception becomes a failed result with code 500 and its message; nothing is
            // rethrown.
            return TaxResult.fail("500", e.getMessage());
        }
    }

    /** 该组织该属期申报表填充单的金额（字符串），没有时为空 */
    public Map<String, String> querysjyt(Long org, Date start, Date end) {
        Map<String, String> result = new HashMap<>(8);
        // Only the first matching bill is read; with no bill the map stays empty rather than
        // holding zeros.
        DynamicObjectCollection bills = QueryServiceHelper.query(FILL_BILL, String.join(",", FILL_AMOUNTS), new QFilter[]{periodFilter(org, start, end)});
        if (!bills.isEmpty()) {
            for (String field : FILL_AMOUNTS) {
                result.put(field, bills.get(0).getBigDecimal(field).toPlainString());
            }
        }
        return result;
    }

    /** org 与属期 skssqq/skssqz（按日）相等 */
    public static QFilter periodFilter(Object org, Date start, Date end) {
        // Both dates are cut to the day, so callers may pass any time of day.
        return new QFilter("org", "=", org).and(new QFilter("skssqq", "=", DateUtils.trunc(start)))
                .and(new QFilter("skssqz", "=", DateUtils.trunc(end)));
    }

    /** 组织的认定（按起始日期排序）：所有认定查询都经过这里 */
    private static DynamicObjectCollection confirms(String entity, Object org) {
        // Sorted by startdate, which covering relies on to let the latest-starting match win.
        return QueryServiceHelper.query(entity, "id,org,type,startdate,enddate", new QFilter[]{new QFilter("org", "=", org)}, "startdate");
    }

    /** 覆盖 from..to 整段的认定（多条时取起始最晚的），没有时为 null */
    private static DynamicObject covering(String entity, Object org, Date from, Date to) {
        DynamicObject found = null;
        for (DynamicObject confirm : confirms(entity, org)) {
            // No break: each later match overwrites found, so the last match, the one that starts
            // latest, is kept.
            if (DateUtils.covers(confirm.getDate("startdate"), confirm.getDate("enddate"), from, to)) {
                found = confirm;
            }
        }
        return found;
    }

    private static DynamicObject orgRow(String org) {
        // Shared by verify and getTaxRegisterType; an unknown id gives an empty result and so
        // null.
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_org", "id,registertype", new QFilter[]{new QFilter("id", "=", org)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** 纳税人类型在属期内变更的提示 */
    private static String typeChangedMsg(Object org, Date start, Date end) {
        return msg("%1$s在属期%2$s至%3$s内纳税人类型发生变更，请按变更后的属期处理。", "TaxDeclareHelper_0", org, start, end);
    }

    /** 属期内没有税种认定的提示 */
    private static String noConfirmMsg(Object org, Date start, Date end) {
        return msg("%1$s在属期%2$s至%3$s没有税种认定。", "TaxDeclareHelper_3", org, start, end);
    }

    /** 提示文本：%1$s 组织名称，其后依次为各日期 */
    private static String msg(String text, String key, Object org, Date... dates) {
        // Slot 0 is the org name and the dates fill the following slots in order. For example, org
        // with start and end gives %1$s name, %2$s start, %3$s end.
        Object[] args = new Object[dates.length + 1];
        args[0] = OrgUtils.getOrgNameById(String.valueOf(org));
        for (int i = 0; i < dates.length; i++) {
            args[i + 1] = DateUtils.format(dates[i]);
        }
        // The localized text is loaded first and then formatted, so a translation must keep the
        // numbered placeholders.
        return String.format(ResManager.loadKDString(text, key, "taxc-tcvat-business", new Object[0]), args);
    }
}
