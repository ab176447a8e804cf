/*
 * Builds the addspamuser IQ child element that SpamUserManager sends; the manager sets the IQ
 * type. The two constants also key the provider registration, so the request element and the reply
 * parser share one name and namespace.
 */
package ly.shot.smack.spamuser;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class SpamUserReq extends IQ {
	
	public static final String NAMESAPCE = "shotly:spam";// iq namespace
	public static final String ELEMENTNAME = "addspamuser";// node name
	private String spamjid = null;// 骚扰用户jid

	/**
	 * 添加垃圾用户列表
	 * 
	 * @param spamjid 骚扰用户jid
	 */
	public SpamUserReq(String spamjid) {
		this.spamjid = spamjid;
	}

	@Override
	public String getChildElementXML() {
		StringBuffer buff;
		buff = new StringBuffer();
		
		// With spamjid "x&y" this builds <addspamuser xmlns="shotly:spam"
		// spamjid="x&amp;y"></addspamuser>.
		buff.append("<").append(ELEMENTNAME).append(" xmlns=").append("\"")
				.append(NAMESAPCE).append("\"");
		// A null JID leaves the spamjid attribute out instead of writing an empty value.
		if (spamjid != null) {
			buff.append(" spamjid=").append("\"").append(StringUtils.escapeForXML(spamjid)).append("\"");
		}
		buff.append(">");
		buff.append("</").append(ELEMENTNAME).append(">");
		return buff.toString();
	}
	
}
