/*
 * Subsystem agent that exposes the motor platform operations as annotated commands and passes each
 * one unchanged to a single DummyController child found by lookup. The controller does the work
 * and publishes its results on the status bus, so these methods return nothing themselves. After
 * initialization the agent advertises its platform type as an agent property.
 */
package org.galvirio.ccs.subsystem.motorplatform.main;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.services.AgentPropertiesService;
import org.galvirio.ccs.subsystem.motorplatform.bus.ChangeAxisEnable;
import org.galvirio.ccs.subsystem.motorplatform.bus.ChangeOutputLine;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAllFaults;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAxisFaults;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearCapture;
import org.galvirio.ccs.subsystem.motorplatform.bus.EnableAllAxes;
import org.galvirio.ccs.subsystem.motorplatform.bus.HomeAxis;
import org.galvirio.ccs.subsystem.motorplatform.bus.MotorCommandListener;
import org.galvirio.ccs.subsystem.motorplatform.bus.MotorplatformType;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisAbsolute;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisRelative;
import org.galvirio.ccs.subsystem.motorplatform.bus.SendAxisStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.SendConfiguration;
import org.galvirio.ccs.subsystem.motorplatform.bus.SendControllerStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.SetupCapture;
import org.galvirio.ccs.subsystem.motorplatform.bus.StopAllMotion;

public class DummyPlatform extends Subsystem implements MotorCommandListener, HasLifecycle {

    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private volatile DummyController controller;

    public DummyPlatform() {
        // Registers the agent under the name "dummy" as a worker.
        super("dummy", AgentInfo.AgentType.WORKER);
    }

    @Override
    public void postInit() {
        // Advertises the platform type by setting the motorplatform.type agent property to the
        // name of the BOT constant.
        getAgentService(AgentPropertiesService.class).setAgentProperty("motorplatform.type", MotorplatformType.BOT.name());
    }

    @Command(description = "Enable or disable an axis.")
    public void changeAxisEnable(final ChangeAxisEnable cmd) {
        // The controller applies the flag and publishes the axis's AxisStatus; disabling also
        // clears its homed flag.
        controller.changeAxisEnable(cmd);
    }

    @Command(description = "Change the state of one of the user-defined output lines.")
    public void changeOutputLine(final ChangeOutputLine cmd) {
        // The command's line index refers to the outputs sorted by their order, and the whole
        // IOStatus is republished.
        controller.changeOutputLine(cmd);
    }

    @Command(description = "Clear all fault conditions on all axes.")
    public void clearAllFaults(final ClearAllFaults cmd) {
        // Clearing faults only recomputes them, so limit faults remain while an axis sits at a
        // limit.
        controller.clearAllFaults(cmd);
    }

    @Command(description = "Clear all fault conditions on a given axis.")
    public void clearAxisFaults(final ClearAxisFaults cmd) {
        controller.clearAxisFaults(cmd);
    }

    @Command(description = "Turn off data capture during motion.")
    public void clearCapture(final ClearCapture cmd) {
        controller.clearCapture(cmd);
    }

    @Command(description = "Enable all axes for motion.")
    public void enableAllAxes(final EnableAllAxes cmd) {
        // Each axis gets its own AxisStatus message after being enabled.
        controller.enableAllAxes(cmd);
    }

    @Command(description = "Perform a single relative motion on a given axis.")
    public void moveAxisRelative(final MoveAxisRelative cmd) {
        // A relative move on a disabled axis leaves its position unchanged; a move past a limit
        // stops 0.001 beyond it.
        controller.moveAxisRelative(cmd);
    }

    @Command(description = "Perform a single motion on a given axis to an absolute position.")
    public void moveAxisAbsolute(final MoveAxisAbsolute cmd) {
        controller.moveAxisAbsolute(cmd);
    }

    @Command(description = "Start a homing operation on the given axis.")
    public void homeAxis(final HomeAxis cmd) {
        // Homing finishes at once, parking the axis 0.001 above its low limit.
        controller.homeAxis(cmd);
    }

    @Command(description = "Report on the status of a given axis.")
    public void sendAxisStatus(final SendAxisStatus cmd) {
        controller.sendAxisStatus(cmd);
    }

    @Command(description = "Send the platform configuration on the status bus.")
    public void sendConfiguration(final SendConfiguration cmd) {
        // Triggers a full snapshot: configuration, I/O, controller status and every axis status.
        controller.sendConfiguration(cmd);
    }

    @Command(description = "Report on the status of the motor controller.")
    public void sendControllerStatus(final SendControllerStatus cmd) {
        controller.sendControllerStatus(cmd);
    }

    @Command(description = "Arrange for a given variable to be captured at intervals during motion.")
    public void setupCapture(final SetupCapture cmd) {
        controller.setupCapture(cmd);
    }

    @Command(description = "Stop all motion on all axes.")
    public void stopAllMotion(final StopAllMotion cmd) {
        controller.stopAllMotion(cmd);
    }

}
