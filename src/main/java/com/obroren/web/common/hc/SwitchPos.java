package com.obroren.web.common.hc;

/**
 * Fixed set of positions of a logical switch in a chassis. The constructor is private, so
 * instances can be compared with ==.
 */
public class SwitchPos {
    private final int type;

    /** Position codes as the switch reports them in subSwitch **/
    public static final int SWITCHPOS_LEFT = 0;

    public static final int SWITCHPOS_RIGHT = 1;

    public static final int SWITCHPOS_FULL = 2;

    public static final int SWITCHPOS_NONE = 3;

    private SwitchPos(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public static final SwitchPos NONE = new SwitchPos(SWITCHPOS_NONE);

    public static final SwitchPos LEFT = new SwitchPos(SWITCHPOS_LEFT);

    public static final SwitchPos RIGHT = new SwitchPos(SWITCHPOS_RIGHT);

    public static final SwitchPos FULL = new SwitchPos(SWITCHPOS_FULL);

    /**
     * Codes other than 0 to 2 mean the switch is not part of a chassis and give NONE.
     */
    public static final SwitchPos getInstance(int type) {
        switch (type) {
        case SWITCHPOS_LEFT:
            return LEFT;
        case SWITCHPOS_RIGHT:
            return RIGHT;
        case SWITCHPOS_FULL:
            return FULL;
        default:
            return NONE;
        }
    }

    public String toString() {
        switch (type) {
        case SWITCHPOS_LEFT:
            return "Left";
        case SWITCHPOS_RIGHT:
            return "Right";
        case SWITCHPOS_FULL:
            return "Full";
        default:
            return "None";
        }
    }
}
