/*
 * One method per command object. BaseEnsemble serves all of them except changeOutputLine, which
 * Ensemble adds.
 */
package org.galvirio.ccs.subsystem.motorplatform.bus;

/**
 * The motor commands that GUI and Jython callers send as bus objects.
 */
public interface MotorCommandListener {

    void changeAxisEnable(ChangeAxisEnable cmd);

    /**
     * The index counts outputs in their configured order, starting at 0.
     */
    void changeOutputLine(ChangeOutputLine cmd);

    void clearAllFaults(ClearAllFaults cmd);

    void clearAxisFaults(ClearAxisFaults cmd);

    void clearCapture(ClearCapture cmd);

    void enableAllAxes(EnableAllAxes cmd);

    void homeAxis(HomeAxis cmd);

    void moveAxisRelative(MoveAxisRelative cmd);

    void moveAxisAbsolute(MoveAxisAbsolute cmd);

    void sendAxisStatus(SendAxisStatus cmd);

    void sendConfiguration(SendConfiguration cmd);

    void sendControllerStatus(SendControllerStatus cmd);

    void setupCapture(SetupCapture cmd);

    /**
     * BaseEnsemble runs this at once rather than queuing it.
     */
    void stopAllMotion(StopAllMotion cmd);

}
