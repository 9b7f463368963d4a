package com.obroren.web.common.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obroren.web.Gui;
import com.obroren.web.SwitchTest;
import com.obroren.web.common.SwitchHAMonitor;
import com.obroren.web.net.Request;
import com.obroren.web.net.Response;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Test;

/** The web license checks, their change events, the license message and the poller. */
public class LicenseHandlerTest extends SwitchTest {
    /**
     * This is the start of the message on a 600-pixel-wide frame. NARROW is the same text broken
     * into short lines, as shown on a 300-pixel-wide frame.
     */
    private static final String WIDE = "Please close current Web Tools session immediately.\n \nTo add Web license";
    private static final String NARROW = "\nPlease close current Web Tools\nsession immediately.\n";

    @After
    public void closeWindows() {
        Gui.disposeAll();
    }

    /**
     * Joins status text, reason and message with "|" so that one string comparison checks all
     * three; a null part shows as "null".
     */
    private static String status(List<LicenseEvent> events, int i) {
        LicenseEvent e = events.get(i);
        return LicenseEvent.getStatusText(e.getLicenseStatus()) + "|" + e.getReason() + "|" + e.getMessage();
    }

    @Test
    public void webLicenseFromAReplyAConnectionAndTheCheckPage() throws Exception {
        LicenseHandler handler = new LicenseHandler();
        List<LicenseEvent> events = new ArrayList<>();
        handler.addLicenseListener(events::add);
        Response reply = new Request("NewSwitch.html", null).sendWithRetry(sw.getURL());
        assertFalse(handler.hasWebLicense(reply));
        // The second identical check fires nothing, so only one event is recorded.
        assertFalse(handler.hasWebLicense(reply));
        assertEquals(1, events.size());
        assertEquals("License Absent|The switch has no Web license. To use Web Tools, add a Web license to the switch."
                + "|WEB_LICENSE_MISSING", status(events, 0));

        // A body of "page" counts as licensed and a body of "License Missing" as not. These fire
        // events 1 and 2, with null reason and message.
        assertTrue(handler.hasWebLicense(new Response(null, 200, new Hashtable(), "page", null)));
        assertFalse(handler.hasWebLicense(new Response(null, 200, new Hashtable(), "License Missing", null)));
        // The status stays absent, but event 3 carries the reason text and event 4 an empty
        // reason. A change of reason alone is therefore reported.
        assertFalse(handler.hasWebLicense(new URL(sw.getURL(), "weblicchk.html").openConnection()));
        assertFalse(handler.hasWebLicense(sw.getURL()));
        assertEquals("License Present|null|null", status(events, 1));
        assertEquals("License Absent|null|null", status(events, 2));
        assertEquals("License Absent|The switch has no Web license. To use Web Tools, add a Web license to the switch."
                + "|null", status(events, 3));
        assertEquals("License Absent||null", status(events, 4));

        File dir = Files.createTempDirectory("pages").toFile();
        // All files hold the same body, so only the file name decides the status. webexpired.htm
        // gives Expired, license.htm and licenseAuth.html give Absent, and switch.html gives
        // Present.
        String[][] pages = { { "webexpired.htm", "License Expired" }, { "license.htm", "License Absent" },
                { "switch.html", "License Present" }, { "licenseAuth.html", "License Absent" } };
        for (String[] p : pages) {
            File f = new File(dir, p[0]);
            Files.write(f.toPath(), "page".getBytes());
            // hasWebLicense returns true only when the fired status is License Present.
            assertEquals(p[1].equals("License Present"), handler.hasWebLicense(f.toURI().toURL().openConnection()));
            assertEquals(p[1], LicenseEvent.getStatusText(events.get(events.size() - 1).getLicenseStatus()));
        }
        // The 5 events before the loop plus one per page give 9.
        assertEquals(9, events.size());
    }

