/*
 * Checked exception for a user port outside 0 to maxPort-1 or past the configured slots; the
 * message ends with the number.
 */
package com.obroren.web.common.hc;

public class InvalidUserPortException extends Exception {

    public InvalidUserPortException(String msg, int userPort) {
        super(msg + " Invalid UserPort=" + userPort);
    }

    public InvalidUserPortException(int userPort) {
        super("Invalid UserPort=" + userPort);
    }
}
