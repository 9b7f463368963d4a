package com.obroren.web.common;

import java.util.TimeZone;

/**
 * Told by SwitchTimeInfoHandler each time it has read the switch time.
 */
public interface SwitchTimeInfoListener {
	public void switchTimeInfoChanged(String switchTime, long inSeconds, TimeZone timeZone);
}
