package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * Command: stop every axis and drop the commands still queued.
 */
public class StopAllMotion implements Serializable {

}
