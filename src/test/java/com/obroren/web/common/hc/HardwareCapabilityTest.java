/*
 * Checks the hardware capability rules, using characteristics built by sw. It covers mapping a
 * user port to a slot and port and back, the slot range and position reported for a switch, ports
 * per blade, the FRU lists and the environment monitors. Every check goes through the object that
 * HardwareCapabilityImpl.getInstance returns. No test depends on state left by another test.
 */
package com.obroren.web.common.hc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The hardware capability rules: slot and port mapping both ways, FRUs, monitors. */
public class HardwareCapabilityTest {
    private final HardwareCapability hc = HardwareCapabilityImpl.getInstance();

    /**
     * Only the type, port count and position vary. The last two constructor arguments are always 0
     * and null, so every result below comes from those three values.
     */
    private static HardwareChar sw(SwType type, int maxPort, SwitchPos pos) {
        return new HardwareCharImpl(type, maxPort, pos, 0, null);
    }

    @Test
    public void userPortsMapToSlotAndPortAndBack() throws Exception {
        // Each row holds the characteristics, a user port, the expected slot and the expected
        // port. For example, port 85 on a 128-port ULYSSES with position NONE gives slot 8, port
        // 5, and port 31 on a 32-port TERMINATOR gives slot 0, port 31.
        Object[][] cases = { { sw(SwType.ULYSSES, 128, SwitchPos.NONE), 85, 8, 5 },
                { sw(SwType.ULYSSES, 64, SwitchPos.RIGHT), 16, 8, 0 },
                { sw(SwType.ULYSSES, 64, SwitchPos.LEFT), 63, 4, 15 }, { sw(SwType.TERMINATOR, 32, SwitchPos.NONE), 31, 0, 31 } };
        for (Object[] c : cases) {
            HardwareChar hw = (HardwareChar) c[0];
            SwitchLocation loc = hc.getSwitchLocationForUserPort(hw, (Integer) c[1]);
            assertEquals(c[2], loc.getSlot());
            assertEquals(c[3], loc.getPort());
            // The reverse mapping must give back the same user port, so each row checks both
            // directions.
            assertEquals(c[1], hc.getUserPortForSwitchLocation(hw, loc));
        }
        HardwareChar full = sw(SwType.ULYSSES, 128, SwitchPos.NONE);
        // A 128-port ULYSSES created with position NONE is reported as FULL, with slots 1 to 10.
        // Slot 5 in that range is still not valid.
        assertEquals(SwitchPos.FULL, hc.getPosition(full));
        assertEquals(1, hc.getStartingSlot(full));
        assertEquals(10, hc.getLastSlot(full));
        assertFalse(hc.isValidSlot(full, 5));
        try {
            // Ports run from 0 to 127, so 128 is the first port past the end.
            hc.getSwitchLocationForUserPort(full, 128);
            fail("user port 128");
        } catch (InvalidUserPortException e) {
            assertEquals("Invalid UserPort=128", e.getMessage());
        }
        try {
            // A 256-port count does not widen the range. Eight slots of 16 ports give 128 ports,
            // so port 200 is rejected.
            hc.getSwitchLocationForUserPort(sw(SwType.ULYSSES, 256, SwitchPos.NONE), 200);
            fail("user port 200 is past the eight slots of 16 ports");
        } catch (InvalidUserPortException e) {
            assertEquals("Invalid UserPort=200", e.getMessage());
        }
        try {
            hc.getUserPortForSwitchLocation(full, new SwitchLocation(5, 0));
            fail("slot 5");
        } catch (InvalidSlotException e) {
            assertEquals("Invalid Slot=5", e.getMessage());
        }
        try {
            // Slot 7 is valid, but port 16 is past the 16 ports, numbered 0 to 15, that a slot
            // holds here.
            hc.getUserPortForSwitchLocation(full, new SwitchLocation(7, 16));
            fail("port 16");
        } catch (InvalidPortException e) {
            assertEquals("Invalid Port=16", e.getMessage());
        }
        // For NEPTUNE the LEFT position passed in is reported as NONE, with a single slot numbered
        // 0. The port count per blade depends on the BladeId.
        HardwareChar big = sw(SwType.NEPTUNE, 448, SwitchPos.LEFT);
        assertEquals(SwitchPos.NONE, hc.getPosition(big));
        assertTrue(hc.isValidSlot(big, 0));
        assertEquals(1, hc.getNumSlots(big));
        assertEquals(48, hc.getPortsPerBlade(big, BladeId.POSITRON));
        assertEquals(16, hc.getPortsPerBlade(big, BladeId.PROTON));
        assertEquals(32, hc.getPortsPerBlade(sw(SwType.TERMINATOR, 32, SwitchPos.NONE), BladeId.POSITRON));
    }

    @Test
    public void frusAndMonitorsByType() {
        // The slot FRUs of a LEFT 64-port ULYSSES are named Slot#0 through Slot#5.
        assertArrayEquals(new Object[] { "Slot#0", "Slot#1", "Slot#2", "Slot#3", "Slot#4", "Slot#5" },
                hc.getFRUs(sw(SwType.ULYSSES, 64, SwitchPos.LEFT), FRUType.SLOT));
        assertEquals(10, hc.getFRUs(sw(SwType.METEOR, 128, SwitchPos.FULL), FRUType.SLOT).length);
        assertEquals(6, hc.getFRUs(sw(SwType.TERMINATOR, 32, SwitchPos.NONE), FRUType.FAN).length);
        // A type without FRUs of the asked kind gives an empty array, not null.
        assertEquals(0, hc.getFRUs(sw(SwType.TERMINATOR, 32, SwitchPos.NONE), FRUType.WWN).length);
        // BLAZER reports no FRUs at all, and getFRUs still answers with an empty array.
        assertFalse(hc.containsFRU(sw(SwType.BLAZER, 16, SwitchPos.NONE)));
        assertEquals(0, hc.getFRUs(sw(SwType.BLAZER, 16, SwitchPos.NONE), FRUType.POWERSUPPLY).length);

        HardwareChar mojo = sw(SwType.MOJO, 8, SwitchPos.NONE);
        assertTrue(hc.hasEnvMonitor(mojo, EnvType.TEMPERATURE));
        assertTrue(hc.hasEnvMonitor(mojo, EnvType.FAN));
        assertFalse(hc.hasEnvMonitor(mojo, EnvType.POWERSUPPLY));
        assertFalse(hc.hasEnvMonitor(sw(SwType.BLAZER, 16, SwitchPos.NONE), EnvType.FAN));
        // MOJO reports no monitor for UNKNOWN, even though it has temperature and fan monitors.
        assertFalse(hc.hasEnvMonitor(mojo, EnvType.UNKNOWN));
    }
}
