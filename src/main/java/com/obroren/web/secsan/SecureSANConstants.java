/*
 * Holds the security error codes, their messages, the login dialog texts and the session key and
 * page names, so that implementing classes such as the login class can use them without qualifying
 * them. Each error code is also the index of its message in ERR_MSGS. Login code looks up a
 * failure's text as ERR_MSGS[err], using the code it gets from the security manager. The two fonts
 * are not compile-time constants, so reading them or ERR_MSGS initialises the interface, and that
 * creates a Swing JLabel.
 */
package com.obroren.web.secsan;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * Constants used for security management.
 */
public interface SecureSANConstants {

    /**
     * Error code definitions.
     */
    public static final int ERR_NONE = 0;
    /**
     * Codes are consecutive from 0, and each value is the position of its text in ERR_MSGS. A new
     * code needs its message inserted at the same position, or every later lookup shifts.
     */
    public static final int ERR_INVALID_REQUEST = 1;
    public static final int ERR_MISSING_AUTHEN = 2;
    public static final int ERR_INVALID_ENCRYPT = 3;
    public static final int ERR_INVALID_USER = 4;
    public static final int ERR_INVALID_ACL = 5;
    public static final int ERR_INVALID_SESSION = 6;
    public static final int ERR_INVALID_AUTHTYPE = 7;
    public static final int ERR_INVALID_PWD = 8;
    public static final int ERR_INVALID_RANDOM = 9;
    public static final int ERR_INVALID_FORMAT = 10;
    public static final int ERR_NOT_AUTHEN = 11;
    /**
     * Login shows this code's message and ERR_INVALID_SESSION's message in the dialog, then lets
     * the user try again.
     */
    public static final int ERR_NO_RADIUS_SERVER = 12;
    public static final int ERR_SESSION_EXCEEDED = 13;
    public static final int ERR_INVALID_SESSION_IP = 14;
    /**
     * Login handles this code and ERR_PWS_PROMPTCHG the same way. It rebuilds the dialog in
     * change-password mode and carries over the user name and the password that was rejected.
     */
    public static final int ERR_PWD_EXPIRED = 15;
    /**
     * For this code, login does not show ERR_MSGS[16] in the dialog. It opens a separate warning
     * that names the locked account.
     */
    public static final int ERR_ACCOUNT_LOCKOUT = 16;
    public static final int ERR_PWS_PROMPTCHG = 17;
    /**
     * Codes 18 to 25 each name one password-policy check, for example 21 gives "Invalid number of
     * digits".
     */
    public static final int ERR_PWERR_WARNING = 18;
    public static final int ERR_PWERR_LOWER = 19;
    public static final int ERR_PWERR_UPPER = 20;
    public static final int ERR_PWERR_DIGITS = 21;
    public static final int ERR_PWERR_PUNCT = 22;
    public static final int ERR_PWERR_MINLEN = 23;
    public static final int ERR_PWERR_HISTORY = 24;
    public static final int ERR_PWERR_POLICY_ENABLED = 25;
    public static final int ERR_PASSWD_ERROR = 26;
    public static final int ERR_NOT_AD_MEMBER = 27;
    public static final int ERR_INVALID_ADNAME = 28;
    public static final int ERR_ACCT_INVALID_AD = 29;
    public static final int ERR_ACCT_DISABLE = 30;
    public static final int ERR_INVALID_AUTHORIZATION = 31;
    public static final int ERR_AUTHEN_NONPREFERRED_IPADDR = 32;
    public static final int ERR_ACCT_INVALID_VF = 33;
    /**
     * Equals one past the last code and so matches the 34 entries of ERR_MSGS. A valid code
     * satisfies 0 <= code < MAX_ERROR.
     */
    public static final int MAX_ERROR = 34;

    /**
     * Error messages for each error code.
     */
    public static final String[] ERR_MSGS = {
        "No Error",
        "Invalid request",
        "Missing authentication",
        "Invalid encryption data",
        "Invalid user",
        "Invalid access control level",
        "Invalid session",
        "Invalid authentication type",
        "Invalid password",
        "Invalid session random",
        "Invalid format",
        "Not authenticated",
        "RADIUS server connection failed",
        "Session is exceeded.",
        "Session accesses from invalid IP.",
        "Password expired.",
        "Account is locked out. Please contact Administrator.",
        "Password needs to be changed",
        "Invalid Password warning period",
        "Invalid number of lower case letter",
        "Invalid number of upper case letter",
        "Invalid number of digits",
        "Invalid number of puntuation characters",
        "Invalid number of minimum length",
        "Invalid password history",
        "Invalid password policy ",
        "Password has other errors",
        "User does not have access to the selected admin domain",
        "Invalid Admin Domain Name",
        "Cannot assign valid AD at the login session",
        "Your account is disabled. Please contact Administrator.",
        "User is not authorized to access this module.",
        "Authentication non preferred ip address.",
        "Cannot assign valid VF at the login session"};

