/*
 * Turns a plain hardware description into one that also answers capability questions. Switch type,
 * mode, enclosure model, maximum port number and text form are read straight from the wrapped
 * object. Slot, port, blade, position, FRU and environment queries go to a capability object, with
 * the wrapped object passed as the first argument.
 */
package com.obroren.web.common.hc;

public class HardwareCapWrapper implements HardwareChar {
    /**
     * Must not be null, since the pass-through getters call it directly.
     */
    private HardwareChar hwchar;
    private HardwareCapability hc;

    public HardwareCapWrapper(HardwareChar hwchar) {
        // The capability object is fetched once here and then reused for every query.
        this.hc = HardwareCapabilityImpl.getInstance();
        this.hwchar = hwchar;
    }

    public SwType getSwType() {
        // Pass-through: the value comes unchanged from the wrapped description.
        return hwchar.getSwType();
    }

    public int getSwMode() {
        return hwchar.getSwMode();
    }

    public String getSwEnclosureModel() {
        return hwchar.getSwEnclosureModel();
    }

    public int getMaxPort() {
        return hwchar.getMaxPort();
    }

    public boolean isChassisBased() {
        // Delegated: the capability object works out the answer from the wrapped description.
        return hc.isChassisBased(hwchar);
    }

    public int getPortsPerBlade() {
        return hc.getPortsPerBlade(hwchar);
    }

    public int getPortsPerBlade(int bladeID) {
        // Same as the no-argument form, but asks about the given blade ID.
        return hc.getPortsPerBlade(hwchar, bladeID);
    }

    public SwitchPos getPosition() {
        return hc.getPosition(hwchar);
    }

    public int getStartingSlot() {
        return hc.getStartingSlot(hwchar);
    }

    public int getLastSlot() {
        return hc.getLastSlot(hwchar);
    }

    public final int[] getConfiguredSlots() {
        return hc.getConfiguredSlots(hwchar);
    }

    public boolean isValidSlot(int slot) {
        return hc.isValidSlot(hwchar, slot);
    }

    public boolean isValidPort(int port) {
        return hc.isValidPort(hwchar, port);
    }

    public boolean isValidUserPort(int userPort) {
        return hc.isValidUserPort(hwchar, userPort);
    }

    public int[] getPortsForSlot(int slot) throws InvalidSlotException {
        // InvalidSlotException comes from the capability object and passes through unchanged.
        return hc.getPortsForSlot(hwchar, slot);
    }

    public int[] getUserPortsForSlot(int slot) throws InvalidSlotException {
        return hc.getUserPortsForSlot(hwchar, slot);
    }

    public int getNumSlots() {
        return hc.getNumSlots(hwchar);
    }

    public SwitchLocation getSwitchLocationForUserPort(int userPort)
        throws InvalidUserPortException {
        // The invalid-user-port exception thrown by the capability object propagates to the
        // caller.
        return hc.getSwitchLocationForUserPort(hwchar, userPort);
    }

    public int getUserPortForSwitchLocation(SwitchLocation loc)
        throws InvalidPortException, InvalidSlotException {
        // Either exception from the capability object propagates to the caller unchanged.
        return hc.getUserPortForSwitchLocation(hwchar, loc);
    }

    public boolean containsFRU() {
        return hc.containsFRU(hwchar);
    }

    public Object[] getFRUs(FRUType fruType) {
        return hc.getFRUs(hwchar, fruType);
    }

    public boolean hasEnvMonitor(EnvType envType) {
        return hc.hasEnvMonitor(hwchar, envType);
    }

    public String toString() {
        // Uses the wrapped object's text, so the wrapper prints the same as the description it
        // holds.
        return hwchar.toString();
    }
}
