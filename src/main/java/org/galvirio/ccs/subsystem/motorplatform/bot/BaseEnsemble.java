/*
 * Drives an Aerotech controller through one connection and turns its state into a stream of status
 * objects. A subclass calls configure during its own init to fill the axis map. postStart then
 * opens the connection and starts the scheduler, which was built with reportStatus and fail as its
 * callbacks. Command methods check their axis name on the caller's thread and queue a task. Each
 * task reports through report, which serializes the value, skips repeats unless forced, and adds
 * it to a queue that getNextResult drains. The volatile link, fault, motion and capture fields are
 * written by tasks and read whenever a status is built.
 */
package org.galvirio.ccs.subsystem.motorplatform.bot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.aerotech.AerotechPro165;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.motorplatform.bus.ChangeAxisEnable;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAllFaults;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAxisFaults;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearCapture;
import org.galvirio.ccs.subsystem.motorplatform.bus.ControllerStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.EnableAllAxes;
import org.galvirio.ccs.subsystem.motorplatform.bus.HomeAxis;
import org.galvirio.ccs.subsystem.motorplatform.bus.IOStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.MotorCommandListener;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisAbsolute;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisRelative;
import org.galvirio.ccs.subsystem.motorplatform.bus.PlatformConfig;
import org.galvirio.ccs.subsystem.motorplatform.bus.SendAxisStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.SendConfiguration;
import org.galvirio.ccs.subsystem.motorplatform.bus.SendControllerStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.SetupCapture;
import org.galvirio.ccs.subsystem.motorplatform.bus.StopAllMotion;
import org.galvirio.ccs.subsystem.motorplatform.gantry.Axis;
import org.galvirio.ccs.subsystem.motorplatform.gantry.DriverErrorType;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * What the BOT and gantry Ensembles share: the connection to the Aerotech controller, the task
 * schedule, the motor commands and the status reports. Commands run as queued alpha tasks on the
 * hardware thread, except stops, which act at once. Results reach the subsystem through
 * getNextResult.
 */
public abstract class BaseEnsemble implements MotorCommandListener, HasLifecycle {

    private static final Logger LOG = Logger.getLogger(BaseEnsemble.class.getName());

    /**
     * Read only in postStart, so changing it later does not move a connection that is already
     * open.
     */
    @ConfigurationParameter(description = "The host name or address of the controller.")
    private volatile String host;
    @ConfigurationParameter(description = "The TCP port of the controller.")
    private volatile int port;

    /**
     * Filled with the child Axis components. configure copies them into axes in index order, and
     * every other method uses axes rather than this list.
     */
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private final List<Axis> axisList = new CopyOnWriteArrayList<>();

    protected final AerotechPro165 aero = new AerotechPro165();
    /**
     * Built with reportStatus and fail as callbacks. It is started only at the end of postStart
     * and stopped in shutdown.
     */
    protected final Scheduler scheduler = new Scheduler(this::reportStatus, this::fail);
    /**
     * The axes by name, in index order.
     */
    protected final Map<String, Axis> axes = new LinkedHashMap<>();
    /**
     * Unbounded, so add never blocks a task, and results pile up if nobody calls getNextResult.
     */
    private final BlockingQueue<KeyValueData> results = new LinkedBlockingQueue<>();
    /**
     * The serialized form of the last status reported under each name, so that the periodic task
     * reports only what changed.
     */
    private final Map<String, byte[]> lastReported = new ConcurrentHashMap<>();
    /**
     * Null until configure runs. getConfiguration and sendConfiguration hand it out as is.
     */
    private volatile PlatformConfig config;
    /**
     * Null when no capture is set. Only queued tasks write it, so a change takes effect from the
     * next queued move on.
     */
    private volatile SetupCapture capture;
    /**
     * Becomes UP after a successful open. It returns to DOWN only when fail classifies an error as
     * a communication error.
     */
    private volatile String commLinkStatus = "DOWN";
    /**
     * Either OK or the text built in fail. clearAllFaults sets it back to OK.
     */
    private volatile String faultStatus = "OK";
    /**
     * Recomputed from the axes' ESTOP flags on each periodic pass, and false until the first pass.
     */
    private volatile boolean motionEnabled;

