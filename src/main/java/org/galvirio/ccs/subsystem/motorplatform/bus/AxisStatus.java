/*
 * An immutable snapshot of one axis, sent on the result queue. It defines no equals, so changes
 * are found by comparing its serialized bytes.
 */
package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of one axis: enable, motion, home and limit flags, faults and position.
 */
public class AxisStatus implements Serializable {

    private final String axisName;
    private final boolean enabled;
    private final boolean moving;
    private final boolean atHome;
    private final boolean atLowLimit;
    private final boolean atHighLimit;
    private final List<String> faults;
    private final double position;

    public AxisStatus(final String axisName, final boolean enabled, final boolean moving, final boolean atHome, final boolean atLowLimit, final boolean atHighLimit, final List<String> faults, final double position) {
        this.axisName = axisName;
        this.enabled = enabled;
        this.moving = moving;
        this.atHome = atHome;
        this.atLowLimit = atLowLimit;
        this.atHighLimit = atHighLimit;
        // Copied, so later changes to the caller's list do not reach the snapshot. The getter
        // returns this copy itself, not a further copy.
        this.faults = new ArrayList<>(faults);
        this.position = position;
    }

    public String getAxisName() {
        return axisName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isMoving() {
        return moving;
    }

    public boolean isAtHome() {
        return atHome;
    }

    public boolean isAtLowLimit() {
        return atLowLimit;
    }

    public boolean isAtHighLimit() {
        return atHighLimit;
    }

    public List<String> getFaults() {
        return faults;
    }

    public double getPosition() {
        return position;
    }

}
