/*
 * Reads and deletes a user's server-side chat archive over an XMPP connection, one blocking
 * request and reply at a time. The constructor registers ChatHistoryProvider for every reply
 * element, so replies arrive as ChatHistoryRes. Every request builds a ChatHistoryReq, sends it
 * and waits for the reply with the matching packet ID, then extracts one part of the result. The
 * fields start and end hold the current month window between calls. getRecentList, getHistory and
 * getHistoryFromTo reset that window to the month ending now, and getHistoryBackword then
 * continues from wherever the previous search stopped.
 */
package ly.shot.smack.chathist;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ly.shot.smack.XMPPDateTimeFormat;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;

public class ChatHistoryManager {

	private Connection connection = null;

	/**
	 * A single provider instance handles all five reply elements. It is registered globally, so
	 * other connections in the same process use it too.
	 */
	private IQProvider provider = new ChatHistoryProvider();

	/**
	 * Lower bound for the backward month search and start of the range removeHistory deletes. It
	 * is compared as a string against formatted dates, so both must share the same fixed-width
	 * format.
	 */
	private String minDate = "2013-09-01T00:00:00.000Z";
	/**
	 * Search window shared by getChatListLast and getChatListBackward. end moves one month earlier
	 * after each request.
	 */
	private String start = null;
	private String end = null;
	/**
	 * Result set size limit sent as max in list, retrieve and archive requests.
	 */
	private int max = 3000;

	public ChatHistoryManager(Connection connection_) {
		connection = connection_;

		// Registration goes through the process-wide ProviderManager and only fills empty slots. A
		// provider already registered for an element and namespace is kept, and creating a second
		// manager changes nothing. list, chat and history all share the namespace
		// urn:xmpp:archive.
		if (ProviderManager.getInstance().getIQProvider("list",
				ChatHistoryReq.LIST_NAMESPACE) == null) {
			ProviderManager.getInstance().addIQProvider("list",
					ChatHistoryReq.LIST_NAMESPACE, provider);
		}

		if (ProviderManager.getInstance().getIQProvider("chat",
				ChatHistoryReq.RETRIEVE_NAMESPACE) == null) {
			ProviderManager.getInstance().addIQProvider("chat",
					ChatHistoryReq.RETRIEVE_NAMESPACE, provider);
		}

		if (ProviderManager.getInstance().getIQProvider("history",
				ChatHistoryReq.ARCHIVE_NAMESPACE) == null) {
			ProviderManager.getInstance().addIQProvider("history",
					ChatHistoryReq.ARCHIVE_NAMESPACE, provider);
		}

		if (ProviderManager.getInstance().getIQProvider("remove",
				ChatHistoryReq.REMOVE_NAMESAPCE) == null) {
			ProviderManager.getInstance().addIQProvider("remove",
					ChatHistoryReq.REMOVE_NAMESAPCE, provider);
		}

		if (ProviderManager.getInstance().getIQProvider("removeall",
				ChatHistoryReq.REMOVEALL_NAMESAPCE) == null) {
			ProviderManager.getInstance().addIQProvider("removeall",
					ChatHistoryReq.REMOVEALL_NAMESAPCE, provider);
		}
	}

	/**
	 * Sends one list request and returns the chat headers the server found in the window. A null
	 * with_ leaves out the with attribute, so the list covers all contacts.
	 */
	private List<ChatHistoryRes.Chat> getList(String with_, String start_,
			String end_, int max_) throws XMPPException {
		ChatHistoryReq request = new ChatHistoryReq();
		request.setRequestNode(request.createReqList(with_, start_, end_, max_));

		// The collector is created before sending so that a fast reply cannot arrive before
		// anything is listening for it.
		PacketFilter responseFilter = new PacketIDFilter(request.getPacketID());
		PacketCollector collector = connection
				.createPacketCollector(responseFilter);

		connection.sendPacket(request);

		IQ response = (IQ) collector
				.nextResult(SmackConfiguration.getPacketReplyTimeout());

		// Cancelling removes the collector from the connection whether or not a reply came;
		// without it, every call would leave a listener behind.
		collector.cancel();
		// A null reply means the reply timeout ran out, and that is reported as an XMPPException
		// like a server error.
		if (response == null) {
			throw new XMPPException("No response from server");
		}
		if (response.getError() != null) {
			throw new XMPPException(response.getError());
		}
		// The cast holds because the registered provider returns ChatHistoryRes for a list
		// element.
		return ((ChatHistoryRes) response).getChatList();
	}

	/**
	 * Resets the window so the backward search starts with the month ending at the current time.
	 */
	private List<ChatHistoryRes.Chat> getChatListLast(String with_) {
		start = null;
		end = XMPPDateTimeFormat.format(new Date());

		return getChatListBackward(with_);
	}

