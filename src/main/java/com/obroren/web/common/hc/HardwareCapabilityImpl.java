package com.obroren.web.common.hc;

/**
 * This is an implementation of the HardwareCapability interface. It should be
 * used by many Web classes for doing various hardware capability related calculations (for ex,
 * number of slots, ports per blade etc).
 * 
 *
 */

public class HardwareCapabilityImpl implements HardwareCapability {

    // Constants

    public final static int PORTS_PER_BLADE = 16;

    public final static int PORTS_PER_ELECTRON_BLADE = 32;

    public final static int PORTS_PER_MARATHON_BLADE = 18;

    public final static int PORTS_PER_POSITRON_BLADE = 48;

    public final static int PORTS_PER_XENON_BLADE = 6;

    /**
     * The Scimitar, Triton, Despina and Larissa counts are aliases, so changing PORTS_PER_BLADE,
     * PORTS_PER_POSITRON_BLADE or PORTS_PER_ELECTRON_BLADE changes them too.
     */
    public final static int PORTS_PER_SCIMITAR_BLADE = PORTS_PER_BLADE;

    public final static int PORTS_PER_PROTEUS_BLADE = 2;

    public final static int PORTS_PER_TRITON_BLADE = PORTS_PER_POSITRON_BLADE;

    public final static int PORTS_PER_DESPINA_BLADE = PORTS_PER_BLADE;

    public final static int PORTS_PER_LARISSA_BLADE = PORTS_PER_ELECTRON_BLADE;

    public final static int PORTS_PER_STRIKER_BLADE = 24;

    public final static int PORTS_PER_EUROPA_BLADE = 24;

    /**
     * The class has no instance fields, so this one shared instance can serve every caller.
     */
    public final static HardwareCapability INSTANCE = new HardwareCapabilityImpl();

    public static HardwareCapability getInstance() {
        return HardwareCapabilityImpl.INSTANCE;
    }

    /**
     * Returns the default maximum port count for the given switch type, or -1
     * if the type is not known.
     */
    public static int getDefaultMaxPort(SwType type) {
        // Each type maps to exactly one count, and a type not listed gives -1, so callers must
        // check for -1 before using the result as a size.
        if (type == SwType.SATURN) {
            return 256;
        }
        if (type == SwType.NEPTUNE) {
            return 448;
        }

        if (type == SwType.METEOR) {
            return 128;
        }

        if (type == SwType.ULYSSES) {
            return 64;
        }

        if (type == SwType.TERMINATOR || type == SwType.PULSAR || type == SwType.PULSAR2) {
            return 32;
        }

        if (type == SwType.BRADLEY || type == SwType.SUPERHAWK) {
            return 24;
        }

        if (type == SwType.CYLON || type == SwType.CENTURION || type == SwType.BLAZER || type == SwType.DAZZLER
                || type == SwType.HAMPTON || type == SwType.GLACIER2) {
            return 16;
        }

        if (type == SwType.BLAZER2) {
            return 20;
        }

        if (type == SwType.GLACIER || type == SwType.DRAGON) {
            return 14;
        }

        if (type == SwType.SPRINT) {
            return 32;
        }

        if (type == SwType.SABRE) {
            return 32;
        }

        if (type == SwType.ICECUBE) {
            return 12;
        }

        if (type == SwType.MOJO || type == SwType.BLADERUNNER || type == SwType.DAZZLERJR) {
            return 8;
        }

        return -1;
    }

    // Default info about FRUs

    /**
     * Returns whether FRUs exist by default
     */
    public static boolean containsFRUByDefault(SwType type) {
        // Only these three types report FRUs, and every other type falls through to false.
        if (type == SwType.METEOR || type == SwType.ULYSSES || type == SwType.TERMINATOR) {
            return true;
        }
        return false;
    }