    /**
     * Builds the configuration from the axes and the I/O line names the subclass gives.
     */
    protected void configure(final List<String> inputNames, final List<String> outputNames, final List<String> analogNames) {
        // Sorting before putting fixes the map's iteration order, so the names, capture variables
        // and units built below line up index by index. For example, axes Y (index 1) and X (index
        // 0) give names [X, Y] and variables [PFBKPROG(X), PFBKPROG(Y)].
        axisList.stream().sorted(Comparator.comparingInt(Axis::getIndex)).forEach(x -> axes.put(x.getName(), x));
        // The name list is copied, so later changes to the map do not reach the published
        // configuration.
        config = new PlatformConfig(new ArrayList<>(axes.keySet()),
                axes.keySet().stream().map(x -> "PFBKPROG(" + x + ")").collect(Collectors.toList()),
                inputNames, outputNames, analogNames, "Ensemble",
                axes.values().stream().map(Axis::getUnits).collect(Collectors.toList()));
    }

    /**
     * Connects, sets the controller up and starts the schedule.
     */
    @Override
    public void postStart() {
        // Any exception from open or setUp goes to fail instead of leaving postStart, and the
        // schedule starts either way.
        try {
            aero.open(host, port);
            // Set before setUp, so a failure in setUp leaves the link UP unless fail classifies it
            // as a communication error.
            commLinkStatus = "UP";
            setUp();
        } catch (Exception ex) {
            fail(ex);
        }
        scheduler.startScheduling();
    }

    /**
     * What the controller needs once connected.
     */
    protected void setUp() throws DriverException {
    }

    @Override
    public void shutdown() {
        // Stops the schedule before closing the connection that its tasks use.
        scheduler.stopScheduling();
        aero.close();
    }

    public KeyValueData getNextResult() throws InterruptedException {
        // Blocks until some task reports. An interrupt ends the wait with InterruptedException.
        return results.take();
    }

    public PlatformConfig getConfiguration() {
        return config;
    }

    /**
     * The command methods call this on the caller's thread. A bad name therefore throws
     * IllegalArgumentException there, and nothing is queued.
     */
    protected Axis axis(final String name) {
        Axis axis = axes.get(name);
        if (axis == null) {
            throw new IllegalArgumentException("Invalid axis name " + name + ".");
        }
        return axis;
    }

    @Override
    public void changeAxisEnable(final ChangeAxisEnable cmd) {
        Axis axis = axis(cmd.getAxisName());
        // The axis is enabled or disabled and then always reported, so the caller sees the new
        // state even when the periodic check would find nothing changed.
        scheduler.queueAlphaTask(() -> {
            if (cmd.isEnabled()) {
                axis.enable(aero);
            } else {
                axis.disable(aero);
            }
            reportAxis(axis, true);
        });
    }

    @Override
    public void enableAllAxes(final EnableAllAxes cmd) {
        // One task enables every axis in index order and reports each one as soon as it is
        // enabled.
        scheduler.queueAlphaTask(() -> axes.values().forEach(x -> {
            x.enable(aero);
            reportAxis(x, true);
        }));
    }

    @Override
    public void clearAllFaults(final ClearAllFaults cmd) {
        // If any axis throws, the remaining axes and the reset of the fault text are skipped.
        // Otherwise the text goes back to OK only after every axis is cleared, and the controller
        // status is then reported even if it is unchanged.
        scheduler.queueAlphaTask(() -> {
            axes.values().forEach(x -> {
                x.clearFaults(aero);
                reportAxis(x, true);
            });
            faultStatus = "OK";
            report("ControllerStatus", "", controllerStatus(), true);
        });
    }

    @Override
    public void clearAxisFaults(final ClearAxisFaults cmd) {
        Axis axis = axis(cmd.getAxisName());
        scheduler.queueAlphaTask(() -> {
            axis.clearFaults(aero);
            reportAxis(axis, true);
        });
    }

    @Override
    public void setupCapture(final SetupCapture cmd) {
        // Queued rather than set at once, so the capture changes only between tasks, never during
        // a move.
        scheduler.queueAlphaTask(() -> capture = cmd);
    }

