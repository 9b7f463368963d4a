package com.obroren.web.secsan;

/**
 * Thrown when a login is asked for while another one is still running.
 */
public class IsBusyException extends SecureSANException {

	public IsBusyException(String msg) {
		super(msg);
	}
}
