/*
 * Shell counterparts of the bus commands, taking names and numbers instead of command objects.
 * status returns its answer as text.
 */
package org.galvirio.ccs.subsystem.motorplatform.bus;

/**
 * The motor commands typed at a shell, with plain arguments.
 */
public interface ShellCommandListener {

    void clearFaults();

    void stopAll();

    void enable(String axisName);

    void disable(String axisName);

    void home(String axisName);

    void moveTo(String axisName, double newPosition, double speed);

    void moveBy(String axisName, double positionChange, double speed);

    String status(String axisName);

}
