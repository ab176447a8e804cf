/*
 * Holds one multi-device notification carried in an x element of the shotly:multidevice namespace:
 * the event kind, the original sender and recipient, the notified message ID and an optional
 * subject and body. MultiDeviceProvider fills it while parsing, and MultiDeviceManager reads its
 * getters to notify listeners.
 */
package ly.shot.smack.multidevice;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Message Event package for transfer multi message manager
 */
public class MultiDeviceEvent implements PacketExtension {

	public static final String NAMESPACE = "shotly:multidevice";

	public static final String ELEMENTNAME = "x";

	/**
	 * Child element names that mark the event kind; the provider copies whichever one it meets
	 * into type.
	 */
	public static final String ELEMENT_CAPTURED = "captured";

	public static final String ELEMENT_SENTED = "sented";

	public static final String ELEMENT_OPENED = "opened";

	/**
	 * Child elements whose text becomes subject and body; either stays null when absent.
	 */
	public static final String ELEMENT_SUBJECT = "subject";

	public static final String ELEMENT_BODY = "body";

	private String packetID = null;

	private String origFrom;

	private String origTo;

	private String type;

	private String subject = null;

	private String body = null;

	public MultiDeviceEvent() {
	}

	@Override
	public String getElementName() {
		return ELEMENTNAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	public void setPacketID(String packetID) {
		this.packetID = packetID;
	}

	public String getPacketID() {
		return packetID;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSubject() {
		return subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setOrigFrom(String origFrom) {
		this.origFrom = origFrom;
	}

	public String getOrigFrom() {
		return origFrom;
	}

	public void setOrigTo(String origTo) {
		this.origTo = origTo;
	}

	public String getOrigTo() {
		return origTo;
	}

	@Override
	public String toXML() {
		return null;
	}

	@Override
	public String toString() {
		// Joins the six fields with commas in the order type, origFrom, origTo, packetID, subject,
		// body; unset fields print as null, e.g. opened,null,null,null,null,null when only type is
		// set.
		return new StringBuilder(String.valueOf(type)).append(",").append(origFrom).append(",")
				.append(origTo).append(",").append(packetID).append(",")
				.append(subject).append(",").append(body).toString();
	}
}