    public static final String AUTHENINFO_DaysToPwdExpiration = "DaysToPwdExpiration";
    /**
     * General messages for SAN security.
     */
    public static final String MSG_SESSION_EXPIRE_EXP = "The login session expired.";
    /**
     * Plain message strings, separate from the code table, for reporting session and
     * authentication failures.
     */
    public static final String MSG_UNAUTH_EXP = "The user is not authenticated";
    public static final String MSG_ERR_NOT_AUTHORIZED = "User is not authorized to access this module.";
    public static final String MSG_LOGIN_BUSY_EXP = "Login function is busy.";
    public static final String MSG_AUTH_ERR_EXP = "The authentication process encounters errors.";
    public static final String MSG_AUTH_FAIL_EXP = "Authentication failed.";
    /**
     * The login wait dialog shows this text when security is enabled and MSG_AUTH_WAIT otherwise.
     */
    public static final String MSG_SECURE_AUTH_WAIT = "The secure switch is authenticating the user. Please wait ......";
    public static final String MSG_AUTH_WAIT = "The switch is authenticating the user. Please wait ......";
    /**
     * Title of that modal wait dialog.
     */
    public static final String MSG_WAIT_TITLE = "Please Wait";
    public static final String MSG_CLOSE_WEBTOOLS = "Please close current Web Tools and associated windows.\nWhen you relaunch Web Tools, it will prompt you for login.";
    /**
     * Split in two so the day count goes between them. For example, WARNING1 + 5 + WARNING2 reads
     * "Your password will expire in 5 days. Please change your password now before it expires."
     */
    public static final String MSG_PASSWORD_EXPIRED_WARNING1 = "Your password will expire in ";
    public static final String MSG_PASSWORD_EXPIRED_WARNING2 = " days. Please change your password now before it expires.";
    public static final String MSG_LOCKOUT = "You have entered the invalid login information more than the allowed times. Please contact the system administrator for help.";
    /**
     * The three texts that follow tell the user that an open window no longer matches the current
     * AD or VF context and must be closed by hand.
     */
    public static final String MSG_AD_CHANGE = "The AD that you were working on has been modified, deleted, or deactivated.";
    public static final String MSG_AD_CONTEXT_CHANGE = "You have decided to work in a different AD context. This window is no longer valid. Please close it manually.";
    public static final String MSG_VF_CONTEXT_CHANGE = "You have decided to work in a different VF context. This window is no longer valid. Please close it manually.";
    public static final String MSG_VF_ENABLED_CHANGE = "VF Enabled state is changed. This window is no longer valid. Please close it manually.";

    /**
     * Constants for login dialog.
     */
    public static final String LOGIN_DLG_RESOURCE_LABEL = "Resource";
    /**
     * Field captions and titles for the normal login dialog. The SECURE variant title is used for
     * secure login.
     */
    public static final String LOGIN_DLG_REALM_LABEL = "Realm";
    public static final String LOGIN_DLG_USERNAME_LABEL = "User Name";
    public static final String LOGIN_DLG_PASSWORD_LABEL = "Password";
    public static final String LOGIN_DLG_LOGIN_MSG = "Please enter user name and password.";
    public static final String LOGIN_DLG_LOGIN_TITLE = "Please Login";
    public static final String LOGIN_DLG_SECURE_LOGIN_TITLE = "Secure Login";
    public static final String LOGIN_DLG_ERR_LABEL = "Error:";

    /**
     * Texts for the dialog in change-password mode, which asks for the current, new and confirming
     * password.
     */
    public static final String LOGIN_DLG_CURRENT_PASSWORD_LABEL = "Current Password";
    public static final String LOGIN_DLG_LOGIN_PWD_EXP_MSG = "Your password has expired. Please enter new password information.";
    public static final String LOGIN_DLG_LOGIN_PWD_EXP_TITLE = "Please Change Password and Login";
    public static final String LOGIN_DLG_SECURE_LOGIN_PWD_EXP_TITLE = "Please Change Password and Secure Login";
    public static final String LOGIN_DLG_EXPIRATIONWARNING_LABLE = "expirationWaringDays";
    public static final String LOGIN_DLG_NEW_PASSWORD_LABEL = "New Password";
    public static final String LOGIN_DLG_CONFIRM_PASSWORD_LABEL = "Confirm Password";
    public static final String LOGIN_DLG_CHANGE_PASSWORD_MSG = "Your password has expired. Please change your password before continuing.";
    /**
     * Taken from a fresh JLabel, so it is the look-and-feel's default label font when the
     * interface is initialised, and it does not change after that.
     */
    public final static Font plainFont = (new JLabel("")).getFont();
    /**
     * Bold 18-point font in the logical "Dialog" family, which Java maps onto a real font on each
     * platform.
     */
    public final static Font warnFont = new Font("Dialog", Font.BOLD, 18);

    /**
     * Constants for login applet.
     */
    public static final String MSG_URL_ERR = "The URL is invalid. Please re-try.";
    /**
     * Status and error texts for the login applet.
     */
    public static final String MSG_LOAD_PAGE = "Loading page ......";
    public static final String MSG_REQ_AUTH = "Authentication required !!";
    public static final String MSG_BANNER_REJ_CLOSE = "Please close the window by clicking the cross button on top right or selecting the File->Close from menu.";

