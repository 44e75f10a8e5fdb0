/*
 * Exposes the BOT motor platform as a CCS worker subsystem. Command handlers check or build motion
 * requests and pass them to the child Ensemble. A single publisher thread drains the Ensemble's
 * results onto the status bus and also fills the last-status caches for axes, controller and lamp,
 * which the status and lampStatus queries read. postStart must run before any command that names
 * an axis, because it stores the configuration checkAxis reads. Lamp moves are refused until
 * setLampOffset has been called, and the NO_LAMP_OFFSET alert tracks that state.
 */
package org.galvirio.ccs.subsystem.motorplatform.bot;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.services.AgentPropertiesService;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystem.motorplatform.bus.AxisStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.ChangeAxisEnable;
import org.galvirio.ccs.subsystem.motorplatform.bus.ChangeOutputLine;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAllFaults;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAxisFaults;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearCapture;
import org.galvirio.ccs.subsystem.motorplatform.bus.ControllerStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.EnableAllAxes;
import org.galvirio.ccs.subsystem.motorplatform.bus.HomeAxis;
import org.galvirio.ccs.subsystem.motorplatform.bus.MotorCommandListener;
import org.galvirio.ccs.subsystem.motorplatform.bus.MotorplatformType;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisAbsolute;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisRelative;
import org.galvirio.ccs.subsystem.motorplatform.bus.PlatformConfig;
import org.galvirio.ccs.subsystem.motorplatform.bus.SendAxisStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.SendConfiguration;
import org.galvirio.ccs.subsystem.motorplatform.bus.SendControllerStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.SetupCapture;
import org.galvirio.ccs.subsystem.motorplatform.bus.ShellCommandListener;
import org.galvirio.ccs.subsystem.motorplatform.bus.StopAllMotion;
import org.galvirio.ccs.subsystem.motorplatform.bus.bot.LampStatus;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * CCS BOT motor controller subsystem.
 */
public class BOTMain extends Subsystem implements MotorCommandListener, ShellCommandListener, HasLifecycle {

    private static final Logger LOG = Logger.getLogger(BOTMain.class.getName());
    /**
     * Single-thread executor created in postStart and stopped with shutdownNow in shutdown. Its
     * one thread runs the self-resubmitting publishOrPerish chain, so results are published one at
     * a time, in the order getNextResult returns them.
     */
    private ExecutorService publisher;

    /*
     * The Ensemble handles control activities including scheduling moves 
     * and keeping track of controller and axis status. The Subsystem handles
     * res/rep activities.
     */
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private Ensemble controller;

    /**
     * Registers the NO_LAMP_OFFSET alert in init; the lamp commands later raise it at WARNING or
     * NOMINAL.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AlertService alertService;

    //// Monitor
    private final Map<String, AxisStatus> lastAxisStatus = new ConcurrentHashMap<>(3);
    /**
     * Latest ControllerStatus seen by the publisher. It is null until the first one arrives, and
     * while it is null status answers "Not yet available."
     */
    private final AtomicReference<ControllerStatus> lastControllerStatus = new AtomicReference<>();
    // We need this just to keep the axis names.
    private final AtomicReference<PlatformConfig> platformConfiguration = new AtomicReference<>();
    /**
     * Latest LampStatus from the publisher. While it is null, setLampPosition refuses to move and
     * lampStatus prints a placeholder line.
     */
    private final AtomicReference<LampStatus> lastLampStatus = new AtomicReference<>();

    /**
     * Set by setLampOffset and never cleared in this class; setLampPosition checks it before
     * sending any move.
     */
    private boolean haveLampOffsets = false;

    BOTMain() {
        super("bot", AgentInfo.AgentType.WORKER);
    }

