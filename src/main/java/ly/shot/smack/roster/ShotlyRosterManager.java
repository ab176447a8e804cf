/*
 * Wraps roster work on a connection: blocking a contact with an unsubscribe presence, paging
 * through the local roster, and three request-reply IQ exchanges in the shotly:roster namespaces.
 * The constructor registers ShotlyRosterProvider for both namespaces so that replies parse into
 * ShotlyRosterRes. Each exchange builds a ShotlyRosterReq, opens a collector keyed on its packet
 * ID, sends it and waits up to the reply timeout. Paging keeps its position in the shared iterator
 * field, so getRosterFirst must come before getRosterNext.
 */
package ly.shot.smack.roster;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;

public class ShotlyRosterManager {

	private Connection connection = null;

	/**
	 * Paging position shared by getRosterFirst and getRosterNext; null until getRosterFirst runs.
	 */
	private Iterator<RosterEntry> it = null;

	private IQProvider provider = new ShotlyRosterProvider();

	public ShotlyRosterManager(Connection connection) {
		this.connection = connection;

		// A provider already registered for a namespace is kept; the same provider instance serves
		// both namespaces.
		if (ProviderManager.getInstance().getIQProvider(
				ShotlyRosterReq.ELEMENTNAME, ShotlyRosterReq.NAMESAPCE_REMOVE) == null) {
			ProviderManager.getInstance().addIQProvider(
					ShotlyRosterReq.ELEMENTNAME,
					ShotlyRosterReq.NAMESAPCE_REMOVE, provider);
		}
		if (ProviderManager.getInstance().getIQProvider(
				ShotlyRosterReq.ELEMENTNAME,
				ShotlyRosterReq.NAMESAPCE_SUGGEST) == null) {
			ProviderManager.getInstance().addIQProvider(
					ShotlyRosterReq.ELEMENTNAME,
					ShotlyRosterReq.NAMESAPCE_SUGGEST, provider);
		}
	}

	/**
	 * block Roster by sending an unsubscribe presence
	 * 
	 * @param jid
	 *            the jid to block
	 */
	public void blockRoster(String jid) throws InterruptedException,
			XMPPException {

		// No reply is awaited for this presence.
		Presence presence = new Presence(Presence.Type.unsubscribe);
		presence.setTo(jid);
		connection.sendPacket(presence);

	}

	/**
	 * get Roster count
	 * 
	 * @return the count of roster entries
	 */
	public int getRosterCount() {
		return connection.getRoster().getEntryCount();
	}

	/**
	 * get the first roster by size.
	 * 
	 * @param size
	 *            the maximum number of entries
	 * @return the first entries of the roster
	 */
	public List<RosterEntry> getRosterFirst(int size) {
		List<RosterEntry> ret = new ArrayList<RosterEntry>();
		// Starts a fresh iterator on each call, restarting paging from the first entry.
		it = connection.getRoster().getEntries().iterator();
		for (int i = 0; it.hasNext(); i++) {
			ret.add(it.next());
			// Stops once i+1 reaches size: with size 3 and five entries, i runs 0 to 2 and three
			// are returned; a size of zero or less still returns one entry if any exist.
			if (i + 1 >= size)
				break;
		}
		return ret;
	}

	/**
	 * get the rest roster by size
	 * 
	 * @param size
	 *            the maximum number of entries
	 * @return the next entries of the roster
	 */
	public List<RosterEntry> getRosterNext(int size) {
		List<RosterEntry> ret = new ArrayList<RosterEntry>();
		// Continues from where the last page stopped; returns an empty list once the iterator is
		// exhausted.
		for (int i = 0; it.hasNext(); i++) {
			ret.add(it.next());
			if (i + 1 >= size)
				break;
		}
		return ret;
	}

	/*	
	<item xmlns='shotly:roster:remove' [friend='...']>
		  <result code='0' display='' />
	</item>
	 */
	public ShotlyRosterRes.Result removeRoster(String friendJID) throws XMPPException {
		ShotlyRosterReq req = new ShotlyRosterReq();
		req.setRemove(friendJID);
		req.setType(IQ.Type.SET);
		PacketFilter filter = new PacketIDFilter(req.getPacketID());
		// The collector is created before sending so a fast reply cannot be missed.
		PacketCollector resCollector = connection.createPacketCollector(filter);
		connection.sendPacket(req);
		// Waits up to the configured reply timeout; null means no reply arrived in time. The cast
		// relies on the provider registered in the constructor.
		ShotlyRosterRes res = (ShotlyRosterRes) resCollector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		// Cancelled before the reply is checked, so the collector is removed on every path,
		// including the two that throw.
		resCollector.cancel();
		if (res == null) {
			throw new XMPPException("No response from server");
		} else if (res.getError() != null) {
			throw new XMPPException(res.getError());
		} else {
			// May be null when the reply had no result element.
			return res.getResult();
		}

	}

	/*	
	  <item xmlns='shotly:roster:suggest' friend='...' nickname='...'>
		   <result code='0' display='' />
	   </item>
	 */
	public ShotlyRosterRes.Result setSuggestRoster(String friendJID,  String nickName) throws XMPPException {
		
		ShotlyRosterReq req = new ShotlyRosterReq();
		req.setSuggest(friendJID, nickName);
		req.setType(IQ.Type.SET);
		PacketFilter filter = new PacketIDFilter(req.getPacketID());
		PacketCollector resCollector = connection.createPacketCollector(filter);
		connection.sendPacket(req);
		ShotlyRosterRes res = (ShotlyRosterRes) resCollector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		resCollector.cancel();
		if (res == null) {
			throw new XMPPException("No response from server");
		} else if (res.getError() != null) {
			throw new XMPPException(res.getError());
		} else {
			return res.getResult();
		}
	}
	
	/*
	 <item xmlns='shotly:roster:suggest'>
		<result code='0' display='' />
		<item id='...' username='...' jid='...' type='' nick=''/>
		<item id='...' username='...' jid='...' type='' nick=''/>
	 </item>
	 */
	public ShotlyRosterRes getSuggestRoster() throws XMPPException {
		
		ShotlyRosterReq req = new ShotlyRosterReq();
		// With both arguments null the item carries no attributes, and the GET type asks for the
		// suggestion list rather than setting one.
		req.setSuggest(null, null);
		req.setType(IQ.Type.GET);
		PacketFilter filter = new PacketIDFilter(req.getPacketID());
		PacketCollector resCollector = connection.createPacketCollector(filter);
		connection.sendPacket(req);
		ShotlyRosterRes res = (ShotlyRosterRes) resCollector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		resCollector.cancel();
		if (res == null) {
			throw new XMPPException("No response from server");
		} else if (res.getError() != null) {
			throw new XMPPException(res.getError());
		} else {
			// The whole reply is returned so callers also get the suggested entries through
			// getRosterList.
			return res;
		}
	}

}
