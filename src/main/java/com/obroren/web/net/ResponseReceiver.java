package com.obroren.web.net;

/**
 * Receives the Response of an asynchronous send, on the thread that finished it.
 */
public interface ResponseReceiver {
	public void responseReceive(Response res);
}
