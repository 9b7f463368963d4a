package com.obroren.web.secsan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obroren.stubs.AppletHost;
import com.obroren.web.Gui;
import com.obroren.web.SwitchTest;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Test;

/** The login applet in the applet host against the switch stand-in. */
public class LoginAppletTest extends SwitchTest {
    /**
     * The host thread adds entries while the test thread reads them, so the list is synchronized.
     */
    private final List<String> documents = Collections.synchronizedList(new ArrayList<String>());
    private LoginApplet applet;
    private Thread hostThread;

    @After
    public void tearDown() throws Exception {
        Gui.disposeAll();
        // The wait is bounded so that a host still blocked in a dialog cannot hang the suite.
        hostThread.join(20000);
        sw.set("secured", "0");
        SecureSANManager.getInstance().invalidAuthen();
    }

    /**
     * Sets the banner text, passes OriginalURL only when given, and always passes adCapable=1. The
     * host runs on a new thread so the test thread stays free to drive the UI.
     */
    private void start(String originalURL, String banner) throws Exception {
        sw.set("banner", banner);
        Map<String, String> params = new HashMap<>();
        if (originalURL != null)
            params.put("OriginalURL", originalURL);
        params.put("adCapable", "1");
        applet = new LoginApplet();
        final AppletHost host = new AppletHost(applet, sw.getURL(), params) {
            // Both showDocument overloads are recorded; the targeted one is stored as "url,
            // target".
            public void showDocument(URL url) {
                documents.add(url.toString());
            }

            public void showDocument(URL url, String target) {
                documents.add(url + ", " + target);
            }
        };
        hostThread = new Thread(host::run);
        hostThread.start();
    }

    private static void user(String name, String password, boolean expired) {
        sw.set("user." + name + ".password", password);
        sw.set("user." + name + ".role", "admin");
        sw.set("user." + name + ".homeAD", "AD0");
        sw.set("user." + name + ".adList", "ALL");
        sw.set("user." + name + ".expired", expired ? "1" : "0");
    }

    private static void login(String user, String password) {
        // Finds the open login dialog, fills in name and password, and presses OK.
        LoginDialog dialog = Gui.window(LoginDialog.class);
        Gui.fill(dialog, user, password);
        Gui.click(dialog, "OK");
    }

    private String appletMessage() {
        // Reads the first FlexTextLabel in the applet, or gives "" while there is none.
        JLabel label = Gui.first(LoginApplet.FlexTextLabel.class, applet);
        return label == null ? "" : String.valueOf(label.getText());
    }

    private String awaitDocument() {
        // Waits until a document is recorded and returns the first one.
        return Gui.await("showDocument", () -> documents.isEmpty() ? null : documents.get(0));
    }

    @Test
    public void bannerThenLoginEndsAtTheLicenseCheck() throws Exception {
        start("switchExplorer.html", "Authorized use only.");
        JTextArea banner = Gui.await("banner", () -> Gui.first(JTextArea.class, applet));
        assertEquals("Authorized use only.", banner.getText());
        Gui.click(applet, "OK");
        login("admin", "password");
        // After login the applet loads the license check page, with the original page as a
        // parameter. The manager is not left authenticated, the banner closes, and the applet
        // shows "Authentication required !!", read on the event thread.
        assertEquals(sw.getURL() + "weblicchk.html?originalURL=switchExplorer.html", awaitDocument());
        assertFalse(SecureSANManager.getInstance().isAuthenticated());
        Gui.await("banner closed", () -> !banner.isShowing());
        assertTrue(Gui.onEdt(this::appletMessage).contains("Authentication required !!"));
    }

    @Test
    public void bannerCancelAsksToCloseTheWindow() throws Exception {
        start("switchExplorer.html", "Authorized use only.");
        // Cancelling the banner asks the user to close the window and loads no page.
        Gui.click(applet, "Cancel");
        Gui.await("close message", () -> appletMessage().contains("Please close the window"));
        assertTrue(documents.isEmpty());
    }

    @Test
    public void missingOriginalUrlIsInvalid() throws Exception {
        // Without OriginalURL the applet reports an invalid URL.
        start(null, "");
        Gui.await("invalid URL message", () -> appletMessage().contains("The URL is invalid. Please re-try."));
    }

