/*
 * Carries a zero-based output index and a state. Ensemble uses the index both in its sorted
 * outputs and in its remembered states, and an index past the last line is refused with an
 * exception.
 */
package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * Command: set an output line, counted in configuration order.
 */
public class ChangeOutputLine implements Serializable {

    private final int lineIndex;
    private final boolean newState;

    public ChangeOutputLine(final int lineIndex, final boolean newState) {
        this.lineIndex = lineIndex;
        this.newState = newState;
    }

    public int getLineIndex() {
        return lineIndex;
    }

    public boolean getNewState() {
        return newState;
    }

}
