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
import java.util.function.Consumer;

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
    private final Runnable betaTask;
    private final Consumer<Throwable> errorHandler;

    /**
     * Caps pending alpha work. The ArrayBlockingQueue rejects or blocks on insert once it holds
     * 1000 tasks.
     */
    private final int ALPHA_QUEUE_MAX = 1000;
    private final Duration ALPHA_TASK_PERIOD = Duration.ofMillis(100);
    private final Duration MONITOR_TASK_PERIOD = Duration.ofMillis(100);
    private final Duration BETA_TASK_PERIOD = Duration.ofMillis(1000);

    /**
     * @param betaTask The periodic work.
     * @param errorHandler Receives what a task throws; the schedule goes on.
     */
    public Scheduler(final Runnable betaTask, final Consumer<Throwable> errorHandler) {
        this.betaTask = betaTask;
        this.errorHandler = errorHandler;
        hwExec = new AtomicReference<>();
        monitorExec = new AtomicReference<>();
        hwTasks = new CopyOnWriteArrayList<>();
        monitorTask = new AtomicReference<>();
        alphaQueue = new ArrayBlockingQueue<>(ALPHA_QUEUE_MAX);
    }

    /**
     * Schedule running tasks.
     */
    public void startScheduling() {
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
    public void stopScheduling() {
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

    /**
     * Queue a task to run once on the hardware thread, after those already queued.
     */
    public void queueAlphaTask(final Runnable task) {
        alphaQueue.add(task);
    }

    /**
     * Drop the queued tasks that have not started.
     */
    public void discardAlphaTasks() {
        alphaQueue.clear();
    }

    private void alphaTaskBody() {
        for (Runnable task = alphaQueue.poll(); task != null; task = alphaQueue.poll()) {
            runTask(task);
        }
    }

    private void betaTaskBody() {
        runTask(betaTask);
    }

    /**
     * A task that throws would end its periodic schedule, so what it throws goes to the handler.
     */
    private void runTask(final Runnable task) {
        try {
            task.run();
        } catch (Throwable ex) {
            errorHandler.accept(ex);
        }
    }

}
