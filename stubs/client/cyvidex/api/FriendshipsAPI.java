// Stand-in for the Weibo SDK's FriendshipsAPI: the ids of a user's friends.
package cyvidex.api;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import cyvidex.Oauth2AccessToken;
import cyvidex.net.RequestListener;

public class FriendshipsAPI extends WeiboAPI {
	public FriendshipsAPI(Oauth2AccessToken _token) {
		super(_token);
	}

	public void friendsIds(String _uid, RequestListener _listener) {
		request("friendships/friends/ids.json", "uid=" + URLEncoder.encode(_uid, StandardCharsets.UTF_8) + "&", _listener);
	}
}
