/*
 * A holder filled through its setters. Only the code and the user name have getters, so the
 * display and the domain are stored but cannot be read through this class. getChildElementXML
 * returns null.
 */
package ly.shot.smack.thirdparty;

import org.jivesoftware.smack.packet.IQ;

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

	@Override
	public String getChildElementXML() {
		// A reply the app only receives, so it is never written out.
		return null;
	}

}
