// Stand-in for the Weibo SDK's AccountAPI: the signed-in account's uid and e-mail.
package cyvidex.api;

import cyvidex.Oauth2AccessToken;
import cyvidex.net.RequestListener;

public class AccountAPI extends WeiboAPI {
	public AccountAPI(Oauth2AccessToken _token) {
		super(_token);
	}

	public void getUid(RequestListener _listener) {
		request("account/get_uid.json", "", _listener);
	}

	public void getEmail(RequestListener _listener) {
		request("account/profile/email.json", "", _listener);
	}
}
