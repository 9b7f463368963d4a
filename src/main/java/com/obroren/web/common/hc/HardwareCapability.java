/*
 * Declares the calculations that turn a switch's raw HardwareChar attributes into slots, ports,
 * user ports, FRUs and environment monitors. Every method takes the HardwareChar to compute from
 * as its first argument.
 */
package com.obroren.web.common.hc;

/**
 * Hardware capability calculations for a switch described by a HardwareChar.
 */
public interface HardwareCapability {
    public boolean isChassisBased(HardwareChar hwchar);

    public int getPortsPerBlade(HardwareChar hwchar);

    public int getPortsPerBlade(HardwareChar hwchar, int blade_id);

    /**
     * Where the logical switch sits in a chassis, as a SwitchPos; NONE stands for a switch outside
     * a chassis.
     */
    public SwitchPos getPosition(HardwareChar hwchar);

    public int getStartingSlot(HardwareChar hwchar);

    public int getLastSlot(HardwareChar hwchar);

    public int[] getConfiguredSlots(HardwareChar hwchar);

    public boolean isValidSlot(HardwareChar hwchar, int slot);

    public boolean isValidPort(HardwareChar hwchar, int port);

    public boolean isValidUserPort(HardwareChar hwchar, int userPort);

    public int[] getPortsForSlot(HardwareChar hwchar, int slot) throws InvalidSlotException;

    public int[] getUserPortsForSlot(HardwareChar hwchar, int slot) throws InvalidSlotException;

    public int getNumSlots(HardwareChar hwchar);

    /**
     * Maps a user port to its slot and the port within that slot; getUserPortForSwitchLocation
     * maps the other way.
     */
    public SwitchLocation getSwitchLocationForUserPort(HardwareChar hwchar, int userPort)
            throws InvalidUserPortException;

    public int getUserPortForSwitchLocation(HardwareChar hwchar, SwitchLocation loc) throws InvalidPortException,
            InvalidSlotException;

    public boolean containsFRU(HardwareChar hwchar);

    public Object[] getFRUs(HardwareChar hwchar, FRUType fruType);

    public boolean hasEnvMonitor(HardwareChar hwchar, EnvType envType);
}
