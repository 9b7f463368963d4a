/*
 * Converts strings to booleans, and booleans back to four text forms: true/false, on/off, 1/0 and
 * yes/no.
 */
package com.obroren.web.secsan;

public class ObrorenBoolean {
    /**
     * Null or blank input throws IllegalArgumentException; "true" and "on" match in any case,
     * "yes" only in lower case, and surrounding spaces are not trimmed before matching, so " true"
     * gives false.
     */
    public static boolean toBooleanValue(String str) {

	if ( (str == null) || (str.trim().length() == 0) ) {
	    throw new IllegalArgumentException();
	}

	if ( (str.equalsIgnoreCase("true") == true) ||
	     (str.equals("yes") == true) ||
	     (str.equalsIgnoreCase("on") == true) ||
	     (str.equalsIgnoreCase("1") == true) ) {
	    return true;
	} else {
	    return false;
	}
    }

    public static Boolean toBoolean(String str) {
	return new Boolean(toBooleanValue(str));
    }

    public static String toTrueString(boolean value) {
        return value ? "true" : "false" ;
    }

    public static String toOnString(boolean value) {
        return value ? "on" : "off" ;
    }
    
    public static String toNumberString(boolean value) {
        return value ? "1" : "0" ;
    }

    public static String toYesString(boolean value) {
        return value ? "yes" : "no" ;
    }
    
}
