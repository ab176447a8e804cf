/*
 * Turns the archive and removal replies into ChatHistoryRes objects. parseIQ is called with the
 * parser on a child element's start tag, and it picks a parser method by that element's name. Each
 * method reads the start tag's attributes first, then advances event by event, collecting the
 * child elements it knows. It stops at the first end tag with the same name, so the parser is left
 * where the IQ parsing can continue. Each method fills only the one part of the ChatHistoryRes
 * that ChatHistoryManager later reads for that kind of request.
 */
package ly.shot.smack.chathist;

import java.io.IOException;

import ly.shot.smack.Result;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChatHistoryProvider implements IQProvider {

	public ChatHistoryProvider() {
		super();
	}

	/**
	 * Any element name outside the five registered ones raises UnsupportedOperationException
	 * instead of returning null.
	 */
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {

		ChatHistoryRes res = null;

		if (parser.getName().equals("list")) {
			res = parseList(parser);

		} else if (parser.getName().equals("chat")) {
			res = parseRetrieve(parser);

		} else if (parser.getName().equals("remove")) {
			res = parseRemove(parser);

		} else if (parser.getName().equals("removeall")) {
			res = parseRemoveAll(parser);

		} else if (parser.getName().equals("history")) {
			res = parseArchiveList(parser);

		} else {
			throw new UnsupportedOperationException(parser.getName());
		}

		return res;
	}

	/**
	 * Collects every chat child of a list element as a header, and delegates the parsing of each
	 * one to ChatHistoryRes.parseChat.
	 */
	private ChatHistoryRes parseList(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		ChatHistoryRes response = new ChatHistoryRes();

		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("chat")) {
					response.addChat(response.parseChat(parser));
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				// Only the closing list tag ends the loop. Other end tags, such as those of chat
				// elements, are skipped.
				if (parser.getName().equals("list")) {
					done = true;
				}
			}
		}
		return response;
	}

	/**
	 * Builds one Chat from a chat element. Its attributes must be read here, before next() moves
	 * the parser off the start tag.
	 */
	private ChatHistoryRes parseRetrieve(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		ChatHistoryRes.Chat chat = new ChatHistoryRes.Chat();
		chat.setWith(parser.getAttributeValue("", "with"));
		chat.setStart(parser.getAttributeValue("", "start"));
		chat.setSubject(parser.getAttributeValue("", "subject"));
		chat.setVersion(parser.getAttributeValue("", "version"));

		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("from")) {
					// Each entry records the chat's start and its direction, from or to. The time
					// and the secs value are both set from the secs attribute.
					ChatHistoryRes.FromTo fromTo = new ChatHistoryRes.FromTo(
							chat.getStart(), "from");
					fromTo.setTime(parser.getAttributeValue("", "secs"));
					fromTo.setSecs(parser.getAttributeValue("", "secs"));
					fromTo.setJid(parser.getAttributeValue("", "jid"));
					fromTo.setStatus(parser.getAttributeValue("", "status"));
					fromTo.setMsgID(parser.getAttributeValue("", "msgid"));
					chat.addFromTo(fromTo);

				} else if (parser.getName().equals("to")) {
					ChatHistoryRes.FromTo fromTo = new ChatHistoryRes.FromTo(
							chat.getStart(), "to");
					fromTo.setTime(parser.getAttributeValue("", "secs"));
					fromTo.setSecs(parser.getAttributeValue("", "secs"));
					fromTo.setJid(parser.getAttributeValue("", "jid"));
					fromTo.setStatus(parser.getAttributeValue("", "status"));
					fromTo.setMsgID(parser.getAttributeValue("", "msgid"));
					chat.addFromTo(fromTo);
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				// The loop ends at the first closing chat tag, which closes this element.
				if (parser.getName().equals("chat")) {
					done = true;
				}
			}
		}
		ChatHistoryRes response = new ChatHistoryRes();
		response.setRetrieve(chat);

		return response;
	}

	/**
	 * Reads a history element into a single Chat holding ArchiveFromTo entries, and adds it to the
	 * response as its only archive.
	 */
	private ChatHistoryRes parseArchiveList(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		ChatHistoryRes.Chat chat = new ChatHistoryRes.Chat();
		chat.setWith(parser.getAttributeValue("", "with"));
		chat.setStart(parser.getAttributeValue("", "start"));
		chat.setSubject(parser.getAttributeValue("", "subject"));
		chat.setVersion(parser.getAttributeValue("", "version"));
		
		ChatHistoryRes response = new ChatHistoryRes();

		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("from")) {
					ChatHistoryRes.ArchiveFromTo fromTo = new ChatHistoryRes.ArchiveFromTo("from");
					// The time here is set from both the secs and sentDate attributes, unlike the
					// retrieve entries, which use secs alone.
					fromTo.setTime(parser.getAttributeValue("", "secs"), parser.getAttributeValue("", "sentDate"));
					fromTo.setSecs(parser.getAttributeValue("", "secs"));
					fromTo.setJid(parser.getAttributeValue("", "jid"));
					fromTo.setStatus(parser.getAttributeValue("", "status"));
					fromTo.setMsgID(parser.getAttributeValue("", "msgid"));
					chat.addArchiveFromTo(fromTo);

				} else if (parser.getName().equals("to")) {
					ChatHistoryRes.ArchiveFromTo fromTo = new ChatHistoryRes.ArchiveFromTo("to");
					fromTo.setTime(parser.getAttributeValue("", "secs"), parser.getAttributeValue("", "sentDate"));
					fromTo.setSecs(parser.getAttributeValue("", "secs"));
					fromTo.setJid(parser.getAttributeValue("", "jid"));
					fromTo.setStatus(parser.getAttributeValue("", "status"));
					fromTo.setMsgID(parser.getAttributeValue("", "msgid"));
					chat.addArchiveFromTo(fromTo);
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("history")) {
					done = true;
				}
			}
		}
		response.addArchive(chat);

		return response;
	}

	/**
	 * Reads the friend attribute and the result child's code and display. If several result
	 * children appear, the last one wins. If none appears, the code and message stay unset.
	 */
	private ChatHistoryRes parseRemove(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		ChatHistoryRes.Remove remove = new ChatHistoryRes.Remove();
		remove.setFriend(parser.getAttributeValue("", "friend"));

		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("result")) {
					remove.setResultCode(parser.getAttributeValue("", Result.ATTRNAME_CODE));
					remove.setResultMsg(parser.getAttributeValue("", Result.ATTRNAME_MSG));
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("remove")) {
					done = true;
				}
			}
		}

		ChatHistoryRes response = new ChatHistoryRes();
		response.setRemove(remove);

		return response;
	}

	/**
	 * Same as parseRemove except there is no friend attribute, and the loop stops at the closing
	 * removeall tag.
	 */
	private ChatHistoryRes parseRemoveAll(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		ChatHistoryRes.RemoveAll remove = new ChatHistoryRes.RemoveAll();

		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("result")) {
					remove.setResultCode(parser.getAttributeValue("", Result.ATTRNAME_CODE));
					remove.setResultMsg(parser.getAttributeValue("", Result.ATTRNAME_MSG));
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("removeall")) {
					done = true;
				}
			}
		}

		ChatHistoryRes response = new ChatHistoryRes();
		response.setRemoveAll(remove);

		return response;
	}

}