    /**
     * Returns number of FRUs by default.
     */
    public static int getFRUsByDefault(SwType type, FRUType vendorType) {

        // This guard forces every count below to 0 for other types, so a new type given a count
        // here must also be added to containsFRUByDefault.
        if (!containsFRUByDefault(type)) {
            return 0;
        }

        if (vendorType == FRUType.SLOT) {
            if (type == SwType.METEOR) {
                return 10;
            } else if (type == SwType.ULYSSES) {
                return 6;
            } else {
                return 0;
            }
        } else if (vendorType == FRUType.WWN) {
            if (type == SwType.METEOR || type == SwType.ULYSSES) {
                return 2;
            } else {
                return 0;
            }
        } else if (vendorType == FRUType.POWERSUPPLY) {
            if (type == SwType.METEOR || type == SwType.ULYSSES) {
                return 4;
            } else if (type == SwType.TERMINATOR) {
                return 2;
            } else {
                return 0;
            }
        } else if (vendorType == FRUType.FAN) {
            if (type == SwType.METEOR || type == SwType.ULYSSES) {
                return 3;
            } else if (type == SwType.TERMINATOR) {
                return 6;
            } else {
                return 0;
            }
        } else {
            return 0;
        }

    }

    /**
     * Returns whether it has given type of environment monitor by default
     * parameters : switch type and environment type.
     */
    public static boolean hasEnvMonitorByDefault(SwType type, EnvType envType) {
        // each switch has a temperature monitor
        if (envType == EnvType.TEMPERATURE) {
            // Temperature is reported for every type, even one not listed anywhere.
            return true;
        }

        if (envType == EnvType.FAN) {
            // This list matches the power supply list except MOJO, so MOJO has a fan monitor but
            // no power supply monitor.
            return (type != SwType.BLAZER && type != SwType.BLAZER2 && type != SwType.GLACIER && type != SwType.ICECUBE
                    && type != SwType.DRAGON && type != SwType.GLACIER2 && type != SwType.BRADLEY
                    && type != SwType.BLADERUNNER && type != SwType.LITTLE_BEAR && type != SwType.SUPERHAWK
                    && type != SwType.BLAZER3 && type != SwType.BULOVA && type != SwType.SUPERHAWK2
                    && type != SwType.NEPTUNE2 && type != SwType.FALCON2 && type != SwType.KESTREL2);

        }

        if (envType == EnvType.POWERSUPPLY) {
            return (type != SwType.BLAZER && type != SwType.BLAZER2 && type != SwType.GLACIER && type != SwType.ICECUBE
                    && type != SwType.DRAGON && type != SwType.GLACIER2 && type != SwType.BRADLEY
                    && type != SwType.BLADERUNNER && type != SwType.MOJO && type != SwType.SUPERHAWK
                    && type != SwType.LITTLE_BEAR && type != SwType.BLAZER3 && type != SwType.BULOVA
                    && type != SwType.SUPERHAWK2 && type != SwType.NEPTUNE2 && type != SwType.FALCON2
                    && type != SwType.KESTREL2);
        }

        // Any other environment type is never monitored by default.
        return false;
    }

    /**
     * Returns true if given switch type is a chassis based switch. Chassis
     * based switches include Ulysses, Meteor, Saturn, Neptune and Pluto.
     */
    @Override
    public boolean isChassisBased(HardwareChar hwchar) {
        SwType type = hwchar.getSwType();
        // A null hwchar throws NullPointerException from getSwType above.
        return type == SwType.ULYSSES || type == SwType.METEOR || type == SwType.SATURN || type == SwType.NEPTUNE
                || type == SwType.PLUTO;
    }

    /**
     * Returns ports per blade for a chassis based switch.
     */
    @Override
    public int getPortsPerBlade(HardwareChar hwchar) {

        // Chassis switches always count 16 ports per blade here, whatever blade is fitted, and
        // other switches treat all their ports as one blade.
        if (isChassisBased(hwchar)) {
            return PORTS_PER_BLADE;
        } else {
            return hwchar.getMaxPort();
        }
    }

