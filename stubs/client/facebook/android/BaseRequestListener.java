// Stand-in for the old Facebook SDK's BaseRequestListener: what the caller of a finished request hears.
package facebook.android;

public abstract class BaseRequestListener {
	public abstract void onComplete(String _response, Object _state);
}
