/*
 * Names a variable read with readDoubleAP and the interval between samples. A zero interval
 * samples on every pass of the wait loop, roughly every 10 ms.
 */
package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;
import java.time.Duration;

/**
 * Command: sample a controller variable at an interval during each move.
 */
public class SetupCapture implements Serializable {

    private final String variable;
    private final Duration interval;

    public SetupCapture(final String variable, final Duration interval) {
        this.variable = variable;
        this.interval = interval;
    }

    public String getVariable() {
        return variable;
    }

    public Duration getInterval() {
        return interval;
    }

}
