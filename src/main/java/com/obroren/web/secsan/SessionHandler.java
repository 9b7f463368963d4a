/*
 * Tracks the AD and VF context of a switch session by querying session.html through a
 * SecSANConnection and checking the returned attribute map. The accepted values are cached in
 * fields. The first accepted scan fills in those fields without notice; later scans compare
 * against them and fire change events. changeAD and changeVF post an apply request, check rc, then
 * query again through getSessionInfo, which runs getSessionParams, so the cached state is updated
 * and events fire before they return. Each event is turned into typed session info on the calling
 * thread and sent on a new EventThread, which gets a copy of the listener list taken under this
 * handler's lock.
 */
package com.obroren.web.secsan;

import com.obroren.web.net.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/*
 * Maintains the session state of the SecureSAN HTTP session, which is handled
 * through the session.html servlet. This class queries and changes the AD/VF
 * context of the session, keeps track of the current AD/VF state and notifies
 * registered listeners when that state changes.
 */
public class SessionHandler {

	/**
	 * Added to the effective AD set when the user's first AD entry is ALL, in the String[]
	 * overload of getUserEffectiveADSet.
	 */
	public static final String PHYSICAL_FABRIC = "Physical Fabric";
	/**
	 * That overload compares the same text, ignoring case, against the first user AD entry.
	 */
	public static final String ALL_ADS = "ALL";

	/**
	 * Used only to put the peer URL into the session info map.
	 */
	private SecureSANManager ssm;
	private SecSANConnection secSANConnection;

	/**
	 * adName is null until the first non-VF scan. adId starts at 0 after construction and is -1
	 * after resetSession, so the first-scan test relies mostly on adName being null.
	 */
	private String adName;
	/**
	 * Held as the text "true" or "false". Null means no VF scan has been accepted yet, and
	 * isVFEnabled() then returns false.
	 */
	private String isVFEnabled = null;
	/**
	 * The raw activeLFList text, compared as a whole string to detect a change in the VF list.
	 */
	private String activeVFList = null;

	private int adId;
	/**
	 * -1 means no VF session id has been recorded yet.
	 */
	private int vfId = -1;

	/**
	 * Changed only by getSessionStatus and resetSession; getSessionParams does not set it.
	 */
	private boolean isSessionValid;
	/**
	 * Set only on the first accepted VF scan.
	 */
	private boolean isVFSupported;

	/**
	 * Holds SessionEventListener objects. Changes are made under this handler's lock, the same
	 * lock EventThread holds while copying the list.
	 */
	private ArrayList eventListeners;
	/**
	 * AD names as plain strings.
	 */
	private Set userEffectiveADSet;
	/**
	 * Entries take the form "name(Role: role)", built by getVFListWithUserRoles.
	 */
	private Set userEffectiveVFSet;

	/*
	 * constructs a session handler associated with the specified manager.
	 */
	public SessionHandler(SecureSANManager ssm) {
		this.ssm = ssm;
		// The connection carries every query and apply request to session.html.
		secSANConnection = new SecSANConnection(ssm);
		eventListeners = new ArrayList();
	}

	public SessionHandler() {
		// Binds to the SecureSANManager singleton.
		this(SecureSANManager.getInstance());
	}

	/*
	 * Reinitializes managed session state.
	 */
	public void resetSession() {

		// activeVFList and the listeners are left as they are, so registered listeners still get
		// events after a reset.
		isVFEnabled = null;
		adName = null;
		vfId = -1;
		adId = -1;

		isVFSupported = false;
		isSessionValid = false;
		userEffectiveVFSet = null;
		userEffectiveADSet = null;
	}

	/*
	 * initialize the object from that of the switch session
	 */
	public void initSession() throws SecureSANException {

		// The returned map is dropped; this call is made for its effect of filling the cached
		// fields on the first scan. It throws if the session is invalid.
		getSessionParams();
	}

	public String getADName() {
		return adName;
	}

	public int getADId() {
		return adId;
	}

