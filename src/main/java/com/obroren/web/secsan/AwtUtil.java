package com.obroren.web.secsan;

import com.obroren.web.common.GlassPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * AWT helpers shared by the login windows and the switch monitors.
 */
public class AwtUtil {

	/**
	 * The nearest Frame that holds the component, the component itself included, or null.
	 */
	public static Frame getParentFrame(Component comp) {
		for (Component c = comp; c != null; c = c.getParent()) {
			if (c instanceof Frame)
				return (Frame)c;
		}
		return null;
	}

	/**
	 * The GlassPane of the container's root pane. A root pane that holds another kind of glass
	 * pane gets a new GlassPane; a container without a root pane gives null.
	 */
	public static GlassPane getGlassPane(Container container) {
		JRootPane rootPane = SwingUtilities.getRootPane(container);
		if (rootPane == null)
			return null;
		if (rootPane.getGlassPane() instanceof GlassPane)
			return (GlassPane)rootPane.getGlassPane();
		return new GlassPane(container);
	}

	public static GridBagConstraints getGBConstraints(int x, int y, double wx, double wy, int w, int h,
			boolean fillH, boolean fillV) {
		return getGBConstraints(x, y, wx, wy, w, h, new Insets(0, 0, 0, 0), fillH, fillV);
	}

	public static GridBagConstraints getGBConstraints(int x, int y, double wx, double wy, int w, int h,
			Insets insets, boolean fillH, boolean fillV) {
		return getGBConstraints(x, y, wx, wy, w, h, insets, GridBagConstraints.CENTER, fillH, fillV);
	}

	/**
	 * Cell x, y spanning w by h cells, with weights wx, wy; fillH and fillV choose the fill
	 * direction.
	 */
	public static GridBagConstraints getGBConstraints(int x, int y, double wx, double wy, int w, int h,
			Insets insets, int anchor, boolean fillH, boolean fillV) {
		int fill = GridBagConstraints.NONE;
		if (fillH && fillV)
			fill = GridBagConstraints.BOTH;
		else if (fillH)
			fill = GridBagConstraints.HORIZONTAL;
		else if (fillV)
			fill = GridBagConstraints.VERTICAL;
		return new GridBagConstraints(x, y, w, h, wx, wy, anchor, fill, insets, 0, 0);
	}
}
