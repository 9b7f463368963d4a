/*
 * Holds the switch traits that HardwareCapabilityImpl reads to work out slots and ports: type,
 * maximum port count, position, mode and enclosure model. The fields are private and have no
 * setters, so each instance keeps its constructor values.
 */
package com.obroren.web.common.hc;

public class HardwareCharImpl implements HardwareChar {

    private SwType swType;

    private int maxPort;

    private int swMode;

    private SwitchPos pos;

    private String swEnclosureModel;

    /**
     * The argument order differs from the field order: maxPort comes before pos, and the mode is
     * fourth.
     */
    public HardwareCharImpl(SwType swType, int maxPort, SwitchPos pos, int sMode, String swEnclosureModel) {
        this.swType = swType;
        this.swMode = sMode;
        this.maxPort = maxPort;
        this.pos = pos;
        this.swEnclosureModel = swEnclosureModel;
    }
    
    @Override
    public SwType getSwType() {
        return swType;
    }

    @Override
    public int getSwMode() {
        return swMode;
    }

    @Override
    public int getMaxPort() {
        return maxPort;
    }

    /**
     * HardwareCapabilityImpl uses this stored value only for chassis types whose maxPort is 64.
     */
    @Override
    public SwitchPos getPosition() {
        return pos;
    }
    
    @Override
    public String getSwEnclosureModel() {
        return swEnclosureModel;
    }

    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("SwitchType=" + swType + ", maxPort=" + maxPort + ", position=" + pos + ", swMode=" + swMode + ", swEnclosureModel=" + swEnclosureModel);
        return b.toString();
    }
}
