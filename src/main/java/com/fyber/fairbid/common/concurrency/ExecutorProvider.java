package com.fyber.fairbid.common.concurrency;

import java.util.concurrent.Executor;

/**
 * The executor that runs callbacks on the main thread, where views may be touched.
 */
public final class ExecutorProvider {

    /**
     * One shared instance; tasks posted to the main looper run in order.
     */
    private static final Executor EXECUTOR = new UiThreadExecutorService();

    private ExecutorProvider() {
    }

    public static Executor getExecutor() {
        return EXECUTOR;
    }
}
