/*
 * Serializable command naming one axis; Ensemble turns the name into that axis and aborts only its
 * motion, at once.
 */
package org.galvirio.ccs.subsystem.motorplatform.bus.gantry;

import java.io.Serializable;

/**
 * Command: stop one axis.
 */
public class StopAxis implements Serializable {

    private final String axisName;

    public StopAxis(final String axisName) {
        this.axisName = axisName;
    }

    public String getAxisName() {
        return axisName;
    }

}
