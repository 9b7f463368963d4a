/*
 * Blade type codes, with predicates that sort each code into the CP group, the edge group or
 * empty.
 */
package com.obroren.web.common.hc;

public class BladeId {
    /** Switch Blade types **/
    public static final int EMPTY = 0;

    public static final int ULYSSES_CP = 1;

    public static final int STILETTO_EDGE = 2;

    public static final int METEOR_EDGE = 4;

    public static final int METEOR_CP = 5;

    public static final int NEUTRON = 16;

    public static final int PROTON = 17;

    public static final int ELECTRON = 18;

    public static final int FORTE_EDGE = 20; // 0x14

    public static final int MARATHON = 24; // 0x18

    public static final int IRONMAN = 31; // 0x1F

    public static final int POSITRON = 36; // 0x24

    public static final int XENON = 39; // 0x27

    public static final int SCIMITAR = 33;

    public static final int ZENTRON_CP = 50; // 0x32

    public static final int PROTEUS = 52; // 0x34

    public static final int TRITON = 51; // 0x33

    public static final int DESPINA = 37;

    public static final int LARISSA = 55;

    public static final int LANCE = 43;

    public static final int HYDRA = 46;

    public static final int STRIKER = 75; // 0x4B

    public static final int EUROPA = 74;

    /**
     * Four codes count here, NEUTRON among them.
     */
    public static boolean isCP(int type) {
        return (type == ULYSSES_CP || type == METEOR_CP || type == NEUTRON || type == ZENTRON_CP);
    }

    /**
     * Covers the other eighteen non-empty constants. Together with isCP, every constant except
     * EMPTY falls into exactly one of the two groups.
     */
    public static boolean isEdge(int type) {
        return (type == STILETTO_EDGE || type == METEOR_EDGE || type == FORTE_EDGE || type == PROTON
                || type == ELECTRON || type == MARATHON || type == IRONMAN || type == POSITRON || type == XENON
                || type == SCIMITAR || type == PROTEUS || type == TRITON || type == LARISSA || type == HYDRA
                || type == LANCE || type == DESPINA || type == STRIKER || type == EUROPA);
    }

    public static boolean isEmpty(int type) {
        return type == EMPTY;
    }

    /**
     * True for EMPTY and for every listed code. The codes are not contiguous, so isValid(3) is
     * false because 3 is not a constant.
     */
    public static boolean isValid(int type) {
        return isCP(type) || isEdge(type) || isEmpty(type);
    }
}
