/*
 * Builds Privacy IQs that read (GET) or replace (SET) one named list and passes them to send. send
 * uses the connection that TXMPPConnection.getInstance returns and blocks until the matching reply
 * arrives, the wait times out or the server returns an error. Only one manager is kept: the
 * constructor stores itself in mInstance, and getInstanceFor makes a new one when asked for a
 * different connection. mConnection only decides when a new manager is made.
 */
package ly.shot.smack.Privacy;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.TXMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Privacy;
import org.jivesoftware.smack.packet.PrivacyItem;
import org.jivesoftware.smack.provider.PrivacyProvider;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * Reads and writes named privacy lists (jabber:iq:privacy) over a TXMPPConnection, like Smack's
 * PrivacyListManager.
 */
public class TPrivacyListManager {

	private static TPrivacyListManager mInstance = null;

	private TXMPPConnection mConnection;

	/**
	 * Registers the privacy IQ provider if none is, since the Smack jar does not. The new manager is
	 * the one getInstanceFor returns for _connection.
	 */
	public TPrivacyListManager(TXMPPConnection _connection) {
		mConnection = _connection;
		// Checked first, so a second manager does not replace the provider that is already
		// registered.
		if (ProviderManager.getInstance().getIQProvider("query", "jabber:iq:privacy") == null) {
			ProviderManager.getInstance().addIQProvider("query", "jabber:iq:privacy", new PrivacyProvider());
		}
		// The same monitor that the static synchronized getInstanceFor holds, so both writes of
		// mInstance share one lock.
		synchronized (TPrivacyListManager.class) {
			mInstance = this;
		}
	}

	/**
	 * Only the manager of the last connection asked for is kept.
	 */
	public static synchronized TPrivacyListManager getInstanceFor(TXMPPConnection _connection) {
		// Compared by identity, so a distinct connection object always gets a new manager.
		if (mInstance == null || mInstance.mConnection != _connection) {
			new TPrivacyListManager(_connection);
		}
		return mInstance;
	}

	/**
	 * A result without the list gives an empty one.
	 */
	public TPrivacyList getPrivacyList(String _listName) throws XMPPException {
		Privacy request = new Privacy();
		// A GET that names the list with no items asks for its contents.
		request.setPrivacyList(_listName, new ArrayList<PrivacyItem>());
		request.setType(IQ.Type.GET);
		Packet response = send(request);
		List<PrivacyItem> items = null;
		// A reply of another packet type leaves items null, which TPrivacyList turns into an empty
		// list.
		if (response instanceof Privacy) {
			items = ((Privacy) response).getPrivacyList(_listName);
		}
		return new TPrivacyList(items);
	}

	/**
	 * Replaces the whole list on the server. An empty list is sent as an empty list element.
	 */
	public void createPrivacyList(String _listName, List<PrivacyItem> _items) throws XMPPException {
		Privacy request = new Privacy();
		request.setPrivacyList(_listName, _items);
		request.setType(IQ.Type.SET);
		send(request);
	}

	/**
	 * Sends the request from the user's JID over the current connection (a reconnect makes a new
	 * one) and waits for the reply with the same id.
	 */
	private Packet send(Privacy _request) throws XMPPException {
		TXMPPConnection connection = TXMPPConnection.getInstance();
		_request.setFrom(connection.getUser());
		// The collector exists before the request goes out, so a reply that arrives at once is
		// still caught.
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(_request.getPacketID()));
		Packet response;
		try {
			connection.sendPacket(_request);
			// Waits at most the Smack reply timeout; null means no reply came.
			response = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		} finally {
			// Removed even if sending throws, so collectors do not pile up on the connection.
			collector.cancel();
		}
		if (response == null) {
			throw new XMPPException("No response from server");
		} else if (response.getError() != null) {
			throw new XMPPException(response.getError());
		}
		return response;
	}

}
