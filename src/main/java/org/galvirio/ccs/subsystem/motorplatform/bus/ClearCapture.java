package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * Command: stop capturing data during moves.
 */
public class ClearCapture implements Serializable {

}
