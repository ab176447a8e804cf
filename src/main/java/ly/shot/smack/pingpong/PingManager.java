/*
 * Answers XMPP pings on a connection: registerPing adds the reply listener and the urn:xmpp:ping
 * IQ provider, and destroy removes both.
 */
package ly.shot.smack.pingpong;

import org.jivesoftware.smack.TXMPPConnection;
import org.jivesoftware.smack.provider.ProviderManager;

public class PingManager {

	private TXMPPConnection connection;

	private PingPacketListener listener;

	public PingManager(TXMPPConnection connection) {
		this.connection = connection;
		listener = new PingPacketListener(this.connection);
	}

	public void registerPing() {
		// Nothing is registered while disconnected, so registerPing has to be called again once
		// connected.
		if (connection.isConnected()) {
			connection.addPacketListener(listener, new PingPacketFilter());
			ProviderManager.getInstance().addIQProvider("ping", "urn:xmpp:ping", new PingProvider());
		}
	}

	public void destroy() {
		if (connection != null) {
			connection.removePacketListener(listener);
		}
		ProviderManager.getInstance().removeIQProvider("ping","urn:xmpp:ping");
	}

	@Override
	protected void finalize() throws Throwable {
		destroy();
		super.finalize();
	}

}
