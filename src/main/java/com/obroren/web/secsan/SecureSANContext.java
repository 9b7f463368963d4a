package com.obroren.web.secsan;

import com.obroren.util.Base64;
import com.obroren.web.net.Request;
import com.obroren.web.net.Response;

import java.io.IOException;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * The authentication state of one switch, which SecureSANManager delegates to.
 * <p>
 * What it sends to the switch, all through authenticate.html, whose replies hold one AUTHENTICATE
 * block:
 * <ul>
 * <li>updateContext: a plain GET; it reads realm, resource, isFabricSecured, isPrimaryFCS and, on a
 * secured switch, publicKey (Base64 of an X.509 RSA key) and a single-use random.</li>
 * <li>verifyAuthen: a GET with the header "Authorization: Basic &lt;credential&gt;", where the
 * credential is Base64 of "user:password", or on a secured switch Base64 of the RSA/ECB/PKCS1Padding
 * encryption of "user:password:random" under the switch's key. It reads errorCode and, for 0,
 * authToken, user, userRole and the rest of the block for getAuthenInfo.</li>
 * <li>logout: a GET of authenticate.html?action=logout with the session's token.</li>
 * </ul>
 * Every other request carries the token as "Authorization: Token &lt;token&gt;"; a reply with a
 * WWW-Authenticate header is a challenge for new credentials.
 */
public class SecureSANContext implements SecureSANConstants {
	private static final String AUTHEN_PAGE = "authenticate.html";
	private static final String LOGOUT_PAGE = "authenticate.html?action=logout";
	private static final String AUTHEN_BLOCK = "AUTHENTICATE";
	private static final String AUTHORIZATION_HEADER = "Authorization";
	private static final String CHALLENGE_HEADER = "WWW-Authenticate";

	private static final Map contexts = new HashMap();

	private URL peerURL;
	private String realm;
	private String resource;
	private boolean securityEnabled = false;
	private boolean primaryFCS = false;
	private String publicKey;
	private String random;

	private volatile String authenToken;
	private volatile String authenUser;
	private volatile String authenRole;
	private volatile boolean authorized = false;
	private volatile int errorCode = ERR_NONE;
	private Map authenInfo = Collections.synchronizedMap(new HashMap());
	/**
	 * Kept for the callers of SecureSANManager; requests here always go over the peer URL.
	 */
	private int communicationType = 0;

	/**
	 * One context per switch URL.
	 */
	public static SecureSANContext getInstance(URL peerURL) {
		synchronized (contexts) {
			SecureSANContext context = (SecureSANContext)contexts.get(peerURL.toString());
			if (context == null) {
				context = new SecureSANContext(peerURL);
				contexts.put(peerURL.toString(), context);
			}
			return context;
		}
	}

	private SecureSANContext(URL peerURL) {
		this.peerURL = peerURL;
	}

	/**
	 * Reads the switch's security information, and a fresh random when it is secured.
	 */
	public void updateContext() throws SecureSANException {
		Map block = getBlock(send(AUTHEN_PAGE, null));
		realm = (String)block.get("realm");
		resource = (String)block.get("resource");
		securityEnabled = "1".equals(block.get("isFabricSecured"));
		primaryFCS = "1".equals(block.get("isPrimaryFCS"));
		publicKey = (String)block.get("publicKey");
		random = (String)block.get("random");
	}

	/**
	 * Logs in with {user, password}. A refused login only sets the error code. An accepted login
	 * whose reply says the web license is lost keeps nothing and throws NoLicenseException.
	 */
	public void verifyAuthen(String[] credential) throws IOException, SecureSANException {
		updateContext();
		Response response = send(AUTHEN_PAGE, "Basic " + encodeCredential(credential));
		Map block = getBlock(response);
		invalidAuthen();
		try {
			errorCode = Integer.parseInt(((String)block.get("errorCode")).trim());
		} catch (Exception e) {
			errorCode = ERR_INVALID_FORMAT;
		}
		if (errorCode != ERR_NONE)
			return;
		if (response.isWebLicenseLost()) {
			String reason = response.getWebLicMissingReasonText();
			throw new NoLicenseException(reason == null ? "Web license is not present." : reason, response);
		}
		authenInfo.putAll(block);
		authenUser = (String)block.get("user");
		authenRole = (String)block.get("userRole");
		authenToken = (String)block.get("authToken");
		authorized = authenToken != null;
	}

