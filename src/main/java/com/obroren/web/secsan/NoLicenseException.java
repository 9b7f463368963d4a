package com.obroren.web.secsan;

import com.obroren.web.net.Response;

/**
 * Thrown when the switch accepts a login but reports its web license as lost. It keeps the reply,
 * so callers can hand it on like any other response.
 */
public class NoLicenseException extends SecureSANException {

	private Response response;

	public NoLicenseException(String msg, Response response) {
		super(msg);
		this.response = response;
	}

	/**
	 * The Response of the refused login.
	 */
	public Object getSource() {
		return response;
	}
}
