package com.obroren.web.common;

/**
 * Marker for the switch data helpers; it holds no constants of its own.
 */
public interface SwitchConstantsIf {
}