    /**
     * Publishes one controller result, then queues itself again on the same executor. The chain
     * ends when getNextResult is interrupted; a runtime exception is logged and the chain goes
     * on. The cache checks compare exact classes, so a subclass instance is published but not
     * cached.
     */
    private void publishOrPerish(final Ensemble ctrl, final Subsystem subsys, final ExecutorService exec) {
        try {
            // Blocks until the Ensemble has a result. An interrupt from shutdownNow ends the wait
            // with InterruptedException, which stops the chain.
            KeyValueData result = ctrl.getNextResult();
            // Update the last-status caches.
            if (result.getValue().getClass() == AxisStatus.class) {
                AxisStatus status = (AxisStatus) result.getValue();
                // Keys are upper-cased, and status upper-cases the name returned by checkAxis, so
                // the lookup matches whatever case either side used.
                lastAxisStatus.put(status.getAxisName().toUpperCase(), status);
            } else if (result.getValue().getClass() == ControllerStatus.class) {
                lastControllerStatus.set((ControllerStatus) result.getValue());
            } else if (result.getValue().getClass() == LampStatus.class) {
                lastLampStatus.set((LampStatus) result.getValue());
            }
            // Move data off the ControlQueue, ASAP.
            subsys.publishSubsystemDataOnStatusBus(result);
        } catch (InterruptedException ex) {
            // Interrupted at shutdown; stop publishing.
            return;
        } catch (RuntimeException ex) {
            // Logging instead of returning keeps the chain alive, so one bad result does not stop
            // later results from reaching the bus.
            LOG.warning("Could not publish a controller result: " + ex);
        }
        // Re-submit task.
        exec.submit(() -> {
            // Each result is handled by a separate task on the single-thread executor. shutdownNow
            // drops a step still waiting in the queue and interrupts a step blocked in
            // getNextResult.
            publishOrPerish(ctrl, subsys, exec);
        });
    }

    public void init() {
        // Registered once here so that setLampPosition and setLampOffset can later raise it by the
        // same NO_LAMP_OFFSET id.
        alertService.registerAlert(this.newOffsetAlert());
    }

    @Override
    public void postInit() {
        AgentPropertiesService props = getAgentService(AgentPropertiesService.class);
        // Advertises the platform type as an agent property, with the enum name BOT as its value.
        props.setAgentProperty("motorplatform.type", MotorplatformType.BOT.name());
    }

    @Override
    public void postStart() {

        // Stored before publishing starts. checkAxis reads its axis names, so every shell command
        // that takes an axis name depends on this step.
        platformConfiguration.set(controller.getConfiguration());

        publisher = Executors.newSingleThreadExecutor();
        // The locals pass fixed references into the lambda, so the chain keeps this executor and
        // Ensemble even if the fields are reassigned later.
        final Ensemble ctrl = controller;
        final ExecutorService exec = publisher;
        exec.submit(() -> {
            publishOrPerish(ctrl, this, exec);
        });
    }

    @Override
    public void shutdown() {
        // Interrupts the publisher thread blocked in getNextResult, which is how publishOrPerish
        // learns to stop.
        publisher.shutdownNow();
    }

    //  Motion control CCS command handlers
    @Command(description = "(GUI/Jython) Enables or disables an axis.")
    @Override
    public void changeAxisEnable(@Argument(name = "cmd", description = "An instance of ChangeAxisEnable.") ChangeAxisEnable cmd) {
        // The GUI/Jython handlers forward the command object unchanged. Unlike the shell commands
        // below, they do no axis-name check here.
        controller.changeAxisEnable(cmd);
    }

    @Command(description = "(GUI/Jython) Change a motor controller output line state.")
    @Override
    public void changeOutputLine(@Argument(name = "cmd", description = ")An instance of ChangeOutputLine.") ChangeOutputLine cmd) {
        controller.changeOutputLine(cmd);
    }

    @Command(description = "(GUI/Jython) Attempt to clear all extant faults, general and axis.")
    @Override
    public void clearAllFaults(@Argument(name = "cmd", description = "An instance of ClearAllFaults.") ClearAllFaults cmd) {
        controller.clearAllFaults(cmd);
    }

    @Command(description = "(GUI/Jython) Attempt to clear the faults on a specific axis.")
    @Override
    public void clearAxisFaults(@Argument(name = "cmd", description = "An instance of ClearAxisFaults.") ClearAxisFaults cmd) {
        controller.clearAxisFaults(cmd);
    }

