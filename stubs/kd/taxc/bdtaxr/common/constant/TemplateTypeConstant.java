/* Stand-in for the tax base module's template types (replacement written for this project): type key -> display name. */
package kd.taxc.bdtaxr.common.constant;

import java.util.HashMap;
import java.util.Map;

public class TemplateTypeConstant {

    private static final Map<String, String> MAP = new HashMap<>();

    static {
        MAP.put("zzsybnsr", "增值税一般纳税人");
        MAP.put("zzsxgmnsr", "增值税小规模纳税人");
        MAP.put("zzsybnsr_ybhz", "增值税一般纳税人（一般汇总）");
        MAP.put("zzsybnsr_hz_zjg", "增值税一般纳税人（汇总总机构）");
        MAP.put("zzsybnsr_yz_zjg", "增值税一般纳税人（预征总机构）");
        MAP.put("zzsybnsr_yz_fzjg", "增值税一般纳税人（预征分支机构）");
        MAP.put("zzsybnsr_hz_fzjg", "增值税一般纳税人（汇总分支机构）");
    }

    public static Map<String, String> getMap() {
        return MAP;
    }
}
