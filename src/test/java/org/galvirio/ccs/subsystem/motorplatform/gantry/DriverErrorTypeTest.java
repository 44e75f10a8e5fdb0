/*
 * Checks how DriverErrorType.classifyError sorts failures: a timeout or an IOException cause means
 * a communication error, any other cause gives OTHER_ERROR, and with only a message its text
 * decides.
 */
package org.galvirio.ccs.subsystem.motorplatform.gantry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.commons.DriverTimeoutException;
import org.junit.jupiter.api.Test;

class DriverErrorTypeTest {

    @Test
    void errorsAreClassifiedByTypeCauseAndMessage() {
        assertEquals(DriverErrorType.COMMUNICATION_ERROR, DriverErrorType.classifyError(new DriverTimeoutException("late")));
        assertEquals(DriverErrorType.COMMUNICATION_ERROR, DriverErrorType.classifyError(new DriverException(null, new IOException())));
        assertEquals(DriverErrorType.OTHER_ERROR, DriverErrorType.classifyError(new DriverException(null, new IllegalStateException())));
        // A RuntimeException around the DriverException is looked through, so its "Invalid
        // command" message still gives COMMAND_ERROR.
        assertEquals(DriverErrorType.COMMAND_ERROR,
                DriverErrorType.classifyError(new RuntimeException(new DriverException("Invalid command FOO"))));
        assertEquals(DriverErrorType.COMMUNICATION_ERROR, DriverErrorType.classifyError(new DriverException("Connection closed")));
        assertEquals(DriverErrorType.USAGE_ERROR, DriverErrorType.classifyError(new DriverException("Invalid floating point")));
        // A message matching none of the known texts falls to OTHER_ERROR.
        assertEquals(DriverErrorType.OTHER_ERROR, DriverErrorType.classifyError(new DriverException("Axis on fire")));
    }
}
