/*
 * Tracks the web license state and notifies registered listeners when it changes. One handler is
 * created lazily. Each hasWebLicense overload derives a status from a protocol Response, from an
 * HTTP connection's headers and path, or from a fetched check page. It then asks isLicenseChange
 * whether that differs from the last status stored for the license, and if so fires a LicenseEvent
 * to the listeners. attach starts a single poller thread that passes a connection to the check
 * page into the header-based overload, pausing 15 seconds between polls. The built-in web listener
 * shows a message on a glass pane when the license is not present. Listeners must be removed
 * before finalize, which otherwise throws.
 */
package com.obroren.web.common.license;

import com.obroren.web.net.Debug;
import com.obroren.web.common.GlassPane;
import com.obroren.web.common.SwitchHAMonitor;
import com.obroren.web.net.Response;
import com.obroren.web.secsan.AwtUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JApplet;

/**
 * <p>Adding Web License Listener in your JApplet/JFrame:</p>
 *
 * <p><tt>LicenseHandler.getInstance().addWebLicenseListener(this);</tt></p>
 *
 * <p>Adding Web License Listener in your JComponent within JApplet/JFrame:</p>
 *
 * <p><tt>LicenseHandler.getInstance().addWebLicenseListener(this, comp);</tt></p>
 *
 * <p>Removing Web License Listener in a JComponent within JApplet/JFrame:</p>
 * <p><tt>LicenseHandler.getInstance().removeWebLicenseListener(comp);</tt></p>
 *
 * <p><tt>LicenseHandler</tt> also provides a flexible way to listen for all other types of license changes. The following sample codes demonstrate how to add and remove license listeners.
 *
 * <p>Adding a new license (type of <tt>LicenseEvent.LIC_TYPE_WEB</tt>):</p>
 * <p><tt>LicenseHandler.getInstance().addLicenseListener(new LicenseListener() {<br>public void licenseChanged(LicenseEvent e){...}});</tt></p>
 *
 * <p>Removing the license (type of <tt>LicenseEvent.LIC_TYPE_WEB</tt>):</p>
 * <p><tt>LicenseListener[] allListeners = LicenseHandler.getInstance().getLicenseListeners();<br>
 * for (int i=0; i<allListeners.length; i++){<br>LicenseListener currentListener = allListeners[i];<br>
 * if (currentListener instanceof WebHistoryDataWindowLoader)<br>{LicenseHandler.getInstance().removeLicenseListener(currentListener);<br>break;}}</tt>
 *
 * <p>Note that your license listener code must be removed by the time your program exits. Otherwise, <tt>LicenseHandler.finalize()</tt> throws an exception.
 */
public class LicenseHandler {
    /**
     * Page names are matched against connection paths by substring, so a path such as
     * /license.htm?x still counts; the poller uses WEBLIC_FILE without its leading slash.
     */
    public static final String WEBLIC_FILE = "/weblicchk.html";
    public static final String WEBLIC_EXPIRED_FILE = "/webexpired.htm";
    public static final String LIC_FILE = "/license.htm";
    public static final String LIC_SFILE = "/licenseAuth.html";

    /**
     * Header names are read from the HTTP connection or from the Response params; only an exact,
     * case-sensitive Lost value in the Weblicense header marks the license lost.
     */
    private static final String WEBLIC_HEADER_KEY = "Weblicense";
    private static final String REASON_HEADER_KEY = "Reason";
    private static final String REASONTEXT_HEADER_KEY = "ReasonText";
    private static final String WEBLIC_HEADER_VALUE_LOST = "Lost";
    /**
     * Compared against the isExceeded value after that value is upper-cased, so the match ignores
     * the case of the page text.
     */
    public static final String WEBLIC_EXPIRED_MSG  = "WEBTOOLS HAS BEEN DISABLED.";

    /**
     * String literals used only as monitors: INIT_LOCK guards lazy creation and UPDATE_LOCK guards
     * writes to the licenses map.
     */
    private static final String INIT_LOCK = "Initiate instance";
    private static final String UPDATE_LOCK = "Update License Status";

    private static LicenseHandler instance = null;
    /**
     * Listeners are kept in registration order; licenses maps a label such as "Web License" to the
     * last LicenseStatus seen, so a repeat of the same status fires nothing.
     */
    private Vector listeners = new Vector();
    private HashMap licenses = new HashMap();
    private LicensePoller licPoller;

