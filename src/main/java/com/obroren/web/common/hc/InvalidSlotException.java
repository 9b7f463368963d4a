/*
 * Checked exception for a slot that fails validation; the message ends with "Invalid Slot=" and
 * the number.
 */
package com.obroren.web.common.hc;

public class InvalidSlotException extends Exception {
    public InvalidSlotException(String msg, int slot) {
        super(msg + " Invalid Slot=" + slot);
    }

    public InvalidSlotException(int slot) {
        super("Invalid Slot=" + slot);
    }
}
