/*
 * Tests SwitchHAMonitor against the switch: the status dialog while the switch is down and after
 * it returns, the status text for two switch types, the panes for failed, forbidden and busy
 * replies, and the hardware capability. Before each test the switch gets DEFAULTS and a fresh
 * monitor window is opened; after each test every window is disposed. checkSwitchStatus blocks
 * until its dialog is answered, so async runs it on a pool thread. Meanwhile the test thread
 * drives the GUI and then reads the option it returned.
 */
package com.obroren.web.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obroren.stubs.AppletHost;
import com.obroren.stubs.SwitchStandIn;
import com.obroren.web.Gui;
import com.obroren.web.SwitchTest;
import com.obroren.web.common.hc.HardwareCapWrapper;
import com.obroren.web.net.Request;
import com.obroren.web.net.Response;
import com.obroren.web.net.SWCommException;
import com.obroren.web.secsan.SecureSANManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The switch status dialog, the dialogs for a failed reply, the hardware capability. */
public class SwitchHAMonitorTest extends SwitchTest {
    /**
     * Values restored before every test, so a test that changes swType, maxPort, subSwitch,
     * ficonBusy or interfaceDisabled does not leak into the next.
     */
    private static final String[][] DEFAULTS = { { "swType", "10" }, { "swFWVersion", "v6.1.0" },
            { "maxPort", "64" }, { "subSwitch", "0" }, { "ficonBusy", "" }, { "interfaceDisabled", "0" } };

    @Before
    public void initMonitor() {
        for (String[] d : DEFAULTS)
            sw.set(d[0], d[1]);
        init();
    }

    @After
    public void closeWindows() {
        Gui.disposeAll();
    }

    /** A new window, so init builds a new monitor that reads the switch again. */
    private static void init() {
        JFrame frame = new JFrame();
        frame.setSize(500, 300);
        frame.setVisible(true);
        SwitchHAMonitor.init(frame, sw.getURL(), "Test");
    }

    private static CompletableFuture<Integer> async(Supplier<Integer> check) {
        // supplyAsync uses the common pool, so the call does not block the test thread that has to
        // click its dialog.
        return CompletableFuture.supplyAsync(check);
    }

    private static JTextArea statusText() {
        // The status dialog is found as a showing SwitchHAMonitor window, and its text is the
        // first JTextArea inside it. While the dialog is not yet showing, the call yields null and
        // await keeps polling.
        return Gui.await("status dialog", () -> Gui.first(JTextArea.class, Gui.first(SwitchHAMonitor.class, null)));
    }

    @Test
    public void statusDialogPollsUntilTheSwitchAnswers() throws Exception {
        // The port is kept so the switch can be restarted at the same URL that the monitor was
        // given.
        int port = sw.getURL().getPort();
        // The switch is stopped before the check, so the first text shown is the not-accessible
        // message.
        sw.stop();
        CompletableFuture<Integer> option = async(SwitchHAMonitor::checkSwitchStatus);
        JTextArea text = statusText();
        assertTrue(text.getText().startsWith("The switch is not currently accessible."));
        // Back, the switch answers, but without a web license: polling stops at the license check.
        sw = new SwitchStandIn(port, SwitchStandIn.load("stubs/switch.properties"));
        // Polled, because the dialog's text changes on its own once the restarted switch answers.
        Gui.await("switch back", () -> text.getText().startsWith("Failed to retrieve the switch status."));
        Gui.click(Gui.first(SwitchHAMonitor.class, null), "OK");
        // OK yields S_OK even though retrieving the status failed.
        assertEquals(SwitchHAMonitor.S_OK, (int) option.get(20, TimeUnit.SECONDS));

        // A full status read while the switch is up, which comes before the down case below.
        switchStatus();
        sw.stop();
        option = async(SwitchHAMonitor::checkSwitchStatus);
        JTextArea again = statusText();
        // A switch-time tick while the switch is still down leaves the message as it is, although
        // an earlier showing got a reply.
        Gui.first(SwitchHAMonitor.class, null).switchTimeInfoChanged("Thu Dec 17 2026 10:00:00 GMT", 0, null);
        // An empty call on the event thread returns only after the events queued before it have
        // run, including any update the tick queued.
        Gui.onEdt(() -> null);
        assertTrue(Gui.onEdt(again::getText).startsWith("The switch is not currently accessible."));
        Gui.click(Gui.first(SwitchHAMonitor.class, null), "Cancel");
        // Cancel yields S_CANCEL.
        assertEquals(SwitchHAMonitor.S_CANCEL, (int) option.get(20, TimeUnit.SECONDS));
        // Restarted so that later tests and stopSwitch find a running switch.
        sw = new SwitchStandIn(port, SwitchStandIn.load("stubs/switch.properties"));
    }

