/*
 * Drives the declaration, accrual, draft, RTA, template and fill-bill services through
 * ServiceFactory keys against the sample data. ServiceTestSupport reloads that data before each
 * test, so rows that one test creates or adds never reach another. Most requests are JSON text,
 * and each answer is parsed to a map whose success, message and data keys the asserts read. A
 * refusal is checked by a fragment of its message and by the store showing no new rows. Period
 * helpers are checked with fixed dates, and the template service's previous period is checked
 * against today's date.
 */
package kd.taxc.tcvat.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.mservice.api.AccrualService;
import kd.taxc.tcvat.mservice.api.EngineService;
import kd.taxc.tcvat.mservice.api.RtaGenerateService;
import kd.taxc.tcvat.mservice.api.declare.TaxDeclareService;
import kd.taxc.tcvat.mservice.declare.TcvatSbbCalculateService;

public class DeclarationServicesTest extends ServiceTestSupport {

    /**
     * An executeTime of 2026-12-16 makes the services work on the period before it, so every test
     * built on this request expects rows for November 2026.
     */
    private static final String NOVEMBER = "{\"orgId\":\"%s\",\"executeTime\":\"2026-12-16\"}";

    /**
     * Formats the request for the org, calls the DeclareService key and parses the JSON answer
     * into a map.
     */
    private static Map<String, Object> declare(String org) {
        return json(ServiceTestSupport.<EngineService>service("DeclareService").generate(String.format(NOVEMBER, org)));
    }

    private static List<DynamicObject> novemberDeclarations(long org) {
        // Only rows starting 2026-11-01 count, so a declaration of another period for the same org
        // is not picked up.
        return rows("tcvat_zzs_declare_list", org(org), new QFilter("skssqq", "=", DateUtils.stringToDate2("2026-11-01")));
    }

    @Test
    public void declareCreatesThePreviousPeriodOnceOnly() {
        // The first call must succeed and leave exactly one row, with period end 2026-11-30, a
        // billno built as type-org-start-end and template 7001 from the sample data.
        assertEquals(Boolean.TRUE, declare("1001").get("success"));
        List<DynamicObject> created = novemberDeclarations(1001);
        assertEquals(1, created.size());
        assertEquals("2026-11-30", DateUtils.format(created.get(0).getDate("skssqz")));
        assertEquals("zzsybnsr-1001-20261101-20261130", created.get(0).getString("billno"));
        assertEquals(7001L, created.get(0).getLong("templateid"));

        // An identical second call is refused with a message naming the existing period, and the
        // count stays at one, so no duplicate row is written.
        Map<String, Object> again = declare("1001");
        assertRefused(again, "已存在属期为2026-11-01至2026-11-30");
        assertEquals(1, novemberDeclarations(1001).size());
    }

    @Test
    public void declareRefusals() {
        EngineService declare = service("DeclareService");
        // A request with startDate alone, with neither endDate nor executeTime, is refused with
        // the empty-period message (申报属期不能为空).
        assertEquals("申报属期不能为空。", json(declare.generate("{\"orgId\":\"1001\",\"startDate\":\"2026-11-01\"}")).get("message"));
        // Org 1006 finds no template, so the call fails, and the check after it confirms that no
        // row was created.
        assertEquals("模板未找到，申报表生成失败。", declare("1006").get("message"));
        assertTrue(novemberDeclarations(1006).isEmpty());
        // 1005 declares zero: the licence answer stops it before anything is created
        Map<String, Object> zero = declare("1005");
        assertRefused(zero, "许可");
        assertTrue(novemberDeclarations(1005).isEmpty());
    }

    @Test
    public void declareTypeChangedInsideThePeriodIsRefused() {
        // Two confirms split November at the 15th, one of type zzsxgmnsr and one of type zzsybnsr,
        // so the type changes inside the period being declared.
        addConfirm(1007, "zzsxgmnsr", "2020-01-01", "2026-11-14");
        addConfirm(1007, "zzsybnsr", "2026-11-15", null);
        Map<String, Object> response = declare("1007");
        // The call is refused with a message about the change (发生变更), and no declaration row is
        // left.
        assertRefused(response, "发生变更");
        assertTrue(novemberDeclarations(1007).isEmpty());
    }

