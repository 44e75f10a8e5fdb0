/*
 * Drives one axis of the controller by sending AP-language commands through an AerotechPro165 and
 * turning the replies into status, faults, moves, homing and enable state. The status and fault
 * words arrive as doubles, are cast to long, and are tested bit by bit with the Status and Fault
 * enums. getStatus combines both words and the program position into an AxisStatus. Both kinds of
 * move load DGLOBAL(0) to DGLOBAL(5) before the PROGRAM RUN line starts Move.bcx on task 1.
 * DriverException is rethrown as RuntimeException everywhere except where a caller must handle it.
 */
package org.galvirio.ccs.subsystem.motorplatform.gantry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.drivers.aerotech.AerotechPro165;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.subsystem.motorplatform.bus.AxisStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisAbsolute;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisRelative;
import org.galvirio.ccs.subsystem.motorplatform.main.CheckException;

public class Axis {

    protected String axisName;
    protected int index;
    protected String units;
    /**
     * Caps the speed of both kinds of move, and is the divisor in getHomingTimeout.
     */
    @ConfigurationParameter(description = "The speed limit in axis units/sec.")
    protected volatile double maxSpeed;
    @ConfigurationParameter(description = "The furthest the axis can travel, end to end, in axis units.")
    protected volatile double maxTravel;

    /**
     * Each constant is a bit position in the AXISSTATUS word. For example, MOVING at bit 3 gives
     * mask 8.
     */
    protected enum Status {
	ENABLED(0),
	HOMED(1),
	MOVING(3),
	BRAKED(8),
	CW_EOT(22),
	CCW_EOT(23),
	ESTOP(31);

	private final long mask;

	/**
	 * The shift is done on a long, so bit 31 (ESTOP) gives the mask 0x80000000 and not a negative
	 * int that would spread into the upper 32 bits.
	 */
	Status(int bitPos) {
	    mask = 1L << bitPos;
	}
	
	public boolean isSetIn(long statusMask) {
	    return 0L != (statusMask & mask);
	}
    }
    
    /**
     * Bit positions in the AXISFAULT word. Gaps such as bits 13, 14 and 16 have no constant, so
     * getFaultList never names them.
     */
    protected enum Fault {
	POSITION_ERROR(0, "Position error"),
	OVER_CURRENT(1, "Too much current"),
	HARD_EOT_HIGH(2, "Hard EOT high"),
	HARD_EOT_LOW(3, "Hard EOT low"),
	SOFT_EOT_HIGH(4, "Soft EOT high"),
	SOFT_EOT_LOW(5, "Soft EOT low"),
	AMPLIFIER(6, "Amplifier"),
	POSITION_FEEDBACK(7, "Position feedback"),
	VELOCITY_FEEDBACK(8, "Velocity feedback"),
	HALL(9, "Hall sensor"),
	MAX_VELOCITY(10, "Maximum velocity"),
	ESTOP(11, "ESTOP"),
	VELOCITY_ERROR(12, "Velocity error"),
	EXTERNAL(15, "External"),
	MOTOR_TEMP(17, "Motor temperature"),
	AMP_TEMP(18, "Amplifier temperature"),
	ENCODER(19, "Encoder"),
	COMM_LOST(20, "Lost comm"),
	FEEDBACK_SCALING(23, "Feedback scaling"),
	MARK_SEARCH(24, "Mark search"),
	VOLTAGE_CLAMP(27, "Voltage clamp"),
	POWER_SUPPLY(28, "Power supply");
	
	private final long mask;
	private final String text;
	
	Fault(int bitPos, String text) {
	    mask = 1L << bitPos;
	    this.text = text;
	}
	
	public boolean isSetIn(long faultMask) {
	    return 0L != (faultMask & mask);
	}
	
	@Override
	public String toString() {
	    return text;
	}
    }
    
    public String getName() {
	return axisName;
    }

    public int getIndex() {
	return index;
    }

    public String getUnits() {
	return units;
    }
    
    public double getMaxSpeed() { return maxSpeed; }

    public double getMaxTravel() { return maxTravel; }

    public boolean isAtHome(final AerotechPro165 aero) {
	return Status.HOMED.isSetIn(getStatusMask(aero));
    }

