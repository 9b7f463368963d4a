/*
 * STAND-IN: the storage-network switch. The device and its firmware are not here; this is a plain
 * HTTP server on a loopback port that answers the pages the client asks for (see
 * shared/switch-protocol.md) from a data file (stubs/switch.properties, or another named at start)
 * and from the requests it gets: logins against its users, tokens, sessions, lock-out, expired
 * passwords, AD/VF moves, FICON busy and reset, 403 when disabled. It has no web license and says
 * so on every answer; nothing makes it answer otherwise.
 *
 * Start: java -cp target/classes:target/test-classes com.obroren.stubs.SwitchStandIn
 *            [port (8080)] [data file (stubs/switch.properties)] [-session USER]
 * -session USER opens a session for USER through openSession (not through HTTP) and prints its
 * token, for tries that begin behind the login's license check.
 */
package com.obroren.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

/**
 * Serves a switch's web pages over HTTP on a loopback port. A daemon thread accepts connections
 * and starts one thread for each; serve parses the request line, headers and body, and answer
 * picks the reply by page name after checking interfaceDisabled and ficonBusy. Those threads share
 * all state: the Properties data, which set changes in place, live and ended sessions keyed by
 * token, the one-use randoms sent with each secured challenge, and per-user failed-login counts.
 * Tests call openSession, endSession, set and getSession directly, without HTTP. Every reply
 * carries Weblicense: Lost headers, and the license pages report no web license.
 */
public class SwitchStandIn {

    /** A login session the switch keeps. */
    public static class Session {
        public final String user;
        public final int sessionId;
        public volatile String adName;
        public volatile int adId;
        public volatile int vfId;

        Session(String user, int sessionId, String adName, int adId, int vfId) {
            this.user = user;
            this.sessionId = sessionId;
            this.adName = adName;
            this.adId = adId;
            this.vfId = vfId;
        }
    }

    private final Properties data = new Properties();
    private final ServerSocket server;
    private final KeyPair keyPair;
    private final SecureRandom rnd = new SecureRandom();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Session> ended = new ConcurrentHashMap<>();
    private final Set<String> randoms = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private int nextSessionId = 1;

    public SwitchStandIn(int port, Properties initial) throws Exception {
        data.putAll(initial);
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        keyPair = gen.generateKeyPair();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "switch stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static Properties load(String file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        return p;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 && !args[0].startsWith("-") ? Integer.parseInt(args[0]) : 8080;
        String file = args.length > 1 && !args[1].startsWith("-") ? args[1] : "stubs/switch.properties";
        SwitchStandIn sw = new SwitchStandIn(port, load(file));
        System.out.println("Switch stand-in at " + sw.getURL() + " from " + file);
        int s = Arrays.asList(args).indexOf("-session");
        if (s >= 0 && s + 1 < args.length)
            System.out.println("Session token for " + args[s + 1] + ": " + sw.openSession(args[s + 1]));
        Thread.currentThread().join();
    }

