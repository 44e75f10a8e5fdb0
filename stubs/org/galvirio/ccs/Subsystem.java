/*
 * Stand-in for the control framework's Subsystem: the root of a component tree. What it publishes
 * on the status bus, its acks and its nacks are printed on standard output, one a line.
 */
package org.galvirio.ccs;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.StringJoiner;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.services.AgentPropertiesService;
import org.galvirio.ccs.services.alert.AlertService;

public class Subsystem {

    /**
     * The agent services; the launcher also offers them to TREE lookups.
     */
    final List<Object> services = List.of(new AgentPropertiesService(), new AlertService());

    public Subsystem(String name, AgentInfo.AgentType type) {
    }

    public <T> T getAgentService(Class<T> type) {
        return services.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    public void publishSubsystemDataOnStatusBus(KeyValueData data) {
        System.out.println(data.getKey() + ": " + format(data.getValue()));
    }

    public void sendAck(Object reply) {
        System.out.println("ack");
    }

    public void sendNack(String reason) {
        System.out.println("nack: " + reason);
    }

    /**
     * Shows a bus object as its fields and their values; Java's own types show as themselves.
     */
    private static String format(Object value) {
        if (value == null || value.getClass().getName().startsWith("java.")) {
            return String.valueOf(value);
        }
        StringJoiner fields = new StringJoiner(", ", "{", "}");
        for (Field field : value.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    field.setAccessible(true);
                    fields.add(field.getName() + "=" + format(field.get(value)));
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
        return fields.toString();
    }
}
