/*
 * Parses an invite IQ reply. parseIQ accepts only a send element and hands the parser to
 * parseSend, which builds an InviteRes from any result child until the closing send tag.
 */
package ly.shot.smack.invite;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InviteProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		// Any other element name aborts with UnsupportedOperationException carrying that name.
		if (!parser.getName().equals(InviteReq.ELEMENT_SEND)) {
			throw new UnsupportedOperationException(parser.getName());
		}

		return parseSend(parser);
	}

	private IQ parseSend(XmlPullParser parser) throws XmlPullParserException, IOException {
		InviteRes response = new InviteRes();
		boolean done = false;

		while (!done) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				
				// <result></result>
				if (parser.getName().equals("result")) {
					InviteRes.Result result = new InviteRes.Result();
					result.setResultCode(parser.getAttributeValue("", "code"));
					result.setResultMsg(parser.getAttributeValue("", "display"));

					// A later result element replaces an earlier one, so the last one wins.
					response.setResult(result);
				}

			} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(InviteReq.ELEMENT_SEND)) {
				done = true;
			}

		}

		return response;
	}

}
