/*
 * Describes one controller digital output by axis, port and bit, and drives it with a DOUT command
 * through the Aerotech driver. getName and getLineName return the same field.
 */
package org.galvirio.ccs.subsystem.motorplatform.bot;

import org.galvirio.ccs.drivers.aerotech.AerotechPro165;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.subsystem.motorplatform.gantry.Axis;

/**
 * Describes a digital output
 */
public class DigitalOutput {

    private String lineName;
    private int order;
    private Axis axis;
    private int port;
    private int bit;

    public String getName() {
        return lineName;
    }

    /**
     * Set the state of the output.
     *
     * @param aero The controller.
     * @param state Desired state of the line.
     */
    public void setState(final AerotechPro165 aero, boolean state) {
        try {
            // For port 1, bit 2 and state true, the command is "DOUT <axis>, 1, 2:1"; false writes
            // 0 after the colon.
            aero.writeAP(String.format("DOUT %s, %d, %d:%d", axis.getName(), port, bit, state ? 1 : 0));
        } catch (DriverException ex) {
            // Wrapped in Error rather than RuntimeException, unlike DigitalInput.getState, so
            // catch blocks for Exception do not catch it.
            throw new Error(ex);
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
