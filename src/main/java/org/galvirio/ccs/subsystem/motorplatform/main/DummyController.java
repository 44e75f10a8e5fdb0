/*
 * Simulated motor controller that receives the platform's commands, applies them to child axis and
 * I/O objects found by lookup, and answers each one by publishing status records on the status
 * bus. init must run first: it builds the name-to-axis map and the order-sorted I/O lists and
 * freezes a PlatformConfig from them, and every handler reads these. Axis handlers look up the
 * axis by name, act on it, then publish its AxisStatus, while output changes republish the whole
 * IOStatus.
 */
package org.galvirio.ccs.subsystem.motorplatform.main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.motorplatform.bus.ChangeAxisEnable;
import org.galvirio.ccs.subsystem.motorplatform.bus.ChangeOutputLine;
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

public class DummyController implements MotorCommandListener, HasLifecycle {

    @LookupField(strategy = LookupField.Strategy.TOP)
    private volatile Subsystem subsys;

    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private final List<DummyAxis> axisList = Collections.synchronizedList(new ArrayList<>());

    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private final List<DummyAnalogInput> analogList = Collections.synchronizedList(new ArrayList<>());

    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private final List<DummyDigitalInput> inputList = Collections.synchronizedList(new ArrayList<>());

    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private final List<DummyDigitalOutput> outputList = Collections.synchronizedList(new ArrayList<>());

    private Map<String, DummyAxis> axes;
    private List<DummyAnalogInput> analogs;
    private List<DummyDigitalInput> inputs;
    private List<DummyDigitalOutput> outputs;
    private PlatformConfig config;

    @Override
    public void init() {
        // Collectors.toMap throws IllegalStateException if two axes share a name, and the
        // resulting map has no defined iteration order.
        axes = axisList.stream().collect(Collectors.toMap(x -> x.getName(), x -> x));
        // Sorting by index fixes the order of axis names and units in PlatformConfig, so entry i
        // of both lists describes the same axis.
        List<DummyAxis> axisOrder = new ArrayList<>(axisList);
        axisOrder.sort((x, y) -> Integer.compare(x.getIndex(), y.getIndex()));
        analogs = new ArrayList<>(analogList);
        analogs.sort((x, y) -> Integer.compare(x.getOrder(), y.getOrder()));
        inputs = new ArrayList<>(inputList);
        inputs.sort((x, y) -> Integer.compare(x.getOrder(), y.getOrder()));
        outputs = new ArrayList<>(outputList);
        outputs.sort((x, y) -> Integer.compare(x.getOrder(), y.getOrder()));
        // The second list is always empty, and the fixed string "DUMMY" is passed alongside the
        // name lists.
        config = new PlatformConfig(
                axisOrder.stream().map(DummyAxis::getName).collect(Collectors.toList()),
                Collections.emptyList(),
                inputs.stream().map(DummyDigitalInput::getName).collect(Collectors.toList()),
                outputs.stream().map(DummyDigitalOutput::getName).collect(Collectors.toList()),
                analogs.stream().map(DummyAnalogInput::getDescription).collect(Collectors.toList()),
                "DUMMY",
                axisOrder.stream().map(DummyAxis::getUnits).collect(Collectors.toList())
        );
    }

    @Override
    public void changeAxisEnable(ChangeAxisEnable cmd) {
        // An unknown axis name yields null from the map, so the next line throws
        // NullPointerException; the same holds for every by-name handler below.
        DummyAxis axis = axes.get(cmd.getAxisName());
        axis.setEnabled(cmd.isEnabled());
        subsys.publishSubsystemDataOnStatusBus(new KeyValueData("AxisStatus", axis.getStatus()));
    }

    @Override
    public void changeOutputLine(ChangeOutputLine cmd) {
        // The line index counts positions in the order-sorted outputs list, not the raw child
        // list; an out-of-range index throws IndexOutOfBoundsException.
        DummyDigitalOutput out = outputs.get(cmd.getLineIndex());
        out.setState(cmd.getNewState());
        publishIOStatus();
    }

