/*
 * Stand-in for the control framework's status-bus datum: a key and the object it carries.
 */
package org.galvirio.ccs.bus.data;

public class KeyValueData {

    private final String key;
    private final Object value;

    public KeyValueData(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
