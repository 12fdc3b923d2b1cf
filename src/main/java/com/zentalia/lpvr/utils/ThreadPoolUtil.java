/*
 * Eagerly created singleton holding one cached thread pool, which starts threads on demand and
 * reuses idle ones; every caller of getCachedThread shares that same pool.
 */
package com.zentalia.lpvr.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's shared threads.
 */
public class ThreadPoolUtil {
    private static final ThreadPoolUtil INSTANCE = new ThreadPoolUtil();
    private final ExecutorService mCachedThread = Executors.newCachedThreadPool();

    public static ThreadPoolUtil getInstance() {
        return INSTANCE;
    }

    public ExecutorService getCachedThread() {
        return mCachedThread;
    }
}
