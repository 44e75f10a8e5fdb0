/*
 * Stand-in for the driver library's exception for a device that does not answer in time.
 */
package org.galvirio.ccs.drivers.commons;

public class DriverTimeoutException extends DriverException {

    public DriverTimeoutException(String message) {
        super(message);
    }
}