    @Override
    public void clearCapture(final ClearCapture cmd) {
        scheduler.queueAlphaTask(() -> capture = null);
    }

    @Override
    public void homeAxis(final HomeAxis cmd) {
        Axis axis = axis(cmd.getAxisName());
        // Homing and waiting run in one task. The hardware thread is held until the axis stops or
        // the homing timeout passes, and later queued commands wait behind it.
        scheduler.queueAlphaTask(() -> {
            axis.home(aero);
            awaitStop(axis, axis.getHomingTimeout(), () -> axis.getHomingCompletionCode(aero));
        });
    }

    @Override
    public void moveAxisAbsolute(final MoveAxisAbsolute cmd) {
        Axis axis = axis(cmd.getAxisName());
        // The axis derives the timeout from the command. The same wait, sampling and reports
        // follow as for homing.
        scheduler.queueAlphaTask(() -> {
            axis.moveAbsolute(aero, cmd);
            awaitStop(axis, axis.getAbsoluteMoveTimeout(cmd), () -> axis.getMoveCompletionCode(aero));
        });
    }

    @Override
    public void moveAxisRelative(final MoveAxisRelative cmd) {
        Axis axis = axis(cmd.getAxisName());
        scheduler.queueAlphaTask(() -> {
            axis.moveRelative(aero, cmd);
            awaitStop(axis, axis.getRelativeMoveTimeout(cmd), () -> axis.getMoveCompletionCode(aero));
        });
    }

    /**
     * Waits on the hardware thread until the axis stops or the timeout passes, sampling the capture
     * variable meanwhile, then checks the completion code and reports the samples and the final
     * axis status.
     */
    private void awaitStop(final Axis axis, final Duration timeout, final IntSupplier completionCode) {
        // Read once, so the sampling cannot change partway through this move.
        SetupCapture sampling = capture;
        ArrayList<Double> samples = new ArrayList<>();
        long start = System.nanoTime();
        // Starting at the start time puts the first sample on the first pass. With a 50 ms
        // interval, samples fall due at 0, 50, 100 ms and so on. If a pass is late, nextSample
        // advances one interval per pass, so passes sample back to back until it catches up.
        long nextSample = start;
        // Publishes whatever the start of the move changed right away, because the loop below
        // reports nothing until the axis stops.
        reportStatus();
        try {
            while (axis.getStatus(aero).isMoving()) {
                long now = System.nanoTime();
                // A timeout only logs and leaves the loop. No abort is sent, and the completion
                // check and reports below still follow.
                if (now - start > timeout.toNanos()) {
                    LOG.warning(String.format("The %s axis did not stop within %s.", axis.getName(), timeout));
                    break;
                }
                if (sampling != null && now >= nextSample) {
                    samples.add(aero.readDoubleAP(sampling.getVariable()));
                    nextSample += sampling.getInterval().toNanos();
                }
                // Each pass takes the 10 ms sleep plus the status read, which sets the finest
                // sampling that can actually happen.
                Thread.sleep(10);
            }
        } catch (DriverException ex) {
            // Rethrown unchecked, so the task ends without the final reports.
            throw new RuntimeException(ex);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag and returns at once, skipping the completion check and
            // every report.
            Thread.currentThread().interrupt();
            return;
        }
        // A non-zero code is only logged. It does not change faultStatus.
        int code = completionCode.getAsInt();
        if (code != 0) {
            LOG.warning(String.format("The %s axis stopped with completion code %d.", axis.getName(), code));
        }
        if (sampling != null) {
            // Reported under the variable's name with an empty name part. The report is forced, so
            // even an empty sample list is sent.
            report(sampling.getVariable(), "", samples, true);
        }
        reportAxis(axis, true);
    }

    /**
     * Drops the queued commands and aborts every axis at once.
     */
    @Override
    public void stopAllMotion(final StopAllMotion cmd) {
        // Runs on the caller's thread and is not queued. Discarding first keeps a queued move from
        // starting after the abort. A task that is already running is not removed and goes on
        // until its own loop ends.
        scheduler.discardAlphaTasks();
        abort(axes.keySet());
    }

