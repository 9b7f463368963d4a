/*
 * Exercises the session layer after a successful login: each test starts from a token the switch
 * opens directly and hands to the shared manager. The tests cover LoginApplet's AD switch and
 * chooser, and the session info and listener events that follow changes to the switch's data. They
 * also cover AD and VF moves, renewal and logout, SessionHandler's rejections, authenticate called
 * from code, SecureRequest on timeouts and lost sessions, and SecSANConnection's request forms.
 * login resets the switch data the tests rely on, and logout removes listeners and windows, so no
 * test sees another's events.
 */
package com.obroren.web.secsan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obroren.stubs.AppletHost;
import com.obroren.web.Gui;
import com.obroren.web.SwitchTest;
import com.obroren.web.common.GlassPane;
import com.obroren.web.common.InterruptionException;
import com.obroren.web.net.Response;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Behind the login's license check: the manager is authenticated with a token the
 * switch stand-in opens through its Java side.
 */
public class SessionTest extends SwitchTest {
    private static SecureSANManager smgr;
    /**
     * The admin session opened before each test; some tests end it or open a new one in its place.
     */
    private String token;

    @BeforeClass
    public static void bindManager() throws Exception {
        SecureSANManager.bindPeerName(sw.getURL().toString());
        smgr = SecureSANManager.getInstance();
    }

    @Before
    public void login() {
        // Puts the session in AD0 with VF off and VFs 1 and 128 configured; tests that change
        // these rely on this reset before the next test.
        sw.set("vfEnabled", "0");
        sw.set("vfList", "1,128");
        sw.set("user.admin.homeAD", "AD0");
        sw.set("user.admin.adList", "ALL");
        token = sw.openSession("admin");
        smgr.initAuthen(token);
    }

    @After
    public void logout() {
        // Listeners go first, so a recorder added by this test hears nothing that logout fires.
        smgr.removeAllSessionEventListeners();
        smgr.logout();
        Gui.disposeAll();
    }

    /** Records the session events a listener gets, by method name. */
    static class Recorder implements SessionEventListener {
        /**
         * Bounded at 50: add throws IllegalStateException if more events arrive before a drain.
         */
        final BlockingQueue<String> events = new ArrayBlockingQueue<>(50);

        public void sessionInvalid(SessionEvent e) {
            events.add("sessionInvalid");
        }

        public void adChanged(SessionEvent e) {
            events.add("adChanged " + e.getSessionInfo().get("currentAD"));
        }

        public void userADListChanged(SessionEvent e) {
            events.add("userADListChanged");
        }

        public void vfChanged(SessionEvent e) {
            events.add("vfChanged " + e.getSessionInfo().get("sessionLFId"));
        }

        public void vfEnabledChanged(SessionEvent e) {
            events.add("vfEnabledChanged");
        }

        public void userVFListChanged(SessionEvent e) {
            events.add("userVFListChanged");
        }

        /** The events fired so far, in any order, once the event threads have run. */
        Set<String> drain() throws InterruptedException {
            // Waits up to two seconds for a first event, then keeps taking events until 300 ms
            // pass with none. Identical events collapse into one entry of the set.
            Set<String> got = new HashSet<>();
            String e = events.poll(2, TimeUnit.SECONDS);
            while (e != null) {
                got.add(e);
                e = events.poll(300, TimeUnit.MILLISECONDS);
            }
            return got;
        }
    }

    private static Set<String> set(String... s) {
        return new HashSet<>(Arrays.asList(s));
    }

    private static LoginApplet appletOnSwitch() throws Exception {
        // The host only supplies the switch URL as code and document base and an empty parameter
        // map; run is not called, so init and start never run.
        LoginApplet applet = new LoginApplet();
        new AppletHost(applet, sw.getURL(), new HashMap<String, String>());
        return applet;
    }

