/*
 * Opens the example window against the test switch, reads its hardware text and time label on the
 * event thread, and waits for the glass pane to show. It then sets a busy value on the switch,
 * clicks Send request, answers the resulting option pane with Reset Allegiance, and polls the
 * switch until the busy value is empty again.
 */
package com.obroren.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obroren.web.Gui;
import com.obroren.web.SwitchTest;
import com.obroren.web.net.Request;
import com.obroren.web.secsan.AwtUtil;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.Test;

/** The library's example against the switch stand-in: time, hardware, license message, a failed request. */
public class SwitchMonitorExampleTest extends SwitchTest {

    @Test
    public void exampleShowsTheSwitchAndHandsABusyReplyToTheMonitor() throws Exception {
        JFrame frame = SwitchMonitorExample.open(sw.getURL(), sw.openSession("admin"));
        String hardware = Gui.onEdt(() -> Gui.first(JTextArea.class, frame).getText());
        // The hardware text area is the first JTextArea in tree order, and it must list slots 1 to
        // 4 and the port range of slot 1.
        assertTrue(hardware, hardware.contains("Slots: [1, 2, 3, 4]\nSlot 1: 16 ports, user ports 0-15\n"));
        // The pattern takes a three-letter day name first and the zone GMT-05:00 last, so both the
        // format and the zone of the time are checked.
        assertTrue(Gui.onEdt(() -> Gui.first(JLabel.class, frame).getText()).matches("Switch time: \\w{3} .* GMT-05:00"));
        // Polled until the glass pane is visible, and fails once Gui's wait time runs out.
        Gui.await("license message", () -> AwtUtil.getGlassPane(frame).isVisible());

        sw.set("ficonBusy", "CUP busy");
        // Set before the click, so the request that the button sends uses the shorter interval.
        Request.setDefaultRetryInterval(100);
        Gui.click(null, "Send request");
        assertTrue(Gui.answerOptionPane("Reset Allegiance").startsWith("Failed to process last operation.\nCUP busy\n"));
        // await treats "" as a result and null as "keep polling", so the test passes only once
        // ficonBusy has been cleared.
        assertEquals("", Gui.await("reset", () -> sw.get("ficonBusy").isEmpty() ? "" : null));
    }
}
