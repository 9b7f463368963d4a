/*
 * Defines the fixed set of session event kinds, each built from one integer value and a display
 * label, and exposes them together through a shared array.
 */
package com.obroren.web.secsan;

import com.obroren.da.ObrorenEnum;

public class SessionEventType extends ObrorenEnum
{
	public static final int INVALID_SESSION_EVENT_VALUE = 0;
	public static final SessionEventType INVALID_SESSION_EVENT = new SessionEventType(INVALID_SESSION_EVENT_VALUE, "Invalid Session");
	
    public static final int AD_CHANGE_EVENT_VALUE = 1;
    public static final SessionEventType AD_CHANGE_EVENT = new SessionEventType(AD_CHANGE_EVENT_VALUE, "AD Changed");
    
    public static final int USER_AD_LIST_CHANGE_EVENT_VALUE = 2;
    public static final SessionEventType USER_AD_LIST_CHANGE_EVENT = new SessionEventType(USER_AD_LIST_CHANGE_EVENT_VALUE, "USER AD List Changed");
    
    public static final int VF_ENABLED_CHANGE_EVENT_VALUE = 3;
    public static final SessionEventType VF_ENABLED_CHANGE_EVENT = new SessionEventType(VF_ENABLED_CHANGE_EVENT_VALUE, "VF Feature Enabled Changed");

    public static final int VF_CHANGE_EVENT_VALUE = 4;
    public static final SessionEventType VF_CHANGE_EVENT = new SessionEventType(VF_CHANGE_EVENT_VALUE, "VF Changed");
    
    public static final int USER_VF_LIST_CHANGE_EVENT_VALUE = 5;
    public static final SessionEventType USER_VF_LIST_CHANGE_EVENT = new SessionEventType(USER_VF_LIST_CHANGE_EVENT_VALUE, "USER VF List Changed");
    
	/**
	 * Declared after the constants, so each entry is already initialized when the array is built;
	 * an entry's position equals its value, e.g. types[4] is VF_CHANGE_EVENT.
	 */
	private static final SessionEventType[] types = 
	{
		INVALID_SESSION_EVENT,
		AD_CHANGE_EVENT,
		USER_AD_LIST_CHANGE_EVENT,
		VF_ENABLED_CHANGE_EVENT,
		VF_CHANGE_EVENT,
		USER_VF_LIST_CHANGE_EVENT
	};
	
	/**
	 * Private, so only the six constants above exist; the one int is passed as both of the first
	 * two superclass arguments.
	 */
	private SessionEventType(int ordinal, String stringValue)
	{	
		super(ordinal, ordinal, stringValue);
	}
	
	@Override
	public ObrorenEnum[] getSupportedEnums()
	{
		return types;
	}
	
	/**
	 * Returns the same array object as getSupportedEnums, not a copy, so a caller writing into it
	 * changes what both methods return.
	 */
	public static SessionEventType[] getTypes()
	{
		return types;
	}
}
