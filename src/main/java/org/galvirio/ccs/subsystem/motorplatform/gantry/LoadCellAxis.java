/*
 * Handles an axis whose moves are guarded by a load cell. Enabling and disabling the axis also set
 * and clear an optional air-brake output. Unless a one-shot ignore flag is set, each relative or
 * absolute move loads its parameters into controller globals and starts the CellMove.bcx program
 * instead of the plain axis move. The flag is cleared after every move attempt, whether it
 * succeeds or fails. uploadTables writes the four configured tables (interval and threshold for
 * each direction) into fixed blocks of globals, converting thresholds through the load cell.
 */
package org.galvirio.ccs.subsystem.motorplatform.gantry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.aerotech.AerotechPro165;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisAbsolute;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisRelative;

public class LoadCellAxis extends Axis implements HasLifecycle {

    public AnalogInput getLoadCell() {
        return loadCell;
    }
    public DigitalOutput getAirBrake() {
        return airBrake;
    }
    public void setIgnoreLoadCell(final boolean ignore) { ignoreLoadCell = ignore; }
    public boolean isIgnored() { return ignoreLoadCell; }

    /**
     * Volatile so a value set by one thread is seen by the thread that runs the next move.
     */
    private volatile boolean ignoreLoadCell = false;

    /**
     * Found among the children by lookup. uploadTables uses it to convert thresholds to volts.
     */
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private volatile AnalogInput loadCell;
    /**
     * May be absent. enable and disable skip the brake output when it is null.
     */
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private volatile DigitalOutput airBrake;

