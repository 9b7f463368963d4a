package com.obroren.util;

import javax.swing.JProgressBar;

/**
 * A progress bar that shows activity of unknown length between start() and stop().
 */
public class CommonProgressBar extends JProgressBar {

	public void start() {
		setIndeterminate(true);
	}

	public void stop() {
		setIndeterminate(false);
	}
}
