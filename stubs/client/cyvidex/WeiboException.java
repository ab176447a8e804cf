// Stand-in for the Weibo SDK's WeiboException: the server refused a sign-in or an api call.
package cyvidex;

public class WeiboException extends Exception {
	public WeiboException(String _message) {
		super(_message);
	}
}
