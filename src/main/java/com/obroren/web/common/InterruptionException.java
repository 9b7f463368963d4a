package com.obroren.web.common;

/**
 * Thrown when an operation is interrupted
 */
public class InterruptionException
	extends RuntimeException
{


	/**
	 * Unchecked, so callers need not declare it.
	 */
	public InterruptionException(final String msg)
	{
		super(msg);
	}


}
