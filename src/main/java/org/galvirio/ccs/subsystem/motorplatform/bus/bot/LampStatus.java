/*
 * An immutable lamp snapshot, built on each periodic pass and queued when it differs from the last
 * one.
 */
package org.galvirio.ccs.subsystem.motorplatform.bus.bot;

import java.io.Serializable;

/**
 * The light source: its centre in camera coordinates and the stage in BOT coordinates (mm).
 */
public class LampStatus implements Serializable {

    /**
     * xcam = xbot + lamp offset X - camera origin X, and ycam is found the same way.
     */
    private final double xcam;
    private final double ycam;
    private final double xbot;
    private final double ybot;
    /**
     * True if either X or Y is moving.
     */
    private final boolean moving;
    /**
     * True if either axis has faults.
     */
    private final boolean fault;

    public LampStatus(final double xcam, final double ycam, final double xbot, final double ybot, final boolean moving, final boolean fault) {
        this.xcam = xcam;
        this.ycam = ycam;
        this.xbot = xbot;
        this.ybot = ybot;
        this.moving = moving;
        this.fault = fault;
    }

    public double getXcam() {
        return xcam;
    }

    public double getYcam() {
        return ycam;
    }

    public double getXbot() {
        return xbot;
    }

    public double getYbot() {
        return ybot;
    }

    public boolean isMoving() {
        return moving;
    }

    public boolean hasFault() {
        return fault;
    }

}
