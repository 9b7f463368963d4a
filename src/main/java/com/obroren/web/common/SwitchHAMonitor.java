/*
 * Shows a modal, single-instance dialog that polls the switch over HTTP while it can't be reached,
 * then reports its firmware, active CP and last HA event once it answers. It also turns failed
 * Response objects into error boxes or into that polling. init sets the shared code base and
 * builds or replaces the instance, whose constructor reads the switch information page to record
 * the starting firmware and build a hardware capability wrapper. checkSwitchStatus runs
 * showDialog, which starts run() on a new thread and blocks on the modal dialog. run() queues its
 * results to the Swing thread, and the OK or Cancel button sets m_option and wakes any other
 * caller waiting in showDialog.
 */
package com.obroren.web.common;

import com.obroren.util.CommonProgressBar;
import com.obroren.util.SwingWorker;
import com.obroren.web.common.change.SwitchChangeMonitor;
import com.obroren.web.common.hc.HardwareCapWrapper;
import com.obroren.web.common.hc.HardwareCapabilityImpl;
import com.obroren.web.common.hc.HardwareCharCreationException;
import com.obroren.web.common.hc.HardwareCharImpl;
import com.obroren.web.common.hc.SwType;
import com.obroren.web.common.hc.SwitchPos;
import com.obroren.web.net.Debug;
import com.obroren.web.net.Request;
import com.obroren.web.net.Response;
import com.obroren.web.net.SWCommException;
import com.obroren.web.secsan.AwtUtil;
import com.obroren.web.secsan.SecureRequest;
import com.obroren.web.secsan.SecureSANLogin;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/*
 * This class provides a dialogue to display the switch status while the switch is being
 * rebooted, high availability failover is occuring, or IP links are down.
 */
