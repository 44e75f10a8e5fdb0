package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * Command: publish the controller status.
 */
public class SendControllerStatus implements Serializable {

}
