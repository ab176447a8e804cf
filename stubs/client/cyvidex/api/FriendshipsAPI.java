// Stand-in for the Weibo SDK's FriendshipsAPI: the ids of a user's friends.
package cyvidex.api;

import cyvidex.Oauth2AccessToken;
import cyvidex.net.RequestListener;

public class FriendshipsAPI extends WeiboAPI {
	public FriendshipsAPI(Oauth2AccessToken _token) {
		super(_token);
	}

	public void friendsIds(String _uid, RequestListener _listener) {
		request("friendships/friends/ids.json", "uid=" + encode(_uid) + "&", _listener);
	}
}