    /**
     * Constants used for security management.
     */
     public static final String ERRORMSG = "ErrorMessage";
     /**
      * Key names for the error text and error code. ERROR_MSG and ERROR_CODE below hold the same
      * strings.
      */
     public static final String ERRORCODE = "ErrorCode";
     /**
      * Block markers. SESSION_BEGIN is BEGIN_BLOCK + " " + SESSION_BLOCK_ID, giving "--BEGIN
      * SESSION", and SESSION_END is built the same way.
      */
     public static final String BEGIN_BLOCK = "--BEGIN";
     public static final String END_BLOCK = "--END";
     /**
      * Separates a key from its value, as in "adName=..."
      */
     public static final String KEY_VALUE_DELIM = "=";
     public static final String BLOCK_ID_ATTR = "BLOCK_ID";
     public static final String SESSION_CHANGE_AD_NAME = "adName";
     public static final String SESSION_CHANGE_AD_ID = "adId";
	 /**
	  * Same value as SESSION_CHANGE_CURRENT_AD_NAME, so one key "currentAD" serves both names. The
	  * same holds for the two current-AD ID keys.
	  */
	 public static final String SESSION_CURRENT_AD_NAME = "currentAD";
     public static final String SESSION_CURRENT_AD_ID = "currentADId";
     /**
      * Keys for the user name, role, session IP and administrator status held in a session.
      */
     public static final String SESSION_USER = "user";
     public static final String SESSION_ROLE = "userRole";
     public static final String SESSION_IP_ADR = "sessionIp";
     public static final String SESSION_USER_PF_ADMIN = "pfAdmin";
     /**
      * Admin-domain list keys. The user's list and the effective list use different key strings.
      */
     public static final String SESSION_USER_AD_LIST = "adList";
     public static final String SESSION_EFFECTIVE_AD_LIST = "effectiveADList";
     public static final String SESSION_AD_CAPABLE = "adCapable";
     public static final String SESSION_TRUE_AD_ENVIRONMENT = "trueADEnvironment";
     public static final String SESSION_SWITCH_IS_MEMBER = "switchIsMember";
     public static final String SESSION_USER_HOME_AD = "homeAD";
     public static final String SESSION_ID = "sessionId";
     /**
      * SESSION_ACTION is the parameter name used in the page URLs below, with values such as
      * "renew" or "query".
      */
     public static final String SESSION_APPLY_ACTION = "apply";
     public static final String SESSION_ACTION = "action";
     public static final String SESSION_CHANGE_CURRENT_AD_NAME = "currentAD";
     public static final String SESSION_CHANGE_CURRENT_AD_ID = "currentADId";
     public static final String SESSION_CHANGE_RC = "rc";
     public static final String SESSION_CHANGE_ERROR = "err";
     /**
      * Equals SESSION_PAGE + "?" + SESSION_ACTION + "=renew". The status page follows the same
      * pattern with "query".
      */
     public static final String SESSION_RENEW_PAGE = "session.html?action=renew";
     public static final String SESSION_PAGE = "session.html";
     public static final String SESSION_STATUS_PAGE = "session.html?action=query";
     public static final String SESSION_BEGIN = "--BEGIN SESSION";
     public static final String SESSION_END = "--END SESSION";
     /**
      * Key for an error code inside a session block. Its lower-case spelling differs from
      * ERRORCODE's "ErrorCode".
      */
     public static final String ERR_CODE = "errorCode";
     public static final String SESSION_VALID = "valid";
     /**
      * Key for the session value and the peer URL sent with a request.
      */
     public static final String SESSION_POST_KEY = "Session";
     public static final String SESSION_PEER_URL = "PeerUrl";
     public static final String SESSION_USER_EFFECTIVE_AD_LIST = "userEffectiveADList";
     public static final String SESSION_BLOCK_ID = "SESSION";
     /**
      * Virtual-fabric keys whose string values spell the ID as "LF", for example "LFId", while the
      * constant names say VF.
      */
     public static final String SESSION_CHANGE_VF_ID = "LFId";
     public static final String SESSION_VF_ENABLED = "vfEnabled";
     public static final String SESSION_VF_SUPPORTED = "vfSupported";
	 public static final String SESSION_CURRENT_SESSION_VF_ID = "sessionLFId";
     /**
      * The list keys that follow are for the defined fabrics, the fabrics the user can reach and
      * the user's role in each.
      */
     public static final String SESSION_DEFINED_VF_LIST = "activeLFList";
     public static final String SESSION_EFFECTIVE_VF_LIST = "userAccessibleLFList";
     public static final String SESSION_EFFECTIVE_VF_ROLE_LIST = "userAccessibleLFRoleList";
	 /**
	  * Keys for chassis access and the user's home fabric.
	  */
	 public static final String SESSION_VF_CHASSIS_ACCESS = "ChassisAccess";
	 public static final String SESSION_USER_HOME_VF = "HomeVF";


     /**
      * Same strings as ERRORMSG and ERRORCODE, so either name finds the same entry.
      */
     public static final String ERROR_MSG = "ErrorMessage";
     public static final String ERROR_CODE = "ErrorCode";

}