    @Test
    public void statusTextForTheTwoSwitchKinds() throws Exception {
        assertTrue(switchStatus().contains("\nCurrent Active CP: CP0 (Active)\n"
                + "Most recent HA event: Failover occurred at Tue Dec 15 10:20:30 2026\n\nSwitch connection is restored."));
        // The monitor read v6.1.0 when it was initialised, so after this change the text is
        // expected to report the running version and the switch's version as out of sync.
        sw.set("swType", "12");
        sw.set("swFWVersion", "v7.0.0");
        String shown = switchStatus();
        assertTrue(shown, shown.startsWith("Firmware version you are running: v6.1.0\n"
                + "Current Firmware Version on the switch: v7.0.0\nCurrent switch time: "));
        assertTrue(shown.contains("\nMost recent Failover occurred at Tue Dec 15 10:20:30 2026"));
        assertTrue(shown.contains("not in sync with the version\ncurrently on switch."));
    }

    /** The status text with the switch up, answered with OK. */
    private static String switchStatus() throws Exception {
        CompletableFuture<Integer> option = async(SwitchHAMonitor::checkSwitchStatus);
        JTextArea text = statusText();
        // Waits for the text to start with "Firmware", because earlier text may show before the
        // reply arrives.
        Gui.await("status", () -> text.getText().startsWith("Firmware"));
        String shown = Gui.onEdt(text::getText);
        Gui.click(Gui.first(SwitchHAMonitor.class, null), "OK");
        assertEquals(SwitchHAMonitor.S_OK, (int) option.get(20, TimeUnit.SECONDS));
        return shown;
    }

    @Test
    public void failedRepliesShowTheirMessages() throws Exception {
        // Each case pairs a reply status with the start of the expected message; for -7 the
        // message is not expected to go on with the verify sentence.
        Object[][] cases = { { -1, "Failed to get switch response. refused\nPlease verify the status of your last" },
                { -2, "Failed to get switch response. Please verify the status\nof your last operation" },
                { -7, "Failed to get switch response. refused" } };
        for (Object[] c : cases) {
            Response failed = new Response(null, (Integer) c[0], new SWCommException("refused"));
            CompletableFuture<Integer> option = async(() -> SwitchHAMonitor.checkSwitchStatus(failed, true));
            assertTrue(Gui.answerOptionPane("OK").startsWith((String) c[1]));
            // Each failed reply ends in S_CANCEL after its pane is answered with OK.
            assertEquals(SwitchHAMonitor.S_CANCEL, (int) option.get(20, TimeUnit.SECONDS));
        }
        Response lost = new Response(null, -1, new SWCommException("refused"));
        // Called on the test thread with nobody answering a dialog, so this three-argument form
        // has to return without waiting for one.
        assertEquals(SwitchHAMonitor.S_CANCEL, SwitchHAMonitor.checkSwitchStatus(lost, true, true));
        // A status of 200 gives S_OK directly, again without a dialog.
        assertEquals(SwitchHAMonitor.S_OK, SwitchHAMonitor.checkSwitchStatus(new Response(null, 200, null)));
    }

    @Test
    public void forbiddenReplyShowsTheSecurityErrorAndReloadsThePage() throws Exception {
        // Synchronized because showDocument is called from whatever thread the monitor uses, not
        // necessarily the test thread.
        List<String> documents = Collections.synchronizedList(new ArrayList<String>());
        JApplet applet = new JApplet();
        // A host whose showDocument only records each URL it is asked to show.
        AppletHost host = new AppletHost(applet, sw.getURL(), new HashMap<String, String>()) {
            public void showDocument(URL url) {
                documents.add(url.toString());
            }
        };
        host.getFrame().setVisible(true);
        SwitchHAMonitor.init(applet, "Test");
        // Makes the switch refuse the next request, which gives the forbidden reply that is
        // checked below.
        sw.set("interfaceDisabled", "1");
        Response forbidden = new Request("NewSwitch.html", null).sendWithRetry(sw.getURL());
        CompletableFuture<Integer> option = async(() -> SwitchHAMonitor.checkSwitchStatus(forbidden));
        assertEquals("Security fatal error: Interface Disabled. Please close your application.",
                Gui.answerOptionPane("OK"));
        assertEquals(SwitchHAMonitor.S_CANCEL, (int) option.get(20, TimeUnit.SECONDS));
        // Exactly one document is shown after the pane is answered: the switch URL itself.
        assertEquals(Collections.singletonList(sw.getURL().toString()), documents);
    }

