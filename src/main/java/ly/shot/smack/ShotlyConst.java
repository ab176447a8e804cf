/*
 * Shared protocol names for the client's custom XMPP extensions: namespaces, element names and
 * parameter names, plus the vendor values accepted by the third-party login namespace.
 */
package ly.shot.smack;

public class ShotlyConst {

    public static final String ELEMENT_ITEM = "item";

    /**
     * Custom namespaces follow the pattern shotly:area:action, and each one marks a separate
     * request kind.
     */
    public static final String STATISTICS_SUMMARY_NAMESPACE = "shotly:statistics:summary";
    public static final String STATISTICS_DETAIL_NAMESPACE = "shotly:statistics:detail";
    public static final String ROSTER_SUGGEST_NAMESPACE = "shotly:roster:suggest";
    public static final String ROSTER_REMOVE_NAMESPACE = "shotly:roster:remove";
    public static final String USERINFO_CHGPW_NAMESPACE = "shotly:userinfo:chgpw";

    public static final String USERINFO_EXIT_NAMESPACE = "shotly:userinfo:exit";
    public static final String USERINFO_INITPW_NAMESPACE = "shotly:userinfo:initpw";
    public static final String THIRDPARTY_NAMESPACE = "shotly:thirdparty:login";
    /**
     * Parameter names for a third-party login request carry the vendor, the resource and the
     * vendor's token and token secret; only the two vendor values below are defined here.
     */
    public static final String THIRDPARTY_PARAM_VENDOR = "vendor";
    public static final String THIRDPARTY_PARAM_RESOURCE = "resource";
    public static final String THIRDPARTY_PARAM_VTOKEN = "vtoken";
    public static final String THIRDPARTY_PARAM_VTOKEN_SECRET = "vtoken_secret";
    public static final String THIRDPARTY_VENDOR_FACEBOOK = "facebook";
    public static final String THIRDPARTY_VENDOR_WEIBO = "weibo";

    /**
     * The multidevice extension uses element x in this namespace, with sented, opened and captured
     * as its child element names.
     */
    public static final String MULTIDEVICE_NAMESPACE = "shotly:multidevice";
	public static final String MULTIDEVICE_ELEMENT = "x";
	public static final String MULTIDEVICE_SENT_ELEMENT = "sented";
	public static final String MULTIDEVICE_OPENED_ELEMENT = "opened";
	public static final String MULTIDEVICE_CAPTURED_ELEMENT = "captured";

	/**
	 * The invite extension pairs its namespace with the send element.
	 */
	public static final String INVITE_NAMESPACE = "shotly:invite";
	public static final String INVITE_SEND_ELEMENT = "send";

}
