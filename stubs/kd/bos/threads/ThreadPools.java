// Stand-in for the host platform's kd.bos.threads.ThreadPools: runs tasks on pooled threads.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadPools {

    private static final ExecutorService POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });
    private static final List<Future<?>> PENDING = new ArrayList<>();

    public static void executeOnce(String name, Runnable task) {
        Future<?> future = POOL.submit(() -> {
            Thread.currentThread().setName(name);
            task.run();
        });
        synchronized (PENDING) {
            PENDING.add(future);
        }
    }

    /** For the host: waits until every task submitted so far has ended, rethrowing a task's failure. */
    public static void awaitAll() throws InterruptedException {
        List<Future<?>> futures;
        synchronized (PENDING) {
            futures = new ArrayList<>(PENDING);
            PENDING.clear();
        }
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (ExecutionException e) {
                throw new IllegalStateException(e.getCause());
            }
        }
    }
}
