/*
 * Sends an HTTP GET or POST for one file resolved against a target URL, carrying a table of
 * headers and an optional form-encoded body. If the system property dcfm.launch is true when the
 * class loads, it instead hands the request to a client class loaded by reflection. Each send runs
 * on a RetryThread that calls sendRequest again after communication or busy errors, sleeping
 * between attempts, and hands the last Response to a ResponseReceiver. Synchronous sends block on
 * an internal ResponseListener, and asynchronous sends may get a daemon Timer that ends the thread
 * after the timeout. Static debug and suppress lists, read when each RetryThread is built, decide
 * whether a request logs its transport details.
 */
package com.obroren.web.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class Request 
{
  /**
   * Message body; a null body makes the request a GET and a non-null one a POST (see getMethod).
   */
  private String data = null;
  private String file = null;
  /**
   * Header table; when sent directly, keys and values are cast to String and a "CodeBase" key is
   * skipped.
   */
  private Hashtable params = null;
  
  // Files whose requests get transport debugging, and files exempt from it.
  private static List debugFiles = null;
  private static List suppressFiles = null;

  /**
   * Set only by RetryThread.setDebugTransport with |=, so once true it stays true for this
   * Request.
   */
  private boolean debugTransport = false;

  // Default retry interval and connect timeout in milliseconds, and default retry count
  private static int defaultTimeInterval = 10000;
  private static int defaultMaxRetry = 4;
  private static int defaultTimeout = 180000;

  /**
   * Connection opened by the latest direct sendRequest; disconnectURL closes it and clears the
   * field.
   */
  private WebURLConnection connection = null;
  
  private static String wtProxyClassName  = null;
  private static String wtProxyMethodName = null;
  private static String wtProxyServerName = null;
  private static String wtProxyServerPort = null;
  
  private static boolean isProxyModeEnabled = false;
  private static Object  wtProxyClientClassInstance = null;

  private static Method requestMethod = null;
  
  /**
   * Runs once at class load, so changing the properties afterwards has no effect. If loading the
   * class or finding the method fails, the stack trace is printed and the instance or method stays
   * null, and sendThroughWTProxy then skips the invoke.
   */
  static 
  {
	isProxyModeEnabled = Boolean.parseBoolean(System.getProperty("dcfm.launch", "false"));
	  
	if (isProxyModeEnabled) {
      wtProxyClassName  = System.getProperty("dcfm.wtproxy.classname", "com.obroren.efcm.wtproxy.client.WtProxyClient");
      wtProxyMethodName = System.getProperty("dcfm.wtproxy.methodname", "handleProxyRequest");
      wtProxyServerName = System.getProperty("dcfm.server.name", "203.0.113.10");
      wtProxyServerPort = System.getProperty("dcfm.server.port", "1099");
      
      try {
        Class wtProxyClientClass = Class.forName(wtProxyClassName);
        wtProxyClientClassInstance = wtProxyClientClass.newInstance();
    
        // Must match the order of actualArgs in sendThroughWTProxy: server name, port, target URL,
        // file, header table, body.
        Class[] argTypes = new Class[] {String.class, String.class, URL.class, String.class, Hashtable.class, String.class};
        requestMethod = wtProxyClientClass.getMethod(wtProxyMethodName, argTypes );
      } catch (Exception e) {
        e.printStackTrace();
      }
    }	  
  }  
  
  public Request(String file, Hashtable params, String data)
  {
    this.file = file;
    this.params = params;
    this.data = data;
  }

  public Request(String file, Hashtable params)
  {
    this(file, params, null);
  }

  public String getFile()
  {
      return file;
  }

  // return the headers of this request
  public Hashtable getParams()
  {
      return params;
  }

  // return the message body of this request
  public String getData()
  {
      return data;
  }


  /**
   * Adds files to the debug list.
   * @param String[] debugFiles
   * @see setDebugFiles
   * @see removeDebugFiles
   */
  public synchronized static void addDebugFiles(String[] debugFiles)
  {
    // Arrays.asList is only a view of the array; addAll copies its elements into the shared list.
    addDebugFiles(Arrays.asList(debugFiles));
  }

  /**
   * Adds files to the debug list.
   * @param List debugFiles
   * @see setDebugFiles
   * @see removeDebugFiles
   */
  public synchronized static void addDebugFiles(List debugFiles)
  {
    // While this list is null, shouldDebugFile returns true for every file, so the first add
    // switches from debugging all files to debugging only the listed ones.
    if (Request.debugFiles == null) {
      Request.debugFiles = new ArrayList();
    }

    Request.debugFiles.addAll(debugFiles);
  }

  /**
   * Adds a file to the debug list.
   * @param String debugFile
   * @see setDebugFiles
   * @see removeDebugFiles
   */
  public synchronized static void addDebugFile(String debugFile)
  {
    if (Request.debugFiles == null) {
      Request.debugFiles = new ArrayList();
    }

    Request.debugFiles.add(debugFile);
  }

  /**
   * remove debug files from the cache
   * @param String[] debugFiles
   * @see addDebugFiles
   * @see setDebugFiles
   */
  public synchronized static void removeDebugFiles(String[] debugFiles)
  {
    removeDebugFiles(Arrays.asList(debugFiles));
  }

  /**
   * remove debug files from the cache
   * @param List debugFiles
   * @see addDebugFiles
   * @see setDebugFiles
   */
  public synchronized static void removeDebugFiles(List debugFiles)
  {
    // Removing every entry leaves an empty list rather than null, and an empty list matches no
    // file, which is the opposite of the null case.
    if (Request.debugFiles != null) {
      Request.debugFiles.removeAll(debugFiles);
    }
  }

  /**
   * remove a debug file from the cache
   * @param String debugFile
   * @see addDebugFile
   * @see setDebugFiles
   */
  public synchronized static void removeDebugFile(String debugFile)
  {
    if (Request.debugFiles != null) {
      Request.debugFiles.remove(debugFile);
    }
  }

  /**
   * retrieve the debug files that are currently defined
   */
  public static List getDebugFiles()
  {
    // Returns the shared list itself, so changes made by the caller act on later requests.
    return debugFiles;
  }
       
  /**
   * set the debug files, wipeout any existing listing
   */
  public static void setDebugFiles(String[] debugFiles)
  {
    // Copied, so later add or remove calls can change the list.
    setDebugFiles(new ArrayList(Arrays.asList(debugFiles)));
  }

  /**
   * set the debug files, wipeout any existing listing
   */
  public static void setDebugFiles(List debugFiles)
  {
    // Stores the caller's list as is; passing null returns to debugging every file.
    Request.debugFiles = debugFiles;
  }

  /**
   * Adds files to the suppress list.
   * @param String[] suppressFiles
   * @see setSuppressFiles
   * @see removeSuppressFiles
   */
  public synchronized static void addSuppressFiles(String[] suppressFiles)
  {
    addSuppressFiles(Arrays.asList(suppressFiles));
  }

  /**
   * Adds files to the suppress list.
   * @param List suppressFiles
   * @see setSuppressFiles
   * @see removeSuppressFiles
   */
  public synchronized static void addSuppressFiles(List suppressFiles)
  {
    // A null suppress list means no file is suppressed.
    if (Request.suppressFiles == null)
      Request.suppressFiles = new ArrayList();

    Request.suppressFiles.addAll(suppressFiles);
  }

  /**
   * Adds a file to the suppress list.
   * @param String suppressFile
   */
  public synchronized static void addSuppressFile(String suppressFile)
  {
    if (Request.suppressFiles == null)
      Request.suppressFiles = new ArrayList();

    Request.suppressFiles.add(suppressFile);
  }

  /**
   * remove suppress files from the cache
   * @param String[] suppressFiles
   * @see addSuppressFiles
   * @see setSuppressFiles
   */
  public synchronized static void removeSuppressFiles(String[] suppressFiles)
  {
    removeSuppressFiles(Arrays.asList(suppressFiles));
  }

  /**
   * remove suppress files from the cache
   * @param List suppressFiles
   * @see addSuppressFiles
   * @see setSuppressFiles
   */
  public synchronized static void removeSuppressFiles(List suppressFiles)
  {
    if (Request.suppressFiles != null) {
      Request.suppressFiles.removeAll(suppressFiles);
    }
  }

  /**
   * remove a suppress file from the cache
   * @param String suppressFile
   * @see addSuppressFile
   * @see setSuppressFiles
   */
  public synchronized static void removeSuppressFile(String suppressFile)
  {
    if (Request.suppressFiles != null) {
      Request.suppressFiles.remove(suppressFile);
    }
  }

  /**
   * retrieve the suppress files that are currently defined
   */
  public static List getSuppressFiles()
  {
    return suppressFiles;
  }

  /**
   * set the suppress files, wipeout any existing listing
   */
  public static void setSuppressFiles(String[] suppressFiles)
  {
    setSuppressFiles(new ArrayList(Arrays.asList(suppressFiles)));
  }

  /**
   * set the suppress files, wipeout any existing listing
   */
  public static void setSuppressFiles(List suppressFiles)
  {
    Request.suppressFiles = suppressFiles;
  }

  /**
   * The table is created here on first use; values should be Strings, because the direct send
   * casts them.
   */
  public void addHeader(Object key, Object val)
  {
    // initialize if null
    if (params == null)
      params = new Hashtable();
      
    params.put(key, val);
  }

  /**
   * Needs a non-null header table, from the constructor or an earlier addHeader; unlike addHeader,
   * this does not create one.
   */
  public Object removeHeader(Object key)
  {
    return params.remove(key);
  }

  public Object getHeader(Object key)
  {
    return params.get(key);
  }

  /**
   * Sending with retry mechanism.
   * @param  timeInterval
   *         defines the retry time interval, in milliseconds
   *
   * @param  maxRetry
   *         defines the number of retries before the method returns.
   *         The number should include the first time request and the
   *         following are the retries.
   *
   * @return
   */

  public Response sendWithRetry(URL target)
  {
    // Uses the static defaults, which start at a 10000 ms interval, 4 attempts and a 180000 ms
    // timeout.
    return sendWithRetry(target, defaultTimeInterval, defaultMaxRetry, defaultTimeout);
  }

  public Response sendWithRetry(URL target, int timeInterval, int maxRetry)
  {
    return sendWithRetry(target, timeInterval, maxRetry, defaultTimeout);
  }

  public Response sendWithRetry(URL target, int timeout)
  {
        return sendWithRetry(target, defaultTimeInterval, defaultMaxRetry, timeout);
  }

  /**
   * A timeout of 0 passes the check and makes the listener wait with no limit. The RetryThread
   * delivers its result to the listener, and this thread blocks in getResponse until it arrives or
   * the timeout builds an HTTP_TIMEOUT_ERROR response.
   */
  public Response sendWithRetry(URL target, int timeInterval, int maxRetry, int timeout)
  {       
    if(target == null || timeInterval < 0 || maxRetry <= 0 || timeout < 0) 
    {
      Debug.print("Invalid parameters.");
      throw new IllegalArgumentException("Invalid parameters: target="+target+", timeInterval="+timeInterval+", maxRetry="+maxRetry+", timeout="+timeout);
    }
    else
    {
      ResponseListener rl = new ResponseListener(timeout);
      RetryThread rt = new RetryThread(target, rl, timeInterval, maxRetry);
      rt.start();
      Response res = rl.getResponse();
      // Reached after a listener timeout while the thread is still sending or sleeping; the
      // interrupt ends its sleep so it stops retrying.
      if(rt != null && rt.isAlive()){
        // stop the retry thread if it is still running after getResponse
        Debug.print("Request:sendWithRetry: cleaning retryThr after get response...");
        try{
          rt.interrupt();
        }catch(Exception e){}
      }
      Debug.print("returning response with status code: " + res.getStatus());
      return res;
    }
  }

  public void sendWithRetry(URL target, ResponseReceiver rr)
  {
    sendWithRetry(target, rr, defaultTimeInterval, defaultMaxRetry, defaultTimeout);
  }

  public void sendWithRetry(URL target, ResponseReceiver rr, int timeout)
  {
    sendWithRetry(target, rr, defaultTimeInterval, defaultMaxRetry, timeout);
  }

  public void sendWithRetry(URL target, ResponseReceiver rr, int timeInterval, int maxRetry)
  {
    sendWithRetry(target, rr, timeInterval, maxRetry, defaultTimeout);
  }

  public void sendWithRetry(URL target, 
                            ResponseReceiver rr,
                            int timeInterval,
                            int maxRetry,
                            int timeout)
  {   
    // Returns at once; the receiver is called later from the retry thread or the timer thread.
    if (target == null || rr == null || timeInterval < 0 || maxRetry <= 0 || timeout < 0) 
    {
      Debug.print("Invalid parameters.");
      throw new IllegalArgumentException("Invalid parameters: target, timeInterval and maxRetry");
    }
    else
    {
        Debug.print("Request:  send(URL target, ResponseReceiver rr, int timeInterval,int maxRetry): retryThread started.");
      RetryThread retryT = new RetryThread(target, rr, timeInterval, maxRetry);
      retryT.start();
            
      // With a timeout of 0 no monitor is scheduled, so the receiver hears only when the retry
      // thread finishes on its own.
      if (timeout != 0)
      {
        // Each call creates its own daemon Timer; the task fires once after timeout milliseconds.
        Timer connectionMonitor = new Timer(true);
        connectionMonitor.schedule(new MonitorTimerTask(retryT, this), timeout);
        Debug.print("Request: sendWithRetry(): connectionMonitor started.");
      }
    }
  }

  public void send(URL target, ResponseReceiver rr)
  {
    send(target, rr, defaultTimeout); 
  }

  public void send(URL target, ResponseReceiver rr, int timeout)
  {
    // A single attempt with no wait: maxRetry 1 means only the first request.
    sendWithRetry(target, rr, 0, 1, timeout);
  }

  public Response send(URL target)
  {
    return send(target, defaultTimeout);
  }

  public Response send(URL target, int timeout)
  {
    return sendWithRetry(target, 0, 1, timeout);
  }

  /**
   * Walks header indexes from 0 until both key and value are null; index 0 is the status line,
   * whose key is null under HttpURLConnection.
   */
  private void printHeaders(WebURLConnection connection)
  {
    System.out.println("start print headers");
    int count = 0;
    String key = connection.getHeaderFieldKey(count);
    String value = connection.getHeaderField(count);
    while (!(value == null && key == null))
    {             
        System.out.println("Header["+count+"] <" + key + "> = "+value);
        key = connection.getHeaderFieldKey(++count);
        value = connection.getHeaderField(count);
    }
    System.out.flush();
  } 

  /**
   * Synchronized on this Request, so attempts from several sends on one Request run one at a time
   * and share the connection field. Errors are returned as a FATAL_COMM_ERROR Response instead of
   * being thrown, which RetryThread treats as retryable.
   */
  private synchronized Response sendRequest (URL target) 
  {
    Response response = null;
 
    if (target == null)
    {
      Debug.print("Invalid parameters.");
      throw new IllegalArgumentException("Invalid parameters: target");
    } 

    Debug.print("Request: send(): -> " + target);

    if(isProxyModeEnabled){
      return sendThroughWTProxy(target);
    }
    
    // Not in proxy mode: connect to the target directly.
    
    URL fileUrl = null;
    String key;
    long t = 0;
    
    try {
      target.getHost();
      fileUrl = new URL(target, file);
      Debug.print("request url==>" + fileUrl);
      connection = new WebURLConnection(fileUrl.openConnection());
      
      connection.setRequestMethod(getMethod());
      
      // Ask caches along the way not to answer with a stored copy, so every retry reaches the
      // server.
      connection.setRequestProperty("Pragma", "no-cache"); 
      connection.setRequestProperty("Cache-Control", "max-age=0");
      
      connection.setRequestProperty("cookie", "dummy");
      
      if(debugTransport) {
        Debug.print("HTTP", "params in request:" + params);
      }
      
      if(params != null) {
        Enumeration e = params.keys();
        while (e.hasMoreElements()) 
        {
          // A non-String key or value throws ClassCastException here, which becomes a
          // FATAL_COMM_ERROR response below.
          key = (String)e.nextElement();
          // double check we do not have codebase as set request property
          if(key.equals("CodeBase"))
            continue;
          connection.setRequestProperty(key, (String)params.get(key));
        }      
      }
      
      // time spent in url transaction
      t = System.currentTimeMillis();
      
      if (data != null) 
      {
        // Must be set before getOutputStream, or writing the body is not allowed.
        connection.setDoOutput(true);
        
        // Specify the content type to be URL-Encoded Form Data
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (debugTransport) { 
          Debug.print("HTTP", "**** sending post request for file " + fileUrl +":\n");
        }
        
        OutputStream out = connection.getOutputStream(); 
        if (debugTransport) {
          Debug.print("HTTP", "Data:\n" + data);
        }
        // getBytes uses the platform default charset.
        out.write(data.getBytes());
        out.close();
      } 
      else 
      {
        if (debugTransport) { 
          Debug.print("HTTP", "**** sending get request for file "+ fileUrl +":\n");
        }
      }
      
      response = receive(connection);
      
      if (Debug.isModuleEnabled("Communication")) 
      {
        StringBuilder builder = new StringBuilder();
        // E.g. an elapsed 1500 ms gives "1 s 500 ms  for " followed by the target.
        builder.append(convertTimeFromMillis(System.currentTimeMillis()-t)).append(" for ").append(target);
        
        // The file is appended only when the target text does not already end with it.
        if(file != null && file.length() > 0 && !target.toString().endsWith(file))
          builder.append("/").append(file);

        Debug.print("Communication", builder.toString());
        builder = null;
      }
      
      if (debugTransport) {
        Debug.print("HTTP", "Received Response: "+ response);
      }  
    } 
    catch (Exception e) 
    {
      Debug.print("HTTP", "send " + target + " gets exception " + e);
      e.printStackTrace();
      return new Response(this, Response.FATAL_COMM_ERROR, e);
    }
    
    return response;
  }

  /**
   * Proxy path: the invoked method must return a Vector holding the body String at index 0, the
   * status Integer at index 1 and a Map of header fields at index 2. The 403 and busy checks below
   * repeat those in receive, so both paths give the same kinds of Response.
   */
  private synchronized Response sendThroughWTProxy(URL url)
    {
    Hashtable responseParameters = new Hashtable();
    
    Vector responseVec = new Vector();
    int status = Response.FATAL_COMM_ERROR;
    
    try {
      if(wtProxyClientClassInstance != null && requestMethod != null){
        // The arguments are built for each call, so concurrent requests keep their own.
        Object[] actualArgs = new Object[] {wtProxyServerName, wtProxyServerPort, url,
                                            file, params, data};
        
        responseVec = (Vector)requestMethod.invoke(wtProxyClientClassInstance, actualArgs );
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    status = ((Integer)responseVec.get(1)).intValue();
    Map headerFields = (Map)responseVec.get(2);
    String recvStr = (String) responseVec.get(0);
    
    // copy the header fields into the responseParameters table
    Iterator<String> itr = headerFields.keySet().iterator();
    while (itr.hasNext()) {
      String key = itr.next();
      String val = headerFields.get(key).toString();
      if (key == null || val == null) {
        continue;
      }
                
      responseParameters.put(key, val);
    }
    
    // HTTP 403 becomes a FATAL_SECURITY_ERROR, which RetryThread does not retry.
    if (status == HttpURLConnection.HTTP_FORBIDDEN) {
      return new Response(this, Response.FATAL_SECURITY_ERROR,
                          new SWCommException("Interface Disabled. Please close your application."));
    }
    
    String msg = null;
    // Busy check: the message runs from after "ErrorMessage=" to the next newline. E.g.
    // "ErrorCode=-2\nErrorMessage=Busy\n" gives msgBeg 26 and msgEnd 30, so msg is "Busy". Without
    // that key or a newline after it, the fixed message is used.
    if (recvStr.indexOf("ErrorCode=-2") >= 0) {
      int msgBeg = recvStr.indexOf("ErrorMessage=");
      if (msgBeg >= 0)
        msgBeg += "ErrorMessage=".length();
      int msgEnd = recvStr.indexOf("\n", msgBeg);
      
      if(msgBeg >= 0 && msgEnd >= 0) {
        msg = recvStr.substring(msgBeg, msgEnd);
      } else {
        msg = "Ficon CUP Control Device is in switched state.";
      }
      
      Debug.print("Receive Busy Error:" + msg);
      return new Response(this, Response.FICON_BUSY_ERROR, new SWCommException(msg));
    }
    
    // Every other status, including error statuses other than 403, is returned as a normal
    // Response with headers and body.
    return new Response(this, status, responseParameters, recvStr, null);
  }
  
  /**
   * Once a larger unit is printed, the smaller ones follow even when zero. E.g. 3725004 ms gives
   * ts 3725, tm 62, th 1 and so "1 h 2 m 5 s 4 ms ", and 3600000 gives "1 h 0 m 0 s 0 ms ".
   */
  public static String convertTimeFromMillis(long time)
  {
    StringBuffer sb = new StringBuffer();
    
    long ts = time/1000;
    long tm = ts/60;
    long th = tm/60;
    
    if(th>0)
      sb.append(th).append(" h ");
    
    long m = tm-th*60;
    if(sb.length()>0 || m>0)
      sb.append(m).append(" m ");
    
    long s = ts-tm*60;
    if(sb.length()>0 || s>0)
      sb.append(s).append(" s ");    
    
    long ms = time-ts*1000;
    if(sb.length()>0 || ms >0)
      sb.append(ms).append(" ms ");      
    
    // Reached only when time is 0 or negative, e.g. 0 gives "0 ms" and -5 gives "-5 ms".
    if(sb.length()==0)
      sb.append(time).append(" ms");
    
    return sb.toString();
  }
  
  /**
   * Get the response code from connection.
   * @param connection - Web URL connection
   * @return response code.
   */
  protected static int getResponseCode(WebURLConnection connection) throws IOException
  {
    int responseCode = -1;
    
    try {
      String resp = connection.getHeaderField(0);
      Debug.print("try get Status Code="+resp);
      if(resp == null)
        throw new IOException("Server is not available");
      
      int ind = resp.indexOf(' ');
      while(resp.charAt(ind) == ' ')
        ind++;
      
      responseCode = Integer.parseInt(resp.substring(ind, ind+3));
    } catch (Exception e) {
      e.printStackTrace();
      throw new IOException("Server is not available");
    }
    
    return responseCode;
  }
  
  /**
   * Collects the headers (the status line at index 0 is skipped because its key is null), reads
   * the status, then reads the body 2048 characters at a time. An IOException, for example from
   * getInputStream on an error status, ends with a Response that carries the exception and the
   * headers gathered so far.
   */
  private Response receive(WebURLConnection connection) 
  {
    Hashtable responseParameters = new Hashtable();
    
    StringBuffer received = new StringBuffer(2048);
    String recvStr = "";
    String value = null;
    
    int count = 0;
    int status = Response.FATAL_COMM_ERROR;
    
    try {
      // Get the response parameters
      String key = connection.getHeaderFieldKey(count);
      value = connection.getHeaderField(count);
      while (!(value == null && key == null)) 
      {
        if(key != null && value != null){
          responseParameters.put(key, value);
        }
        
        count++;
        key = connection.getHeaderFieldKey(count);
        value = connection.getHeaderField(count);
      }
      
      Debug.print("request file==> " + file + " request params==>" + responseParameters);

      status = getResponseCode(connection);      
      if (status == HttpURLConnection.HTTP_FORBIDDEN) 
      {
        return new Response(this, Response.FATAL_SECURITY_ERROR, new SWCommException(
            "Interface Disabled. Please close your application."));
      } 
      
      // InputStreamReader here decodes with the platform default charset.
      BufferedReader reader = new BufferedReader(new InputStreamReader(connection
                                                                       .getInputStream()));
      
      // Get the entity
      char[] buffer = new char[2048];
      
      int charRead = reader.read(buffer, 0, buffer.length);
      while (charRead != -1) 
      {
        received.append(buffer, 0, charRead);      
        charRead = reader.read(buffer, 0, buffer.length);
      }
      
      buffer = null; 
      reader.close();
      // Disconnect only after the whole body is read.
      connection.disconnect();
      recvStr = received.toString();
      Debug.print("Response received string==>"+recvStr);
      
      String msg = null;
      
      if (recvStr.indexOf("ErrorCode=-2") >= 0) 
      {
        int msgBeg = recvStr.indexOf("ErrorMessage=");
        if (msgBeg >= 0)
          msgBeg += "ErrorMessage=".length();
        int msgEnd = recvStr.indexOf("\n", msgBeg);
        
        if(msgBeg >= 0 && msgEnd >= 0) 
        {
          msg = recvStr.substring(msgBeg, msgEnd);
        }
        else 
        {
          msg = "Ficon CUP Control Device is in switched state.";
        }
        
        Debug.print("Receive Busy Error:" + msg);
        received = null;
        return new Response(this, Response.FICON_BUSY_ERROR, new SWCommException(msg));
      } 
    } 
    catch (IOException e) 
    {
      e.printStackTrace();
      // handle a failure of getResponseCode() separately so that the
      // original exception is kept in the response
      try 
      {
        // If the status could not be parsed the first time, this usually fails too, and status
        // stays FATAL_COMM_ERROR, which makes the attempt retryable.
        status = getResponseCode(connection);
      } 
      catch (IOException ex) 
      {
        ex.printStackTrace();
        System.out.println("[Net] IOException : " + ex.getMessage());
        Debug.printTrace(ex);
      }
      
      received = null;
      return new Response(this, status, responseParameters, recvStr, e);
    }
    
    return new Response(this, status, responseParameters, recvStr, null);
  }

  private String getMethod() 
  {
    return data == null ? "GET" : "POST";
  }

  private Response constructHTTPTimeoutResponse()
  {
    return new Response(this, Response.HTTP_TIMEOUT_ERROR, new SWCommException(
		    "HTTP connection timed out."));
  }

  /**
   * Also called from the timer thread by MonitorTimerTask, so a read that is blocked on this
   * connection can be cut off.
   */
  public void disconnectURL()
  {
    Debug.print("entering disconnectURL.");
    if (connection != null) 
    {
      Debug.print("connection not null.");
      connection.disconnect();
      connection = null;
    }
    Debug.print("exit disconnectURL.");
  }

  public static int getDefaultConnectTimeout()
  {
    return defaultTimeout;
  }

  public static void setDefaultConnectTimeout(int timeout)
  {
    // Zero is accepted and means no timeout: synchronous sends wait without limit and asynchronous
    // sends get no monitor.
    if (timeout < 0)
      throw new IllegalArgumentException("default connect timeout must be positive");
    else
      defaultTimeout = timeout;
  }

  public static int getDefaultMaxRetries()
  {
    return defaultMaxRetry;
  }

  public static void setDefaultMaxRetries(int retries)
  {
    // Counts attempts, so 1 means a single request with no retry.
    if (retries <= 0)
      throw new IllegalArgumentException("default maximum retries must be positive");
    else defaultMaxRetry = retries;
  }

  public static int getDefaultRetryInterval()
  {
    return defaultTimeInterval;
  }

  public static void setDefaultRetryInterval(int interval)
  {
    if (interval < 0)
      throw new IllegalArgumentException("default retry interval must be positive");
    else defaultTimeInterval = interval;
  }

  /**
   * One thread per send. The resReceiverCalled flag, read and set under the thread's own lock,
   * makes sure the receiver is called once, from run's finally block or from cleanUp, whichever
   * comes first.
   */
  private class RetryThread extends Thread
  {
    private ResponseReceiver rr = null;
    private int timeInterval = 0;
    private URL target = null;
    /**
     * Attempts left, including the first; run decrements it after each retried attempt.
     */
    private int count = 1;
    private Response res = null;
    private boolean resReceiverCalled = false;

    public RetryThread(URL target, ResponseReceiver rr, int timeInterval, int count)
    {
      // Runs in the caller's thread while the thread is being built, so list changes made after
      // this do not affect this send.
      setDebugTransport();
      this.rr = rr;
      this.timeInterval = timeInterval;
      this.target = target;
      this.count = count;
    }

    private void setDebugTransport()
    {
      // A suppressed file is never debugged, even if it is in the debug list.
      if (file.trim().length() == 0)
      {
        debugTransport |= false;
      }
      else
      {
        debugTransport |= shouldSuppressFile() ? false : shouldDebugFile();
      }

      Debug.print("file=" + file +
          ", debugFiles=" + debugFiles +
          ", suppressFiles=" + suppressFiles +
          ", debugTransport=" + debugTransport);
    }

    /**
     * Matches by substring in either direction, e.g. the entry "cfg/status.htm" matches the file
     * "status.htm", and the entry "status" matches it too.
     */
    private boolean shouldDebugFile()
    {
      // With no list every file is debugged.
      if (debugFiles == null)
        return true;

      boolean debug = false;
      Iterator it = debugFiles.iterator();
      while (it.hasNext() && !debug)
      {
        String debugFile = (String)it.next();
        debug = debugFile.indexOf(file) != -1 || file.indexOf(debugFile) != -1;
      }

      return debug;
    }

    private boolean shouldSuppressFile()
    {
      if (suppressFiles == null)
        return false;

      boolean suppress = false;
      Iterator it = suppressFiles.iterator();
      while (it.hasNext() && !suppress)
      {
        String suppressFile = (String)it.next();
        suppress = suppressFile.indexOf(file) != -1 || file.indexOf(suppressFile) != -1;
      }

      return suppress;
    }

    /**
     * Retries when the status is FATAL_COMM_ERROR and this is not the last attempt, or
     * FICON_BUSY_ERROR on the first attempt only. With maxRetry 4, communication errors are
     * retried after attempts 1 to 3, but a second busy result ends the loop. With maxRetry 1 a
     * busy result still passes, so count drops to 0 after sleep(0) and that result is delivered.
     */
    public void run()
    {
      try 
      {
        int initCnt = count;
        while (count > 0)
        {             
          res = sendRequest(target);

          if ((res.getStatus() == Response.FATAL_COMM_ERROR ||    //comm exception
               res.getStatus() == Response.FICON_BUSY_ERROR)    && //busy error
              (res.getStatus() != Response.FATAL_COMM_ERROR || count != 1) && //last retry that has comm exception
              (res.getStatus() != Response.FICON_BUSY_ERROR || count >= initCnt)) //busy error after the first try
          {
              Debug.print("Retry for " + ((res.getStatus() == Response.FATAL_COMM_ERROR) ? "HA failover" : "Busy Error"));
              count--;
              // An interrupt from the monitor or from sendWithRetry lands here and leaves the last
              // response in res.
              Thread.sleep(timeInterval);
          }
          else
          {
              break;
          }
        }
      }
      catch(InterruptedException ie)
      {   
        // Keeps the last attempt's response if one exists; the timeout response is built only when
        // no attempt finished.
        if(res == null)
               res = constructHTTPTimeoutResponse();
        Debug.print("retry thread interrupted.");
      }
      catch (Exception e)
      {
        e.printStackTrace();
        // Any other exception, such as a runtime error on the proxy path, is delivered as
        // FATAL_COMM_ERROR unless an earlier attempt already left a response.
        if (res == null)
          res = new Response(Request.this, Response.FATAL_COMM_ERROR, e);

      } finally {
        // The receiver is given the last response here unless cleanUp has already marked it
        // delivered. Both check and mark under this thread's lock.
        synchronized (this) {
          if(!resReceiverCalled)
            rr.responseReceive(res);
          resReceiverCalled = true;
        }
      }
    }
    
    /**
     * Called from the timer thread. It delivers whatever the latest attempt left (possibly a
     * retryable error) or a timeout response, and marks it delivered so run's finally block skips
     * its own call.
     */
    public synchronized void cleanUp(){
      Debug.print("Retrythread: cleanUp");
      if(res == null){
        res = constructHTTPTimeoutResponse();
        Debug.print("construct timeout error");
      }
      if(!resReceiverCalled)
        rr.responseReceive(res);
      resReceiverCalled = true;
      Debug.print("before end cleanUp");
    }
  }

  /**
   * Receiver for synchronous sends: the retry thread stores the response, and the caller's thread
   * waits for it in getResponse.
   */
  private class ResponseListener implements ResponseReceiver 
  {
    private Response res = null;
    private int timeout = 0;

	public ResponseListener(int timeouttime){
	  timeout = timeouttime;
    }
	
    public synchronized void responseReceive(Response res)
    {
      Debug.print("ResponseListener Receive response....");
      this.res = res;
      // Wakes a caller blocked in getResponse; a delivery after that caller has given up only
      // overwrites res.
      notifyAll();
    }

    /**
     * Each pass waits up to timeout ms. If res is still null afterwards, it returns
     * HTTP_TIMEOUT_ERROR. E.g. with timeout 180000 and no answer, it returns after about 180000
     * ms, and sendWithRetry then interrupts the retry thread.
     */
    public synchronized Response getResponse()
    {
  	  boolean interrupted = false;
  	  while(res == null) {
  		try {
  		  Debug.print("Waiting for response with timeout...."+timeout);
  		  if (timeout != 0)
  		    wait(timeout);
  		  else
  		    wait();
  		} catch (InterruptedException ie) {
  			Debug.print("getResponse(): " + ie.getMessage() + "\n");
  			// An interrupt does not end the wait; the loop waits again, and the thread gets its
  			// interrupt back with the response, so a poller that is being stopped still stops.
  			interrupted = true;
  			continue;
  		} catch (Exception e) {
  		  e.printStackTrace();
  		  if (res == null)
  		    res = new Response(Request.this, Response.FATAL_COMM_ERROR, e);
  		}
  		
  		// With timeout 0 this never fires, so the loop keeps waiting until a response arrives.
  		if(res == null && timeout!=0){
  		    Debug.print("http timeout in getResponse()");
  			res= constructHTTPTimeoutResponse();
  		}
  	  }  	  
  	  Debug.print("return getResponse from ResponseListener. res status: " + res.getStatus()+"\nreq page: "+file);
  	  if (interrupted)
  	    Thread.currentThread().interrupt();
  	  return res;
    }
    
  }

  /**
   * Scheduled once per asynchronous send with a timeout; it acts only if the retry thread is still
   * running when the timer fires.
   */
  private class MonitorTimerTask extends TimerTask
  {
    RetryThread retryThread = null;
    Request request;

    public MonitorTimerTask(RetryThread rt, Request req)
    {
      retryThread = rt;
      request = req;
    }
    
    public void run()
    {
      // shutdown retrythread if it is still running
      if(retryThread != null && retryThread.isAlive())
      {
          Debug.print("Request: MonitorTimerTask: run(): cleaning retryThread...");
          try{
          // cleanUp runs first so the receiver gets a response before the interrupt makes run's
          // finally block try to deliver again. Then disconnectURL closes the Request's connection
          // so a blocked read ends. Exceptions from these steps are ignored.
          retryThread.cleanUp();
          retryThread.interrupt();
          retryThread = null;
          request.disconnectURL();
          }catch(Exception e){}
          Debug.print("Request: MonitorTimerTask: run(): retryThread stopped");
        }
      }
  }


  /**
   * The text includes the full body and every header.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("Request[file=").append(file).append(", Header params=");
    sb.append(params).append("]\ndata: \n").append(data);
    
    return sb.toString();
  }
 
}
