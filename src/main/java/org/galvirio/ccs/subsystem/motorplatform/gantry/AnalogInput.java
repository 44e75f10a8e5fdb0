package org.galvirio.ccs.subsystem.motorplatform.gantry;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.aerotech.AerotechPro165;
import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * IO for the Aerotech Automation 3200 AP language.
 * 
 * Information structure on an AnalogInput.
 *
 */
public class AnalogInput {
    /**
     * Text used for display only; no conversion or read below depends on it.
     */
    private String description;
    private int order;
    private int channel;

    private volatile int globalOrder;

    //assigned using annotations
    @LookupField(strategy = LookupField.Strategy.ANCESTORS)
    private volatile Axis axis;

    @ConfigurationParameter(description = "The voltage reading corresponding to an engineeering value of zero.")
    private volatile double voltageOrigin;
    @ConfigurationParameter(description = "The scale factor used to convert volts to engineering units.")
    private volatile double voltageScaleFactor;

    public AnalogInput() {
	//default conversion is identity
	voltageOrigin = 0.0;
	voltageScaleFactor = 1.0;
	
	//initialize the global order so mistakes will be detected
	globalOrder = -1;
    }

    public String getDescription() {
	return description;
    }

    public int getOrder() {
	return order;
    }

    public Axis getAxis() {
	return axis;
    }

    public int getChannel() {
	return channel;
    }

    public int getGlobalOrder() {
	return globalOrder;
    }

    public void setGlobalOrder(int globalOrder) {
	this.globalOrder = globalOrder;
    }

    public int getDescriptor() {
	// The bit argument is 0 because a channel has no bit.
	return ReadIO.descriptor(getAxis().getIndex(), ReadIO.ANALOG_INPUT, getChannel(), 0);
    }

    public double getVoltageOrigin() { return voltageOrigin; }

    public double getVoltageScaleFactor() { return voltageScaleFactor; }

    /**
     * With origin 0.5 and scale 2.0, 1.5 V gives 2.0 units; the constructor defaults return volts
     * unchanged.
     */
    public double voltsToEngineeringUnits(final double volts) {
	return voltageScaleFactor * (volts - voltageOrigin);
    }

    /**
     * Inverse of voltsToEngineeringUnits; a zero scale factor gives an infinite or NaN result, not
     * an exception.
     */
    public double engineeringUnitsToVolts(final double engineeringValue) {
	return (engineeringValue / voltageScaleFactor) + voltageOrigin;
    }

    public double readValue(final AerotechPro165 aero) throws DriverException {
	//read the analog value
	if (globalOrder < 0) throw new IllegalArgumentException("Unset globalOrder.");
	//feedback values start at DGLOBAL(32)
	int dglobal = ReadIO.DATA_INDEX + globalOrder;
	// Each input reads its own slot, so globalOrder 3 reads DGLOBAL(35).
	double volts = aero.readDoubleAP(String.format("DGLOBAL(%d)", dglobal));
	return voltsToEngineeringUnits(volts);
    }
}