	// Steps back one month at a time until chats are found or minDate is passed
	private List<ChatHistoryRes.Chat> getChatListBackward(String with_) {
		// On a ParseException or XMPPException the loop stops and this list is returned. It is
		// empty at that point, because any non-empty result would already have ended the loop.
		List<ChatHistoryRes.Chat> chatList = new ArrayList<ChatHistoryRes.Chat>();
		try {
			while (true) {
				// Each window runs from end minus one calendar month to end. For example, end
				// 2013-11-15 gives start 2013-10-15, and the result, empty or not, moves end to
				// 2013-10-15, so the next backward call goes on before it. Calendar uses the default
				// time zone.
				Date endDate = new XMPPDateTimeFormat().parseString(end);
				Calendar beforeMonthCal = Calendar.getInstance();
				beforeMonthCal.setTime(endDate);
				beforeMonthCal.add(Calendar.MONTH, -1);
				start = XMPPDateTimeFormat.format(beforeMonthCal.getTime());

				// One request per month window, each limited to max entries.
				chatList = getList(with_, start, end, max);
				// Moving end before the break is what lets a later getHistoryBackword call resume
				// with the month before the one just returned.
				end = start;
				// For example, with end at 2013-09-20 the window starts at 2013-08-20, which sorts
				// below minDate. The loop stops after that request even if it found nothing, so
				// the search never runs past minDate by more than one month.
				if (!chatList.isEmpty() || start.compareTo(minDate) < 0)
					break;
			}

		} catch (ParseException e) {
			e.printStackTrace();
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		return chatList;
	}

	/**
	 * Fetches the full messages of one chat, identified by contact and start time, as the Chat the
	 * provider built from a chat reply.
	 */
	private ChatHistoryRes.Chat getRetrieve(String with_, String start_)
			throws XMPPException {
		ChatHistoryReq request = new ChatHistoryReq();
		request.setRequestNode(request.createReqRetrieve(with_, start_, max));

		PacketFilter responsFilter = new PacketIDFilter(request.getPacketID());
		PacketCollector collector = connection
				.createPacketCollector(responsFilter);

		connection.sendPacket(request);

		IQ response = (IQ) collector
				.nextResult(SmackConfiguration.getPacketReplyTimeout());

		collector.cancel();
		if (response == null) {
			throw new XMPPException("No response from server");
		}
		if (response.getError() != null) {
			throw new XMPPException(response.getError());
		}
		return ((ChatHistoryRes) response).getRetrieve();

	}

	/**
	 * Asks the server to delete the chats with one contact between start_ and end_. A SET type is
	 * used because the request changes data.
	 */
	private ChatHistoryRes.Remove remove(String with_, String start_,
			String end_) throws XMPPException {
		ChatHistoryReq request = new ChatHistoryReq();
		request.setRequestNode(request.createReqRemove(with_, start_, end_));
		request.setType(IQ.Type.SET);

		PacketFilter responseFilter = new PacketIDFilter(request.getPacketID());
		PacketCollector collector = connection
				.createPacketCollector(responseFilter);

		connection.sendPacket(request);

		IQ response = (IQ) collector
				.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();

		if (response == null) {
			throw new XMPPException("No response from server");
		}
		if (response.getError() != null) {
			throw new XMPPException(response.getError());
		}

		return ((ChatHistoryRes) response).getRemove();
	}
	
	/**
	 * Asks the server to delete the whole archive. The outcome comes back only as the result code
	 * and message in RemoveAll.
	 */
	private ChatHistoryRes.RemoveAll removeAll() throws XMPPException {
		ChatHistoryReq request = new ChatHistoryReq();
		request.setRequestNode(request.createReqRemoveAll());
		request.setType(IQ.Type.SET);

		PacketFilter responseFilter = new PacketIDFilter(request.getPacketID());
		PacketCollector collector = connection
				.createPacketCollector(responseFilter);

		connection.sendPacket(request);

		IQ response = (IQ) collector
				.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();

		if (response == null) {
			throw new XMPPException("No response from server");
		}
		if (response.getError() != null) {
			throw new XMPPException(response.getError());
		}

		return ((ChatHistoryRes) response).getRemoveAll();
	}

	/**
	 * Returns one chat header per contact from the most recent month that has any chats. Search
	 * failures are caught in getChatListBackward, which then gives an empty list.
	 */
	public List<ChatHistoryRes.Chat> getRecentList() throws XMPPException {
		List<ChatHistoryRes.Chat> chatList = getChatListLast(null);

		// Keyed by contact, a later header replaces an earlier one, so each contact keeps the last
		// header in server order. The returned list follows HashMap order, not time.
		Map<String, ChatHistoryRes.Chat> uniqWith = new HashMap<String, ChatHistoryRes.Chat>();
		for (int i = 0, iMax = chatList.size(); i < iMax; i++) {
			ChatHistoryRes.Chat item = chatList.get(i);
			uniqWith.put(item.getWith(), item);
		}

		return new ArrayList<ChatHistoryRes.Chat>(uniqWith.values());
	}

	/**
	 * Finds the newest month with chats for this contact and retrieves each chat in full. If one
	 * retrieve fails, the chats gathered before it are returned.
	 */
	public List<ChatHistoryRes.Chat> getHistory(String with_) {
		List<ChatHistoryRes.Chat> result = new ArrayList<ChatHistoryRes.Chat>();
		try {
			List<ChatHistoryRes.Chat> chatList = getChatListLast(with_);
			Iterator<ChatHistoryRes.Chat> it = chatList.iterator();
			while (it.hasNext()) {
				ChatHistoryRes.Chat chatInfo = it.next();
				ChatHistoryRes.Chat chat = getRetrieve(with_,
						chatInfo.getStart());
				result.add(chat);
			}
			return result;
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same search as getHistory, but it flattens each retrieved chat into its from and to entries,
	 * in chat order and then entry order.
	 */
	public List<ChatHistoryRes.FromTo> getHistoryFromTo(String with_) {
		List<ChatHistoryRes.FromTo> result = new ArrayList<ChatHistoryRes.FromTo>();
		try {
			List<ChatHistoryRes.Chat> chatList = getChatListLast(with_);
			Iterator<ChatHistoryRes.Chat> it = chatList.iterator();
			while (it.hasNext()) {
				ChatHistoryRes.Chat chatInfo = it.next();
				ChatHistoryRes.Chat chat = getRetrieve(with_,
						chatInfo.getStart());
				List<ChatHistoryRes.FromTo> fromToList = chat.getFromToList();
				for (int i = 0, iMax = fromToList.size(); i < iMax; i++) {
					result.add(fromToList.get(i));
				}
			}
			return result;
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Continues the search from the current end, that is, the month before the last one searched.
	 * The caller therefore has to run getHistory or another reset first, and repeated calls walk
	 * further back one found month at a time.
	 */
	public List<ChatHistoryRes.Chat> getHistoryBackword(String with_) {
		List<ChatHistoryRes.Chat> result = new ArrayList<ChatHistoryRes.Chat>();
		try {
			List<ChatHistoryRes.Chat> chatList = getChatListBackward(with_);
			Iterator<ChatHistoryRes.Chat> it = chatList.iterator();
			while (it.hasNext()) {
				ChatHistoryRes.Chat chatInfo = it.next();
				ChatHistoryRes.Chat chat = getRetrieve(with_,
						chatInfo.getStart());
				result.add(chat);
			}
			return result;
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Deletes this contact's chats from minDate up to now. Returns null if the request fails or
	 * times out.
	 */
	public ChatHistoryRes.Remove removeHistory(String with_) {
		ChatHistoryRes.Remove remove = null;
		try {
			String start_ = this.minDate;
			String end_ = XMPPDateTimeFormat.format(new Date());
			remove = remove(with_, start_, end_);
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		return remove;
	}

	/**
	 * Returns null instead of throwing when the request fails or times out.
	 */
	public ChatHistoryRes.RemoveAll removeHistoryAll() {
		ChatHistoryRes.RemoveAll removeAll = null;
		try {
			removeAll = removeAll();
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		return removeAll;
	}

	/**
	 * Fetches the archive history for a contact in one request. Unlike the other public methods,
	 * it throws on timeout or error.
	 */
	public List<ChatHistoryRes.Chat> getArchive(String with_)
			throws XMPPException {
		ChatHistoryReq request = new ChatHistoryReq();
		// Start is sent as the string 0 instead of a date, and up to max entries are requested.
		request.setRequestNode(request.createReqArchive(with_, "0", this.max));

		PacketFilter responsFilter = new PacketIDFilter(request.getPacketID());
		PacketCollector collector = connection
				.createPacketCollector(responsFilter);

		connection.sendPacket(request);

		IQ response = (IQ) collector
				.nextResult(SmackConfiguration.getPacketReplyTimeout());

		collector.cancel();
		if (response == null) {
			throw new XMPPException("No response from server");
		}
		if (response.getError() != null) {
			throw new XMPPException(response.getError());
		}
		return ((ChatHistoryRes) response).getArchiveList();
	}

}
