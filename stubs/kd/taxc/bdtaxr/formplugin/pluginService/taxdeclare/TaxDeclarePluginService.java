/* Stand-in for the tax base module's declaration plugin service (replacement written for this project): fresh declaration ids. */
package kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare;

import kd.bos.db.DataStore;

public class TaxDeclarePluginService {

    public static Long generateSBBId(String templateType) {
        return DataStore.nextId();
    }
}
