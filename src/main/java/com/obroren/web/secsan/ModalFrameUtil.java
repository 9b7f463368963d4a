package com.obroren.web.secsan;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Shows a JFrame as if it were a modal dialog.
 */
public class ModalFrameUtil {

	/**
	 * Shows the frame with the owner disabled and returns once the frame is hidden or closed. On
	 * the event thread, events keep being dispatched meanwhile; another thread just waits.
	 */
	public static void showAsModal(final JFrame frame, Frame owner) {
		final boolean[] done = { false };
		final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
		final Runnable finish = new Runnable() {
			public void run() {
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
				loop.exit();
			}
		};
		ComponentAdapter hidden = new ComponentAdapter() {
			public void componentHidden(ComponentEvent e) {
				finish.run();
			}
		};
		WindowAdapter closed = new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				finish.run();
			}
		};
		frame.addComponentListener(hidden);
		frame.addWindowListener(closed);
		if (owner != null)
			owner.setEnabled(false);
		try {
			frame.setVisible(true);
			if (EventQueue.isDispatchThread()) {
				loop.enter();
			} else {
				synchronized (done) {
					while (!done[0])
						done.wait();
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			frame.removeComponentListener(hidden);
			frame.removeWindowListener(closed);
			if (owner != null) {
				owner.setEnabled(true);
				owner.toFront();
			}
		}
	}
}
