/* Stand-in for the tax base module's engine model (replacement written for this project): org, period (yyyy-MM-dd) and custom values. */
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.HashMap;
import java.util.Map;

public class EngineModel {

    private String orgId;
    private String startDate;
    private String endDate;
    private Map<String, Object> custom = new HashMap<>();

    public EngineModel(String orgId, String startDate, String endDate) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public void addCustom(String key, Object value) {
        custom.put(key, value);
    }

    public String getOrgId() { return orgId; }
    public String getStartDate() { return startDate; }
    public String getEndDate() { return endDate; }
    public Map<String, Object> getCustom() { return custom; }
}
