/*
 * Stand-in for the control framework's agent properties service: prints each property an agent
 * advertises.
 */
package org.galvirio.ccs.services;

public class AgentPropertiesService {

    public void setAgentProperty(String name, String value) {
        System.out.println("property " + name + " = " + value);
    }
}
