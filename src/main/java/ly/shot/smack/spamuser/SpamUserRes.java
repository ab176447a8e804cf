/*
 * Holds the result code and display message that SpamUserProvider parses from a spam-list reply.
 * Both start as empty strings, and the object writes no child XML of its own.
 */
package ly.shot.smack.spamuser;

import org.jivesoftware.smack.packet.IQ;

public class SpamUserRes extends IQ {
	private String resultCode = "";
	private String resultMsg = "";

	@Override
	public String getChildElementXML() {
		return null;
	}

	public void setResultCode(String code) {
		this.resultCode = code;
	}

	public String getResultCode() {
		return this.resultCode;
	}

	public void setResultMsg(String msg) {
		this.resultMsg = msg;
	}

	public String getResultMsg() {
		return this.resultMsg;
	}

}
