/*
 * A process-wide single-thread scheduled executor. execute and executeDelayed feed the same
 * thread, so tasks never run at the same time as each other. Immediate tasks run in the order they
 * were submitted.
 */
package com.prirara.sdk.core.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 后台任务执行器，任务按提交顺序在一个后台线程上执行
 */

public class BackgroundTaskRunner {
    private static final BackgroundTaskRunner instance = new BackgroundTaskRunner();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public static BackgroundTaskRunner getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public void executeDelayed(Runnable task, long delayMillis) {
        // Runs no earlier than delayMillis from now. It can start later if the one thread is busy
        // with another task.
        executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }
}