    @Test
    public void loginErrorsGiveThreeRoundsThenLockOut() throws Exception {
        user("lockme", "secret12", false);
        start("switchExplorer.html", "");
        LoginDialog dialog = Gui.window(LoginDialog.class);
        // Pressing OK with empty fields brings up an option pane asking for a name and password.
        Gui.click(dialog, "OK");
        assertEquals("Please enter valid User Name, Password", Gui.answerOptionPane("OK"));
        // Each round enters a wrong password. After the first two the dialog shows an error line;
        // after the third the host thread ends and the applet asks for authentication.
        for (int round = 0; round < 3; round++) {
            login("lockme", "wrong");
            if (round < 2)
                Gui.await("error line", () -> {
                    for (JLabel l : Gui.all(JLabel.class, dialog))
                        if ("Error:Invalid password".equals(l.getText()))
                            return l;
                    return null;
                });
        }
        hostThread.join(20000);
        assertTrue(Gui.onEdt(this::appletMessage).contains("Authentication required !!"));

        // A new run with the right password now reports the lockout. Cancelling afterwards loads
        // nothing.
        start("switchExplorer.html", "");
        login("lockme", "secret12");
        assertTrue(Gui.answerOptionPane("OK").startsWith("Account [lockme] was locked out."));
        Gui.click(Gui.window(LoginDialog.class), "Cancel");
        hostThread.join(20000);
        assertTrue(documents.isEmpty());
    }

    @Test
    public void cancelLoadsNothingAndShowsNoWarning() throws Exception {
        start("switchExplorer.html", "");
        Gui.click(Gui.window(LoginDialog.class), "Cancel");
        hostThread.join(20000);
        // Cancel lets the host thread end without any warning text and without loading a page.
        assertFalse(hostThread.isAlive());
        assertFalse(Gui.onEdt(this::appletMessage).contains("Authentication required"));
        assertTrue(documents.isEmpty());
    }

    @Test
    public void expiredPasswordIsChangedThenLoginGoesOn() throws Exception {
        changeExpiredPassword("expired1");
    }

    @Test
    public void expiredPasswordIsChangedOnASecuredSwitch() throws Exception {
        sw.set("secured", "1");
        changeExpiredPassword("expired2");
    }

    private void changeExpiredPassword(String name) throws Exception {
        user(name, "oldpass1", true);
        start("switchExplorer.html", "");
        login(name, "oldpass1");
        // The password-change dialog is found among all LoginDialogs by getChangePwd.
        Gui.await("change-password dialog", () -> {
            for (LoginDialog d : Gui.all(LoginDialog.class, null))
                if (d.getChangePwd())
                    return d;
            return null;
        });
        LoginDialog dialog = Gui.window(LoginDialog.class);
        // The three values are the current password and the new one twice. A wrong current
        // password brings up an error pane, and the dialog stays open for a second try.
        Gui.fill(dialog, "badpass1", "newpass22", "newpass22");
        Gui.click(dialog, "Change Password and Login");
        assertEquals("Current Password is incorrect.", Gui.answerOptionPane("OK"));
        Gui.fill(dialog, "oldpass1", "newpass22", "newpass22");
        Gui.click(dialog, "Change Password and Login");
        assertEquals(sw.getURL() + "weblicchk.html?originalURL=switchExplorer.html", awaitDocument());
        assertEquals("newpass22", sw.get("user." + name + ".password"));
        assertEquals("0", sw.get("user." + name + ".expired"));
    }

    @Test
    public void authenticatedManagerLoadsTheOriginalPage() throws Exception {
        String token = sw.openSession("admin");
        SecureSANManager.bindPeerName(sw.getURL().toString());
        SecureSANManager.getInstance().initAuthen(token);
        start("switchExplorer.html", "");
        assertEquals(sw.getURL() + "switchExplorer.html?Authorization=Token+" + token + ", _self", awaitDocument());
    }

    @Test
    public void tokenTheSwitchNoLongerKnowsBringsTheLoginBack() throws Exception {
        // The session is ended before the token is handed over, so the applet shows the login
        // dialog again. After the dialog is cancelled, the manager's error code is
        // ERR_INVALID_SESSION.
        String token = sw.openSession("admin");
        sw.endSession(token);
        SecureSANManager.bindPeerName(sw.getURL().toString());
        SecureSANManager.getInstance().initAuthen(token);
        start("switchExplorer.html", "");
        Gui.click(Gui.window(LoginDialog.class), "Cancel");
        hostThread.join(20000);
        assertEquals(SecureSANConstants.ERR_INVALID_SESSION, SecureSANManager.getInstance().getErrorCode());
        assertTrue(documents.isEmpty());
    }
}
