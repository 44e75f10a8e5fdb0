/*
 * The two kinds of platform an agent can drive.
 */
package org.galvirio.ccs.subsystem.motorplatform.bus;

/**
 * The kind of platform an agent drives, advertised as the agent property "motorplatform.type".
 */
public enum MotorplatformType {
    BOT, GANTRY
}
