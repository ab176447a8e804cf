/*
 * Replies to each accepted ping with a Pong result that reuses the ping's packet ID and swaps its
 * to and from addresses, so the sender can match the reply.
 */
package ly.shot.smack.pingpong;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.TXMPPConnection;
import org.jivesoftware.smack.packet.Packet;

public class PingPacketListener implements PacketListener {

	private TXMPPConnection connection;

	public PingPacketListener(TXMPPConnection connection) {
		this.connection = connection;
	}

	@Override
	public void processPacket(Packet packet) {
		if (packet != null) {
			Pong pong = new Pong();
			pong.setPacketID(packet.getPacketID());
			pong.setFrom(packet.getTo());
			pong.setTo(packet.getFrom());
			connection.sendPacket(pong);
		}
	}

}
