package org.galvirio.ccs.subsystem.motorplatform.bus.gantry;

import java.io.Serializable;

/**
 * Command: store the current load cell reading as the raft weight.
 */
public class WeighRaft implements Serializable {

}