    /**
     * The outer check skips locking once the handler exists; the second check inside the lock
     * stops two threads that both saw null from each building a handler.
     */
    public static LicenseHandler getInstance() {
        if (instance == null)
        {
            synchronized (INIT_LOCK)
            {
                if (instance == null)
                    instance = new LicenseHandler();
            }
        }
        Debug.print("Get lic_handler==>"+instance);
        return instance;
    }
    
    /**
     * Duplicates are not filtered, so adding the same listener twice makes it receive each event
     * twice; the null check lets registration work even when the vector is null.
     */
    public synchronized void addLicenseListener(LicenseListener l) {
        Debug.print("Add lic_listener==>"+l+" to lic_handler==>"+this);
        if (listeners == null)
            listeners = new Vector();
       listeners.addElement(l);
       if (Debug.debug)
       {
           for (Iterator iLicenseListener=listeners.iterator(); iLicenseListener.hasNext();)
               System.err.println("Iterate lic_listener==>"+iLicenseListener.next());
       }
    }
    
    /**
     * Vector.removeElement drops only the first entry equal to l; removing a listener that was
     * never registered changes nothing.
     */
    public synchronized void removeLicenseListener(LicenseListener l) {
        Debug.print("Remove lic_listener==>"+l+" to lic_handler==>"+this);
        if( listeners == null)
           return;
        listeners.removeElement(l);
        if (Debug.debug)
        {
            for (Iterator iLicenseListener=listeners.iterator(); iLicenseListener.hasNext();)
                System.err.println("Iterate lic_listener==>"+iLicenseListener.next());
        }
    }
    
    /**
     * Returns a snapshot array, so callers can remove listeners while looping over it, as the
     * class example does.
     */
    public synchronized LicenseListener[] getLicenseListeners() {
        ArrayList returnList = new ArrayList();
        if (listeners != null)
            returnList.addAll(listeners);
        return (LicenseListener[])((LicenseListener[])returnList.toArray(new LicenseListener[0]));
    }

    /**
     * Listeners are called under the handler's lock on the caller's thread, so events raised by
     * the poller arrive on the poller thread.
     */
    protected void fireLicenseChange(LicenseEvent e)
    {
        Debug.print("Fire lic_event==>"+e);
        java.util.Vector targets;
        synchronized (this) {
            if (listeners == null)
                return;
            // The loop walks a clone, so a listener that adds or removes listeners inside
            // licenseChanged (the lock is reentrant) changes the real vector without disturbing
            // this iteration.
            targets = (java.util.Vector)listeners.clone();
            if (targets != null)
            {
                for (int i = 0; i < targets.size(); i++) {
                    LicenseListener target = (LicenseListener)targets.elementAt(i);
                    target.licenseChanged(e);
                }
            }
        }
    }

    /**
     * Starts polling the web license of the switch that SwitchHAMonitor.init set, once.
     */
    public synchronized void attach() {
        // Returns early when a poller already exists or no code base is known, so repeated calls
        // start at most one thread; after a null code base, a later call can still start it.
        URL codeBase = SwitchHAMonitor.getCodeBase();
        if (licPoller != null || codeBase == null)
            return;
        licPoller = new LicensePoller();
        licPoller.baseUrl = codeBase;
        // setPage runs before start so the first poll already has a target page.
        licPoller.setPage(codeBase);
        licPoller.setPolling(true);
        licPoller.start();
    }

