/*
 * Sends a user name and email in a SET IQ in the shotly:userinfo:initpw namespace, then blocks
 * until the reply arrives or the configured timeout passes. The constructor registers
 * InitPWProvider for that element and namespace in the shared ProviderManager. Because of that,
 * the reply is parsed into a CommonRes before initPassword returns it.
 */
package ly.shot.smack.userinfo;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;

public class InitPWManager {

	private Connection connection = null;
	private IQProvider provider = new InitPWProvider();

	public InitPWManager(Connection connection) {
		this.connection = connection;
		if (ProviderManager.getInstance().getIQProvider("item",
				"shotly:userinfo:initpw") == null) {
			ProviderManager
					.getInstance()
					.addIQProvider("item", "shotly:userinfo:initpw", provider);
		}

	}

	/**
	 * 
	 * 初始化用户密码
	 * 
	 * @param userName
	 *            用户名（必填）
	 * 
	 * @param email
	 *            邮箱（必填）
	 * 
	 * @return CommonRes
	 * 
	 * @throws XMPPException
	 */
	public CommonRes initPassword(String userName, String email) throws XMPPException {
		InitPWReq request = new InitPWReq(userName, email);
		PacketFilter responseFilter = new PacketIDFilter(request.getPacketID());
		// The collector is opened before sending so that a quick reply with this packet ID is
		// still caught. It is cancelled right after the wait so it does not stay on the
		// connection.
		PacketCollector collector = connection
				.createPacketCollector(responseFilter);

		connection.sendPacket(request);

		IQ response = (IQ) collector
				.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();

		// No reply within the timeout gives null and an exception. An error reply becomes an
		// exception carrying the server's error.
		if (response == null) {
			throw new XMPPException("No response from server");
		} else if (response.getError() != null) {
			throw new XMPPException(response.getError());
		} else {
			return (CommonRes) response;
		}
	}

}