    @Override
    public int getPortsPerBlade(HardwareChar hwchar, int blade_id) {
        if (isChassisBased(hwchar)) {
            // Blade ids not listed fall back to 16 ports.
            switch (blade_id) {
            case BladeId.ELECTRON:
                return PORTS_PER_ELECTRON_BLADE;
            case BladeId.MARATHON:
                return PORTS_PER_MARATHON_BLADE;
            case BladeId.SCIMITAR:
                return PORTS_PER_SCIMITAR_BLADE;
            case BladeId.POSITRON:
                return PORTS_PER_POSITRON_BLADE;
            case BladeId.DESPINA:
                return PORTS_PER_DESPINA_BLADE;
            case BladeId.XENON:
                return PORTS_PER_XENON_BLADE;
            case BladeId.TRITON:
                return PORTS_PER_TRITON_BLADE;
            case BladeId.PROTEUS:
                return PORTS_PER_PROTEUS_BLADE;
            case BladeId.LARISSA:
                return PORTS_PER_LARISSA_BLADE;
            case BladeId.EUROPA:
                return PORTS_PER_EUROPA_BLADE;
            case BladeId.STRIKER:
                return PORTS_PER_STRIKER_BLADE;
            default:
                // fall back
                return PORTS_PER_BLADE;
            }
        } else {
            return hwchar.getMaxPort();
        }
    }

    /**
     * Returns the position for a "masked" chassis-based switch. For an Ulysses, it can
     * LEFT, RIGHT or FULL.
     * 
     * TODO: it only works for Ulysses
     */
    @Override
    public SwitchPos getPosition(HardwareChar hwchar) {
        if (isChassisBased(hwchar)) {
            int maxPort = hwchar.getMaxPort();
            // The position comes from maxPort: 128 or 256 give FULL, 64 uses the stored position,
            // and any other count, such as 448, gives NONE.
            if (maxPort == 128 || maxPort == 256)
                return SwitchPos.FULL;
            else if (maxPort == 64)
                return hwchar.getPosition();
            else
                return SwitchPos.NONE;
        } else {
            return SwitchPos.NONE;
        }
    }

    // Slots, ports

    // 1 2 3 4
    // 7 8 9 10
    // 0 1 2 3 4 5 6 7 8 9 0

    private final static int[] ULYSSES_LEFT_SLOTS = { 0x01, 0x02, 0x03, 0x04 };
    /**
     * Slots 5 and 6 never appear, so the right half starts at slot 7.
     */
    private final static int[] ULYSSES_RIGHT_SLOTS = { 0x07, 0x08, 0x09, 0x0a };
    private final static int[] ULYSSES_FULL_SLOTS = { 0x01, 0x02, 0x03, 0x04, 0x07, 0x08, 0x09, 0x0a };

    private final static int[] PIZZA_SLOTS = { 0 };

    /**
     * This returns the shared static arrays, so callers must not modify the result;
     * getConfiguredSlots hands out a clone. Any chassis position other than LEFT or RIGHT,
     * including NONE, gets the full slot list.
     */
    private final int[] unsafeGetConfiguredSlots(HardwareChar hwchar) {
        if (isChassisBased(hwchar)) {
            SwitchPos pos = getPosition(hwchar);
            if (pos == SwitchPos.LEFT)
                return ULYSSES_LEFT_SLOTS;
            else if (pos == SwitchPos.RIGHT)
                return ULYSSES_RIGHT_SLOTS;
            else
                // full
                return ULYSSES_FULL_SLOTS;
        } else
            return PIZZA_SLOTS;
    }

    /**
     * return the starting slot number for a chassis based switch. For an
     * Ulysses, it is either 1 or 7.
     */
    @Override
    public int getStartingSlot(HardwareChar hwchar) {
        int[] configured_slots = unsafeGetConfiguredSlots(hwchar);
        // Every slot array has at least one element, so index 0 always exists.
        return configured_slots[0];
    }

    /**
     * return the last slot number for a chassis based switch. For an Ulysses,
     * it is either 4 or 10.
     */
    @Override
    public int getLastSlot(HardwareChar hwchar) {
        int[] configured_slots = unsafeGetConfiguredSlots(hwchar);
        return configured_slots[configured_slots.length - 1];
    }

