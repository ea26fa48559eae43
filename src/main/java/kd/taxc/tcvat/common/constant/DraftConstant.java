/*
 * Holds the entity keys for the ledger's account summary, its income invoice rows and its
 * accounting detail rows.
 */
package kd.taxc.tcvat.common.constant;

/**
 * Entity names of the summary-declaration (汇总) income ledger.
 */
public class DraftConstant {

    public static final String YBHZ_HZ_ACCOUNT_SUMMARY = "tcvat_hz_account_summary";
    public static final String YBHZ_HZ_INVOICE_DETAIL = "tcvat_hz_income_invoice";
    public static final String YBHZ_HZ_ACCOUNTING_DETAIL = "tcvat_hz_accdetail_income";
}
