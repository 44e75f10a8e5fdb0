/*
 * Names the axis to home. The wait that follows uses that axis's own homing timeout.
 */
package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * Command: home one axis.
 */
public class HomeAxis implements Serializable {

    private final String axisName;

    public HomeAxis(final String axisName) {
        this.axisName = axisName;
    }

    public String getAxisName() {
        return axisName;
    }

}