    @Test
    public void switchADNamePostsTheApplyAndTheSwitchMovesTheSession() throws Exception {
        LoginApplet applet = appletOnSwitch();
        // The switch refuses an unknown AD, so the session keeps AD1.
        applet.switchADName("AD1");
        assertEquals("AD1", sw.getSession(token).adName);
        applet.switchADName("NOSUCH");
        assertEquals("AD1", sw.getSession(token).adName);
    }

    /**
     * selectAD blocks on its option pane, so it runs on a pool thread; checked exceptions are
     * wrapped because a Supplier cannot throw them.
     */
    private static CompletableFuture<String> selectAD(LoginApplet applet) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return applet.selectAD();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void selectADOffersTheUsersDomains() throws Exception {
        LoginApplet applet = appletOnSwitch();
        CompletableFuture<String> choice = selectAD(applet);
        // With adList ALL the chooser lists every AD the switch defines, in order, and the
        // selected item becomes the result.
        JOptionPane pane = Gui.await("AD choice", () -> Gui.first(JOptionPane.class, null));
        JComboBox<?> box = Gui.onEdt(() -> Gui.first(JComboBox.class, pane));
        assertEquals(Arrays.asList("AD0", "AD1", "AD2"), Gui.onEdt(() -> Arrays.asList(
                box.getItemAt(0), box.getItemAt(1), box.getItemAt(2))));
        Gui.onEdt(() -> {
            box.setSelectedItem("AD2");
            return null;
        });
        Gui.click(pane, "OK");
        assertEquals("AD2", choice.get(20, TimeUnit.SECONDS));

        // A narrowed list offers only the user's two ADs, and Cancel gives an empty string, not
        // null.
        sw.set("user.admin.adList", "AD1,AD2");
        choice = selectAD(applet);
        JOptionPane second = Gui.await("AD choice", () -> Gui.first(JOptionPane.class, null));
        assertEquals(2, (int) Gui.onEdt(() -> Gui.first(JComboBox.class, second).getItemCount()));
        Gui.click(second, "Cancel");
        assertEquals("", choice.get(20, TimeUnit.SECONDS));

        // A switch with no admin domain defined offers none.
        sw.set("user.admin.adList", "ALL");
        String ads = sw.get("ads");
        // ads is saved and restored here because login does not reset it. With none defined, both
        // the single item and the result read No AD Available.
        sw.set("ads", "");
        try {
            choice = selectAD(applet);
            JOptionPane none = Gui.await("AD choice", () -> Gui.first(JOptionPane.class, null));
            assertEquals("No AD Available", Gui.onEdt(() -> Gui.first(JComboBox.class, none).getItemAt(0)));
            Gui.click(none, "OK");
            assertEquals("No AD Available", choice.get(20, TimeUnit.SECONDS));
        } finally {
            sw.set("ads", ads);
        }
    }

