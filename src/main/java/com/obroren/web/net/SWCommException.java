/*
 * Checked exception that keeps its underlying cause in its own field, read by getDetailed, rather
 * than passing it to the Exception superclass; the no-argument form uses an empty message.
 */
package com.obroren.web.net;

public class SWCommException
extends Exception {

    private Throwable detailed;

    public SWCommException (String msg) {
        this(msg, null);
    }

    public SWCommException (String msg, Throwable exception) {
        super(msg);
        detailed = exception;
    }

    public SWCommException () {
        this("", null);
    }

    public Throwable getDetailed() {
        return detailed;
    }
}