    @Test
    public void licenseChangeTransitions() {
        LicenseHandler handler = new LicenseHandler();
        int web = LicenseEvent.LIC_TYPE_WEB;
        // The handler remembers the last status and reason for each license type. Repeating the
        // same pair returns false; a new reason or a new status returns true, even when the other
        // part is unchanged.
        assertTrue(handler.isLicenseChange(web, LicenseEvent.LIC_STATUS_ABSENT, null));
        assertFalse(handler.isLicenseChange(web, LicenseEvent.LIC_STATUS_ABSENT, null));
        assertTrue(handler.isLicenseChange(web, LicenseEvent.LIC_STATUS_ABSENT, "reason"));
        assertFalse(handler.isLicenseChange(web, LicenseEvent.LIC_STATUS_ABSENT, "reason"));
        assertTrue(handler.isLicenseChange(web, LicenseEvent.LIC_STATUS_PRESENT, "reason"));
        assertTrue(handler.isLicenseChange(web, LicenseEvent.LIC_STATUS_PRESENT, null));
    }

    @Test
    public void webLicenseListenerCoversTheWindow() {
        // Each row holds the frame width, status, message, reason and expected start of the
        // glass-pane text, or null when nothing should show. Status 1, 2 and 5 give the absent,
        // expired and unknown texts. With FABRIC_LICENSE_MISSING the event's own message is shown,
        // with line breaks that depend on the width. Status 0 shows nothing.
        Object[][] cases = { { 600, 1, "text", null, "Switch Web license is absent. " + WIDE },
                { 300, 1, "text", null, "Switch Web license is absent. " + NARROW },
                { 600, 2, "text", null, "Switch Web license is expired. " + WIDE },
                { 300, 5, "text", null, "Switch Web license is unknown. " + NARROW },
                { 300, 1, "A The B been C please D", "FABRIC_LICENSE_MISSING", "A \nThe B \nbeen C \nplease D" },
                { 600, 1, "Fabric license missing. To add it, telnet.", "FABRIC_LICENSE_MISSING",
                        "Fabric license missing. \nTo add it, telnet." },
                { 600, 0, "text", null, null } };
        for (Object[] c : cases) {
            LicenseHandler handler = new LicenseHandler();
            JFrame frame = new JFrame();
            frame.setSize((Integer) c[0], 300);
            // The recording glass pane keeps the last message and its visibility for the asserts.
            Gui.RecordingGlassPane glass = new Gui.RecordingGlassPane(frame);
            handler.addWebLicenseListener(frame);
            handler.fireLicenseChange(new LicenseEvent(LicenseEvent.LIC_TYPE_WEB, (Integer) c[1], (String) c[2],
                    (String) c[3]));
            // For status 0 the pane gets no message and stays hidden.
            if (c[4] == null) {
                assertNull(glass.message);
                assertFalse(glass.isVisible());
            } else {
                assertTrue(glass.message, glass.message.startsWith((String) c[4]));
                assertTrue(glass.isVisible());
            }
            handler.removeWebLicenseListener(null);
            frame.dispose();
        }
    }

    @Test
    public void attachPollsTheSwitchOnce() {
        JFrame frame = new JFrame();
        frame.setSize(600, 300);
        frame.setVisible(true);
        Gui.RecordingGlassPane glass = new Gui.RecordingGlassPane(frame);
        // The monitor is given the frame and the switch URL before the shared handler is attached.
        SwitchHAMonitor.init(frame, sw.getURL(), "Test");
        LicenseHandler handler = LicenseHandler.getInstance();
        handler.addWebLicenseListener(frame);
        handler.attach();
        // A second attach must not start another poller; the thread count by name checks this.
        handler.attach();
        // The poller reports on its own thread, so the test waits for the pane to become visible
        // before reading the message.
        Gui.await("license message", glass::isVisible);
        assertTrue(glass.message.startsWith("Switch Web license is absent. " + WIDE));
        assertEquals(1, Gui.threads("LicenseHandler$LicensePoller"));
    }
}
