/* Stand-in for the tax base module's licence check (replacement written for this project): no licence is held here, so every check refuses. */
package kd.taxc.bdtaxr.common.tctb.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseCheckServiceHelper {

    public static LicenseCheckResult checkTxftPerformGroup(String group) {
        String msg = String.format(ResManager.loadKDString("未获得功能组“%s”的许可，不能使用该功能。", "LicenseCheckServiceHelper_0", "taxc-bdtaxr-common", new Object[0]), group);
        return new LicenseCheckResult(false, msg);
    }
}