    @Command(description = "(GUI/Jython) Turn off data capture for subsequent motions.")
    @Override
    public void clearCapture(@Argument(name = "cmd", description = "An instance of ClearCapture.") ClearCapture cmd) {
        controller.clearCapture(cmd);
    }

    @Command(description = "(GUI/Jython) Enable the X and Y axes.")
    @Override
    public void enableAllAxes(@Argument(name = "cmd", description = "An instance of EnableAllExes.") EnableAllAxes cmd) {
        controller.enableAllAxes(cmd);
    }

    @Command(description = "(GUI/Jython) Move the axis to its low-end limit switch and set the axis position to zero.")
    @Override
    public void homeAxis(@Argument(name = "cmd", description = "An instance of HomeAxis.") HomeAxis cmd) {
        controller.homeAxis(cmd);
    }

    @Command(description = "(GUI/Jython) Change the axis position by the given amount in the given time.")
    @Override
    public void moveAxisRelative(@Argument(name = "cmd", description = "An instance of MoveAxisRelative.") MoveAxisRelative cmd) {
        controller.moveAxisRelative(cmd);
    }

    @Command(description = "(GUI/Jython) Move the axis to an absolute position at a given speed.")
    @Override
    public void moveAxisAbsolute(@Argument(name = "cmd", description = "An instance of MoveAxisAbsolute.") MoveAxisAbsolute cmd) {
        controller.moveAxisAbsolute(cmd);
    }

    @Command(level = 0, description = "(GUI/Jython) Send an axis report on the status bus.")
    @Override
    public void sendAxisStatus(@Argument(name = "cmd", description = "An instance of SendAxisStatus.") SendAxisStatus cmd) {
        controller.sendAxisStatus(cmd);
    }

    @Command(level = 0, description = "(GUI/Jython) Send the platform configuration on the status bus.")
    @Override
    public void sendConfiguration(@Argument(name = "cmd", description = "An instance of SendConfiguration.") SendConfiguration cmd) {
        controller.sendConfiguration(cmd);
    }

    @Command(level = 0, description = "(GUI/Jython) Send a controller report on the status bus.")
    @Override
    public void sendControllerStatus(@Argument(name = "cmd", description = "An instance of SendControllerStatus.") SendControllerStatus cmd) {
        controller.sendControllerStatus(cmd);
    }

    @Command(description = "(GUI/Jython) Set up data capture for subsequent moves.")
    @Override
    public void setupCapture(@Argument(name = "cmd", description = "An instance of SetupCapture.") SetupCapture cmd) {
        controller.setupCapture(cmd);
    }

    @Command(description = "(GUI/Jython) Kill all motion on the platform.")
    @Override
    public void stopAllMotion(@Argument(name = "cmd", description = "An instance of StopAllMotion.") StopAllMotion cmd) {
        controller.stopAllMotion(cmd);
    }

    //  Shell CCS commands.
    @Command(description = "(Shell) Clear all axis and global controller faults.")
    @Override
    public void clearFaults() {
        // The shell forms build the bus command objects themselves; here that is a default
        // ClearAllFaults.
        controller.clearAllFaults(new ClearAllFaults());
    }

    @Command(description = "(Shell) Stop motion on all axes and discard queued commands.")
    @Override
    public void stopAll() {
        controller.stopAllMotion(new StopAllMotion());
    }

    @Command(description = "(Shell) Enable an axis.")
    @Override
    public void enable(@Argument(name = "axisName", description = "The name of the axis.") final String axisName) {
        // checkAxis maps the typed name to its configured spelling, so "x" becomes "X" if the
        // configuration lists "X". It throws IllegalArgumentException for an unknown name before
        // anything reaches the controller.
        controller.changeAxisEnable(new ChangeAxisEnable(checkAxis(axisName), true));
    }

    @Command(description = "(Shell) Disable an axis.")
    @Override
    public void disable(@Argument(name = "axisName", description = "The name of the axis.") final String axisName) {
        controller.changeAxisEnable(new ChangeAxisEnable(checkAxis(axisName), false));
    }