    @Test
    public void sessionInfoAndADContextWithListeners() throws Exception {
        Recorder rec = new Recorder();
        smgr.addSessionEventListener(rec);
        // currentADId arrives as an Integer and adList as a String array. For a user with ALL, the
        // effective list is every defined AD plus Physical Fabric.
        Map info = smgr.getSessionInfo();
        assertEquals(Boolean.TRUE, info.get("valid"));
        assertEquals(Integer.valueOf(0), info.get("currentADId"));
        assertArrayEquals(new String[] { "ALL" }, (String[]) info.get("adList"));
        assertEquals(set("AD0", "AD1", "AD2", "Physical Fabric"),
                set((String[]) info.get("userEffectiveADList")));
        assertEquals(sw.getURL().toString(), info.get("PeerUrl").toString());
        assertTrue(rec.drain().isEmpty());

        // An AD can be picked by name with id -1, or by id with a null name; each move fires one
        // adChanged naming the new AD.
        assertEquals(Integer.valueOf(1), smgr.changeADContext("AD1", -1).get("adId"));
        assertEquals("AD2", smgr.changeADContext(null, 2).get("adName"));
        assertEquals("AD2", smgr.getADName());
        assertEquals(set("adChanged AD1", "adChanged AD2"), rec.drain());
        // The switch's refusal becomes a SecureSANException whose message starts with the error
        // code followed by the message text, split into lines.
        try {
            smgr.changeADContext("NOSUCH", -1);
            fail("the switch refuses an unknown AD");
        } catch (SecureSANException e) {
            assertTrue(e.getMessage().startsWith("-1Invalid session context\n"));
        }

        // Moving the session behind the manager's back and narrowing the user's AD list are both
        // noticed at the next query, each as its own event.
        sw.getSession(token).adName = "AD0";
        sw.getSession(token).adId = 0;
        sw.set("user.admin.adList", "AD0,AD1");
        smgr.getSessionInfo();
        assertEquals(set("adChanged AD0", "userADListChanged"), rec.drain());

        // A blank home AD makes the query fail and reports the session as invalid to listeners.
        sw.set("user.admin.homeAD", "");
        try {
            smgr.getSessionInfo();
            fail("no home AD");
        } catch (SecureSANException e) {
            assertTrue(e.getMessage().startsWith("User has no home AD: "));
        }
        assertEquals(set("sessionInvalid"), rec.drain());
    }

    @Test
    public void vfContextWithListeners() throws Exception {
        smgr.getSessionInfo();
        sw.set("vfEnabled", "1");
        Recorder rec = new Recorder();
        smgr.addSessionEventListener(rec);
        Map info = smgr.getSessionInfo();
        assertEquals(Integer.valueOf(128), info.get("sessionLFId"));
        assertTrue(smgr.isVFEnabled());
        assertTrue(rec.drain().isEmpty());

        // Moving to VF 1 fires vfChanged 1. A VF the user cannot use throws and leaves the
        // switch's session in VF 1.
        assertEquals(Integer.valueOf(1), smgr.changeVFContext(1).get("sessionLFId"));
        assertEquals(1, smgr.getVFId());
        assertEquals(set("vfChanged 1"), rec.drain());
        try {
            smgr.changeVFContext(5);
            fail("the user has no VF 5");
        } catch (SecureSANException e) {
            assertEquals(1, sw.getSession(token).vfId);
        }

        // Adding VF 5 to the configured list fires userVFListChanged once; a repeat query with
        // nothing changed fires nothing.
        sw.set("vfList", "1,128,5");
        smgr.getSessionInfo();
        assertEquals(set("userVFListChanged"), rec.drain());
        smgr.getSessionInfo();
        assertTrue(rec.drain().isEmpty());

        // Turning VF off fires three events at once, with the VF id reported as null.
        sw.set("vfEnabled", "0");
        smgr.getSessionInfo();
        assertEquals(set("vfChanged null", "vfEnabledChanged", "userVFListChanged"), rec.drain());
        smgr.getSessionInfo();
        assertTrue(rec.drain().isEmpty());
    }

    @Test
    public void renewSessionAndLogout() throws Exception {
        // A 403 surfaces as SSWCommException with FATAL_SECURITY_ERROR and leaves the manager
        // authenticated. Only an ended session makes renewSession return false and drop the
        // authentication.
        assertTrue(smgr.renewSession());
        sw.set("interfaceDisabled", "1");
        try {
            smgr.renewSession();
            fail("the switch refuses every page");
        } catch (SSWCommException e) {
            assertEquals(Response.FATAL_SECURITY_ERROR, e.getResponse().getStatus());
        } finally {
            sw.set("interfaceDisabled", "0");
        }
        assertTrue(smgr.isAuthenticated());
        assertTrue(smgr.renewSession());
        sw.endSession(token);
        assertFalse(smgr.renewSession());
        assertFalse(smgr.isAuthenticated());

        // logout ends the session on the switch too, so the token no longer finds one there.
        token = sw.openSession("admin");
        smgr.initAuthen(token);
        smgr.logout();
        assertNull(sw.getSession(token));
        assertFalse(smgr.isAuthenticated());
    }

