/*
 * Stand-in for the control framework's alert severities.
 */
package org.galvirio.ccs.bus.states;

public enum AlertState {
    NOMINAL, WARNING
}
