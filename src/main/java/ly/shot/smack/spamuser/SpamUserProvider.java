/*
 * Turns the body of an addspamuser reply into a SpamUserRes. parseIQ checks the element name and
 * hands off to parseAdd. parseAdd walks parser events until the closing addspamuser tag, copying
 * the code and display attributes of any result element.
 */
package ly.shot.smack.spamuser;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SpamUserProvider implements IQProvider {

	@Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
		String elementName = parser.getName();
		if (elementName.equals(SpamUserReq.ELEMENTNAME)) {
			return parseAdd(parser);
		} else{
			// Any other element name is rejected rather than parsed.
			throw new UnsupportedOperationException(elementName);
		}
	}

	private SpamUserRes parseAdd(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		SpamUserRes result = new SpamUserRes();
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				// If several result elements appear, the last one's attributes win. A missing
				// attribute is stored as null, replacing the empty-string default.
				if (parser.getName().equals("result")) {
					result.setResultCode(parser.getAttributeValue("", "code"));
					result.setResultMsg(parser.getAttributeValue("", "display"));
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals(SpamUserReq.ELEMENTNAME)) {
					done = true;
				}
			}
		}
		return result;
	}

}