	public boolean isSessionValid() {
		return isSessionValid;
	}

	/*
	 * get user's effective AD set.
	 */
	public Set getUserEffectiveADSet() {
		return userEffectiveADSet;
	}

	/*
	 * get VF enabled configuration status of the host that this session is
	 * associated with
	 */
	public boolean isVFEnabled() {
		// A null or unrecognised value gives false.
		return Boolean.parseBoolean(isVFEnabled);
	}

	/*
	 * get VF Supported status of the host that this session is associated with.
	 */
	public boolean isVFSupported() {
		return isVFSupported;
	}

	public int getVFId() {
		return vfId;
	}

	/*
	 * Queries the switch for session status.
	 */
	public boolean getSessionStatus() throws SecureSANException {

		try {
			// getSessionParams throws when "valid" is false, so a value read here has already
			// passed that check.
			Map map = getSessionParams();
			String val = (String) map.get("valid");
			isSessionValid = ObrorenBoolean.toBooleanValue(val);
		} catch (SecureSANException e) {
			// Any failed query marks the session invalid before the exception is passed on.
			isSessionValid = false;
			throw e;
		}
		return isSessionValid;
	}

	/*
	 * Queries and retrieves the session state of the host that the session is
	 * associated with, updating the tracked AD/VF state and firing events on
	 * changes.
	 */
	public Map getSessionParams() throws SecureSANException {

		Map map = secSANConnection.send(true, "session.html?action=query", null,
				null, "SESSION");
		// A null or empty reply is rejected before any event is fired or any field is touched.
		if (map == null || map.size() == 0) {
			throw new SecureSANException("Missing attributes in session.html");
		}

		/*
		 * Reject session if it is, or is now, deemed invalid...
		 */
		String s = (String) map.get("valid");
		// Listeners are told about the invalid session first, then the exception is thrown. The
		// cached fields are left unchanged.
		if (!ObrorenBoolean.toBooleanValue(s)) {
			fireSessionEvent(SessionEventType.INVALID_SESSION_EVENT, map);
			throw new SecureSANException(getExceptionString("Invalid Session: ",
					map));
		}

		/*
		 * Without an AD context there is nothing more to check.
		 */
		if (!map.containsKey("currentAD")) {
			// Without currentAD the method returns before any VF checks, so a reply without that
			// key never updates the cached AD or VF state.
			return map;
		}

		/*
		 * Check all AD-specific attributes...
		 */
		String homeAD = (String) map.get("homeAD");
		// Whenever currentAD is present, this requires homeAD, currentADId, adList and
		// effectiveADList to be present as well, because they are dereferenced with no null check.
		if (homeAD.trim().length() == 0) {
			fireSessionEvent(SessionEventType.INVALID_SESSION_EVENT, map);
			throw new SecureSANException(getExceptionString(
					"User has no home AD: ", map));
		}

		String newADName = (String) map.get("currentAD");
		if (newADName.trim().length() == 0) {
			fireSessionEvent(SessionEventType.INVALID_SESSION_EVENT, map);
			throw new SecureSANException(getExceptionString(
					"Current AD is null: ", map));
		}

		String newADIdString = (String) map.get("currentADId");
		int newADId = -1;
		if (newADIdString.trim().length() == 0) {
			fireSessionEvent(SessionEventType.INVALID_SESSION_EVENT, map);
			throw new SecureSANException(getExceptionString(
					"Current AD is null: ", map));
		}
		// A non-numeric id makes parseInt throw NumberFormatException, which is not wrapped. A
		// value such as "7" passes, while "-1" parses and is rejected below.
		newADId = Integer.parseInt(newADIdString);
		if (newADId < 0) {
			fireSessionEvent(SessionEventType.INVALID_SESSION_EVENT, map);
			throw new SecureSANException(getExceptionString(
					"Current AD ID is not valid: ", map));
		}

		String adList = (String) map.get("adList");
		String effectiveADList = (String) map.get("effectiveADList");
		// Example: adList "ALL" with effectiveADList "AD1,AD2" gives {AD1, AD2, Physical Fabric};
		// adList "AD1,AD3" with the same effective list gives {AD1}.
		Set newUserEffectiveADSet = getUserEffectiveADSet(adList,
				effectiveADList);

		String vfEnab = (String) map.get("vfEnabled");
		boolean isVFEnab = false;
		// A missing or empty vfEnabled counts as false.
		if (vfEnab != null && vfEnab.length() != 0) {
			isVFEnab = ObrorenBoolean.toBooleanValue(vfEnab);
		}

		String vfSupport = (String) map.get("vfSupported");
		boolean isVFSupport = false;
		if (vfSupport != null && vfSupport.length() != 0) {
			isVFSupport = ObrorenBoolean.toBooleanValue(vfSupport);
		}
		
		String homeVF = (String) map.get("HomeVF");
		// A blank HomeVF is rejected only when the key is present and VF is enabled; a missing key
		// passes.
		if (homeVF != null && homeVF.trim().length() == 0 && isVFEnab) {
			fireSessionEvent(SessionEventType.INVALID_SESSION_EVENT, map);
			throw new SecureSANException(getExceptionString(
					"User has no home VF: ", map));
		}

		String sessionVFId = (String) map.get("sessionLFId");
		int newVFId = -1;

		// If sessionLFId is missing, newVFId stays -1. The first-VF-scan branch then runs again on
		// every later VF scan, and no VF change events fire.
		if (sessionVFId != null && sessionVFId.length() != 0) {
			newVFId = Integer.parseInt(sessionVFId);
		}

		String effectiveVFList = (String) map.get("userAccessibleLFList");
		String effectiveVFRoleList = (String) map
				.get("userAccessibleLFRoleList");
		// Example: "1,2" with "admin,user" gives {"1(Role: admin)", "2(Role: user)"}.
		Set<String> effectiveVFUserRoleSet = getVFListWithUserRoles(effectiveVFList,
				effectiveVFRoleList);

		String availableVFList = (String) map.get("activeLFList");

		// All checks run before any field is assigned, so a rejected reply leaves the cached state
		// exactly as it was.
		if (isVFEnab && (availableVFList == null || availableVFList.length() == 0)) {
			fireSessionEvent(SessionEventType.INVALID_SESSION_EVENT, map);
			throw new SecureSANException(getExceptionString(
					"Empty configured VF list: ", map));
		}

		// An empty effective AD set is allowed only when VF is enabled.
		if (newUserEffectiveADSet.size() == 0 && !isVFEnab) {
			fireSessionEvent(SessionEventType.INVALID_SESSION_EVENT, map);
			throw new SecureSANException(getExceptionString(
					"Empty User effective AD list: ", map));
		}

		if (effectiveVFUserRoleSet.size() == 0 && isVFEnab) {
			fireSessionEvent(SessionEventType.INVALID_SESSION_EVENT, map);
			throw new SecureSANException(getExceptionString(
					"Empty User assigned VF list: ", map));
		}

		/*
		 * First scan
		 */
		if ((this.adName == null || this.adId == -1) && !isVFEnab) {
			// First non-VF scan: the AD values are adopted without firing events, and the VF
			// fields are not touched.
			this.adName = newADName;
			this.adId = newADId;
			Debug.print("Initializing AD Name to " + this.adName
					+ " and ID to " + this.adId);
			this.userEffectiveADSet = newUserEffectiveADSet;
		} else if ((this.vfId == -1 || this.isVFEnabled == null) && isVFEnab) {
			vfId = newVFId;
			isVFEnabled = Boolean.toString(isVFEnab);
			isVFSupported = isVFSupport;
			userEffectiveVFSet = effectiveVFUserRoleSet;
			activeVFList = availableVFList;
		} else {
			/*
			 * either nonVF -> nonVF or VF -> VF
			 */
			String rcString = (String) map.get("rc");
			// A missing rc becomes -1, which skips both change blocks below. A non-numeric rc
			// makes parseInt throw.
			int rc = rcString == null ? -1 : Integer.parseInt(rcString);

			if (newADName != null && rc == 0 && !isVFEnab) {
				// The first branch was skipped with VF disabled, so this.adName is already set.
				// Only the name is compared: an ID change under the same name fires no event and
				// keeps the old adId.
				if (!this.adName.equals(newADName)) {
					Debug.print("AD change: old AD name = " + this.adName
							+ ", new name = " + newADName + ", old ID = "
							+ this.adId + ", new ID = " + newADId);
					this.adName = newADName;
					this.adId = newADId;
					fireSessionEvent(SessionEventType.AD_CHANGE_EVENT, map);
				}
				// Set equality means the order of entries in the lists does not matter.
				if (!newUserEffectiveADSet.equals(userEffectiveADSet)) {
					Debug.print("User Effective AD List Changed: Old AD list = "
							+ userEffectiveADSet
							+ ", new AD list = "
							+ newUserEffectiveADSet);
					userEffectiveADSet = newUserEffectiveADSet;
					fireSessionEvent(SessionEventType.USER_AD_LIST_CHANGE_EVENT, map);
				}
			}
			/*
			 * VF context changes
			 */
			if (rc == 0 && isVFEnabled != null) {
				// Runs only when rc is 0 and an earlier VF scan has set isVFEnabled. Each event
				// below starts its own thread, so listeners may receive them in any order.
				if (vfId != newVFId) {
					vfId = newVFId;
					fireSessionEvent(SessionEventType.VF_CHANGE_EVENT, map);
				}
				if (!isVFEnabled.equalsIgnoreCase(Boolean.toString(isVFEnab))) {
					isVFEnabled = Boolean.toString(isVFEnab);
					fireSessionEvent(SessionEventType.VF_ENABLED_CHANGE_EVENT, map);
				}
				// Only the raw active list is compared. A change only in the user-accessible VF
				// list, with the same active list, is neither stored nor announced.
				if (!Objects.equals(activeVFList, availableVFList)) {
					activeVFList = availableVFList;
					this.userEffectiveVFSet = effectiveVFUserRoleSet;
					fireSessionEvent(SessionEventType.USER_VF_LIST_CHANGE_EVENT, map);
				}
			}
		}
		return map;
	}

