/*
 * A target position and speed for one axis. The axis derives the move timeout from the whole
 * command.
 */
package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * Command: move an axis to a position at a speed.
 */
public class MoveAxisAbsolute implements Serializable {

    private final String axisName;
    private final double position;
    /**
     * Ensemble's lamp moves pass the axis's maximum speed here.
     */
    private final double speed;

    public MoveAxisAbsolute(final String axisName, final double position, final double speed) {
        this.axisName = axisName;
        this.position = position;
        this.speed = speed;
    }

    public String getAxisName() {
        return axisName;
    }

    public double getPosition() {
        return position;
    }

    public double getSpeed() {
        return speed;
    }

}
