/*
 * Runs the web login for a switch and sends the browser on to the page it was asked to open. start
 * reads the OriginalURL parameter, cuts any Authorization pairs out of its query, and fetches a
 * security banner; with a banner, login waits for the banner's OK, and without one the login loop
 * runs at once. The loop authenticates through the shared SecureSANManager and a SecureSANLogin
 * dialog, then requests the original URL with the authorization pair and opens it when no
 * challenge comes back. The password-change and admin-domain helpers post line-based records
 * through doSet and read back HashMaps with getErrorCode, getADID and getErrorMessage. All status
 * text goes to flexLabel, which init builds, so init must run before start.
 */
package com.obroren.web.secsan;

import com.obroren.util.Base64;
import com.obroren.web.common.InterruptionException;
import com.obroren.web.common.SwitchException;
import com.obroren.web.common.SwitchHAMonitor;
import com.obroren.web.common.SwitchUtil;
import com.obroren.web.common.license.LicenseHandler;
import com.obroren.web.net.Debug;
import com.obroren.web.net.Request;
import com.obroren.web.net.Response;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class LoginApplet extends JApplet implements SecureSANConstants
{
	private URL baseUrl;
	private String origUrlFile;
    private SecureSANManager smgr;
    private com.obroren.web.secsan.SecureSANLogin ssLogin;
    private FlexTextLabel flexLabel;
    private JApplet ap;
    private Color bgColor;
    /**
     * Holds the last Authorization pair cut from OriginalURL in start; here it is only written to
     * the debug log.
     */
    private String lastAuth = null;
    private BannerPanel bannerPanel;
    /**
     * Root panel built by initMain; start adds the banner panel to its center, so it must already
     * exist when start runs.
     */
    JPanel container = null;
    private String secureBannerText = "";
    private String twoEmptyLines = "\n\n";
    /**
     * Set only by retriveSpecialMode, from the fabric-mode field of the NewSwitch.html reply.
     */
    private boolean mcdtFabricModeOn = false;

    // the variables below are for change password
	private final String ACCOUNT_NAME		= "name";
	private final String ACCOUNT_DESCRIPTION= "description"; 
	private final String ACCOUNT_ENCRYPTED	= "encrypted=1\n";
	private final String ACCOUNT_NOTENCRYPTED= "encrypted=0\n";
	/**
	 * The begin and end markers frame the change-password record, and each line inside is
	 * key=value ending in a newline; the encrypted line tells the switch whether the password
	 * values are encoded credentials or plain Base64.
	 */
	private final String ACCOUNT_BEGIN		= "--BEGIN ACCOUNT\n";
	private final String ACCOUNT_END		= "--END ACCOUNT\n";
	private final String ACCOUNT			= "ACCOUNT";
	
	//Variables for Session Managment Switch applet
	private final String AD_NUM ="ad_num";
	private final String NEW_AD_NUM ="new_ad_num";
	/**
	 * Key under which switchADName writes the target admin domain into the session record.
	 */
	private final String AD_NAME ="adName";
	private final String AD_PHYSICAL_FABRIC ="Physical Fabric";
	private final String SESSION_ID ="sessionId";
	
	/**
	 * switchADName posts its record to this page under the form key Session, framed by the SESSION
	 * markers.
	 */
	private static final String SESSAPPLY_PAGE = "session.html";
	private static final String SESSAPPLY_PAGE_KEY = "Session";
	private static final String SESSION_BEGIN		= "--BEGIN SESSION\n";
	private static final String SESSION_END		= "--END SESSION\n";
	/**
	 * Name of the applet parameter handed to SecureSANLogin.setADCapable.
	 */
	private static final String AD_CAPABLE = "adCapable";
	
	private final String HEADER		= "USER_ADMIN";
	private final String ACTION_CHGPWD = "action=changeExpiredPwd\n";
	private final String SECURED = "isFabricSecured";
	/**
	 * Page and form key that changeExpiredPassword posts its account record to.
	 */
	private String  swHtml ="changePassword.html";
	private String  setKey ="UserAdmin";
	
    /**
     * In the record, passwd carries the old password and newPasswd the new one.
     */
    private final String ACCOUNT_PASSWD	="passwd";	
    private final String ACCOUNT_PASSWD1 ="newPasswd";	
    private final String ACCOUNT_PASSWD2 ="confirmPasswd";
    private final String ACCOUNT_DAYTOEXP ="daysToPwdExpiration";
    
    /**
     * When this is the system look and feel, init installs the cross-platform one instead.
     */
    private static final String GTK_LOOK_AND_FEEL = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";
    
	public void init()
    {
        getRootPane().putClientProperty("defeatSystemEventQueueCheck", Boolean.TRUE);
        // use the installed system look&feel, falling back to the cross-platform one for GTK
        UIManager.LookAndFeelInfo [] lf = UIManager.getInstalledLookAndFeels();
        String systemLF = UIManager.getSystemLookAndFeelClassName();
        // The system look and feel is set only if it is among the installed ones; the loop stops
        // once one is set, and a failure is just printed, leaving the default in place.
        for(int i=0;i <lf.length;i++)
        {
        	if(systemLF.equals(lf[i].getClassName())){
                try {
                	if(GTK_LOOK_AND_FEEL.equalsIgnoreCase(systemLF))
                	{
                		systemLF = UIManager.getCrossPlatformLookAndFeelClassName();
                	}
					UIManager.setLookAndFeel(systemLF);
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        } 

        bgColor = SystemColor.control;
        setBackground(bgColor);
        getContentPane().add(initMain());
        // loginDialogShow and the banner buttons reach the applet context and parameters through
        // ap, so it has to be set before start.
        ap = this; 
     }

	public void start()
	{
        baseUrl = this.getCodeBase();
        origUrlFile = this.getParameter("OriginalURL");
        
        Debug.print("orig URL==>" + origUrlFile);
        // A missing parameter gives qidx -1, which skips the query parsing; the null check further
        // down then shows the warning.
        int qidx = origUrlFile == null ? -1 : origUrlFile.indexOf("?"); 
	      if(qidx >= 0){
	          // The word debug anywhere in the URL, not only in the query, turns on debug output.
	          int didx = origUrlFile.indexOf("debug");
	          if(didx >= 0){
	              Debug.debug=true;
	          	Debug.print("u1 " + origUrlFile);
	          }
	          // Cuts every Authorization pair out of the URL. Example:
	          // "/a.html?x=1&Authorization=abc&y=2" has qidx 7 and hidx 12, and the next & is at
	          // 29, so lastAuth becomes "Authorization=abc" and the URL becomes "/a.html?x=1&y=2".
	          int hidx = origUrlFile.indexOf("Authorization",qidx);
	          while(hidx >= 0){
	              int aidx = origUrlFile.indexOf("&", hidx);
	              if (aidx >= 0){
	                  lastAuth = origUrlFile.substring(hidx, aidx);
	                  origUrlFile = origUrlFile.substring(0, hidx) + origUrlFile.substring(aidx +1);
	              	Debug.print("u2 " + origUrlFile);
	              	Debug.print("u3 " + lastAuth);
	              }else{
	                  // The last pair has no & after it, so everything from hidx on is cut.
	                  // Example: "/a.html?Authorization=abc" leaves "/a.html?", and the check
	                  // below then trims that to "/a.html" with qidx 7.
	                  lastAuth = origUrlFile.substring(hidx);
	                  origUrlFile = origUrlFile.substring(0, hidx);
	              	Debug.print("u4 " + origUrlFile);
	              	Debug.print("u5 " + lastAuth);
	              }
	              hidx = origUrlFile.indexOf("Authorization");
	          }
	          if (origUrlFile.endsWith("?")){
	              origUrlFile = origUrlFile.substring(0, qidx);
	          }
	      } 

         Debug.print("u6 " + origUrlFile);
        Debug.print("u7 baseUrl=" + baseUrl);
        
        SecureSANManager.bindPeerName(baseUrl.toString());
        smgr = SecureSANManager.getInstance();

        // The debug dump is wrapped so that an exception from the manager's getters cannot stop
        // start.
        try{
        	Debug.print("smgr.isAuthen==>"+smgr.isAuthenticated());
            Debug.print("smgr.token==>"+smgr.getAuthenToken());
            Debug.print("smgr.errCode==>"+smgr.getErrorCode());
            Debug.print("lastAuth  ==>" + lastAuth);
            Debug.print("CodeBase=>" + this.getCodeBase());
            Debug.print("DocumentBase=>" + this.getDocumentBase());
            Debug.print("OrigUrlFile=>" + origUrlFile);
        }catch(Exception e){
        	Debug.printTrace(e);
        }
        // With an empty or missing OriginalURL, start only shows a warning; no banner is fetched
        // and no login runs.
        if(origUrlFile ==null || origUrlFile.length()< 1){ 
            showWarnMessage("The URL is invalid. Please re-try.");
            return;
        }
        
        // Each record in the reply has its banner field Base64-decoded, and the last record wins;
        // any failure leaves the banner empty, so login starts straight away.
        try{
	       	 Request request = new Request("securityBanner.html", null, null);
	            Response response = request.sendWithRetry(baseUrl);
	            Iterator sbIterator = SwitchUtil.parseInputStream(response.getData());
	            if (sbIterator.hasNext ()) {
	                 while (sbIterator.hasNext ()){
	                     HashMap m = (HashMap) sbIterator.next();
	                     secureBannerText = new String(Base64.decode((String)m.get("banner")));
	                 } 
	            }
        }catch(Exception ex){
       	 System.out.println("exception while reading securebanner.htrml" + ex.getMessage());
        }
        
        // With a banner, login waits for its OK button. Without one, the login loop runs on the
        // event thread, and invokeAndWait blocks start until that loop finishes.
        if(secureBannerText != null && secureBannerText.trim().length() > 0){
        	if(bannerPanel == null){
        		bannerPanel = new BannerPanel();
        	}
        	container.add(bannerPanel, BorderLayout.CENTER);
        	bannerPanel.setBannerMsg(secureBannerText);
        }else{
        	if (SwingUtilities.isEventDispatchThread()) {
        		loginDialogShow();
        	}
        	else{
        		  try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run()
						{
							loginDialogShow();
						}
					});
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            } catch (InvocationTargetException e) {
	                e.printStackTrace();
	            }
        	}
        }
	}
	
	/**
	 * Each pass of the loop, when the manager holds an authentication, requests the original URL
	 * with the authorization pair. A non-challenge reply opens the page and returns. Otherwise the
	 * dialog runs, but notLogin allows this only once: the first pass logs in, the second retries
	 * the URL, and a second failure throws. Every exit except the page opening and the ACL error
	 * falls through to the warning and invalidAuthen at the end.
	 */
	private void loginDialogShow(){
	       ssLogin = new SecureSANLogin(ap);
	       ssLogin.setADCapable(ap.getParameter(AD_CAPABLE));  
		
		   Response response = null;
		   String reqFile = null;
		   boolean notLogin = true;
		   try{
		       while(true){
		           if(smgr.isAuthenticated()){

		               Debug.print("start loading==>" + System.currentTimeMillis());
		               String authenStr;
		               try{
		                   // The authorization data is URL-encoded into a header=value pair; if
		                   // building that throws, the unencoded value is used instead.
		                   authenStr = smgr.getAuthorizationHeader()
		                       + "=" + URLEncoder.encode(smgr.getAuthorizationData(smgr.getAuthenToken()));
		               }catch(Exception e){
		               	Debug.printTrace(e);
		                   authenStr = smgr.getAuthorizationHeader()
		                       + "=" + smgr.getAuthorizationData(smgr.getAuthenToken());
		               }

			              // Chooses the separator by whether a ? appears after the first
			              // character. Example: "/a.html?x=1" becomes "/a.html?x=1&header=value",
			              // and "/a.html" becomes "/a.html?header=value".
			              if(origUrlFile.indexOf("?") > 0){
			                  reqFile = origUrlFile +"&" + authenStr;
			              }else{ 
			                  reqFile = origUrlFile + "?" + authenStr;
			              }

		               Debug.print("lastAuth ==>" + lastAuth);
		               Debug.print("authenStr==>" + authenStr);

		               //send original URL
		               Request request = new Request(reqFile, null, null);
		               response = request.sendWithRetry(baseUrl); 
		               Debug.print("resp data==>" +reqFile + " "+ response.getData());
			       ssLogin.setADCapable(ap.getParameter(AD_CAPABLE));  
		               if(response.getException()!= null) {
		                   throw response.getException();
		               } 
		               // A reply that is not a challenge means the request was accepted. The
		               // manager's authentication is cleared, the same reqFile is opened in this
		               // frame, and the method returns before the generic warning.
		               if(!smgr.isChallengeResponse(response)){
		                   request = new Request("isalive.html",null,null);
		                   if(response.getException()!= null) {
		                       throw response.getException();
		                   }
		                   URL url = new URL(baseUrl, reqFile); 
				       	Debug.print("end  loading==>" + System.currentTimeMillis());
		                   smgr.invalidAuthen();
		                   showMessage("Loading page ......");
		                   ap.getAppletContext().showDocument(url, "_self");
		                   return;
		               } else {
		                   //show the appropriate error code message
		                   if(smgr.getErrorCode() == ERR_INVALID_ACL){
		                       showWarnMessage("The user is not authenticated\n"
		                           + ERR_MSGS[ERR_INVALID_ACL]);
		                       return;
		                   }
		               }
		           }
		           if(notLogin == false) { //login failed
		               throw new SecureSANException("The user is not authenticated");
		           }
		           if(!ssLogin.login()){
		               throw new SecureSANException("The user is not authenticated");
		           }
		           notLogin = false;
		       }
		   }catch(NoLicenseException e){
		       try{
		           ap.getAppletContext().showDocument(new URL(baseUrl, "weblicchk.html?originalURL="+origUrlFile));
		       }catch(Exception e1){
		       	Debug.printTrace(e1);
		       }
		   }catch(IOException e){
	           System.err.println("Network connection is interrupted");
		       e.printStackTrace();
		   }catch(SecureSANException e) {
		   	Debug.printTrace(e);
		   }catch(Exception e){
		       e.printStackTrace();
		   }
		   //show the appropriate error message
		   if(ssLogin.loginCancelled() == false){
		       showWarnMessage("Authentication required !!");
		   }
		   smgr.invalidAuthen();
		
	}
	/**
	   * Changes the password of an account
	   *
	   * @param name     the user name
	   * @param pwd      the old password
	   * @param newPwd   the new password
	   *
	   * @return true    if password changed successfully
	   *
	   * @exception SecureSANException thrown for autentication errors
	   * @exception IOException thrown for network I/O exceptions
	   */
		public boolean changeExpiredPassword(String name, String pwd, String newPwd)
	      		  throws SecureSANException, IOException
	      	  {  
			Iterator it = null;
			HashMap response = null;

			Debug.print("Call LoginApplet.changeExpiredPassword...");

			try{ 	
			StringBuffer sb = new StringBuffer();
			// The record is built only when both passwords are non-empty; otherwise an empty value
			// is posted under the form key. Example of plain mode: "--BEGIN
			// ACCOUNT\naction=changeExpiredPwd\nname=admin\nencrypted=0\npasswd=<b64>\nnewPasswd=<b64>\n--END
			// ACCOUNT\n".
			if (pwd.length() > 0 && newPwd.length() > 0){
				sb.append(ACCOUNT_BEGIN);	
				sb.append(ACTION_CHGPWD);

				sb.append(ACCOUNT_NAME+"="+name+"\n");


				// In secured mode each password goes through the manager's encodeCredential;
				// otherwise it is Base64 of its default-charset bytes.
				if(smgr.isSecurityEnabled()) {  // in secured mode
					sb.append(ACCOUNT_ENCRYPTED);
					String s1 = null;
					if ( pwd.length() > 0) {
						String[] pwdArray = {"",pwd};						
						Debug.print("s0="+pwdArray);
						s1 = SecureSANManager.getInstance().encodeCredential(pwdArray, "");
						Debug.print("s1="+s1);
						sb.append(ACCOUNT_PASSWD+"="+s1+"\n");
					}

					String s2 = null;
					if ( newPwd.length() > 0) {
						String[] newPwdArray = {"", newPwd};
						Debug.print("s2="+newPwdArray);
						s2 = SecureSANManager.getInstance().encodeCredential(newPwdArray, "");
						Debug.print("s1="+s2);
						sb.append(ACCOUNT_PASSWD1+"="+s2+"\n");
					}
				}
				else { //non-secured mode
					sb.append(ACCOUNT_NOTENCRYPTED);
					if ( pwd.length() > 0) {
						sb.append(ACCOUNT_PASSWD + "=" +Base64.encode(pwd.getBytes())+"\n");
					}
					if ( newPwd.length() > 0) {
						sb.append(ACCOUNT_PASSWD1 + "=" +Base64.encode(newPwd.getBytes())+"\n");
					}
				}//end if

				sb.append(ACCOUNT_END);
			}//end if

				// The first reply record with a negative ErrorCode shows an error dialog and makes
				// the method return false. A SwitchException from doSet is only logged, and the
				// method then goes on to return true.
				it = doSet(setKey,sb.toString(),swHtml);
				while (it != null && it.hasNext()){
					response = (HashMap)it.next();
					Debug.print("response:" + response);
					Debug.print("response.getErrorCode=" + getErrorCode(response));
					Debug.print("response.getErrorMessage=" + getErrorMessage(response));
					if (getErrorCode(response) < 0) {
						JOptionPane.showMessageDialog(AwtUtil.getParentFrame(this),
								getErrorMessage(response),
								"Login Error",
								JOptionPane.ERROR_MESSAGE);        
						// Debug output is switched off on every exit from this method.
						Debug.setDebug(false);
						return false;
					}
				}
			}catch(SwitchException e){
				Debug.print("In login applet change password:" + e.getMessage());
				Debug.printTrace(e);
				e.printStackTrace();
			}catch(java.io.IOException e){
				Debug.print("Network connection is interrupted");
				e.printStackTrace();
				Debug.setDebug(false);
				return false;
			}
			Debug.setDebug(false);
			return true;
	}
	
	/**
	   * Change the Admin Domain
	   *
	   * @param adname     the AdminDomain name to which the current session is to be changed
	   *
	   * @return int    new AdId From ADList if switched successfully, 0 Otherwise
	   *
	   * @exception SecureSANException thrown for autentication errors
	   * @exception IOException thrown for network I/O exceptions
	   */
	public int switchADName(String adname)
	throws SecureSANException, IOException
	{  
		
		int adId =0;
		Iterator  it = null;
		HashMap response = null;
		
		Debug.print("Call LoginApplet.switchADName...");

		StringBuffer sb = new StringBuffer();
		
			// Example record for domain ad1: "--BEGIN SESSION\naction=apply\nadName=ad1\n--END
			// SESSION\n".
			sb.append(SESSION_BEGIN);	
			sb.append("action=apply\n");

			sb.append(AD_NAME+"="+adname+"\n");

			sb.append(SESSION_END);
		 
		try{ 
			Debug.print("In login applet sb.toString():" + sb.toString());
System.out.println("In login applet sb.toString():" + sb.toString()); 
			it = doSet(SESSAPPLY_PAGE_KEY,sb.toString(),SESSAPPLY_PAGE);
			while (it != null && it.hasNext()){
				response = (HashMap)it.next();
				Debug.print("response:" + response);
				Debug.print("response.getErrorCode=" + getErrorCode(response));
				Debug.print("response.getErrorMessage=" + getErrorMessage(response));
				// A negative ErrorCode shows a dialog, but the loop goes on, and the id is read
				// from the last record. The result is 0 when there are no records, no numeric
				// adId, or a SwitchException.
				if (getErrorCode(response) < 0) {
					JOptionPane.showMessageDialog(AwtUtil.getParentFrame(this),
							getErrorMessage(response),
							"Login Error",
							JOptionPane.ERROR_MESSAGE);        
				}
			}//end while 
			adId = getADID(response);
			Debug.print("adId ="+adId);
		}catch(SwitchException e){
			Debug.print("In login applet switch Admin Domain:" + e.getMessage());
			Debug.printTrace(e);
			e.printStackTrace();
		}
		    Debug.setDebug(false);
			return adId;
	}
