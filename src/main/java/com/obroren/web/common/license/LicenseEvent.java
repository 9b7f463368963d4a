/*
 * Immutable value handed to license listeners: a license type, a status and two optional strings,
 * plus static lookups that turn the type and status codes into display text.
 */
package com.obroren.web.common.license;

/**
 * This class is the representing the event class for license events.
 */
public class LicenseEvent {
    /**
     * Each type and status code is the index of its label in LICENSE_TEXT or STATUS_TEXT, so the
     * codes and the arrays must stay in the same order.
     */
    public final static int LIC_TYPE_WEB = 0;
    public static final String[] LICENSE_TEXT = { "Web License" };
    public final static int LIC_STATUS_PRESENT = 0;
    public final static int LIC_STATUS_ABSENT = 1;
    public final static int LIC_STATUS_EXPIRED = 2;
    public static final String[] STATUS_TEXT = { "License Present", "License Absent", "License Expired" };
    
    /**
     * Every constructor chains to the four-argument one, which overwrites these defaults; -1 is
     * not a valid index for the text lookups.
     */
    private int type = -1;
    private int status = -1;
    private String reason = null;
    private String msg = null;
    
    /**
     * A plain array lookup: any code outside 0..length-1, such as -1, throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getLicenseText(int licType) {
        return LICENSE_TEXT[licType];
    }
    
    public static String getStatusText(int licStatus) {
        return STATUS_TEXT[licStatus];
    }

    public LicenseEvent(int licType, int licStatus) {
        this(licType, licStatus, null, null);
    }
    
    public LicenseEvent(int licType, int licStatus, String reason) {
        this(licType, licStatus, reason, null);
    }
    
    public LicenseEvent(int licType, int licStatus, String reason, String msg) {
        this.type   = licType;
        this.status = licStatus;
        this.reason = reason;
        this.msg    = msg;
    }
    
    public int getLicenseType() {
        return type;
    }
    
    public int getLicenseStatus() {
        return status;
    }
    
    public String getReason() {
        return reason;
    }
    
    public String getMessage() {
        return msg;
    }
}