    @Test
    public void declareHeadOrgCreatesItsPlanMembers() {
        // Declaring head org 1003 also writes a November row for 1004, the other plan member, each
        // with its own type.
        assertEquals(Boolean.TRUE, declare("1003").get("success"));
        assertEquals("zzsybnsr_yz_zjg", novemberDeclarations(1003).get(0).getString("type"));
        assertEquals("zzsybnsr_yz_fzjg", novemberDeclarations(1004).get(0).getString("type"));
    }

    @Test
    public void accrualGeneratesTheDraftOfTheMonthOnce() {
        AccrualService accrual = service("AccrualService");
        // An accrualDate of 2026-11-15 gives a draft for the month that holds it, starting
        // 2026-11-01, with draftpurpose sjjt.
        String request = "{\"orgId\":\"1001\",\"accrualDate\":\"2026-11-15\"}";
        assertEquals(Boolean.TRUE, json(accrual.generate(request)).get("success"));
        List<DynamicObject> drafts = rows("tcvat_draft", org(1001));
        assertEquals(1, drafts.size());
        assertEquals("sjjt", drafts.get(0).getString("draftpurpose"));
        assertEquals("2026-11-01", DateUtils.format(drafts.get(0).getDate("skssqq")));

        Map<String, Object> again = json(accrual.generate(request));
        assertRefused(again, "已存在");

        // 1007 is refused because it has no tax-type confirm; the confirms another test adds are
        // dropped by the reload before each test.
        Map<String, Object> noConfirm = json(accrual.generate("{\"orgId\":\"1007\",\"accrualDate\":\"2026-11-15\"}"));
        assertRefused(noConfirm, "没有税种认定");
        // Counting the drafts of every org shows that neither refused call wrote a row.
        assertEquals(1, DataStore.rows("tcvat_draft").size());
    }

    @Test
    public void draftStopsAtFillMethodOrAtTheLicence() {
        EngineService draft = service("DraftService");
        // 1002 is stopped by its fill method (税局预填); 1001 passes that check and is stopped instead
        // by the licence answer, whose message names tcdrs.
        assertRefused(json(draft.generate(String.format(NOVEMBER, "1002"))), "税局预填");
        Map<String, Object> licensed = json(draft.generate(String.format(NOVEMBER, "1001")));
        assertRefused(licensed, "tcdrs");
        assertTrue(DataStore.rows("tcvat_draft").isEmpty());
    }

    @Test
    public void rtaCreatesTheRecordOnceOnly() {
        RtaGenerateService rta = service("RtaGenerateService");
        // The RTA request gives the period directly as startDate and endDate rather than as an
        // executeTime.
        String request = "{\"orgId\":\"1001\",\"startDate\":\"2026-11-01\",\"endDate\":\"2026-11-30\"}";
        Map<String, Object> created = json(rta.generate(request));
        assertEquals(Boolean.TRUE, created.get("success"));
        Map<String, Object> data = (Map<String, Object>) created.get("data");
        assertEquals("1001", data.get("orgId"));
        assertEquals("2026-11-01", data.get("skssqq"));
        // The answer carries the new row's id under both id and Id with equal values, and the row
        // found by that id has type VAT_RTA.
        assertEquals(data.get("id"), data.get("Id"));
        assertEquals("VAT_RTA", rows("tcvat_zzs_declare_list", new QFilter("id", "=", data.get("Id"))).get(0).getString("type"));

        Map<String, Object> again = json(rta.generate(request));
        // A repeat is refused with a message that names the existing record as type-org-start-end.
        assertRefused(again, "VAT_RTA-1001-20261101-20261130");
    }

