/*
 * Parses the x extension of a message event into a TMessageEvent, reading tokens until the closing
 * x tag.
 */
package ly.shot.smack.msgevent;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class TMessageEventProvider implements PacketExtensionProvider {

	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		TMessageEvent messageEvent = new TMessageEvent();
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				// id, subject and body take the element's text via nextText; opened and captured
				// are flags set just by the element being present, whatever its content.
				if (parser.getName().equals("id")) {
					messageEvent.setPacketID(parser.nextText());
				}
				if (parser.getName().equals("subject")) {
					messageEvent.setSubject(parser.nextText());
				}
				if (parser.getName().equals("body")) {
					messageEvent.setBody(parser.nextText());
				}
				if (parser.getName().equals("opened")) {
					messageEvent.setOpened(true);
				}
				if (parser.getName().equals("captured")) {
					messageEvent.setCaptured(true);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// Only an x end tag stops the loop; end tags of the child elements are skipped.
				if (parser.getName().equals("x")) {
					done = true;
				}
			}
		}
		return messageEvent;
	}

}
