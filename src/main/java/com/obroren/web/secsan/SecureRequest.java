/*
 * Sends one Request through SecureSANManager while keeping the session valid, either synchronously
 * or on a new thread. Each send overload wraps a Request call in a Task and hands it to ssend.
 * ssend renews an authenticated session, adds the authorization header and sends; on a challenge
 * response it applies one failure policy chosen at construction: block the window under a glass
 * pane, prompt a SecureSANLogin until login, run a callback, or report failure. ssend turns the
 * failures it catches into a Response with a negative status. The static renewSession methods
 * apply the same policies outside any request.
 */
package com.obroren.web.secsan;

import com.obroren.web.common.GlassPane;
import com.obroren.web.common.InterruptionException;
import com.obroren.web.net.Debug;
import com.obroren.web.net.Request;
import com.obroren.web.net.Response;
import com.obroren.web.net.ResponseReceiver;

import java.awt.Container;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

public class SecureRequest implements SecureSANConstants {
    private Request request;
    private SecureSANManager smgr = null;
    /**
     * topParent, ssLogin and callback: each constructor sets at most one, and that one fixes
     * ssend's failure handling; with none set, a failure yields a FATAL_SECURITY_ERROR response.
     */
    private Container topParent       = null;
    private SecureSANLogin ssLogin = null;
    private Runnable callback = null;
    
    public SecureRequest(String target,
            Hashtable params,
            String data,
            Runnable callback) {

	smgr = SecureSANManager.getInstance();
	request = new Request(target,
			      params,
			      data);
    
	this.callback = callback;
	
    }

    public SecureRequest(String target,
        Hashtable params,
        Runnable callback) {

    	smgr = SecureSANManager.getInstance();
    	request = new Request(target,
    			      params);
        
        this.callback = callback;
        
    }
    
    
    public SecureRequest(String target,
                         Hashtable params,
                         String data,
                         SecureSANLogin ssLogin) {

	smgr = SecureSANManager.getInstance();
	request = new Request(target,
			      params,
			      data);
	this.ssLogin = ssLogin;
	
    }

    public SecureRequest(String target,
        Hashtable params,
        SecureSANLogin ssLogin) {

    	smgr = SecureSANManager.getInstance();
    	request = new Request(target,
    			params);
    	this.ssLogin = ssLogin;

    }

    public SecureRequest(String target,
                         Hashtable params,
                         String data,
                         Container topParent) {

	smgr = SecureSANManager.getInstance();
	request = new Request(target,
			      params,
			      data);
	this.topParent   = topParent;
    }

    public SecureRequest(String target,
                         Hashtable params,
                         Container topParent) {

	smgr = SecureSANManager.getInstance();
	request = new Request(target,
			      params);
	this.topParent   = topParent;
    }

    public SecureRequest(String target,
			 Hashtable params,
			 String data) {

	smgr = SecureSANManager.getInstance();
	request = new Request(target,
			      params,
			      data);
    }

    public SecureRequest(String target,
			 Hashtable params) {

	smgr = SecureSANManager.getInstance();
	request = new Request(target,
			      params);
    }

    /**
     * Uses the given manager instead of the singleton, so renewal, token and challenge checks all
     * go through it; no failure handler is set.
     */
    public SecureRequest(SecureSANManager ssmgr,
			 String target,
			 Hashtable params,
			 String data) {

	smgr = ssmgr;
	request = new Request(target,
			      params,
			      data);
    }

    public SecureRequest(SecureSANManager ssmgr,
			 String target,
			 Hashtable params) {

	smgr = ssmgr;
	request = new Request(target,
			      params);
    }

    /**
     * Headers go straight into the wrapped request, so they persist across every later send of
     * this object, including the authorization header ssend adds.
     */
    public void addHeader(Object key,
			  Object value) {
	 request.addHeader(key,
			   value);
    }

    public Object removeHeader(Object key) {
	return request.removeHeader(key);
    }

    public Object getHeader(Object key) {
	return request.getHeader(key);
    }
    
