/*
 * Tests the dummy subsystem through Console: its configuration and statuses, simulated moves,
 * limits and homing, and the commands it does not support.
 */
package org.galvirio.ccs.subsystem.motorplatform.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.galvirio.ccs.subsystem.motorplatform.Console;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DummyPlatformTest {

    private Console console;

    @BeforeEach
    void start() throws Exception {
        console = new Console("dummy");
    }

    @AfterEach
    void stop() {
        console.close();
    }

    @Test
    void startAdvertisesBotType() throws Exception {
        console.await("property motorplatform.type = BOT");
    }

    @Test
    void sendConfigurationPublishesConfigurationThenEveryStatus() throws Exception {
        console.expect("sendConfiguration", "PlatformConfig: \\{axisNames=\\[X, Y\\], captureVariables=\\[\\], "
                + "digitalInputNames=\\[Door closed, Power on\\], digitalOutputNames=\\[Lamp, Fan\\], "
                + "analogInputNames=\\[Temperature\\], controllerName=DUMMY, axisUnits=\\[mm, mm\\]\\}");
        // sendConfiguration is followed by IOStatus, ControllerStatus and every AxisStatus; Y
        // starts disabled with a Disabled fault.
        console.await("IOStatus: \\{digitalInputs=3, digitalOutputs=0, analogInputs=\\[1.234\\]\\}");
        console.await("ControllerStatus: \\{commLinkStatus=UP, motionEnabled=true, faultStatus=OK\\}");
        console.await("AxisStatus: \\{axisName=Y, enabled=false, .*faults=\\[Disabled\\], position=0.0\\}");
    }

    @Test
    void disabledAxisKeepsItsPositionAndEnabledAxisMoves() throws Exception {
        // While Y is disabled the relative move leaves it at 0.0; once enabled the same move
        // reaches 2.0 and the absolute move 5.0.
        console.expect("moveAxisRelative Y 2 PT1S", "axisName=Y, enabled=false, .*position=0.0");
        console.expect("changeAxisEnable Y true", "axisName=Y, enabled=true, .*faults=\\[\\]");
        console.expect("moveAxisRelative Y 2 PT1S", "axisName=Y, enabled=true, .*position=2.0");
        console.expect("moveAxisAbsolute Y 5 10", "axisName=Y, enabled=true, .*position=5.0");
    }

    @Test
    void movePastLimitRestsOnItAndClearingKeepsThatFault() throws Exception {
        console.run("enableAllAxes");
        console.await("axisName=X, enabled=true");
        console.await("axisName=Y, enabled=true");
        // A target of 500 stops at 100.001, just past the high limit, with that fault raised.
        console.expect("moveAxisAbsolute X 500 10",
                "axisName=X, .*atHighLimit=true, faults=\\[At high limit\\], position=100.001");
        // Clearing leaves At high limit while X rests there, and clearAllFaults keeps Y's Disabled
        // fault while Y is off.
        console.expect("clearAxisFaults X", "axisName=X, .*faults=\\[At high limit\\]");
        console.run("changeAxisEnable Y false");
        console.expect("clearAllFaults", "axisName=Y, .*faults=\\[Disabled\\]");
        console.await("axisName=X, .*faults=\\[At high limit\\]");
    }

    @Test
    void homeLandsJustInsideTheLowLimit() throws Exception {
        console.run("changeAxisEnable X true");
        console.expect("homeAxis X", "axisName=X, enabled=true, moving=false, atHome=true, atLowLimit=false, "
                + "atHighLimit=false, faults=\\[\\], position=-99.999");
        console.expect("moveAxisRelative X 1 PT1S", "axisName=X, .*atHome=false");
    }

    @Test
    void outputLineSetsItsBitAndBadIndexFails() throws Exception {
        // Output 1 on gives digitalOutputs=2 beside the three inputs; with two outputs, index 2
        // throws.
        console.expect("changeOutputLine 1 true", "IOStatus: \\{digitalInputs=3, digitalOutputs=2,");
        assertThrows(IndexOutOfBoundsException.class, () -> console.run("changeOutputLine 2 true"));
    }

    @Test
    void statusCommandsPublishAndUnknownAxisFails() throws Exception {
        console.expect("sendAxisStatus Y", "AxisStatus: \\{axisName=Y,");
        console.expect("sendControllerStatus", "ControllerStatus: \\{commLinkStatus=UP");
        // An unknown axis here ends in NullPointerException, not the IllegalArgumentException the
        // bot and gantry status commands give.
        assertThrows(NullPointerException.class, () -> console.run("sendAxisStatus Q"));
    }

    @Test
    void captureIsUnsupportedAndStopDoesNothing() throws Exception {
        // Capture commands throw UnsupportedOperationException, and stopAllMotion returns null.
        assertThrows(UnsupportedOperationException.class, () -> console.run("setupCapture PFBKPROG(X) PT1S"));
        assertThrows(UnsupportedOperationException.class, () -> console.run("clearCapture"));
        assertEquals(null, console.run("stopAllMotion"));
    }
}
