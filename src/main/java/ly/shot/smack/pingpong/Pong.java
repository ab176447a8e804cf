/*
 * A result IQ with no child element, sent as the ping reply.
 */
package ly.shot.smack.pingpong;

import org.jivesoftware.smack.packet.IQ;

public class Pong extends IQ {

	public Pong() {
		this.setType(Type.RESULT);
	}

	@Override
	public String getChildElementXML() {
		return null;
	}

}
