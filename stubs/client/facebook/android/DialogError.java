// Stand-in for the old Facebook SDK's DialogError: the sign-in could not reach the server.
package facebook.android;

public class DialogError extends Exception {
	public DialogError(String _message) {
		super(_message);
	}
}
