/*
 * Builds the item child element for a third-party login IQ. Each of vendor, vtoken and resource is
 * written as an XML-escaped attribute only when it has been set. ThirdPartyManager fills all three
 * through the setters and sets the IQ type.
 */
package ly.shot.smack.thirdparty;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class ThirdPartyReq extends IQ {

	private String vendor = null;// 第三方标识号（必填）
	private String vtoken = null;// 认证信息（必填）
	private String vtoken_secret = null;// 认证信息
	private String resource = null;// 登陆设备号（必填）

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public void setVToken(String vtoken) {
		this.vtoken = vtoken;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	@Override
    public String getChildElementXML() {

		StringBuffer buff;
		buff = new StringBuffer();
		// Example: vendor "v1", vtoken "a&b" and no resource give <item
		// xmlns="shotly:thirdparty:login" vendor="v1" vtoken="a&amp;b"></item>.
		buff.append("<item xmlns=").append("\"").append("shotly:thirdparty:login").append("\"");
		if (vendor != null) {
			buff.append(" vendor=").append("\"").append(StringUtils.escapeForXML(vendor)).append("\"");
		}
		if (vtoken != null) {
			buff.append(" vtoken=").append("\"").append(StringUtils.escapeForXML(vtoken)).append("\"");
		}
		if (resource != null) {
			buff.append(" resource=").append("\"").append(StringUtils.escapeForXML(resource)).append("\"");
		}
		buff.append(">");
		buff.append("</item>");
		
		return buff.toString();

	}
}
