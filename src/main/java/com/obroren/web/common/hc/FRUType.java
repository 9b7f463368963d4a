/*
 * Field-replaceable unit kinds as typed constants, with one shared instance per code, so instances
 * from getInstance can be compared by identity.
 */
package com.obroren.web.common.hc;

public class FRUType {
    private final int type;

    public static final int FRUTYPE_UNKNOWN = -1;

    public static final int FRUTYPE_SLOT = 0;

    public static final int FRUTYPE_POWERSUPPLY = 1;

    public static final int FRUTYPE_FAN = 2;

    public static final int FRUTYPE_WWN = 3;

    /**
     * Equals the highest valid code, so the valid codes run from 0 through MAX_FRUTYPE.
     */
    public static final int MAX_FRUTYPE = 3;

    /**
     * The constructor is private, so the five constants below are the only instances.
     */
    private FRUType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public static final FRUType UNKNOWN = new FRUType(FRUTYPE_UNKNOWN);

    public static final FRUType SLOT = new FRUType(FRUTYPE_SLOT);

    public static final FRUType POWERSUPPLY = new FRUType(FRUTYPE_POWERSUPPLY);

    public static final FRUType FAN = new FRUType(FRUTYPE_FAN);

    public static final FRUType WWN = new FRUType(FRUTYPE_WWN);

    /**
     * Any other code, -1 included, is logged to standard error and mapped to UNKNOWN; for example
     * 4 prints a line and returns UNKNOWN.
     */
    public static final FRUType getInstance(int type) {
        switch (type) {
        case FRUTYPE_SLOT:
            return SLOT;
        case FRUTYPE_POWERSUPPLY:
            return POWERSUPPLY;
        case FRUTYPE_FAN:
            return FAN;
        case FRUTYPE_WWN:
            return WWN;
        default:
            System.err.println("UNKNOWN FRU type: " + type);
            return FRUType.UNKNOWN;
        }
    }

    /**
     * Fixed label per code; "Power_Supply" matches the label that EnvType uses for power supplies.
     */
    public String toString() {
        switch (type) {
        case FRUTYPE_SLOT:
            return "Slot";
        case FRUTYPE_POWERSUPPLY:
            return "Power_Supply";
        case FRUTYPE_FAN:
            return "Fan";
        case FRUTYPE_WWN:
            return "WWN";
        default:
            return "Unknown";
        }

    }
}
