package com.obroren.web.common.hc;

/**
 * A checked exception for switch information that cannot describe the hardware.
 */
public class HardwareCharCreationException extends Exception {
    public HardwareCharCreationException(String msg) {
        super(msg);
    }
}
