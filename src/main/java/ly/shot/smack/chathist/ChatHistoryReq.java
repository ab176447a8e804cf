/*
 * Builds an archive or removal request as a raw XML string and sends it as the IQ child element. A
 * caller calls one create method, passes its string to setRequestNode and then sends the packet.
 * Until then the child XML is null. Attribute values are inserted as given, so they must already
 * be valid XML attribute text. The list, retrieve and history requests carry a result-set max that
 * limits how many entries the server returns.
 */
package ly.shot.smack.chathist;

import org.jivesoftware.smack.packet.IQ;

public class ChatHistoryReq extends IQ {

	/**
	 * Three names for the same archive namespace, kept separate per request kind.
	 */
	public static final String LIST_NAMESPACE = "urn:xmpp:archive";
	public static final String RETRIEVE_NAMESPACE = "urn:xmpp:archive";
	public static final String ARCHIVE_NAMESPACE = "urn:xmpp:archive";
	public static final String REMOVE_NAMESAPCE = "shotly:chathist:remove";
	public static final String REMOVEALL_NAMESAPCE = "shotly:chathist:removeall";

	/**
	 * Child element XML returned as-is by getChildElementXML.
	 */
	private String reqNode = null;

	public ChatHistoryReq() {
	}

	/**
	 * Each attribute is written only when its argument is non-null, so a null value lets the
	 * server apply no limit for that attribute. For example, with_ null and max_ 3000 produces a
	 * list element with just start and end, holding a set element whose max is 3000.
	 */
	public String createReqList(String with_, String start_, String end_,
			int max_) {
		StringBuffer buff = new StringBuffer();
		buff.append("<list xmlns=\"").append(LIST_NAMESPACE).append("\"");

		if (with_ != null) {
			buff.append(" with=\"").append(with_).append("\"");
		}

		if (start_ != null) {
			buff.append(" start=\"").append(start_).append("\"");
		}

		if (end_ != null) {
			buff.append(" end=\"").append(end_).append("\"");
		}
		buff.append(">");
		buff.append("<set xmlns=\"").append("http://jabber.org/protocol/rsm")
				.append("\">");
		buff.append("<max>").append(max_).append("</max>");
		buff.append("</set>");
		buff.append("</list>");

		return buff.toString();
	}

	/**
	 * Requests the full messages of the chat that starts at start_ with with_.
	 */
	public String createReqRetrieve(String with_, String start_, int max_) {

		StringBuffer buff = new StringBuffer();
		buff.append("<retrieve xmlns=\"").append(RETRIEVE_NAMESPACE)
				.append("\"");

		if (with_ != null) {
			buff.append(" with=\"").append(with_).append("\"");
		}

		if (start_ != null) {
			buff.append(" start=\"").append(start_).append("\"");
		}
		buff.append(">");
		buff.append("<set xmlns=\"").append("http://jabber.org/protocol/rsm")
				.append("\">");
		buff.append("<max>").append(max_).append("</max>");
		buff.append("</set>");
		buff.append("</retrieve>");

		return buff.toString();
	}

	public String createReqArchive(String with_, String start_, int max_) {

		StringBuffer buff = new StringBuffer();
		buff.append("<history xmlns=\"").append(ARCHIVE_NAMESPACE)
				.append("\"");

		if (with_ != null) {
			buff.append(" with=\"").append(with_).append("\"");
		}

		if (start_ != null) {
			buff.append(" start=\"").append(start_).append("\"");
		}
		buff.append(">");
		buff.append("<set xmlns=\"").append("http://jabber.org/protocol/rsm")
				.append("\">");
		buff.append("<max>").append(max_).append("</max>");
		buff.append("</set>");
		buff.append("</history>");

		return buff.toString();
	}

	/**
	 * The contact is sent in an attribute named friend, which the remove reply echoes back.
	 */
	public String createReqRemove(String with_, String start_, String end_) {
		StringBuffer buff = new StringBuffer();
		buff.append("<remove xmlns=\"").append(REMOVE_NAMESAPCE).append("\"");

		if (with_ != null) {
			buff.append(" friend=\"").append(with_).append("\"");
		}

		if (start_ != null) {
			buff.append(" start=\"").append(start_).append("\"");
		}

		if (end_ != null) {
			buff.append(" end=\"").append(end_).append("\"");
		}

		buff.append(">");
		buff.append("</remove>");

		return buff.toString();
	}

	/**
	 * Carries no attributes at all, because the request always targets the whole archive.
	 */
	public String createReqRemoveAll() {
		StringBuffer buff = new StringBuffer();
		buff.append("<removeall xmlns=\"").append(REMOVEALL_NAMESAPCE)
				.append("\"");

		buff.append(">");
		buff.append("</removeall>");

		return buff.toString();
	}

	/**
	 * Must be called before the packet is sent. The string replaces any earlier one.
	 */
	public void setRequestNode(String req) {
		reqNode = req;
	}

	@Override
	public String getChildElementXML() {
		return reqNode;
	}

}