    @Test
    public void getSessionParamsRejections() throws Exception {
        SessionHandler handler = new SessionHandler(smgr);
        Map<String, String> bad = new HashMap<>();
        bad.put("user.admin.homeAD", "");
        bad.put("user.admin.adList", "AD9");
        bad.put("vfList", "");
        String[][] cases = { { "user.admin.homeAD", "User has no home AD: " },
                { "user.admin.adList", "Empty User effective AD list: " }, { "vfList", "Empty configured VF list: " } };
        // Each case breaks one value and turns vfEnabled on only for the VF list case, so that
        // check is reached. It expects the matching message prefix and restores the value in
        // finally.
        for (String[] c : cases) {
            String before = sw.get(c[0]);
            sw.set(c[0], bad.get(c[0]));
            sw.set("vfEnabled", c[0].equals("vfList") ? "1" : "0");
            try {
                handler.getSessionParams();
                fail(c[1]);
            } catch (SecureSANException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(c[1]));
            } finally {
                sw.set(c[0], before);
            }
        }
        Recorder rec = new Recorder();
        smgr.addSessionEventListener(rec);
        sw.endSession(token);
        try {
            smgr.getSessionInfo();
            fail("ended session");
        } catch (SecureSANException e) {
            assertTrue(e.getMessage().startsWith("Invalid Session: "));
        }
        assertEquals(set("sessionInvalid"), rec.drain());
    }

    @Test
    public void userEffectiveADSet() {
        // ALL gives every defined AD plus Physical Fabric, while a named list keeps only the
        // defined names. Here AD5 is dropped, so a list of undefined ADs gives an empty set.
        assertEquals(set("AD0", "AD1", "Physical Fabric"), SessionHandler.getUserEffectiveADSet("ALL", "AD0,AD1"));
        assertEquals(set("AD1"), SessionHandler.getUserEffectiveADSet("AD1,AD5", "AD0,AD1"));
        assertEquals(Collections.emptySet(), SessionHandler.getUserEffectiveADSet("AD5", "AD0,AD1"));
    }

    @Test
    public void authenticateFromCodeEndsAtTheLicenseCheck() throws Exception {
        // authenticate takes host:port without a scheme, which bindPeerName rejects. The right
        // password reaches NoLicenseException and leaves the manager unauthenticated.
        String addr = "127.0.0.1:" + sw.getURL().getPort();
        try {
            SecureSANManager.authenticate(addr, "admin", "wrong");
            fail("wrong password");
        } catch (SecureSANException e) {
            assertEquals("Authentication failed.", e.getMessage());
        }
        try {
            SecureSANManager.authenticate(addr, "admin", "password", "AD1");
            fail("the stand-in has no web license");
        } catch (NoLicenseException e) {
            assertFalse(smgr.isAuthenticated());
        }
    }

    @Test
    public void secureRequestRenewsAndHandlesALostSession() throws Exception {
        JFrame frame = new JFrame();
        frame.setVisible(true);
        Response page = new SecureRequest("page.html", null, frame).sendWithRetry(sw.getURL());
        assertEquals(200, page.getStatus());
        assertTrue(page.getData().contains("page.html for admin"));
        BlockingQueue<Response> received = new ArrayBlockingQueue<>(1);
        // The callback form delivers the Response to the queue instead of returning it.
        new SecureRequest("page.html", null, frame).sendWithRetry(sw.getURL(), received::add);
        assertEquals(page.getData(), received.poll(20, TimeUnit.SECONDS).getData());
        // Connections to a socket the test never accepts from open but get no answer, so both
        // overloads with a 300 ms timeout deliver HTTP_TIMEOUT_ERROR.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            URL url = new URL("http://127.0.0.1:" + silent.getLocalPort() + "/");
            new SecureRequest("page.html", null, frame).sendWithRetry(url, received::add, 300);
            assertEquals(Response.HTTP_TIMEOUT_ERROR, received.poll(20, TimeUnit.SECONDS).getStatus());
            new SecureRequest("page.html", null, frame).sendWithRetry(url, received::add, 0, 1, 300);
            assertEquals(Response.HTTP_TIMEOUT_ERROR, received.poll(20, TimeUnit.SECONDS).getStatus());
        }

        // With the session ended, a request given a frame throws InterruptionException and leaves
        // that frame's glass pane showing.
        sw.endSession(token);
        try {
            new SecureRequest("page.html", null, frame).sendWithRetry(sw.getURL());
            fail("the session is gone");
        } catch (InterruptionException e) {
            GlassPane glass = AwtUtil.getGlassPane(frame);
            assertTrue(glass.isVisible());
        }

        // The manager is re-armed with the dead token before each case; given a Runnable, the lost
        // session runs it before throwing.
        smgr.initAuthen(token);
        boolean[] ran = { false };
        Runnable callback = () -> ran[0] = true;
        try {
            new SecureRequest("page.html", null, callback).sendWithRetry(sw.getURL());
            fail("the session is gone");
        } catch (InterruptionException e) {
            assertTrue(ran[0]);
        }

        smgr.initAuthen(token);
        // Given a SecureSANLogin, the lost session opens the login dialog; Cancel makes the send
        // return FATAL_SECURITY_ERROR instead of throwing.
        SecureSANLogin relogin = new SecureSANLogin(frame);
        CompletableFuture<Response> afterLogin = CompletableFuture.supplyAsync(
                () -> new SecureRequest("page.html", null, relogin).sendWithRetry(sw.getURL()));
        Gui.click(Gui.window(LoginDialog.class), "Cancel");
        assertEquals(Response.FATAL_SECURITY_ERROR, afterLogin.get(20, TimeUnit.SECONDS).getStatus());

        // A login that goes through (behind the license check: a session the switch opens) and the
        // request is sent again with its token.
        smgr.initAuthen(token);
        SecureSANLogin loggedIn = new SecureSANLogin(frame) {
            public boolean login() {
                smgr.initAuthen(sw.openSession("admin"));
                return true;
            }
        };
        afterLogin = CompletableFuture.supplyAsync(
                () -> new SecureRequest("page.html", null, loggedIn).sendWithRetry(sw.getURL()));
        assertTrue(afterLogin.get(20, TimeUnit.SECONDS).getData().contains("page.html for admin"));
    }

    @Test
    public void connectionCarriesTheADHeadersAndTurnsErrorBlocksIntoOneException() throws Exception {
        smgr.getSessionInfo();
        SecSANConnection c = new SecSANConnection(smgr);
        // doGet returns one map per block, doOrderedGet maps keyed by block name, and doRawGet the
        // body text. Here the body names AD0, the AD the switch got in the request's AD Name
        // header.
        List blocks = c.doGet(true, "session.html?action=query");
        assertEquals("true", ((Map) blocks.get(0)).get("valid"));
        assertTrue(c.doOrderedGet(true, "session.html?action=query").containsKey("SESSION"));
        assertTrue(c.doRawGet(true, "page.html").contains("page.html for admin (AD Name: AD0)"));
        // doSet posts the block as the Session form field and returns the reply's SESSION block. A
        // refusal becomes one SecureSANException: the code, then the message split at its
        // semicolon, ending with a blank line.
        Map applied = c.doSet(true, "session.html", null, "Session",
                "--BEGIN SESSION\naction=apply\nadName=AD2\n--END SESSION\n", "SESSION");
        assertEquals("0", applied.get("rc"));
        try {
            c.doSet(true, "session.html", null, "Session", "--BEGIN SESSION\naction=apply\nadName=AD9\n--END SESSION\n");
            fail("unknown AD");
        } catch (SecureSANException e) {
            assertEquals("-1Invalid session context\nThe user cannot use it\n\n", e.getMessage());
        }
    }
}
