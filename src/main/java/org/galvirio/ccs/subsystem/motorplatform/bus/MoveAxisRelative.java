/*
 * A signed distance and a move duration instead of a speed. The whole command goes to the axis,
 * which also derives the wait timeout from it.
 */
package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;
import java.time.Duration;

/**
 * Command: move an axis by a distance in a time.
 */
public class MoveAxisRelative implements Serializable {

    private final String axisName;
    private final double distance;
    private final Duration time;

    public MoveAxisRelative(final String axisName, final double distance, final Duration time) {
        this.axisName = axisName;
        this.distance = distance;
        this.time = time;
    }

    public String getAxisName() {
        return axisName;
    }

    public double getDistance() {
        return distance;
    }

    public Duration getTime() {
        return time;
    }

}
