/*
 * A snapshot of link, motion and fault state, built afresh for each report.
 */
package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * The state of the motor controller as a whole.
 */
public class ControllerStatus implements Serializable {

    /**
     * UP or DOWN, as BaseEnsemble sets it.
     */
    private final String commLinkStatus;
    private final boolean motionEnabled;
    /**
     * Either OK, or the error type and message from the last failure.
     */
    private final String faultStatus;

    public ControllerStatus(final String commLinkStatus, final boolean motionEnabled, final String faultStatus) {
        this.commLinkStatus = commLinkStatus;
        this.motionEnabled = motionEnabled;
        this.faultStatus = faultStatus;
    }

    public String getCommLinkStatus() {
        return commLinkStatus;
    }

    public boolean isMotionEnabled() {
        return motionEnabled;
    }

}
