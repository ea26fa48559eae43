/* Stand-in for the tax base module's service result helper (replacement written for this project): wraps data as {success, data}. */
package kd.taxc.bdtaxr.common.utils;

import java.util.HashMap;
import java.util.Map;

public class ServiceResultUtils {

    public static Map<String, Object> returnResultHandler(Map<String, Object> data) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", data != null);
        result.put("data", data);
        return result;
    }
}