    /**
     * The interval and threshold tables for each direction are paired. The configuration
     * annotation caps each table's length at CellMove.TABLE_SIZE.
     */
    @ConfigurationParameter(description = "The axis intervals (mm) for upward motion in Z.", maxLength = CellMove.TABLE_SIZE)
    private volatile List<Double> upwardIntervalTable = Collections.synchronizedList(new ArrayList<>());
    @ConfigurationParameter(description = "The load cell thresholds (N) for upward motion in Z.", maxLength = CellMove.TABLE_SIZE)
    private volatile List<Double> upwardThresholdTable = Collections.synchronizedList(new ArrayList<>());
    @ConfigurationParameter(description = "The axis intervals (mm) for downward motion in Z.", maxLength = CellMove.TABLE_SIZE)
    private volatile List<Double> downwardIntervalTable = Collections.synchronizedList(new ArrayList<>());
    @ConfigurationParameter(description = "The load cell thresholds (N) for downward motion in Z.", maxLength = CellMove.TABLE_SIZE)
    private volatile List<Double> downwardThresholdTable = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void enable(final AerotechPro165 aero) {
        super.enable(aero);
        try {
            if(getAirBrake() != null) {
                // After the base enable, the brake bit is set to 1. For example, port 2 bit 3
                // sends "DOUT Z,2,3:1". A DriverException is rethrown unchecked because the
                // override cannot declare it.
                aero.readAP(String.format("DOUT Z,%d,%d:1", getAirBrake().getPort(), getAirBrake().getBit()));
            }
        } catch(DriverException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void disable(final AerotechPro165 aero) {
        super.disable(aero);
        try {
            if(getAirBrake() != null) {
                // After the base disable, the same brake bit is set to 0.
                aero.readAP(String.format("DOUT Z,%d,%d:0", getAirBrake().getPort(), getAirBrake().getBit()));
            }
        } catch(DriverException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void moveRelative(final AerotechPro165 aero, final MoveAxisRelative cmd) {
        try {
            if(ignoreLoadCell) {
                super.moveRelative(aero, cmd);
            } else {
                double d = cmd.getDistance();
                double t = cmd.getTime().toMillis()/1000.0;
                // Plans to finish 0.2 s early, then caps the speed at maxSpeed. For example, 10 mm
                // in 2.2 s gives 10/2.0 = 5 mm/s.
                double v = Math.abs(d)/(t-0.2);
                v = Math.min(v, maxSpeed);
                // Acceleration is ten times the speed, so top speed is reached in 0.1 s.
                double a = 10.0*v;
                // Globals 0 to 4 hold distance, speed, acceleration, timeout and mode. Mode is 0
                // here and 1 in moveAbsolute, and all five are written before the program is
                // started.
                aero.writeAP("DGLOBAL(0) = "+d);
                aero.writeAP("DGLOBAL(1) = "+v);
                aero.writeAP("DGLOBAL(2) = "+a);
                // The timeout is recomputed from the capped speed: 10 mm at 5 mm/s gives 2.2 s,
                // and a zero distance 0.2 s.
                aero.writeAP("DGLOBAL(3) = "+((d == 0 ? 0 : Math.abs(d)/v) + 0.2));
                aero.writeAP("DGLOBAL(4) = 0");
                aero.writeAP("PROGRAM RUN 1, \"CellMove.bcx\"");
            }
        } catch(DriverException exc) {
            throw new RuntimeException(exc);
        } finally {
            // The flag is cleared in finally, so it covers only one move attempt, even if the
            // driver throws.
            ignoreLoadCell = false;
        }
    }

    @Override
    public void moveAbsolute(final AerotechPro165 aero, final MoveAxisAbsolute cmd) {
        try {
            if(ignoreLoadCell) {
                super.moveAbsolute(aero, cmd);
            } else {
                double d = cmd.getPosition();
                // The requested speed is capped at maxSpeed, and the acceleration again reaches it
                // in 0.1 s.
                double v = Math.min(cmd.getSpeed(), maxSpeed);
                double a = 10.0*v;
                // The timeout comes from the base class helper and is sent in seconds.
                double t = getAbsoluteMoveTimeout(cmd).toMillis()/1000.0;
                aero.writeAP("DGLOBAL(0) = "+d);
                aero.writeAP("DGLOBAL(1) = "+v);
                aero.writeAP("DGLOBAL(2) = "+a);
                aero.writeAP("DGLOBAL(3) = "+t);
                // Mode 1 marks this as an absolute move, where global 0 holds a target position
                // rather than a distance.
                aero.writeAP("DGLOBAL(4) = 1");
                aero.writeAP("PROGRAM RUN 1, \"CellMove.bcx\"");
            }
        } catch(DriverException exc) {
            throw new RuntimeException(exc);
        } finally {
            ignoreLoadCell = false;
        }
    }

    /**
     * Each table is written value by value from its fixed start index and ends with
     * CellMove.SENTINEL, so an empty table writes only the sentinel at its block start.
     */
    public void uploadTables(final AerotechPro165 aero) throws DriverException {
        // Slot layout as in CellMove: each table is followed by its sentinel. Each block has 20
        // slots and the sentinel's, so a longer table would overwrite the next block.
        int index = CellMove.DOWNWARD_INTERVAL_INDEX;
        for(double val : downwardIntervalTable) {
            setDGlobal(aero, index++, val);
        }
        setDGlobal(aero, index, CellMove.SENTINEL);
        index = CellMove.DOWNWARD_THRESHOLD_INDEX;
        for(double thr : downwardThresholdTable) {
            // Thresholds are configured in newtons and stored as load-cell volts.
            setDGlobal(aero, index++, getLoadCell().engineeringUnitsToVolts(thr));
        }
        setDGlobal(aero, index, CellMove.SENTINEL);
        index = CellMove.UPWARD_INTERVAL_INDEX;
        for(double val : upwardIntervalTable) {
            setDGlobal(aero, index++, val);
        }
        setDGlobal(aero, index, CellMove.SENTINEL);
        index = CellMove.UPWARD_THRESHOLD_INDEX;
        for(double thr : upwardThresholdTable) {
            setDGlobal(aero, index++, getLoadCell().engineeringUnitsToVolts(thr));
        }
        setDGlobal(aero, index, CellMove.SENTINEL);
    }

    private void setDGlobal(final AerotechPro165 aero, final int index, final double value) throws DriverException {
        // %g keeps six significant digits, so 12.3456789 is sent as 12.3457.
        aero.readAP(String.format("DGLOBAL(%d) = %g", index, value));
    }
}