    /**
     * Makes three separate controller reads: status, fault and position. The low and high
     * end-of-travel flags come from the hard EOT fault bits, not from the CW_EOT or CCW_EOT status
     * bits.
     */
    public AxisStatus getStatus(final AerotechPro165 aero) {
	long statusMask = getStatusMask(aero);
	long faultMask = getFaultMask(aero);
	boolean enabled = Status.ENABLED.isSetIn(statusMask);
	boolean moving = Status.MOVING.isSetIn(statusMask);
	boolean atLow = Fault.HARD_EOT_LOW.isSetIn(faultMask);
	boolean atHigh = Fault.HARD_EOT_HIGH.isSetIn(faultMask);
	boolean homed = Status.HOMED.isSetIn(statusMask);
	double position = getPosition(aero);
        List<String> faults = getFaultList(statusMask, faultMask);
	return new AxisStatus(axisName, enabled, moving, homed, atLow, atHigh, faults, position);
    }

    protected double getPosition(final AerotechPro165 aero) {
	try {
	    return aero.readDoubleAP("PFBKPROG(" + getName() + ")");
	} catch (DriverException ex) {
	    throw new RuntimeException(ex);
	}
    }

    /**
     * Names appear in enum declaration order, which is ascending bit order, and the list is empty
     * when faultMask is 0. The result depends only on faultMask.
     */
    protected List<String> getFaultList(final long statusMask, final long faultMask) {
	List<String> faults = new ArrayList<>();
	faults.addAll(Arrays.stream(Fault.values())
		.filter(f -> f.isSetIn(faultMask))
		.map(Fault::toString)
		.collect(Collectors.toList()));
	return faults;
    }

    protected long getStatusMask(final AerotechPro165 aero) { 
	try {
	    // The controller returns the word as a double, and the cast keeps its integer value as a
	    // bit mask.
	    return (long)aero.readDoubleAP("AXISSTATUS(" + getName() + ")");
	} catch (DriverException ex) {
	    throw new RuntimeException(ex);
	}
    }
    
    protected long getFaultMask(final AerotechPro165 aero) { 
	try {
	    return (long)aero.readDoubleAP("AXISFAULT(" + getName() + ")");
	} catch (DriverException ex) {
	    throw new RuntimeException(ex);
	}
    }

    /*
     * Both relative and absolute moves load global variables and then run the Move.bcx program:
     * 
     * DGLOBAL(0) Axis number
     * DGLOBAL(1) Distance signed (relative) or target position (absolute)
     * DGLOBAL(2) Speed
     * DGLOBAL(3) Acceleration
     * DGLOBAL(4) Time
     * DGLOBAL(5) 0 for a relative move, 1 for an absolute move
     */
    
    public void moveRelative(final AerotechPro165 aero, final MoveAxisRelative cmd) {
	double d = cmd.getDistance();
	double t = cmd.getTime().toMillis() / 1000.0;	//move duration
	// 0.2 s is taken off the requested time before the speed is worked out. For example, d = -3
	// and t = 2 s give v = 3 / 1.8 ≈ 1.667.
	double v = Math.abs(d) / (t - 0.2);		//speed
	v = Math.min(v, maxSpeed);			//limit speed
	double a = 10.0 * v;				//acceleration rate set to reach max speed in 0.1sec
	try {
	    aero.writeAP("DGLOBAL(0) = " + index);
	    aero.writeAP("DGLOBAL(1) = " + d);
	    aero.writeAP("DGLOBAL(2) = " + v);
	    aero.writeAP("DGLOBAL(3) = " + a);
	    // Uses the capped speed, so a capped move gets more time than requested: d = 10 with v
	    // capped at 2 gives 5.2 s. A zero distance gives 0.2 s.
	    aero.writeAP("DGLOBAL(4) = " + ((d == 0 ? 0 : Math.abs(d) / v) + 0.2));
	    // The 0 flag marks DGLOBAL(1) as a signed distance. The PROGRAM RUN line comes last, so
	    // Move.bcx starts only after every parameter is loaded.
	    aero.writeAP("DGLOBAL(5) = 0");
	    aero.writeAP("PROGRAM RUN 1, \"Move.bcx\"");
	} catch (DriverException ex) {
	    throw new RuntimeException(ex);
	}
    }
    
    /**
     * Recomputes the value written to DGLOBAL(4) by moveRelative, in milliseconds. For example, d
     * = 3, t = 2 s and maxSpeed = 5 give v ≈ 1.667, so 1.8 + 0.2 = 2000 ms: the requested time
     * comes back unchanged when the speed is not capped.
     */
    public Duration getRelativeMoveTimeout(final MoveAxisRelative cmd) {
	double d = Math.abs(cmd.getDistance());
	double t = cmd.getTime().toMillis() / 1000.0;    //move duration
	double v = d / (t - 0.2);			 //speed
	v = Math.min(v, maxSpeed);			 //limit speed
	return Duration.ofMillis(Math.round((1000.0 * ((d == 0 ? 0 : d / v) + 0.2))));
    }
    