    @Test
    public void taxDeclareServiceAnswers() {
        TaxDeclareService service = service("TaxDeclareService");
        // 1001's template type for November is zzsybnsr; 1007 still answers success, but with an
        // orgmsg key in its data.
        assertEquals("zzsybnsr", data(service.getTemplateType("declare", "1001", "2026-11-01", "2026-11-30", "nssb")).get("templatetype"));
        assertTrue(data(service.getTemplateType("declare", "1007", "2026-11-01", "2026-11-30", "nssb")).containsKey("orgmsg"));

        // The expected periods are computed from today: start is the first day of the current
        // month, and month is its 0-based index.
        Calendar start = Calendar.getInstance();
        start.setTime(DateUtils.trunc(new Date()));
        start.set(Calendar.DAY_OF_MONTH, 1);
        int month = start.get(Calendar.MONTH);
        // Going one month back gives the monthly previous period expected for 1001.
        start.add(Calendar.MONTH, -1);
        assertEquals(start.getTime(), data(service.getPreTaxPeriod("nssb", "1001")).get("startDate"));
        // From that month, adding 1 - month % 3 - 3 lands on the first month of the previous
        // quarter, which is expected for 1002. In December (month 11, 11 % 3 = 2) it moves from
        // November by -4 to July. In January (month 0) it moves from December by -2 to the October
        // before.
        start.add(Calendar.MONTH, 1 - month % 3 - 3);
        assertEquals(start.getTime(), data(service.getPreTaxPeriod("nssb", "1002")).get("startDate"));

        // Looking up tcvat_policy_confirm with 8001 is expected to give the sample row with id
        // 4001.
        assertEquals(4001L, service.getPolicyConfirm("tcvat_policy_confirm", 8001L).getLong("id"));
    }

    @Test
    public void previousPeriodIsAMonthOrForSmallScaleAQuarter() {
        // Mid-January shows the rollover into the previous year: 1001 gets December 2025, and 1002
        // gets the quarter from October to December 2025.
        Date january = DateUtils.stringToDate2("2026-01-15");
        assertPeriod("2025-12-01", "2025-12-31", PeriodService.preTaxPeriod("1001", january));
        assertPeriod("2025-10-01", "2025-12-31", PeriodService.preTaxPeriod("1002", january));
        assertPeriod("2026-07-01", "2026-09-30", PeriodService.preTaxPeriod("1002", DateUtils.stringToDate2("2026-12-16")));
    }

    @Test
    public void fillBillIsSavedAndQueriedBack() {
        TcvatSbbCalculateService calculate = service("TcvatSbbCalculateService");
        Map<String, String> params = new HashMap<>();
        params.put("orgid", "1001");
        params.put("startdate", "2026-11-01");
        params.put("enddate", "2026-11-30");
        TaxResult<Map> result = calculate.generateTaxFillBill(params);
        assertTrue(result.isSuccess());
        // The fill bill's taxamount of 1230 equals the income engine's November total for 1001;
        // compareTo ignores scale.
        assertEquals(0, new BigDecimal("1230").compareTo((BigDecimal) result.getData().get("taxamount")));
        // Generating a second time still leaves one fill bill for the org, so a rerun does not add
        // a row.
        calculate.generateTaxFillBill(params);
        assertEquals(1, rows("tcvat_fill_bill", org(1001)).size());
        // querysjyt answers the saved amounts as strings with two decimals.
        Map<String, String> queried = calculate.querysjyt(params);
        assertEquals("1230.00", queried.get("taxamount"));
        assertEquals("200.00", queried.get("jyzstaxamount"));
        params.put("orgid", "1002");
        // No fill bill exists for 1002 in November, so the query answers an empty map.
        assertTrue(calculate.querysjyt(params).isEmpty());
    }

    /**
     * Asserts that the answer succeeded and returns its data map through an unchecked cast.
     */
    private static Map<String, Object> data(Map<String, Object> answer) {
        assertEquals(Boolean.TRUE, answer.get("success"));
        return (Map<String, Object>) answer.get("data");
    }

    private static void assertPeriod(String start, String end, Map<String, Date> period) {
        assertEquals(start, DateUtils.format(period.get("startDate")));
        assertEquals(end, DateUtils.format(period.get("endDate")));
    }

    /**
     * Saves a policy confirm for the org with the given type and dates; it lasts only for the
     * current test, because the data is reloaded before the next one.
     */
    private static void addConfirm(long org, String type, String start, String end) {
        DynamicObject confirm = BusinessDataServiceHelper.newDynamicObject("tcvat_policy_confirm");
        confirm.set("org", org);
        confirm.set("type", type);
        confirm.set("startdate", DateUtils.stringToDate2(start));
        confirm.set("enddate", DateUtils.stringToDate2(end));
        SaveServiceHelper.save(new DynamicObject[]{confirm});
    }
}
