/*
 * Stand-in for the control framework's lifecycle: the launcher calls init, postInit and postStart
 * on every component in turn, and shutdown when it stops.
 */
package org.galvirio.ccs.framework;

public interface HasLifecycle {

    default void init() {
    }

    default void postInit() {
    }

    default void postStart() {
    }

    default void shutdown() {
    }
}
