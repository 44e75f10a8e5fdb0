/*
 * Describes one digital output line on an axis. setState drives the line with a DOUT command built
 * from the ancestor axis name, the port and the bit. readValue reads the line's value from DGLOBAL
 * at ReadIO.DATA_INDEX plus globalOrder, so setGlobalOrder must be called before readValue.
 */
package org.galvirio.ccs.subsystem.motorplatform.gantry;

import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.aerotech.AerotechPro165;
import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * IO for the Aerotech Automation 3200 AP language.
 * 
 * Information structure on an DigitalOutput.
 *
 */
public class DigitalOutput {
    private String lineName;
    private int order;
    private int port;
    private int bit;

    /**
     * -1 marks the order as unset, and readValue throws on any negative value.
     */
    private volatile int globalOrder = -1;

    //assigned using annotations
    @LookupField(strategy = LookupField.Strategy.ANCESTORS)
    private Axis axis;

    public String getName() {
	return lineName;
    }

    public int getOrder() {
	return order;
    }

    public int getGlobalOrder() {
	return globalOrder;
    }

    public void setGlobalOrder(int globalOrder) {
	this.globalOrder = globalOrder;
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

    public int getDescriptor() {
	// The axis must already be set by the ancestor lookup.
	return ReadIO.descriptor(getAxis().getIndex(), ReadIO.DIGITAL_OUTPUT, getPort(), getBit());
    }

    public void setState(final AerotechPro165 aero, boolean state) {
	try {
	    // The command is built as axis, port, then bit:state. For example, axis X, port 1, bit 3
	    // and state true give "DOUT X, 1, 3:1".
	    aero.writeAP(String.format("DOUT %s, %d, %d:%d", getAxis().getName(), getPort(), getBit(), (state ? 1 : 0)));
	} catch (DriverException ex) {
	    throw new RuntimeException(ex);
	}
    }

    public int readValue(final AerotechPro165 aero) throws DriverException {
	if (globalOrder < 0) throw new IllegalArgumentException("Unset globalOrder.");
	//feedback values start at DGLOBAL(32)
	int dglobal = ReadIO.DATA_INDEX + globalOrder;
	// The controller holds the value as a double, and the cast to int truncates it.
	return (int)aero.readDoubleAP(String.format("DGLOBAL(%d)", dglobal));
    }
}