    /**
     * returns a list of configured slots, e.g. 1, 2, 3, 4 for LEFT side
     * Ulysses.
     */
    @Override
    public final int[] getConfiguredSlots(HardwareChar hwchar) {
        // clone it
        return unsafeGetConfiguredSlots(hwchar).clone();
    }

    /**
     * Validates a slot number.
     */
    public boolean isValidSlotUlyssesLeft(int slot) {
        return (slot >= 1) && (slot <= 4);
    }

    /**
     * Validates a slot number.
     */
    public boolean isValidSlotUlyssesRight(int slot) {
        return (slot >= 7) && (slot <= 10);
    }

    /**
     * Validates a slot number.
     */
    @Override
    public boolean isValidSlot(HardwareChar hwchar, int slot) {
        // A chassis switch in position NONE accepts only slot 0, as a non-chassis switch does.
        if (isChassisBased(hwchar)) {
            SwitchPos pos = getPosition(hwchar);
            if (pos == SwitchPos.LEFT)
                return isValidSlotUlyssesLeft(slot);
            else if (pos == SwitchPos.RIGHT)
                return isValidSlotUlyssesRight(slot);
            else if (pos == SwitchPos.FULL)
                return isValidSlotUlyssesLeft(slot) || isValidSlotUlyssesRight(slot);
            else
                return slot == 0;
        } else
            return slot == 0;
    }

    /**
     * Validates a port number against the ports per blade.
     */
    @Override
    public boolean isValidPort(HardwareChar hwchar, int port) {
        // This checks a blade-relative port, using the per-blade count that ignores blade id.
        return port >= 0 && port < getPortsPerBlade(hwchar);
    }

    /**
     * Validates a user facing port number.
     */
    @Override
    public boolean isValidUserPort(HardwareChar hwchar, int userPort) {
        // User ports run from 0 to maxPort minus 1 across the whole switch.
        return userPort >= 0 && userPort < hwchar.getMaxPort();
    }

    /**
     * Returns the ports (slot specific) given a slot number.
     */
    @Override
    public int[] getPortsForSlot(HardwareChar hwchar, int slot) throws InvalidSlotException {
        if (!isValidSlot(hwchar, slot))
            throw new InvalidSlotException(slot);

        int portsPerBlade = getPortsPerBlade(hwchar);
        int[] ports = new int[portsPerBlade];

        for (int i = 0; i < portsPerBlade; i++)
            ports[i] = i;
        return ports;
    }

    /**
     * starting port for each slot on Ulysses. The first port in the first slot
     * is always 0.
     */
    private final static int[] ULYSSES_LEFT_STARTING_USERPORTS = { 0, 0, 16, 32, 48 };

    /**
     * These tables are indexed by absolute slot number, not by position in the slot list, and
     * unused slots hold 0 as padding. For FULL, slot 8 starts at user port 80.
     */
    private final static int[] ULYSSES_RIGHT_STARTING_USERPORTS = { 0, 0, 0, 0, 0, 0, 0, 0, 16, 32, 48 };

    private final static int[] ULYSSES_FULL_STARTING_USERPORTS = { 0, 0, 16, 32, 48, 0, 0, 64, 80, 96, 112 };

    private final static int[] PIZZA_STARTING_USERPORTS = { 0 };

    /**
     * returns the starting-user-port for each slot on Ulysses.
     */
    private int[] getStartingUserPort(HardwareChar hwchar) {

        if (isChassisBased(hwchar)) {
            SwitchPos pos = getPosition(hwchar);

            if (pos == SwitchPos.LEFT)
                return ULYSSES_LEFT_STARTING_USERPORTS;
            else if (pos == SwitchPos.RIGHT)
                return ULYSSES_RIGHT_STARTING_USERPORTS;
            else if (pos == SwitchPos.FULL)
                return ULYSSES_FULL_STARTING_USERPORTS;
            else
                return PIZZA_STARTING_USERPORTS;
        } else {
            // Pizza box switch;
            return PIZZA_STARTING_USERPORTS;
        }
    }

