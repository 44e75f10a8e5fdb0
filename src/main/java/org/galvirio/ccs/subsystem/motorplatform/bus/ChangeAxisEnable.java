/*
 * Carries an axis name and the wanted state. BaseEnsemble checks the name before queuing, then
 * enables the axis when true and disables it when false.
 */
package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * Command: enable or disable an axis.
 */
public class ChangeAxisEnable implements Serializable {

    private final String axisName;
    private final boolean enabled;

    public ChangeAxisEnable(final String axisName, final boolean enabled) {
        this.axisName = axisName;
        this.enabled = enabled;
    }

    public String getAxisName() {
        return axisName;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