    /**
     * The lost flag is checked first, then a body containing both License and Missing, and
     * anything else counts as present. The event's reason is the ReasonText param and its message
     * is the Reason param, which the web listener compares with FABRIC_LICENSE_MISSING.
     */
    public boolean hasWebLicense(Response resp) {
        Hashtable params = resp.getParams();
        if (Debug.debug)
        {
            System.err.println("List resp_params==>");
            if (params != null)
            {
                
                for (Iterator iParams=params.entrySet().iterator(); iParams.hasNext();)
                    System.err.println(iParams.next());
            }
        }
        int status = -1;
        String reason = "";
        String reasonText = "";
        String fabricLicenseMissing = "";
        if (params != null) {
            reasonText = (String)params.get(REASONTEXT_HEADER_KEY);
            fabricLicenseMissing = (String)params.get(REASON_HEADER_KEY);
        }
        if (resp.isWebLicenseLost()) {
            status = LicenseEvent.LIC_STATUS_ABSENT;
            reason = LicenseEvent.getStatusText(LicenseEvent.LIC_STATUS_ABSENT);
            // A null ReasonText is replaced by an empty string only in the lost branch; in the
            // body-text branch it can stay null.
            if (reasonText == null)
                reasonText = "";
        } else if (resp.getData() != null && resp.getData().indexOf("License") >= 0 && resp.getData().indexOf("Missing") >= 0) {
            status = LicenseEvent.LIC_STATUS_ABSENT;
            reason = LicenseEvent.getStatusText(LicenseEvent.LIC_STATUS_ABSENT);
        } else {
            status = LicenseEvent.LIC_STATUS_PRESENT;
            reason = LicenseEvent.getStatusText(LicenseEvent.LIC_STATUS_PRESENT);
        }
        // Change detection keys on the status label rather than on reasonText, so a new ReasonText
        // with an unchanged status fires no event.
        if (isLicenseChange(LicenseEvent.LIC_TYPE_WEB, status, reason))
            fireLicenseChange(new LicenseEvent(LicenseEvent.LIC_TYPE_WEB, status, reasonText, fabricLicenseMissing));
        return (status == LicenseEvent.LIC_STATUS_PRESENT);
    }

    /**
     * The Weblicense header is read first; otherwise the path of the connection's URL decides. For
     * example, a path containing /licenseAuth.html gives absent and one containing /webexpired.htm
     * gives expired, with the license pages tested before the expired page.
     */
    public boolean hasWebLicense(URLConnection con) {
        if (Debug.debug)
        {
            System.err.println("List url_conn_headers==>");
            for (Iterator iConHeaders=con.getHeaderFields().entrySet().iterator(); iConHeaders.hasNext();)
                System.err.println(iConHeaders.next());
        }
        int status = -1;
        String reason = "";
        String reasonText = "";
        String weblicense = con.getHeaderField(WEBLIC_HEADER_KEY);
        if (weblicense != null && weblicense.equals(WEBLIC_HEADER_VALUE_LOST)) {
            status = LicenseEvent.LIC_STATUS_ABSENT;
            // Here the reason is the raw Reason header, possibly null, so a change in that header
            // alone also counts as a license change.
            reason = con.getHeaderField(REASON_HEADER_KEY);
            reasonText = con.getHeaderField(REASONTEXT_HEADER_KEY);
            if (reasonText == null)
                reasonText = "";
        } else {
            String urlFile = con.getURL().getFile();
            if ((urlFile != null) && ((urlFile.indexOf(LIC_FILE) >= 0) || (urlFile.indexOf(LIC_SFILE) >= 0))) {
                status = LicenseEvent.LIC_STATUS_ABSENT;
                reason = LicenseEvent.getStatusText(LicenseEvent.LIC_STATUS_ABSENT);
            } else if ((urlFile != null) && (urlFile.indexOf(WEBLIC_EXPIRED_FILE) >= 0)) {
                status = LicenseEvent.LIC_STATUS_EXPIRED;
                reason = LicenseEvent.getStatusText(LicenseEvent.LIC_STATUS_EXPIRED);
            } else {
                status = LicenseEvent.LIC_STATUS_PRESENT;
                reason = LicenseEvent.getStatusText(LicenseEvent.LIC_STATUS_PRESENT);
            }
        }
        // Unlike the Response overload, this event carries no message, so the web listener never
        // takes its FABRIC_LICENSE_MISSING branch for it.
        if (isLicenseChange(LicenseEvent.LIC_TYPE_WEB, status, reason))
            fireLicenseChange(new LicenseEvent(LicenseEvent.LIC_TYPE_WEB, status, reasonText));
        return (status == LicenseEvent.LIC_STATUS_PRESENT);
    }

