/*
 * Stand-in for the Aerotech controller driver: instead of talking to a controller over the network
 * it simulates one in memory. Axes X, Y and Z (numbers 0, 1, 2) each travel between a low limit
 * switch at 0 and a high one at TRAVEL mm, starting at 0. It answers the AP commands this project
 * sends:
 *   DGLOBAL(n) = value, DGLOBAL(n), AXISSTATUS(axis), AXISFAULT(axis), PFBKPROG(axis),
 *   DIN(axis, port, bit), DOUT axis, port, bit:state, ENABLE, DISABLE, HOME, FAULTACK and ABORT
 *   of one or more axes, and PROGRAM RUN task, "Move.bcx" | "CellMove.bcx" | "ReadIO.bcx".
 * Moves run at the given speed and take that long; a move that would pass a limit stops on it with
 * the hard end-of-travel fault set. A move program leaves a completion code in DGLOBAL(0) when its
 * axis stops: 0 reached the target, 1 aborted or disabled, 2 stopped at a limit, 3 not started
 * (axis disabled or speed not positive). Homing runs to the low limit switch, without a fault,
 * and marks the axis homed. While ReadIO.bcx runs, DGLOBAL(32 + i) holds what descriptor i names.
 * Anything else fails with DriverException("Invalid command ...").
 */
package org.galvirio.ccs.drivers.aerotech;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galvirio.ccs.drivers.commons.DriverException;

public class AerotechPro165 {

    public static final double TRAVEL = 300.0;
    private static final double HOME_SPEED = 100.0;
    private static final List<String> AXIS_NAMES = List.of("X", "Y", "Z");

    // AXISSTATUS bits: enabled, homed, moving. AXISFAULT bits: hard end of travel high, low.
    private static final long ENABLED = 1L << 0, HOMED = 1L << 1, MOVING = 1L << 3;
    private static final long EOT_HIGH = 1L << 2, EOT_LOW = 1L << 3;

    private static final Pattern ASSIGN = Pattern.compile("DGLOBAL\\((\\d+)\\)\\s*=\\s*(\\S+)");
    private static final Pattern FUNCTION = Pattern.compile("(DGLOBAL|AXISSTATUS|AXISFAULT|PFBKPROG|DIN)\\((.*)\\)");
    private static final Pattern PROGRAM = Pattern.compile("PROGRAM RUN (\\d+),\\s*\"(\\w+\\.bcx)\"");
    private static final Pattern DOUT = Pattern.compile("DOUT\\s+(\\w+)\\s*,\\s*(\\d)\\s*,\\s*(\\d)\\s*:\\s*([01])");
    private static final Pattern AXIS_COMMAND = Pattern.compile("(ENABLE|DISABLE|HOME|FAULTACK|ABORT)((\\s+\\w+)+)");

    private final SimulatedAxis[] axes = {new SimulatedAxis(), new SimulatedAxis(), new SimulatedAxis()};
    private final double[] dglobal = new double[256];
    // Lines and analog channels by axis * 100 + port (or channel) * 10 + bit.
    private final Map<Integer, Boolean> inputs = new HashMap<>();
    private final Map<Integer, Boolean> outputs = new HashMap<>();
    private final Map<Integer, Double> analogs = new HashMap<>();
    private final String[] programs = new String[4];
    private boolean connected;
    private boolean polling;

    public synchronized void open(String host, int port) throws DriverException {
        try {
            InetAddress.getByName(host);
        } catch (UnknownHostException ex) {
            throw new DriverException("Device not connected: unknown host " + host, ex);
        }
        connected = true;
    }

    public synchronized void close() {
        connected = false;
    }

    public void writeAP(String command) throws DriverException {
        readAP(command);
    }

    public double readDoubleAP(String command) throws DriverException {
        String reply = readAP(command);
        try {
            return Double.parseDouble(reply);
        } catch (NumberFormatException ex) {
            throw new DriverException("Invalid floating point reply \"" + reply + "\" to " + command);
        }
    }

    /**
     * Runs one command; a query answers its value, any other command an empty reply.
     */
    public synchronized String readAP(String command) throws DriverException {
        if (!connected) {
            throw new DriverException("Device not connected");
        }
        long now = System.nanoTime();
        for (SimulatedAxis axis : axes) {
            axis.advance(now);
        }
        String request = command.trim();
        try {
            Matcher match;
            if ((match = ASSIGN.matcher(request)).matches()) {
                dglobal[Integer.parseInt(match.group(1))] = Double.parseDouble(match.group(2));
            } else if ((match = FUNCTION.matcher(request)).matches()) {
                return String.valueOf(query(match.group(1), match.group(2).split(",")));
            } else if ((match = PROGRAM.matcher(request)).matches()) {
                run(Integer.parseInt(match.group(1)), match.group(2), now);
            } else if ((match = DOUT.matcher(request)).matches()) {
                outputs.put(line(match.group(1), match.group(2), match.group(3)), match.group(4).equals("1"));
            } else if ((match = AXIS_COMMAND.matcher(request)).matches()) {
                for (String name : match.group(2).trim().split("\\s+")) {
                    axes[axisNumber(name)].command(match.group(1), now);
                }
            } else {
                throw new IllegalArgumentException();
            }
            return "";
        } catch (IllegalArgumentException | IndexOutOfBoundsException ex) {
            throw new DriverException("Invalid command " + command);
        }
    }

