package kd.taxc.tcvat.common.constant;

/**
 * Kinds of income a rule task fetches, written on each detail row as fetchtype.
 */
public class RuleSettingConstant {

    /** 开票收入 (invoiced) */
    public static final String GET_DATE_TYPE_ZYSR = "zysr";
    /** 其他收入 (other) */
    public static final String GET_DATE_TYPE_QTSR = "qtsr";
    /** 未开票收入 (uninvoiced) */
    public static final String GET_DATE_TYPE_WKPSR = "wkpsr";
}
