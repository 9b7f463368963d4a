/*
 * Event whose source is the monitor that detected the switch change.
 */
package com.obroren.web.common.change;

import java.util.EventObject;

public class SwitchChangeEvent extends EventObject {

    public SwitchChangeEvent(Object source) {
	super(source);
    }

}