	private String getExceptionString(String message, Map sessionMap) {

		StringBuffer sbuf = new StringBuffer(message);

		// With one item per line the map is written as one "key=value" line per entry.
		sbuf.append("\nSession Map:\n").append(toString(sessionMap, 1));
		return sbuf.toString();
	}

	public static Set getUserEffectiveADSet(String userADList,
			String effectiveADList) {
		// split drops trailing empty strings, so "," gives a length of 0 and throws. "" gives [""]
		// and passes, with only a log entry. Entries are not trimmed, so " AD2" does not match
		// "AD2" later.
		String[] userADListCsv = userADList.split(",");
		if (userADListCsv.length == 0) {
			throw new IllegalArgumentException("Empty user AD List received");
		}
		validateADArray(userADListCsv);
		String[] effectiveADListCsv = effectiveADList.split(",");
		if (effectiveADListCsv.length == 0) {
			throw new IllegalArgumentException(
					"Empty user effective AD List received");
		}
		validateADArray(effectiveADListCsv);
		return getUserEffectiveADSet(userADListCsv, effectiveADListCsv);
	}

	/**
	 * vfRoles must be non-null and have at least as many entries as vfs, because roles are paired
	 * with names by index. Names are trimmed but roles are not.
	 */
	private Set<String> getVFListWithUserRoles(String vfs, String vfRoles) {
		if (vfs == null || vfs.length() == 0) {
			return new HashSet<String>();
		}
		String[] vfList = vfs.split(",");
		if (vfList.length == 0) {
			throw new IllegalArgumentException("Empty user VF List received");
		}
		validateVFArray(vfList);
		String[] vfRoleList = vfRoles.split(",");
		if (vfRoleList.length == 0) {
			throw new IllegalArgumentException(
					"Empty VF User Role List received");
		}
		validateVFArray(vfRoleList);
		if (vfList.length == 0) {
			return new HashSet<String>();
		}
		HashSet<String> vfSet = new HashSet<String>();
		for (int i = 0; i < vfList.length; i++) {
			String vfName = vfList[i].trim() + "(Role: " + vfRoleList[i] + ")";
			vfSet.add(vfName);
		}
		return vfSet;
	}

