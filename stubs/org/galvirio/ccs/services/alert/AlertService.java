/*
 * Stand-in for the control framework's alert service: prints each registration and each raised
 * alert state.
 */
package org.galvirio.ccs.services.alert;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.states.AlertState;

/**
 * Remembers registered alert ids; raising an unregistered one throws, and each call prints a line.
 */
public class AlertService {

    private final Set<String> registered = ConcurrentHashMap.newKeySet();

    public void registerAlert(Alert alert) {
        registered.add(alert.getAlertId());
        System.out.println("alert registered " + alert.getAlertId() + ": " + alert.getDescription());
    }

    public void raiseAlert(Alert alert, AlertState state, String cause) {
        if (!registered.contains(alert.getAlertId())) {
            throw new IllegalStateException("Alert " + alert.getAlertId() + " is not registered.");
        }
        System.out.println("alert " + alert.getAlertId() + " " + state + " " + cause);
    }
}
