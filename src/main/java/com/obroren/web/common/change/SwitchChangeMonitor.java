/*
 * Polls the switch status page on a background thread and notifies listeners when key attributes
 * change. The first reading of firmware, switch type, maximum port number and world wide name
 * becomes the baseline, and each later reading is compared with it. A single shared instance is
 * made through init, which also registers one SwitchChangeHandler per container. drop and cleanUp
 * undo this, and cleanUp stops polling once nothing is registered. Events are fired on the poller
 * thread, and a handler may stop polling from inside that call.
 */
package com.obroren.web.common.change;

import com.obroren.web.net.Debug;
import com.obroren.web.common.SwitchUtil;
import com.obroren.web.net.Request;
import com.obroren.web.net.Response;

import java.awt.Container;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JApplet;

public class SwitchChangeMonitor {

    /**
     * Add and remove replace this vector with an edited copy instead of changing it in place.
     */
    private Vector listeners;

    private HashMap handlers = new HashMap();

    private static SwitchChangeMonitor s_instance = null;

    private static final String SW_MONITOR_FILE_NAME = "NewSwitch.html";

    private String m_origFirmware = null;

    private String m_currFirmware = null;

    private String m_origWWN = null;

    private String m_currWWN = null;

    /**
     * -1 marks that no baseline has been read yet, and the first parsed value replaces it; the
     * switch type works the same way.
     */
    private int m_origMaxPort = -1;

    private int m_currMaxPort = 0;

    private int m_origSwType = -1;

    private int m_currSwType = 0;

    private Container m_container = null;

    private ChangePoller changePoller;

    private int respStatus = 0;

    private static URL codeBase = null;

    /**
     * 2 * 60 * 1000 = 120000 milliseconds, counted from the end of one poll to the start of the
     * next.
     */
    private final static int POLLING_INTERVAL = 2 * 60 * 1000;

    public static SwitchChangeMonitor init(JApplet applet) {
	return init(applet, applet.getCodeBase());
    }

    public static SwitchChangeMonitor init(Container container, URL peerUrl) {
	// Set even when the instance already exists, so the latest init call decides where every later
	// poll is sent.
	codeBase = peerUrl;
	// Locking on the shared string constant makes concurrent init calls create and swap the
	// instance one at a time.
	synchronized (SW_MONITOR_FILE_NAME) {
	    if (s_instance == null) {
		s_instance = new SwitchChangeMonitor(container);
	    } else {
		// a monitor bound to a different container is replaced; its poller polls whichever
		// monitor is current, so the new one keeps it
		if (s_instance.m_container != null && s_instance.m_container != container) {
		    ChangePoller poller = s_instance.changePoller;
		    s_instance = null;
		    s_instance = new SwitchChangeMonitor(container);
		    s_instance.changePoller = poller;
		}
	    }

	    if (container != null) {
		// Dropping first replaces any earlier handler for the same container, so each container
		// has at most one handler.
		drop(container);
		SwitchChangeHandler sch = new SwitchChangeHandler(container);
		s_instance.handlers.put(container, sch);
		s_instance.addSwitchChangeListener(sch);

	    }

	    try {
		// A failure is printed instead of thrown, so init still returns the instance.
		s_instance.startPolling();

	    } catch (Exception e) {
		e.printStackTrace();
	    }

	    return s_instance;
	}
    }

    public static SwitchChangeMonitor getInstance() {
	// If no monitor exists, this makes one with no container and no handler, polling the last
	// stored code base.
	if (s_instance == null)
	    init(null, codeBase);

	return s_instance;
    }

    public static void drop(Container container) {
	if (s_instance == null)
	    return;

	// A container without a handler is ignored. Polling keeps running; only cleanUp stops it.
	SwitchChangeHandler sch = (SwitchChangeHandler) s_instance.handlers.remove(container);
	if (sch != null) {
	    s_instance.removeSwitchChangeListener(sch);
	    sch = null;
	}

    }

    public static void cleanUp() {
	if (s_instance == null)
	    return;

	// Stops and discards the instance only when no handler and no listener remains; otherwise it
	// does nothing.
	if (s_instance.handlers.size() == 0 && (s_instance.listeners == null || s_instance.listeners.size() == 0)) {
	    s_instance.stopPolling();
	    s_instance = null;
	}

    }

    private SwitchChangeMonitor(Container container) {
	m_container = container;
    }

    /**
     * A poller still running is kept, so one poller runs at a time.
     */
    public void startPolling() {
	if ((changePoller != null) && changePoller.isAlive())
	    return;
	changePoller = new ChangePoller();
	changePoller.start();
    }

    /**
     * Interrupting breaks the poller's sleep and ends its loop. The join then waits for it to
     * finish, unless the poller itself is stopping: it ends at its next sleep.
     */
    public void stopPolling() {
	if ((changePoller != null) && changePoller.isAlive()) {
	    try {
		changePoller.interrupt();
		if (changePoller != Thread.currentThread())
		    changePoller.join();
	    } catch (InterruptedException ie) {
	    }
	    changePoller = null;
	}
    }

    /**
     * A null current firmware, before any reading, counts as unchanged.
     */
    public boolean isFirmwareChanged() {
	return m_currFirmware != null && !m_currFirmware.equals(m_origFirmware);
    }

    public boolean isWWNChanged() {
	if (m_currWWN != null) {
	    return !m_currWWN.equals(m_origWWN);
	} else {
	    return false;
	}
    }

    public boolean isMaxPortChanged() {
	return m_currMaxPort != m_origMaxPort;
    }

    public boolean isSwTypeChanged() {
	return m_currSwType != m_origSwType;
    }

    public int getResponseStatus() {
	return respStatus;
    }

