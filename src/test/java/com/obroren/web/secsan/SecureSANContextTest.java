/*
 * Checks the login rules of a SecureSANManager against a live switch. A page fetched with or
 * without a token tells a challenge apart and sets an error code. The secured credential differs
 * from plain Base64. An unknown user and a dead port fail in their own ways, and LoginDialog
 * answers only once its password checks pass. One manager is bound before any test runs, so all
 * tests share its authentication state, and tests that change the switch's data put it back in
 * finally blocks.
 */
package com.obroren.web.secsan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obroren.web.Gui;
import com.obroren.web.SwitchTest;
import com.obroren.util.Base64;
import com.obroren.web.net.Request;
import com.obroren.web.net.Response;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Hashtable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the login rests on: challenges, the secured encoding, login error codes, password checks. */
public class SecureSANContextTest extends SwitchTest implements SecureSANConstants {
    /**
     * Bound to the switch URL once in bindManager and shared by every test.
     */
    private static SecureSANManager smgr;

    @BeforeClass
    public static void bindManager() throws Exception {
        // A peer that cannot be made leaves the manager unbound, so the right one binds next.
        try {
            SecureSANManager.bindPeerName("127.0.0.1:" + sw.getURL().getPort());
            fail("no URL scheme");
        } catch (IllegalArgumentException e) {
        }
        SecureSANManager.bindPeerName(sw.getURL().toString());
        smgr = SecureSANManager.getInstance();
    }

    /**
     * Fetches switchExplorer.html with the manager's authorization header built from token; a null
     * token sends no header, so the switch sees an anonymous request.
     */
    private static Response page(String token) throws Exception {
        Hashtable params = new Hashtable();
        if (token != null)
            params.put(smgr.getAuthorizationHeader(), smgr.getAuthorizationData(token));
        return new Request("switchExplorer.html", params).sendWithRetry(sw.getURL());
    }

    @Test
    public void challengeTakesItsErrorCodeAndDropsTheAuthentication() throws Exception {
        // A live token gives no challenge. No token gives one with ERR_NOT_AUTHEN, and an ended
        // session gives one with ERR_INVALID_SESSION. Each challenge drops the authentication, so
        // initAuthen runs again before the third fetch.
        String token = sw.openSession("admin");
        smgr.initAuthen(token);
        assertFalse(smgr.isChallengeResponse(page(token)));
        assertTrue(smgr.isAuthenticated());

        assertTrue(smgr.isChallengeResponse(page(null)));
        assertEquals(ERR_NOT_AUTHEN, smgr.getErrorCode());
        assertFalse(smgr.isAuthenticated());

        smgr.initAuthen(token);
        sw.endSession(token);
        assertTrue(smgr.isChallengeResponse(page(token)));
        assertEquals(ERR_INVALID_SESSION, smgr.getErrorCode());
        assertFalse(smgr.isAuthenticated());
    }

    @Test
    public void securedCredentialIsEncryptedAndTheSwitchReadsItBack() throws Exception {
        // With secured at 1, encodeCredential must not give the plain Base64 of user:password. The
        // flag is reset in finally so later tests log in plainly.
        sw.set("secured", "1");
        try {
            smgr.verifyAuthen(new String[] { "admin", "bad" });
            assertEquals(ERR_INVALID_PWD, smgr.getErrorCode());
            String plain = Base64.encode("admin:password".getBytes("UTF-8"));
            assertNotEquals(plain, smgr.encodeCredential(new String[] { "admin", "password" }));
            try {
                // The right password passes the password check, yet the login ends in
                // NoLicenseException, whose source is the Response that reported the lost web
                // license. The error code stays ERR_NONE and the manager stays unauthenticated.
                smgr.verifyAuthen(new String[] { "admin", "password" });
                fail("the stand-in has no web license");
            } catch (NoLicenseException e) {
                assertTrue(((Response) e.getSource()).isWebLicenseLost());
            }
            assertEquals(ERR_NONE, smgr.getErrorCode());
            assertFalse(smgr.isAuthenticated());
        } finally {
            sw.set("secured", "0");
        }
    }

