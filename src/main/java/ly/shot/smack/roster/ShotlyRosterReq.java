/*
 * An IQ whose child is an item element built as a string by setRemove or setSuggest; until one is
 * called the child is null, and each call replaces the previous child.
 */
package ly.shot.smack.roster;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class  ShotlyRosterReq extends IQ {

	public static final String NAMESAPCE_REMOVE = "shotly:roster:remove";

	public static final String NAMESAPCE_SUGGEST = "shotly:roster:suggest";

	public static final String ELEMENTNAME = "item";
	
	private String childNode = null;

	public void setRemove(String friendJID) {
		StringBuffer buff = new StringBuffer();
		buff.append("<").append(ELEMENTNAME).append(" xmlns=\"")
				.append(NAMESAPCE_REMOVE).append("\"");
		// A null JID leaves out the friend attribute; values are XML-escaped before being quoted.
		if (friendJID != null)
			buff.append(" friend=\"").append(StringUtils.escapeForXML(friendJID)).append("\"");
		buff.append(">");
		buff.append("</").append(ELEMENTNAME).append(">");
		childNode = buff.toString();
	}

	public void setSuggest(String friendJID, String nickName) {
		StringBuffer buff = new StringBuffer();
		// For example setSuggest("a@b", null) yields <item xmlns="shotly:roster:suggest"
		// friend="a@b"></item>, and both null give a bare item as used for the GET.
		buff.append("<").append(ELEMENTNAME).append(" xmlns=\"").append(NAMESAPCE_SUGGEST).append("\"");
		if (friendJID != null)
			buff.append(" friend=\"").append(StringUtils.escapeForXML(friendJID)).append("\"");
		if (nickName != null)
			buff.append(" nickname=\"").append(StringUtils.escapeForXML(nickName)).append("\"");
		buff.append(">");
		buff.append("</").append(ELEMENTNAME).append(">");

		childNode = buff.toString();
	}

	@Override
	public String getChildElementXML() {
		return childNode;
	}
}
