/*
 * STAND-IN: the proxy client of the management application, which Request calls by reflection
 * when the program is started from that application (-Ddcfm.launch=true). The application and its
 * proxy server are not here: this class does the request itself, straight to the switch (the
 * switch stand-in), and answers as the proxy client would. It never contacts the proxy server it
 * is given; point -Ddcfm.server.name at this machine anyway.
 *
 * Start in this mode: add to the java command
 *   -Ddcfm.launch=true -Ddcfm.wtproxy.classname=com.obroren.stubs.WtProxyClient -Ddcfm.server.name=127.0.0.1
 */
package com.obroren.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class WtProxyClient {
    /** The proxy server named in the last call, for tries and tests to see the setting. */
    public static volatile String lastServer;

    /** Answers {body, Integer status, Map of header name to value}. */
    public Vector<Object> handleProxyRequest(String serverName, String serverPort, URL url, String file,
            Hashtable<?, ?> params, String data) throws IOException {
        lastServer = serverName + ":" + serverPort;
        HttpURLConnection con = (HttpURLConnection) new URL(url, file).openConnection();
        con.setRequestMethod(data == null ? "GET" : "POST");
        if (params != null)
            for (Map.Entry<?, ?> p : params.entrySet())
                con.setRequestProperty((String) p.getKey(), (String) p.getValue());
        if (data != null) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(data.getBytes());
            }
        }
        int status = con.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream()) {
            byte[] buf = new byte[2048];
            for (int n; in != null && (n = in.read(buf)) > 0;)
                body.write(buf, 0, n);
        }
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> h : con.getHeaderFields().entrySet())
            if (h.getKey() != null)
                headers.put(h.getKey(), h.getValue().get(0));
        Vector<Object> answer = new Vector<>();
        answer.add(body.toString());
        answer.add(status);
        answer.add(headers);
        return answer;
    }
}
