package com.obroren.web.secsan;

import java.util.Map;

/**
 * A change of the switch session: its type, the typed session info at that moment and an optional
 * argument.
 */
public class SessionEvent {
	private SessionEventType type;
	private Map sessionInfo;
	private Object arg;

	public SessionEvent(SessionEventType type, Map sessionInfo, Object arg) {
		this.type = type;
		this.sessionInfo = sessionInfo;
		this.arg = arg;
	}

	public SessionEventType getType() {
		return type;
	}

	public Map getSessionInfo() {
		return sessionInfo;
	}

	public Object getArg() {
		return arg;
	}
}
