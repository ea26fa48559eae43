/*
 * Fetches per-type tax amounts from ZlbService for an organisation and period. It resolves the
 * taxpayer type, builds the engine model and stores the draft level and three dimension ids in the
 * model's custom map before delegating. The short overload passes a null node level and "0" for
 * all three dimension ids.
 */
package kd.taxc.tcvat.mservice.engine;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.zlb.ZlbService;

import org.apache.commons.lang3.ObjectUtils;

public class MdtsEngineServiceImpl {
    private static Log logger = LogFactory.getLog(MdtsEngineServiceImpl.class);
    public Map<String, Map<String, BigDecimal>> fetchMdtsYtse(String draftPurpose, String orgId, String startdate, String enddate, String[] mdType) throws Exception {
        return this.fetchMdtsYtse(draftPurpose,  orgId, startdate, enddate, mdType, null, "0", "0", "0");
    }
    public Map<String, Map<String, BigDecimal>> fetchMdtsYtse(String draftPurpose, String orgId, String startdate, String enddate, String[] mdType, String nodeLevel, String accountorg, String bizdimensionid, String accrualplanid) throws Exception {
        long time = System.currentTimeMillis();
        Map<String, Map<String, BigDecimal>> result = new HashMap<>(16);
        // A null or empty mdType array returns an empty map without any lookup.
        if (mdType != null && mdType.length != 0) {
            for (String type : mdType) {
                if (ObjectUtils.anyNull(orgId, startdate, enddate, type)) {
                    result.put(type, new HashMap<>());
                }
            }

            Map<String, Object> taxPayerType = TaxDeclareHelper.getTaxPayerType(orgId, DateUtils.stringToDate2(startdate), DateUtils.stringToDate2(enddate));
            String taxpayertype = (String)taxPayerType.get("taxpayertype");
            TcvatEngineModel model = TaxDeclareHelper.buildEngineModel(orgId, startdate, enddate, taxpayertype, null, draftPurpose);
            model.getCustom().put("draftlevel", nodeLevel);
            // The three ids must be numeric strings, because Long.valueOf throws
            // NumberFormatException otherwise.
            model.getCustom().put("accountorg", Long.valueOf(accountorg));
            model.getCustom().put("bizdimension", Long.valueOf(bizdimensionid));
            model.getCustom().put("accrualplanid", Long.valueOf(accrualplanid));
            // The returned map is whatever ZlbService builds, and the logged duration is in
            // milliseconds.
            result = new ZlbService().fetchMdtsYtse(mdType, model);
            logger.info("MdtsEngineServiceImpl.fetchMdtsYtse耗时时间:" + (System.currentTimeMillis() - time));
            return result;
        } else {
            return result;
        }
    }
}
