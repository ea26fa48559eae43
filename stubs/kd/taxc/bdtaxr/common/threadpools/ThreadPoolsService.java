/* Stand-in for the tax base module's thread pools (replacement written for this project): one cached pool of daemon threads, so a task may wait on tasks it submits. */
package kd.taxc.bdtaxr.common.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadPoolsService {

    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "taxc-engine");
        thread.setDaemon(true);
        return thread;
    });

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    public List<Future<Object>> submitReturnFuture(Callable<Object> task) {
        List<Future<Object>> futures = new ArrayList<>(1);
        futures.add(pool.submit(task));
        return futures;
    }
}
