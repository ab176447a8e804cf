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

public class ChangePWManager {
	
	private Connection connection = null;
	private IQProvider provider = new ChangePWProvider();

	public ChangePWManager(Connection connection) {
		this.connection = connection;
		// The registry is process-wide. The first provider registered for item in this namespace
		// is the one used.
		if (ProviderManager.getInstance().getIQProvider("item",
				"shotly:userinfo:chgpw") == null) {
			ProviderManager
					.getInstance()
					.addIQProvider("item", "shotly:userinfo:chgpw", provider);
		}

	}
	
	/**
	 * 
	 * 修改用户密码接口
	 * 
	 * @param userName 用户名（必填）
	 * 
	 * @param password 密码（必填）
	 * 
	 * @param initKey 重置密码的id
	 * 
	 * @return CommonRes
	 * 
	 * @throws XMPPException
	 */
	public IQ changePassword(String userName, String password, String initKey) throws XMPPException {
		// The request sets its own SET type in its constructor.
		ChangePWReq request = new ChangePWReq(userName, password, initKey);
		// The collector comes first so that a fast reply is caught. Cancel below unregisters it,
		// and null means the reply timed out.
		PacketFilter responseFilter = new PacketIDFilter(request.getPacketID());
		PacketCollector collector = connection
				.createPacketCollector(responseFilter);

		connection.sendPacket(request);

		// An error reply without the item element is a plain IQ; the cast below relies on the
		// registered provider building a CommonRes for any other reply.
		IQ response = (IQ) collector
				.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();

		if (response == null) {
			throw new XMPPException("No response from server");
		} else if (response.getError() != null) {
			throw new XMPPException(response.getError());
		} else {
			return (CommonRes) response;
		}
	}

}
