/*
 * Checks whether a tcvat_draft already exists for the same org, period and draft purpose, and
 * returns a localized message naming the org, the dates and the template number.
 */
package kd.taxc.tcvat.business.service.draft;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;

/**
 * 增值税底稿（tcvat_draft）
 */
public class TcvatDraftService {

    /**
     * 该组织、底稿用途、属期的底稿已存在时返回提示，否则返回 null。
     */
    public String checkAlreadyExistsDraft(String templateNumber, String purpose, String org, Date start, Date end) {
        // Periods match by day through periodFilter, so only a draft with exactly these start and
        // end days counts. templateNumber does not filter; it only appears in the message.
        QFilter filter = TaxDeclareHelper.periodFilter(org, start, end).and(new QFilter("draftpurpose", "=", purpose));
        if (QueryServiceHelper.query("tcvat_draft", "id", new QFilter[]{filter}).isEmpty()) {
            return null;
        }
        return String.format(ResManager.loadKDString("组织%1$s已存在属期为%2$s至%3$s的%4$s底稿，无需重复生成。", "TcvatDraftService_0", "taxc-tcvat-business", new Object[0]),
                OrgUtils.getOrgNameById(org), DateUtils.format(start), DateUtils.format(end), templateNumber);
    }
}