public class SwitchHAMonitor extends JDialog
	implements ActionListener, Runnable, SwitchTimeInfoListener
{

	// static reference to single instance
	private static SwitchHAMonitor s_instance = null;

	/**
	 * Also serves as the lock object for init and getHardwareCapWrapper, so building the instance
	 * and reading its capability state never overlap.
	 */
	private static  final String HA_STATUS_FILE_NAME = "/HaCp.html";
	/**
	 * Target of the Reset Allegiance post in checkSwitchStatus; unlike the status page it has no
	 * leading slash.
	 */
	private static  final String FICON_CUP_FILE_NAME = "ficonCup.html";

	// Switch type from switch
	private static final int SWITCH_ULYSSES = 10;
	private static final int SWITCH_TERMINATOR = 12;

	// possible operations to be retruned to caller
	public static final int S_OK = 0;
	/**
	 * Returned only when the user picks Retry in the FICON CUP busy box.
	 */
	private static final int S_RETRY = 2;
	public static final int S_CANCEL = 1;
	public static final int S_ERROR = -1;		// should never happen

	/**
	 * Result of the last showing: set to S_CANCEL or S_OK by the buttons and to S_OK by run() on a
	 * reply, then returned by showDialog once the modal dialog closes.
	 */
	private int m_option = S_OK;

	// message area to display switch status
	private JTextArea m_msgArea = new JTextArea(8, 14);

	/**
	 * Single button whose label and action command switch between Cancel while polling and OK once
	 * a result is shown; actionPerformed branches on that command.
	 */
	private JButton m_cmdButton = null;

	private CommonProgressBar m_progressBar = new CommonProgressBar();

	private JPanel m_progressPane = new JPanel();

	private String m_dialogTitle = "WebTools";
	private String m_origFirmware = null;
	private String m_currFirmware = null;
	/**
	 * Stays at 10 until the switch information page reports a numeric swType; it decides whether
	 * haStatusRetrieved shows the active CP.
	 */
	private int m_swType = SWITCH_ULYSSES;

	/**
	 * Parent for every dialog and message box here, and compared by identity in init to decide
	 * whether the instance must be rebuilt.
	 */
	private Container m_container = null;

	private HardwareCapWrapper m_hwcapWrapper = null;
	/**
	 * Set when the capability wrapper can't be built; getHardwareCapWrapper rethrows it instead of
	 * returning the wrapper.
	 */
	private Exception m_hwcharException = null;
	/**
	 * Holds this showing's status reply so time updates can rebuild the message without polling
	 * again; null until the switch answers.
	 */
	private String retData = null;

	// Error messages
	private static final String MSG_CONNECTION_LOST =
		"The switch is not currently accessible. Your\n" +
		"request has failed due to network IP connection\n" +
		"loss or the switch not running at this moment.\n";
	private static final String MSG_CONNECTION_LOST_PART2 =
		" is trying to regain the\nconnection and check the switch status.\n" +
		"Click Cancel at any time if you want to cancel this\n" +
		"request and try again later.";

	private static final String MSG_CONNECTION_RESTORED =
		"\n\nSwitch connection is restored. You can now resubmit\n" +
		"your request.\nClick OK to close this dialog and continue with\n";
	private static final String MSG_CONNECTION_RESTORED_WITH_NEW_FIRMWARE=
		"\n\nSwitch connection is restored. The firmware version\n" +
		"you are running is not in sync with the version\n" +
		"currently on switch. Close your browser and\n" +
		"relaunch Webtools.\n";

	/**
	 * Read from the time handler when the instance is built, which is why init sets up the handler
	 * first; switchTimeInfoChanged replaces it later.
	 */
	private String switchTime = SwitchTimeInfoHandler.getInstance().getSwitchTime();

	/**
	 * Static and used by every request here; each init call overwrites it, even when the existing
	 * instance is kept.
	 */
	private static  URL codeBase = null;

    /**
     * Replaced on every init call and used by stopPolling, so stopPolling needs init to have run.
     */
    private static SwitchChangeMonitor changeMonitor;

	/**
	 * Uses the applet's own code base as the switch URL.
	 */
	public static SwitchHAMonitor init(JApplet applet, String originModuleTitle)
	{
		return init(applet, applet.getCodeBase(), originModuleTitle);
	}

	/**
	 * Sets up the time handler and code base, reuses or replaces the instance, logs any capability
	 * error, then sets up the change monitor for the container and returns the instance.
	 */
	public static SwitchHAMonitor init(Container container,
		URL peerUrl, String originModuleTitle)
	{
		synchronized (HA_STATUS_FILE_NAME)
		{
			SwitchTimeInfoHandler.init(peerUrl);
			// Must be set before the constructor runs, because the constructor's firmware request
			// is sent to codeBase.
			codeBase = peerUrl;

			// A new instance is built only on first use or when a different container asks; the
			// same container gets the existing dialog back.
			if (s_instance == null)
			{
				s_instance = new SwitchHAMonitor(container, originModuleTitle);
			}
			else if ((s_instance.m_container != null) &&
				(s_instance.m_container != container))
			{
				// The old dialog is disposed; the new one fetches firmware and capabilities from
				// the switch again.
				s_instance.dispose();
				s_instance = null;
				s_instance = new SwitchHAMonitor(container, originModuleTitle);
			}

			try
			{
				// Called here only so a stored capability error reaches the debug trace; the
				// wrapper it returns is not kept.
				getHardwareCapWrapper();
			}
			catch(Exception e)
			{
				Debug.printTrace(e);
			}

            changeMonitor = SwitchChangeMonitor.init(container, peerUrl);

			return s_instance;
		}
	}

	/**
	 * Only the change monitor for that container is dropped; the instance stays, so later static
	 * checks still find a parent container.
	 */
	public static void drop(Container container)
	{
		// DO NOT kill s_instance here.

        SwitchChangeMonitor.drop(container);
	}

	public static URL getCodeBase()
	{
		return(codeBase);
	}

	/**
	 * Stored in the field because the queued rebuild reads switchTime when it runs, not when it is
	 * queued.
	 */
	public void switchTimeInfoChanged(String switchTime, long inSeconds, TimeZone timeZone)
	{
		this.switchTime = switchTime;

		updateSwitchTimeDisplay(switchTime);
	}

	/**
	 * The queued task redraws the whole status from retData and the switchTime field on the Swing
	 * thread, and only when this showing already holds a reply; haStatusRetrieved also asks the
	 * switch for its firmware again.
	 */
	public void updateSwitchTimeDisplay(String time) {
		Runnable t = new Runnable() {
			public void run() {
				if(switchTime !="" && retData != null)
					haStatusRetrieved(retData);
			}
		};
		SwingUtilities.invokeLater(t);

	}

	/**
	 * Asks the switch for its firmware now, stores it as the current version and compares it with
	 * the one recorded when the instance was built; an unreachable switch gives Unknown, which
	 * counts as changed unless the start value was also Unknown.
	 */
	public static boolean isFirmwareVersionChanged()
	{
		getInstance().m_currFirmware = getInstance().getCurrentFirmwareVersion();
		return !getInstance().m_currFirmware.equals(getInstance().m_origFirmware);
	}

	private static SwitchHAMonitor getInstance()
	{
		return(s_instance);
	}

	private SwitchHAMonitor(Container container, String originModuleTitle)
	{
		// The parent frame is found from the container, and modality makes setVisible(true) in
		// showDialog block until the dialog is hidden.
		super(AwtUtil.getParentFrame(container), true);	// the dialogue is modal
		
		if ((originModuleTitle == null) || (originModuleTitle.trim().length() == 0))
		{
			originModuleTitle = "Webtools";
		}

		setTitle(originModuleTitle + ": Switch Status Checking");
		m_container = container;
		m_dialogTitle = originModuleTitle;
		// Passing true also parses type, ports and sub-switch from the same reply and builds the
		// capability wrapper, so this one request fills m_hwcapWrapper or m_hwcharException.
		m_origFirmware = getCurrentFirmwareVersion(true);

		initComponents();
	}

	private void initComponents()
	{
		// Together with the empty listener below, the window's close control does nothing, so only
		// the button can close the dialog.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent we)
			{
				// Nothing, user closes the dialog by clicking on Cancel
			}
		});

		// layout main components
		getContentPane().setLayout(new BorderLayout());

		// display initial message
		String msg = MSG_CONNECTION_LOST + m_dialogTitle + MSG_CONNECTION_LOST_PART2;
		m_msgArea.setText(msg);
		m_msgArea.setBackground(Color.lightGray);
		m_msgArea.setEditable(false) ;
		m_msgArea.setLineWrap(true);
		getContentPane().add(new JScrollPane(m_msgArea), BorderLayout.NORTH);

		// add progress bar
		m_progressPane.add(m_progressBar);
		getContentPane().add(m_progressPane, BorderLayout.CENTER);

		// add Cancel button
		JPanel cmdPane = new JPanel();
		m_cmdButton = getCmdButton("Cancel");
		cmdPane.add(m_cmdButton);
		cmdPane.setPreferredSize(new Dimension(375, 60));
		getContentPane().add(cmdPane, BorderLayout.SOUTH);

		// pack sizes the window from the preferred sizes set above before resizing is turned off
		// and the window is placed.
		pack();
		setResizable(false);
		setLocation(300, 200);
	}

	private void resetComponents()
	{
		// Clearing the previous reply keeps time updates from redrawing an old status during the
		// new wait.
		retData = null;

		// display initial message
		String msg = MSG_CONNECTION_LOST + m_dialogTitle + MSG_CONNECTION_LOST_PART2;
		m_msgArea.setText(msg);

		// set Cancel button
		m_cmdButton.setActionCommand("Cancel");
		m_cmdButton.setText("Cancel");

		// show progress bar
		m_progressBar.setVisible(true);
	}


	/**
	 * Builds the text from the saved reply in this order: firmware recorded at start, current
	 * firmware and time, the CP block fields, then a closing note chosen by whether the firmware
	 * still matches. Any failure other than a missing CP block shows the failure message instead.
	 */
	private void haStatusRetrieved(String statusData)
	{
		final StringBuffer msgBuffer = new StringBuffer("Firmware version you are running: ");
		msgBuffer.append(m_origFirmware);

		try
		{
			m_currFirmware = getCurrentFirmwareVersion();
			msgBuffer.append("\nCurrent Firmware Version on the switch: ");
			msgBuffer.append(m_currFirmware);
			msgBuffer.append("\nCurrent switch time: ");
			msgBuffer.append(switchTime);

			try
			{
				//get the current cp info
				String activeCPData = getTextBetween(statusData, "--BEGIN CP", "--END CP");
				// For a reply holding --BEGIN CP, then the line cpName=CP0, then --END CP, the
				// only token is cpName=CP0 and cpName becomes CP0; a missing marker throws
				// IllegalArgumentException, caught below, so the CP lines are left out.
				StringTokenizer stk2 = new StringTokenizer(activeCPData, "\n");
				String cpName = null;
				String cpStatus = null;
				String haEvent = null;
				String haEventTime = null;
				while (stk2.hasMoreTokens())
				{
					// Each line is tested against all four keys separately; a key that never
					// appears leaves its value null, which append prints as the word null.
					String nvPair = stk2.nextToken();
					if (nvPair.indexOf("cpName=") != -1)
					{
						cpName = getTextAfter(nvPair, "cpName=");
					}
					if (nvPair.indexOf("cpStatus=") != -1)
					{
						cpStatus = getTextAfter(nvPair, "cpStatus=");
					}
					if (nvPair.indexOf("haEvent=") != -1)
					{
						haEvent = getTextAfter(nvPair, "haEvent=");
					}
					if (nvPair.indexOf("haEventTime=") != -1)
					{
						haEventTime = getTextAfter(nvPair, "haEventTime=");
					}
				}//end while
				// Only when m_swType is 10 are the CP name and status shown; other types get just
				// the event and its time.
				if(m_swType == SWITCH_ULYSSES)
				{
					msgBuffer.append("\nCurrent Active CP: ");
					msgBuffer.append(cpName);
					msgBuffer.append(" (");
					msgBuffer.append(cpStatus);
					msgBuffer.append(")");
					msgBuffer.append("\nMost recent HA event: ");
					msgBuffer.append(haEvent);
					msgBuffer.append(" occurred at ");
					msgBuffer.append(haEventTime);
				}
				else
				{
					msgBuffer.append("\nMost recent ");
				 	msgBuffer.append(haEvent);
					msgBuffer.append(" occurred at ");
					msgBuffer.append(haEventTime);
				}
			}
			catch (IllegalArgumentException iaex)
			{
			}
			// An Unknown current version from an unreachable switch differs from any known start
			// version and so takes the relaunch branch.
			if (m_currFirmware.equals(m_origFirmware))
			{
				msgBuffer.append(
					MSG_CONNECTION_RESTORED +
					m_dialogTitle + ".");
			}
			else
			{
				msgBuffer.append(MSG_CONNECTION_RESTORED_WITH_NEW_FIRMWARE);
				msgBuffer.append("Click OK to close this dialog and immediately\n" +
					"quit " + m_dialogTitle + ".");
			}
		}
		catch (Exception e)
		{
			// Firmware request or parsing errors end here, so the user sees the failure text
			// rather than a partial status.
			e.printStackTrace();
			haStatusRetrieveFailed();
			return;
		}

		final String msg = msgBuffer.toString();
		// UI changes are queued to the Swing event thread because this method runs on the polling
		// thread or inside a queued time update.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				m_msgArea.setText(msg);

				m_cmdButton.setActionCommand("OK");
				m_cmdButton.setText("OK");

				m_progressBar.stop();
				m_progressBar.setVisible(false);
				repaint();
			}
		});
	}

	/**
	 * Shown after a security error, when the web license is reported lost, or when building the
	 * status text fails; it swaps Cancel for OK and stops the bar.
	 */
	private void haStatusRetrieveFailed()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				m_msgArea.setText("Failed to retrieve the switch status.\n" +
					"Switch connection can not be resumed yet.\n" +
					"Please click OK to close this window and try again later.");

				m_cmdButton.setActionCommand("OK");
				m_cmdButton.setText("OK");

				m_progressBar.stop();
				m_progressBar.setVisible(false);
			}
		});
	}

	/**
	 * Every button made here reports to this dialog's actionPerformed, with its label as the
	 * starting action command.
	 */
	private JButton getCmdButton(String cmd)
	{
		JButton btn = new JButton(cmd);
		btn.setPreferredSize(new Dimension(120, 40));
		btn.setActionCommand(cmd);
		btn.addActionListener(this);
		return btn;
	}

	private void closeDialog()
	{
		// Hiding first lets a caller woken in showDialog see isVisible() false and leave its loop,
		// and makes run() stop after its next sleep.
		setVisible(false);

		// notifyAll needs the monitor of this, the same one showDialog waits on.
		synchronized(this)
		{
			// Stops time updates from rebuilding text while the dialog is hidden; showDialog
			// registers again for the next showing.
			SwitchTimeInfoHandler.getInstance().removeSwitchTimeListener(this);
			notifyAll();
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();

		if (cmd.equals("Cancel"))
		{
			m_option = S_CANCEL;
			// Stopped here only for Cancel, because on OK the result handlers have already stopped
			// it.
			m_progressBar.stop();
			closeDialog();
		}
		else if (cmd.equals("OK"))
		{
			m_option = S_OK;
			closeDialog();
		}
	}

	// This is the thread to monitor the switch status
	public void run()
	{
		Response resp = null;

		// Polls the status page every five seconds while the switch can't be reached; any other
		// status ends the loop, either with the failure message for a security error or by saving
		// the reply and showing the status.
		Request req = new Request(HA_STATUS_FILE_NAME, null);
		resp = req.send(codeBase);

		do
		{
			// statuses -1 and -2 mean the switch is still unreachable: keep polling
			if (resp.getStatus() != Response.FATAL_COMM_ERROR && resp.getStatus() != Response.HTTP_TIMEOUT_ERROR)
			{
				// fatal security error
				if (resp.getStatus() == Response.FATAL_SECURITY_ERROR)
				{
					haStatusRetrieveFailed();
					return;
				}
				// Saved so switch time updates can redraw this status later.
				retData = resp.getData();
				m_option = S_OK;
				haStatusRetrieved(retData);
				return;
			}

			try
			{
				// An interrupt only shortens this wait.
				Thread.sleep(5000);
			}
			catch (InterruptedException ie)
			{

			}

			// stop polling once the user has closed the dialog
			if (!isVisible())
				return;

			// Sent only if the dialog is still showing, so Cancel ends polling within one sleep;
			// the loop condition is then tested on this new response.
			resp = req.send(codeBase);
		}
		// stop polling once the web license is lost
		while (!resp.isWebLicenseLost());

		// Reached only when a response reports the web license lost, whatever its status.
		haStatusRetrieveFailed();
	}


	// This is to display the dialogue
	private int showDialog()
	{
		// Registered before any waiting so time updates reach the dialog; closeDialog removes it.
		SwitchTimeInfoHandler.getInstance().addSwitchTimeInfoListener(this);

		// whether to show the dialog
		boolean everShowDialog = true;
		// If another caller is already showing the dialog, this thread waits for closeDialog's
		// notifyAll and then returns that showing's m_option without showing it again.
		while(isVisible())
		{
			everShowDialog = false;
			// Wait till the dialog is closed.
			synchronized (this)
			{
				try
				{
					wait();
				}
				catch (InterruptedException ie) {}
			}
		}

		// Runs only when no showing was in progress: reset the text, start the bar and the poller,
		// then block in the modal setVisible until a button hides the dialog.
		if (everShowDialog && !isVisible())
		{
			// show the dialog
			resetComponents();
			m_progressBar.start();
			// Started before setVisible because the modal call doesn't return until the dialog is
			// closed.
			new Thread(this).start();
			setVisible(true);
		}
		return m_option;
	}


	/**
	 *  This method is to check out the switch status, a pop up window with progress
	 *  bar will be displayed to inform the user that the switch is going down or
	 *  being reboot. User can click "Cancel" button to cancel the current operation.
	 */
	public static int checkSwitchStatus()
	{
// Gives S_ERROR if init was never called, otherwise the button choice from showDialog.
int retValue = S_CANCEL;

		if (getInstance() == null)
		{
			return S_ERROR;	// should never happen
		}
		else
		{
			retValue = getInstance().showDialog();
		}
		return retValue;
	}

	/**
	 * This method is to check out the response from switch, a pop up
	 * window with progress bar will be displayed if the switch status is not OK
	 */

	public static int checkSwitchStatus(Response res)
	{
	// Shows either an error message or the polling dialog, with nothing suppressed.
	return checkSwitchStatus(res, false, false);
	}


	public static int checkSwitchStatus(Response res, boolean supressHAMonitorDialog)
	{
		return checkSwitchStatus(res, supressHAMonitorDialog, false);
	}

	/*
	** supressHAMonitorDialog:
	** 		only supress the dialog asking to wait and check for switch status.
	**		Display an error message here to tell the user that the switch was down
	**		the user will then cancel the current operation so we do not need the
	**		switch status box shown.
	**
	** supressAllMessages:
	**      Suppress ALL messages and the switch status box.
	**
	**/

	public static int checkSwitchStatus(Response res, boolean supressHAMonitorDialog, boolean supressAllMessages)
	{
		// S_CANCEL is what every failing branch returns except FICON busy and a finished polling
		// dialog.
		int retValue = S_CANCEL;
		int status = res.getStatus();
		// Any non-negative status is success and returns S_OK at once; the branches below read the
		// instance's container, so they need init to have run.
		if (status >= 0)
		{
			return S_OK;
		}

		// Empty when the response carries no exception, so the messages still read cleanly.
		String errmsg = res.getException() == null ? "" : res.getException().getMessage();

		// connection lost
		if (status == Response.FATAL_COMM_ERROR)
		{
			// Suppressing only the polling dialog shows a one-off error; suppressing both shows
			// nothing; otherwise the polling dialog decides the result.
			if (supressHAMonitorDialog && !supressAllMessages)
			{
				JOptionPane.showMessageDialog(AwtUtil.getParentFrame(getInstance().m_container),
					"Failed to get switch response. " + errmsg +
					"\nPlease verify the status of your last operation and try again if necessary.",
					"Communication Failed",
					JOptionPane.ERROR_MESSAGE);
			}
			else if (!supressHAMonitorDialog)
			{
				retValue = checkSwitchStatus();
			}
			// else supressHAMonitorDialog == true && supressAllMessages == true
			// no message needed here
		}
		// fatal security error
		else if (status == Response.FATAL_SECURITY_ERROR)
		{
			JOptionPane.showMessageDialog(AwtUtil.getParentFrame(getInstance().m_container),
				"Security fatal error: " + errmsg,
				"Communication Failed",
				JOptionPane.ERROR_MESSAGE);

			// For an SWCommException inside an applet, the applet context is asked to show the
			// applet's own page again.
			if (res.getException() instanceof SWCommException)
			{
				try
				{
					Container c = getInstance().m_container;
					if (c instanceof Applet)
					{
						Applet applet = (Applet)c;
						applet.getAppletContext().showDocument(applet.getDocumentBase());
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else if (status == Response.HTTP_TIMEOUT_ERROR)
		{
			if (!supressAllMessages)
			{
				errmsg = "Failed to get switch response. Please verify the status\n" +
								"of your last operation and try again if necessary.";

				JOptionPane.showMessageDialog(AwtUtil.getParentFrame(getInstance().m_container),
					errmsg,
					"Communication Failed",
					JOptionPane.ERROR_MESSAGE);
			}
		}
		// FICON CUP busy
		else if ((status == Response.FICON_BUSY_ERROR) && !supressAllMessages)
		{
			 errmsg = res.getException().getMessage();
			 // Each semicolon starts a new line, so a;b is shown as a and b on two lines.
			 errmsg = errmsg.replace(';','\n');
			 errmsg = "Failed to process last operation.\n" + errmsg + "\n"
				+ "<html><B>! Caution: Issuing a Reset Allegiance will cause host channel errors if online to any host system."
				+ "<br> Make sure that the CUP Port is offline or not active with any hosts before issuing</B></html>";

			 // showOptionDialog returns the chosen index, so Reset Allegiance is 0 (YES_OPTION),
			 // Retry 1 (NO_OPTION) and Cancel 2 (CANCEL_OPTION); closing the box gives
			 // CLOSED_OPTION.
			 Object[] options =
			 {
				"Reset Allegiance",
				"Retry",
				"Cancel"
			 } ;

			// Display the error message with options
			final int value = JOptionPane.showOptionDialog(AwtUtil.getParentFrame(getInstance().m_container),
				errmsg,
			 	"Ficon CUP Busy Error",
			 	JOptionPane.YES_NO_OPTION,
			 	JOptionPane.ERROR_MESSAGE,
			 	null, // don't use a custom icon
			 	options,  // the titles of my custom buttons
			 	options[1]); // default button index

			// "Retry"
			if( JOptionPane.NO_OPTION == value )
			{
				return S_RETRY;
			}
			// "Cancel", or -1 when user clicked "x"
			if( JOptionPane.CANCEL_OPTION == value || JOptionPane.CLOSED_OPTION == value )
			{
				// Cancel and closing the box both return S_OK.
				return S_OK;
			}

			// "Reset Allegiance": display tmp dialog
			final JDialog d = new JDialog(AwtUtil.getParentFrame(getInstance().m_container),"Reset Allegiance",true);
			d.getContentPane().add( new JLabel( "Resetting Allegiance ..." ) );

			// Reset allegiance issued and give it a little time to finish
			final SwingWorker reset = new SwingWorker()
		 	{
				public Object construct()
			    {
					try
					{
						SecureSANLogin ssLogin = new SecureSANLogin(getInstance().m_container);
						// The form value is a URL-encoded block between BEGIN and END FICON_CUP
						// markers asking for the reset.
						String postStr = "ficonCup=" +
				    	    URLEncoder.encode("--BEGIN FICON_CUP\n"+"EFC_Server=1\n" +
		   		        					"resetAllegiance=1\n"+
				                          	"--END FICON_CUP", "UTF-8");

						// Carries a login built from the same container and is posted to the FICON
						// CUP page with retries.
						final SecureRequest req = new SecureRequest(FICON_CUP_FILE_NAME, null, postStr, ssLogin);

			    		req.sendWithRetry(codeBase);
		    		}
			    	catch(Exception e)
		    		{
						System.err.println( "Reset Allegiance Failed" );
		    			e.printStackTrace();
						// Failures are printed and returned as the worker's value rather than
						// thrown.
						return e;
		    		}
			    	return "OK";
			 	}
				public void finished()
				{
					// Destroy tmp dialog
					d.setVisible( false );
					d.dispose();
				}
		 	};
			// Started once the dialog is open, so that finished() always has a shown dialog to hide.
			d.addWindowListener(new WindowAdapter()
			{
				public void windowOpened(WindowEvent we)
				{
					reset.start();
				}
			});
			d.setSize( 150, 100 );
			d.setVisible( true );
			// The outcome of the reset doesn't change the result: S_OK is returned either way.
			return S_OK;
		}
		else if (!supressAllMessages)
		{
			// Any other negative status gets a generic message unless all messages are suppressed;
			// a FICON busy status with everything suppressed also ends up showing nothing.
			JOptionPane.showMessageDialog(AwtUtil.getParentFrame(getInstance().m_container),
				"Failed to get switch response. " + errmsg,
				"Communication Failed",
				JOptionPane.ERROR_MESSAGE);
		}

		return retValue;
	}

	/**
	 *  This method will update the instance's firmware
	 *  version with the version on the switch and return it.
	 */
	private String getCurrentFirmwareVersion()
	{
		// Same request, but without building capability data; m_swType can still change.
		return getCurrentFirmwareVersion(false);
	}

	private String getCurrentFirmwareVersion(boolean createHwChar)
	{
		Response resp = null;
		// Reads the switch information page; a network, security or timeout failure leaves the
		// result Unknown and every field untouched.
		Request req = new Request("NewSwitch.html", null);
		String retVal = "Unknown";
		resp = req.sendWithRetry(codeBase);
		int status = resp.getStatus();
		if (status == Response.FATAL_COMM_ERROR ||
			status == Response.FATAL_SECURITY_ERROR ||
			status == Response.HTTP_TIMEOUT_ERROR)
		{
			// Return "Unknown" if the switch can't be reached.
		}
		else
		{
			String retData = resp.getData();
			// Throws IllegalArgumentException to the caller when the SWITCH INFORMATION markers
			// are missing.
			retData = getTextBetween(retData, "--BEGIN SWITCH INFORMATION", "--END SWITCH INFORMATION");

			// Splitting on both CR and LF handles either line ending, and the tokenizer skips the
			// empty pieces between them.
			StringTokenizer stk = new StringTokenizer(retData, "\r\n");
				// swType and swMode default to 0 when absent, so the wrapper builder never gets
				// them as null from here.
				String sSwType = "0";
				String sSwMode = "0";
				String swEnclosureModel = null;
				String sMaxPort = null;
				String sSubSwitch = null;
			while (stk.hasMoreTokens())
			{
				String nvPair = stk.nextToken();
				// The keys are tested as an else-if chain, so a line goes to the first key it
				// contains.
				if (nvPair.indexOf("swFWVersion=") != -1)
				{
					retVal = getTextAfter(nvPair, "swFWVersion=").trim();
				}
				else if (nvPair.indexOf("swType=") != -1)
				{
				    // call the parse method
				    try
					{
						// sSwType keeps the raw text even when it isn't a number, so
						// createHardwareCapWrapper later records it as invalid while m_swType
						// keeps its old value.
						sSwType = getTextAfter(nvPair, "swType=").trim();
						//get switch type
						m_swType = Integer.parseInt(sSwType);
						Debug.print("m_swType="+m_swType+",swMode="+sSwMode);
					}
					catch (Exception e) {
					    // ignore
					}

				}
				else if (nvPair.indexOf("swMode=") != -1)
				{
					sSwMode = getTextAfter(nvPair, "swMode=").trim();
				}
				else if (nvPair.indexOf("swEnclosureModel=") != -1)
				{
					//get swEnclosureModel
					swEnclosureModel = getTextAfter(nvPair, "swEnclosureModel=").trim();
				}
				else if (nvPair.indexOf("maxPort=") != -1)
				{
					sMaxPort = getTextAfter(nvPair, "maxPort=").trim();
					if (sMaxPort.equals("832"))
					{
						sMaxPort = "448";	// 832 ports are treated as 448
					}
				}
				else if (nvPair.indexOf("subSwitch=") != -1)
				{
					sSubSwitch = getTextAfter(nvPair, "subSwitch=").trim();
				}
			}

			// Only the constructor passes true, so the wrapper reflects the switch as it was when
			// the instance was built.
			if (createHwChar)
			{
				createHardwareCapWrapper(sSwType, sMaxPort, sSubSwitch, sSwMode, swEnclosureModel);
			}
		}
		return retVal;
	}

	/**
	 * Checks each field in turn and throws at the first problem; the catch below stores any
	 * exception, including an unparsable swMode, in m_hwcharException, and m_hwcapWrapper then
	 * keeps its earlier value.
	 */
	private void createHardwareCapWrapper(String sSwType, String sMaxPort, String sSubSwitch, String sSwMode, String swEnclosureModel)
	{
		try
		{
			if (sSwType == null)
			{
				throw new HardwareCharCreationException("Missing swType");
			}

			SwType swType = SwType.UNKNOWN;
			int iSwType = -1;
			try
			{
				iSwType = Integer.parseInt(sSwType);
				swType = SwType.getInstance(iSwType);
			}
			catch(NumberFormatException ne)
			{
				throw new HardwareCharCreationException("Invalid swType=" +  sSwType);
			}

			int maxPort;
			if (sMaxPort == null)
			{
				// With no maxPort line, the count comes from the type's default, and -1 means
				// there is none.
				maxPort = HardwareCapabilityImpl.getDefaultMaxPort(swType);
				if (maxPort == -1)	// no default known
				{
					throw new HardwareCharCreationException("Missing maxPort");
				}
			}
			else
			{
				try
				{
					maxPort = Integer.parseInt(sMaxPort);
				}
				catch(NumberFormatException ne)
				{
					throw new HardwareCharCreationException("Invalid maxPort=" +  sMaxPort);
				}
			}

			if (sSubSwitch == null)
			{
				throw new HardwareCharCreationException("Missing subSwitch");
			}
			int iSubSwitch = 3;
			SwitchPos pos = SwitchPos.NONE;
			try
			{
				iSubSwitch = Integer.parseInt(sSubSwitch);
				pos = SwitchPos.getInstance(iSubSwitch);
			}
			catch(NumberFormatException ne)
			{
				throw new HardwareCharCreationException("Invalid subSwitch=" +  sSubSwitch);
			}

			// switch mode
			int sMode = Integer.parseInt(sSwMode);
			Debug.print("sMode="+sMode);

			m_hwcapWrapper = new HardwareCapWrapper(
						new HardwareCharImpl(
						swType,
						maxPort,
						pos,
						sMode,
						swEnclosureModel));
		}
		catch(Exception e)
		{
			m_hwcharException = e;
		}
	}

	/**
	 *  The following three methods return strings extracted from input "data" parameter.
	 */

	public static String getTextBetween(String data, String delim1, String delim2)
		throws IllegalArgumentException
	{
		// Returns the text between the first occurrences of the two markers, e.g. a[x]b with [ and
		// ] gives x; if the end marker comes before the start marker finishes, substring throws
		// StringIndexOutOfBoundsException instead.
		int start = data.indexOf(delim1);
		int end = data.indexOf(delim2);
		if (start == -1 || end == -1)
			throw new IllegalArgumentException("Delimiter not found");
		return(data.substring(start + delim1.length(), end));
	}

	public static String getTextAfter(String data, String delim)
		throws IllegalArgumentException
	{
		// Everything after the first occurrence, trimmed: the line cpName= CP0 with delimiter
		// cpName= gives CP0.
		int pos = data.indexOf(delim);
		if (pos == -1)
			throw new IllegalArgumentException();
		return(data.substring(pos + delim.length()).trim());
	}

	public static String getTextUpto(String data, String delim)
		throws IllegalArgumentException
	{
		// Everything before the first occurrence, trimmed: the line a = b with delimiter = gives
		// a.
		int pos = data.indexOf(delim);
		if (pos == -1)
			throw new IllegalArgumentException();
		return(data.substring(0, pos).trim());
	}

	public static JApplet getApplet()
	{
		// Null before init or when the container isn't a JApplet.
		if (s_instance == null)
		{
			return null;
		}

		return(s_instance.m_container instanceof JApplet ? (JApplet)s_instance.m_container : null);
	}

	public static HardwareCapWrapper getHardwareCapWrapper() throws Exception
	{
		// Throws NullPointerException before init, rethrows the stored build error if there is
		// one, and otherwise returns the wrapper.
		synchronized (HA_STATUS_FILE_NAME)
		{
			if ( s_instance == null)
			{
				Exception e = new NullPointerException("No SwitchHAMonitor instance");
				e.printStackTrace();
				throw new NullPointerException("No SwitchHAMonitor instance");
			}
			else if (s_instance.m_hwcharException != null)
			{
				throw s_instance.m_hwcharException;
			}
			return s_instance.m_hwcapWrapper;
		}
	}

	public Exception getHardwareCapException()
	{
		// Returns the build error without throwing; null when none was recorded.
		return m_hwcharException;
	}

	public void stopPolling() {
		// Delegates to the change monitor set by the latest init call.
		changeMonitor.stopPolling();
	}
}
