/*
 * A holder for a result code and a display text, set and read through plain accessors. The app
 * only receives it, so it writes no child XML.
 */
package ly.shot.smack.userinfo;

import org.jivesoftware.smack.packet.IQ;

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

	@Override
	public String getChildElementXML() {
		// A reply the app only receives, so it is never written out.
		return null;
	}

}
