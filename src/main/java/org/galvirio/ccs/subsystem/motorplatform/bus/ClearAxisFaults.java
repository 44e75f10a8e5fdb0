/*
 * Names the axis whose faults are cleared. An unknown name is refused before any task is queued.
 */
package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * Command: clear the faults of one axis.
 */
public class ClearAxisFaults implements Serializable {

    private final String axisName;

    public ClearAxisFaults(final String axisName) {
        this.axisName = axisName;
    }

    public String getAxisName() {
        return axisName;
    }

}
