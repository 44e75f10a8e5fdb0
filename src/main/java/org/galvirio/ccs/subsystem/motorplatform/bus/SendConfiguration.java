package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * Command: publish the platform configuration and every status.
 */
public class SendConfiguration implements Serializable {

}
