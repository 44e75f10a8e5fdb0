/*
 * Drives the gantry's motion controller on top of BaseEnsemble. init sorts the looked-up digital
 * inputs, outputs and analog inputs by order and picks the load-cell axis. setUp then numbers
 * every line, writes ReadIO's interval and line descriptors into controller globals, starts ReadIO
 * and uploads the Z tables. Status reads and output changes use the same sorted lists, so an index
 * means the same line everywhere. Commands that touch hardware run as queued alpha tasks; stopAxis
 * and setOrientation act at once.
 */
package org.galvirio.ccs.subsystem.motorplatform.gantry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.subsystem.motorplatform.bot.BaseEnsemble;
import org.galvirio.ccs.subsystem.motorplatform.bus.ChangeOutputLine;
import org.galvirio.ccs.subsystem.motorplatform.bus.DisableAllAxes;
import org.galvirio.ccs.subsystem.motorplatform.bus.IOStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.gantry.IgnoreLoadCell;
import org.galvirio.ccs.subsystem.motorplatform.bus.gantry.LoadCellStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.gantry.SetOrientation;
import org.galvirio.ccs.subsystem.motorplatform.bus.gantry.StopAxis;
import org.galvirio.ccs.subsystem.motorplatform.bus.gantry.WeighRaft;

/**
 * The gantry's controller: axes X and Y and the load-cell-watched Z, with the I/O lines under the
 * axes polled by the controller's ReadIO program.
 */
public class Ensemble extends BaseEnsemble {

    /**
     * Filled by the TREE lookup before init; only init reads these, copying them into the sorted
     * lists below.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private final List<DigitalInput> inputList = new CopyOnWriteArrayList<>();
    @LookupField(strategy = LookupField.Strategy.TREE)
    private final List<DigitalOutput> outputList = new CopyOnWriteArrayList<>();
    @LookupField(strategy = LookupField.Strategy.TREE)
    private final List<AnalogInput> analogList = new CopyOnWriteArrayList<>();

    /**
     * Only setUp reads this, writing it to ReadIO's polling global, so a changed value reaches the
     * controller only when setUp runs again.
     */
    @ConfigurationParameter(description = "The interval between ReadIO polls of the I/O lines.", units = "s")
    private volatile double readIOPollingInterval;

    /**
     * The looked-up lines in ascending getOrder; an index into these, into configure's name lists
     * and into IOStatus refers to the same line.
     */
    private List<DigitalInput> inputs;
    private List<DigitalOutput> outputs;
    private List<AnalogInput> analogs;
    private LoadCellAxis zAxis;
    /**
     * The angle of the gantry to the BOT, in degrees.
     */
    private volatile double orientation;

    @Override
    public void init() {
        inputs = inputList.stream().sorted(Comparator.comparingInt(DigitalInput::getOrder)).collect(Collectors.toList());
        outputs = outputList.stream().sorted(Comparator.comparingInt(DigitalOutput::getOrder)).collect(Collectors.toList());
        analogs = analogList.stream().sorted(Comparator.comparingInt(AnalogInput::getOrder)).collect(Collectors.toList());
        configure(inputs.stream().map(DigitalInput::getName).collect(Collectors.toList()),
                outputs.stream().map(DigitalOutput::getName).collect(Collectors.toList()),
                analogs.stream().map(AnalogInput::getDescription).collect(Collectors.toList()));
        // orElseThrow makes a gantry with no LoadCellAxis fail here with NoSuchElementException;
        // any second such axis is ignored.
        zAxis = (LoadCellAxis) axes.values().stream().filter(LoadCellAxis.class::isInstance).findFirst().orElseThrow();
    }

