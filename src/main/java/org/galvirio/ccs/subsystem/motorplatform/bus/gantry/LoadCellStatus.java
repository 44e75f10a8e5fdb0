/*
 * One immutable reading of the load cell, ready to be sent as a status.
 */
package org.galvirio.ccs.subsystem.motorplatform.bus.gantry;

import java.io.Serializable;

/**
 * The load cell reading in engineering units.
 */
public class LoadCellStatus implements Serializable {

    private final double lcReading;

    public LoadCellStatus(final double lcReading) {
        this.lcReading = lcReading;
    }

    public double getLcReading() {
        return lcReading;
    }

}
