package com.obroren.web.common.hc;

/**
 * Fixed set of switch types, as the switch reports them in swType. The constructor is private, so
 * instances can be compared with ==.
 * <p>
 * Only two codes are fixed by the switch data the project reads: ULYSSES is 10 and TERMINATOR is
 * 12, as SwitchHAMonitor's SWITCH_ULYSSES and SWITCH_TERMINATOR say. The other codes (101 and up)
 * are only distinct from each other and from those two; no file gives their real values.
 */
public class SwType {
    private final int type;

    private final String name;

    public static final int SWTYPE_UNKNOWN = -1;

    private SwType(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public static final SwType UNKNOWN = new SwType(SWTYPE_UNKNOWN, "Unknown");

    public static final SwType ULYSSES = new SwType(10, "Ulysses");

    public static final SwType TERMINATOR = new SwType(12, "Terminator");

    public static final SwType SATURN = new SwType(101, "Saturn");

    public static final SwType NEPTUNE = new SwType(102, "Neptune");

    public static final SwType METEOR = new SwType(103, "Meteor");

    public static final SwType PULSAR = new SwType(104, "Pulsar");

    public static final SwType PULSAR2 = new SwType(105, "Pulsar2");

    public static final SwType BRADLEY = new SwType(106, "Bradley");

    public static final SwType SUPERHAWK = new SwType(107, "Superhawk");

    public static final SwType CYLON = new SwType(108, "Cylon");

    public static final SwType CENTURION = new SwType(109, "Centurion");

    public static final SwType BLAZER = new SwType(110, "Blazer");

    public static final SwType DAZZLER = new SwType(111, "Dazzler");

    public static final SwType HAMPTON = new SwType(112, "Hampton");

    public static final SwType GLACIER2 = new SwType(113, "Glacier2");

    public static final SwType BLAZER2 = new SwType(114, "Blazer2");

    public static final SwType GLACIER = new SwType(115, "Glacier");

    public static final SwType DRAGON = new SwType(116, "Dragon");

    public static final SwType SPRINT = new SwType(117, "Sprint");

    public static final SwType SABRE = new SwType(118, "Sabre");

    public static final SwType ICECUBE = new SwType(119, "Icecube");

    public static final SwType MOJO = new SwType(120, "Mojo");

    public static final SwType BLADERUNNER = new SwType(121, "Bladerunner");

    public static final SwType DAZZLERJR = new SwType(122, "Dazzlerjr");

    public static final SwType LITTLE_BEAR = new SwType(123, "LittleBear");

    public static final SwType BLAZER3 = new SwType(124, "Blazer3");

    public static final SwType BULOVA = new SwType(125, "Bulova");

    public static final SwType SUPERHAWK2 = new SwType(126, "Superhawk2");

    public static final SwType NEPTUNE2 = new SwType(127, "Neptune2");

    public static final SwType FALCON2 = new SwType(128, "Falcon2");

    public static final SwType KESTREL2 = new SwType(129, "Kestrel2");

    public static final SwType PLUTO = new SwType(130, "Pluto");

    private static final SwType[] TYPES = {
            ULYSSES, TERMINATOR, SATURN, NEPTUNE, METEOR, PULSAR, PULSAR2, BRADLEY, SUPERHAWK,
            CYLON, CENTURION, BLAZER, DAZZLER, HAMPTON, GLACIER2, BLAZER2, GLACIER, DRAGON, SPRINT,
            SABRE, ICECUBE, MOJO, BLADERUNNER, DAZZLERJR, LITTLE_BEAR, BLAZER3, BULOVA, SUPERHAWK2,
            NEPTUNE2, FALCON2, KESTREL2, PLUTO };

    /**
     * Codes of no known type are logged to stderr and mapped to UNKNOWN instead of throwing.
     */
    public static final SwType getInstance(int type) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].type == type) {
                return TYPES[i];
            }
        }
        System.err.println("UNKNOWN Switch Type: " + type);
        return SwType.UNKNOWN;
    }

    public String toString() {
        return name;
    }
}
