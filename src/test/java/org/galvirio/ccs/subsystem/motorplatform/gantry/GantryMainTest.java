/*
 * Runs the gantry subsystem through Console against its simulated controller and checks the
 * controller's globals and programs directly through the driver. Each test starts fresh from the
 * gantry description and waits for the first LoadCellStatus, so start-up, ReadIO and the table
 * upload are done before it acts.
 */
package org.galvirio.ccs.subsystem.motorplatform.gantry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.util.Collections;

import org.galvirio.ccs.drivers.aerotech.AerotechPro165;
import org.galvirio.ccs.subsystem.motorplatform.Console;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GantryMainTest {

    private Console console;
    private AerotechPro165 aero;

    @BeforeEach
    void start() throws Exception {
        console = new Console("gantry");
        // Kept for direct reads of the controller's globals and programs; the lost-link test
        // closes it.
        aero = console.driver("gantry/controller");
        console.await("LoadCellStatus: ");
    }

    @AfterEach
    void stop() {
        console.close();
    }

    private double dglobal(int index) throws Exception {
        return aero.readDoubleAP("DGLOBAL(" + index + ")");
    }

    @Test
    void startAdvertisesGantryTypeAndSetsUpReadIOAndTheTables() throws Exception {
        console.await("property motorplatform.type = GANTRY");
        assertEquals("ReadIO.bcx", aero.getProgram(2));
        assertEquals(0.1, dglobal(ReadIO.POLLING_INTERVAL_INDEX));
        // One input, one output and one analog line, so ReadIO gets three descriptors.
        assertEquals(3.0, dglobal(ReadIO.DESCRIPTOR_COUNT_INDEX));
        // The door input of X, the air brake output of Z, then the load cell on channel 0 of Z.
        assertEquals(0.0, dglobal(12));
        assertEquals(2101.0, dglobal(13));
        assertEquals(2200.0, dglobal(14));
        assertEquals(150.0, dglobal(CellMove.DOWNWARD_INTERVAL_INDEX + 2));
        // Thresholds go up in volts: 20 N at 100 N/V above 0.5 V.
        assertEquals(0.7, dglobal(CellMove.DOWNWARD_THRESHOLD_INDEX));
        assertEquals(150.0, dglobal(CellMove.UPWARD_INTERVAL_INDEX + 1));
        assertEquals(0.8, dglobal(CellMove.UPWARD_THRESHOLD_INDEX + 1));
    }

    @Test
    void aFullTableKeepsItsSentinelApartFromTheNextTable() throws Exception {
        LoadCellAxis z = console.component("gantry/controller/Z");
        Field table = LoadCellAxis.class.getDeclaredField("downwardIntervalTable");
        table.setAccessible(true);
        // Replaces the downward interval table by reflection with TABLE_SIZE entries of 5.0,
        // filling it to the last slot.
        table.set(z, Collections.nCopies(CellMove.TABLE_SIZE, 5.0));
        z.uploadTables(aero);
        assertEquals(5.0, dglobal(CellMove.DOWNWARD_INTERVAL_INDEX + CellMove.TABLE_SIZE - 1));
        // The sentinel still follows at TABLE_SIZE past the start, and the threshold table keeps
        // 0.7, so a full table overwrote nothing next to it.
        assertEquals(CellMove.SENTINEL, dglobal(CellMove.DOWNWARD_INTERVAL_INDEX + CellMove.TABLE_SIZE));
        assertEquals(0.7, dglobal(CellMove.DOWNWARD_THRESHOLD_INDEX));
    }

    @Test
    void airBrakeFollowsTheZEnableAndLinesShowInIOStatus() throws Exception {
        // Enabling Z sets the air brake, the only digital output, so digitalOutputs reads 1;
        // disabling clears it.
        console.expect("enable Z", "IOStatus: \\{digitalInputs=0, digitalOutputs=1, analogInputs=\\[-50.0\\]\\}");
        console.expect("disable Z", "IOStatus: \\{digitalInputs=0, digitalOutputs=0, ");
        aero.setInput("X", 0, 0, true);
        console.expect("changeOutputLine 0 true", "IOStatus: \\{digitalInputs=1, digitalOutputs=1, ");
    }

    @Test
    void ignorelcMovesZOnceWithoutTheLoadCell() throws Exception {
        console.run("enable Z");
        console.expect("moveTo Z 10", "axisName=Z, .*moving=false, .*position=10.0\\}");
        // Z moves normally run CellMove in program slot 1; after ignorelc exactly one move runs
        // Move, then CellMove returns.
        assertEquals("CellMove.bcx", aero.getProgram(1));
        console.run("ignorelc");
        console.expect("moveBy Z -5 20", "axisName=Z, .*moving=false, .*position=5.0\\}");
        assertEquals("Move.bcx", aero.getProgram(1));
        console.expect("moveTo Z 2", "axisName=Z, .*moving=false, .*position=2.0\\}");
        assertEquals("CellMove.bcx", aero.getProgram(1));
    }

    @Test
    void loadCellReadsInEngineeringUnitsAndWeighRaftStoresItsVolts() throws Exception {
        assertEquals(-50.0, console.run("lcvalue"));
        // Channel 0 of Z at 1.5 V reads as 100.0 in engineering units.
        aero.setAnalogInput("Z", 0, 1.5);
        console.await("LoadCellStatus: \\{lcReading=100.0\\}");
        assertEquals(100.0, console.run("lcvalue"));
        console.run("weighraft");
        // Waits on output from a later command before reading the global that the queued weighraft
        // writes.
        console.expect("sendAxisStatus Z", "axisName=Z");
        // The volts are stored, not the 100.0 the load cell reads.
        assertEquals(1.5, dglobal(CellMove.RAFT_OFFSET_INDEX));
    }

    @Test
    void stopAxisStopsThatAxisAloneAndQueuedMovesStillRun() throws Exception {
        console.run("enableAllAxes");
        console.expect("moveTo Y 200", "axisName=Y, enabled=true, moving=true");
        console.run("moveTo X 10");
        String stopped = console.expect("stopAxis Y", "axisName=Y, enabled=true, moving=false, .*\\}");
        assertFalse(stopped.endsWith("position=200.0}"), stopped);
        // The X move queued behind Y still runs to 10.0, unlike stopAll in the bot tests, which
        // drops queued moves.
        console.await("axisName=X, enabled=true, moving=false, .*position=10.0\\}");
    }

    @Test
    void disableAllAxesDisablesEachAxis() throws Exception {
        console.run("enableAllAxes");
        console.await("axisName=Z, enabled=true");
        console.expect("disableAllAxes", "axisName=X, enabled=false");
        console.await("axisName=Y, enabled=false");
        console.await("axisName=Z, enabled=false");
    }

    @Test
    void setOrientationIsPublished() throws Exception {
        console.expect("setOrientation 90", "Orientation: 90.0");
    }

    @Test
    void statusNamesTheLegalAxesForAnInvalidOne() throws Exception {
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> console.run("status Q"));
        assertEquals("Invalid axis name Q. The legal set is {X, Y, Z}.", ex.getMessage());
    }

    @Test
    void lostLinkShowsDownInTheControllerStatus() throws Exception {
        // Closing the driver drops the link, which the next controller status shows as DOWN with a
        // communication error.
        aero.close();
        console.await("ControllerStatus: \\{commLinkStatus=DOWN, motionEnabled=true, "
                + "faultStatus=COMMUNICATION_ERROR: .*Device not connected\\}");
    }
}