	private String[] getUserEffectiveADArray(Set userEffectiveADSet) {
		// Copies the set into an array in iteration order. getSessionInfo uses it for
		// "userEffectiveADList".
		String[] adArray = new String[userEffectiveADSet.size()];
		int i = 0;
		for (Iterator it = userEffectiveADSet.iterator(); it.hasNext();) {
			String adName = (String) it.next();
			adArray[i] = adName;
			i++;
		}
		return adArray;
	}

	/**
	 * Only logs blank entries and never rejects them. It is static because the static parser calls
	 * it.
	 */
	private static void validateADArray(String[] adNames) {
		for (int i = 0; i < adNames.length; i++) {
			if (adNames[i].trim().length() == 0) {
				Debug.print("Invalid AD List received: " + toString(adNames));
			}
		}
	}

	/**
	 * Like validateADArray, but writes to standard error.
	 */
	private void validateVFArray(String[] vfs) {
		for (String id : vfs) {
			if (id.trim().length() == 0) {
				System.err.println("Invalid VF List received: " + toString(vfs));
			}
		}
	}

	public static String toString(Object[] array) {
		return toString(array, -1);
	}

	/**
	 * With itemsPerLine at 0 or below, all items go on one line. Otherwise a newline follows each
	 * group. Example: [a,b,c] with 2 gives "[a, b\nc, \n]".
	 */
	public static String toString(Object[] array, int itemsPerLine) {
		if (array == null) {
			return null;
		}
		StringBuffer sbuf = new StringBuffer("[");

		for (int i = 0; i < array.length;) {
			if (itemsPerLine <= 0) {
				sbuf.append(array[i++]);
				if (i != array.length) {
					sbuf.append(", ");
				}
			} else {
				for (int j = 0; j < itemsPerLine; j++) {
					if (i >= array.length) {
						break;
					}
					sbuf.append(array[i++]);
					if (j != itemsPerLine - 1) {
						sbuf.append(", ");
					}

				}
				sbuf.append("\n");
			}
		}
		sbuf.append(']');
		return sbuf.toString();
	}

