/*
 * Parses a third-party login reply into a ThirdPartyRes. It reads code and display from a result
 * element, and username and domain from a userinfo element. Parsing stops at the closing item tag.
 */
package ly.shot.smack.thirdparty;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ThirdPartyProvider implements IQProvider {

	public ThirdPartyProvider() {
		super();
	}

	@Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
		boolean done = false;
		ThirdPartyRes response = new ThirdPartyRes();
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				// Elements other than result and userinfo are stepped over and their attributes
				// ignored. A repeated element overwrites the earlier values.
				if (parser.getName().equals("result")) {
					String code = parser.getAttributeValue("", "code");
					String dis = parser.getAttributeValue("", "display");
					response.setCode(code);
					response.setDisplay(dis);

				} else if (parser.getName().equals("userinfo")) {// 如果登陆成功
					String username = parser.getAttributeValue("", "username");
					String domain = parser.getAttributeValue("", "domain");
					response.setUserName(username);
					response.setDomain(domain);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("item")) {
					done = true;
				}
			}
		}
		return response;
	}

}
