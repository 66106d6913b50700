/*
 * Runs background tasks on a shared pool of three daemon threads, so the pool never keeps the JVM
 * alive. After shutdownNow, further calls are rejected.
 */
package com.bramelia.apps.mm;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Use this to submit tasks that contact the server
 */
public class ServerCall {
    private static ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, r -> {
        Thread thread = new Thread(r);
        thread.setName("Server Call Thread");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY);
        return thread;
    });
    
    public static Future<?> call(Runnable runnable) {
        // An exception thrown by the task is held in the returned Future, not printed.
        return EXECUTOR.submit(runnable);
    }
    
    public static void shutdownNow() {
        EXECUTOR.shutdownNow();
    }
    
}