//	removes empty entries, e.g. from splitting "a,,b,,c"
	public String [] filterADList(String [] s){
		int size =0;
		for (int i=0;i<s.length;i++){
			if (s[i].length() >0)
				size++;
		}
		String [] ret = new String[size];
		
		for (int j=0,k=0;j<s.length;j++){
			if (s[j].length() >0)
				ret[k++] = s[j];
		}
		Debug.print("ret.length="+ret.length);
		return ret;
	}
	
	/**
	 * pop up a window to let the user pick an admin domain
	 * 
	 * @return the selected admin domain, or an empty string if cancelled
	 */
	public String selectAD() throws  IOException, SecureSANException
	{   
		String [] definedADList= null;
	      // Debug stays on while the dialog is open and is turned off before returning.
	      Debug.setDebug(true);
	      
	      SessionHandler sessionHandler = new SessionHandler();
	      Map map = sessionHandler.getSessionParams();
	      
	      String adName = (String)map.get("currentAD");
	      String adString = (String)map.get("adList");
	      Debug.print("adString"+adString);	
	      // The session must carry adList with at least one non-empty entry, since ADList[0] is
	      // read below.
	      String [] ADList = filterADList(adString.split(","));	      
	      Debug.print("ADList="+ADList);
	      adString = (String)map.get("effectiveADList");
	      Debug.print("Effective AD List" + adString);
	      // The effective list is used only when the user's list starts with ALL. A missing or
	      // empty effective list becomes the one-entry placeholder so that the dialog always has a
	      // choice.
	      if(adString != null){
				if(ADList[0].equalsIgnoreCase("ALL"))
				{
					definedADList = filterADList(adString.split(","));
					if (definedADList.length == 0)
						definedADList = new String[] {"No AD Available"};
				}
			}else{
				definedADList = new String[1];
				definedADList[0] = "No AD Available";
			}
	      
	      
	      String choice = null;
	      
	      // With ALL, the choices are the effective domains and the first is preselected;
	      // otherwise they are the user's own domains with the current one preselected.
	      if(ADList[0].equalsIgnoreCase("ALL")){		      
	      choice = (String) JOptionPane.showInputDialog(null, 
	              "You have entered an invalid admin domain. Please select one of\n"
	              + "the domains listed below. If you click Cancel, you will login\n"
	              + "to HOME Domain.", "Invalid Admin Domain",
	              JOptionPane.PLAIN_MESSAGE, null, definedADList, definedADList[0]);
	      }else{
	    	  choice = (String) JOptionPane.showInputDialog(null, 
	    	              "You have entered an invalid admin domain. Please select one of\n"
	    	              + "the domains listed below. If you click Cancel, you will login\n"
	    	              + "to HOME Domain.", "Invalid Admin Domain",
	    	              JOptionPane.PLAIN_MESSAGE, null, ADList, adName);
	      }
		      
	      Debug.setDebug(false);
	      // Cancel gives null, which is returned as the empty string.
	      if (choice != null && choice.length() > 0) {
		       return choice;
		}
	      return "";
	}
	   /**
	   * Executes a set function on the switch
	   *
	   * @param setKey    the form key for the set string
	   * @param setStr    the string get sent to the switch
	   * @param html      the html page to post to
	   *
	   * @return Iterator over the HashMaps
	   *
	   * @exception SwitchException thrown if the request fails
	   */
	  public Iterator doSet(String setKey, String setStr, String html)
	  throws SwitchException
	  {
	    StringBuffer sb = new StringBuffer();
	    // The record is URL-encoded as one form value with the platform default encoding. Example:
	    // key Session with "--BEGIN SESSION\n" gives "Session=--BEGIN+SESSION%0A".
	    sb.append(setKey + "=" + URLEncoder.encode(setStr));

	    return doSet(sb.toString(), html);
	  }
	  
	  /**
	   * Executes a set function on the switch
	   *
	   * @param setStr    the string get sent to the switch
	   * @param html      the html page to post to
	   *
	   * @return Iterator over the HashMaps
	   *
	   * @exception SwitchException thrown if the request fails
	   */
	  public Iterator doSet(String setStr, String html)
	  throws SwitchException
	  {
	    Iterator result = null;
	    Hashtable params = null;
	    SecureRequest request = null;
	    Response response = null;
	    try{
		URL urlContext = getCodeBase();
		params = new Hashtable();
		params.put("Content-Type","application/x-www-form-urlencoded");
		// The body is posted form-encoded, through a SecureRequest built with this applet, to the
		// page relative to the code base.
		request = new SecureRequest(html, params, setStr,this);
       System.out.println("call sendWithRetry...urlContext="+urlContext);
		response = request.sendWithRetry(urlContext);
System.out.println("call sendWithRetry...response="+response);

		// A negative status first lets the HA monitor check the switch, then ends with QUIT. A
		// reply without a web license also ends with QUIT.
		if (response.getStatus() < 0) {
	      
	        	SwitchHAMonitor.checkSwitchStatus(response);
	        
	      throw new SwitchException("QUIT");
	    }
	    if (!LicenseHandler.getInstance().hasWebLicense(response)) {
		throw new SwitchException("QUIT");
	    }
System.out.println("response.getData()= "+response.getData());	
	    result = SwitchUtil.parseInputStream(response.getData()); 
	    return result;
	    }catch(InterruptionException e){
		    throw new SwitchException("QUIT");
	    } catch (Exception e) {
	    	Debug.printTrace(e);
	      Debug.print(e.getMessage());
	      throw new SwitchException(e.getMessage());
	    } 
	  }
	  
	  /**
	   * Returns the error code of a switch response
	   *
	   * @param m HashMap
	   * @return int, error code exeuted from the switch, or 0 if none
	   */
	 public int getErrorCode(HashMap m){
	   int ec = 0;
	   try{
	     if (m != null) {
	       String err = (String)m.get("ErrorCode");
	       if (err != null) {
		 ec = Integer.valueOf(err).intValue();
	       }
	     }
	   } catch (Exception e) {
	   }
	   return ec;
	 }  
	 /**
	  * Same parsing as getErrorCode, applied to the adId field; 0 means no id.
	  */
	 public int getADID(HashMap m){
		   int ec = 0;
		   try{
		     if (m != null) {
		       String err = (String)m.get("adId");
		       if (err != null) {
			 ec = Integer.valueOf(err).intValue();
		       }
		     }
		   } catch (Exception e) {
		   }
		   return ec;
	 }  
	  /**
	   * Returns the switch error messages, one per line
	   *
	   * @param m HashMap
	   * @return String, the semicolon separated error messages split into lines
	   */
	 public String getErrorMessage(HashMap m){
	   StringBuffer msg = new StringBuffer("");
	   String err;
	   try{
	     if (m != null) {
	       err = (String)m.get("ErrorMessage");
	       
	       StringTokenizer stk = new StringTokenizer(err,";"); 
	       
	       while(stk.hasMoreTokens()){
	          msg.append(stk.nextToken()+"\n");
	         }
	     }
	   } catch (Exception e) {
	   }
	   return msg.toString();
	 }
	 
	 public void retriveSpecialMode(){
			try{
		       	 Request request = new Request("NewSwitch.html", null, null);
		            Response response = request.sendWithRetry(baseUrl);
		            Iterator sbIterator = SwitchUtil.parseInputStream(response.getData());
		            if (sbIterator.hasNext ()) {
		                 while (sbIterator.hasNext ()){
		                     HashMap m = (HashMap) sbIterator.next();
		                     // The mode is on when the field contains a 2 anywhere, and the last
		                     // record decides. A missing field throws, which sets the mode off.
		                     String mcdtMode = (String)m.get("McDataFabricMode");
		                     if( mcdtMode.indexOf("2") >= 0){
		                    	 mcdtFabricModeOn = true;
		                     }else{
		                    	 mcdtFabricModeOn = false;
		                     }
		                      
		                 }
		            } 
			}catch(Exception ex){
		       	 ex.printStackTrace();
		       	 mcdtFabricModeOn = false;
			}
	 }
	 
	private JPanel initMain(){
    	container = new JPanel();
        container.setLayout(new BorderLayout());
        container.setBackground(bgColor);
        
        flexLabel = new FlexTextLabel();
        flexLabel.setBackground(bgColor);
	   	// The panel takes the applet's size at init time as its preferred size.
	   	Dimension d = getSize();
	   	container.setPreferredSize(d);
        container.add(flexLabel,BorderLayout.NORTH);
        container.setBorder(new EmptyBorder(4,30,4,4));
        return container;
    }

    /**
     * validate makes the container lay out again so that the new text, color and font show.
     */
    private void showWarnMessage(String msg){
        flexLabel.setForeground(Color.red);
        flexLabel.setFont(warnFont);
        flexLabel.setText(msg);
        validate();
    }
    
    private void showMessage(String msg){
        flexLabel.setForeground(Color.black);
        Font font = new Font("Dialog",Font.BOLD,12);
        flexLabel.setFont(font);
        flexLabel.setText(msg);
        validate();
    }

	/**
	 * Puts the applet into a plain Frame; init and start are not called here, so no login runs.
	 */
	public static void main(String[] args)
	{
	    LoginApplet applet = new LoginApplet();
	    Frame f = new Frame();
	    f.add(applet);
	    f.pack();
	    f.setVisible(true);
	}
	/**
	 * Shows the banner text read-only with OK and Cancel. OK clears the label and runs the login
	 * loop on the event thread. Cancel tells the user to close the window. Either way the panel is
	 * hidden afterwards.
	 */
	class BannerPanel extends JPanel  implements  ActionListener{
		private JTextArea tf = new JTextArea();
	    public BannerPanel(){
	    	 JPanel buttonPanel = new JPanel();
	 	    buttonPanel.setBackground(bgColor);
	     
	         JButton okButton = new JButton("  OK  ");
	         okButton.addActionListener(this);
	         JButton cancelButton = new JButton("Cancel"); 
	         cancelButton.addActionListener(this);
	         
	         buttonPanel.add(okButton);
	         buttonPanel.add(cancelButton);
        	Dimension d = getSize();
        	setPreferredSize(d);
	        setLayout(new BorderLayout());
	        add(buttonPanel,BorderLayout.SOUTH);
	        tf.setBackground(bgColor);
	        Font font = new Font("Dialog",Font.BOLD,12);
	        tf.setFont(font);
	        tf.setLineWrap(true);
	        tf.setFocusable(false);
	        tf.setEditable(false);
	         JScrollPane scrollingArea = new JScrollPane(tf);
	         scrollingArea.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
	        add(scrollingArea,BorderLayout.CENTER);
	    }
	    public void setBannerMsg(String msg){
	    	tf.setText(msg);
	    }
		public void actionPerformed(ActionEvent ae){
	        if (ae!= null){
	            // The action command defaults to the button text, so the padded "  OK  " is
	            // trimmed before comparing. loginDialogShow returns before the panel is hidden, so
	            // the banner stays on screen during login.
	            if( ae.getActionCommand().trim().equals("OK") ) { 
	            	showMessage("");
	            	loginDialogShow();
	            }
	            if(ae.getActionCommand().equals("Cancel")){
	            	showMessage(twoEmptyLines +"Please close the window by clicking the cross button on top right or selecting the File->Close from menu.");
	            }

	            setVisible(false);
	            
	            }
	        }
	    }
	/**
	 * JLabel renders text starting with <html> as HTML, so plain text is wrapped and its newlines
	 * become <br>. Example: "a\nb" becomes "<html>a<br>b</html>". Null is ignored, leaving the
	 * previous text in place.
	 */
	public class FlexTextLabel extends JLabel
	{

	    public FlexTextLabel(String text) {super(text);}

	    public FlexTextLabel() {}

		public void setText(String text) 
		{
		    // make sure text is not null
			if(text != null){
				if(text.indexOf("<html>") < 0 ){
					String newstr = "<html>"+text.replaceAll("\n", "<br>")+"</html>";
					super.setText(newstr);
				}else{
					super.setText(text);     
				}
			}
		}
	}
}