    @Test
    public void ficonBusyOffersResetRetryAndCancel() throws Exception {
        sw.set("ficonBusy", "CUP busy;try later");
        Response busy = new Request("port.html", null, "a=1").sendWithRetry(sw.getURL(), 10, 4, 20000);
        // The busy message on the switch makes the reply carry FICON_BUSY_ERROR.
        assertEquals(Response.FICON_BUSY_ERROR, busy.getStatus());
        // Answer text and expected option: Retry gives 2 and Cancel gives 0. ficonBusy stays set
        // through both, so the same reply can be reused.
        String[][] answers = { { "Retry", "2" }, { "Cancel", "0" } };
        for (String[] a : answers) {
            CompletableFuture<Integer> option = async(() -> SwitchHAMonitor.checkSwitchStatus(busy));
            // The semicolon in "CUP busy;try later" is expected to appear as a line break in the
            // message.
            assertTrue(Gui.answerOptionPane(a[0]).startsWith("Failed to process last operation.\nCUP busy\ntry later\n"));
            assertEquals(Integer.parseInt(a[1]), (int) option.get(20, TimeUnit.SECONDS));
        }
        // A session is bound and authenticated before Reset Allegiance is chosen. That answer
        // gives S_OK and leaves ficonBusy empty on the switch.
        SecureSANManager.bindPeerName(sw.getURL().toString());
        SecureSANManager.getInstance().initAuthen(sw.openSession("admin"));
        CompletableFuture<Integer> option = async(() -> SwitchHAMonitor.checkSwitchStatus(busy));
        Gui.answerOptionPane("Reset Allegiance");
        assertEquals(SwitchHAMonitor.S_OK, (int) option.get(20, TimeUnit.SECONDS));
        assertEquals("", sw.get("ficonBusy"));
    }

    @Test
    public void hardwareCapabilityOfTheDescribedSwitch() throws Exception {
        // Each row holds swType, maxPort, subSwitch, the expected configured slots, the slot to
        // check, that slot's first user port, and its port count. For example, type 10 with
        // maxPort 128 and subSwitch 2 gives slots 1-4 and 7-10, and slot 8 starts at user port 80
        // with 16 ports.
        Object[][] switches = { { "10", "64", "0", new int[] { 1, 2, 3, 4 }, 2, 16, 16 },
                { "10", "64", "1", new int[] { 7, 8, 9, 10 }, 8, 16, 16 },
                { "10", "128", "2", new int[] { 1, 2, 3, 4, 7, 8, 9, 10 }, 8, 80, 16 },
                { "12", "32", "3", new int[] { 0 }, 0, 0, 32 }, { "10", "", "0", new int[] { 1, 2, 3, 4 }, 4, 48, 16 } };
        for (Object[] s : switches) {
            sw.set("swType", (String) s[0]);
            sw.set("maxPort", (String) s[1]);
            sw.set("subSwitch", (String) s[2]);
            init();
            HardwareCapWrapper hw = SwitchHAMonitor.getHardwareCapWrapper();
            assertArrayEquals((int[]) s[3], hw.getConfiguredSlots());
            assertEquals(s[5], hw.getUserPortsForSlot((Integer) s[4])[0]);
            assertEquals(s[6], hw.getPortsForSlot((Integer) s[4]).length);
        }

        // Each row holds the key to spoil, its bad value and the exception message expected from
        // getHardwareCapWrapper.
        String[][] bad = { { "subSwitch", "", "Missing subSwitch" }, { "swType", "abc", "Invalid swType=abc" },
                { "maxPort", "x", "Invalid maxPort=x" }, { "swType", "999", "Missing maxPort" } };
        for (String[] b : bad) {
            // Defaults are restored first, so each row has only its own bad value; the swType 999
            // row also clears maxPort.
            initMonitor();
            sw.set(b[0], b[1]);
            if (b[0].equals("swType") && b[1].equals("999"))
                sw.set("maxPort", "");
            init();
            try {
                SwitchHAMonitor.getHardwareCapWrapper();
                // fail throws an AssertionError, which is not an Exception, so a missing exception
                // is not caught by the block below.
                fail(b[2]);
            } catch (Exception e) {
                assertEquals(b[2], e.getMessage());
            }
        }
    }
}