	public static String toString(Map map) {
		return toString(map, -1);
	}

	/**
	 * Returns "" for a null map and map.toString() for 0 or below. Otherwise there are no
	 * brackets, and with 1 item per line {a=1,b=2} gives "a=1\nb=2\n".
	 */
	public static String toString(Map map, int itemsPerLine) {
		if (map == null) {
			return "";
		}
		if (itemsPerLine <= 0) {
			return map.toString();
		}
		StringBuffer sbuf = new StringBuffer();
		Set keys = map.keySet();
		for (Iterator it = keys.iterator(); it.hasNext();) {
			for (int j = 0; j < itemsPerLine; j++) {
				if (!it.hasNext()) {
					break;
				}
				Object o = it.next();
				sbuf.append(o).append('=').append(map.get(o));
				if (j != itemsPerLine - 1) {
					sbuf.append(", ");
				}
			}
			sbuf.append("\n");
		}
		return sbuf.toString();
	}

	/**
	 * Only the first entry is checked for ALL. In that case the other user entries are ignored and
	 * the result is the effective list plus Physical Fabric; otherwise the result is the
	 * intersection of the two lists.
	 */
	public static Set getUserEffectiveADSet(String[] userADList,
			String[] effectiveADList) {
		if (userADList.length == 0) {
			return new HashSet();
		}
		HashSet effectiveADSet = new HashSet(Arrays.asList(effectiveADList));
		HashSet userEffectiveADSet = null;
		if (userADList[0].equalsIgnoreCase("ALL")) {
			effectiveADSet.add(PHYSICAL_FABRIC);
			userEffectiveADSet = effectiveADSet;
		} else {
			userEffectiveADSet = new HashSet(Arrays.asList(userADList));
			userEffectiveADSet.retainAll(effectiveADSet);
		}
		return userEffectiveADSet;
	}

