/*
 * Opens windows so that SwitchHAMonitor.init starts the shared SwitchChangeMonitor, then changes
 * attributes on the switch and runs polls to see which changes the monitor reports. The glass pane
 * records the warning text, so its wording and line wrapping can be compared for two window
 * widths. Other checks cover that a repeated init keeps one poller thread, and that getInstance
 * builds a new monitor after cleanUp.
 */
package com.obroren.web.common.change;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obroren.web.Gui;
import com.obroren.web.SwitchTest;
import com.obroren.web.common.SwitchHAMonitor;

import java.util.Arrays;
import java.util.Collections;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Test;

/**
 * The change monitor that SwitchHAMonitor.init starts. Its polls are two minutes apart, so
 * the test stops the first poller once it has read the baseline and starts one poll at a time.
 */
public class SwitchChangeMonitorTest extends SwitchTest {
    /**
     * Gui.threads matches this suffix of the poller thread's class name.
     */
    private static final String POLLER = "SwitchChangeMonitor$ChangePoller";

    @After
    public void closeWindows() {
        // Polling is stopped before the windows go, and the attributes the tests change are set
        // back for the next test.
        SwitchChangeMonitor.getInstance().stopPolling();
        Gui.disposeAll();
        sw.set("swFWVersion", "v6.1.0");
        sw.set("worldname", "10:00:00:60:69:80:04:0a");
        sw.set("swType", "10");
        sw.set("maxPort", "64");
    }

    /** Opens a window, lets SwitchHAMonitor.init start the monitor, waits for the baseline. */
    private static Gui.RecordingGlassPane watch(int width) {
        JFrame frame = new JFrame();
        frame.setSize(width, 300);
        frame.setVisible(true);
        Gui.RecordingGlassPane glass = new Gui.RecordingGlassPane(frame);
        SwitchHAMonitor.init(frame, sw.getURL(), "Test");
        SwitchChangeMonitor scm = SwitchChangeMonitor.getInstance();
        // A response status of 200 shows that the baseline read has finished.
        Gui.await("baseline", () -> scm.getResponseStatus() == 200);
        scm.stopPolling();
        return glass;
    }

    @Test
    public void newWorldWideNameCoversTheWindowAndStopsPolling() {
        Gui.RecordingGlassPane glass = watch(600);
        SwitchChangeMonitor scm = SwitchChangeMonitor.getInstance();
        sw.set("swFWVersion", "v7.0.0");
        scm.startPolling();
        Gui.await("firmware read", scm::isFirmwareChanged);
        // A firmware change is recorded as changed but leaves the glass pane hidden.
        assertEquals(Arrays.asList("swFWVersion"), scm.getChangedAttributes());
        assertFalse(glass.isVisible());
        scm.stopPolling();

        sw.set("worldname", "10:00:00:60:69:80:04:0b");
        scm.startPolling();
        Gui.await("warning", glass::isVisible);
        // At a width of 600 the warning keeps its long lines; at 300 the same text is wrapped into
        // shorter lines.
        assertEquals("The following critical switch attribute(s) are changed.\n[World Wide Name]\n"
                + "This requires WebTools to be stopped and restarted.\n \n", glass.message);
        // After the world-name warning, the poller thread is expected to end on its own.
        assertEquals(SwitchChangeMonitor.class, Gui.await("poller ended", () -> Gui.threads(POLLER) == 0
                ? SwitchChangeMonitor.class : null));
    }

    @Test
    public void typeAndMaxPortChangesInANarrowWindow() {
        Gui.RecordingGlassPane glass = watch(300);
        SwitchChangeMonitor scm = SwitchChangeMonitor.getInstance();
        sw.set("swType", "12");
        sw.set("maxPort", "32");
        scm.startPolling();
        Gui.await("warning", glass::isVisible);
        assertTrue(scm.isSwTypeChanged() && scm.isMaxPortChanged() && !scm.isWWNChanged());
        assertEquals("The following critical switch\nattribute(s) are changed.\n[Switch Type]\n"
                + "[Maximum Port Number]\nThis requires WebTools to be \nstopped and restarted.\n\n", glass.message);
    }

    @Test
    public void secondInitKeepsOnePollerAndGetInstanceStartsAgainAfterCleanUp() {
        JFrame frame = new JFrame();
        frame.setVisible(true);
        SwitchHAMonitor.init(frame, sw.getURL(), "Test");
        SwitchChangeMonitor.init(frame, sw.getURL());
        // The second init does not add a poller: one thread is running.
        assertEquals(1, Gui.threads(POLLER));
        SwitchChangeMonitor scm = SwitchChangeMonitor.getInstance();
        Gui.await("reading", () -> scm.getResponseStatus() == 200);
        SwitchHAMonitor.drop(frame);
        // After drop and cleanUp, getInstance is expected to build and start a new monitor, not
        // return the old one.
        SwitchChangeMonitor.cleanUp();

        // A switch that leaves out its world name: the new monitor reads it as unchanged.
        sw.set("worldname", "");
        SwitchChangeMonitor again = SwitchChangeMonitor.getInstance();
        Gui.await("reading", () -> again != scm && again.getResponseStatus() == 200);
        // The new monitor's first read makes the empty world name its baseline, so nothing is
        // reported as changed.
        assertEquals(Collections.emptyList(), again.getChangedAttributes());
        SwitchChangeMonitor.cleanUp();
        SwitchChangeMonitor last = SwitchChangeMonitor.getInstance();
        // A second cleanUp followed by getInstance again gives a distinct monitor that completes a
        // read.
        Gui.await("reading", () -> last != again && last.getResponseStatus() == 200);
    }
}
