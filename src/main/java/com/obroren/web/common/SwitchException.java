/*
 * Concrete switch-client exception whose severity always starts as ERROR.
 */
package com.obroren.web.common;

public class SwitchException extends SwitchClientException {

    public SwitchException(final String description) {

        super(description, SwitchClientException.ERROR);
    }

} /* end class SwitchException */
