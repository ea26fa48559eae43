/*
 * Calls the income, run, summary-plan, transfer-out proportion and mdts engines by ServiceFactory
 * key against the reloaded sample data, and checks the amounts they return or store. Amounts are
 * compared with compareTo through assertAmount, so 1230 and 1230.00 count as equal. The run test
 * also reads the stored ledger, following serialno from each summary to its invoice and accounting
 * rows. The proportion test reruns once to show that the details are replaced rather than added
 * to.
 */
package kd.taxc.tcvat.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcvat.mservice.api.engine.RunEngine;
import kd.taxc.tcvat.mservice.engine.IncomeEngineService;
import kd.taxc.tcvat.mservice.engine.MdtsEngineServiceImpl;
import kd.taxc.tcvat.mservice.engine.TransferOutProportionServiceImpl;
import kd.taxc.tcvat.mservice.engine.YbhzIncomeEngineService;

public class EngineServicesTest extends ServiceTestSupport {

    /**
     * Builds the param map the engines read: org as a string, period bounds as yyyy-MM-dd strings
     * and the rule purpose nssb.
     */
    private static Map<String, Object> param(String org, String start, String end) {
        Map<String, Object> param = new HashMap<>();
        param.put("org", org);
        param.put("startDate", start);
        param.put("endDate", end);
        param.put("rulePurpose", "nssb");
        return param;
    }

    private static void assertAmount(String expected, Object actual) {
        // A mismatch fails with both values in the message; a missing (null) amount throws from
        // compareTo instead of failing the assert.
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void incomeSumsThePeriodsRowsPerRule() throws Exception {
        IncomeEngineService income = service("IncomeEngineService");
        // 13% rule: November's 13% invoice 1000 + other income 80 - uninvoiced |50| (direction -1);
        // 3% rule (simple method): November's 3% invoice 200. October's invoice and December's income stay out.
        Map<String, BigDecimal> amounts = income.execute(param("1001", "2026-11-01", "2026-11-30"));
        assertAmount("1230", amounts.get("taxamount"));
        assertAmount("200", amounts.get("jyzstaxamount"));
        assertAmount("0", amounts.get("mstaxamount"));
        assertAmount("0", amounts.get("ckmsamount"));
        // October for the same org gives only October's invoice, 500.
        assertAmount("500", income.execute(param("1001", "2026-10-01", "2026-10-31")).get("taxamount"));
        // 1007 has nothing to sum, and the engine answers an empty map rather than zeros.
        assertTrue(income.execute(param("1007", "2026-11-01", "2026-11-30")).isEmpty());
    }

    @Test
    public void runEngineSavesTheLedgerLinkedBySerialno() {
        Map<String, Object> param = param("1001", "2026-11-01", "2026-11-30");
        // taxperiod is copied onto each saved summary, as the later assert on 2026-11 shows.
        param.put("taxperiod", "2026-11");
        // the 3% rule subtracts its invoices: their tax follows the entry's direction too
        rows("tcvat_rule_income", new QFilter("id", "=", 2002L)).get(0).getDynamicObjectCollection("invoiceentity")
                .get(0).set("datadirection12", "-1");
        ServiceTestSupport.<RunEngine>service("RunEngineService").execute(param);
        List<DynamicObject> summaries = DataStore.rows("tcvat_account_summary");
        // There is one summary per rule, 2001 and 2002.
        assertEquals(2, summaries.size());
        DynamicObject goods = rows("tcvat_account_summary", new QFilter("ruleid", "=", 2001L)).get(0);
        assertEquals("2026-11", goods.getString("taxperiod"));
        // taxamount 1030 = 1000 + 80 - 50 for the 13% rule alone, and invoicetaxamount 1130 = the
        // invoice's 1000 + its tax of 130.
        assertAmount("1030", goods.get("taxamount"));
        assertAmount("1130", goods.get("invoicetaxamount"));
        QFilter sameSerial = new QFilter("serialno", "=", goods.getString("serialno"));
        DynamicObject invoice = rows("tcvat_income_invoice", sameSerial).get(0);
        assertAmount("1000", invoice.get("invoiceamount"));
        assertAmount("130", invoice.get("taxamount"));
        // Two accounting rows share the serial: the other income and the uninvoiced one, which is
        // stored with its direction applied as -50.
        List<DynamicObject> accounting = rows("tcvat_accdetail_income", sameSerial);
        assertEquals(2, accounting.size());
        assertAmount("-50", rows("tcvat_accdetail_income", sameSerial, new QFilter("fetchtype", "=", "wkpsr")).get(0).get("amount"));
        DynamicObject simple = rows("tcvat_account_summary", new QFilter("ruleid", "=", 2002L)).get(0);
        // With direction -1, the 3% invoice counts as -(200 + 6) = -206, and its stored tax is -6.
        assertAmount("-206", simple.get("invoicetaxamount"));
        assertAmount("-6", rows("tcvat_income_invoice", new QFilter("serialno", "=", simple.getString("serialno"))).get(0).get("taxamount"));
    }

    @Test
    public void runEngineFailsOnABadOrgInsteadOfReturning() {
        try {
            // A non-numeric org must throw a RuntimeException that names it, and the check after
            // the catch shows that no summary was saved.
            ServiceTestSupport.<RunEngine>service("RunEngineService").execute(param("abc", "2026-11-01", "2026-11-30"));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("abc"));
        }
        assertTrue(DataStore.rows("tcvat_account_summary").isEmpty());
    }

