package com.obroren.web.secsan;

/**
 * Told by SessionHandler when the switch session changes.
 */
public interface SessionEventListener {
	public void sessionInvalid(SessionEvent e);

	public void adChanged(SessionEvent e);

	public void userADListChanged(SessionEvent e);

	public void vfChanged(SessionEvent e);

	public void vfEnabledChanged(SessionEvent e);

	public void userVFListChanged(SessionEvent e);
}
