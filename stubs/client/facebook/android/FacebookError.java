// Stand-in for the old Facebook SDK's FacebookError: the server refused a sign-in or a graph request.
package facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String _message) {
		super(_message);
	}
}
