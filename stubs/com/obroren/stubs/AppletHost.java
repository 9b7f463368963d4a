/*
 * STAND-IN: the browser's Java plug-in that hosted the applets. It opens a frame, gives the applet
 * an AppletStub and AppletContext whose code base and document base are the switch URL and whose
 * parameters come from the command line, calls init() and start() as a plug-in would, and prints
 * each showDocument on standard output, since there is no browser to show the page.
 *
 * Start: java -cp target/classes:target/test-classes com.obroren.stubs.AppletHost
 *            SWITCH_URL [NAME=VALUE ...]
 *   e.g. ... AppletHost http://127.0.0.1:8080/ OriginalURL=switchExplorer.html adCapable=1
 */
package com.obroren.stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;

import com.obroren.web.secsan.LoginApplet;

public class AppletHost implements AppletStub, AppletContext {
    private final URL base;
    private final Map<String, String> params;
    private final Applet applet;
    private final JFrame frame;

    public AppletHost(Applet applet, URL base, Map<String, String> params) {
        this.applet = applet;
        this.base = base;
        this.params = params;
        applet.setStub(this);
        frame = new JFrame("Web Tools - " + base);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(applet);
        frame.setSize(600, 400);
    }

    /**
     * Shows the frame, then calls init() and start() on the calling thread, as the plug-in did,
     * laying out what each of them added.
     */
    public void run() {
        frame.setVisible(true);
        applet.init();
        frame.validate();
        applet.start();
        frame.validate();
    }

    public JFrame getFrame() {
        return frame;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        new AppletHost(new LoginApplet(), new URL(args[0]), params).run();
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return base;
    }

    public URL getCodeBase() {
        return base;
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        frame.setSize(width, height);
    }

    public void showDocument(URL url) {
        System.out.println("showDocument(" + url + ")");
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument(" + url + ", " + target + ")");
    }

    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.<String>emptyIterator();
    }
}
