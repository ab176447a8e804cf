/*
 * Parses the reply to a logout request into a CommonRes. It copies the code and display attributes
 * of the result element and stops at the closing item tag. ExitUserManager registers it for item
 * in the shotly:userinfo:exit namespace.
 */
package ly.shot.smack.userinfo;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ExitUserProvider implements IQProvider {

	@Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
		boolean done = false;
		CommonRes response = new CommonRes();
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("result")) {
					String code = parser.getAttributeValue("", "code");
					String dis = parser.getAttributeValue("", "display");
					response.setCode(code);
					response.setDisplay(dis);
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
