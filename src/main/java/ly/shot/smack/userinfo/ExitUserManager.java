/*
 * Asks the server to log out the current user by sending a SET IQ in the shotly:userinfo:exit
 * namespace and waiting for its reply. The constructor registers ExitUserProvider for that element
 * and namespace so the reply arrives as a CommonRes. exit refuses to send unless the connection is
 * authenticated. It then follows the usual order: open the collector, send, wait, and cancel.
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

/**
 * 
 * 注销用户业务。 注销用户，该接口会触发服务端注销当前用户。
 * 
 */
public class ExitUserManager {

	private Connection connection = null;
	private IQProvider provider = new ExitUserProvider();

	public ExitUserManager(Connection connection) {
		this.connection = connection;
		if (ProviderManager.getInstance().getIQProvider("item",
				"shotly:userinfo:exit") == null) {
			ProviderManager
					.getInstance()
					.addIQProvider("item", "shotly:userinfo:exit", provider);
		}

	}

	/**
	 * 
	 * 注销用户，需要已登陆
	 * 
	 * @return CommonRes
	 * 
	 * @throws XMPPException
	 */
	public CommonRes exit() throws XMPPException {

		// This check runs before any collector is created. An unauthenticated call therefore sends
		// nothing and leaves nothing to cancel.
		if(!connection.isAuthenticated()){
			throw new XMPPException("Need to Login");
		}
		
		ExitUserReq request = new ExitUserReq();
		PacketFilter responseFilter = new PacketIDFilter(request.getPacketID());
		PacketCollector collector = connection
				.createPacketCollector(responseFilter);

		connection.sendPacket(request);

		IQ response = (IQ) collector
				.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();

		// Null means the configured reply timeout passed with no reply. A server error reply
		// becomes an exception carrying that error.
		if (response == null) {
			throw new XMPPException("No response from server");
		} else if (response.getError() != null) {
			throw new XMPPException(response.getError());
		} else {
			return (CommonRes) response;
		}
	}

}
