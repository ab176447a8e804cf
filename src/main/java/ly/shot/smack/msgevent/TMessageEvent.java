/*
 * A mutable holder for the extension: setters fill it, toXML writes it out, and getEventTypes
 * lists the flags that are set. Whether the packet id is null is the only thing that tells a
 * request from a notification.
 */
package ly.shot.smack.msgevent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The x extension in shotly:message:event. Without a packet id it requests opened/captured
 * events for its message; with one it notifies them for the message of that id.
 */
public class TMessageEvent implements PacketExtension {

	private boolean mOpened = false;
	private boolean mCaptured = false;
	/**
	 * Null marks a request, as isMessageEventRequest shows; any set value makes the extension a
	 * notification.
	 */
	private String mPacketID = null;
	private String mSubject = null;
	private String mBody = null;

	@Override
	public String getElementName() {
		return "x";
	}

	@Override
	public String getNamespace() {
		return "shotly:message:event";
	}

	public void setOpened(boolean _opened) {
		mOpened = _opened;
	}

	public void setCaptured(boolean _captured) {
		mCaptured = _captured;
	}

	public void setPacketID(String _packetID) {
		mPacketID = _packetID;
	}

	public String getPacketID() {
		return mPacketID;
	}

	public void setSubject(String _subject) {
		mSubject = _subject;
	}

	public String getSubject() {
		return mSubject;
	}

	public void setBody(String _body) {
		mBody = _body;
	}

	public String getBody() {
		return mBody;
	}

	public boolean isMessageEventRequest() {
		return mPacketID == null;
	}

	/**
	 * "opened" and/or "captured", in that order.
	 */
	public Iterator<String> getEventTypes() {
		// A new list is built on each call, so the iterator shows the flags as they are at that
		// moment.
		List<String> types = new ArrayList<String>();
		if (mOpened) {
			types.add("opened");
		}
		if (mCaptured) {
			types.add("captured");
		}
		return types.iterator();
	}

	/**
	 * The events as empty elements, then id, subject and body as escaped text when set.
	 */
	@Override
	public String toXML() {
		// Example: with opened set and packet id "m1", the output is <x
		// xmlns="shotly:message:event"><opened/><id>m1</id></x>.
		StringBuilder buf = new StringBuilder();
		buf.append("<x xmlns=\"shotly:message:event\">");
		if (mOpened) {
			buf.append("<opened/>");
		}
		if (mCaptured) {
			buf.append("<captured/>");
		}
		appendText(buf, "id", mPacketID);
		appendText(buf, "subject", mSubject);
		appendText(buf, "body", mBody);
		buf.append("</x>");
		return buf.toString();
	}

	/**
	 * Null text leaves the element out. Other text is escaped, so & or < in a body cannot break
	 * the stanza.
	 */
	private static void appendText(StringBuilder _buf, String _name, String _text) {
		if (_text != null) {
			_buf.append('<').append(_name).append('>').append(StringUtils.escapeForXML(_text))
					.append("</").append(_name).append('>');
		}
	}

}
