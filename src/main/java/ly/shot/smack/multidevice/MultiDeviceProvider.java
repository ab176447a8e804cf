/*
 * Turns the x element of the shotly:multidevice namespace into a MultiDeviceEvent by walking its
 * children with a pull parser until the closing x tag.
 */
package ly.shot.smack.multidevice;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The provider parse to provide the multi message
 * 
 * message packet parse to MultiDeviceEvent Object
 */
public class MultiDeviceProvider implements PacketExtensionProvider {

	public MultiDeviceProvider() {

	}

	@Override
	public PacketExtension parseExtension(XmlPullParser parser)
			throws Exception {
		MultiDeviceEvent multiDeviceEvent = new MultiDeviceEvent();
		boolean done = false;

		while (!done) {
			// Reading starts with next(), so the parser is expected to sit on the opening x tag
			// when called.
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {

				if (parser.getName().equals(MultiDeviceEvent.ELEMENT_SUBJECT)) {
					multiDeviceEvent.setSubject(parser.nextText());
				}

				if (parser.getName().equals(MultiDeviceEvent.ELEMENT_BODY)) {
					multiDeviceEvent.setBody(parser.nextText());
				}

				// Any of sented, opened or captured sets the type to that element's name and reads
				// its id, origFrom and origTo attributes; a later such element overwrites an
				// earlier one.
				if (parser.getName().equals(MultiDeviceEvent.ELEMENT_SENTED)
						|| parser.getName().equals(
								MultiDeviceEvent.ELEMENT_OPENED)
						|| parser.getName().equals(
								MultiDeviceEvent.ELEMENT_CAPTURED)) {
					multiDeviceEvent.setPacketID(parser.getAttributeValue("",
							"id"));
					multiDeviceEvent.setType(parser.getName());
					multiDeviceEvent.setOrigFrom(parser.getAttributeValue("",
							"origFrom"));
					multiDeviceEvent.setOrigTo(parser.getAttributeValue("",
							"origTo"));
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				// Only the closing x tag ends the loop, so closing tags of children such as
				// subject or body are passed over.
				if (parser.getName().equals(MultiDeviceEvent.ELEMENTNAME)) {
					done = true;
				}
			}
		}
		return multiDeviceEvent;
	}

}
