package com.obroren.web.secsan;

import com.obroren.web.net.Debug;
import com.obroren.web.net.Response;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SecureSANManager {
    private final static Map ssmgrTable = Collections.synchronizedMap(new HashMap());
    private static String singlePeer = null;

    private String peerName;
    private URL peerURL;             //URL to location of Secure SAN
    private SecureSANContext context;//Authenticator or proxy to Authenticator
    private String loginUser = "";   //user this manager is authenticated as
    private String loginPwd  = "";
    private String instanceId = null;

    private SessionHandler sessionHandler;

//GET INSTANCE METHODS
    /** 
     * This method will bind the <code>SecureSANManager</code> instance to <code>peer</code>,
     * unless a peer has already been bound.
     * <br>
     * The peer name MUST have a valid URL prefix (ie. <code>http://</code>).
     * 
     * @param peer
     * @exception IllegalArgumentException if peer is null or
     * the instance for the peer could not be created
     */
    public synchronized static void bindPeerName(String peer) {
    	try {
    		pvtBindPeerName(peer);
    	} catch (SecureSANException ssx) {
    		//Generic secdomain can not instantiate SecureSANManager.
    		throw new IllegalArgumentException("Can not instantiate SecureSANManager");
    	}
    }

    /**
     * Bind manager to peer with including address and port #.
     * @param peer
     * @throws SecureSANException
     */
    private synchronized static void pvtBindPeerName(String peer) throws SecureSANException {
        if (peer == null)
            throw new IllegalArgumentException("SecureSANManager cannot return instance to null peer");
            
        if (singlePeer == null) {
            //CreateInstance and register instance; a peer whose instance fails stays unbound
            ssmgrTable.put(peer, new SecureSANManager(peer));
            singlePeer = peer;
            Debug.print("Bind SecureSANManager to \"" + singlePeer + "\"");
        }
    }

    /** 
     * This method will return the <code>SecureSANManager</code> instance for the peer
     * bound previously.
     * 
     * @exception IllegalArgumentException if no peer has been bound
     */
    public synchronized static SecureSANManager getInstance() {
		if (singlePeer == null)
			throw new IllegalArgumentException("SecureSANManager has not been bound to a peer. No instance to return");
		return getInstance(singlePeer);
    }

    /** 
     * This method will return the <code>SecureSANManager</code> instance for the specified peer.
     * The peer name MUST have a valid URL prefix (ie. <code>http://</code>).
     * 
     * @param peerName
     * @return SecureSANManager instance
     * @exception IllegalArgumentException if peerName is null or
     * the instance for the peer could not be created
     */
    public synchronized static SecureSANManager getInstance(String peerName) {
    	SecureSANManager ssm = null;
    	try {
    		ssm = pvtGetInstance(peerName);
    	} catch (SecureSANException ssx) {
    		//Generic secdomain can not instantiate SecureSANManager
    		throw new IllegalArgumentException("Can not instantiate SecureSANManager");
    	}

    	return ssm;
    }
    
    /**
     * Get SecureSANManager for peer including address and port #.
     * @param peerName
     * @return
     * @throws SecureSANException
     */
    private synchronized static SecureSANManager pvtGetInstance(String peerName) throws SecureSANException {

        if (peerName == null)
            throw new IllegalArgumentException("SecureSANManager cannot return instance to null peer.");
        
        // bind this manager to host and port combination...
        SecureSANManager ssmgr = (SecureSANManager)ssmgrTable.get(peerName);
        if (ssmgr == null) {
            //CreateInstance and register instance
            ssmgr = new SecureSANManager(peerName);
            ssmgrTable.put(peerName, ssmgr);
        }
        return ssmgr;
    }

//CONSTRUCTORS
    private SecureSANManager(String peerName) throws SecureSANException {
    	try {
    		//update context with authenticator information...
			peerURL = new URL(peerName);
			context = SecureSANContext.getInstance(peerURL);

			this.peerName = peerName;
			context.updateContext();
			
			//construct session handler
	        sessionHandler = new SessionHandler(this);

    	} catch (IllegalArgumentException iae) {
    		Debug.print (iae);
    		//Illegal argument name passed to secdomains
			throw iae;
    	} catch (Exception msue) {
			Debug.print (msue);
    		throw new SecureSANException(msue.getMessage());
    	}
    }

    public synchronized static SecureSANManager getInstance(String id, String peerName) throws SecureSANException {
    	// find existing SSM for this SSM id, if not create a new SSM for this id
        if (id == null)
            throw new IllegalArgumentException("SecureSANManager cannot return instance to null id");
        if (peerName == null)
            throw new IllegalArgumentException("SecureSANManager cannot return instance to null peer");
            
        //CreateInstance and register instance using unique instance id
        SecureSANManager ssmgr = (SecureSANManager)ssmgrTable.get(id);
        if (ssmgr == null) {
            //CreateInstance and register instance
            ssmgr = new SecureSANManager(id, peerName);
            ssmgrTable.put(id, ssmgr);
        }
    	return ssmgr;
    }

    public String getInstanceId() {
        return instanceId;
    }
    private SecureSANManager(String id, String peerName) throws SecureSANException {
    	this(peerName);
    	
    	instanceId = id;
    }

//BEGIN GETTER METHODS
    /**
     * Return instance variable set by the constructor.
     * @return peer name
     */
    public String getPeerName() {
		return peerName;
    }
	
    /**
     * Return instance variable set by the constructor.
     * @return peer URL
     */
    public URL getPeerURL() {
		return peerURL;
    }
	
    /** Return true if security is enabled for peer */
    public boolean isSecurityEnabled() {
    	return context.isSecurityEnabled();
    }

    /** Return true if current peer is Primary FCS */
    public boolean isPrimaryFCS() {
    	return context.isPrimaryFCS();
    }

    /** always return true */
    public boolean isUpfrontLogin() {
    	return true; 
    }
    
    public String getRealm() {
    	return context.getRealm();
    }

    public String getResource() {
    	return context.getResource();
    }

	/** Return true is response send a challenge for authentication credentials */
	public boolean isChallengeResponse(Response response){
		return context.isChallengeResponse(response.getStatus(), response.getParams());
	}

	/** Return authentication token for secdomains domain configuration -OR- null if not authenticated */
    public String getAuthenToken() {
    	return context.getAuthenToken();
    }
    /** Return username if authenticated -OR- null if not authenticated */
    public String getAuthenUser() {
        return context.getAuthenUser();
    }
    /** Return role if authenticated -OR- null if not authenticated */
    public String getAuthenRole() {
    	return context.getAuthenRole();
    }
 
    /** Initialize authentication with the supplied token; blank or null tokens are ignored */
	public void initAuthen(String token) {
    	if (token == null || token.trim().length() < 1) {
    		return;
    	}
    	context.initAuthen(token);	
    	return;
	}
	
	/** Invalidate authentication information */
	public void invalidAuthen() {
    	context.invalidAuthen();
	}
    
    /** Query the session handler for the status of an established session */    
    public boolean isSessionValid() 
    {
        return sessionHandler.isSessionValid();
    }

    /**
     * dynamically verify the session state during the request execution
     * 
     * @return returns the session status
     * true - the session is valid
     * false - the session is invalid
     * @throws SecureSANException if the session state cannot be determined due to transport or server side error
     */
    public boolean renewSession() throws SecureSANException {
    	boolean isSessionValid = false;
    	try{
    	    isSessionValid = sessionHandler.getSessionStatus();
    	} 
        catch (SSWCommException sse)
        {
        	// transport or server side error: the session state is unknown, the tokens stay
        	throw sse;
        }
        catch (SecureSANException sse)
        {
        	;
        }
    	if(!isSessionValid){
    		System.out.println("session has expired so invalidate all authen tokens");
    		invalidAuthen();
    	}
    	return isSessionValid;
    }
        
    public String getADName() 
    {
        return sessionHandler.getADName();
    }
    
    public int getADId() 
    {
        return sessionHandler.getADId();
    }
    
    /* VF methods */
    public boolean isVFEnabled()
    {
        return sessionHandler.isVFEnabled();
    }
    
    /**
     * Query the session handler whether the switch supports VF.
     * 
     * @return
     */
    public boolean isVFSupported()
    {
        return sessionHandler.isVFSupported();
    }
    
    public int getVFId() 
    {
        return sessionHandler.getVFId();
    }
    
    /** Log out and reset the session */
	public void logout()
	{
        try
        {
            //remove the instance from ssmgrTable id table
            if (instanceId != null) {
                ssmgrTable.remove(instanceId);
            }

            context.logout();
        } 
        catch (Exception e)
        {
        	Debug.printTrace(e);
        }
        sessionHandler.resetSession();
	}
	
    /** 
     * @return returns the current session info
     * 
     * @throws SecureSANException 
     */
    public Map getSessionInfo() throws SecureSANException 
    {
        Map info = sessionHandler.getSessionInfo();
        return info;
    }
    
    /** 
     * @param adName
     * @param adID
     * @return returns the session info of the changed AD
     * @throws SecureSANException
     */
    public Map changeADContext(String adName, int adID) throws SecureSANException
    {
    	return sessionHandler.changeAD(adName, adID); 
    } 
    
    /** 
     * @param vfId VF Id 
     * @return returns the current session info
     * @throws SecureSANException if the session state cannot be determined due to transport or server side error
     */
    public Map changeVFContext(int vfId) throws SecureSANException
    {
    	return sessionHandler.changeVF(vfId); 
    }
    
    /** Return true is last response checked returned authenticated information */
	public boolean isAuthenticated() {
		return context.isAuthenticated();
	}
	
	/** Return true is last response checked returned authorized information */
	public boolean isAuthorized() {
		return context.isAuthorized();
	}
	
	/** Return last error code from a parse response performed */
	public int getErrorCode() {
		return context.getErrorCode();
	}
    
    /** Return the authentication information for supplied key */
    public String getAuthenInfo(String authenInfoKey) {
        return context.getAuthenInfo(authenInfoKey);
    }

    /** Return the authorization header */
    public String getAuthorizationHeader() {
        return context.getAuthorizationHeader();
    }
    
    /** Return the authorization data for supplied token */
    public String getAuthorizationData(String token) {
        return context.getAuthorizationData(token);
    }
    

    /////////////////////////////////////////
	// AUTHENTICATION helper methods       //
	/////////////////////////////////////////
    
    /**
     * @param credential string array of user name and password 
     * @return encoded credential string
     * @throws IOException - the request is not authorized or 
     * security transport violation 
     * @throws SecureSANException - the request is not authorized or 
     * security transport violation 
     */
	public String encodeCredential(String[] credential)
			throws IOException, SecureSANException {
		return context.encodeCredential(credential);
	}

    /**
     * @param credential string array of user name and password 
     * @param random random value used in the encoding
     * @return encoded credential string 
     * @throws IOException - the request is not authorized or 
     * security transport violation 
     * @throws SecureSANException 
     */
	public String encodeCredential(String[] credential, String random) 
		throws IOException, SecureSANException
	{
		return context.encodeCredential(credential, random);
	}

	/**
     * Send the credentials to the peer to obtain permission 
     * to read the configuration of the peer.
     * @param credential string array of {user, pwd}
     * @throws IOException - the request is not authorized or 
     * security transport violation 
     * @throws SecureSANException - the request is not authorized or 
     * security transport violation 
     */
	public void verifyAuthen(String[] credential) throws IOException, SecureSANException {
		loginUser = credential[0];
		loginPwd  = credential[1];

		context.verifyAuthen(credential);
	}

	/**
	 * Because this method will be executed in a static context,
     * first asociate the peerName with SecureSANManager.
     * Then the credential will be verified against the bound peer.
	 * 
	 * @param addr IP address of ALM server
	 * @param user user name for authentication
	 * @param password password associated with user name
     * @throws IOException if authentication fails
	 * @throws SecureSANException if authentication fails
	 * 
	 * @return token the authentication token
	 */
	public static String authenticate(String addr, String user, String password)
		throws IOException, SecureSANException
	{
		return authenticate(addr,user,password,null);
	}

   /**
     * Because this method will be executed in a static context,
     * first asociate the peerName with SecureSANManager.
     * Then the credential will be verified against the bound peer.
    *
    * @param addr IP address of ALM server
    * @param user user name for authentication
    * @param password password associated with user name
    * @param adName Administrative Domain Name
    * @throws IOException if authentication fails
    * @throws SecureSANException if authentication fails
    *
    * @return token the authentication token
    */
    public static String authenticate(String addr, String user, String password, String adName)
            throws IOException, SecureSANException {
        return authenticate(addr, user, password, adName, -1);
    }

    public static String authenticate(String addr, String user, String password, String adName, int adId)
		throws IOException, SecureSANException
	{
        String url = "http://" + addr;

		System.out.println("Associating SecureSANManager with "+url+"...");
		System.out.flush();
		
		// pvtBindPeerName reports construction failures as SecureSANException
		SecureSANManager.pvtBindPeerName(url);
		SecureSANManager ssm = SecureSANManager.getInstance();
		
		System.out.println("Authenticating "+user+" to the server ...");
		System.out.flush();
		
		ssm.verifyAuthen(new String[] { user,password });
		String token = ssm.getAuthenToken();
		
		if (token == null)
			throw new SecureSANException("Authentication failed.");
		else
			System.out.println("Authentication successful.");
		
		boolean changeToNewADName = false;
		if (adName != null){
			adName = adName.trim();
			if (adName.length() != 0 && !adName.equalsIgnoreCase("Home"))
				changeToNewADName = true;
		}
		
		boolean changeToNewADId = false;
		if (adId != -1)
			changeToNewADId = true;
			
		if (!changeToNewADName && !changeToNewADId)
		{
			// -- we need to call initSession() after we call verifyAuthen()
			ssm.sessionHandler.initSession();
		} 
		else
		{
			StringBuffer s = new StringBuffer();
			
			s.append("Changing AD to ");
			
			if (changeToNewADName)
			{
				s.append(adName);
				if (changeToNewADId)
					s.append("/").append(adId);
			}
			else
			{
				s.append (adId);
			}
			
			s.append("...");
			System.out.println(s);
            
			ssm.sessionHandler.changeAD(adName, adId);
		}
		
		System.out.flush();
		
		return token;
	}

	public static String authenticate(String addr, String user, String password, int vfId)
	throws IOException, SecureSANException
{
    String url = "http://" + addr;

	System.out.println("Associating SecureSANManager with "+url+"...");
	System.out.flush();
	
	// pvtBindPeerName reports construction failures as SecureSANException
	SecureSANManager.pvtBindPeerName(url);
	
	SecureSANManager ssm = SecureSANManager.getInstance();
	
	System.out.println("Authenticating "+user+" to the server ...");
	System.out.flush();
	
	ssm.verifyAuthen(new String[] { user,password });
	String token = ssm.getAuthenToken();
	
	if (token == null)
		throw new SecureSANException("Authentication failed.");
	else
		System.out.println("Authentication successful.");
	
	if (vfId != -1)
	{
		StringBuffer s = new StringBuffer();
		
		s.append("Changing VF to ");
		s.append(vfId);
		s.append("...");
		System.out.println(s);
        
		ssm.sessionHandler.changeVF(vfId);
	}
	else
	{
		// -- we need to call initSession() after we call verifyAuthen()
		ssm.sessionHandler.initSession();
	}
	
	System.out.flush();
	
	return token;
}

	/**
	 * Provide the user name for authentication
     * @return user user name for authentication
     * @throws IOException - the request is not authorized or 
     * security transport violation 
	 * @throws SecureSANException 
	 */
	public String getLoginUser() throws IOException, SecureSANException {
		return loginUser;
	}
	
	/**
	 * Provide the password used for authentication.
     * @return pwd password associated with user name
	 * @throws IOException - the request is not authorized or 
	 * security transport violation 
	 * @throws SecureSANException 
	 */
	public String getLoginPwd() throws IOException, SecureSANException {
		return loginPwd;
	}


	/**
	 * @see com.obroren.web.secsan.SecureSANContext#getCommunicationType()
	 */
	public int getCommunicationType() {
		return context.getCommunicationType();
	}

	/**
	 * @see com.obroren.web.secsan.SecureSANContext#setCommunicationType(int)
	 */
	public void setCommunicationType(int type) {
		context.setCommunicationType(type);
	}
	
    public static boolean isBound() {
		return singlePeer != null;	
    }
	
    public synchronized void addSessionEventListener(SessionEventListener l) 
    {
        sessionHandler.addEventListener(l);
    }
    
    public synchronized void removeAllSessionEventListeners() 
    {
        sessionHandler.removeAllEventListeners();
    }
    
    public synchronized void removeSessionEventListener(SessionEventListener l) 
    {
        sessionHandler.removeEventListener(l);
    }

    public void cleanup() {
        ssmgrTable.clear();
        singlePeer = null;
    }

    private String appName;
    public String getAppName() { return appName;}
    public void setAppName(String appName) {
        this.appName = appName;
    }
}
