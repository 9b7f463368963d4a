/*
 * Environment monitor kinds as typed constants, with one shared instance per code, so instances
 * from getInstance can be compared by identity.
 */
package com.obroren.web.common.hc;

public class EnvType {
    private final int type;

/** Environment monitor type definitions **/
    public static final int ENVTYPE_UNKNOWN = -1;

    public static final int ENVTYPE_TEMPERATURE = 0;

    public static final int ENVTYPE_POWERSUPPLY = 1;

    public static final int ENVTYPE_FAN = 2;

    /**
     * Equals the highest valid code, so the valid codes run from 0 through MAX_ENVTYPE.
     */
    public static final int MAX_ENVTYPE = 2;

    /**
     * The constructor is private, so the four constants below are the only instances.
     */
    private EnvType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public static final EnvType UNKNOWN = new EnvType(ENVTYPE_UNKNOWN);

    public static final EnvType TEMPERATURE = new EnvType(ENVTYPE_TEMPERATURE);

    public static final EnvType POWERSUPPLY = new EnvType(ENVTYPE_POWERSUPPLY);

    public static final EnvType FAN = new EnvType(ENVTYPE_FAN);

    /**
     * Any other code, -1 included, is logged to standard error and mapped to UNKNOWN; for example
     * 3 prints a line and returns UNKNOWN.
     */
    public static final EnvType getInstance(int type) {
        switch (type) {
        case ENVTYPE_TEMPERATURE:
            return TEMPERATURE;
        case ENVTYPE_POWERSUPPLY:
            return POWERSUPPLY;
        case ENVTYPE_FAN:
            return FAN;
        default:
            System.err.println("UNKNOWN Environment Monitor Type: " + type);
            return EnvType.UNKNOWN;
        }
    }

    /**
     * Gives a fixed label per code, and "Unknown" for UNKNOWN.
     */
    public String toString() {
        switch (type) {
        case ENVTYPE_TEMPERATURE:
            return "Temperature";
        case ENVTYPE_POWERSUPPLY:
            return "Power_Supply";
        case ENVTYPE_FAN:
            return "Fan";
        default:
            return "Unknown";
        }
    }
}
