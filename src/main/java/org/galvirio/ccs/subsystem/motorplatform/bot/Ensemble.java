/*
 * Extends the shared controller logic with the BOT's digital lines and lamp placement. init sorts
 * the input and output components by their order, seeds one false state per output, and calls
 * configure, which must happen before any command. Inputs are read from the hardware each time the
 * I/O status is built, while outputs come from the states this class last set. Lamp moves are
 * converted from camera to stage coordinates and queued as ordinary absolute moves. Each periodic
 * pass adds a LampStatus computed with the inverse formula.
 */
package org.galvirio.ccs.subsystem.motorplatform.bot;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.subsystem.motorplatform.bus.AxisStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.ChangeOutputLine;
import org.galvirio.ccs.subsystem.motorplatform.bus.IOStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisAbsolute;
import org.galvirio.ccs.subsystem.motorplatform.bus.bot.LampStatus;
import org.galvirio.ccs.subsystem.motorplatform.gantry.Axis;

/**
 * The BOT's controller: axes X and Y, digital I/O lines read and set through the axes, and a
 * light source (lamp) carried by the stage and placed in camera coordinates.
 */
public class Ensemble extends BaseEnsemble {

    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private final List<DigitalInput> inputList = new CopyOnWriteArrayList<>();
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private final List<DigitalOutput> outputList = new CopyOnWriteArrayList<>();

    @ConfigurationParameter(description = "X of the camera origin in BOT coordinates.", units = "mm")
    private volatile double cameraOriginX;
    @ConfigurationParameter(description = "Y of the camera origin in BOT coordinates.", units = "mm")
    private volatile double cameraOriginY;

    /**
     * These are not configuration parameters, so they stay zero until setLampOffset is called.
     */
    private volatile double lampOffsetX;
    private volatile double lampOffsetY;

    private List<DigitalInput> inputs;
    private List<DigitalOutput> outputs;
    /**
     * The outputs can only be set, so their states are the ones last set, false at start.
     */
    private final List<Boolean> outputStates = new CopyOnWriteArrayList<>();

    @Override
    public void init() {
        inputs = inputList.stream().sorted(Comparator.comparingInt(DigitalInput::getOrder)).collect(Collectors.toList());
        outputs = outputList.stream().sorted(Comparator.comparingInt(DigitalOutput::getOrder)).collect(Collectors.toList());
        // Adds one entry per output, so index i of outputStates matches index i of outputs.
        outputs.forEach(x -> outputStates.add(false));
        configure(inputs.stream().map(DigitalInput::getName).collect(Collectors.toList()),
                outputs.stream().map(DigitalOutput::getName).collect(Collectors.toList()),
                List.of());
    }

    @Override
    public void changeOutputLine(final ChangeOutputLine cmd) {
        // Looked up on the caller's thread, so an index outside the list throws
        // IndexOutOfBoundsException before anything is queued.
        DigitalOutput line = outputs.get(cmd.getLineIndex());
        scheduler.queueAlphaTask(() -> {
            line.setState(aero, cmd.getNewState());
            // The remembered state changes only after setState returns, so a failed write leaves
            // it as it was.
            outputStates.set(cmd.getLineIndex(), cmd.getNewState());
            report("IOStatus", "", ioStatus(), true);
        });
    }

    @Override
    protected IOStatus ioStatus() {
        // Inputs are read live in sorted order. Outputs come from the remembered states. The
        // analog list is empty, matching the empty name list given to configure.
        return new IOStatus(bits(inputs.stream().map(x -> x.getState(aero)).collect(Collectors.toList())),
                bits(outputStates), List.of());
    }

    /**
     * Stores the offset of the lamp centre from the stage position, in BOT coordinates (mm).
     */
    public void setLampOffset(final double xoff, final double yoff) {
        lampOffsetX = xoff;
        lampOffsetY = yoff;
    }

    /**
     * Moves X, then Y, at full speed so that the lamp centre lands on the given camera point (mm).
     */
    public void setLampPosition(final double xcam, final double ycam) {
        Axis x = axis("X");
        Axis y = axis("Y");
        // Stage target = camera point + camera origin - lamp offset. For example, xcam 10, origin
        // 100 and offset 5 give stage X 105. These are two separate queued moves, so Y starts only
        // after the X task finishes.
        moveAxisAbsolute(new MoveAxisAbsolute(x.getName(), xcam + cameraOriginX - lampOffsetX, x.getMaxSpeed()));
        moveAxisAbsolute(new MoveAxisAbsolute(y.getName(), ycam + cameraOriginY - lampOffsetY, y.getMaxSpeed()));
    }

    /**
     * Returns the four values in a fixed order, the configured origin first.
     */
    public Map<String, Double> getLampParameters() {
        Map<String, Double> parameters = new LinkedHashMap<>();
        parameters.put("cameraOriginX", cameraOriginX);
        parameters.put("cameraOriginY", cameraOriginY);
        parameters.put("lampOffsetX", lampOffsetX);
        parameters.put("lampOffsetY", lampOffsetY);
        return parameters;
    }

    /**
     * Reports where the stage is and where that puts the lamp centre in camera coordinates.
     */
    @Override
    protected void reportDeviceStatus() {
        AxisStatus x = axis("X").getStatus(aero);
        AxisStatus y = axis("Y").getStatus(aero);
        // The inverse of setLampPosition: stage 105 with offset 5 and origin 100 gives camera X 10
        // again. Axes named X and Y must exist, or IllegalArgumentException is thrown. Unforced,
        // so it is queued only when some field changes.
        report("LampStatus", "", new LampStatus(x.getPosition() + lampOffsetX - cameraOriginX,
                y.getPosition() + lampOffsetY - cameraOriginY, x.getPosition(), y.getPosition(),
                x.isMoving() || y.isMoving(), axis("X").hasFaults(aero) || axis("Y").hasFaults(aero)), false);
    }
}