    /**
     * returns user-facing ports given a slot number
     */
    @Override
    public int[] getUserPortsForSlot(HardwareChar hwchar, int slot) throws InvalidSlotException {
        if (!isValidSlot(hwchar, slot))
            throw new InvalidSlotException(slot);

        int portsPerBlade = getPortsPerBlade(hwchar);
        int[] ports = new int[portsPerBlade];
        // isValidSlot above keeps slot inside this array: LEFT allows at most 4 for length 5,
        // RIGHT and FULL at most 10 for length 11, and other cases only 0.
        int[] starting_userport = getStartingUserPort(hwchar);
        for (int i = 0; i < portsPerBlade; i++)
            ports[i] = starting_userport[slot] + i;
        return ports;
    }

    /**
     * returns number of slots for an Ulysses.
     */
    @Override
    public int getNumSlots(HardwareChar hwchar) {
        if (isChassisBased(hwchar)) {
            SwitchPos pos = getPosition(hwchar);
            if (pos == SwitchPos.LEFT || pos == SwitchPos.RIGHT)
                return 4;
            else if (pos == SwitchPos.FULL)
                return 8;
            else
                return 1;
        } else
            return 1;
    }

    @Override
    public SwitchLocation getSwitchLocationForUserPort(HardwareChar hwchar, int userPort)
            throws InvalidUserPortException {
        if (!isValidUserPort(hwchar, userPort))
            throw new InvalidUserPortException(userPort);

        int portsPerBlade = getPortsPerBlade(hwchar);

        // For example, FULL with user port 85 gives index 85 / 16 = 5 and port 85 % 16 = 5, so the
        // location is slot 8, port 5.
        int slotIndex = userPort / portsPerBlade;
        int port = userPort % portsPerBlade;

        // slotIndex is an index into the array of configured slots, not an
        // absolute slot number.
        int[] configuredSlots = this.unsafeGetConfiguredSlots(hwchar);
        // On a non-chassis switch portsPerBlade equals maxPort, so slotIndex is always 0. A chassis
        // user port past the configured slots, as on 256 or 448 ports, has no location.
        if (slotIndex >= configuredSlots.length)
            throw new InvalidUserPortException(userPort);
        return new SwitchLocation(configuredSlots[slotIndex], port);
    }

    @Override
    public int getUserPortForSwitchLocation(HardwareChar hwchar, SwitchLocation loc) throws InvalidPortException,
            InvalidSlotException {
        int slot = loc.getSlot();
        int port = loc.getPort();

        if (!isValidSlot(hwchar, slot))
            throw new InvalidSlotException(slot);

        if (!isValidPort(hwchar, port))
            throw new InvalidPortException(port);

        int[] starting_userport = getStartingUserPort(hwchar);
        // This is the inverse of getSwitchLocationForUserPort: slot 8, port 5 on FULL gives 80 + 5
        // = 85.
        return port + starting_userport[slot];
    }

    // FRUs
    /**
     * Returns whether FRUs exist
     */
    @Override
    public boolean containsFRU(HardwareChar hwchar) {
        return containsFRUByDefault(hwchar.getSwType());
    }

    /**
     * Returns IDs of the FRUs of the given type, built as the FRU type
     * followed by "#" and a running index starting at 0.
     */
    @Override
    public Object[] getFRUs(HardwareChar hwchar, FRUType fruType) {
        // A type without FRUs gets a count of 0 and so an empty array, not null.
        int envCnt = getFRUsByDefault(hwchar.getSwType(), fruType);
        String elems[] = new String[envCnt];

        for (int i = 0; i < envCnt; i++) {
            // The index runs from 0 to the count minus 1.
            elems[i] = fruType.toString() + '#' + i;
        }

        return elems;
    }

    // Environment monitors

    /**
     * Returns whether it has given type of environment monitor
     */
    @Override
    public boolean hasEnvMonitor(HardwareChar hwchar, EnvType envType) {
        return hasEnvMonitorByDefault(hwchar.getSwType(), envType);
    }
}
