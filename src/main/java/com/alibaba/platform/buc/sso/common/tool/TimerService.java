/*
 * One scheduler shared by the process for periodic background work. Its threads are daemons, so
 * a scheduled task never keeps the JVM alive; a caller stops its task by cancelling the future.
 */
package com.alibaba.platform.buc.sso.common.tool;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class TimerService {

    private static final AtomicLong               THREAD_INDEX = new AtomicLong(1);

    private static final ScheduledExecutorService SCHEDULER    = Executors.newScheduledThreadPool(1,
            new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "sso-client_timer-" + THREAD_INDEX.getAndIncrement());
                    t.setDaemon(true);
                    return t;
                }
            });

    /**
     * 按固定间隔执行任务，返回的future用于取消任务
     */
    public static ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay,
                                                            long delay, TimeUnit unit) {
        return SCHEDULER.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }
}