    @Command(description = "(Shell) Send an axis to its home position.")
    @Override
    public void home(@Argument(name = "axisName", description = "The name of the axis.") final String axisName) {
        controller.homeAxis(new HomeAxis(checkAxis(axisName)));
    }

    @Command(description = "(Shell) Move an axis to a new absolute position.")
    @Override
    public void moveTo(@Argument(name = "axisName", description = "The name of the axis.") final String axisName,
            @Argument(name = "newPosition", description = "The target position in mm.") final double newPosition,
            @Argument(name = "speed", description = "The top speed of the move in mm/sec. Default is 20.", defaultValue = "20.0") final double speed) {
        // speed is 20.0 mm/s when the argument is omitted.
        controller.moveAxisAbsolute(new MoveAxisAbsolute(checkAxis(axisName), newPosition, speed));
    }

    @Command(description = "(Shell) Move an axis by a given amount from the position at the start of command execution.")
    @Override
    public void moveBy(@Argument(name = "axisName", description = "The name of the axis.") final String axisName,
            @Argument(name = "positionChange", description = "The desired coordinate change in mm.") final double positionChange,
            @Argument(name = "speed", description = "The top speed of the move in mm/sec. Default is 20.", defaultValue = "20.0") final double speed) {
        // Turns the top speed into a move duration: 10 mm at 20 mm/s gives 0.5 s. The absolute
        // value keeps the duration positive when the change is negative.
        double time = Math.abs(positionChange) / speed;
        // Multiplying by 1000 and casting to long truncates to whole milliseconds, so 0.5 s
        // becomes 500 ms and 0.0123 s becomes 12 ms.
        controller.moveAxisRelative(new MoveAxisRelative(checkAxis(axisName), positionChange, Duration.ofMillis((long) (1000.0 * time))));
    }

    @Command(level = 0, description = "(Shell) Get a short status report for an axis.")
    @Override
    public String status(@Argument(name = "axisName", description = "The name of the axis.") final String axisName) {
        StringBuilder buff = new StringBuilder(1024);
        // The template is built first and filled by one String.format call. Its nine placeholders
        // match the nine arguments at the end, so adding a field here needs a matching argument.
        buff.append("Controller motion enable: %s%n");
        buff.append("Controller comm link: %s%n");
        buff.append("Axis %s%n");
        buff.append("Enabled %s, Moving %s, At Home %s, At Low %s, At High %s%n");
        // %6.1f prints the position six wide with one decimal, so 12.345 becomes "  12.3".
        buff.append("Position %6.1f%n");
        ControllerStatus ctlstat = lastControllerStatus.get();
        // checkAxis runs before the null check, so an unknown axis name throws even when no status
        // has arrived yet.
        AxisStatus axstat = lastAxisStatus.get(checkAxis(axisName).toUpperCase());
        if (ctlstat == null || axstat == null) {
            return "Not yet available.";
        }
        for (String fault : axstat.getFaults()) {
            // Doubling % keeps a literal percent sign in a fault message from being read as a
            // conversion by the later String.format. Each fault adds its own line after the
            // position line.
            buff.append(fault.replace("%", "%%"));
            buff.append("%n");
        }
        return String.format(buff.toString(),
                ctlstat.isMotionEnabled(),
                ctlstat.getCommLinkStatus(),
                axstat.getAxisName(),
                axstat.isEnabled(),
                axstat.isMoving(),
                axstat.isAtHome(),
                axstat.isAtLowLimit(),
                axstat.isAtHighLimit(),
                axstat.getPosition());
    }

