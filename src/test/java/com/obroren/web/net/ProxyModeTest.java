package com.obroren.web.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obroren.stubs.SwitchStandIn;
import com.obroren.stubs.WtProxyClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Started from the management application (-Ddcfm.launch=true, set for this class by the
 * build), every request goes through its proxy client, with the same results as a direct one.
 */
public class ProxyModeTest {

    @Test
    public void requestsGoThroughTheProxyClient() throws Exception {
        SwitchStandIn sw = new SwitchStandIn(0, SwitchStandIn.load("stubs/switch.properties"));
        try {
            Response get = new Request("NewSwitch.html", null).sendWithRetry(sw.getURL());
            // The proxy client records the server address it last used; here that is the local
            // 1099 endpoint.
            assertEquals("127.0.0.1:1099", WtProxyClient.lastServer);
            assertEquals(200, get.getStatus());
            assertTrue(get.getData().contains("--BEGIN SWITCH INFORMATION\nswFWVersion=v6.1.0\n"));
            assertTrue(get.isWebLicenseLost());

            // Requests on many threads at once each get their own page back.
            String[][] pages = { { "HaCp.html", "--BEGIN CP\n" }, { "securityBanner.html", "--BEGIN BANNER\n" } };
            // 40 threads serve 2400 requests that alternate between two pages. Even indexes ask
            // for HaCp.html and odd ones for securityBanner.html, so each body can be matched to
            // its page by index.
            ExecutorService pool = Executors.newFixedThreadPool(40);
            List<Future<String>> bodies = new ArrayList<>();
            for (int i = 0; i < 2400; i++) {
                String page = pages[i % 2][0];
                bodies.add(pool.submit(() -> new Request(page, null).send(sw.getURL()).getData()));
            }
            for (int i = 0; i < bodies.size(); i++)
                assertTrue(pages[i % 2][0], bodies.get(i).get(60, TimeUnit.SECONDS).startsWith(pages[i % 2][1]));
            pool.shutdown();

            sw.set("ficonBusy", "Device is busy");
            Response busy = new Request("port.html", null, "a=1").sendWithRetry(sw.getURL(), 10, 4, 20000);
            assertEquals(Response.FICON_BUSY_ERROR, busy.getStatus());
            assertEquals("Device is busy", busy.getException().getMessage());

            // A disabled interface gives FATAL_SECURITY_ERROR through the proxy as well.
            sw.set("interfaceDisabled", "1");
            assertEquals(Response.FATAL_SECURITY_ERROR,
                    new Request("NewSwitch.html", null).sendWithRetry(sw.getURL()).getStatus());
        } finally {
            sw.stop();
        }
    }
}
