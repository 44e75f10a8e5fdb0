package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * Command: clear the faults of the controller and every axis.
 */
public class ClearAllFaults implements Serializable {

}
