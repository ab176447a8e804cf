package ly.shot.smack.userinfo;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class ChangePWReq extends IQ {
	
	private String userName = null;// 用户名（必填）
	private String password = null;// 密码（必填）
	private String initKey = null;// 重置密码的id

	public ChangePWReq(String userName, String password, String initKey) {
		super();
		// The type is fixed to SET here, so callers do not set it.
		super.setType(IQ.Type.SET);
		this.userName = userName;
		this.password = password;
		this.initKey = initKey;
	}

	@Override
    public String getChildElementXML() {
		StringBuffer buff;
		buff = new StringBuffer();
		// username and password are always written; initkey is optional and, as in ThirdPartyReq,
		// left out when null. Each value goes straight to escapeForXML.
		buff.append("<item xmlns=").append("\"").append("shotly:userinfo:chgpw").append("\"");
		buff.append(" username=").append("\"").append(StringUtils.escapeForXML(userName)).append("\"");
		buff.append(" password=").append("\"").append(StringUtils.escapeForXML(password)).append("\"");
		if (initKey != null) {
			buff.append(" initkey=").append("\"").append(StringUtils.escapeForXML(initKey)).append("\"");
		}
		buff.append(">");
		buff.append("</item>");
		return buff.toString();
	}

}
