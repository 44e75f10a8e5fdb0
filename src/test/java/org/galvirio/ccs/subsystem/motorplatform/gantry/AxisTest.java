/*
 * Unit tests of Axis's speed cap and move timeouts on one axis with top speed 3.0 and travel
 * 100.0, set straight into its fields.
 */
package org.galvirio.ccs.subsystem.motorplatform.gantry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;

import org.galvirio.ccs.drivers.aerotech.AerotechPro165;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisAbsolute;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisRelative;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AxisTest {

    private final Axis axis = new Axis();

    @BeforeEach
    void configure() {
        axis.axisName = "X";
        axis.maxSpeed = 3.0;
        axis.maxTravel = 100.0;
    }

    @Test
    void relativeMoveSpeedIsCappedAndTheTimeoutFollowsTheCappedSpeed() throws Exception {
        AerotechPro165 aero = new AerotechPro165();
        aero.open("localhost", 8000);
        MoveAxisRelative cmd = new MoveAxisRelative("X", 10.0, Duration.ofMillis(2200));
        // 10.0 in 2.2 s asks for about 4.55 per second, above the 3.0 cap, so 3.0 lands in
        // DGLOBAL(2) and the timeout grows past 2.2 s.
        axis.moveRelative(aero, cmd);
        assertEquals(3.0, aero.readDoubleAP("DGLOBAL(2)"));
        assertEquals(Duration.ofMillis(3533), axis.getRelativeMoveTimeout(cmd));
        axis.maxSpeed = 100.0;
        // With a cap of 100 nothing is capped and the timeout is the requested 2200 ms.
        assertEquals(Duration.ofMillis(2200), axis.getRelativeMoveTimeout(cmd));
    }

    @Test
    void absoluteTimeoutCoversTheFartherRailEnd() {
        axis.maxSpeed = 50.0;
        assertEquals(Duration.ofMillis(9000), axis.getAbsoluteMoveTimeout(new MoveAxisAbsolute("X", 30.0, 10.0)));
        assertEquals(Duration.ofMillis(10000), axis.getAbsoluteMoveTimeout(new MoveAxisAbsolute("X", 80.0, 10.0)));
    }

    @Test
    void homingTimeoutIsTheFullTravelAtTopSpeed() {
        // 100.0 of travel at 3.0 per second is 33.333 s, kept as 33333 ms.
        assertEquals(Duration.ofMillis(33333), axis.getHomingTimeout());
    }
}
