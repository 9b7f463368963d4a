package com.obroren.web.common.hc;

/**
 * The raw hardware attributes a switch reports, from which HardwareCapability computes slots,
 * ports, FRUs and monitors.
 */
public interface HardwareChar {
    public SwType getSwType();

    public int getSwMode();

    public int getMaxPort();

    public SwitchPos getPosition();

    public String getSwEnclosureModel();
}
