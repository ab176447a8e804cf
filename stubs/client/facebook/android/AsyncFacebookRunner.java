// Stand-in for the old Facebook SDK's AsyncFacebookRunner: only logout, which ends the local session.
package facebook.android;

import android.content.Context;

public class AsyncFacebookRunner {
	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook _facebook) {
		mFacebook = _facebook;
	}

	// Clears the session in memory and in SessionStore, then calls _listener on the calling thread.
	public void logout(Context _context, BaseRequestListener _listener) {
		mFacebook.mAccessToken = null;
		mFacebook.mAccessExpires = 0;
		SessionStore.clear(_context);
		_listener.onComplete("true", null);
	}
}
