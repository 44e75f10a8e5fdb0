package org.galvirio.ccs.subsystem.motorplatform.gantry;

import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.aerotech.AerotechPro165;
import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * IO for the Aerotech Automation 3200 AP language.
 * 
 * Information structure on an DigitalInput.
 *
 */
public class DigitalInput {
    private String lineName;
    private int order;
    private int port;
    private int bit;

    /**
     * -1 marks the slot unassigned, so readValue rejects reads until setGlobalOrder is called.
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
	return ReadIO.descriptor(getAxis().getIndex(), ReadIO.DIGITAL_INPUT, getPort(), getBit());
    }

    public int readValue(final AerotechPro165 aero) throws DriverException {
	if (globalOrder < 0) throw new IllegalArgumentException("Unset globalOrder.");
	//feedback values start at DGLOBAL(32)
	int dglobal = ReadIO.DATA_INDEX + globalOrder;
	// globalOrder 5 reads DGLOBAL(37); the controller's double is truncated to int.
	return (int)aero.readDoubleAP(String.format("DGLOBAL(%d)", dglobal));
    }

}
