/*
 * Runs a worker subsystem for a gantry platform that takes motor commands from GUI/Jython callers
 * and from a shell, passes each to the child controller found by lookup, and republishes the
 * controller's results on the status bus. After start it stores the platform configuration once
 * and runs a loop on one thread that takes each controller result, caches the latest axis,
 * controller and load-cell status, and then publishes it. Shell commands build their own bus
 * command objects and check axis names against the stored configuration. The status and load-cell
 * queries answer from the caches and do not ask the controller. Shutdown ends the loop by
 * interrupting its thread.
 */
package org.galvirio.ccs.subsystem.motorplatform.gantry;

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
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.services.AgentPropertiesService;
import org.galvirio.ccs.subsystem.motorplatform.bus.AxisStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.ChangeAxisEnable;
import org.galvirio.ccs.subsystem.motorplatform.bus.ChangeOutputLine;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAllFaults;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAxisFaults;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearCapture;
import org.galvirio.ccs.subsystem.motorplatform.bus.ControllerStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.DisableAllAxes;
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
import org.galvirio.ccs.subsystem.motorplatform.bus.gantry.GantryCommandListener;
import org.galvirio.ccs.subsystem.motorplatform.bus.gantry.IgnoreLoadCell;
import org.galvirio.ccs.subsystem.motorplatform.bus.gantry.LoadCellStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.gantry.SetOrientation;
import org.galvirio.ccs.subsystem.motorplatform.bus.gantry.StopAxis;
import org.galvirio.ccs.subsystem.motorplatform.bus.gantry.WeighRaft;
import org.galvirio.ccs.utilities.logging.Logger;

