package com.obroren.web.common;

import java.util.Iterator;
import java.util.List;

/**
 * Holds a list of multiple exceptions
 */
public class MultiException extends Exception
{

	/**
	 * list of all the exceptions
	 */
	List exceptions;

	/**
	 * Create an exception to hold a list of exceptions
	 */
    public MultiException (List exceptions)
    {
        // The first element becomes the cause. An empty list throws IndexOutOfBoundsException, and
        // a non-Exception first element throws ClassCastException.
        super ((Exception)exceptions.get(0));
		this.exceptions = exceptions;
    }

	/**
	 * Get the exceptions that MultiException is holding
	 */
	public List getExceptions()
	{
		return exceptions;
	}

	/**
	 * Get the combined message of all held exceptions
	 */
	public String getMessage()
	{
		// Rebuilt from the held list on each call, so later changes to the list show up.
		return getMessage(exceptions);
	}

	/**
	 * Get the combined message of the given exceptions, one per line
	 */
	public static String getMessage(final List exceptions)
	{
		if (exceptions == null)
		{
			return "";
		}
		int n = exceptions.size();
		if (n == 0)
		{
			return "";
		}
		StringBuffer sb = new StringBuffer();
		// The header appears only for two or more, and each message ends in a newline: two give
		// "Multiple errors encountered:\nA\nB\n".
		if (n > 1)
		{
			sb.append("Multiple errors encountered:\n");
		}
		for (Iterator i = exceptions.iterator() ; i.hasNext() ; )
		{
			Exception e = (Exception)i.next();
			sb.append(e.getMessage());
			sb.append("\n");
		}
		return sb.toString();
	}



} /* end class MultiException */