	public String getAttribute(Map map, String attrName)
			throws SecureSANException {
		// A missing key throws SecureSANException, and a present value is returned trimmed.
		String val = (String) map.get(attrName);
		if (val == null) {
			throw new SecureSANException("Missing attribute " + attrName);
		}
		return val.trim();
	}

	public void putStringAttribute(Map map, String attrName)
			throws SecureSANException {
		String val = getAttribute(map, attrName);
		// The put methods replace the String value with a typed value in the map they are given.
		map.put(attrName, val);
	}

	public void putBooleanAttribute(Map map, String attrName)
			throws SecureSANException {
		String val = getAttribute(map, attrName);
		map.put(attrName, ObrorenBoolean.toBoolean(val));
	}

	public void putIntegerAttribute(Map map, String attrName)
			throws SecureSANException {
		String val = getAttribute(map, attrName);
		// A non-numeric value throws NumberFormatException.
		map.put(attrName, new Integer(val));
	}

	public void putArrayAttribute(Map map, String attrName)
			throws SecureSANException {
		String val = getAttribute(map, attrName);
		// The elements are not trimmed.
		map.put(attrName, val.split(","));
	}

	/*
	 * format the primitive properties and add derived properties of the
	 * session.
	 */
	public Map getSessionInfo() throws SecureSANException {
		// Because it queries through getSessionParams, calling it can update the cached state and
		// fire events.
		return getSessionInfo(getSessionParams());
	}

	private Map getSessionInfo(Map inMap) throws SecureSANException {

		// Works on a copy, so the caller's map keeps its String values, which getSessionStatus
		// reads with a String cast.
		Map map = new HashMap(inMap);

		// Each of these keys is required; any missing one aborts with SecureSANException.
		putBooleanAttribute(map, "valid");
		putStringAttribute(map, "user");
		putStringAttribute(map, "userRole");
		map.put("PeerUrl", ssm.getPeerURL());
		putIntegerAttribute(map, "sessionId");

		// This branch also requires adName and adId, on top of the keys checked in
		// getSessionParams.
		if (map.containsKey("currentAD")) {
			// non virtual fabric
			putStringAttribute(map, "currentAD");
			putIntegerAttribute(map, "currentADId");
			putBooleanAttribute(map, "pfAdmin");
			putBooleanAttribute(map, "adCapable");
			putBooleanAttribute(map, "trueADEnvironment");
			putBooleanAttribute(map, "switchIsMember");
			putArrayAttribute(map, "adList");
			putStringAttribute(map, "homeAD");
			putArrayAttribute(map, "effectiveADList");
			putStringAttribute(map, "adName");
			putIntegerAttribute(map, "adId");
			Set userEffectiveADSet = new HashSet();
			// Any failure here leaves the set empty, so userEffectiveADList becomes an empty
			// array.
			try {
				userEffectiveADSet = getUserEffectiveADSet(
						(String[]) map.get("adList"), (String[]) map
								.get("effectiveADList"));
			} catch (Exception e) {
			}
			map.put("userEffectiveADList",
					getUserEffectiveADArray(userEffectiveADSet));
		}
		// Both branches can run when the reply carries both currentAD and vfEnabled.
		if (map.containsKey("vfEnabled")) {
			// Virtual fabric
			putBooleanAttribute(map, "vfEnabled");
			putBooleanAttribute(map, "vfSupported");
			putIntegerAttribute(map, "sessionLFId");
			putArrayAttribute(map, "activeLFList");
			putArrayAttribute(map, "userAccessibleLFList");
			putArrayAttribute(map, "userAccessibleLFRoleList");
			putStringAttribute(map, "ChassisAccess");
			putStringAttribute(map, "HomeVF");
		}
		return map;
	}

