/*
 * Logs in with a third-party vendor token. The connection first logs in anonymously, then sends a
 * SET IQ carrying vendor, token and resource in the shotly:thirdparty:login namespace. On a
 * success code it switches the connection to the user name the server returns. The constructor
 * registers ThirdPartyProvider for that element and namespace so the reply arrives as a
 * ThirdPartyRes. The three-argument login delegates to the four-argument one with the configured
 * reply timeout.
 */
package ly.shot.smack.thirdparty;

import ly.shot.smack.Result;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.TXMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * 
 * 第三方登陆，获取用户名业务，调用该类方法，先判断连接，如果未建立连接提示用户建立连接。 调用 new
 * connection()方法返回之后调用switchUser(user,resource)方法，返回用户名、域
 * 
 */
public class ThirdPartyManager {

	private TXMPPConnection connection = null;
	private IQProvider provider = new ThirdPartyProvider();

	public ThirdPartyManager(TXMPPConnection connection) {
		this.connection = connection;
		if (ProviderManager.getInstance().getIQProvider("item",
				"shotly:thirdparty:login") == null) {
			ProviderManager.getInstance().addIQProvider("item",
					"shotly:thirdparty:login", provider);
		}

	}

	/**
	 * 第三方登陆，使用默认timeout登陆，必须在建立了连接之后调用
	 * 
	 * @param vendor
	 *            第三方标识号（必填）
	 * @param vtoken
	 *            认证信息（必填）
	 * @param resource
	 *            登陆设备号（必填）
	 * @return 登陆成功返回 "SUCCESS"，否则返回空字符串
	 * @throws XMPPException
	 */
	public String login(String vendor, String vtoken, String resource)
			throws XMPPException {
		return login(vendor, vtoken, resource,
				SmackConfiguration.getPacketReplyTimeout());
	}

	/**
	 * 第三方登陆，必须在建立了连接之后调用
	 * 
	 * @param vendor
	 *            第三方标识号（必填）
	 * @param vtoken
	 *            认证信息（必填）
	 * @param resource
	 *            登陆设备号（必填）
	 * @param timeout_ms
	 *            自定义超时时间
	 * @return 登陆成功返回 "SUCCESS"，否则返回空字符串
	 * @throws XMPPException
	 */
	public String login(String vendor, String vtoken, String resource,
			long timeout_ms) throws XMPPException {
		String result = "";

		// The anonymous login happens before the request is built. If it throws, nothing is sent.
		connection.loginAnonymously();

		ThirdPartyReq request = new ThirdPartyReq();
		request.setType(IQ.Type.SET);
		request.setVendor(vendor);
		request.setVToken(vtoken);
		request.setResource(resource);

		// The collector is opened before sending so that the reply with this packet ID is not
		// missed. It is cancelled right after the wait.
		PacketFilter responseFilter = new PacketIDFilter(request.getPacketID());
		PacketCollector collector = connection
				.createPacketCollector(responseFilter);

		connection.sendPacket(request);
		IQ response = (IQ) collector
				.nextResult(timeout_ms);
		collector.cancel();

		// Null means timeout_ms passed with nothing received. An error reply is turned into an
		// exception carrying the server's error.
		if (response == null) {
			throw new XMPPException("No response from server");
		} else if (response.getError() != null) {
			throw new XMPPException(response.getError());
		} else if (((ThirdPartyRes) response).getCode().equals(Result.CODE_RESULT_SUCCESS)) {// 如果登陆成功，切换用户
			result = "SUCCESS";
			// Switches using the user name from the reply together with the caller's own resource
			// argument.
			connection.switchUser(((ThirdPartyRes) response).getUserName(), resource);
		} 

		return result;
	}

}
