/*
 * Abstract checked exception that carries a severity byte and an optional title with its message;
 * subclasses set the starting severity through the protected constructor, and the setters can
 * change both later.
 */
package com.obroren.web.common;

public abstract class SwitchClientException extends Exception {

    public static final byte INFO    = 0;

    public static final byte WARNING = 1;

    public static final byte ERROR   = 2;

    private byte             severity;

    /**
     * Stays null until setTitle is called.
     */
    private String           title;

    protected SwitchClientException(final String description, final byte severity) {

        super(description);

        this.severity = severity;
    }

    public byte getSeverity() {

        return this.severity;
    }

    public void setSeverity(final byte s) {

        this.severity = s;
    }

    public void setTitle(final String s) {

        this.title = s;
    }

    public String getTitle() {

        return this.title;
    }

}
