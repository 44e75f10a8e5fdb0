/*
 * Immutable serializable command carrying one angle in degrees; the gantry Ensemble stores it and
 * publishes it as Orientation.
 */
package org.galvirio.ccs.subsystem.motorplatform.bus.gantry;

import java.io.Serializable;

/**
 * Command: the angle of the gantry to the BOT, in degrees.
 */
public class SetOrientation implements Serializable {

    private final double orientation;

    public SetOrientation(final double orientation) {
        this.orientation = orientation;
    }

    public double getOrientation() {
        return orientation;
    }

}