public class GantryMain extends Subsystem implements
    MotorCommandListener,
    ShellCommandListener,
    GantryCommandListener,
    HasLifecycle {

    private static final Logger LOG = Logger.getLogger(GantryMain.class.getName());

    /**
     * Created in postStart and stopped by shutdown. Its one thread runs the publishing steps one
     * after another, so cache writes come only from that thread.
     */
    private ExecutorService publisher;

    /**
     * Filled by the framework's lookup among this subsystem's children. Every command method hands
     * its work to this controller.
     */
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private Ensemble controller;

    /**
     * Holds the latest AxisStatus for each axis, keyed by the upper-cased axis name. It is a
     * concurrent map because command threads read it through status() while the publishing thread
     * writes it.
     */
    private final Map<String, AxisStatus> lastAxisStatus = new ConcurrentHashMap<>(3);

    /**
     * Null until the first ControllerStatus arrives. status() treats null as no report available.
     */
    private final AtomicReference<ControllerStatus> lastControllerStatus = new AtomicReference<>();

    /**
     * Null until the first LoadCellStatus arrives. Until then lcvalue() returns NaN.
     */
    private final AtomicReference<LoadCellStatus> lastLoadCellStatus = new AtomicReference<>();

    /**
     * Set once in postStart. checkAxis reads its axis names, so any shell command that names an
     * axis needs postStart to have run first.
     */
    private final AtomicReference<PlatformConfig> platformConfiguration = new AtomicReference<>();

    GantryMain() {
        // Registers this agent under the name "gantry" as a worker.
        super("gantry", AgentInfo.AgentType.WORKER);
    }

    /**
     * One step of the publishing loop: take the controller's next result, cache it if it is a
     * known status type, publish it, then queue the next step. A runtime exception is logged and
     * the loop goes on; an InterruptedException ends it because nothing is resubmitted.
     */
    private void publishOrPerish(final Ensemble ctrl, final Subsystem subsys, final ExecutorService exec) {
        try {
            // If this throws InterruptedException, the step returns before the resubmit below, and
            // the loop ends.
            KeyValueData result = ctrl.getNextResult();
            
            // The check compares exact classes, so a subclass of these status types is still
            // published but is not cached.
            if(result.getValue().getClass() == AxisStatus.class) {
                AxisStatus status = (AxisStatus) result.getValue();
                // The key is upper-cased so status() finds the entry whatever case the controller
                // used for the axis name.
                lastAxisStatus.put(status.getAxisName().toUpperCase(), status);
            } else if(result.getValue().getClass() == ControllerStatus.class) {
                lastControllerStatus.set((ControllerStatus) result.getValue());
            } else if(result.getValue().getClass() == LoadCellStatus.class) {
                lastLoadCellStatus.set((LoadCellStatus) result.getValue());
            }
            // Every result is published, whether or not it was cached above.
            subsys.publishSubsystemDataOnStatusBus(result);
        } catch(InterruptedException ex) {
            // we must have been shutdown.
            return;
        } catch(RuntimeException ex) {
            // The result that failed is dropped, but the resubmit below still runs, so one bad
            // result does not stop publishing.
            LOG.warning("Could not publish a controller result: " + ex);
        }
        // Resubmit rather than recurse so the stack doesn't grow.
        exec.submit(() -> {
            publishOrPerish(ctrl, subsys, exec);
        });
    }

    @Override
    public void postInit() {
        // The stored value is the enum constant's name, the string GANTRY.
        getAgentService(AgentPropertiesService.class).setAgentProperty("motorplatform.type", MotorplatformType.GANTRY.name());
    }

    @Override
    public void postStart() {
        // Read once here and never refreshed in this class. Later axis-name checks use this copy.
        platformConfiguration.set(controller.getConfiguration());
        publisher = Executors.newSingleThreadExecutor();
        // Both fields are copied into locals so the lambda keeps these exact instances instead of
        // reading the fields again later.
        Ensemble ctrl = controller;
        ExecutorService exec = publisher;
        exec.submit(() -> {
            publishOrPerish(ctrl, this, exec);
        });
    }

    @Override
    public void shutdown() {
        // shutdownNow interrupts the running step, which returns on InterruptedException. If a
        // step reaches its resubmit instead, the shut-down executor rejects the submit, which also
        // ends the loop.
        publisher.shutdownNow();
    }

    // MotorCommandListener interface
    @Command(description = "(GUI/Jython) Enables or disables an axis.")
    @Override
    public void changeAxisEnable(
            @Argument(name = "cmd",
                    description = "An instance of ChangeAxisEnable.") final ChangeAxisEnable cmd) {
        // This and the following GUI/Jython commands through stopAllMotion pass the caller's
        // command object to the controller unchanged, with no checks in this class.
        controller.changeAxisEnable(cmd);
    }

    @Command(description = "(GUI/Jython) Change a motor controller output line state.")
    @Override
    public void changeOutputLine(
            @Argument(name = "cmd",
                    description = ")An instance of ChangeOutputLine.") final ChangeOutputLine cmd) {
        // Forwards the output-line change as given.
        controller.changeOutputLine(cmd);
    }

    @Command(description = "(GUI/Jython) Attempt to clear all extant faults, general and axis.")
    @Override
    public void clearAllFaults(
            @Argument(name = "cmd",
                    description = "An instance of ClearAllFaults.") final ClearAllFaults cmd) {
        // Forwards the fault clear. The shell form clearFaults builds an equivalent command.
        controller.clearAllFaults(cmd);
    }

    @Command(description = "(GUI/Jython) Attempt to clear the faults on a specific axis.")
    @Override
    public void clearAxisFaults(
            @Argument(name = "cmd",
                    description = "An instance of ClearAxisFaults.") final ClearAxisFaults cmd) {
        // Forwards the per-axis fault clear. The axis name inside cmd is not checked against the
        // configuration here.
        controller.clearAxisFaults(cmd);
    }

    @Command(description = "(GUI/Jython) Turn off data capture for subsequent motions.")
    @Override
    public void clearCapture(
            @Argument(name = "cmd",
                    description = "An instance of ClearCapture.") final ClearCapture cmd) {
        controller.clearCapture(cmd);
    }

    @Command(description = "(GUI/Jython) Enable all axes.")
    @Override
    public void enableAllAxes(
            @Argument(name = "cmd",
                    description = "An instance of EnableAllExes.") final EnableAllAxes cmd) {
        // Forwards the enable-all request unchanged.
        controller.enableAllAxes(cmd);
    }

    @Command(description = "(GUI/Jython) Disable all axes.")
    @Override
    public void disableAllAxes(
            @Argument(name = "cmd",
                    description = "An instance of DisableAllAxes") final DisableAllAxes cmd) {
        controller.disableAllAxes(cmd);
    }

    @Command(description = "(GUI/Jython) Move the axis to its low-end limit switch and set the axis position to zero.")
    @Override
    public void homeAxis(
            @Argument(name = "cmd",
                    description = "An instance of HomeAxis.") final HomeAxis cmd) {
        // Forwards the homing request. Unlike the shell home(), the axis name is not checked
        // first.
        controller.homeAxis(cmd);
    }

    @Command(description = "(GUI/Jython) Change the axis position by the given amount in the given time.")
    @Override
    public void moveAxisRelative(
            @Argument(name = "cmd",
                    description = "An instance of MoveAxisRelative.") final MoveAxisRelative cmd) {
        // Forwards the relative move. The caller supplies the duration directly, while moveBy
        // derives it from a speed.
        controller.moveAxisRelative(cmd);
    }

    @Command(description = "(GUI/Jython) Move the axis to an absolute position at a given speed.")
    @Override
    public void moveAxisAbsolute(
            @Argument(name = "cmd",
                    description = "An instance of MoveAxisAbsolute.") final MoveAxisAbsolute cmd) {
        controller.moveAxisAbsolute(cmd);
    }

    @Command(description = "(GUI/Jython) Send an axis report on the status bus.")
    @Override
    public void sendAxisStatus(
            @Argument(name = "cmd",
                    description = "An instance of SendAxisStatus.") final SendAxisStatus cmd) {
        controller.sendAxisStatus(cmd);
    }

    @Command(type = Command.CommandType.QUERY,
            description = "(GUI/Jython) Send the platform configuration on the status bus.",
            level = 0)
    @Override
    public void sendConfiguration(
            @Argument(name = "cmd",
                    description = "An instance of SendConfiguration.") final SendConfiguration cmd) {
        // Declared as a query at level 0. The other commands here use the annotation's defaults.
        controller.sendConfiguration(cmd);
    }

    @Command(description = "(GUI/Jython) Send a controller report on the status bus.")
    @Override
    public void sendControllerStatus(
            @Argument(name = "cmd",
                    description = "An instance of SendControllerStatus.") final SendControllerStatus cmd) {
        controller.sendControllerStatus(cmd);
    }

    @Command(description = "(GUI/Jython) Set up data capture for subsequent moves.")
    @Override
    public void setupCapture(
            @Argument(name = "cmd",
                    description = "An instance of SetupCapture.") final SetupCapture cmd) {
        controller.setupCapture(cmd);
    }

    @Command(description = "(GUI/Jython) Kill all motion on the platform.")
    @Override
    public void stopAllMotion(
            @Argument(name = "cmd",
                    description = "An instance of StopAllMotion.") final StopAllMotion cmd) {
        // Forwards the stop request unchanged. The shell form stopAll builds a fresh
        // StopAllMotion.
        controller.stopAllMotion(cmd);
    }

    // ShellCommandListener interface
    @Command(description = "(Shell) Clear all axis and global controller faults.")
    @Override
    public void clearFaults() {
        // The shell form takes no arguments and builds a default ClearAllFaults.
        controller.clearAllFaults(new ClearAllFaults());
    }

    @Command(description = "(Shell) Stop motion on all axes and discard queued commands.")
    @Override
    public void stopAll() {
        controller.stopAllMotion(new StopAllMotion());
    }

    @Command(description = "(Shell) Enable an axis.")
    @Override
    public void enable(
            @Argument(name = "axisName",
                    description = "The name of the axis.") final String axisName) {
        // checkAxis turns any spelling of the name into the configured one, or throws
        // IllegalArgumentException before anything reaches the controller.
        controller.changeAxisEnable(new ChangeAxisEnable(checkAxis(axisName), true));
    }

    @Command(description = "(Shell) Disable an axis.")
    @Override
    public void disable(
            @Argument(name = "axisName",
                    description = "The name of the axis.") final String axisName) {
        // Same as enable, with the enable flag set to false.
        controller.changeAxisEnable(new ChangeAxisEnable(checkAxis(axisName), false));
    }

    @Command(description = "(Shell) Send an axis to its home position.")
    @Override
    public void home(
            @Argument(name = "axisName",
                    description = "The name of the axis.") final String axisName) {
        // The name is checked and normalized before the homing command is built.
        controller.homeAxis(new HomeAxis(checkAxis(axisName)));
    }

    @Command(description = "(Shell) Move an axis to a new absolute position.")
    @Override
    public void moveTo(
            @Argument(name = "axisName",
                    description = "The name of the axis.") final String axisName,
            @Argument(name = "newPosition",
                    description = "The target position in mm.") final double newPosition,
            @Argument(name = "speed",
                    description = "The top speed of the move in mm/sec. Default is 20.",
                    defaultValue = "20.0") final double speed) {
        // When the shell omits the speed, it defaults to 20 mm/s.
        controller.moveAxisAbsolute(new MoveAxisAbsolute(checkAxis(axisName), newPosition, speed));
    }

    @Command(description = "(Shell) Move an axis by a given amount from the position at the start of command execution.")
    @Override
    public void moveBy(
            @Argument(name = "axisName",
                    description = "The name of the axis.") final String axisName,
            @Argument(name = "positionChange",
                    description = "The desired coordinate change in mm.") final double positionChange,
            @Argument(name = "speed",
                    description = "The top speed of the move in mm/sec. Default is 20.",
                    defaultValue = "20.0") final double speed) {
        // Turns the top speed into a move duration from the distance's magnitude. For example, 15
        // mm at 20 mm/s gives 0.75 s, sent as 750 ms. Fractional milliseconds are truncated by the
        // cast.
        double time = Math.abs(positionChange)/speed;
        // checkAxis throws for an unknown axis before the move command is built.
        controller.moveAxisRelative(new MoveAxisRelative(checkAxis(axisName), positionChange,
                    Duration.ofMillis((long) (1000.0*time))));
    }

    @Command(description = "(Shell) Get a short status report for an axis.")
    @Override
    public String status(
            @Argument(name = "axisName",
                    description = "The name of the axis.") final String axisName) {
        // Builds the format string first: five fixed lines, then one line per fault. It is then
        // filled with a single String.format call.
        StringBuilder buff = new StringBuilder(1024);
        buff.append("Controller motion enable: %s%n");
        buff.append("Controller comm link: %s%n");
        buff.append("Axis %s%n");
        buff.append("Enabled %s, Moving %s, At Home %s, At Low %s, At High %s%n");
        buff.append("Position %6.1f%n");
        ControllerStatus ctlstat = lastControllerStatus.get();
        // Axis statuses are stored under upper-case names.
        AxisStatus axstat = lastAxisStatus.get(checkAxis(axisName).toUpperCase());
        // Both caches must hold a report. Until the first controller and axis statuses arrive, the
        // fixed message below is returned. An unknown axis name throws in checkAxis before this
        // point.
        if(ctlstat != null && axstat != null) {
            for (String fault : axstat.getFaults()) {
                // Fault text becomes part of the format string, so each % is doubled to print
                // literally instead of being read as a conversion.
                buff.append(fault.replace("%", "%%"));
                buff.append("%n");
            }
            // The arguments follow the placeholders in order: two controller fields, the axis
            // name, five axis flags, and the position printed with one decimal.
            return String.format(buff.toString(),
                    ctlstat.isMotionEnabled(), ctlstat.getCommLinkStatus(),
                    axstat.getAxisName(),
                    axstat.isEnabled(), axstat.isMoving(), axstat.isAtHome(),
                    axstat.isAtLowLimit(), axstat.isAtHighLimit(),
                    axstat.getPosition());
        }
        return "Not available at present.";
    }

    private String checkAxis(final String axisName) {
        // Needs the configuration stored by postStart.
        List<String> legalNames = platformConfiguration.get().getAxisNames();
        // Matching ignores case, and the configured spelling is returned. If the configuration
        // lists "Z", an input of "z" returns "Z".
        Optional<String> match = legalNames.stream().filter((x) -> x.equalsIgnoreCase(axisName)).findAny();
        if(match.isPresent())
            return match.get();
        // The message lists every legal name, separated by commas.
        throw new IllegalArgumentException(String.format("Invalid axis name %s. The legal set is {%s}.",
                    axisName, legalNames.stream().collect(Collectors.joining(", "))));
    }

    // GantryCommandListener interface
    @Command(description = "(GUI/Jython) On the next move, ignore the load cell reading..")
    @Override
    public void ignoreLoadCell(
            @Argument(name = "cmd", description = "An instance of IgnoreLoadCell.") final IgnoreLoadCell cmd) {
        // Forwards the ignore request unchanged to the controller.
        controller.ignoreLoadCell(cmd);
    }

    @Command(description = "(Shell) On the next move, ignore the load cell reading..")
    @Override
    public void ignorelc() {
        // The shell form always asks to ignore the load cell, passing true.
        ignoreLoadCell(new IgnoreLoadCell(true));
    }

    @Command(description = "(Shell) Returns the latest known load cell value, or NaN if none.")
    @Override
    public double lcvalue() {
        // NaN is returned until any load-cell status has been seen.
        double result = Double.NaN;
        // The reference is read twice. This class never sets it back to null, so the second read
        // cannot see null after the first saw a value.
        if(lastLoadCellStatus.get() != null)
            result = lastLoadCellStatus.get().getLcReading();
        return result;
    }

    @Command(description = "(GUI/Jython) Store the current load cell reading as the raft weight.")
    @Override
    public void weighRaft(
            @Argument(description = "An instance of WeighRaftNow.") final WeighRaft cmd) {
        // Forwards the weigh request unchanged.
        controller.weighRaft(cmd);
    }

    @Command(description = "(Shell) Store the current load cell reading as the raft weight.")
    @Override
    public void weighraft() {
        // The shell form builds a default WeighRaft and goes through the GUI method above.
        weighRaft(new WeighRaft());
    }

    @Command(description = "(GUI/Jython) Stop motion on the given axis.")
    @Override
    public void stopAxis(StopAxis cmd) {
        // Forwarded unchanged. Unlike the other GUI commands, the parameter has no @Argument
        // annotation.
        controller.stopAxis(cmd);
    }

    @Command(description = "(GUI/Jython) Set the orientation of the gantry w.r.t. BOT.")
    @Override
    public void setOrientation(SetOrientation cmd) {
        // Forwarded unchanged to the controller.
        controller.setOrientation(cmd);
    }
}
