package com.obroren.web.common.hc;

/**
 * A port on a switch as a slot and the port within that slot.
 */
public class SwitchLocation {
    private final int slot;

    private final int port;

    public SwitchLocation(int slot, int port) {
        this.slot = slot;
        this.port = port;
    }

    public int getSlot() {
        return slot;
    }

    public int getPort() {
        return port;
    }
}