    private void publishIOStatus() {
        // Pack line states into bit masks: each state enters at bit 23, then the
        // result is shifted down so that the first line ends up in bit 0.
        int[] digis = new int[]{0, 0};
        inputs.forEach(x -> digis[0] = (digis[0] >> 1) | (x.getState() ? 8_388_608 : 0));
        digis[0] = digis[0] >> (24 - inputs.size());
        outputs.forEach(x -> digis[1] = (digis[1] >> 1) | (x.getState() ? 8_388_608 : 0));
        // The packing holds at most 24 lines, since the shift count 24 - size must stay
        // non-negative.
        digis[1] = digis[1] >> (24 - outputs.size());
        // Analog values follow the same order-sorted list whose descriptions fill PlatformConfig,
        // so each reading lines up with its name.
        List<Double> anas = analogs.stream().map(DummyAnalogInput::getValue).collect(Collectors.toList());
        IOStatus status = new IOStatus(digis[0], digis[1], anas);
        subsys.publishSubsystemDataOnStatusBus(new KeyValueData("IOStatus", status));
    }

    @Override
    public void clearAllFaults(ClearAllFaults cmd) {
        // Faults are cleared and published one axis at a time, in the map's unspecified order.
        axes.values().forEach(x -> {
            x.clearFaults();
            subsys.publishSubsystemDataOnStatusBus(new KeyValueData("AxisStatus", x.getStatus()));
        });
    }

    @Override
    public void clearAxisFaults(ClearAxisFaults cmd) {
        DummyAxis axis = axes.get(cmd.getAxisName());
        axis.clearFaults();
        subsys.publishSubsystemDataOnStatusBus(new KeyValueData("AxisStatus", axis.getStatus()));
    }

    @Override
    public void clearCapture(ClearCapture cmd) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void enableAllAxes(EnableAllAxes cmd) {
        axes.values().forEach(x -> {
            // Enabling never sets homed, so an axis that was disabled earlier stays unhomed after
            // this.
            x.setEnabled(true);
            subsys.publishSubsystemDataOnStatusBus(new KeyValueData("AxisStatus", x.getStatus()));
        });
    }

    @Override
    public void moveAxisRelative(MoveAxisRelative cmd) {
        DummyAxis axis = axes.get(cmd.getAxisName());
        // A disabled axis does not move; the status is published either way and then includes the
        // Disabled fault.
        axis.moveRelative(cmd.getDistance());
        subsys.publishSubsystemDataOnStatusBus(new KeyValueData("AxisStatus", axis.getStatus()));
    }

    @Override
    public void moveAxisAbsolute(MoveAxisAbsolute cmd) {
        DummyAxis axis = axes.get(cmd.getAxisName());
        axis.moveAbsolute(cmd.getPosition());
        subsys.publishSubsystemDataOnStatusBus(new KeyValueData("AxisStatus", axis.getStatus()));
    }

    @Override
    public void homeAxis(HomeAxis cmd) {
        DummyAxis axis = axes.get(cmd.getAxisName());
        // home moves the axis to just above its low limit, so the status shows it inside the
        // range, and homed only if it was enabled.
        axis.home();
        subsys.publishSubsystemDataOnStatusBus(new KeyValueData("AxisStatus", axis.getStatus()));
    }

    @Override
    public void sendAxisStatus(SendAxisStatus cmd) {
        DummyAxis axis = axes.get(cmd.getAxisName());
        subsys.publishSubsystemDataOnStatusBus(new KeyValueData("AxisStatus", axis.getStatus()));
    }

    @Override
    public void sendConfiguration(SendConfiguration cmd) {
        // Publishes the frozen config first, then IOStatus, controller status and each axis
        // status, the last reusing sendAxisStatus by name.
        subsys.publishSubsystemDataOnStatusBus(new KeyValueData("PlatformConfig", config));
        publishIOStatus();
        sendControllerStatus(new SendControllerStatus());
        axes.values().forEach(x -> sendAxisStatus(new SendAxisStatus(x.getName())));
    }

    @Override
    public void sendControllerStatus(SendControllerStatus cmd) {
        // The controller status is a fixed value and does not reflect axis state.
        subsys.publishSubsystemDataOnStatusBus(
                new KeyValueData("ControllerStatus", new ControllerStatus("UP", true, "OK")));
    }

    @Override
    public void setupCapture(SetupCapture cmd) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void stopAllMotion(StopAllMotion cmd) {
    }

}