    /**
     * Check that the name is legal.
     *
     * @param axisName The name given.
     * @return The legal name.
     * @throws IllegalArgumentException if the name is not legal.
     */
    private String checkAxis(final String axisName) {
        // Reads the configuration stored in postStart.
        List<String> legalNames = platformConfiguration.get().getAxisNames();
        // Matching ignores case, and the configured spelling is returned. If two configured names
        // differ only in case, findAny may return either one.
        Optional<String> match = legalNames.stream().filter((x) -> x.equalsIgnoreCase(axisName)).findAny();
        if (match.isPresent()) {
            return match.get();
        } else {
            // The message lists every legal name, joined with ", ".
            throw new IllegalArgumentException(String.format("Invalid axis name %s. The legal set is {%s}.",
                    axisName,
                    legalNames.stream().collect(Collectors.joining(", "))));
        }
    }

    /**
     * With autoAck false, each path below sends exactly one sendAck or sendNack itself.
     */
    @Command(autoAck = false, description = "Move the light source to the given position.")
    public void setLampPosition(@Argument(description = "The position X in camera coords (mm).") final double xcam,
            @Argument(description = "The position Y in camera coords (mm).") final double ycam) {
        if (!haveLampOffsets) {
            LOG.warning("Must set light source offsets before moving the source.");
            // Raising at WARNING flags the missing offset; setLampOffset later raises the same
            // alert at NOMINAL.
            alertService.raiseAlert(newOffsetAlert(), AlertState.WARNING, "");
            sendNack("Haven't received lamp offset");
            return;
        }
        LampStatus stat = lastLampStatus.get();
        // A null status means no LampStatus has been published yet. It is refused the same way as
        // a move already in progress.
        if (stat == null || stat.isMoving()) {
            sendNack("Motion already in progress");
            return;
        }
        // The move reaches the Ensemble only after both checks pass.
        controller.setLampPosition(xcam, ycam);
        sendAck(null);
    }

    @Command(description = "Set offset of lamp center from stage position (BOT coordinates).")
    public void setLampOffset(@Argument(description = "The X offset (mm).") final double xoff_ls,
            @Argument(description = "The Y offset (mm).") final double yoff_ls) {
        // The flag is set before the offsets are passed to the Ensemble.
        haveLampOffsets = true;
        LOG.info(String.format("Received lamp offsets (%s, %s).", xoff_ls, yoff_ls));
        // Raising the same alert id at NOMINAL moves it back from the WARNING that setLampPosition
        // may have raised.
        alertService.raiseAlert(this.newOffsetAlert(), AlertState.NOMINAL, "");
        controller.setLampOffset(xoff_ls, yoff_ls);
    }

    private Alert newOffsetAlert() {
        // A new Alert is built on each call, but all share the NO_LAMP_OFFSET id, so registration
        // and every raise refer to one alert.
        return new Alert("NO_LAMP_OFFSET", "Lamp offset not set before calling setLampPosition()");
    }

    @Command(type = Command.CommandType.QUERY, description = "Get lamp config. as a Map.")
    public Map<String, Double> getLampParameters() {
        // Asks the Ensemble directly rather than reading a cache filled by the publisher.
        return controller.getLampParameters();
    }

    @Command(type = Command.CommandType.QUERY, description = "Print the latest LampStatus.")
    public String lampStatus() {
        Map<String, Double> parms = controller.getLampParameters();
        StringBuilder buf = new StringBuilder();
        // Writes one "key: value" line per lamp parameter, in the map's iteration order.
        for (String key : parms.keySet()) {
            buf.append(key);
            buf.append(": ");
            buf.append(parms.get(key));
            buf.append("\n");
        }
        LampStatus status = lastLampStatus.get();
        if (status == null) {
            buf.append("Lamp position not yet available.\n");
        } else {
            // Prints the cached camera and BOT coordinates, then the motion and fault flags, one
            // per line.
            buf.append("xcam: ");
            buf.append(status.getXcam());
            buf.append("\nycam: ");
            buf.append(status.getYcam());
            buf.append("\nxbot: ");
            buf.append(status.getXbot());
            buf.append("\nybot: ");
            buf.append(status.getYbot());
            buf.append("\nisMoving: ");
            buf.append(status.isMoving());
            buf.append("\nhasFault: ");
            buf.append(status.hasFault());
            buf.append("\n");
        }
        return buf.toString();
    }

}
