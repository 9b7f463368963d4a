package com.obroren.web.common;

import com.obroren.web.secsan.SecureSANException;

/**
 * Thrown when some kind of data is not available or the data received back is invalid
 */
public class DataException extends SecureSANException {

	/**
	 * Only e's message is passed on, so e's type and stack trace are not kept as a cause.
	 */
	public DataException(final String msg) {
		super(msg);
	}
	
	public DataException(final Exception e) {
		super(e.getMessage());
	}
} /* end class DataException */