    public Request getRequest(Object key) {
    return request;
    }

    /**
     * Blocking sends: each overload only chooses which Request send variant the Task runs inside
     * ssend, which supplies the session handling.
     */
    public Response send( final URL target, final int timeout) {
	Response resp = ssend(new Task() {
		public Response send(Request req) {
		    return req.send(target,
				    timeout);
		} 
	    });

	return resp;
    }

    public Response send(final URL target) {
	Response resp = ssend(new Task() {
		public Response send(Request req) {
		    return req.send(target);
                    
		} 
	    });

	return resp;
    }

    public Response sendWithRetry(final URL target) {
	Response resp = ssend(new Task() {
		public Response send(Request req) {
		    return req.sendWithRetry(target);
		} 
	    });

	return resp;
    }

    public Response sendWithRetry(final URL target,
				  final int timeInterval,
				  final int maxRetry) {
	Response resp = ssend(new Task() {
		public Response send(Request req) {
		    return req.sendWithRetry(target,
					     timeInterval,
					     maxRetry);
		} 
	    });

	return resp;
    }

    public Response sendWithRetry(final URL target,
				  final int timeInterval,
				  final int maxRetry,
				  final int timeout) {
	Response resp = ssend(new Task() {
		public Response send(Request req) {
		    return req.sendWithRetry(target,
					     timeInterval,
					     maxRetry,
					     timeout);
		} 
	    });

	return resp;
    }

    public Response sendWithRetry(final URL target,
				  final int timeout) {
	Response resp = ssend(new Task() {
		public Response send(Request req) {
		    return req.sendWithRetry(target,
					     timeout);
		}
	    });
	    
	return resp;
    }


    /**
     * Asynchronous sends start an SSendThread and return at once; the receiver later gets the
     * Response on that thread, not on the caller's.
     */
    public void send(final URL target,
		     final ResponseReceiver rr) {
	SSendThread rt = new SSendThread(rr,
					 new Task() {
					     public Response send(Request req) {
						 return req.send(target);
					     } 
					 });
	rt.start();
    }

    public void sendWithRetry(final URL target,
			      final ResponseReceiver rr,
			      final int timeout) {
	SSendThread rt = new SSendThread(rr,
					 new Task() {
					     public Response send(Request req) {
						 return req.sendWithRetry(target, timeout);
					     } 
					 });
	rt.start();
    }

    public void sendWithRetry(final URL target,
			      final ResponseReceiver rr) {
	SSendThread rt =  new SSendThread(rr,
					  new Task() {
					      public Response send(Request req) {
						  return req.sendWithRetry(target);
					      } 
					  });
	rt.start();
    }

    public void sendWithRetry(final URL target,
			      final ResponseReceiver rr,
			      final int timeInterval,
			      final int maxRetry) {
	SSendThread rt = new SSendThread(rr,
					 new Task() {
					     public Response send(Request req) {
						 return req.sendWithRetry(target,
									  timeInterval,
									  maxRetry);
					     } 
					 });
	rt.start();
    }
    public void sendWithRetry(final URL target,
			      final ResponseReceiver rr,
			      final int timeInterval,
			      final int maxRetry,
			      final int timeout) {
	SSendThread rt = new SSendThread(rr,
					 new Task() {
					     public Response send(Request req) {
						 return req.sendWithRetry(target,
									  timeInterval,
									  maxRetry,
									  timeout);
					     } 
					 });
	rt.start();
    }
	
    /**
     * Covers the window under parent with a glass-pane message telling the user to relaunch and
     * log in again; does nothing if no glass pane is found.
     */
    public static void handleUnauthWithBlock(Container parent) {

	GlassPane glassPane = AwtUtil.getGlassPane(parent);

	if (glassPane != null) {
	    glassPane.setMessage(ERR_MSGS[ERR_INVALID_SESSION] + "\n" +
			"Please close current Web Tools and associated windows.\n" +
	             "When you relaunch Web Tools, it will prompt you for login.");
	    glassPane.setVisible(GlassPane.COVER_VIEW_OPTION,true);
	}
    }

