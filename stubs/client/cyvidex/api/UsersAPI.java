// Stand-in for the Weibo SDK's UsersAPI: a user's profile.
package cyvidex.api;

import cyvidex.Oauth2AccessToken;
import cyvidex.net.RequestListener;

public class UsersAPI extends WeiboAPI {
	public UsersAPI(Oauth2AccessToken _token) {
		super(_token);
	}

	public void show(long _uid, RequestListener _listener) {
		request("users/show.json", "uid=" + _uid + "&", _listener);
	}
}
