/* Stand-in for the tax base module's org utilities (replacement written for this project): org names (bos_org) and declare plans (tctb_org_group_latest). */
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class OrgUtils {

    private static final String PLAN = "tctb_org_group_latest";

    public static String getOrgNameById(String orgId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_org", "name", new QFilter[]{new QFilter("id", "=", Long.valueOf(orgId))});
        return rows.isEmpty() ? null : rows.get(0).getString("name");
    }

    /** The plan headed by the org whose dates overlap startDate..endDate, or null. */
    public static DynamicObject getOrgDeclarePlan(Long org, Date startDate, Date endDate) {
        // overlap: plan start <= endDate and plan end (null = open) >= startDate
        return findPlan(new QFilter("org", "=", org), endDate, startDate);
    }

    /** The orgrow rows (orgid, levelname, issuesbb) of the plan of that tax type headed by the org on that date. */
    public static DynamicObjectCollection queryOrgGroupDetailForCollectedOrg(String taxType, String orgId, String date) {
        Date day = DateUtils.stringToDate2(date);
        DynamicObject plan = findPlan(new QFilter("org", "=", Long.valueOf(orgId)).and(new QFilter("taxtype", "=", taxType)), day, day);
        if (plan == null) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query(PLAN, "orgrow.orgid as orgid,orgrow.levelname as levelname,orgrow.issuesbb as issuesbb",
                new QFilter[]{new QFilter("id", "=", plan.getLong("id"))});
    }

    private static DynamicObject findPlan(QFilter filter, Date from, Date to) {
        for (DynamicObject plan : DataStore.find(PLAN, filter)) {
            if (DateUtils.covers(plan.getDate("startdate"), plan.getDate("enddate"), from, to)) {
                return plan;
            }
        }
        return null;
    }
}
