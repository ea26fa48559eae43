/* Stand-in for the tax base module's VAT_RTA report extension (replacement written for this project): its bill numbers. */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl;

import java.util.Date;
import java.util.Map;

import kd.taxc.bdtaxr.common.util.DeclareUtils;

public class VatRtaDeclareReportServiceImpl {

    public String getBillNumber(Date startDate, Date endDate, String orgId, Map<String, Object> params) {
        return DeclareUtils.getBillNo(orgId, startDate, endDate, "VAT_RTA");
    }
}
