package ly.shot.smack.multidevice;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * The manager of multi messages in multi device
 */
public class MultiDeviceManager {

	private Connection con;

	private PacketListener packetListener;

	private PacketFilter packetFilter;

	private List<MultiDeviceListener> multiDeviceListeners = new ArrayList<MultiDeviceListener>();

	public MultiDeviceManager(Connection connection) {
		// Only packets with an x child in the shotly:multidevice namespace reach the listener.
		packetFilter = new PacketExtensionFilter(MultiDeviceEvent.ELEMENTNAME,
				MultiDeviceEvent.NAMESPACE);
		this.con = connection;
		init();
	}

	/**
	 * init message listener bind the MultiDeviceProvider to message event
	 */
	private void init() {
		packetListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				Message message = (Message) packet;

				MultiDeviceEvent multiDeviceEvent = null;

				// The provider is registered process-wide, so destroy() on any manager removes it;
				// put it back before reading the extension.
				if (ProviderManager.getInstance().getExtensionProvider(
						MultiDeviceEvent.ELEMENTNAME,
						MultiDeviceEvent.NAMESPACE) == null) {
					ProviderManager.getInstance().addExtensionProvider(
							MultiDeviceEvent.ELEMENTNAME,
							MultiDeviceEvent.NAMESPACE,
							new MultiDeviceProvider());
				}

				try {
					multiDeviceEvent = (MultiDeviceEvent) message
							.getExtension(MultiDeviceEvent.ELEMENTNAME,
									MultiDeviceEvent.NAMESPACE);
				} catch (Exception e) {
					// A generic extension has lost the event's attributes: nothing to send on or to
					// hand to the listeners.
					e.printStackTrace();
					return;
				}

				fireMultiDeviceListeners(message, multiDeviceEvent);
			}
		};

		// Without the provider, incoming x elements are not turned into MultiDeviceEvent objects.
		con.addPacketListener(packetListener, packetFilter);
		ProviderManager.getInstance().addExtensionProvider(
				MultiDeviceEvent.ELEMENTNAME, MultiDeviceEvent.NAMESPACE,
				new MultiDeviceProvider());
	}

	/**
	 * Adds a multi message listener to this manager to delivery multi messages to listener only if not been registered
	 * 
	 * @param listener
	 *            the listener the multi message listener
	 */
	public void addMultiDeviceListener(MultiDeviceListener listener) {
		// Duplicates are ignored, so a listener added twice is notified once and one remove
		// detaches it.
		synchronized (multiDeviceListeners) {
			if (!multiDeviceListeners.contains(listener))
				multiDeviceListeners.add(listener);
		}
	}

	/**
	 * Removes a multi message listener to this manager.
	 * 
	 * @param listener
	 *            the listener the multi message listener
	 */
	public void removeMultiDeviceListener(MultiDeviceListener listener) {
		synchronized (multiDeviceListeners) {
			multiDeviceListeners.remove(listener);
		}
	}

	private void fireMultiDeviceListeners(Message message, MultiDeviceEvent event) {
		MultiDeviceListener[] listeners;
		// Notify from a snapshot taken under the lock, so callbacks run unlocked and may add or
		// remove listeners without disturbing the loop.
		synchronized (multiDeviceListeners) {
			listeners = new MultiDeviceListener[multiDeviceListeners.size()];
			multiDeviceListeners.toArray(listeners);
		}
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].messageNoti(event.getType(), event.getOrigFrom(), event.getOrigTo(), 
					event.getPacketID(), event.getSubject(), event.getBody());
		}
	}
	
	/**
	 * Removing the provider affects every user of ProviderManager, not just this manager.
	 */
	public void destroy() {
		if (con != null)
			con.removePacketListener(packetListener);
		ProviderManager.getInstance().removeExtensionProvider(
				MultiDeviceEvent.ELEMENTNAME, MultiDeviceEvent.NAMESPACE);
	}
	
	/**
	 * Fallback only; when it runs depends on the garbage collector, so call destroy() explicitly.
	 */
	@Override
	protected void finalize() throws Throwable {
		destroy();
		super.finalize();
	}

}