    protected void abort(final Collection<String> axisNames) {
        try {
            // All names go into one controller command, separated by spaces: axes X and Y give
            // ABORT X Y. A driver error reaches the caller as a RuntimeException.
            aero.writeAP("ABORT " + String.join(" ", axisNames));
        } catch (DriverException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void sendAxisStatus(final SendAxisStatus cmd) {
        Axis axis = axis(cmd.getAxisName());
        scheduler.queueAlphaTask(() -> reportAxis(axis, true));
    }

    @Override
    public void sendControllerStatus(final SendControllerStatus cmd) {
        scheduler.queueAlphaTask(() -> report("ControllerStatus", "", controllerStatus(), true));
    }

    @Override
    public void sendConfiguration(final SendConfiguration cmd) {
        // Sends the configuration first, then I/O, controller and each axis, all forced, so a new
        // listener receives the full picture in that order.
        scheduler.queueAlphaTask(() -> {
            report("PlatformConfig", "", config, true);
            report("IOStatus", "", ioStatus(), true);
            report("ControllerStatus", "", controllerStatus(), true);
            axes.values().forEach(x -> reportAxis(x, true));
        });
    }

    /**
     * The periodic work: reports each status that changed.
     */
    private void reportStatus() {
        // Unforced, so on a quiet pass the queue stays empty.
        axes.values().forEach(x -> reportAxis(x, false));
        // True only when no axis reports ESTOP. It is also true when there are no axes, because
        // noneMatch holds on an empty stream.
        motionEnabled = axes.values().stream().noneMatch(x -> x.hasESTOP(aero));
        report("ControllerStatus", "", controllerStatus(), false);
        report("IOStatus", "", ioStatus(), false);
        reportDeviceStatus();
    }

    protected abstract IOStatus ioStatus();

    /**
     * Reports the status of what the platform carries besides its axes.
     */
    protected abstract void reportDeviceStatus();

    /**
     * Packs line states, line i in bit i.
     */
    protected static int bits(final List<Boolean> states) {
        // An empty list gives 0. For example, [true, false, true] gives 1 + 4 = 5. The int has
        // room for 32 lines.
        int bits = 0;
        for (int i = 0; i < states.size(); i++) {
            bits |= states.get(i) ? 1 << i : 0;
        }
        return bits;
    }

    private ControllerStatus controllerStatus() {
        return new ControllerStatus(commLinkStatus, motionEnabled, faultStatus);
    }

    /**
     * The axis name serves as the name part of the key, so each axis keeps its own last-reported
     * entry.
     */
    protected void reportAxis(final Axis axis, final boolean always) {
        report("AxisStatus", axis.getName(), axis.getStatus(aero), always);
    }

    /**
     * Puts a status on the result queue, always or when it differs from the last one reported
     * under the same key and name.
     */
    protected void report(final String key, final String name, final Serializable value, final boolean always) {
        // Changes are detected by comparing serialized bytes, which works for status classes that
        // define no equals. The value and everything it holds must be serializable, or an
        // UncheckedIOException follows.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        byte[] serialized = bytes.toByteArray();
        // The key and name are joined, so AxisStatus and X give AxisStatusX. The entry is replaced
        // even when the report is forced, so the next unforced report compares against it. The
        // first report under a key finds null and is always queued.
        byte[] last = lastReported.put(key + name, serialized);
        if (always || !Arrays.equals(last, serialized)) {
            results.add(new KeyValueData(key, value));
        }
    }

    /**
     * Classifies what a task threw and shows it in the controller status; a communication error
     * takes the link down.
     */
    private void fail(final Throwable ex) {
        // The throwable is wrapped in an Exception before it is passed to classifyError.
        DriverErrorType type = DriverErrorType.classifyError(new Exception(ex));
        if (type == DriverErrorType.COMMUNICATION_ERROR) {
            commLinkStatus = "DOWN";
        }
        String fault = type + ": " + ex.getMessage();
        // Logging only when the text changes keeps a fault that repeats every cycle from filling
        // the log.
        if (!fault.equals(faultStatus)) {
            LOG.warning(fault);
            faultStatus = fault;
        }
        // Unforced, so repeating the same fault adds nothing to the queue.
        report("ControllerStatus", "", controllerStatus(), false);
    }
}