    public void moveAbsolute(final AerotechPro165 aero, final MoveAxisAbsolute cmd) {
	double d = cmd.getPosition();		//target position
	double v = Math.min(cmd.getSpeed(), maxSpeed);	//speed
	double a = 10.0 * v;			//acceleration rate set to reach max speed in 0.1sec
	// DGLOBAL(4) gets the worst-case timeout from getAbsoluteMoveTimeout here, not an exact move
	// time.
	double t = getAbsoluteMoveTimeout(cmd).toMillis() / 1000.0;	//move duration
	try {
	    aero.writeAP("DGLOBAL(0) = " + index);
	    aero.writeAP("DGLOBAL(1) = " + d);	//target position
	    aero.writeAP("DGLOBAL(2) = " + v);    //speed
	    aero.writeAP("DGLOBAL(3) = " + a);    //acceleration
	    aero.writeAP("DGLOBAL(4) = " + t);    //timeout	
	    aero.writeAP("DGLOBAL(5) = 1");	//flag this as absolute
	    aero.writeAP("PROGRAM RUN 1, \"Move.bcx\"");
	} catch (DriverException ex) {
	    throw new RuntimeException(ex);
	}
    }
    
    public Duration getAbsoluteMoveTimeout(final MoveAxisAbsolute cmd) {
	// Takes the larger of the target and maxTravel minus the target, which covers a start from
	// either end of the 0 to maxTravel range. For example, maxTravel = 500, target = 100 and speed
	// = 50 give 400 / 50 + 2 = 10000 ms.
	double d = Math.max(cmd.getPosition(), maxTravel - cmd.getPosition());	//position, distance to other end of rail
	double v = Math.min(cmd.getSpeed(), maxSpeed);
	return Duration.ofMillis(Math.round((1000.0 * ((d / v) + 2.0))));
    }
    
    public int getMoveCompletionCode(final AerotechPro165 aero) {
	try {
	    // Reads DGLOBAL(0), the same slot the move methods fill with the axis index. The double is
	    // truncated to an int.
	    return (int)aero.readDoubleAP("DGLOBAL(0)");
	} catch (DriverException ex) {
	    throw new RuntimeException(ex);
	}
    }

    public void clearFaults(final AerotechPro165 aero) {
	try {
	    aero.writeAP("FAULTACK " + getName());
	} catch (DriverException ex) {
	    throw new RuntimeException(ex);
	}
    }
    
    /**
     * Any nonzero bit counts as a fault, including bits that Fault does not name.
     */
    public boolean hasFaults(final AerotechPro165 aero) {
	return 0L != getFaultMask(aero);
    }

    public Duration getHomingTimeout() {
	// Gives full travel at maximum speed, truncated to whole milliseconds, with no added margin,
	// unlike the absolute-move timeout. For example, 500 / 50 gives 10000 ms.
	return Duration.ofMillis((long)(1000.0 * maxTravel / maxSpeed));
    }

    public int getHomingCompletionCode(final AerotechPro165 aero) {
	// Returns 0 without reading the controller.
	return 0;
    }
    
    public void home(final AerotechPro165 aero) {
	try {
	    aero.writeAP("HOME " + getName());
	} catch (DriverException ex) {
	    throw new RuntimeException(ex);
	}
    }

    public void enable(final AerotechPro165 aero) {
	try {
	    aero.writeAP("ENABLE " + getName());
	    long status = (long) aero.readDoubleAP("AXISSTATUS(" + getName() + ")");
	    // The status is read right after ENABLE. CheckException is not a DriverException, so it
	    // passes through the catch unchanged.
	    if (!Status.ENABLED.isSetIn(status)) throw new CheckException("EN FAIL", String.format("Enable of %s axis failed.", axisName));
	} catch (DriverException ex) {
	    throw new RuntimeException(ex);
	}
    }

    public void disable(final AerotechPro165 aero) {
	try {
	    aero.writeAP("DISABLE " + getName());
	    long status = (long) aero.readDoubleAP("AXISSTATUS(" + getName() + ")");
	    // Mirror of enable: the disable is treated as failed if the ENABLED bit is still set after
	    // DISABLE.
	    if (Status.ENABLED.isSetIn(status)) throw new CheckException("DIS FAIL", String.format("Disable of %s axis failed.", axisName));
	} catch (DriverException ex) {
	    throw new RuntimeException(ex);
	}
    }
    
    public boolean hasESTOP(final AerotechPro165 aero) {
	// Checks fault bit 11, not the ESTOP bit in the status word.
	return Fault.ESTOP.isSetIn(getFaultMask(aero));
    }
}
