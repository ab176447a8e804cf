package ly.shot.smack.userinfo;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The reply to the initpw, chgpw and exit requests: the code and display of its result element.
 */
public class CommonRes extends IQ {

	private String mCode = null;
	private String mDisplay = null;

	public String getCode() {
		return mCode;
	}

	public void setCode(String _code) {
		mCode = _code;
	}

	public String getDisplay() {
		return mDisplay;
	}

	public void setDisplay(String _display) {
		mDisplay = _display;
	}

	/**
	 * The item element the providers read. The namespace differs per request and is not kept.
	 */
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<item><result");
		appendAttribute(buf, "code", mCode);
		appendAttribute(buf, "display", mDisplay);
		return buf.append("/></item>").toString();
	}

	private static void appendAttribute(StringBuilder _buf, String _name, String _value) {
		if (_value != null) {
			_buf.append(' ').append(_name).append("=\"").append(StringUtils.escapeForXML(_value)).append('"');
		}
	}

}
