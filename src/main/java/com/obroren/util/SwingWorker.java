package com.obroren.util;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a thread of its own, then finished() on the event thread.
 */
public abstract class SwingWorker {

	public abstract Object construct();

	/**
	 * Called on the event thread once construct() has returned.
	 */
	public void finished() {
	}

	public void start() {
		new Thread(new Runnable() {
			public void run() {
				try {
					construct();
				} finally {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							finished();
						}
					});
				}
			}
		}).start();
	}
}
