/*
 * Runs the income ledger engine for one organisation and date range. execute reads the request
 * context, org, start and end dates and tax period from the params map, wraps them in a
 * TcvatEngineModel and passes it with the static task list to EngineUtils.execute.
 */
package kd.taxc.tcvat.mservice.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.ybnsr.YbnsrIncomeEngine;
import kd.taxc.tcvat.business.service.engine.util.EngineUtils;
import kd.taxc.tcvat.mservice.api.engine.RunEngine;

public class RunEngineImpl implements RunEngine {

    private static Log logger = LogFactory.getLog(RunEngineImpl.class);
    /**
     * Task groups shared by every call. Each array is one group, and the static block fills the
     * list once at class load with a single YbnsrIncomeEngine.
     */
    private static final List<EngineTask<TcvatEngineModel, DynamicObject>[]> engineTaskList = new ArrayList<>();

    static {
        engineTaskList.add(new EngineTask[]{new YbnsrIncomeEngine()});
    }

    @Override
    public void execute(Map<String, Object> params) {
        try {
            RequestContext context = (RequestContext) params.get("requestcontext");
            TcvatEngineModel engineModel = new TcvatEngineModel((String) params.get("org"), (String) params.get("startDate"), (String) params.get("endDate"));
            // The tax period travels as a custom value on the model rather than as a constructor
            // argument.
            engineModel.addCustom("taxperiod", params.get("taxperiod"));
            EngineUtils.execute(context, engineModel, engineTaskList);
        } catch (Exception e) {
            // Failures are logged with their stack trace and rethrown, so callers see the run fail.
            logger.error("收入台账执行报错" + e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }

    }
}
