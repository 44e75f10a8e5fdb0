/*
 * Digital lines are packed into ints, so each direction holds at most 32 lines. For example,
 * inputs 0 and 2 on give 5.
 */
package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;
import java.util.List;

/**
 * The I/O lines: digital line i in bit i, analog values in configuration order.
 */
public class IOStatus implements Serializable {

    private final int digitalInputs;
    private final int digitalOutputs;
    /**
     * Stored as given, and empty for the BOT.
     */
    private final List<Double> analogInputs;

    public IOStatus(final int digitalInputs, final int digitalOutputs, final List<Double> analogInputs) {
        this.digitalInputs = digitalInputs;
        this.digitalOutputs = digitalOutputs;
        this.analogInputs = analogInputs;
    }

}
