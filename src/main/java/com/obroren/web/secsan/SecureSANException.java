package com.obroren.web.secsan;

/**
 * Thrown when the secure SAN layer cannot authenticate, authorize or reach the switch.
 */
public class SecureSANException extends Exception {

	public SecureSANException() {
		super();
	}

	public SecureSANException(String msg) {
		super(msg);
	}
}
