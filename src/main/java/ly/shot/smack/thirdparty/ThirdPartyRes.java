package ly.shot.smack.thirdparty;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The reply to a third-party login: the result code and display, and on success the user name and
 * domain the session now belongs to.
 */
public class ThirdPartyRes extends IQ {

	private String mCode = null;
	private String mDisplay = null;
	private String mUserName = null;
	private String mDomain = null;

	public String getCode() {
		return mCode;
	}

	public void setCode(String _code) {
		mCode = _code;
	}

	public void setDisplay(String _display) {
		mDisplay = _display;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String _userName) {
		mUserName = _userName;
	}

	public void setDomain(String _domain) {
		mDomain = _domain;
	}

	/**
	 * The item element ThirdPartyProvider reads. userinfo is left out when neither of its values
	 * is set, and so is any null attribute.
	 */
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<item xmlns=\"shotly:thirdparty:login\"><result");
		appendAttribute(buf, "code", mCode);
		appendAttribute(buf, "display", mDisplay);
		buf.append("/>");
		if (mUserName != null || mDomain != null) {
			buf.append("<userinfo");
			appendAttribute(buf, "username", mUserName);
			appendAttribute(buf, "domain", mDomain);
			buf.append("/>");
		}
		return buf.append("</item>").toString();
	}

	private static void appendAttribute(StringBuilder _buf, String _name, String _value) {
		if (_value != null) {
			_buf.append(' ').append(_name).append("=\"").append(StringUtils.escapeForXML(_value)).append('"');
		}
	}

}