	public String encodeCredential(String[] credential) throws IOException, SecureSANException {
		return encodeCredential(credential, random);
	}

	/**
	 * Base64 of "user:password"; on a secured switch, Base64 of "user:password:random" encrypted
	 * with the switch's public key.
	 */
	public String encodeCredential(String[] credential, String random) throws IOException, SecureSANException {
		String plain = credential[0] + ":" + credential[1];
		if (!securityEnabled)
			return Base64.encode(plain.getBytes("UTF-8"));
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey)));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.encode(cipher.doFinal((plain + ":" + random).getBytes("UTF-8")));
		} catch (Exception e) {
			throw new SecureSANException(ERR_MSGS[ERR_INVALID_ENCRYPT] + ": " + e.getMessage());
		}
	}

	/**
	 * A reply with a WWW-Authenticate header is a challenge: its ErrorCode header becomes the
	 * error code and the authentication is dropped.
	 */
	public boolean isChallengeResponse(int status, Hashtable params) {
		if (params == null || params.get(CHALLENGE_HEADER) == null)
			return false;
		try {
			errorCode = Integer.parseInt(((String)params.get(ERRORCODE)).trim());
		} catch (Exception e) {
			errorCode = ERR_NOT_AUTHEN;
		}
		invalidAuthen();
		return true;
	}

	public void initAuthen(String token) {
		authenToken = token;
		authorized = true;
		errorCode = ERR_NONE;
	}

	public void invalidAuthen() {
		authenToken = null;
		authenUser = null;
		authenRole = null;
		authorized = false;
		authenInfo.clear();
	}

	/**
	 * Ends the session on the switch, then drops the authentication whatever the switch answered.
	 */
	public void logout() throws SecureSANException {
		String token = authenToken;
		try {
			if (token != null)
				send(LOGOUT_PAGE, getAuthorizationData(token));
		} finally {
			invalidAuthen();
		}
	}

	private Response send(String file, String authorization) throws SSWCommException {
		Hashtable params = new Hashtable();
		if (authorization != null)
			params.put(AUTHORIZATION_HEADER, authorization);
		Response response = new Request(file, params).sendWithRetry(peerURL);
		if (response.getStatus() < 0) {
			String msg = response.getException() == null ? "" : response.getException().getMessage();
			throw new SSWCommException("No answer from the switch: " + msg, response);
		}
		return response;
	}

	private static Map getBlock(Response response) {
		Map block = (Map)WLHtmlParser.parseOrdered(response.getData()).get(AUTHEN_BLOCK);
		return block == null ? new HashMap() : block;
	}

	public String getAuthorizationHeader() {
		return AUTHORIZATION_HEADER;
	}

	public String getAuthorizationData(String token) {
		return "Token " + token;
	}

	public boolean isAuthenticated() {
		return authenToken != null;
	}

	public boolean isAuthorized() {
		return authorized;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getAuthenInfo(String authenInfoKey) {
		return (String)authenInfo.get(authenInfoKey);
	}

	public String getAuthenToken() {
		return authenToken;
	}

	public String getAuthenUser() {
		return authenUser;
	}

	public String getAuthenRole() {
		return authenRole;
	}

	public boolean isSecurityEnabled() {
		return securityEnabled;
	}

	public boolean isPrimaryFCS() {
		return primaryFCS;
	}

	public String getRealm() {
		return realm;
	}

	public String getResource() {
		return resource;
	}

	public int getCommunicationType() {
		return communicationType;
	}

	public void setCommunicationType(int type) {
		communicationType = type;
	}
}
