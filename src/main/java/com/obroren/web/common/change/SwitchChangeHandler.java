/*
 * Reacts to a switch change event by covering a component with a glass-pane message that lists
 * which critical attributes changed, and then stops the monitor's polling. The first constructor
 * uses one container as both the registered container and the component whose width and glass pane
 * are used. The second constructor pairs an applet with a separate component.
 */
package com.obroren.web.common.change;

import com.obroren.web.common.GlassPane;
import com.obroren.web.secsan.AwtUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;

import javax.swing.JApplet;

public class SwitchChangeHandler implements SwitchChangeListener {

    private Container container;

    private Component comp;

    private GlassPane glassPane;

    private static final String SHORT_WARNING_MSG_HEAD = "The following critical switch\n" +
	    "attribute(s) are changed.\n";

    private static final String SHORT_WARNING_MSG = "This requires WebTools to be \n" +
	    "stopped and restarted.\n\n";

    private static final String WARNING_MSG_HEAD = "The following critical switch attribute(s) are changed.\n";

    private static final String WARNING_MSG = "This requires WebTools to be stopped and restarted.\n \n";

    public SwitchChangeHandler(Container container) {
	this.container = container;
	comp = container;
	glassPane = AwtUtil.getGlassPane(container);

    }

    /**
     * Gives the applet only when the registered container is one; otherwise it returns null.
     */
    public JApplet getRegisteredApplet() {
	if (container instanceof JApplet)
	    return (JApplet) container;
	else
	    return null;
    }

    public SwitchChangeHandler(JApplet applet, Component c) {
	// The glass pane is looked up through the component, so a null applet, a null component or a
	// component that is not a Container is rejected.
	if (c == null || applet == null || !(c instanceof Container)) {
	    throw new IllegalArgumentException();
	} else {
	    container = applet;
	    comp = c;
	    glassPane = AwtUtil.getGlassPane((Container) c);
	}
    }

    public void SwitchAttributesChanged(SwitchChangeEvent e) {

	SwitchChangeMonitor scm = (SwitchChangeMonitor) e.getSource();

	StringBuffer sb = new StringBuffer();

	// Only these three attributes are reported. A firmware change alone still fires the event, but
	// it leaves the buffer empty, so no message is shown.
	if (scm.isWWNChanged())
	    sb.append("[World Wide Name]\n");

	if (scm.isSwTypeChanged())
	    sb.append("[Switch Type]\n");

	if (scm.isMaxPortChanged())
	    sb.append("[Maximum Port Number]\n");

	if (sb.length() > 0) {
	    glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
	    // A component narrower than 400 pixels gets the variant with extra line breaks.
	    if (comp.getWidth() < 400) {
		sb.insert(0, SHORT_WARNING_MSG_HEAD);
		sb.append(SHORT_WARNING_MSG);
	    } else {
		sb.insert(0, WARNING_MSG_HEAD);
		sb.append(WARNING_MSG);
	    }
	    glassPane.setMessage(sb.toString());
	    glassPane.setVisible(GlassPane.COVER_VIEW_OPTION, true);

	    // Stops further polling while the message is up. Other handlers later in the listener list
	    // still receive this same event.
	    scm.stopPolling();
	}

    }

}
