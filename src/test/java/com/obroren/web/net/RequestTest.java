package com.obroren.web.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obroren.web.Gui;
import com.obroren.web.SwitchTest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

/** The HTTP transport against the switch stand-in, with its retry, timeout and 403 rules. */
public class RequestTest extends SwitchTest {

    @After
    public void reset() {
        sw.set("ficonBusy", "");
        sw.set("interfaceDisabled", "0");
    }

    /** A loopback server that counts connections and answers each with one raw body, or never. */
    static class RawServer implements Closeable {
        /**
         * Port 0 lets the system pick a free port. The socket is bound to loopback only, with a
         * backlog of 50.
         */
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * Counted connections tell a test how many tries a request made.
         */
        final AtomicInteger connections = new AtomicInteger();
        /**
         * Sockets given no reply are kept here so they stay open and the client waits until it
         * times out.
         */
        final List<Socket> held = new ArrayList<>();

        RawServer(String body) throws IOException {
            // The accept loop runs on its own thread. It ends when close shuts the server socket
            // and accept throws.
            new Thread(() -> {
                try {
                    while (true) {
                        Socket s = server.accept();
                        connections.incrementAndGet();
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        int length = 0;
                        // Reads header lines up to the blank line and takes the length after the
                        // 15-character "content-length:" prefix. The reader then skips that many
                        // characters of request body before answering.
                        for (String l = in.readLine(); l != null && !l.isEmpty(); l = in.readLine())
                            if (l.toLowerCase().startsWith("content-length:"))
                                length = Integer.parseInt(l.substring(15).trim());
                        in.skip(length);
                        // A null body means the connection is never answered.
                        if (body == null) {
                            held.add(s);
                            continue;
                        }
                        // The length is counted in characters, which matches the byte count for
                        // the single-byte bodies used here.
                        s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length()
                                + "\r\nConnection: close\r\n\r\n" + body).getBytes());
                        s.close();
                    }
                } catch (IOException e) {
                    // closed
                }
            }).start();
        }

        URL url() throws IOException {
            return new URL("http://127.0.0.1:" + server.getLocalPort() + "/");
        }

        public void close() throws IOException {
            server.close();
        }
    }

    @Test
    public void getAndPostReturnStatusHeadersAndBody() throws Exception {
        Response get = new Request("NewSwitch.html", null).sendWithRetry(sw.getURL());
        assertEquals(200, get.getStatus());
        assertEquals("Lost", get.getParams().get("Weblicense"));
        assertTrue(get.getData().contains("--BEGIN SWITCH INFORMATION\nswFWVersion=v6.1.0\n"));

        String token = sw.openSession("admin");
        Hashtable params = new Hashtable();
        params.put("Authorization", "Token " + token);
        String form = "Session=" + URLEncoder.encode("--BEGIN SESSION\naction=apply\nadName=AD2\n--END SESSION\n", "UTF-8");
        Response post = new Request("session.html", params, form).sendWithRetry(sw.getURL());
        assertEquals(200, post.getStatus());
        assertTrue(post.getData().contains("rc=0\nadId=2\nadName=AD2\n"));
        assertEquals("AD2", sw.getSession(token).adName);

        BlockingQueue<Object[]> received = new ArrayBlockingQueue<>(1);
        // This send hands the response to the receiver on another thread. The queue also records
        // that thread, so the test can check it differs from the caller.
        new Request("HaCp.html", null).send(sw.getURL(), r -> received.add(new Object[] { r, Thread.currentThread() }));
        Object[] got = received.poll(20, TimeUnit.SECONDS);
        assertTrue(((Response) got[0]).getData().contains("cpName=CP0"));
        assertNotSame(Thread.currentThread(), got[1]);
    }

    @Test
    public void stoppedSwitchIsTriedMaxRetryTimesThenAnswersMinusOne() throws Exception {
        URL dead;
        // The server is opened and closed at once, which leaves a port with nothing listening. Its
        // body is never used.
        try (RawServer gone = new RawServer("")) {
            dead = gone.url();
        }
        long start = System.currentTimeMillis();
        // Three tries with the 300 passed in must take at least 600 ms before FATAL_COMM_ERROR is
        // returned.
        Response r = new Request("NewSwitch.html", null).sendWithRetry(dead, 300, 3, 20000);
        assertEquals(Response.FATAL_COMM_ERROR, r.getStatus());
        assertTrue(System.currentTimeMillis() - start >= 600);

        start = System.currentTimeMillis();
        // A plain send makes one try and fails in well under 300 ms.
        assertEquals(Response.FATAL_COMM_ERROR, new Request("NewSwitch.html", null).send(dead).getStatus());
        assertTrue(System.currentTimeMillis() - start < 300);
    }

    @Test
    public void busyGivesMinusFourAfterOneMoreTry() throws Exception {
        // An ErrorCode of -2 in the body gives FICON_BUSY_ERROR with the ErrorMessage text. Only
        // two connections are made even though 4 is passed.
        try (RawServer busy = new RawServer("ErrorCode=-2\nErrorMessage=CUP busy;try later\n")) {
            Response r = new Request("port.html", null, "a=1").sendWithRetry(busy.url(), 10, 4, 20000);
            assertEquals(Response.FICON_BUSY_ERROR, r.getStatus());
            assertEquals("CUP busy;try later", r.getException().getMessage());
            assertEquals(2, busy.connections.get());
        }
        sw.set("ficonBusy", "Device is busy");
        Response r = new Request("port.html", null, "a=1").sendWithRetry(sw.getURL(), 10, 4, 20000);
        assertEquals(Response.FICON_BUSY_ERROR, r.getStatus());
        assertEquals("Device is busy", r.getException().getMessage());
    }

    @Test
    public void slowReplyTimesOutWithMinusTwo() throws Exception {
        try (RawServer silent = new RawServer(null)) {
            // The silent server never answers, so the 300 ms limit ends the request with
            // HTTP_TIMEOUT_ERROR.
            Response r = new Request("NewSwitch.html", null).sendWithRetry(silent.url(), 0, 1, 300);
            assertEquals(Response.HTTP_TIMEOUT_ERROR, r.getStatus());
            assertEquals("HTTP connection timed out.", r.getException().getMessage());

            BlockingQueue<Response> received = new ArrayBlockingQueue<>(2);
            // The receiver gets the timeout exactly once; a second poll must come back empty.
            new Request("NewSwitch.html", null).send(silent.url(), received::add, 300);
            assertEquals(Response.HTTP_TIMEOUT_ERROR, received.poll(20, TimeUnit.SECONDS).getStatus());
            assertNull("the receiver gets the timeout once", received.poll(1, TimeUnit.SECONDS));

            // A thread interrupted while it waits, as a poller being stopped, keeps its interrupt.
            Thread caller = Thread.currentThread();
            // The interrupt arrives 100 ms into a 500 ms wait. The request still ends as a
            // timeout, and Thread.interrupted shows the flag was kept; the call also clears it for
            // the rest of the test.
            new Thread(() -> {
                Gui.sleep(100);
                caller.interrupt();
            }).start();
            assertEquals(Response.HTTP_TIMEOUT_ERROR, new Request("NewSwitch.html", null).send(silent.url(), 500).getStatus());
            assertTrue(Thread.interrupted());
        }
    }

    @Test
    public void forbiddenGivesMinusThree() throws Exception {
        sw.set("interfaceDisabled", "1");
        Response r = new Request("NewSwitch.html", null).sendWithRetry(sw.getURL());
        assertEquals(Response.FATAL_SECURITY_ERROR, r.getStatus());
        assertEquals("Interface Disabled. Please close your application.", r.getException().getMessage());
        // A forbidden reply does not set the Web license lost flag.
        assertFalse(r.isWebLicenseLost());
    }

    @Test
    public void debugAndSuppressListsDecideWhichRequestsLogTheirTransport() throws Exception {
        // With the HTTP module on and a debug list holding "HaCp", only requests whose file
        // matches log their transport. Adding HaCp.html to the suppress list silences it again. A
        // null list lets every request log.
        Debug.setDebug(Debug.HTTP_TRANSPORT_MODULE, true);
        Request.setDebugFiles(new ArrayList(Arrays.asList("HaCp")));
        assertEquals("", transportLog("NewSwitch.html"));
        assertTrue(transportLog("HaCp.html").contains("**** sending get request for file " + sw.getURL() + "HaCp.html"));
        Request.addSuppressFile("HaCp.html");
        assertEquals("", transportLog("HaCp.html"));
        Request.setDebugFiles((List) null);
        assertTrue(transportLog("NewSwitch.html").contains("Received Response:"));
    }

    /**
     * Keeps only "[HTTP]" lines and drops " gets exception " lines, so the result shows whether
     * the request logged its transport.
     */
    private static String transportLog(String file) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            new Request(file, null).sendWithRetry(sw.getURL());
        } finally {
            System.setOut(out);
        }
        StringBuilder sb = new StringBuilder();
        for (String line : captured.toString().split("\n"))
            if (line.startsWith("[HTTP]") && !line.contains(" gets exception "))
                sb.append(line).append('\n');
        return sb.toString();
    }

    @Test
    public void invalidArgumentsThrow() throws Exception {
        Request r = new Request("NewSwitch.html", null);
        // The four rows are invalid in turn: a null URL, a negative first number, a zero second
        // number and a negative third number.
        Object[][] calls = { { null, 0, 1, 0 }, { sw.getURL(), -1, 1, 0 }, { sw.getURL(), 0, 0, 0 },
                { sw.getURL(), 0, 1, -1 } };
        for (Object[] c : calls) {
            try {
                r.sendWithRetry((URL) c[0], (Integer) c[1], (Integer) c[2], (Integer) c[3]);
                fail(Arrays.toString(c));
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage().startsWith("Invalid parameters"));
            }
        }
        try {
            // A null receiver is rejected with the same message prefix.
            r.sendWithRetry(sw.getURL(), (ResponseReceiver) null);
            fail("no receiver");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("Invalid parameters"));
        }
        try {
            Request.setDefaultMaxRetries(-1);
            fail("negative retries");
        } catch (IllegalArgumentException e) {
            // The rejected value leaves the default at 4.
            assertEquals(4, Request.getDefaultMaxRetries());
        }
    }

    @Test
    public void convertTimeFromMillis() {
        // Zero gives "0 ms" with no trailing space. Otherwise units from the largest non-zero one
        // down are each followed by a space, and once one appears the smaller ones show even when
        // 0. Example: 3723004 = 3600000 + 120000 + 3000 + 4, giving "1 h 2 m 3 s 4 ms ".
        assertEquals("0 ms", Request.convertTimeFromMillis(0));
        assertEquals("5 ms ", Request.convertTimeFromMillis(5));
        assertEquals("1 m 0 s 0 ms ", Request.convertTimeFromMillis(60000));
        assertEquals("1 h 2 m 3 s 4 ms ", Request.convertTimeFromMillis(3723004));
    }
}
