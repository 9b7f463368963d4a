package com.obroren.web.common.change;

/**
 * Told by SwitchChangeMonitor when a watched switch attribute differs from its first reading.
 */
public interface SwitchChangeListener {

    public void SwitchAttributesChanged(SwitchChangeEvent e);

}