	/*
	 * request change of AD context. Throws an exception if unsuccessful. The
	 * change request is considered unsuccessful if either the HTTP transaction
	 * fails or the returned context is not the same as the requested. The
	 * returned Map is the session info as returned by getSessionInfo.
	 */
	public Map changeAD(String newADName, int newADId)
			throws SecureSANException {
		Debug.print("Requested AD name: '" + newADName + "' and ID: " + newADId);
		Debug.print("Listeners=" + this.eventListeners);

		StringBuffer sb = new StringBuffer();
		sb.append("--BEGIN SESSION");
		sb.append("\n\t");
		sb.append("action=apply");
		sb.append("\n\t");
		// The id is sent only when it is 0 or more, and the name only when it is non-empty; both
		// can be sent together.
		if (newADId >= 0) {
			sb.append("adId=" + newADId);
			sb.append('\n').append('\t');
		}
		if (newADName != null && newADName.length() != 0) {
			sb.append("adName=" + newADName);
			sb.append('\n').append('\t');
		}
		sb.append("--END SESSION");
		Map map = secSANConnection.doSet(true, "session.html", null, "Session",
				sb.toString(), "SESSION");

		String s = (String) map.get("rc");
		// A missing rc makes parseInt throw NumberFormatException.
		int rc = Integer.parseInt(s);

		if (rc != 0) {
			if (newADId >= 0) {
				throw new SecureSANException("Could not change AD context to "
						+ newADId + ".");
			} else {
				throw new SecureSANException("Could not change AD context to "
						+ newADName + ".");
			}
		}

		// The new query updates the cached AD and may fire AD_CHANGE_EVENT before this method
		// checks the result.
		map = getSessionInfo();

		// Relies on the reply holding currentAD, because getSessionInfo converts adId and adName
		// only in that case.
		Integer val = (Integer) map.get("adId");
		int id = val.intValue();
		String name = (String) map.get("adName");

		// The check uses the id when one was requested, and the name otherwise.
		if (newADId >= 0) {
			if (id != newADId) {
				throw new SecureSANException("Received AD context " + id
						+ ". Could not change AD context to " + newADId + ".");
			}
		} else {
			if (!name.equals(newADName)) {
				throw new SecureSANException("Received AD context " + name
						+ ". Could not change AD context to " + newADName + ".");
			}
		}

		return map;
	}

	/*
	 * request change of VF context. Throws an exception if unsuccessful. The
	 * change request is considered unsuccessful if either the HTTP transaction
	 * fails or the returned context is not the same as the requested. The
	 * returned Map is the session info as returned by getSessionInfo.
	 */
	public Map changeVF(int newVFId) throws SecureSANException {

		int id = -1;
		int rc = -1;

		Debug.print("Requested VF ID: " + newVFId);
		Debug.print("Listeners=" + this.eventListeners);

		StringBuffer sb = new StringBuffer();
		sb.append("--BEGIN SESSION");
		sb.append("\n\t");
		sb.append("action=apply");
		sb.append("\n\t");
		// A negative id sends an apply with no LFId and skips the check of the result below.
		if (newVFId >= 0) {
			sb.append("LFId=" + newVFId);
			sb.append('\n').append('\t');
		}

		sb.append("--END SESSION");
		Map map = secSANConnection.doSet(true, "session.html", null, "Session",
				sb.toString(), "SESSION");

		String s = (String) map.get("rc");
		rc = Integer.parseInt(s);

		if (rc != 0) {
			if (newVFId >= 0) {
				throw new SecureSANException("Could not change VF context to "
						+ newVFId + ".");
			} else {
				throw new SecureSANException("Could not change VF context to "
						+ newVFId + ".");
			}
		}

		// The new query updates vfId and may fire VF_CHANGE_EVENT.
		map = getSessionInfo();

		// sessionLFId is an Integer only when the reply holds vfEnabled, since getSessionInfo
		// converts it only then.
		Integer val = (Integer) map.get("sessionLFId");
		id = val.intValue();

		if (newVFId >= 0) {
			if (id != newVFId) {
				throw new SecureSANException("Received VF context " + id
						+ ". Could not change VF context to " + newVFId + ".");
			}
		}

		return map;
	}

