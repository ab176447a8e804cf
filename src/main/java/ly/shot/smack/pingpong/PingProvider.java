/*
 * Maps every ping IQ to a fresh Ping without reading any of its content.
 */
package ly.shot.smack.pingpong;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class PingProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		return new Ping();
	}

}
