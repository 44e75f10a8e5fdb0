/*
 * In-memory output line: a name and an order to sort by, plus an on/off state that setState only
 * stores.
 */
package org.galvirio.ccs.subsystem.motorplatform.main;

public class DummyDigitalOutput {

    private String lineName;
    private int order;
    private boolean state;

    public String getName() {
        return lineName;
    }

    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public int getOrder() {
        return order;
    }

}
