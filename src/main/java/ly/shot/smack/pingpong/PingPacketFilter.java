/*
 * Passes only packets that are Ping instances, which PingProvider produces for urn:xmpp:ping IQs.
 */
package ly.shot.smack.pingpong;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

public class PingPacketFilter implements PacketFilter {

	@Override
	public boolean accept(Packet packet) {
		return packet instanceof Ping;
	}

}
