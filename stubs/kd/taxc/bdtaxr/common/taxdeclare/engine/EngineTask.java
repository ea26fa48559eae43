/* Stand-in for the tax base module's engine task (replacement written for this project): a callable holding its model. */
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public abstract class EngineTask<M extends EngineModel, R> implements Callable<Object> {

    private M model;

    public M getModel() {
        return model;
    }

    public void setModel(M model) {
        this.model = model;
    }

    /** Waits for every future and joins the collections they return, in future order. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getFutureList(List<Future<Object>> futures) throws Exception {
        List<T> list = new ArrayList<>();
        for (Future<Object> future : futures) {
            Object result = future.get();
            if (result instanceof Collection) {
                list.addAll((Collection<T>) result);
            }
        }
        return list;
    }
}