    /**
     * Fetches licenseCheck.html resolved against url (appended when url ends in a slash, otherwise
     * replacing its last path segment) and scans it line by line; when no line matches, the result
     * stays present.
     */
    public boolean hasWebLicense(URL url)
    {
        int status = LicenseEvent.LIC_STATUS_PRESENT;
        URL licenseCheckUrl = null;
        String temp=null;
        try {
            licenseCheckUrl = new URL(url, "licenseCheck.html");
        }
        catch (Exception lerr) {
            throw new IllegalArgumentException("Invalid Host URL");
        }
        try {
            // Create a connection object.
            URLConnection conn = licenseCheckUrl.openConnection();
            conn.setRequestProperty("cookie", "dummy");
            // Caching is turned off so each call reads the page from the server.
            conn.setUseCaches(false);
            // establish the connection
            conn.connect();

            BufferedReader inputStream = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line="";
            int ix;
            while ((line = inputStream.readLine()) != null){
                if ((ix=line.indexOf("checkWebLicense")) != -1){
                    // Tokens split only on '=', tab, CR and LF, so checkWebLicense=FALSE yields
                    // checkWebLicense and FALSE and sets absent, while a space around '=' keeps
                    // the key from matching. A key that is the last token makes nextToken throw.
                    StringTokenizer Stk = new StringTokenizer(line, "=\t\n\r");
                    while (Stk.hasMoreTokens()){
                        if (Stk.nextToken().equalsIgnoreCase("checkWebLicense")){
                            temp=null;
                            temp = Stk.nextToken();
                            if (temp.equalsIgnoreCase("FALSE"))
                               status = LicenseEvent.LIC_STATUS_ABSENT;
                        }
                    }
                }
                else if ((ix=line.indexOf("isExceeded")) != -1){
                    // Statuses only move away from present: a later line can turn absent into
                    // expired or the reverse, but no line restores present, so the last matching
                    // line decides.
                    StringTokenizer Stk = new StringTokenizer(line, "=\t\n\r");
                    while (Stk.hasMoreTokens()){
                        if (Stk.nextToken().equalsIgnoreCase("isExceeded")){
                            temp=null;
                            temp = Stk.nextToken();
                            temp = temp.toUpperCase();
                            if (temp.indexOf(WEBLIC_EXPIRED_MSG)!=-1)
                               status = LicenseEvent.LIC_STATUS_EXPIRED;
                        }
                    }
                }
            }
            inputStream.close();
        }
        catch (Exception t) {
            // Connection, read and tokenizing failures all become IllegalArgumentException with
            // the cause's message, and no event is fired.
            throw new IllegalArgumentException(t.getMessage());
        }
        // The label of the final status is the change-detection key and becomes the stored reason;
        // the event itself carries an empty reason text.
        String reason = LicenseEvent.getStatusText(status);
        String reasonText = "";
        if (isLicenseChange(LicenseEvent.LIC_TYPE_WEB, status, reason))
            fireLicenseChange(new LicenseEvent(LicenseEvent.LIC_TYPE_WEB, status, reasonText));
        return (status == LicenseEvent.LIC_STATUS_PRESENT);
    }

    /**
     * The listener built here has no component, so removeWebLicenseListener(null) removes it, as
     * does removeLicenseListener applied to it after finding it through getLicenseListeners.
     */
    public void addWebLicenseListener(Container container){
        addLicenseListener(new WebLicenseListener(container));
    }

    /**
     * c must be a Container, and its glass pane gets the messages; the applet's width picks the
     * short or long text.
     */
    public void addWebLicenseListener(JApplet applet, Component c){
        addLicenseListener(new WebLicenseListener(applet, c));
    }

    /**
     * Removes every WebLicenseListener whose component is c by identity, walking a clone so that
     * removal from the real vector does not disturb the loop.
     */
    public void removeWebLicenseListener(Component c) {
        java.util.Vector targets;
        synchronized (this) {
            if (listeners == null)
                return;
            targets = (java.util.Vector)listeners.clone();
            if (targets != null)
            {
                for (int i = 0; i < targets.size(); i++) {
                    LicenseListener target = (LicenseListener)targets.elementAt(i);
                    if (target instanceof WebLicenseListener && ((WebLicenseListener)target).comp == c)
                    {
                        Debug.print("Remove web_lic_listener==>"+target+" for "+c);
                        listeners.remove(target);
                    }
                }
            }
        }
    }

    protected LicenseHandler() {
        Debug.print("Initiating License Handler ...");
    }

    /**
     * Returns true and stores the new status when none is stored yet for the type's label, or when
     * the stored type, status or reason differs; an identical status returns false. For example,
     * absent after present stores absent and returns true, and a second absent returns false.
     */
    protected boolean isLicenseChange(int licType, int licStatus, String reason)
    {
        try {
            String licStr = LicenseEvent.getLicenseText(licType);
            LicenseStatus lic = (LicenseStatus)licenses.get(licStr);
            Debug.print("Retrieve lic_status==>"+lic+" for "+licStr);
            if (lic == null) {
                synchronized(UPDATE_LOCK)
                {
                    Debug.print("Add license ==>"+licStr);
                    licenses.put(licStr, new LicenseStatus(licType, licStatus, reason));
                    return true;
                }
            }
            if (lic.equals(licType, licStatus, reason))
                return false;
            synchronized(UPDATE_LOCK)
            {
                Debug.print("Update license==>"+licStr);
                licenses.put(licStr, new LicenseStatus(licType, licStatus, reason));
                return true;
            }
        }
        finally
        {
           // Runs after every return path and only prints the whole map in debug mode.
           if (Debug.debug)
           {
               System.err.println("List all licenses==>");
               for(Iterator iLicenses=licenses.entrySet().iterator(); iLicenses.hasNext(); )
                   System.err.println(iLicenses.next());
           }
        }
    }

