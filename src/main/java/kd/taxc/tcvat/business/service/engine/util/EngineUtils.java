/*
 * Runs engine tasks group by group and saves every row they return.
 */
package kd.taxc.tcvat.business.service.engine.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

public class EngineUtils {

    /**
     * Runs the groups one after another; the tasks of a group run together on the thread pool
     * with the model and the caller's context. Every row they return is saved.
     */
    public static void execute(RequestContext context, TcvatEngineModel model,
            List<EngineTask<TcvatEngineModel, DynamicObject>[]> groups) throws Exception {
        for (EngineTask<TcvatEngineModel, DynamicObject>[] group : groups) {
            List<Future<Object>> futures = new ArrayList<>();
            for (EngineTask<TcvatEngineModel, DynamicObject> task : group) {
                // Every task gets the same model before it is submitted.
                task.setModel(model);
                futures.addAll(ThreadPoolsService.getInstance().submitReturnFuture(() -> {
                    // The caller's context is set on the worker thread before call runs, so the
                    // task's queries run under it.
                    RequestContext.set(context);
                    return task.call();
                }));
            }
            // Waits for all futures of the group and gathers their rows. The save finishes before
            // the next group's tasks are submitted.
            List<DynamicObject> rows = EngineTask.getFutureList(futures);
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
