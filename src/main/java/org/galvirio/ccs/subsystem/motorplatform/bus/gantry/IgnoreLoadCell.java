/*
 * Carries one flag. When it is true, the next Z move ignores the load cell.
 */
package org.galvirio.ccs.subsystem.motorplatform.bus.gantry;

import java.io.Serializable;

/**
 * Command: whether the next Z move ignores the load cell.
 */
public class IgnoreLoadCell implements Serializable {

    private final boolean ignore;

    public IgnoreLoadCell(final boolean ignore) {
        this.ignore = ignore;
    }

    public boolean isIgnore() {
        return ignore;
    }

}