    /**
     * Returns only once the manager reports authentication, and throws when a login attempt
     * returns false; a null login component returns at once.
     */
    public static void handleUnauthWithRelogin(SecureSANLogin loginComp) throws IOException, SecureSANException {

    	 if ( loginComp != null) {
    	   // keep prompting for login until the manager reports an authenticated session
    	   while (SecureSANManager.getInstance().isAuthenticated()== false){	   		
    		 if (loginComp.login() == false) {	
		    	throw new SecureSANException("The user is not authenticated");
			 }	
         }			
    	 }
    }

    /**
     * Synchronized on the class, so renewals through these entry points run one at a time across
     * threads.
     */
    public static synchronized boolean renewSessionWithBlockHandling(Container topParent) throws IOException, SecureSANException {
        return renewSessionWithFailureHandling(topParent, null,null);
    }

    /**
     * Failure means not authenticated, renewSession returning false, or renewSession throwing. On
     * failure one handler runs, in the priority order topParent, sslogin, callback, and the result
     * is false even when a relogin then succeeds; success returns true.
     */
    private static boolean renewSessionWithFailureHandling(Container topParent,SecureSANLogin sslogin,Runnable callback) throws IOException, SecureSANException {
    	boolean failure = false;
    	    	
    	if (SecureSANManager.getInstance().isAuthenticated()) {
	       try {				
			if ( SecureSANManager.getInstance().renewSession() == false) {
				failure = true;
			}			
	       }
	       catch (Exception e) {
				failure = true;		    		
	       }
		} else {
			 failure = true;
		}	   
 		
		if (failure) {
		     if ( topParent != null ) {
			      handleUnauthWithBlock(topParent);
		     } else if ( sslogin != null) {
			      handleUnauthWithRelogin( sslogin);
		     } else if(callback != null) {
                  callback.run();
             }
		     
	 		 return false;	
     	}
	
	     return true;
	}

    public static synchronized boolean renewSessionWithReloginHandling(SecureSANLogin sslogin) throws IOException, SecureSANException {
        return renewSessionWithFailureHandling(null,sslogin,null);
    }
    
    public static synchronized boolean renewSessionWithCallBackHandling(Runnable callback) throws IOException, SecureSANException {
        return renewSessionWithFailureHandling(null,null,callback);
    }
    
    /**
     * If the manager is not authenticated, it prompts for login and rechecks, throwing when login
     * returns false; once authenticated, it attaches the current token and resends the request
     * through the same Task.
     */
    private Response handleUnauthWithRelogin(Request req, Task task,SecureSANLogin loginComp) throws IOException, SecureSANException {

     	boolean authenSuccess = true;
   	
   		while (authenSuccess == true) {
   			 if ( smgr.isAuthenticated() == false) {
    	  	     boolean loginRet = loginComp.login();
			  	
    	  	     if ( loginRet == true) {
    	  	    	 continue;
    	  	     } else {
    	  	    	 authenSuccess = false;
    	  	    	 throw new SecureSANException("The user is not authenticated");
    	  	     }		    		 
   			 }
				
			 // resend until the target no longer answers with an authentication challenge, with
			 // the token of the login
			 req.addHeader(smgr.getAuthorizationHeader(), smgr.getAuthorizationData(smgr.getAuthenToken()));
			 Response tempResp = task.send(req);				
			 // A challenge loops back; login is prompted again only if the manager now reports no
			 // session, otherwise the request is resent with the current token.
			 if (smgr.isChallengeResponse(tempResp)) {				    				     
				 continue;
			 }
			 return tempResp;
   		}
   		return null;
   }	

