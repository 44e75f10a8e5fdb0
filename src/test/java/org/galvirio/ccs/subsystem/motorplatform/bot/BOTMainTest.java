/*
 * Tests of the bot subsystem run through Console against its simulated controller. Each test
 * starts a fresh subsystem from the bot description, sends console lines and matches the published
 * statuses.
 */
package org.galvirio.ccs.subsystem.motorplatform.bot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.galvirio.ccs.subsystem.motorplatform.Console;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BOTMainTest {

    private Console console;

    @BeforeEach
    void start() throws Exception {
        console = new Console("bot");
        // The first LampStatus shows start-up has finished before a test sends commands.
        console.await("LampStatus: ");
    }

    @AfterEach
    void stop() {
        console.close();
    }

    @Test
    void startRegistersTheOffsetAlertAndAdvertisesBotType() throws Exception {
        console.await("alert registered NO_LAMP_OFFSET");
        console.await("property motorplatform.type = BOT");
    }

    @Test
    void movesReachTheirTargetsAndStatusShowsThem() throws Exception {
        console.run("enable X");
        // Lower-case y is accepted here, as is x in the status line below.
        console.run("enable y");
        // Runs the move and waits until an AxisStatus shows X stopped at 10.0; the .* stays within
        // one line.
        console.expect("moveTo X 10", "axisName=X, enabled=true, moving=false, .*position=10.0\\}");
        console.expect("moveBy Y 5 10", "axisName=Y, enabled=true, moving=false, .*position=5.0\\}");
        // String.format's %n keeps the expected text in the platform's line separators.
        assertEquals(String.format("Controller motion enable: true%nController comm link: UP%nAxis X%n"
                + "Enabled true, Moving false, At Home false, At Low false, At High false%nPosition   10.0%n"),
                console.run("status x"));
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> console.run("status Q"));
        assertEquals("Invalid axis name Q. The legal set is {X, Y}.", ex.getMessage());
    }

    @Test
    void homeRunsToTheLowLimitAndMarksTheAxisHomed() throws Exception {
        console.run("enable X");
        console.expect("moveTo X 10", "axisName=X, .*moving=false, .*position=10.0\\}");
        // Homing from 10.0 ends at position 0.0 with atHome set and neither limit flag.
        console.expect("home X", "axisName=X, enabled=true, moving=false, atHome=true, atLowLimit=false, "
                + "atHighLimit=false, faults=\\[\\], position=0.0\\}");
    }

    @Test
    void disabledAxisDoesNotMove() throws Exception {
        console.run("enable X");
        console.expect("disable x", "axisName=X, enabled=false");
        // A relative move on a disabled axis leaves it at 0.0.
        console.expect("moveAxisRelative X 10 PT1S", "axisName=X, enabled=false, moving=false, .*position=0.0\\}");
    }

    @Test
    void movePastTheLimitFaultsUntilCleared() throws Exception {
        console.run("enable X");
        // From 0.0 a move of -5 runs into the low limit, which stays as a fault until cleared.
        console.expect("moveBy X -5", "axisName=X, .*atLowLimit=true, atHighLimit=false, faults=\\[Hard EOT low\\]");
        console.expect("clearAxisFaults X", "axisName=X, .*atLowLimit=false, atHighLimit=false, faults=\\[\\]");
    }

    @Test
    void stopAllStopsTheMoveShortAndDropsQueuedMoves() throws Exception {
        console.run("enableAllAxes");
        // Waits for X to be moving before stopping, so the stop lands mid-move while the Y move
        // waits behind it.
        console.expect("moveTo X 200", "axisName=X, enabled=true, moving=true");
        console.run("moveTo Y 10");
        String stopped = console.expect("stopAll", "axisName=X, enabled=true, moving=false, .*\\}");
        assertFalse(stopped.endsWith("position=200.0}"), stopped);
        Thread.sleep(500);
        // Half a second later Y is still at 0.0, so stopAll also dropped the queued move.
        assertTrue(console.run("status Y").toString().contains("Position    0.0"));
    }

    @Test
    void failedCommandShowsInControllerStatusAndLaterCommandsRun() throws Exception {
        // Here HOME X is refused by the controller; the failure shows as COMMAND_ERROR in
        // ControllerStatus, later commands still run, and clearFaults resets it to OK.
        console.expect("home X", "ControllerStatus: \\{commLinkStatus=UP, motionEnabled=true, "
                + "faultStatus=COMMAND_ERROR: .*Invalid command HOME X\\}");
        console.expect("enable X", "axisName=X, enabled=true");
        console.expect("clearFaults", "ControllerStatus: \\{commLinkStatus=UP, motionEnabled=true, faultStatus=OK\\}");
    }

    @Test
    void linesShowInIOStatus() throws Exception {
        // Sets a simulated input through the driver, so the IOStatus below shows an input on as
        // well as output 1.
        console.driver("bot/controller").setInput("Y", 0, 1, true);
        console.expect("changeOutputLine 1 true", "IOStatus: \\{digitalInputs=2, digitalOutputs=2, analogInputs=\\[\\]\\}");
        // The bot has two outputs, so index 2 throws at once.
        assertThrows(IndexOutOfBoundsException.class, () -> console.run("changeOutputLine 2 true"));
    }

    @Test
    void captureSamplesEachMoveUntilCleared() throws Exception {
        console.run("enable X");
        // Captures PFBKPROG(X) every 0.1 s during each move.
        console.run("setupCapture PFBKPROG(X) PT0.1S");
        String samples = console.expect("moveTo X 10", "PFBKPROG\\(X\\): \\[.*\\]");
        // At least four comma-separated parts means the move gave several samples.
        assertTrue(samples.split(",").length >= 4, samples);
        console.run("clearCapture");
        console.expect("moveTo X 20", "axisName=X, .*moving=false, .*position=20.0\\}");
        // Nothing printed since the last move's run mentions the capture variable.
        assertFalse(console.printed().contains("PFBKPROG"));
    }

    @Test
    void sendCommandsPublishConfigurationAndStatuses() throws Exception {
        console.expect("sendConfiguration", "PlatformConfig: \\{axisNames=\\[X, Y\\], "
                + "captureVariables=\\[PFBKPROG\\(X\\), PFBKPROG\\(Y\\)\\], digitalInputNames=\\[Interlock, Door closed\\], "
                + "digitalOutputNames=\\[Lamp power, Shutter\\], analogInputNames=\\[\\], controllerName=Ensemble, "
                + "axisUnits=\\[mm, mm\\]\\}");
        console.expect("sendControllerStatus", "ControllerStatus: \\{commLinkStatus=UP, motionEnabled=true, faultStatus=OK\\}");
        console.expect("sendAxisStatus Y", "AxisStatus: \\{axisName=Y, ");
    }

    @Test
    void lampMovesOnlyOnceItsOffsetIsSet() throws Exception {
        // Before setLampOffset the position is refused with a nack and NO_LAMP_OFFSET is raised at
        // WARNING; setting the offset returns it to NOMINAL.
        console.expect("setLampPosition 1 2", "nack: Haven't received lamp offset");
        console.await("alert NO_LAMP_OFFSET WARNING");
        console.run("enableAllAxes");
        console.expect("setLampOffset 10 20", "alert NO_LAMP_OFFSET NOMINAL");
        console.expect("setLampPosition 1 2", "ack");
        console.await("LampStatus: \\{xcam=1.0, ycam=2.0, xbot=11.0, ybot=12.0, moving=false, fault=false\\}");
        // lampStatus returns text ending in these lines; endsWith skips whatever comes before.
        assertTrue(console.run("lampStatus").toString().endsWith(
                "xcam: 1.0\nycam: 2.0\nxbot: 11.0\nybot: 12.0\nisMoving: false\nhasFault: false\n"));
        // Map.equals ignores order, so the four parameters may come back in any order.
        assertEquals(Map.of("cameraOriginX", 20.0, "cameraOriginY", 30.0, "lampOffsetX", 10.0, "lampOffsetY", 20.0),
                console.run("getLampParameters"));
    }

    @Test
    void lampPositionIsRefusedWhileTheStageMoves() throws Exception {
        console.run("setLampOffset 10 20");
        console.run("enable X");
        // Waits until LampStatus shows the stage moving, so the refusal is checked while the move
        // runs.
        console.expect("moveTo X 200", "LampStatus: \\{.*moving=true");
        console.expect("setLampPosition 1 2", "nack: Motion already in progress");
    }
}
