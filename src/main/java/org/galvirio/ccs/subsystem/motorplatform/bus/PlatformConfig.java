/*
 * Built once by BaseEnsemble.configure and published as is. Only the axis names can be read back
 * from it.
 */
package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;
import java.util.List;

/**
 * The make-up of the platform: axes by index, capture variables, I/O lines and the controller.
 */
public class PlatformConfig implements Serializable {

    /**
     * In index order. captureVariables and axisUnits hold one entry per axis in the same order,
     * for example PFBKPROG(X) and the units of X at index 0.
     */
    private final List<String> axisNames;
    private final List<String> captureVariables;
    private final List<String> digitalInputNames;
    private final List<String> digitalOutputNames;
    /**
     * Empty for the BOT. All lists are stored as given, not copied.
     */
    private final List<String> analogInputNames;
    /**
     * Always Ensemble, as configure builds it.
     */
    private final String controllerName;
    private final List<String> axisUnits;

    public PlatformConfig(final List<String> axisNames, final List<String> captureVariables, final List<String> digitalInputNames, final List<String> digitalOutputNames, final List<String> analogInputNames, final String controllerName, final List<String> axisUnits) {
        this.axisNames = axisNames;
        this.captureVariables = captureVariables;
        this.digitalInputNames = digitalInputNames;
        this.digitalOutputNames = digitalOutputNames;
        this.analogInputNames = analogInputNames;
        this.controllerName = controllerName;
        this.axisUnits = axisUnits;
    }

    public List<String> getAxisNames() {
        return axisNames;
    }

}