	/**
	 * Uses the same lock EventThread holds while copying the list.
	 */
	public synchronized void addEventListener(SessionEventListener l) {
		Debug.print("Adding session event listener: " + l);
		eventListeners.add(l);
		return;
	}

	public synchronized void removeAllEventListeners() {
		eventListeners.clear();
		return;
	}

	public synchronized void removeEventListener(SessionEventListener l) {
		Debug.print("Removing session event listener: " + l);
		eventListeners.remove(l);
		return;
	}

	private void fireSessionEvent(SessionEventType eventType, Map sessionParams) {
		// Events fired from getSessionParams carry no extra argument.
		fireSessionEvent(eventType, sessionParams, null);
		return;
	}

	private void fireSessionEvent(SessionEventType eventType,
			Map sessionParams, Object arg) {
		Map sessionInfo = null;
		try {
			// The typed info is built on the calling thread. If a required attribute is missing,
			// the event is dropped with a note on standard error, which can also drop an
			// INVALID_SESSION_EVENT.
			sessionInfo = getSessionInfo(sessionParams);
		} catch (SecureSANException e) {
			e.printStackTrace();
			System.err
					.println("Suppressed firing of event "
							+ eventType
							+ " because the source information was not reliable.");
			System.err.println("Info:\n" + sessionParams);
			return;
		}
		// One new thread per event; the caller does not wait for the listeners.
		EventThread thread = new EventThread(eventType, sessionInfo, arg);
		thread.start();
		return;
	}

	private class EventThread extends Thread {

		private SessionEventType eventType;
		private List listeners;
		private Map sessionInfo;
		private Object arg;

		EventThread(SessionEventType eventType, Map sessionInfo, Object arg) {
			this.eventType = eventType;
			this.sessionInfo = sessionInfo;
			this.arg = arg;
			synchronized (SessionHandler.this) {
				// A copy taken under the handler's lock: listeners added or removed after this
				// point do not affect this event.
				listeners = (ArrayList) eventListeners.clone();
			}
		}

		public void run() {
			Debug.print("firing session event of type " + eventType
					+ " with sessionInfo " + sessionInfo);
			SessionEvent event = new SessionEvent(eventType, sessionInfo, arg);

			// Listeners are called one after another on this thread. An exception from one ends
			// the thread, so later listeners do not get the event.
			for (Iterator it = listeners.iterator(); it.hasNext();) {
				SessionEventListener l = (SessionEventListener) it.next();
				Debug.print("Listener = " + l);
				// Event types with no case here reach no listener method.
				switch (eventType.getValue()) {
				case SessionEventType.AD_CHANGE_EVENT_VALUE:
					l.adChanged(event);
					break;
				case SessionEventType.INVALID_SESSION_EVENT_VALUE:
					l.sessionInvalid(event);
					break;
				case SessionEventType.USER_AD_LIST_CHANGE_EVENT_VALUE:
					l.userADListChanged(event);
					break;
				case SessionEventType.USER_VF_LIST_CHANGE_EVENT_VALUE:
					l.userVFListChanged(event);
					break;
				case SessionEventType.VF_CHANGE_EVENT_VALUE:
					l.vfChanged(event);
					break;
				case SessionEventType.VF_ENABLED_CHANGE_EVENT_VALUE:
					l.vfEnabledChanged(event);
					break;
				}
			}
		}
	}
}
