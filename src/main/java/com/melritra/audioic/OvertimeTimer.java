/*
 * Runs a callback once, a set number of seconds after construction, on a dedicated daemon thread.
 * shutdown cancels a run that has not happened yet and stops the executor. Scheduling happens only
 * in the constructor, so a timer cannot be armed again.
 */
package com.melritra.audioic;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class OvertimeTimer {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
    private ScheduledFuture<?> scheduledTask = null;
    /**
     * Default delay used when the constructor gets zero or a negative value; new OvertimeTimer(r,
     * 0) fires after 15 seconds.
     */
    private int timeoutSeconds = 15;

    private static final class DaemonThreadFactory implements ThreadFactory {
        private DaemonThreadFactory() {
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            // As a daemon thread, it does not keep the JVM alive while a timeout is pending.
            thread.setDaemon(true);
            return thread;
        }
    }

    public OvertimeTimer(Runnable runnable, int seconds) {
        if (seconds > 0) {
            this.timeoutSeconds = seconds;
        }
        cancelScheduled();
        this.scheduledTask = this.executor.schedule(new Runnable() {
            @Override
            public final void run() {
                runnable.run();
            }
        }, (long) this.timeoutSeconds, TimeUnit.SECONDS);
    }

    private void cancelScheduled() {
        if (this.scheduledTask != null) {
            // cancel(true) also interrupts the callback if it is already running.
            this.scheduledTask.cancel(true);
            this.scheduledTask = null;
        }
    }

    final void shutdown() {
        cancelScheduled();
        this.executor.shutdown();
    }
}
