/*
 * Parses replies in the two shotly:roster namespaces into ShotlyRosterRes, choosing a parser by
 * the namespace of the element the parser sits on.
 */
package ly.shot.smack.roster;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ShotlyRosterProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IQ iq;
	
		if (parser.getNamespace().equals(ShotlyRosterReq.NAMESAPCE_REMOVE)) {
			iq = parseRemove(parser);
		} else if (parser.getNamespace().equals(ShotlyRosterReq.NAMESAPCE_SUGGEST)) {
			iq = parseSuggest(parser);
		} else {
			// Any other namespace is rejected with the element name as the message.
			throw new UnsupportedOperationException(parser.getName());
		}
		return iq;
	}

	private IQ parseRemove(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		ShotlyRosterRes res = new ShotlyRosterRes();
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {

				// A result element sets code and display; attributes that are absent come back as
				// null, and a later result replaces an earlier one.
				if (parser.getName().equals("result")) {
					ShotlyRosterRes.Result result = new ShotlyRosterRes.Result();
					result.setResultCode(parser.getAttributeValue("", "code"));
					result.setResultMsg(parser.getAttributeValue("", "display"));
					res.setResult(result);
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				// The first closing item tag ends parsing.
				if (parser.getName().equals("item")) {
					done = true;
				}
			}
		}
		return res;
	}

	private IQ parseSuggest(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		ShotlyRosterRes res = new ShotlyRosterRes();
		// depth of the enclosing item element, nested items are suggestions
		int depth = parser.getDepth();
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {

				if (parser.getName().equals("result")) {
					ShotlyRosterRes.Result result = new ShotlyRosterRes.Result();
					result.setResultCode(parser.getAttributeValue("", "code"));
					result.setResultMsg(parser.getAttributeValue("", "display"));
					res.setResult(result);
				}
				// Each item start tag inside the reply becomes one SuggestRoster, read from its
				// id, jid, nick, type and username attributes.
				if (parser.getName().equals("item")) {
					ShotlyRosterRes.SuggestRoster roster = new ShotlyRosterRes.SuggestRoster();
					roster.setID(parser.getAttributeValue("", "id"));
					roster.setJID(parser.getAttributeValue("", "jid"));
					roster.setNickName(parser.getAttributeValue("", "nick"));
					roster.setType(parser.getAttributeValue("", "type"));
					roster.setUserName(parser.getAttributeValue("", "username"));
					res.addSuggestRoster(roster);
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				// Nested items close one level deeper than the enclosing item: if the outer item
				// is at depth 2, each inner item ends at depth 3 and is skipped, and only the
				// outer closing tag at depth 2 stops the loop.
				if (parser.getName().equals("item") && parser.getDepth() <= depth) {
					done = true;
				}
			}
		}
		return res;
	}

}
