/*
 * Tax-VAT engine model built from an org id and start/end date strings, passed straight to
 * EngineModel.
 */
package kd.taxc.tcvat.business.service.engine;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public class TcvatEngineModel extends EngineModel {

    public TcvatEngineModel(String orgId, String startDate, String endDate) {
        super(orgId, startDate, endDate);
    }
}
