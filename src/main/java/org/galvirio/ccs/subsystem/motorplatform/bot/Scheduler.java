package org.galvirio.ccs.subsystem.motorplatform.bot;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class is the task schedule. There are 3 task types:
 * <ul>
 * <li>Alpha tasks run periodically on the hardware thread.</li>
 * <li>Beta tasks run periodically on the same hardware thread, so they never
 * overlap alpha tasks.</li>
 * <li>Monitor tasks run periodically on their own thread.</li>
 * </ul>
 */
public class Scheduler {

    /**
     * Atomic references let start and stop run on different threads and still see the current
     * executors.
     */
    private final AtomicReference<ScheduledExecutorService> hwExec;
    private final AtomicReference<ScheduledExecutorService> monitorExec;
    private final List<ScheduledFuture<?>> hwTasks;
    private final AtomicReference<ScheduledFuture<?>> monitorTask;
    private final BlockingQueue<Runnable> alphaQueue;

    /**
     * Caps pending alpha work. The ArrayBlockingQueue rejects or blocks on insert once it holds
     * 1000 tasks.
     */
    private final int ALPHA_QUEUE_MAX = 1000;
    private final Duration ALPHA_TASK_PERIOD = Duration.ofMillis(100);
    private final Duration MONITOR_TASK_PERIOD = Duration.ofMillis(100);
    private final Duration BETA_TASK_PERIOD = Duration.ofMillis(1000);

    public Scheduler() {
        hwExec = new AtomicReference<>();
        monitorExec = new AtomicReference<>();
        hwTasks = new CopyOnWriteArrayList<>();
        monitorTask = new AtomicReference<>();
        alphaQueue = new ArrayBlockingQueue<>(ALPHA_QUEUE_MAX);
    }

    /**
     * Schedule running tasks.
     */
    private void startScheduling() {
        // Named threads make hardware and monitor activity easy to tell apart in thread dumps.
        hwExec.set(Executors.newSingleThreadScheduledExecutor((Runnable r) -> new Thread(r, "hardware-thread")));
        monitorExec.set(Executors.newSingleThreadScheduledExecutor((Runnable r) -> new Thread(r, "monitor-thread")));
        // Drops futures and queued work left over from a previous run, so a restart begins empty.
        hwTasks.clear();
        alphaQueue.clear();
        // With fixed-delay scheduling, the 100 ms gap starts when a run ends, so a slow run delays
        // the next one instead of stacking runs.
        monitorTask.set(monitorExec.get().scheduleWithFixedDelay(this::monitorTaskBody, 0, MONITOR_TASK_PERIOD.toMillis(), TimeUnit.MILLISECONDS));
        // Alpha and beta share one thread, so their runs never overlap. A long alpha run postpones
        // the next beta run.
        hwTasks.add(hwExec.get().scheduleWithFixedDelay(this::alphaTaskBody, 0, ALPHA_TASK_PERIOD.toMillis(), TimeUnit.MILLISECONDS));
        hwTasks.add(hwExec.get().scheduleWithFixedDelay(this::betaTaskBody, 0, BETA_TASK_PERIOD.toMillis(), TimeUnit.MILLISECONDS));
    }

    /**
     * Stop running tasks.
     */
    private void stopScheduling() {
        // shutdownNow cancels the alpha and beta tasks and interrupts any run in progress on the
        // hardware thread.
        hwExec.get().shutdownNow();
        // Passing false lets a monitor run already in progress finish. shutdown then lets the
        // thread exit.
        monitorTask.get().cancel(false);
        monitorExec.get().shutdown();
    }

    private void monitorTaskBody() {
    }

    private void alphaTaskBody() {
    }

    private void betaTaskBody() {
    }

}
