// Stand-in for the Weibo SDK's WeiboDialogError: the sign-in could not reach the server.
package cyvidex;

public class WeiboDialogError extends Exception {
	public WeiboDialogError(String _message) {
		super(_message);
	}
}
