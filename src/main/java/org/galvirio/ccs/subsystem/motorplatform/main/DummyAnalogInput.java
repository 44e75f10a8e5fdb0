/*
 * Simulated analog input that always reads 1.234; the controller sorts these inputs by order and
 * lists their descriptions.
 */
package org.galvirio.ccs.subsystem.motorplatform.main;

public class DummyAnalogInput {

    private String description;
    private int order;

    public String getDescription() {
        return description;
    }

    public Double getValue() {
        return 1.234;
    }

    public int getOrder() {
        return order;
    }

}
