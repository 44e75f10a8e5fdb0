/*
 * Simulated motor axis whose moves take effect at once, clamped to just past a configured limit,
 * after which the fault list and limit flags are recomputed from the new position. getStatus also
 * refreshes the faults before reporting, and a disabled axis neither moves nor stays homed.
 */
package org.galvirio.ccs.subsystem.motorplatform.main;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.motorplatform.bus.AxisStatus;

public class DummyAxis implements HasLifecycle {

    private String axisName;
    private String units;
    private int index;

    private boolean enabled;
    private boolean moving;
    private boolean homed;
    private boolean atLow;
    private boolean atHigh;
    private double position = 0.0;

    private final List<String> faults = new ArrayList<>();

    @ConfigurationParameter(units = "mm")
    private volatile double lowLimit;
    @ConfigurationParameter(units = "mm")
    private volatile double highLimit;

    public DummyAxis() {
        enabled = false;
        moving = false;
        homed = false;
        atLow = false;
        atHigh = false;
        // Limits default to ±1e20, so without configured values ordinary positions never trip a
        // limit.
        lowLimit = -1.0E20;
        highLimit = +1.0E20;
    }

    @Override
    public void init() {
        atLow = position <= lowLimit;
        atHigh = position >= highLimit;
    }

    public String getName() {
        return axisName;
    }

    public int getIndex() {
        return index;
    }

    public String getUnits() {
        return units;
    }

    public AxisStatus getStatus() {
        setFaults();
        return new AxisStatus(axisName, enabled, moving, homed, atLow, atHigh, faults, position);
    }

    public void setEnabled(boolean flag) {
        enabled = flag;
        homed = enabled && homed;
    }

    public void clearFaults() {
        setFaults();
    }

    /**
     * Faults are rebuilt from the current state, so clearFaults removes a limit or Disabled fault
     * only after the axis moves back inside the range or is enabled.
     */
    private void setFaults() {
        faults.clear();
        if (position <= lowLimit) {
            faults.add("At low limit");
            atLow = true;
        } else {
            atLow = false;
        }
        if (position >= highLimit) {
            faults.add("At high limit");
            atHigh = true;
        } else {
            atHigh = false;
        }
        if (!enabled) {
            faults.add("Disabled");
        }
    }

    public void moveRelative(double distance) {
        if (enabled) {
            position += distance;
            homed = false;
        }
        checkPosition();
    }

    public void moveAbsolute(double position) {
        if (enabled) {
            this.position = position;
            homed = false;
        }
        checkPosition();
    }

    /**
     * Overshooting by 0.001 keeps the >= and <= tests in setFaults true: with highLimit 10, a move
     * to 12 ends at 10.001 and reports "At high limit".
     */
    private void checkPosition() {
        if (position >= highLimit) {
            position = highLimit + 0.001;
        }
        if (position <= lowLimit) {
            position = lowLimit - 0.001;
        }
        setFaults();
    }

    public void home() {
        // Parks the axis 0.001 above lowLimit so it sits inside the range rather than at the low
        // limit; homed then becomes true only if the axis was enabled and actually moved.
        moveAbsolute(lowLimit + 0.001);
        homed = enabled;
    }
}
