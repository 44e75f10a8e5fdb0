/*
 * The bus methods take command objects. The lowercase methods are shell forms without arguments,
 * and lcvalue returns the reading as a number.
 */
package org.galvirio.ccs.subsystem.motorplatform.bus.gantry;

import org.galvirio.ccs.subsystem.motorplatform.bus.DisableAllAxes;

/**
 * The commands that only the gantry serves, as bus objects and at the shell.
 */
public interface GantryCommandListener {

    void disableAllAxes(DisableAllAxes cmd);

    void ignoreLoadCell(IgnoreLoadCell cmd);

    void ignorelc();

    double lcvalue();

    void weighRaft(WeighRaft cmd);

    void weighraft();

    void stopAxis(StopAxis cmd);

    void setOrientation(SetOrientation cmd);

}
