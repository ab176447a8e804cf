/*
 * Extends Smack's XMPPConnection so that the newest instance is kept in a static field and a
 * session opened anonymously can be relabelled as a named user's. Each constructor call replaces
 * the shared instance that getInstance and getInitializedInstance hand out. switchUser writes
 * XMPPConnection's private login fields through setField's reflection, then uses the
 * package-visible config and roster before it sends presence.
 */
package org.jivesoftware.smack;

import java.lang.reflect.Field;

import org.jivesoftware.smack.packet.Presence;

/**
 * The app's connection. It lives in Smack's package for access to the package-private members of
 * XMPPConnection, which switchUser needs. The last one created is the process-wide instance.
 */
public class TXMPPConnection extends XMPPConnection {

	/**
	 * Written by the constructor and read from any thread, so volatile makes the latest assignment
	 * visible to later getInstance calls.
	 */
	private static volatile TXMPPConnection mInstance = null;

	/**
	 * The new connection becomes the one getInstance returns.
	 */
	public TXMPPConnection(ConnectionConfiguration _config) {
		super(_config);
		mInstance = this;
	}

	/**
	 * Null until a connection has been created.
	 */
	public static TXMPPConnection getInstance() {
		return mInstance;
	}

	/**
	 * Makes a new, unconnected instance. The previous one is left as it is.
	 */
	public static TXMPPConnection getInitializedInstance(ConnectionConfiguration _config) {
		return new TXMPPConnection(_config);
	}

	/**
	 * Called once the server has turned this session (opened by loginAnonymously) into _user's. No
	 * authentication is sent: the client state is set as login() sets it, that is the full JID
	 * _user@serviceName/_resource, authenticated and not anonymous, then the roster is loaded and
	 * available presence sent. The login info kept for Smack's reconnection has no password, so an
	 * automatic re-login fails with an XMPPException and the app has to log in again.
	 */
	public synchronized void switchUser(String _user, String _resource) throws XMPPException {
		// The id is lower-cased and trimmed, so " Alice" and "alice" give the same JID and the
		// same login info.
		String name = _user.toLowerCase().trim();
		String jid = name + "@" + getServiceName();
		if (_resource != null) {
			jid = jid + "/" + _resource;
		}
		setField("user", jid);
		setField("anonymous", false);
		setField("authenticated", true);
		config.setLoginInfo(name, "", _resource);
		// A roster kept from an earlier login on this connection is reused rather than replaced.
		if (roster == null) {
			roster = new Roster(this);
		}
		if (config.isRosterLoadedAtLogin()) {
			roster.reload();
		}
		if (config.isSendPresence()) {
			sendPacket(new Presence(Presence.Type.available));
		}
	}

	/**
	 * Sets a private field of XMPPConnection.
	 */
	private void setField(String _name, Object _value) throws XMPPException {
		try {
			// The field is looked up on XMPPConnection and not on getClass(), because the fields
			// are declared there; any reflection failure comes out as an XMPPException naming the
			// field.
			Field field = XMPPConnection.class.getDeclaredField(_name);
			field.setAccessible(true);
			field.set(this, _value);
		} catch (Exception e) {
			throw new XMPPException("Cannot set " + _name, e);
		}
	}

}
