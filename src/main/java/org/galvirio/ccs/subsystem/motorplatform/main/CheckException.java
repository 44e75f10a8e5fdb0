/*
 * Unchecked exception for a failed hardware check; its message joins them as "code: message".
 */
package org.galvirio.ccs.subsystem.motorplatform.main;

/**
 * A check of the hardware state that failed, with a short code naming the check.
 */
public class CheckException extends RuntimeException {

    public CheckException(String code, String message) {
        super(code + ": " + message);
    }

}
