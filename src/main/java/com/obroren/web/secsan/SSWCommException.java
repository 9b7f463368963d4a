package com.obroren.web.secsan;

import com.obroren.web.net.Response;

/**
 * Thrown when a request of the secure SAN layer fails in transport; it keeps the failed Response.
 */
public class SSWCommException extends SecureSANException {

	private Response response;

	public SSWCommException(String msg, Response response) {
		super(msg);
		this.response = response;
	}

	public Response getResponse() {
		return response;
	}
}
