/*
 * Wraps a URLConnection so callers can use one type for HTTP and other URL schemes. Most calls
 * forward directly. setRequestMethod and disconnect apply only when the wrapped connection is an
 * HttpURLConnection and do nothing otherwise, based on a flag fixed in the constructor.
 */
package com.obroren.web.net;

import java.net.HttpURLConnection;
import java.net.URLConnection;

public class WebURLConnection {
    private URLConnection m_connection;
    /**
     * Set once from the constructor's instanceof check; the true initializer is always
     * overwritten.
     */
    private boolean m_ishttp = true;

    public WebURLConnection(URLConnection conn) {
        m_connection = conn;

        if ( conn instanceof HttpURLConnection ) {
            m_ishttp = true;
        }
        else {
            m_ishttp = false;
        }
    }

    public void setRequestMethod(String method) throws java.net.ProtocolException {
        if ( m_ishttp ) {
            ((HttpURLConnection)m_connection).setRequestMethod(method);
        }
    }

    public void setRequestProperty(java.lang.String field, java.lang.String newValue) {
        m_connection.setRequestProperty(field,newValue);
    }

    public void setDoOutput(boolean dooutput) {
        m_connection.setDoOutput(dooutput);
    }

    public java.io.OutputStream getOutputStream() throws java.io.IOException {
        return m_connection.getOutputStream();
    }

    public java.io.InputStream getInputStream() throws java.io.IOException {
        return m_connection.getInputStream();
    }

    /**
     * Index-based header access; per URLConnection, both return null once n passes the last field,
     * which ends a loop over headers.
     */
    public java.lang.String getHeaderField(int n) {
        return m_connection.getHeaderField(n);
    }
    public java.lang.String getHeaderFieldKey(int n) {
        return m_connection.getHeaderFieldKey(n);

    }

    public void connect() throws java.io.IOException {
        m_connection.connect();
    }

    public void disconnect() {
        if ( m_ishttp ) {
            ((HttpURLConnection)m_connection).disconnect();
        }
    }
   
    public java.util.Map getRequestProperties() {
        return m_connection.getRequestProperties();
    }

    public java.util.Map getHeaderFields() {
        return m_connection.getHeaderFields();
    }

}
