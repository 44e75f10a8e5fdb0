/*
 * Describes one controller digital input by axis, port and bit, and reads its state with a DIN
 * query through the Aerotech driver. getName and getLineName return the same field.
 */
package org.galvirio.ccs.subsystem.motorplatform.bot;

import org.galvirio.ccs.drivers.aerotech.AerotechPro165;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.subsystem.motorplatform.gantry.Axis;

/**
 * Describes a digital input.
 */
public class DigitalInput {

    private String lineName;
    private int order;
    private Axis axis;
    private int port;
    private int bit;

    public String getName() {
        return lineName;
    }

    /**
     * Get the state of the input.
     *
     * @param aero The controller.
     * @return The state of the input.
     */
    public boolean getState(final AerotechPro165 aero) {
        try {
            // The double reply is cast to int, so only values from 1.0 up to just below 2.0 read
            // true. For port 1, bit 2 the query is "DIN(<axis>, 1, 2)".
            return (1 == (int) aero.readDoubleAP(String.format("DIN(%s, %d, %d)", axis.getName(), port, bit)));
        } catch (DriverException ex) {
            // Driver failures are rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(ex);
        }
    }

    public int getOrder() {
        return order;
    }

    public String getLineName() {
        return lineName;
    }

    public Axis getAxis() {
        return axis;
    }

    public int getPort() {
        return port;
    }

    public int getBit() {
        return bit;
    }

}
