/*
 * Writes only the child element; the type, id and addresses come from the IQ base class.
 */
package ly.shot.smack.pingpong;

import org.jivesoftware.smack.packet.IQ;

/**
 * A XEP-0199 ping, as PingProvider builds it for an incoming ping IQ.
 */
public class Ping extends IQ {

	@Override
	public String getChildElementXML() {
		return "<ping xmlns=\"urn:xmpp:ping\"/>";
	}

}
