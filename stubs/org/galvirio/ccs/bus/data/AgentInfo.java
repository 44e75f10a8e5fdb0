/*
 * Stand-in for the control framework's agent description: only the agent type is used here.
 */
package org.galvirio.ccs.bus.data;

public class AgentInfo {

    public enum AgentType {
        WORKER
    }
}
