package org.galvirio.ccs.subsystem.motorplatform.gantry;

import java.io.IOException;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.commons.DriverTimeoutException;

/**
 * An enum for classifying errors from the drivers.
 *
 */

public enum DriverErrorType {
    //
    // Error type definitions
    //
    // * COMMAND_ERROR           An error occurred while processing the command.
    // * COMMUNICATION_ERROR     Possible problems with communication between client and server.
    // * USAGE_ERROR             The driver was used incorrectly.
    // * OTHER_ERROR             Anything not classified above.
    //

    COMMAND_ERROR, COMMUNICATION_ERROR, USAGE_ERROR, OTHER_ERROR;
    
    /**
     * topExc must be non-null, or getMessage below throws NullPointerException.
     */
    public static DriverErrorType classifyError(final Exception topExc) {
	Throwable exc = topExc;
	while ((null != exc) && (!(exc instanceof DriverException))) exc = exc.getCause();
	if (null == exc) exc = topExc;

	DriverErrorType type = OTHER_ERROR;
	String msg = exc.getMessage();
	if (exc instanceof DriverTimeoutException) {
	    type = COMMUNICATION_ERROR;
	} else if (null == msg) {
	    Throwable cause = exc.getCause();
	    if ((null != cause) && ((cause instanceof IOException))) type = COMMUNICATION_ERROR;
	} else if (msg.startsWith("Invalid command")) {
	    type = COMMAND_ERROR;
	} else if (msg.startsWith("Command fault")) {
	    type = COMMAND_ERROR;
	} else if (msg.startsWith("Command timeout")) {
	    type = COMMAND_ERROR;
	} else if (msg.startsWith("Connection closed")) {
	    type = COMMUNICATION_ERROR;
	} else if (msg.startsWith("Invalid response")) {
	    type = COMMUNICATION_ERROR;
	} else if (msg.startsWith("Device not connected")) {
	    type = COMMUNICATION_ERROR;
	} else if (msg.startsWith("Invalid floating")) {
	    type = USAGE_ERROR;
	} else if (msg.startsWith("Empty")) {
	    type = COMMUNICATION_ERROR;
	}
	return type;
    }
}