    public ArrayList getChangedAttributes() {

	ArrayList changedAttrs = new ArrayList();

	if (isFirmwareChanged()) {
	    changedAttrs.add("swFWVersion");
	}

	if (isWWNChanged()) {
	    changedAttrs.add("worldname");
	}

	if (m_currMaxPort != m_origMaxPort) {
	    changedAttrs.add("maxPort");
	}

	if (m_currSwType != m_origSwType) {
	    changedAttrs.add("swType");
	}

	return changedAttrs;
    }

    /**
     * Fetches and parses the status page and updates the current values, taking the first value
     * seen for each attribute as its baseline. It fires an event when any value in this reading
     * differs from its baseline.
     */
    private void getCurrentNewSwitchInfo() {

	Response resp = null;
	Request req = new Request(SW_MONITOR_FILE_NAME, null);
	boolean dataChanged = false;
	HashMap h = null;

	resp = req.sendWithRetry(codeBase);
	int status = resp.getStatus();

	// For these statuses only the status is recorded, and the values from earlier readings stay as
	// they were.
	if (status == Response.FATAL_COMM_ERROR || status == Response.FATAL_SECURITY_ERROR || status == Response.HTTP_TIMEOUT_ERROR
		|| status == Response.FICON_BUSY_ERROR) {

	    respStatus = status;
	    dataChanged = false;

	} else {
	    respStatus = status;
	    // else parse data
	    Iterator result = SwitchUtil.parseInputStream(resp.getData());
	    // Only the last map the parser yields is used.
	    while (result != null && result.hasNext()) {
		h = (HashMap) result.next();
	    }
	    if (h != null) {

		String sSwType = null;
		String sMaxPort = null;

		if (h.containsKey("swFWVersion")) {

		    m_currFirmware = ((String) h.get("swFWVersion")).trim();
		    if (m_origFirmware == null) {
			m_origFirmware = m_currFirmware;
		    } else if (!m_currFirmware.equals(m_origFirmware)) {
			dataChanged = true;
		    }
		    Debug.print("fw changed=" + dataChanged);
		}

		if (h.containsKey("swType")) {
		    // A value that fails to parse is ignored and the previous current value is kept; for
		    // example "16" gives 16, while "x" changes nothing.
		    try {
			sSwType = ((String) h.get("swType")).trim();
			m_currSwType = Integer.parseInt(sSwType);
			if (m_origSwType == -1) {
			    m_origSwType = m_currSwType;
			} else if (m_currSwType != m_origSwType) {
			    dataChanged = true;
			}
			Debug.print("fw swType=" + dataChanged);
		    } catch (Exception e) {
		    }
		}

		if (h.containsKey("maxPort")) {
		    try {
			sMaxPort = ((String) h.get("maxPort")).trim();
			m_currMaxPort = Integer.parseInt(sMaxPort);
			if (m_origMaxPort == -1) {
			    m_origMaxPort = m_currMaxPort;
			} else if (m_currMaxPort != m_origMaxPort) {
			    dataChanged = true;
			}
			Debug.print("fw mport=" + dataChanged);
		    } catch (Exception e) {
		    }
		}

		if (h.containsKey("worldname")) {
		    m_currWWN = ((String) h.get("worldname")).trim();
		    if (m_origWWN == null) {
			m_origWWN = m_currWWN;
		    } else if (!m_currWWN.equals(m_origWWN)) {
			dataChanged = true;
		    }
		    Debug.print("fw wwn=" + dataChanged);
		}

	    }
	}

	Debug.print("m_origFirmware=" + m_origFirmware + "\n" + "m_currFirmware=" + m_currFirmware + "\n"
		+ "m_origWWN=" + m_origWWN + "\n" + "m_currWWN=" + m_currWWN + "\n" + "m_origMaxPort="
		+ m_origMaxPort + "\n" + "m_currMaxPort=" + m_currMaxPort + "\n" + "m_origSwType="
		+ m_origSwType + "\n" + "m_currSwType=" + m_currSwType);

	// Because each reading is compared with the baseline, a value that stays changed fires again
	// on every later poll.
	if (dataChanged) {
	    System.err.println("Switch is changed");
	    fireSwitchChangeEvent(new SwitchChangeEvent(this));
	}
    }

    public synchronized void addSwitchChangeListener(SwitchChangeListener l) {
	Vector v = (listeners == null) ? new Vector(2) : (Vector) listeners.clone();
	// A listener already present is not added a second time.
	if (!v.contains(l)) {
	    v.addElement(l);
	    listeners = v;
	}
    }

    public synchronized void removeSwitchChangeListener(SwitchChangeListener l) {
	if (listeners == null || !listeners.contains(l)) {
	    return;
	}

	Vector v = (Vector) listeners.clone();
	v.removeElement(l);
	listeners = v;
    }

    private void fireSwitchChangeEvent(SwitchChangeEvent e) {
	if (listeners != null) {

	    int count = listeners.size();

	    for (int i = 0; i < count; i++) {

		((SwitchChangeListener) listeners.elementAt(i)).SwitchAttributesChanged(e);

	    }

	}
    }

    /**
     * Polls through getInstance instead of its outer monitor, so after init swaps the instance
     * this same thread serves the new one. An exception from a poll is logged and the loop goes
     * on; only an interrupt ends it.
     */
    class ChangePoller extends Thread {
	public void run() {
	    for (;;) {
		try {
		    getInstance().getCurrentNewSwitchInfo();

		} catch (Exception e) {
		    Debug.printTrace(e);
		}

		try {
		    Thread.sleep(POLLING_INTERVAL);
		} catch (InterruptedException ie) {
		    break;
		}
	    }
	}
    }

}