    /**
     * The last known state of one license, compared field by field; two null reasons match, while
     * a null and a non-null reason do not.
     */
    class LicenseStatus {
        public LicenseStatus(int licType, int licStatus, String reason) {
            this.licType = licType;
            this.licStatus = licStatus;
            this.reason = reason;
        }

        public int licType;
        public int licStatus;
        public String reason;

        /**
         * This overload takes a LicenseStatus, so it does not override Object.equals.
         */
        public boolean equals(LicenseStatus obj)
        {
            if (obj == null)
                return false;
            return equals(obj.licType, obj.licStatus, obj.reason);
        }

        public boolean equals(int licType, int licStatus, String reason)
        {
            if (this.licType != licType)
                return false;
            if (this.licStatus != licStatus)
                return false;
            if (this.reason != null)
                return this.reason.equals(reason);
            else
                return (reason == null);
        }

        public String toString()
        {
            return "[LicenseStatus licType="+licType+",licStatus="+licStatus+",reason="+reason+"]";
        }
    }

    // Thread to periodically poll for license status.
    class LicensePoller extends Thread {
        /**
         * licPage is the relative name weblicchk.html, resolved against the code base in setPage;
         * the fields are volatile because run reads them on the poller thread while attach sets
         * them on another.
         */
        final String licPage = WEBLIC_FILE.substring(1);/* Remove slash */
        volatile URL baseUrl = null; /* Base URL for all licensing activity */
        volatile URL page = null;    /* Polled web license page */
        volatile boolean polling = false;

        public synchronized void setPolling(boolean polling)
        {
            Debug.print("Set license polling=="+polling);
            this.polling = polling;
        }

        public synchronized boolean isPolling()
        {
            return polling;
        }

        public boolean isSameTarget(URL baseUrl)
        {
            if (baseUrl == null)
                return false;
            return this.baseUrl.equals(baseUrl);
        }

        /**
         * A base that cannot be combined with licPage leaves page null, and run then only sleeps
         * on each pass.
         */
        public void setPage(URL baseUrl)
        {
            try {
                page = new URL(baseUrl, licPage);
            } catch (Exception e) {
                page = null;
                baseUrl = null;
            }
        }

