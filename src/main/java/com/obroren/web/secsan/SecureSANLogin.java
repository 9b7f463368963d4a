package com.obroren.web.secsan;

import com.obroren.web.net.Debug;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Implements the constants interface so error codes, ERR_MSGS and the messages can be used
 * unqualified.
 */
public class SecureSANLogin implements SecureSANConstants {
	
    private SecureSANManager smgr = SecureSANManager.getInstance();
    private Component parent;
    private LoginDialog loginDialog;
    /**
     * Static and guarded by LOGIN_LOCK, so only one login can run at a time across all instances.
     * A string literal is a single interned object, so every instance locks on it.
     */
    private static boolean isDoingLogin = false;
    private static final String LOGIN_LOCK = "login_lock";
    private final String ACCOUNT_DAYTOEXP = "daysToPwdExpiration";
    /**
     * Value switchADName returns when the chosen admin domain is invalid. Any negative result
     * after reselection is also treated as failure.
     */
    private static final int ERR_INVALID_AD = -1;
	/**
	 * Only the exact value "1" means AD capable. isADCapable calls equals on it, so it must never
	 * be null.
	 */
	private String adCapable = "1";
		
    /**
     * Construct with the parent component.
     */ 
    public SecureSANLogin(Component parent) {
    	this.parent = parent;
    }
    