    /**
     * Gives each polled line its global order (inputs, outputs, then analogs), hands ReadIO its
     * interval and descriptors, runs it, and uploads the Z axis's tables.
     */
    @Override
    protected void setUp() throws DriverException {
        // A line's global order is its index in this list: one input, one output and one analog
        // get 0, 1 and 2, and 3 is written as the count.
        List<Integer> descriptors = new ArrayList<>();
        inputs.forEach(x -> {
            x.setGlobalOrder(descriptors.size());
            descriptors.add(x.getDescriptor());
        });
        outputs.forEach(x -> {
            x.setGlobalOrder(descriptors.size());
            descriptors.add(x.getDescriptor());
        });
        analogs.forEach(x -> {
            x.setGlobalOrder(descriptors.size());
            descriptors.add(x.getDescriptor());
        });
        // Checked after the orders are assigned but before any global is written, so an oversized
        // list leaves ReadIO's globals untouched.
        if (descriptors.size() > ReadIO.MAX_DESCRIPTOR_COUNT) {
            throw new IllegalStateException("ReadIO polls at most " + ReadIO.MAX_DESCRIPTOR_COUNT + " lines.");
        }
        // Interval, count and descriptors are all written before PROGRAM RUN, so ReadIO finds them
        // in place when it starts in slot 2.
        setDGlobal(ReadIO.POLLING_INTERVAL_INDEX, readIOPollingInterval);
        setDGlobal(ReadIO.DESCRIPTOR_COUNT_INDEX, descriptors.size());
        for (int i = 0; i < descriptors.size(); i++) {
            setDGlobal(ReadIO.DESCRIPTOR_LIST_INDEX + i, descriptors.get(i));
        }
        aero.writeAP("PROGRAM RUN 2, \"ReadIO.bcx\"");
        zAxis.uploadTables(aero);
    }

    /**
     * Sends one assignment as text; an int widened to double goes out with a decimal point, so a
     * count of 3 is sent as "= 3.0".
     */
    private void setDGlobal(final int index, final double value) throws DriverException {
        aero.writeAP("DGLOBAL(" + index + ") = " + value);
    }

    @Override
    public void changeOutputLine(final ChangeOutputLine cmd) {
        // Looked up before queuing, so a bad index throws IndexOutOfBoundsException to the caller
        // and nothing is queued.
        DigitalOutput line = outputs.get(cmd.getLineIndex());
        scheduler.queueAlphaTask(() -> {
            line.setState(aero, cmd.getNewState());
            report("IOStatus", "", ioStatus(), true);
        });
    }

    /**
     * The lines as ReadIO last polled them, analog values in engineering units.
     */
    @Override
    protected IOStatus ioStatus() {
        List<Boolean> inputStates = new ArrayList<>();
        List<Boolean> outputStates = new ArrayList<>();
        List<Double> values = new ArrayList<>();
        try {
            for (DigitalInput x : inputs) {
                inputStates.add(x.readValue(aero) != 0);
            }
            for (DigitalOutput x : outputs) {
                outputStates.add(x.readValue(aero) != 0);
            }
            for (AnalogInput x : analogs) {
                values.add(x.readValue(aero));
            }
        } catch (DriverException ex) {
            throw new RuntimeException(ex);
        }
        return new IOStatus(bits(inputStates), bits(outputStates), values);
    }

    @Override
    protected void reportDeviceStatus() {
        try {
            report("LoadCellStatus", "", new LoadCellStatus(zAxis.getLoadCell().readValue(aero)), false);
        } catch (DriverException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void disableAllAxes(final DisableAllAxes cmd) {
        // One task disables and reports each axis in turn, in the order axes.values() gives.
        scheduler.queueAlphaTask(() -> axes.values().forEach(x -> {
            x.disable(aero);
            reportAxis(x, true);
        }));
    }

    /**
     * Sets whether the next Z move ignores the load cell.
     */
    public void ignoreLoadCell(final IgnoreLoadCell cmd) {
        // The flag changes when the queued task runs, not when the command arrives.
        scheduler.queueAlphaTask(() -> zAxis.setIgnoreLoadCell(cmd.isIgnore()));
    }

    /**
     * Stores the load cell's present reading, in volts, as the raft offset for CellMove.
     */
    public void weighRaft(final WeighRaft cmd) {
        scheduler.queueAlphaTask(() -> {
            AnalogInput loadCell = zAxis.getLoadCell();
            try {
                // readValue gives engineering units, converted back to volts for CellMove; the
                // gantry test reads 100.0 at 1.5 V and stores 1.5.
                setDGlobal(CellMove.RAFT_OFFSET_INDEX, loadCell.engineeringUnitsToVolts(loadCell.readValue(aero)));
            } catch (DriverException ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    /**
     * Aborts the one axis at once; queued commands stay.
     */
    public void stopAxis(final StopAxis cmd) {
        // Not queued: abort runs on the caller's thread so it reaches a move already running;
        // axis(...) resolves the command's name before the axis's own name is passed on.
        abort(List.of(axis(cmd.getAxisName()).getName()));
    }

    public void setOrientation(final SetOrientation cmd) {
        // Stored and reported on the caller's thread; orientation is volatile, so other threads
        // see the new angle.
        orientation = cmd.getOrientation();
        report("Orientation", "", orientation, true);
    }
}