    public URL getURL() {
        try {
            return new URL("http://127.0.0.1:" + server.getLocalPort() + "/");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() throws IOException {
        server.close();
    }

    /** The data as it stands now, requests' changes included. */
    public String get(String key) {
        return data.getProperty(key, "");
    }

    /** Changes the data in memory, as the switch's own administration would. */
    public void set(String key, String value) {
        data.setProperty(key, value);
    }

    /** Opens a session for a user without a login over HTTP; returns its token. */
    public synchronized String openSession(String user) {
        String token = hex(16);
        String home = get("user." + user + ".homeAD");
        sessions.put(token, new Session(user, nextSessionId++, home, adIds().getOrDefault(home, 0),
                intOr(get("user." + user + ".homeVF"), -1)));
        return token;
    }

    public Session getSession(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** Ends a session; a query on its token still names it, with valid=false. */
    public void endSession(String token) {
        Session s = getSession(token);
        if (s != null) {
            sessions.remove(token);
            ended.put(token, s);
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                new Thread(() -> serve(s)).start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            if (c != '\r')
                line.write(c);
        return c == -1 && line.size() == 0 ? null : line.toString("ISO-8859-1");
    }

    private void serve(Socket sock) {
        try (Socket s = sock) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null)
                return;
            Map<String, String> headers = new HashMap<>();
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int i = line.indexOf(':');
                if (i > 0)
                    headers.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
            }
            byte[] body = new byte[intOr(headers.get("content-length"), 0)];
            for (int n = 0, r; n < body.length && (r = in.read(body, n, body.length - n)) > 0; n += r)
                ;
            String[] parts = requestLine.split(" ");
            String target = parts[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> query = form(q < 0 ? "" : target.substring(q + 1));
            Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
            String[] reply = answer(parts[0], path.substring(path.lastIndexOf('/') + 1), query, headers, form);
            write(s.getOutputStream(), reply);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Returns {status line, extra header lines, body}. */
    private String[] answer(String method, String page, Map<String, String> query, Map<String, String> headers,
            Map<String, String> form) throws Exception {
        if ("1".equals(get("interfaceDisabled")))
            return reply("403 Forbidden", "", "Interface disabled\n");
        String busy = get("ficonBusy");
        if ("POST".equals(method) && busy.length() > 0 && !page.equals("ficonCup.html"))
            return ok("ErrorCode=-2\nErrorMessage=" + busy + "\n");
        String auth = headers.containsKey("authorization") ? headers.get("authorization") : query.get("Authorization");
        switch (page) {
        case "authenticate.html":
            return ok(authenticate(auth, query.get("action")));
        case "session.html":
            String token = token(auth);
            Session session = getSession(token);
            return ok("POST".equals(method) ? applySession(session, form.get("Session"))
                    : querySession(session, token == null ? null : ended.get(token)));
        case "changePassword.html":
            return ok(changePassword(block(form.get("UserAdmin"))));
        case "securityBanner.html":
            String banner = get("banner");
            return ok(banner.isEmpty() ? "" : block("BANNER", "banner=" + b64(banner.getBytes(StandardCharsets.UTF_8))));
        case "NewSwitch.html":
            return ok(block("SWITCH INFORMATION", values("swFWVersion", "swType", "swMode", "maxPort", "subSwitch",
                    "worldname", "swEnclosureModel", "McDataFabricMode")));
        case "HaCp.html":
            return ok(block("CP", values("cpName", "cpStatus", "haEvent", "haEventTime")));
        case "DynamicData.html":
            return ok(block("SWITCH INFO", "swTime=" + System.currentTimeMillis() / 1000, "timeZone=" + get("timeZone")));
        case "weblicchk.html":
            return ok("<html><body>The switch has no Web license.</body></html>\n");
        case "licenseCheck.html":
            return ok("checkWebLicense=FALSE\n");
        default:
            Session live = getSession(token(auth));
            if (live == null)
                return reply("200 OK", "WWW-Authenticate: Token realm=\"" + get("realm") + "\"\r\nErrorCode: "
                        + (auth == null ? 11 : 6) + "\r\n", "");
            if (page.equals("ficonCup.html") && "POST".equals(method)) {
                if ("1".equals(block(form.get("ficonCup")).get("resetAllegiance")))
                    set("ficonBusy", "");
                return ok(block("FICON_CUP", "rc=0"));
            }
            String ad = headers.containsKey("ad name") ? " (AD Name: " + headers.get("ad name") + ")" : "";
            return ok("<html><body>" + page + " for " + live.user + ad + "</body></html>\n");
        }
    }

    private String authenticate(String auth, String action) {
        if ("logout".equals(action)) {
            endSession(token(auth));
            return block("AUTHENTICATE", "errorCode=0");
        }
        if (auth == null || !auth.startsWith("Basic ")) {
            String random = hex(8);
            randoms.add(random);
            boolean secured = "1".equals(get("secured"));
            return block("AUTHENTICATE", "realm=" + get("realm"), "resource=" + get("resource"),
                    "isFabricSecured=" + get("secured"), "isPrimaryFCS=" + get("primaryFCS"),
                    secured ? "publicKey=" + b64(keyPair.getPublic().getEncoded()) : "",
                    secured ? "random=" + random : "");
        }
        String[] cred = credential(auth.substring(6).trim());
        if (cred == null)
            return block("AUTHENTICATE", "errorCode=3");
        if (cred[2] != null && !randoms.remove(cred[2]))
            return block("AUTHENTICATE", "errorCode=9");
        String user = cred[0];
        String u = "user." + user + ".";
        if (!data.containsKey(u + "password"))
            return block("AUTHENTICATE", "errorCode=4");
        int failed = failures.getOrDefault(user, 0);
        if (failed >= intOr(get("lockoutCount"), 3))
            return block("AUTHENTICATE", "errorCode=16");
        if (!get(u + "password").equals(cred[1])) {
            failures.put(user, failed + 1);
            return block("AUTHENTICATE", "errorCode=8");
        }
        failures.remove(user);
        if ("1".equals(get(u + "expired")))
            return block("AUTHENTICATE", "errorCode=15");
        int days = intOr(get(u + "daysToExpiry"), Integer.MAX_VALUE);
        return block("AUTHENTICATE", "errorCode=0", "authToken=" + openSession(user), "user=" + user,
                "userRole=" + get(u + "role"),
                days <= intOr(get("pwdWarningDays"), 0) ? "daysToPwdExpiration=" + days : "");
    }

    /**
     * {user, password, random}: Base64 of "user:password", or when secured the switch's RSA
     * decryption of "user:password:random"; null when it does not decode.
     */
    private String[] credential(String encoded) {
        try {
            byte[] raw = Base64.getDecoder().decode(encoded);
            if (!"1".equals(get("secured"))) {
                String plain = new String(raw, StandardCharsets.UTF_8);
                int i = plain.indexOf(':');
                return new String[] { plain.substring(0, i), plain.substring(i + 1), null };
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            String plain = new String(cipher.doFinal(raw), StandardCharsets.UTF_8);
            int first = plain.indexOf(':');
            int last = plain.lastIndexOf(':');
            return new String[] { plain.substring(0, first), plain.substring(first + 1, last), plain.substring(last + 1) };
        } catch (Exception e) {
            return null;
        }
    }

    private String querySession(Session s, Session gone) {
        if (s == null)
            return gone == null ? block("SESSION", "valid=false") : block("SESSION", "valid=false",
                    "user=" + gone.user, "userRole=" + get("user." + gone.user + ".role"), "sessionId=" + gone.sessionId);
        String u = "user." + s.user + ".";
        String adList = get(u + "adList");
        boolean vf = "1".equals(get("vfEnabled"));
        return block("SESSION", "valid=true", "user=" + s.user, "userRole=" + get(u + "role"),
                "sessionId=" + s.sessionId, "currentAD=" + s.adName, "currentADId=" + s.adId,
                "homeAD=" + get(u + "homeAD"), "adList=" + adList,
                "effectiveADList=" + String.join(",", adIds().keySet()), "pfAdmin=" + adList.equals("ALL"),
                "adCapable=true", "trueADEnvironment=true", "switchIsMember=true", "adName=" + s.adName,
                "adId=" + s.adId, "rc=0",
                vf ? "vfEnabled=true\nvfSupported=" + "1".equals(get("vfSupported")) + "\nsessionLFId=" + s.vfId
                        + "\nactiveLFList=" + get("vfList") + "\nuserAccessibleLFList=" + get(u + "vfList")
                        + "\nuserAccessibleLFRoleList=" + get(u + "vfRoles") + "\nChassisAccess=" + get(u + "role")
                        + "\nHomeVF=" + get(u + "homeVF") : "");
    }

    private String applySession(Session s, String request) {
        Map<String, String> req = block(request);
        if (s != null && req.containsKey("LFId")) {
            int vf = intOr(req.get("LFId"), -1);
            if ("1".equals(get("vfEnabled")) && list(get("user." + s.user + ".vfList")).contains(String.valueOf(vf))) {
                s.vfId = vf;
                return block("SESSION", "rc=0", "sessionLFId=" + vf);
            }
        } else if (s != null) {
            Map<String, Integer> ads = adIds();
            String name = req.get("adName");
            int id = intOr(req.get("adId"), -1);
            for (Map.Entry<String, Integer> ad : ads.entrySet())
                if (ad.getValue() == id)
                    name = ad.getKey();
            String userList = get("user." + s.user + ".adList");
            if (name != null && ads.containsKey(name) && (userList.equals("ALL") || list(userList).contains(name))) {
                s.adName = name;
                s.adId = ads.get(name);
                return block("SESSION", "rc=0", "adId=" + s.adId, "adName=" + name);
            }
        }
        return block("SESSION", "rc=-1", "adId=-1", "ErrorCode=-1",
                "ErrorMessage=" + (s == null ? "Invalid session" : "Invalid session context;The user cannot use it"));
    }

    private String changePassword(Map<String, String> account) {
        String u = "user." + account.get("name") + ".";
        boolean encrypted = "1".equals(account.get("encrypted"));
        String current = password(account.get("passwd"), encrypted);
        String next = password(account.get("newPasswd"), encrypted);
        if (!data.containsKey(u + "password") || !get(u + "password").equals(current) || next == null
                || next.isEmpty())
            return block("ACCOUNT", "ErrorCode=-1", "ErrorMessage=Password change refused;Check the current password");
        set(u + "password", next);
        set(u + "expired", "0");
        set(u + "daysToExpiry", "");
        return block("ACCOUNT", "rc=0");
    }

    private String password(String encoded, boolean encrypted) {
        if (encoded == null)
            return null;
        if (!encrypted)
            return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        String[] cred = credential(encoded);
        return cred == null ? null : cred[1];
    }

    private Map<String, Integer> adIds() {
        Map<String, Integer> ads = new LinkedHashMap<>();
        for (String ad : list(get("ads")))
            if (!ad.isEmpty())
                ads.put(ad.substring(0, ad.indexOf(':')), Integer.parseInt(ad.substring(ad.indexOf(':') + 1)));
        return ads;
    }

    private String token(String auth) {
        return auth != null && auth.startsWith("Token ") ? auth.substring(6).trim() : null;
    }

    /** The key=value lines of the data; a key with no value is left out of the answer. */
    private String[] values(String... keys) {
        String[] lines = new String[keys.length];
        for (int i = 0; i < keys.length; i++)
            lines[i] = get(keys[i]).isEmpty() ? "" : keys[i] + "=" + get(keys[i]);
        return lines;
    }

    private static String block(String name, String... lines) {
        StringBuilder sb = new StringBuilder("--BEGIN ").append(name).append('\n');
        for (String line : lines)
            if (!line.isEmpty())
                sb.append(line).append('\n');
        return sb.append("--END ").append(name).append('\n').toString();
    }

    /** The key=value lines of the block the client sent, lines trimmed. */
    private static Map<String, String> block(String text) {
        Map<String, String> m = new HashMap<>();
        for (String line : (text == null ? "" : text).split("\n")) {
            int i = line.indexOf('=');
            if (i > 0 && !line.trim().startsWith("--"))
                m.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
        }
        return m;
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0)
                m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static List<String> list(String csv) {
        return Arrays.asList(csv.split(","));
    }

    private static int intOr(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private String[] ok(String body) {
        return reply("200 OK", "", body);
    }

    private String[] reply(String status, String headers, String body) {
        return new String[] { status, headers, body };
    }

    /** Header names keep their case: the client reads them from a case-sensitive table. */
    private void write(OutputStream out, String[] reply) throws IOException {
        byte[] body = reply[2].getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + reply[0] + "\r\nContent-Type: text/html\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\nWeblicense: Lost\r\nReason: WEB_LICENSE_MISSING\r\n"
                + "ReasonText: The switch has no Web license. To use Web Tools, add a Web license to the switch.\r\n"
                + reply[1] + "\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
