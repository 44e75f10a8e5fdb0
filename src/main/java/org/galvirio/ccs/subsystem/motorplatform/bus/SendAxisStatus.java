/*
 * Names the axis whose status is sent, forced even if nothing changed.
 */
package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * Command: publish the status of one axis.
 */
public class SendAxisStatus implements Serializable {

    private final String axisName;

    public SendAxisStatus(final String axisName) {
        this.axisName = axisName;
    }

    public String getAxisName() {
        return axisName;
    }

}
