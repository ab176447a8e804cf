/*
 * Builds the logout request's item element, which carries only the shotly:userinfo:exit namespace.
 * The constructor fixes the IQ type as SET.
 */
package ly.shot.smack.userinfo;

import org.jivesoftware.smack.packet.IQ;

public class ExitUserReq extends IQ {
	
	public ExitUserReq() {
		super.setType(IQ.Type.SET);
	}

	@Override
    public String getChildElementXML() {
		StringBuffer buff;
		buff = new StringBuffer();
		buff.append("<item xmlns=").append("\"").append("shotly:userinfo:exit").append("\"");
		buff.append(">");
		buff.append("</item>");
		return buff.toString();
	}

}