    /**
     * Execute login.
     */ 
    public boolean login () throws IOException, SecureSANException {
    	
    	// Check whether the user is trying to login.
        synchronized(LOGIN_LOCK) {
        	// A concurrent call fails at once instead of waiting. The finally block clears the
        	// flag on every exit.
        	if (isDoingLogin) {
                throw new IsBusyException("Login function is busy.");
        	}
            isDoingLogin = true;
        }
        Debug.print("==>Begin Login" + System.currentTimeMillis());        
        try {
        	// Try up to three times until login succeeds or is cancelled by the user.
        	String[] credential = new String[2];
        	// Allows at most three dialog rounds and stops early once authenticated. A continue
        	// also uses up a round.
        	for (int i = 0; i < 3 && !smgr.isAuthenticated(); i++) {
        		// Create the dialog if needed.
        		if (loginDialog == null) {
        			// The dialog is created once and reused across rounds. Later rounds only
        			// refresh the resource and security state.
        			loginDialog = new LoginDialog(parent, smgr.getResource(), smgr.isSecurityEnabled(), false, isADCapable());
					Debug.print("login, isADCapable()="+isADCapable());
				} else {
					loginDialog.update(smgr.getResource(), smgr.isSecurityEnabled());
	    		}
				
				// Display the dialog and get response.
        		ModalFrameUtil.showAsModal(loginDialog, AwtUtil.getParentFrame(parent));
				// A cancel returns false. The finally block still releases the busy flag.
				if (!loginDialog.canProceedWithAuthentication()) {
        			System.out.println("User cancelled login");
        			Debug.print("User cancelled login");
        			return false;
        		}
				
        		// Get credential.
        		if (loginDialog.getChangePwd()) {
        			// Requires parent to be a LoginApplet, or the cast throws. If the change
        			// succeeds, authentication uses the new password. If it fails, the current
        			// password is tried.
        			boolean changed = ((LoginApplet)parent).
        				changeExpiredPassword(loginDialog.getUsername(), loginDialog.getCurPassword(), 
        							  		  loginDialog.getNewPassword());
        			if (changed) {
        				// Reset change password to false.
        				loginDialog.setChangePwd(false);
                		credential[0] = loginDialog.getUsername();
        				credential[1] = loginDialog.getNewPassword();
        			} else {
                		credential[0] = loginDialog.getUsername();
        				credential[1] = loginDialog.getCurPassword();
        			}
        		} else {
        			credential[0] = loginDialog.getUsername();
                	credential[1] = loginDialog.getPassword();
        		}
        		
        		// Verify the user credential.  Put it into a separate thread in order
        		// to use modal dialog.
        		VerifyTask task = new VerifyTask(credential);
        		Thread t = new Thread(task);
        		t.start();
        		// The modal setVisible blocks this thread until the task thread's finished() hides
        		// the dialog, so the result is ready after this line.
        		task.setVisible(true);
        			
        		// Check if there is any error.
        		Throwable e;
        		// I/O and licence failures end the login by propagating. Other failures only set a
        		// message and allow another round.
        		if ((e = task.getException()) != null) {        			
        			if (e instanceof IOException) {
        				throw (IOException)e;
        			} else if (e instanceof NoLicenseException) {
        				throw (NoLicenseException)e;
        			} else if (e instanceof SecureSANException) {
        				Debug.printTrace(e);
        				loginDialog.setErrorMessage(e.getMessage());
        			} else { 
        				Debug.printTrace(e);
        				loginDialog.setErrorMessage(MSG_AUTH_ERR_EXP);
        			}
        		} else {
        			// Handle the error.
        			int err = smgr.getErrorCode();
        			if (err == ERR_NONE) {  // no error
            			Debug.print("Login with no error");
        				String dayToExp = null;
								 dayToExp = smgr.getAuthenInfo(ACCOUNT_DAYTOEXP);
						// Any non-null value shows the warning. For example, "7" gives "Password
						// will expire in 7 days. Please change your password soon."
						if (dayToExp!=null) {
							StringBuffer buf = new StringBuffer();
							buf.append("Password will expire in ");
							buf.append(dayToExp+" days. Please change your password soon.");
							JOptionPane.showMessageDialog(parent, 
										buf.toString(), 
										"Password Will Expire Soon",
										JOptionPane.WARNING_MESSAGE);									
						}

							// After a good login with a non-home AD selected, switches to that AD.
							// If it is invalid, the user picks another.
							if(!loginDialog.isHomeADSelected()) {
								int rc = ((LoginApplet)parent).switchADName(loginDialog.getADName());
								Debug.print("rc from switchADName"+rc);
								
								if(rc == ERR_INVALID_AD) {
									String newADName = ((LoginApplet)parent).selectAD();
									System.out.println("newADName="+newADName);
									rc = ((LoginApplet)parent).switchADName(newADName);
									if(rc >= 0) {
										// Skips the dialog clearing at the end of the loop and
										// retests the loop condition.
										continue;
									} else {
										JOptionPane.showMessageDialog(parent, 
														  "Cannot select Admin Domain["+newADName+"]",
														  "Select User Specified Admin Domain Failed.",
														  JOptionPane.ERROR_MESSAGE);

										loginDialog.setErrorMessage(ERR_MSGS[ERR_INVALID_REQUEST]);
										loginDialog.getUsername();
										loginDialog = null;
										// Replaces the dialog with one from the three-argument
										// constructor for the next round.
										loginDialog = new LoginDialog(parent, true, smgr.getResource()); 
									}
								} 
							}
							
        			} else {
						// The range check covers only this log line. The ERR_MSGS lookups below
						// rely on err being 0 to MAX_ERROR - 1.
						if (err >= 0 && err < ERR_MSGS.length){
                			Debug.print("Login failed:" +ERR_MSGS[err]);
						} else {
                			Debug.print("Login failed:" +err);
						}
        				// Check if the password expired or prompt for change due to expiration warning.
        				if (err == ERR_NO_RADIUS_SERVER || err == ERR_INVALID_SESSION) {
        					loginDialog.setErrorMessage(ERR_MSGS[err]);
        				} else if ( err == ERR_PWD_EXPIRED || 
        					 		err == ERR_PWS_PROMPTCHG ) {
        					loginDialog.setErrorMessage(ERR_MSGS[err]);
							// Need to get username here then pop up
							// a new dialog for change password.
							String userName = loginDialog.getUsername();
							loginDialog = null;
							loginDialog = new LoginDialog(parent, true, smgr.getResource()); 
							loginDialog.setUserName(userName);
							loginDialog.setChangePwd(true);
							loginDialog.setOldPassword(credential[1]);
						} else if ( err == ERR_ACCOUNT_LOCKOUT ){
							String userName = loginDialog.getUsername();
							JOptionPane.showMessageDialog (parent, 
														"Account [" + userName + "] was locked out. Please " + 
														 "contact your System Administrator.",
														"Login Failed.",
														JOptionPane.WARNING_MESSAGE);
        				} else {
							loginDialog.setErrorMessage(ERR_MSGS[err]);
        				}
        			}
        		}
				// Clear it out before relogin.
				if (loginDialog.getChangePwd()) {	
					loginDialog.clearPassword();
				} else {
					loginDialog.clear();
				}
	    		
        	}
	    	
			Debug.setDebug(false);
	    	return smgr.isAuthenticated();
    	} finally {
            synchronized(LOGIN_LOCK) {
            	isDoingLogin = false;
            }
            // Runs after the return value has been computed. The dialog is kept for reuse by the
            // next login call.
            if (loginDialog != null) {
            	loginDialog.clear();
            }
        	Debug.print("==>End Login" + System.currentTimeMillis());
			Debug.setDebug(false);
    	}
    }

