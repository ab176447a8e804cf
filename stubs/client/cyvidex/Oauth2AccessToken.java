// Stand-in for the Weibo SDK's Oauth2AccessToken: the token only; the expiry it is given is dropped, so no token expires.
package cyvidex;

public class Oauth2AccessToken {
	private String mToken;

	public Oauth2AccessToken(String _token, String _expiresIn) {
		mToken = _token;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String _token) {
		mToken = _token;
	}
}
