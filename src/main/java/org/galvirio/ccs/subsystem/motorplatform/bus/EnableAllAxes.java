package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * Command: enable every axis.
 */
public class EnableAllAxes implements Serializable {

}
