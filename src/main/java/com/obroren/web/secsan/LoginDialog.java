/*
 * Builds and runs a Swing login window that gathers a resource, a user name and either one
 * password or a current/new/confirm password set, plus an optional home-or-specified domain
 * choice. The full constructor lays out every widget once, chooses which field gets focus and
 * positions the window; the other constructors fill in defaults and delegate to it. Button, radio
 * and Enter-key events all go to actionPerformed, which validates the input and records OK or
 * Cancel in answer before hiding the window. Callers run showDialog, read the result from answer,
 * and then pull the values through the getters.
 */
package com.obroren.web.secsan;

import com.obroren.web.net.Debug;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.text.Caret;

/**
 *
 * Login dialog class.
 *
 */
public class LoginDialog extends JFrame implements ActionListener,
													SecureSANConstants {

	/**
	 * Value stored in answer when input passed validation and the window was accepted.
	 */
	public static final int OK_OPTION = 0;

	/**
	 * Default value of answer; also set whenever the window is closed or Cancel is pressed.
	 */
	public static final int CANCEL_OPTION = 1;

	public static final String HOME_DOMAIN = "HomeDomain";

	public static final String USER_DOMAIN = "UserSpecifiedDomain";

	/**
	 * Options button label while the domain panel is hidden; actionPerformed compares the button
	 * text against this and LESS_OPTIONS to decide which way to toggle.
	 */
	private static final String MORE_OPTIONS = "Options >>";

	private static final String LESS_OPTIONS = "Options <<";

	private static final Font labelFont =
		new Font("SansSerif", Font.PLAIN, 12);

	/**
	 * The three values of focus_option, read by setFocus to pick the field that gets keyboard
	 * focus when the window opens or is activated.
	 */
	private static final int NAME_FOCUS = 0;

	private static final int PWD_FOCUS = 1;

	private static final int RESOURCE_FOCUS = 2;

	private static final String SECURE_LOGIN_ICON =
		"images/secure_shield_32.gif";

	/**
	 * Column count passed to each text and password field, which sets their preferred width rather
	 * than a limit on input length.
	 */
	private static final int MAX_LEN = 20;

	/**
	 * Offset shared by every instance, so each window placed without a parent lands 10 pixels
	 * further down and right than the one before.
	 */
	private static int lx = 0;

	private static int ly = 0;

	private Component parent;

	private JLabel resLabel;

	private JLabel loginLabel;

	private JLabel resNameLabel;

	/**
	 * Exactly one of resField and resLabel is created by the constructor: the field when the
	 * resource is blank or editable, the label otherwise.
	 */
	private JTextField resField;

	private JLabel userNameLabel;

	private JLabel pwdNameLabel;

	private JLabel curPwdNameLabel;

	private JTextField userField;

	private JLabel newPwdNameLabel;

	private JLabel confirmPwdNameLabel;

	private JPasswordField pwdField;

	private JPasswordField curPwdField;

	private JPasswordField newPwdField;

	private JPasswordField confirmPwdField;

	private JTextField ADNameField;

	private ButtonGroup ADGroup;

	private JRadioButton homeDomain;

	private JRadioButton userDomain;

	/**
	 * Chooses between the single password field and the current/new/confirm set; the constructor
	 * reads it once to build the layout.
	 */
	private boolean changePwd = false;

	/**
	 * Expected current password in change-password mode; validatePassword compares the typed
	 * current password against it, so setOldPassword must be called before the user submits.
	 */
	private String oldPwd = null;

	/**
	 * Shown, disabled, in the user field when the constructor builds the change-password layout; a
	 * later setExpiredAccountName does not update text already placed there.
	 */
	private String expiredAccountName =
		"expiredAccountName";

	private JLabel errMsgLabel;

	private JButton okButton;

	private JButton cancelButton;

	private JButton optionsButton;

	private JButton chgpwdButton;

	private ImageIcon secureIcon;

	private JLabel secureLabel;

    private JPanel loginPanel;

	/**
	 * Result of the last close: OK_OPTION or CANCEL_OPTION, read by showDialog and
	 * canProceedWithAuthentication.
	 */
	private int answer = CANCEL_OPTION;

	/**
	 * Which field setFocus targets; the constructor, clear and clearPassword update it.
	 */
	private int focus_option = NAME_FOCUS;

	/**
	 * Together with isVFEnabled, decides whether the domain panel and Options button are added to
	 * the window.
	 */
	private boolean adCapable = true;

	private boolean isVFEnabled = false;

	private JPanel adPanel;


    public LoginDialog(Component parent) {
    	// An empty resource makes the full constructor show an editable resource field.
    	this(parent, "", "",  "", "", false, false, false, false, false);
    }

    /*
     * This is for change password panel.
     */
	public LoginDialog(Component parent, boolean changePwd) {
    	this(parent, "", "", "",  "", false, false, changePwd, false, false);
    }

    public LoginDialog(Component parent, boolean changePwd, String resource) {
    	this(parent, resource, "", "", "", false, false, changePwd, false, false);
	}


    public LoginDialog(Component parent,
                       String resource) {

    	// Defaults: empty user, password and domain name, resource not editable, not secure, no
    	// password change, no domain options.
    	this(parent, resource, "", "", "", false, false, false, false, false);
    }

    public LoginDialog(Component parent,
    				   String resource,
    				   boolean isSecure) {

    	this(parent, resource, "", "", "", false, isSecure, false, false, false);
    }

    public LoginDialog(Component parent,
    				   String resource,
    				   boolean isSecure,
       			       boolean changePwd,
       			       boolean isADCapable
    ) {
    	this(parent, resource, "", "", "", false, isSecure, changePwd, isADCapable, false);
    }

    public LoginDialog(Component parent,
			   String resource,
			   boolean isSecure,
   			   boolean changePwd,
   			   boolean isADCapable,
   			   boolean isVFEnabled
    ) {
    this(parent, resource, "", "", "", false, isSecure, changePwd, isADCapable, isVFEnabled);
    }

    /**
     * Fields and panels are built top to bottom with the local row counter y, which advances only
     * after a row's right-hand widget is added, so each label and its field share a row.
     */
    public LoginDialog(Component parent,
                       String resource,
                       String user,
                       String password,
                       String adName,
                       boolean isResourceEditable,
                       boolean isSecure,
                       boolean changePwd,
                       boolean isADCapable,
                       boolean isVFEnab) {

    	Image icon =
    		Toolkit.getDefaultToolkit().getImage(
    							getClass().getResource("/webtools.gif"));

    	setIconImage(icon);
    	// The title reflects both the password-change mode and whether the secure shield icon is
    	// shown.
    	if (changePwd) {
    	setTitle(isSecure ? "Please Change Password and Secure Login" :
				    		"Please Change Password and Login");
    	} else {
        	setTitle(isSecure ? "Secure Login" : "Please Login");
    	}

		this.parent = parent;
		this.changePwd = changePwd;

		Container container = getContentPane();

		container.setLayout(new GridBagLayout());

		JPanel bp;

		// The main login panel.
		loginPanel = new JPanel(new GridBagLayout());

		// L to R: x, y, wx, wt, w, h
		int y = 0;

		Insets l_insets = new Insets(0, 6, 6, 0);
		Insets r_insets = new Insets(0, 6, 6, 12);

		secureIcon =
			new ImageIcon(
					Toolkit.getDefaultToolkit().getImage(
								getClass().getResource(SECURE_LOGIN_ICON)));

		loginPanel.add(secureLabel = new JLabel(secureIcon),
							   AwtUtil.getGBConstraints(0, y, 1, 1, 1, 1,
											  new Insets(0, 0, 12, 0), true, false));

		secureLabel.setPreferredSize(new Dimension(32, 32));

		// The first row holds the shield icon in column 0 and the prompt text spanning four
		// columns to its right.
		if (changePwd){
			loginPanel.add(loginLabel = createLabel("Your password has expired. Please enter new password information.",
				      		   				   SwingConstants.LEFT),
			           	   AwtUtil.getGBConstraints(1, y++, 1, 1, 4, 1,
								          new Insets(0, 5, 12, 0), true, false));
		} else {
			loginPanel.add(loginLabel = createLabel("Please enter user name and password.",
		      				SwingConstants.LEFT),
		            AwtUtil.getGBConstraints(1, y++, 1, 1, 4, 1,
							new Insets(0, 5, 12, 0), true, false));
		}

		loginLabel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Control-click on the prompt asks whether to switch on debug output; a return
				// value of 0 is JOptionPane's OK choice.
				if (e.isControlDown() &&
						 0 == JOptionPane.showConfirmDialog(
							 loginPanel,
													 "Do you want to enable login debug?",
													 "Enable Login Debug",
													 JOptionPane.OK_CANCEL_OPTION)) {
					System.err.println("Enable secsan debugger");
					Debug.setDebug(true);
				}
			}
		});

		// Both flags must be set before the domain panel and Options button are added below,
		// because those steps read them through isADCapable and isVFEnabled.
		setADCapable(isADCapable);
		setVFEnabled(isVFEnab);

		// Resource Name
		loginPanel.add(resNameLabel = createLabel("Resource", SwingConstants.LEFT),
					   AwtUtil.getGBConstraints(1, y, 1, 1, 1, 1, l_insets, true, false));

		// A null or all-blank resource, or an explicitly editable one, gets an editable text field
		// and initial focus; otherwise the resource is shown as fixed text.
		if (resource == null ||
			resource.trim().length() == 0 ||
			isResourceEditable) {
			loginPanel.add(resField = new JTextField(MAX_LEN),
						   AwtUtil.getGBConstraints(2, y++, 1, 1, 3, 1, r_insets,
													GridBagConstraints.WEST, true, false));
			focus_option = RESOURCE_FOCUS;
		} else {
			loginPanel.add(resLabel = createLabel(resource, SwingConstants.LEFT),
						   AwtUtil.getGBConstraints(2, y++, 1, 1, 3, 1, r_insets,
													GridBagConstraints.WEST, true, false));
		}

		// Username field
		loginPanel.add(userNameLabel = createLabel("User Name", SwingConstants.LEFT),
					   AwtUtil.getGBConstraints(1, y, 1, 1, 1, 1, l_insets, true, false));

		loginPanel.add(userField = new JTextField(MAX_LEN),
					   AwtUtil.getGBConstraints(2, y++, 1, 1, 3, 1, r_insets,
												GridBagConstraints.WEST, true, false));

		userNameLabel.setLabelFor(userField);
		userNameLabel.setDisplayedMnemonic('U');

		// In change-password mode the user field shows the expired account name and cannot be
		// edited.
		if (changePwd) {
			userField.setBackground(Color.white);
			userField.setText(getExpiredAccountName());
			userField.setEnabled(false); //disable the user account filed.
		}
		else {
			userField.setBackground(Color.white);
			userField.setText(user);
		}

		Debug.print("changePwd=" + changePwd);
		// Focus rules end up as follows: change-password mode always starts on the current
		// password; otherwise the user name, unless the resource field was created, e.g. a blank
		// resource in normal mode focuses the resource field.
		if (changePwd) {
			loginPanel.add(curPwdNameLabel = createLabel("Current Password",
				   		   				      SwingConstants.LEFT),
			           	   AwtUtil.getGBConstraints(1, y, 1, 1, 1, 1, l_insets, true, false));
			loginPanel.add(curPwdField = new JPasswordField(MAX_LEN),
			           	   AwtUtil.getGBConstraints(2, y++, 1, 1, 3, 1, r_insets,
														   GridBagConstraints.WEST, true, false));

			curPwdNameLabel.setLabelFor(curPwdField);
			curPwdField.setBackground(Color.white);
			// Enter in any password field fires actionPerformed, where change-password mode runs
			// validatePassword and normal mode runs validateName.
			curPwdField.addActionListener(this);
			focus_option = PWD_FOCUS;

			loginPanel.add(newPwdNameLabel = createLabel("New Password",
															 SwingConstants.LEFT),
							  AwtUtil.getGBConstraints(1, y, 1, 1, 1, 1, l_insets, true, false));
			loginPanel.add(newPwdField = new JPasswordField(MAX_LEN),
							  AwtUtil.getGBConstraints(2, y++, 1, 1, 3, 1, r_insets,
  											  GridBagConstraints.WEST, true, false));
			newPwdNameLabel.setLabelFor(newPwdField);
			newPwdField.setBackground(Color.white);
			newPwdField.addActionListener(this);

			loginPanel.add(confirmPwdNameLabel = createLabel("Confirm Password",
				  		                                      SwingConstants.LEFT),
			           	   AwtUtil.getGBConstraints(1, y, 1, 1, 1, 1, l_insets, true, false));
			loginPanel.add(confirmPwdField = new JPasswordField(MAX_LEN),
			           	   AwtUtil.getGBConstraints(2, y++, 1, 1, 3, 1, r_insets,
													    GridBagConstraints.WEST, true, false));
			confirmPwdNameLabel.setLabelFor(confirmPwdField);
			confirmPwdField.setBackground(Color.white);
			confirmPwdField.addActionListener(this);

		} else {
			// Password field
			loginPanel.add(pwdNameLabel = createLabel("Password", SwingConstants.LEFT),
						   AwtUtil.getGBConstraints(1, y, 1, 1, 1, 1, l_insets, true, false));
			loginPanel.add(pwdField = new JPasswordField(MAX_LEN),
			           	   AwtUtil.getGBConstraints(2, y++, 1, 1, 3, 1, r_insets,
													    GridBagConstraints.WEST, true, false));
			pwdNameLabel.setLabelFor(pwdField);
			pwdNameLabel.setDisplayedMnemonic('P');
			pwdField.setBackground(Color.white);
			pwdField.setText(password);
			pwdField.addActionListener(this);

			if (resField == null) {
				focus_option = NAME_FOCUS;
			}
		}

		// Admin Domain

		String titleBorderName_AD = "Admin Domain";
		String homeADTxt = "Home Domain";
		String homeADToolTip = "Login to the default home domain";
		String userSpADTxt = "User Specified Domain";
		String userSpADToolTip = "Login to the user specified domain";

		String titleBorderName_VF = "Virtual Fabric";
		String homeVFTxt = "Home Logical Fabric";
		String homeVFToolTip = "Login to the default Home Logical Fabric";
		String userSpVFTxt = "User Specified Logical Fabric";
		String userSpVFToolTip = "Login to the user specified Logical Fabric";

		ADGroup = new ButtonGroup();

		// The same pair of radio buttons serves either logical-fabric or admin-domain wording;
		// only the texts and the border title differ.
		if (isVFEnab){
			homeDomain = new JRadioButton(homeVFTxt, true);
			homeDomain.setToolTipText(homeVFToolTip);
			userDomain = new JRadioButton(userSpVFTxt, false);
			userDomain.setToolTipText(userSpVFToolTip);

		} else { /* must be AD */
			homeDomain = new JRadioButton(homeADTxt, true);
			homeDomain.setToolTipText(homeADToolTip);
			userDomain = new JRadioButton(userSpADTxt, false);
			userDomain.setToolTipText(userSpADToolTip);
		}

		// Both radios report to actionPerformed, which enables the domain name field only while
		// the user-specified choice is selected.
		homeDomain.setActionCommand("HOME_DOMAIN");
		homeDomain.addActionListener(this);
		ADGroup.add(homeDomain);
		userDomain.setActionCommand("USER_DOMAIN");
		userDomain.addActionListener(this);
		ADGroup.add(userDomain);

		// User specified AD panel.
		JPanel domainPanel = new JPanel(new BorderLayout());
		domainPanel.add(userDomain, BorderLayout.WEST);

		ADNameField = new JTextField();

		// Home domain starts selected, so a blank domain name leaves the name field disabled; a
		// non-empty name fills the field, enables it and selects the user-specified radio, which
		// the button group uses to clear the home choice.
		if (adName == null || adName.trim().length() == 0) {
			// If AD name is empty, then enable home domain button.
			if (homeDomain.isSelected()) {
				ADNameField.setEnabled(false);
			} else {
				ADNameField.setEnabled(true);
				ADNameField.setText(adName);
				userDomain.setSelected(true);
			}
		} else {
			// If AD name is present, then enable user spec. domain button.
			ADNameField.setEnabled(true);
			ADNameField.setText(adName);
			userDomain.setSelected(true);
		}
		domainPanel.add(ADNameField, BorderLayout.CENTER);

		// AD panel.
		adPanel = new JPanel(new BorderLayout());

		// Add titled radio border.
		Border border = BorderFactory.createTitledBorder((isVFEnab) ? titleBorderName_VF : titleBorderName_AD);
		adPanel.setBorder(border);
		adPanel.add(homeDomain, BorderLayout.NORTH);
		adPanel.add(domainPanel, BorderLayout.CENTER);


		// Do we add this panel?
		if (isADCapable() || isVFEnabled()) {
			loginPanel.add(adPanel, AwtUtil.getGBConstraints(1, y,
					4, 1, 4, 1, l_insets, true, false));
		}

        // Finally, buttons panel
		JPanel buttonPanel = new JPanel(new GridLayout(1, 1, 5, 5));

		JPanel bp1 = null;
		// Password-change mode centres its two buttons in a nested flow panel; normal mode
		// right-aligns OK, Cancel and, when allowed, Options.
		if (changePwd) { // set up the layout to center the button.
			bp = new JPanel(new BorderLayout());
			bp1 = new JPanel(new FlowLayout());
		}
		else {
			bp = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		}

		okButton = new JButton("OK");
		okButton.addActionListener(this);
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		optionsButton = new JButton(MORE_OPTIONS);
		optionsButton.addActionListener(this);

		okButton.setMnemonic('O');
		cancelButton.setMnemonic('C');
		optionsButton.setMnemonic('t');

		// Initally keep AD panel invisible.
		adPanel.setVisible(false);

		chgpwdButton = new JButton("Change Password and Login");
		chgpwdButton.addActionListener(this);

		okButton.setDefaultCapable(true);
		// Enter anywhere in the root pane triggers OK through the default button.
		getRootPane().setDefaultButton(okButton);

		if (changePwd) {
			bp1.add(chgpwdButton);
			bp1.add(cancelButton);
			bp.add(bp1, BorderLayout.CENTER);
		}
		else {
			bp.add(okButton);
			bp.add(cancelButton);

			// Now, depending on AD capability, we add 'Options' button.
			if (isADCapable() || isVFEnabled()) {
				bp.add(optionsButton);
			}
		}

		buttonPanel.add(bp);

		// Error message panel

		errMsgLabel = new JLabel(" ", SwingConstants.LEFT);
		errMsgLabel.setForeground(Color.red);
		JPanel msgPanel = new JPanel(new GridBagLayout());
		msgPanel.add(errMsgLabel,
					 AwtUtil.getGBConstraints(1, 0, 1, 1, 4, 1, new Insets(0, 0, 0, 0),
								    GridBagConstraints.WEST, false, true));

		// Finally layout it up!
		container.add(Box.createVerticalGlue(),
					  AwtUtil.getGBConstraints(0, 0, 1, 1, 1, 1,
											   new Insets(0, 12, 0, 12), true, true));
		container.add(loginPanel,
					  AwtUtil.getGBConstraints(0, 1, 1, 0.5, 1, 4,
											   new Insets(12, 12, 12, 12), true, false));
		container.add(buttonPanel,
					  AwtUtil.getGBConstraints(0, 5, 0.5, 0.5, 1, 1,
											   new Insets(0, 20, 12, 20), true, false));
		container.add(msgPanel,
					  AwtUtil.getGBConstraints(0, 6, 1, 0.5, 1, 1,
											   new Insets(0, 12, 0, 12), true, false));
		container.add(Box.createVerticalGlue(),
					  AwtUtil.getGBConstraints(0, 7, 1, 1, 1, 1,
											   new Insets(0, 12, 0, 12), true, true));

		// Focus is reapplied on every activation so the chosen field regains it after another
		// window was in front; any close counts as Cancel.
		addWindowListener(new WindowAdapter() {

			public void windowOpened(WindowEvent e) {
				setFocus();
			}

			public void windowActivated(WindowEvent e) {
				setFocus();
			}

			public void windowClosed(WindowEvent e) {
				answer = CANCEL_OPTION;
			}

			public void windowClosing(WindowEvent e) {
				answer = CANCEL_OPTION;
			}
		});

		addKeyListener(new KeyAdapter() {

			public void keyReleased(KeyEvent ke) {
				char c = ke.getKeyChar();

				// Escape cancels; Enter clicks OK.
				if (c == KeyEvent.VK_ESCAPE) {
					ke.consume();
					cancelButton.doClick();
				} else if (c == '\n') {
					ke.consume();
					okButton.doClick();
				}
			}
		});

    	Dimension prefSz = getPreferredSize();

		// Normal mode clamps the preferred size to 50..500 wide and 50..300 high, e.g. a preferred
		// 620x180 becomes 500x180.
		if (changePwd) {
            setSize(300, 300);
		}
    	else {
	    	setSize(
				Math.max(Math.min(prefSz.width, 500), 50),
					     Math.max(Math.min(prefSz.height, 300), 50));
		}

		// Packing comes before placement because setDialogLocation centres using the current
		// window size.
		pack();
		setDialogLocation();
		update(resource, isSecure);

	}

	/**
	 * Shows or hides the shield icon and writes the resource into whichever of the resource field
	 * or label the constructor created.
	 */
	public void update(String resource,
					   boolean isSecure) {

		if (isSecure) {
			secureLabel.setIcon(secureIcon);
		} else {
			secureLabel.setIcon(null);
		}

		if (resField != null) {
			resField.setText(resource);
		} else {
			resLabel.setText(resource);
		}

		validate();

	}

	/**
	 * Set the dialog location.  If the parent frame is specified, place it
	 * relative to the parent frame, else center it on the screen, shifted
	 * a little further on each call.
	 *
	 */
	private void setDialogLocation() {
		// Example without a parent: a 400x250 window on a 1280x1024 screen with offsets 0,0 goes
		// to 440,387, and the shared offsets become 10,10; each offset wraps back towards zero by
		// taking it modulo the window width or height.
		if (parent != null) {
			setLocationRelativeTo(parent);
		} else {
			Dimension sz = getSize();
			Dimension psz = getToolkit().getScreenSize();
			Point ploc = new Point(lx, ly);

			lx = (lx + 10) % sz.width;
			ly = (ly + 10) % sz.height;
			setLocation(ploc.x + (psz.width/2 - sz.width/2),
						ploc.y + (psz.height/2 - sz.height/2)
			);
		}
	}

	// Overrides ActionListener method

	public void actionPerformed(ActionEvent ae) {
		// Options toggles the domain panel and repacks without closing; every other path that
		// passes validation ends by hiding the window and clearing the error label.
		String cmd = ae.getActionCommand();
		if (cmd != null) {
			Object src = ae.getSource();
			if (src.equals(optionsButton)) {
				if (optionsButton.getText().equals(MORE_OPTIONS)) {
					optionsButton.setText(LESS_OPTIONS);
					adPanel.setVisible(true);
				} else if (optionsButton.getText().equals(LESS_OPTIONS)) {
					optionsButton.setText(MORE_OPTIONS);
					adPanel.setVisible(false);
				}
				pack();
				return;
			}
			// Radio clicks only switch the domain name field on or off and never close the window.
			if ((isADCapable() || isVFEnabled()) && (src == homeDomain)) {
				ADNameField.setEnabled(false);
			} else if ((isADCapable() || isVFEnabled()) && (src == userDomain)) {
				ADNameField.setEnabled(true);
			} else {
				// OK sets answer only after validateName succeeds; a failed check returns early
				// and the window stays open.
				if (src == okButton) {
					if (validateName()) {
						answer = OK_OPTION;
					}
					else
						return;
				}
				else if (changePwd && (src != cancelButton)) {
					StringBuffer message = new StringBuffer();
					message = validatePassword(getOldPassword(),getCurPassword(), getNewPassword(),
											   getConfirmPassword());
					if (message.length() > 0) {
						JOptionPane.showMessageDialog(parent, message.toString(),
													  "Password Error", JOptionPane.ERROR_MESSAGE);
						return;
				    }
					else
						answer = OK_OPTION;
				}
				else if (src == cancelButton) {
					answer = CANCEL_OPTION;
				}
				else if (src == pwdField) {
					if (!changePwd) {
						// Enter in the password field is OK, with the same checks.
						if (!validateName())
							return;
						answer = OK_OPTION;
					}
				}
				else answer = OK_OPTION;

				setVisible(false);
				clearErrorMessage();
			}
		}
	}


    /**
     * Every failed rule appends its own line, so an empty buffer means all passed; e.g. old,
     * current, new and confirm all equal to "a" yields only the message asking for a different new
     * password.
     */
    StringBuffer validatePassword(String opwd,
    							  String cpwd,
    							  String npwd,
    							  String fpwd){

    	StringBuffer buf = new StringBuffer();
    	if (cpwd.length() == 0) {
    		buf.append("Please enter current password.\n");
    	}
    	if (npwd.length() == 0) {
    		buf.append("Please enter new password.\n");
    	}
    	if (fpwd.length() == 0){
    		buf.append("Please enter confirmation password.\n");
    	}
    	if (cpwd.equals(npwd)){
    		buf.append("Please make sure that New Password is at least one character different from the Current Password.\n");
    	}
    	if (!fpwd.equals(npwd)){
    		buf.append("Please make sure that Password and Confirm Password are same.\n");
    	}
    	if (!opwd.equals(cpwd)){
    		buf.append("Current Password is incorrect.");
    	}
    	return buf;

    }


	/**
	 * Messages share one "Please enter valid" prefix and are joined by commas, e.g. an empty user
	 * name and password give "Please enter valid User Name, Password"; any message is shown in an
	 * error box and makes the result false.
	 */
	public boolean validateName() {

		StringBuffer buf = new StringBuffer();
		boolean hd = false;

		if (userField.getText().length() == 0) {
			if (!hd) {
				buf.append("Please enter valid");
				hd = true;
			}
			buf.append(" User Name");
		}
		// In change-password mode the three checks test only that each field was created, not what
		// was typed.
		if (changePwd)
		{
			if (curPwdField == null) {
				if (!hd) {
					buf.append("Please enter valid");
					hd = true;
				} else {
					buf.append(",");
				}
				buf.append(" Current Password");
			}
			if (newPwdField == null) {
				if (!hd) {
					buf.append("Please enter valid");
					hd = true;
				} else {
					buf.append(",");
				}
				buf.append(" New Password");
			}
			if (confirmPwdField == null) {
				if (!hd) {
					buf.append("Please enter valid");
					hd = true;
				} else {
					buf.append(",");
				}
				buf.append(" Confirm Password");
			}
		}
		else {
			if (pwdField.getPassword() == null ||
					pwdField.getPassword().length == 0) {
				if (!hd) {
					buf.append("Please enter valid");
					hd = true;
				} else {
					buf.append(",");
				}
				buf.append(" Password");
			}
		}
		// A user-specified domain with an empty name fails; the message names a Virtual Fabric ID
		// or an Admin Domain Name depending on the mode.
		if ((isADCapable() || isVFEnabled()) &&
				userDomain.isSelected() &&
				ADNameField.getText().length() == 0) {
			if (!hd) {
				buf.append("Please enter valid");
				hd = true;
			} else {
				buf.append(",");
			}
			if (isVFEnabled()) {
				buf.append(" Virtual Fabric ID");
			}
			else {
				buf.append(" Admin Domain Name");
			}
		}
		if (buf.length() > 0) {
			JOptionPane.showMessageDialog(AwtUtil.getParentFrame(this), buf.toString(),
										  "Login Failed", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	public boolean showDialog() {
		// Placement is recomputed on each show, which moves parentless windows by the shared
		// offset again.
		setDialogLocation();
		ModalFrameUtil.showAsModal(this, AwtUtil.getParentFrame(parent));
		// The result is the answer recorded by actionPerformed or the window listener once
		// showAsModal returns.
		return (answer == OK_OPTION);
	}

	public boolean canProceedWithAuthentication() {
		return (answer == OK_OPTION);
	}

	private void setFocus() {
		// PWD_FOCUS prefers the single password field and falls back to the current password field
		// when the change-password layout is shown.
		switch(focus_option) {
			case NAME_FOCUS :
				userField.grabFocus();
				break;
			case PWD_FOCUS :
				if(pwdField != null){
					pwdField.grabFocus();
					break;
				}
				else if(curPwdField != null){
					curPwdField.grabFocus();
				}
				break;
			case RESOURCE_FOCUS :
				if (resField != null) {
					resField.grabFocus();
				}
				break;
			default :
				break;
		}
	}

	private JLabel createLabel(String text, int option){
		JLabel label = new JLabel(text, option);
		return label;
	}

	public String getSwitchAddress() {
		// Reads from whichever of the resource field or label the constructor created.
		return (resField != null ? resField.getText() : resLabel.getText());
	}

	public String getUsername() {
		// The user field is always created by the constructor, so the fallback text applies only
		// if that changes.
		if (userField != null) {
			return userField.getText();
		} else {
			return "NoUsername";
		}
	}

	/**
	 * A null name clears the field.
	 */
	public void setUserName(String username) {
		if(username == null){
			userField.setText("");
		}
		else {
			userField.setText(username);
		}
		validate();
	}

	public String getExpiredAccountName() {
		return expiredAccountName;
	}

	/**
	 * Both branches store the given value; the first makes a fresh copy when the field was null.
	 */
	public void setExpiredAccountName(String n) {
		if(expiredAccountName == null){
			expiredAccountName = new String(n);
		}
		else {
			expiredAccountName = n;
		}
	}

	public String getPassword() {
		if (pwdField != null) {
			// Each password getter builds a String from the field's character array and returns an
			// empty string when that field is not part of the current layout.
			return new String(pwdField.getPassword());
		} else {
			return "";
		}
	}

	public String getCurPassword() {
		if (curPwdField != null) {
			return new String(curPwdField.getPassword());
		} else {
			return "";
		}
	}

	public String getNewPassword() {
		if (newPwdField != null) {
			return new String(newPwdField.getPassword());
		} else {
			return "";
		}
	}

	public String getConfirmPassword() {
		if (confirmPwdField != null) {
			return new String(confirmPwdField.getPassword());
		} else {
			return "";
		}
	}

	/**
	 * Returns the typed domain name even while the home domain is selected; callers check
	 * isHomeADSelected to know which one applies.
	 */
	public String getADName() {
		if (ADNameField != null) {
			return ADNameField.getText();
		} else {
			return "NoADName";
		}
	}

	public boolean isHomeADSelected() {
		if (homeDomain.isSelected())
			return true;
		else
			return false;
	}

	public boolean isADCapable() {
		return adCapable;
	}

	public void setADCapable(boolean b) {
		adCapable = b;
	}

	public boolean isVFEnabled() {
		return isVFEnabled;
	}

	public void setVFEnabled(boolean b) {
		isVFEnabled = b;
	}

	/**
	 * Empties the password fields of the current layout, puts each caret back at the start, and
	 * directs the next focus to the password.
	 */
	public void clearPassword(){
		if (changePwd)
		{
			if(curPwdField != null) {
				curPwdField.setText("");
				Caret curPwdCaret = curPwdField.getCaret();
				curPwdCaret.setDot(0);
			}
			if(newPwdField != null) {
				newPwdField.setText("");
				Caret newPwdCaret = newPwdField.getCaret();
				newPwdCaret.setDot(0);
			}
			if(confirmPwdField != null) {
				confirmPwdField.setText("");
				Caret confirmPwdCaret = confirmPwdField.getCaret();
				confirmPwdCaret.setDot(0);
			}
		}
		else if(pwdField != null){
			pwdField.setText("");
			Caret pwdCaret = pwdField.getCaret();
			pwdCaret.setDot(0);
		}
		validate();
		focus_option = PWD_FOCUS;
	}

	/**
	 * Focus returns to the user name because focus_option is set after clearPassword has set it to
	 * the password.
	 */
	public void clear() {
		userField.setText("");
		Caret userCaret = userField.getCaret();
		userCaret.setDot(0);
		clearPassword();
		focus_option = NAME_FOCUS;
	}

	private void clearErrorMessage() {
		errMsgLabel.setText("");
		validate();
	}

	public void setErrorMessage(String errmsg) {
		// The message is prefixed with "Error:" and the layout is revalidated so the label's new
		// text is shown.
		errMsgLabel.setText("Error:" + errmsg);
		validate();
	}

	/**
	 * Changing this after construction does not rebuild the layout, but it does switch which
	 * checks actionPerformed and validateName apply.
	 */
	public void setChangePwd(boolean t){
		changePwd = t;
	}

	public boolean getChangePwd(){
		return changePwd;
	}

	/**
	 * Must be set before a change-password submission, because validatePassword compares the typed
	 * current password against this value.
	 */
	public void setOldPassword(String userPwd){
		oldPwd = userPwd;
	}

	public String getOldPassword(){
		return oldPwd;
	}
}
