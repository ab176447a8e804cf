// Stand-in for the old Facebook SDK's SessionEvents: tells the registered listeners of sign-in and logout.
package facebook.android;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SessionEvents {
	private static final Set<AuthListener> mAuthListeners = new CopyOnWriteArraySet<>();
	private static final Set<LogoutListener> mLogoutListeners = new CopyOnWriteArraySet<>();

	public interface AuthListener {
		void onAuthSucceed();
		void onAuthFail(String _error);
	}

	public interface LogoutListener {
		void onLogoutBegin();
		void onLogoutFinish();
	}

	public static void addAuthListener(AuthListener _listener) {
		mAuthListeners.add(_listener);
	}

	public static void addLogoutListener(LogoutListener _listener) {
		mLogoutListeners.add(_listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String _error) {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthFail(_error);
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : mLogoutListeners) {
			listener.onLogoutBegin();
		}
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : mLogoutListeners) {
			listener.onLogoutFinish();
		}
	}
}
