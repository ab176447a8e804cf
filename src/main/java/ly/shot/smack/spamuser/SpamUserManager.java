/*
 * Sends a SET IQ that adds one JID to the server's spam list and waits for the reply. The
 * constructor registers SpamUserProvider in the process-wide ProviderManager for the addspamuser
 * element in the shotly:spam namespace. That registration is what makes addSpamuser's reply arrive
 * as a SpamUserRes. addSpamuser builds the request, listens for its packet ID, sends it, and
 * blocks for up to the configured reply timeout.
 */
package ly.shot.smack.spamuser;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * 
 * 添加垃圾用户列表业务
 *
 */
public class SpamUserManager {
	
	private Connection connection = null;
	private IQProvider provider = new SpamUserProvider();

	public SpamUserManager(Connection connection) {
		this.connection = connection;
		// The provider table is shared by every connection. Only the first registration for this
		// element and namespace takes effect, and later managers reuse it.
		if (ProviderManager.getInstance().getIQProvider(
				SpamUserReq.ELEMENTNAME, SpamUserReq.NAMESAPCE) == null) {
			ProviderManager.getInstance().addIQProvider(
					SpamUserReq.ELEMENTNAME, SpamUserReq.NAMESAPCE, provider);
		}

	}

	/**
	 * 
	 * 添加垃圾用户列表
	 * 
	 * @param spamJID 骚扰用户jid (不可以为空)
	 * 
	 * @return SpamUserRes
	 * 
	 * @throws XMPPException
	 */
	public SpamUserRes addSpamuser(String spamJID)
			throws XMPPException {

		SpamUserReq request = new SpamUserReq(spamJID);
		request.setType(IQ.Type.SET);
		PacketFilter responseFilter = new PacketIDFilter(request
				.getPacketID());
		// The collector is opened before sending so that a reply which comes back at once is still
		// caught. It matches only the packet carrying this request's ID.
		PacketCollector collector = connection
				.createPacketCollector(responseFilter);

		connection.sendPacket(request);

		IQ response = (IQ) collector
				.nextResult(SmackConfiguration.getPacketReplyTimeout());
		// Cancelling here, before the checks below, detaches the collector whether or not a reply
		// came.
		collector.cancel();

		// Null means the timeout passed with no reply.
		if (response == null) {
			throw new XMPPException("No response from server");
		} else if (response.getError() != null) {
			throw new XMPPException(response.getError());
		} else {
			// The cast holds when the reply was built by the provider registered in the
			// constructor.
			return (SpamUserRes) response;
		}
	}

}
