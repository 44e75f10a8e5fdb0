/*
 * Simulated digital input line whose state is always true; the controller sorts lines by order and
 * packs their states into the input bit mask.
 */
package org.galvirio.ccs.subsystem.motorplatform.main;

public class DummyDigitalInput {

    private String lineName;
    private int order;
    private final boolean state;

    public DummyDigitalInput() {
        state = true;
    }

    public String getName() {
        return lineName;
    }

    public boolean getState() {
        return state;
    }

    public int getOrder() {
        return order;
    }

}