        // The thread does nothing but poll the server.
        public void run() {
            // Each pass opens the page and hands the unconnected URLConnection to
            // hasWebLicense(URLConnection), whose header reads make the request, then sleeps 15000
            // ms; exceptions are printed, and the loop continues while isPolling stays true.
            Debug.print("Start license polling thread==>"+this);
            while (isPolling()) {
                try {
                    System.err.println("Poll license==> "+this+"***"+page);
                    if (page != null) {
                        URLConnection con = page.openConnection();
                        if (con != null) {
                            hasWebLicense(con);
                        }
                    }
                    Thread.currentThread().sleep(15000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Debug.print("End license polling thread==>"+this);
        }
    }
    /**
     * This class represents the web license listener.
     */
    class WebLicenseListener implements LicenseListener{

        /**
         * comp is null when the listener is built from a container alone; removeWebLicenseListener
         * matches on it by identity.
         */
        public Container container;
        public Component comp;
        public GlassPane glassPane;
        /**
         * The short text has more line breaks and is used when the container is narrower than 400
         * pixels.
         */
        private static final String SHORT_WEBLIC_MSG = "\nPlease close current Web Tools\nsession immediately.\n \nTo add Web license, you can either\ntelnet to the switch or\nrelaunch Web Tools.\nWhen you relaunch Web Tools, it will\nprompt you for the Web license key.";
        private static final String WEBLIC_MSG = "Please close current Web Tools session immediately.\n \nTo add Web license, you can either telnet to the switch or relaunch Web Tools.\nWhen you relaunch Web Tools, it will prompt you for the Web license key.";

        public WebLicenseListener(Container container){
            this.container = container;
            this.glassPane = AwtUtil.getGlassPane(container);
        }

        public WebLicenseListener(JApplet applet, Component c){
            this.container = applet;
            this.comp = c;
            if (!(c instanceof Container))
                throw new IllegalArgumentException("Component must be container:"+c);
            this.glassPane = AwtUtil.getGlassPane((Container)c);
        }

        /**
         * Events for other license types are ignored, and present only logs. Absent, expired and
         * any other status code, such as -1, set the crosshair cursor, put a message on the glass
         * pane and show it.
         */
        public void licenseChanged(LicenseEvent e){
            if (e.getLicenseType() != LicenseEvent.LIC_TYPE_WEB)
                return;
            switch (e.getLicenseStatus())
            {
                case LicenseEvent.LIC_STATUS_PRESENT:
                    Debug.print("Web License is present");
                    break;

                case LicenseEvent.LIC_STATUS_ABSENT:
                    Debug.print("Web License is absent");
                    glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
                    if (container.getWidth() < 400)
                    {
                        // The message is the Reason value from the Response overload; in this case
                        // the ReasonText is shown instead of the fixed text, and when it is null
                        // no message is set but the pane is still shown.
                        if ("FABRIC_LICENSE_MISSING".equals(e.getMessage()))
                        {
                            String reason = e.getReason();
                            if (reason != null)
                            {
                                StringBuffer sb = new StringBuffer();
                                // Breaks the reason before the first The, been and please, so "X
                                // The Y has been Z please W" becomes four lines; the words must
                                // appear in that order, otherwise substring throws.
                                int index1 = reason.indexOf("The");
                                int index2 = reason.indexOf("been");
                                int index3 = reason.indexOf("please");
                                if (index1 != -1 && index2 != -1 && index3 != -1)
                                {
                                    sb.append(reason.substring(0, index1));
                                    sb.append("\n");
                                    sb.append(reason.substring(index1, index2));
                                    sb.append("\n");
                                    sb.append(reason.substring(index2, index3));
                                    sb.append("\n");
                                    sb.append(reason.substring(index3));
                                    glassPane.setMessage(sb.toString());
                                }
                                else
                                    glassPane.setMessage(reason);
                            }
                        }
                        else
                            glassPane.setMessage("Switch Web license is absent. "+SHORT_WEBLIC_MSG);
                    }
                    else
                    {
                        if ("FABRIC_LICENSE_MISSING".equals(e.getMessage()))
                        {
                            String reason = e.getReason();
                            if (reason != null)
                            {
                                StringBuffer sb = new StringBuffer();
                                // Wider containers get a single break before the first To, so
                                // "Missing. To add it" becomes two lines.
                                int index = reason.indexOf("To");
                                if (index != -1)
                                {
                                    sb.append(reason.substring(0, index));
                                    sb.append("\n");
                                    sb.append(reason.substring(index));
                                    glassPane.setMessage(sb.toString());
                                }
                                else
                                    glassPane.setMessage(reason);
                            }
                        }
                        else
                            glassPane.setMessage("Switch Web license is absent. "+WEBLIC_MSG);
                    }
                    glassPane.setVisible(1, true);
                    break;

                case LicenseEvent.LIC_STATUS_EXPIRED:
                    Debug.print("Web License is expired");
                    glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
                    if (container.getWidth() < 400)
                        glassPane.setMessage("Switch Web license is expired. "+SHORT_WEBLIC_MSG);
                    else
                        glassPane.setMessage("Switch Web license is expired. "+WEBLIC_MSG);
                    glassPane.setVisible(1, true);
                    break;

                default:
                    Debug.print("Web License is in unknown status");
                    glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
                    if (container.getWidth() < 400)
                        glassPane.setMessage("Switch Web license is unknown. "+SHORT_WEBLIC_MSG);
                    else
                        glassPane.setMessage("Switch Web license is unknown. "+WEBLIC_MSG);
                    glassPane.setVisible(1, true);
                    break;
            }
        }
    }


    /**
     * Throws when any listener is still registered, so every add call needs a matching removal
     * before finalization.
     */
    protected void finalize() throws Throwable {
        Debug.print("Finialize lic_handler==>"+this);
        if(listeners != null && listeners.size() > 0){
            throw new Throwable("License Listeners have not been cleaned up");
        }
        super.finalize();
    }
}