	/**
	 * Only valid after login() has built a dialog. loginDialog is null before that.
	 */
	public boolean loginCancelled() {
		return !loginDialog.canProceedWithAuthentication();
	}
    
    /**
     * Serves as both the modal wait dialog and the Runnable doing the verification. Being an inner
     * class, it uses the outer parent and smgr.
     */
    class VerifyTask extends JDialog implements Runnable {
    	
    	private Runnable task = null;
        private Thread taskThread = null;
		private JLabel label;
		private String[] credential;
		private Throwable exception;
	
		public VerifyTask(String[] credential) {
			
			super(AwtUtil.getParentFrame(parent), MSG_WAIT_TITLE, true);
			
			JPanel p = new JPanel(new GridBagLayout());
			label = new JLabel(smgr.isSecurityEnabled() ? MSG_SECURE_AUTH_WAIT : MSG_AUTH_WAIT, 
							   JLabel.CENTER);
			p.add(new JLabel(" "), AwtUtil.getGBConstraints(0, 0, 1.0, 1.0, 1, 1, true, true));
			p.add(label, AwtUtil.getGBConstraints(1, 1, 1.0, 1.0, 1, 1, true, true));
			p.add(new JLabel(" "), AwtUtil.getGBConstraints(2, 2, 1.0, 1.0, 1, 1, true, true));
			getContentPane().add(p);
			this.credential = credential;
			setLocationRelativeTo(parent);	
			setSize(400, 150);
			setResizable(false);
			// The user cannot close the wait dialog. Only finished() hides it once verification
			// ends.
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		}

		/**
		 * Execute verification on a separate thread in order for the waiting dialog
		 * to function properly because the authentication could take a while.
		 */
		public void run() {
        	
			exception = null;

            // Wait until visible.
        	while (!isVisible()) {
        		try {
            		Thread.sleep(500);
        		} catch (Throwable e) { }
            }
		    
            // Run the task.
			try {
				// Every Throwable is stored for login() to inspect rather than escaping this
				// thread.
				smgr.verifyAuthen(credential);
			} catch (Throwable t) {
				// Catch all exceptions to make sure modal dialog is not on screen so
				// user can still interact after an exception occurs.
				exception = t;
        	} finally {
        		// Always runs, so the modal dialog closes even when verification throws.
        		finished();
        	}
        }
        
        /**
         * Get the exception, if any.  Return null if no error.
         */
        public Throwable getException() {
        	return exception;
        }
        
        /**
         * Executed by the task thread upon finish of the task so that
         * this window is no longer visible.
         */
        private void finished() {
            // Hides the dialog on the event dispatch thread. This releases the blocked
            // setVisible(true) call in login().
            SwingUtilities.invokeLater(new Runnable() {
            	public void run() {
					setVisible(false);
					dispose();
				}
            }); 
        }
    }

	public void setADCapable(String capable) {
		System.out.println("set adCapable = " + capable);
		adCapable = capable;
	}

	public boolean isADCapable() {
		if (adCapable.equals("1")) return true;
		return false;
	}
}