    @Test
    public void unknownUserAndUnreachableSwitch() throws Exception {
        smgr.verifyAuthen(new String[] { "nobody", "password" });
        assertEquals(ERR_INVALID_USER, smgr.getErrorCode());
        // The error code is used directly as an index into ERR_MSGS, so it must lie within that
        // array.
        assertEquals("Invalid user", ERR_MSGS[smgr.getErrorCode()]);

        int deadPort;
        // Port 0 takes a free port and the socket closes at once, leaving a port nothing listens
        // on.
        try (ServerSocket free = new ServerSocket(0)) {
            deadPort = free.getLocalPort();
        }
        // A short retry interval keeps the failing send quick. Its SSWCommException carries a
        // Response with FATAL_COMM_ERROR.
        Request.setDefaultRetryInterval(10);
        try {
            SecureSANContext.getInstance(new URL("http://127.0.0.1:" + deadPort + "/")).verifyAuthen(
                    new String[] { "admin", "password" });
            fail("nothing answers");
        } catch (SSWCommException e) {
            assertEquals(Response.FATAL_COMM_ERROR, e.getResponse().getStatus());
        }
    }

    @Test
    public void changePasswordChecks() {
        LoginDialog dialog = new LoginDialog(null, true);
        // An empty result means every check passed. Blank current, new and confirmation fields
        // trip all five messages, the last one without a trailing newline.
        assertEquals("", dialog.validatePassword("old1", "old1", "new1", "new1").toString());
        assertEquals("Please enter current password.\nPlease enter new password.\n"
                + "Please enter confirmation password.\n"
                + "Please make sure that New Password is at least one character different from the Current Password.\n"
                + "Current Password is incorrect.", dialog.validatePassword("old1", "", "", "").toString());
        assertEquals("Please make sure that New Password is at least one character different from the Current Password.\n",
                dialog.validatePassword("old1", "old1", "old1", "old1").toString());
        assertEquals("Please make sure that Password and Confirm Password are same.\n",
                dialog.validatePassword("old1", "old1", "new1", "new2").toString());
        dialog.dispose();
    }

    @Test
    public void dialogsAnswerOnlyOnceTheirChecksPass() throws Exception {
        // showDialog blocks until the dialog closes, so it runs on another thread while the test
        // drives the window. Enter in the password field with no user name shows a message and
        // leaves the answer pending.
        LoginDialog login = new LoginDialog(null, "switch1");
        CompletableFuture<Boolean> answer = CompletableFuture.supplyAsync(login::showDialog);
        Gui.window(LoginDialog.class);
        Gui.fill(login, "", "password");
        JPasswordField password = Gui.onEdt(() -> Gui.first(JPasswordField.class, login));
        SwingUtilities.invokeLater(password::postActionEvent);
        assertEquals("Please enter valid User Name", Gui.answerOptionPane("OK"));
        assertFalse(answer.isDone());
        Gui.fill(login, "admin", "password");
        Gui.click(login, "OK");
        assertTrue(answer.get(20, TimeUnit.SECONDS));

        // The change-password dialog has a third field. A mismatched confirmation is refused with
        // a message, and only matching new passwords let showDialog return true.
        LoginDialog change = new LoginDialog(null, true, "switch1");
        change.setOldPassword("old1");
        answer = CompletableFuture.supplyAsync(change::showDialog);
        Gui.fill(Gui.window(LoginDialog.class), "old1", "new1", "new2");
        Gui.click(change, "Change Password and Login");
        assertEquals("Please make sure that Password and Confirm Password are same.\n", Gui.answerOptionPane("OK"));
        Gui.fill(change, "old1", "new1", "new1");
        Gui.click(change, "Change Password and Login");
        assertTrue(answer.get(20, TimeUnit.SECONDS));
        Gui.disposeAll();
    }
}
