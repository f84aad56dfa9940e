/*
 * Runs background tasks on one shared cached pool, which reuses idle threads and creates new ones
 * as needed, with no upper limit.
 */
package com.lordalia.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's one thread pool for background work.
 */
public class ThreadUtils {
    private static final ThreadUtils INSTANCE = new ThreadUtils();
    /**
     * Threads left idle for sixty seconds are ended.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public static ThreadUtils getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable runnable) {
        pool.execute(runnable);
    }
}
