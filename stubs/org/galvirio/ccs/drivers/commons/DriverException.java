/*
 * Stand-in for the driver library's checked exception.
 */
package org.galvirio.ccs.drivers.commons;

public class DriverException extends Exception {

    public DriverException(String message) {
        super(message);
    }

    public DriverException(String message, Throwable cause) {
        super(message, cause);
    }
}
