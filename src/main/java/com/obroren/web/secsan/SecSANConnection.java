/*
 * Sends requests to the switch at the manager's peer URL and returns the body either raw or parsed
 * by WLHtmlParser. Every public get, set and send path funnels into send, which adds AD headers
 * and, when asked, the authorization header before calling Request.sendWithRetry. The list form
 * parses into tag maps and throws if any map carries an ErrorCode; the ordered-map form returns
 * the parse without that check. The manager, taken from the constructor or the singleton, is the
 * shared state that supplies headers, token and URL.
 */
package com.obroren.web.secsan;

import com.obroren.web.common.MultiException;
import com.obroren.web.net.Debug;
import com.obroren.web.net.Request;
import com.obroren.web.net.Response;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class SecSANConnection {
	private SecureSANManager ssm;

	public SecSANConnection(SecureSANManager ssm) {
		this.ssm = ssm;
	}
	
	public SecSANConnection() {
		this.ssm = SecureSANManager.getInstance();
	}
	
	/**
	 * Requests the given file, parses the received data into tags
	 * and returns a List of all tags along with their data in the form of a Map
	 * 
	 * @throws SecureSANException if responce is not OK
	 */
	public List doGet(boolean authenticatedRequest,String fileName) throws SecureSANException {
        List response = sendNReceiveAsList(authenticatedRequest, fileName, null,null);
        return response;
	}
	
    public Map doOrderedGet(boolean authenticatedRequest,String fileName) throws SecureSANException {
        return sendNReceiveAsMap(authenticatedRequest, fileName, null,null);
    }
    
    public String doRawGet(boolean authenticatedRequest,String fileName) throws SecureSANException {
        return send(authenticatedRequest, fileName, null,null);
    }
    
	/**
	 * Returns the first tag map of the set reply, and throws when the reply parses to nothing.
	 */
	public Map doSet(boolean authenticatedRequest,String outFileName, Hashtable params,String inFileName, String setStr, String targetBlockId) throws SecureSANException {
	    List list = doSet(authenticatedRequest, outFileName,  params, inFileName,  setStr);
	    if(list == null|| list.size() == 0)
	        throw new SecureSANException("No respose received");
        return (Map)list.get(0);
	}
	
	public List doSet(boolean authenticatedRequest,String outFileName, Hashtable params,String inFileName, String setStr) throws SecureSANException {
	    StringBuffer sb = new StringBuffer();
	    // Builds a one-field form body in which only setStr is URL-encoded, so inFileName "name"
	    // with setStr "a b&c" gives "name=a+b%26c".
	    sb.append(inFileName+"="+URLEncoder.encode(setStr));
	    return doSet(authenticatedRequest, outFileName, params, sb.toString());
	}
	/**
	 * To set parameters on a secure SAN switch.
	 * 
	 * @param params It is a Hashtable of header name-value pairs sent with the request.
	 * @throws SecureSANException
	 */
	public List doSet(boolean authenticatedRequest,String outFileName, Hashtable params,String setStr) throws SecureSANException {
		if(params == null)
		    params = new Hashtable();
		
		// The Content-Type is written into the caller's table when one is passed, so it stays
		// there after the call.
		params.put("Content-Type", "application/x-www-form-urlencoded");
        List response = sendNReceiveAsList(authenticatedRequest, outFileName, params,setStr);
        return response;
	}
	
    public Map send(boolean authenticateRequest,String fileName,Hashtable params,String data,String targetBlockId) throws SecureSANException{
        Map response = sendNReceiveAsMap(authenticateRequest, fileName, params,data);
        // Picks one block of the ordered parse by its id; an absent id yields null rather than an
        // exception.
        Map respMap = (Map)response.get(targetBlockId);
        Debug.print("response map: "+respMap);
        return respMap;
        
    }
	
	public List sendNReceiveAsList(boolean authenticatedRequest,String fileName,Hashtable params,String data) throws SecureSANException {
	    String response = send( authenticatedRequest,  fileName,  params,  data);
	    List dataList = WLHtmlParser.parse(response);
	    Debug.print("response list: "+dataList);
	    throwExceptionOnErrors(dataList);
	    return dataList;
	}
    
    public Map sendNReceiveAsMap(boolean authenticatedRequest,String fileName,Hashtable params,String data) throws SecureSANException {
        String response = send( authenticatedRequest,  fileName,  params,  data);
        Map dataMap = WLHtmlParser.parseOrdered(response);
        Debug.print("response map2: "+dataMap);
        return dataMap;
    }

	/**
	 * Adds AD Name and AD ID only when the manager exists and reports an AD name, and adds
	 * Application only if that is also set. A null table throws IllegalArgumentException.
	 */
	public void addADToHeader(Hashtable params){
	    if(params == null)
	        throw new IllegalArgumentException("Null table");
	    
	    if(this.ssm != null){
    	    String adName = ssm.getADName();
    	    if(adName != null){
    	        params.put("AD Name", adName);
    	        params.put("AD ID", Integer.toString(ssm.getADId()));
    	        String app = ssm.getAppName();
    	        if(app != null)
    	            params.put("Application", app);
    	    }
	    }//end if ssm 
	}
	
	public String send(boolean authenticatedRequest,String fileName,Hashtable params,String data) throws SecureSANException {
		if(params == null){
			params = new Hashtable();
		}
			
		// AD headers go into every request, authenticated or not; like the Content-Type, they land
		// in the caller's table.
		addADToHeader(params);

		if (authenticatedRequest) {
			params.put(ssm.getAuthorizationHeader(),
					ssm.getAuthorizationData(ssm.getAuthenToken()));
		}
		String respData = null;
		try {
			Response response = null;
			Request req = new Request(fileName, params, data);
			response = req.sendWithRetry(ssm.getPeerURL());

			Exception e = response == null ? null : response.getException();
			// A transport exception reported inside the response becomes an SSWCommException
			// carrying the whole response, before any status check.
			if (e != null)
				throw new SSWCommException(e.getMessage(), response);

			// Only the statuses -1, -2 and -3 are rejected; -4 and every non-negative HTTP status
			// pass and return the body.
			if (response == null
					|| response.getStatus() == Response.FATAL_COMM_ERROR
					|| response.getStatus() == Response.HTTP_TIMEOUT_ERROR
					|| response.getStatus() == Response.FATAL_SECURITY_ERROR) {
				System.err.println("Http responseonse is not OK:"
						+ response.getStatus());
				throw new SecureSANException("Http responseonse is not OK.");
			}
			respData = response.getData();
		}catch (SecureSANException e){
		    // Logs the trace and rethrows the same object, so callers still see its runtime type.
		    Debug.printTrace(e);
		    throw e;
		}
         
       return respData;

	}
	
	private void throwExceptionOnErrors(List dataList)
	    throws SecureSANException{
	    
	    // Checks every parsed map and reports all errors in one exception rather than stopping at
	    // the first.
	    List exceptions = new ArrayList();
	    for(Iterator i=dataList.iterator(); i.hasNext(); ){
	        Map m = (Map)i.next();
	        SecureSANException exception = getExceptionIfAny(m);
	        if(exception != null)
	            exceptions.add(exception);
	    }
	    if(exceptions.size() != 0)
	        throw new SecureSANException(MultiException.getMessage(exceptions));
	}

    private SecureSANException getExceptionIfAny(Map m){
        if(m == null) return null;
        String errCode = (String)m.get("ErrorCode");
        if(errCode == null)
            return null;
        // The message is the code followed directly by each ';'-separated part of ErrorMessage on
        // its own line: ErrorCode "12" with ErrorMessage "a;b" gives "12a\nb\n".
        StringBuffer msg = new StringBuffer(errCode);
        String em = (String)m.get("ErrorMessage");
        StringTokenizer stk = new StringTokenizer(em,";");
        while(stk.hasMoreTokens()){
            msg.append(stk.nextToken()+"\n");
        }
        return new SecureSANException(msg.toString());
    }
}