    @Test
    public void ybhzTotalsPlanMembersAndMonthsCountingAnInvoiceOnce() throws Exception {
        YbhzIncomeEngineService ybhz = service("YbhzIncomeEngineService");
        // member 1004 has two 13% rules over the same invoices (October 300, November 400)
        Map<String, BigDecimal> amounts = ybhz.execute(param("1003", "2026-10-01", "2026-12-31"));
        assertAmount("700", amounts.get("taxamount"));
        assertAmount("0", amounts.get("mstaxamount"));
    }

    @Test
    public void transferOutProportionFetchesAndReplacesDetails() throws Exception {
        TransferOutProportionServiceImpl proportion = service("TransferOutProportionService");
        Map<String, Object> param = param("1001", "2026-11-01", "2026-11-30");
        // Besides type 1 and billId 9001, the income amounts go into the param under incomeamount.
        param.put("transferouttype", "1");
        param.put("billId", 9001L);
        Map<String, BigDecimal> income = new HashMap<>();
        income.put("taxamount", new BigDecimal("1230"));
        income.put("mstaxamount", new BigDecimal("100"));
        income.put("ckmsamount", new BigDecimal("20"));
        param.put("incomeamount", income);
        Map<String, BigDecimal> amounts = proportion.getAmount(param);
        assertAmount("300", amounts.get("unablededucttax"));
        assertAmount("1200", amounts.get("totalsales"));
        assertAmount("120", amounts.get("projectsales"));
        // Three detail rows are written with the bill id as sbbid.
        assertEquals(3, rows("til_proportion_bill_info", new QFilter("sbbid", "=", 9001L)).size());

        // total sales taken from the draft instead of the rule's entries; the rerun replaces the details
        DataStore.rows("tcvat_rule_apportion").get(0).set("isfromdraft1", true);
        // With the flag set, totalsales equals the 1230 passed as taxamount instead of 1200.
        assertAmount("1230", proportion.getAmount(param).get("totalsales"));
        List<DynamicObject> details = rows("til_proportion_bill_info", new QFilter("sbbid", "=", 9001L));
        // There are still three rows for 9001 after the rerun, and the only totalsales row now has
        // bizname dgqs, so the old details were replaced.
        assertEquals(3, details.size());
        assertEquals("dgqs", rows("til_proportion_bill_info", new QFilter("fetchitemnumber", "=", "totalsales")).get(0).getString("bizname"));
    }

    @Test
    public void mdtsSumsItemsPerTypeAndFilters() throws Exception {
        MdtsEngineServiceImpl mdts = service("MdtsEngineServiceImpl");
        // Asks for three types at once; each type gets a map of item to amount, and a type with no
        // data gets an empty map, not null.
        Map<String, Map<String, BigDecimal>> all = mdts.fetchMdtsYtse("nssb", "1001", "2026-11-01", "2026-11-30",
                new String[]{"ybnsr_zb", "ybnsr_fb1", "ybnsr_fb2"});
        assertAmount("150", all.get("ybnsr_zb").get("1"));
        assertAmount("30", all.get("ybnsr_fb1").get("2"));
        assertTrue(all.get("ybnsr_fb2").isEmpty());
        // The overload with extra arguments narrows the sum: item 1 of ybnsr_zb drops from 150 to
        // 50.
        Map<String, Map<String, BigDecimal>> filtered = mdts.fetchMdtsYtse("nssb", "1001", "2026-11-01", "2026-11-30",
                new String[]{"ybnsr_zb"}, null, "1001", "11", "21");
        assertAmount("50", filtered.get("ybnsr_zb").get("1"));
    }
}
