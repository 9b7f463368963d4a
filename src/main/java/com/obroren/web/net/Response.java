/*
 * Holds the outcome of one HTTP exchange: the request that caused it, a status code where negative
 * values mark failures, the response headers as a Hashtable, the body text and any exception.
 * Callers read it through getters. isWebLicenseLost and the reason getters look up the license
 * headers in the header table, and toString dumps every field for logging.
 */
package com.obroren.web.net;

import java.util.Hashtable;

public class Response {
    /**
     * Starts at -1, the same value as FATAL_COMM_ERROR, though both constructors overwrite it.
     */
    private int status                = -1;
    private String data               = null;
    /**
     * Response header names mapped to values; the license getters cast these values to String.
     */
    private Hashtable params          = null;
    private Exception e               = null;
    private Request req               = null;

    // the following are standard for the responses
    // from a target in any exception cases
    // all integer values smaller than 0 represent
    // a fatal error of some kind
    public static final int FATAL_COMM_ERROR = -1;
    public static final int HTTP_TIMEOUT_ERROR = -2;
    public static final int FATAL_SECURITY_ERROR = -3;
    public static final int FICON_BUSY_ERROR = -4;
    
   // headers used in HTTP response
    
    public static final String HEADER_WEB_LICENSE = "Weblicense";
    public static final String HEADER_REASON       = "Reason";
    public static final String HEADER_REASON_TEXT = "ReasonText";
    // header value specifics
    public static final String HEADER_VALUE_LOST = "Lost";
    // reason codes
    public static final String HEADER_WEB_LICENSE_MISSING = "WEB_LICENSE_MISSING";
    public static final String HEADER_FABRIC_LICENSE_MISSING = "FABRIC_LICENSE_MISSING";

    
    public Response(Request req,
                    int status,
                    Hashtable params,
                    String data,
                    Exception e) {
        this.status = status;
        this.data = data;
        this.params = params;
        this.req = req;
        this.e = e;
    }

    /**
     * Failure constructor: headers and body stay null, so isWebLicenseLost returns false and
     * getData returns null.
     */
    public Response(Request req,
                    int status,
                    Exception e) {
        this.status = status;
        this.req = req;
        this.e = e;
    }

    public Hashtable getParams() {
        return params;
    }
    
    public Request getRequest() {
        return req;
    }

    public Exception getException() {
        return e;
    }

    public String getData() {
        return data;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns true only when the status is not -1, -2 or -3, headers exist and the Weblicense
     * header equals "Lost" exactly, case-sensitive; -4 and any other status fall through to the
     * header check.
     */
    public boolean isWebLicenseLost() {
	    if (status == FATAL_COMM_ERROR) {
            return false;
        } else if (status == HTTP_TIMEOUT_ERROR) {
            return false;
        } else if (status == FATAL_SECURITY_ERROR) {
            return false;
        } else if (params == null) {
            return false;
        }

        String weblicense = (String)params.get(HEADER_WEB_LICENSE);
        if (weblicense != null && weblicense.equals(HEADER_VALUE_LOST)) {
            return true;
        }

        return false;
    }

    /**
     * Reads the Reason header, such as WEB_LICENSE_MISSING; expects a non-null header table, which
     * isWebLicenseLost returning true guarantees.
     */
    public String getWebLicMissingReason() {
        return (String) params.get(HEADER_REASON);
    }

    public String getWebLicMissingReasonText() {
        return  (String) params.get(HEADER_REASON_TEXT);
    }

    public String toString() {
        return toString(false);
    }

    /**
     * StringBuffer prints null fields as "null", so a failure response still formats; the request
     * is printed first only when asked.
     */
    public String toString(boolean getRequestAlso) {
        StringBuffer sb = new StringBuffer();
        if(getRequestAlso) {
            sb.append("Request in Response:\n")
              .append(req)
              .append("\n");
        }
        sb.append("Header params: ")
          .append(params)
          .append("\n");
        sb.append("Response[status=")
          .append(status)
          .append(", exception=")
          .append(e);
        sb.append("\ndata:\n")
          .append(data)
          .append("]");
        return sb.toString();
    }
}