    /**
     * Sets a simulated input line.
     */
    public synchronized void setInput(String axis, int port, int bit, boolean state) {
        inputs.put(line(axis, "" + port, "" + bit), state);
    }

    /**
     * Sets the voltage on a simulated analog channel.
     */
    public synchronized void setAnalogInput(String axis, int channel, double volts) {
        analogs.put(line(axis, "" + channel, "0"), volts);
    }

    /**
     * The program last run on a task, or null.
     */
    public synchronized String getProgram(int task) {
        return programs[task];
    }

    private double query(String function, String[] args) {
        switch (function) {
            case "DGLOBAL":
                return dglobal(Integer.parseInt(args[0].trim()));
            case "AXISSTATUS":
                return axes[axisNumber(args[0])].status();
            case "AXISFAULT":
                return axes[axisNumber(args[0])].faults;
            case "PFBKPROG":
                return axes[axisNumber(args[0])].position;
            default:
                return inputs.getOrDefault(line(args[0], args[1], args[2]), false) ? 1 : 0;
        }
    }

    /**
     * ReadIO's layout: descriptor count in DGLOBAL(11), descriptors from DGLOBAL(12), data from
     * DGLOBAL(32). A descriptor is axis * 1000 + type * 100 + port (or channel) * 10 + bit, with
     * type 0 a digital input, 1 a digital output and 2 an analog input.
     */
    private double dglobal(int slot) {
        int index = slot - 32;
        if (!polling || index < 0 || index >= (int) dglobal[11]) {
            return dglobal[slot];
        }
        int descriptor = (int) dglobal[12 + index];
        int type = descriptor / 100 % 10;
        int line = descriptor / 1000 * 100 + descriptor % 100;
        if (type == 2) {
            return analogs.getOrDefault(line, 0.0);
        }
        return (type == 0 ? inputs : outputs).getOrDefault(line, false) ? 1 : 0;
    }

    private void run(int task, String program, long now) {
        if (program.equals("Move.bcx")) {
            move(axes[(int) dglobal[0]], dglobal[1], dglobal[2], dglobal[5] == 0.0, now);
        } else if (program.equals("CellMove.bcx")) {
            move(axes[2], dglobal[0], dglobal[1], dglobal[4] == 0.0, now);
        } else if (program.equals("ReadIO.bcx")) {
            polling = true;
        } else {
            throw new IllegalArgumentException(program);
        }
        programs[task] = program;
    }

    private void move(SimulatedAxis axis, double value, double speed, boolean relative, long now) {
        if (!axis.enabled || speed <= 0.0) {
            dglobal[0] = 3;
        } else {
            axis.start(relative ? axis.position + value : value, speed, true, now);
        }
    }

    private static int axisNumber(String name) {
        int number = AXIS_NAMES.indexOf(name.trim());
        if (number < 0) {
            throw new IllegalArgumentException(name);
        }
        return number;
    }

    private static int line(String axis, String port, String bit) {
        return axisNumber(axis) * 100 + Integer.parseInt(port.trim()) * 10 + Integer.parseInt(bit.trim());
    }

    private class SimulatedAxis {

        private boolean enabled;
        private boolean homed;
        private long faults;
        private double position;
        private boolean moving;
        private boolean program;
        private boolean homing;
        private double from;
        private double target;
        private double speed;
        private long started;

        long status() {
            return (enabled ? ENABLED : 0L) | (homed ? HOMED : 0L) | (moving ? MOVING : 0L);
        }

        void start(double target, double speed, boolean program, long now) {
            from = position;
            this.target = target;
            this.speed = speed;
            this.program = program;
            started = now;
            moving = true;
        }

        /**
         * Brings the position up to the given time, stopping at the target or at a limit.
         */
        void advance(long now) {
            if (!moving) {
                return;
            }
            double end = Math.max(0.0, Math.min(TRAVEL, target));
            double travelled = speed * (now - started) / 1.0E9;
            if (travelled < Math.abs(end - from)) {
                position = from + Math.signum(end - from) * travelled;
                return;
            }
            position = end;
            homed |= homing;
            if (end != target) {
                faults |= end == 0.0 ? EOT_LOW : EOT_HIGH;
            }
            stop(end != target ? 2 : 0);
        }

        void stop(int code) {
            if (moving && program) {
                dglobal[0] = code;
            }
            moving = false;
            homing = false;
        }

        void command(String command, long now) {
            switch (command) {
                case "ENABLE":
                    enabled = true;
                    break;
                case "DISABLE":
                    enabled = false;
                    stop(1);
                    break;
                case "HOME":
                    if (!enabled) {
                        throw new IllegalArgumentException();
                    }
                    start(0.0, HOME_SPEED, false, now);
                    homing = true;
                    break;
                case "FAULTACK":
                    faults = 0L;
                    break;
                default:
                    stop(1);
            }
        }
    }
}
