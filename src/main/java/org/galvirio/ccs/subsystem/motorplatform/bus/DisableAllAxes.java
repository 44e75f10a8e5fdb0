package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * Command: disable every axis.
 */
public class DisableAllAxes implements Serializable {

}
