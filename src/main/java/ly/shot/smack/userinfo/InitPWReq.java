/*
 * Builds the item element for a password initialisation request, carrying the user name and email
 * as XML-escaped attributes. InitPWManager sends it as built.
 */
package ly.shot.smack.userinfo;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class InitPWReq extends IQ {

	private String userName = null;// 用户名（必填）
	private String email = null;// 邮箱（必填）

	public InitPWReq(String userName, String email) {
		super();
		// Because the type is fixed as SET here, callers need not set it before sending.
		super.setType(IQ.Type.SET);
		this.userName = userName;
		this.email = email;
	}

	@Override
    public String getChildElementXML() {
		StringBuffer buff;
		buff = new StringBuffer();
		// Both attributes are always written with no null check. For user "a<b" this gives
		// username="a&lt;b".
		buff.append("<item xmlns=").append("\"").append("shotly:userinfo:initpw").append("\"");
		buff.append(" username=").append("\"").append(StringUtils.escapeForXML(userName)).append("\"");
		buff.append(" email=").append("\"").append(StringUtils.escapeForXML(email)).append("\"");
		buff.append(">");
		buff.append("</item>");
		return buff.toString();
	}
}