    /**
     * Runs one Task with session handling; the failures caught below become Response objects,
     * while InterruptionException is logged and rethrown to stop the caller's response handling.
     */
    private Response ssend(Task task) {

        Response response = null;

        try {
	    if (smgr.isAuthenticated()) {
	       // On a failed renewal, topParent blocks and callback runs, each followed by an
	       // interrupt; with neither and no ssLogin the failure becomes FATAL_SECURITY_ERROR; with
	       // ssLogin the send goes ahead and a challenge reply reaches the relogin loop.
	       if (! smgr.renewSession()) {
                   if (topParent != null) {
                      handleUnauthWithBlock(topParent);
                      throw new InterruptionException
			  ("Interrupt response handling");
                   }   else if(ssLogin == null) {
                       if (callback != null) {
                           callback.run();
                           throw new InterruptionException
                               ("Interrupt response handling");
                       }
                       throw new SecureSANException("The user is not authenticated\n"+ ERR_MSGS[ERR_INVALID_SESSION]);			       
                   } else {
                       Debug.print("");
		   }
	       }
	    }
	    
	    // Rechecked after renewal, so an unauthenticated manager sends the request without an
	    // authorization header.
	    if (smgr.isAuthenticated()) {
		Debug.print("Adding authentication header");
		addHeader(smgr.getAuthorizationHeader(),smgr.getAuthorizationData( smgr.getAuthenToken()));
	    }
	    
	    response = task.send(request);

            Debug.print("Response data=>\n"+response.getData());

	    // Same policy order as for a failed renewal, except that ssLogin now triggers the relogin
	    // loop, whose response replaces the challenge.
	    if (smgr.isChallengeResponse(response))    {
               if (topParent != null) {
                   handleUnauthWithBlock(topParent);
                   throw new InterruptionException
		       ("Interrupt response handling");
               } else if(ssLogin == null) {
                   if (callback != null) {
                       callback.run();
                       throw new InterruptionException
                           ("Interrupt response handling");
                   }
                   throw new SecureSANException("The user is not authenticated\n"+ ERR_MSGS[ERR_INVALID_SESSION]);
           } else {
                    response = handleUnauthWithRelogin(request, task,ssLogin);
    	       }
	    }
	   
        } catch (InterruptionException e) {
            Debug.printTrace(e);
            throw e;
        } catch (IOException e) {
            Debug.printTrace(e);
            // Network failures, including any IOException from the relogin loop, become a
            // FATAL_COMM_ERROR response tied to this request.
            response = new Response(request,Response.FATAL_COMM_ERROR,e);
        } catch (NoLicenseException e) {
            // The license exception carries the Response itself as its source, which is returned
            // as is.
            response = (Response)(e.getSource());
        } catch (SSWCommException e) {
            Debug.printTrace(e);
	        // Hands back the response the exception carries.
	        response = e.getResponse();
        } catch (SecureSANException sse) {
            Debug.printTrace(sse);
            // Login failures and unauthenticated sessions become FATAL_SECURITY_ERROR with the
            // exception attached.
            response = new Response(request,
				    Response.FATAL_SECURITY_ERROR,
				    sse);
        }

	return response;
    }

    /**
     * One deferred call on a Request, so ssend can apply session handling around any send variant.
     */
    interface Task {
        public Response send(Request req);
    }

    /**
     * Inner class, so run can call ssend on the enclosing object and build failure responses for
     * its request.
     */
    private class SSendThread extends Thread {
        private ResponseReceiver rr;
        private Task task;

        public SSendThread(ResponseReceiver rr, Task task) {
            this.rr = rr;
            this.task = task;
        }

        /**
         * Calls ssend on this thread. Any Exception escaping it becomes a FATAL_COMM_ERROR
         * response, and the finally block always passes res to the receiver; res can be null if a
         * throwable that is not an Exception ends the run.
         */
        public void run() {
            Response res = null;
            Debug.print("SSendThread: run() ->");

            try {
                res = ssend(task);
                Debug.print("SSendThread: run() response received");
            } catch (Exception e) {
                if(res == null) {
                    res = new Response(request, Response.FATAL_COMM_ERROR, e);
                }
                Debug.printTrace(e);
            } finally {
                Debug.print("SSendThread: Exit\n");
                rr.responseReceive(res);
            }
            Debug.print("SSendThread: run() <-");
        }
    }

}
