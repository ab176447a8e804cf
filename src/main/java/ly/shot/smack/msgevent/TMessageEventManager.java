package ly.shot.smack.msgevent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * Sends and receives opened/captured events carried in an x extension in namespace
 * shotly:message:event. Incoming events reach listeners through reflective calls on the listener
 * interfaces.
 */
public class TMessageEventManager {


	private List<TMessageEventNotificationListener> messageEventNotificationListeners = new ArrayList<TMessageEventNotificationListener>();
	private List<TMessageEventRequestListener> messageEventRequestListeners = new ArrayList<TMessageEventRequestListener>();
	private PacketFilter packetFilter = new PacketExtensionFilter(
			"x", "shotly:message:event");
	private PacketListener packetListener;
	private Connection con;
	
	/**
	 * Construct a MessageEventManager that will manage extended message events
	 * generated and received through the specified XMPP connection.
	 * 
	 * @param con
	 *            the XMPP connection.
	 */
	public TMessageEventManager(Connection con) {
		
		// This registration makes getExtension return a TMessageEvent. It replaces any provider
		// already registered for the same element and namespace, across all connections.
		ProviderManager.getInstance().addExtensionProvider("x", "shotly:message:event", new TMessageEventProvider());
		
		this.con = con;
		init();
	}

	private void init() {
		/*
		 * Listens for all message packets so then can be checked for the MessageEvent extension
		 */
		packetListener = new PacketListener() {

			public void processPacket(Packet packet) {
				// Registration is process-wide, and destroy on any manager removes it. Re-adding
				// it here restores parsing for later packets.
				if ( ProviderManager.getInstance().getExtensionProvider("x", "shotly:message:event") == null) {
					ProviderManager.getInstance().addExtensionProvider("x", "shotly:message:event", new TMessageEventProvider());
				}
				
				Message message = (Message) packet;
				TMessageEvent messageEvent = null;
				// On any exception reading the extension, the message is sent back out on this
				// connection and nothing is dispatched.
				try {
					messageEvent = (TMessageEvent)message.getExtension("x", "shotly:message:event");
				} catch (Exception e) {
					// 未対応のメッセージ
					TMessageEventManager.this.con.sendPacket(message);
					return;
				}
				
				// Request case: each event type name plus "NotificationRequested" picks the
				// listener method, for example "opened" gives openedNotificationRequested. The
				// packet ID is the incoming message's own ID.
				if (messageEvent.isMessageEventRequest()) {
					// This is a request for the message status notification.
					Iterator<String> i = messageEvent.getEventTypes();
					while (i.hasNext()) {
						// Fire event for requests of message event notifications.
						fireMessageEventRequestListeners(message.getFrom(), message.getPacketID(), i.next() + "NotificationRequested");
					}
				}
				else {
					// Notification for a message that requested events; the packetID
					// is the one of the originating message.
					Iterator<String> i = messageEvent.getEventTypes();
					// Notification case: the packet ID comes from inside the extension, i.e. the
					// message the event refers to. "captured" maps to capturedNotification.
					while (i.hasNext()) {
						// Fire event for message event notifications.
						fireMessageEventNotificationListeners(message.getFrom(), messageEvent
								.getPacketID(), i.next() + "Notification", messageEvent.getSubject(), messageEvent.getBody());
					}
				}
			}
		};
		con.addPacketListener(packetListener, packetFilter);
		
	}

	/**
	 * Adds a request extension even when both flags are false.
	 */
	public static void addNotificationsRequests(Message message,
			boolean opened,  boolean captured) {
		// Create a MessageEvent Package and add it to the message
		TMessageEvent messageEvent = new TMessageEvent();
		messageEvent.setOpened(opened);
		messageEvent.setCaptured(captured);
		message.addExtension(messageEvent);
	}

	/**
	 * Add a message event request listener to this message event manager. A message
	 * event request listener is notified when a message event was requested.
	 * 
	 * @param messageEventRequestListener
	 *            a message event request listener.
	 */
	public void addMessageEventRequestListener(
			TMessageEventRequestListener messageEventRequestListener) {
		// A listener already present is not added again, so each gets one call per event.
		synchronized (messageEventRequestListeners) {
			if (!messageEventRequestListeners.contains(messageEventRequestListener)) {
				messageEventRequestListeners.add(messageEventRequestListener);
			}
		}
	}

	/**
	 * Discard a message event request listener.
	 * 
	 * @param messageEventRequestListener
	 *            a message event request listener.
	 */
	public void removeMessageEventRequestListener(
			TMessageEventRequestListener messageEventRequestListener) {
		synchronized (messageEventRequestListeners) {
			messageEventRequestListeners.remove(messageEventRequestListener);
		}
	}

	/**
	 * Add a message event notification listener to this message event manager. A
	 * message event notification listeners are notified when a message event success.
	 * 
	 * @param messageEventNotificationListener
	 *            a message event notification listener.
	 */
	public void addMessageEventNotificationListener(
			TMessageEventNotificationListener messageEventNotificationListener) {
		synchronized (messageEventNotificationListeners) {
			if (!messageEventNotificationListeners.contains(messageEventNotificationListener)) {
				messageEventNotificationListeners.add(messageEventNotificationListener);
			}
		}
	}

	/**
	 * Discard a message event notification listener.
	 * 
	 * @param messageEventNotificationListener
	 *            a message event notification listener.
	 */
	public void removeMessageEventNotificationListener(
			TMessageEventNotificationListener messageEventNotificationListener) {
		synchronized (messageEventNotificationListeners) {
			messageEventNotificationListeners.remove(messageEventNotificationListener);
		}
	}

	private void fireMessageEventRequestListeners(String from, String packetID, String methodName) {
		// Fire event message event listeners
		TMessageEventRequestListener[] listeners;
		// Copy under the lock, invoke outside it, so a listener may add or remove listeners during
		// the call without ConcurrentModificationException or lock contention.
		synchronized (messageEventRequestListeners) {
			listeners = new TMessageEventRequestListener[messageEventRequestListeners.size()];
			messageEventRequestListeners.toArray(listeners);
		}
		try {
			// methodName must match an interface method exactly. Otherwise NoSuchMethodException
			// is printed and no listener is called. An exception thrown by one listener ends the
			// loop, so later listeners are skipped for that event.
			Method method = TMessageEventRequestListener.class.getDeclaredMethod(
					methodName, new Class[]{ String.class, String.class,
							TMessageEventManager.class});
			for (int i = 0; i < listeners.length; i++) {
				method.invoke(listeners[i], new Object[] { from, packetID,
						this});
			}
		}
		catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	
	private void fireMessageEventNotificationListeners(String from, String packetID,
			String methodName, String subject, String body) {
		// Fire event message event listeners
		TMessageEventNotificationListener[] listeners;
		synchronized (messageEventNotificationListeners) {
			listeners = new TMessageEventNotificationListener[messageEventNotificationListeners.size()];
			messageEventNotificationListeners.toArray(listeners);
		}
		try {
			// Notification methods take four Strings and no manager, unlike the request methods.
			Method method = TMessageEventNotificationListener.class
					.getDeclaredMethod(methodName, new Class[] { String.class,
							String.class,
							String.class, String.class });
			for (int i = 0; i < listeners.length; i++) {
				method.invoke(listeners[i], new Object[] { from, packetID,
						subject, body });
			}
		}
		catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the status that indicates the message associated to the specified packetID
	 * has been opened.
	 * 
	 * @param to The recipient of the message.
	 * @param packetID The packetID of the message that created the message event.
	 * @param subject subject of the message whose notification received.
	 * @param body body of the message whose notification received.
	 */
	public void sendOpenedNotification(String to, String packetID,
			String subject, String body) {
		
		// Create the message to send
		TMessageEvent messageEvent = new TMessageEvent();
		
		// Mark the event as opened
		messageEvent.setOpened(true);
		
		messageEvent.setPacketID(packetID);
		messageEvent.setSubject(subject);
		messageEvent.setBody(body);
		
		// Create the message event response to send
		String bareTO = to;
		// Strips the resource, so "a@b/c" becomes "a@b". A slash at index 0 is not stripped.
		if (to.indexOf("/") > 0) {
			// Send to the bare JID, without the resource
			bareTO = to.substring(0, to.indexOf("/"));
		}
		Message msg = new Message(bareTO);
		msg.addExtension(messageEvent);
		// The body is set both inside the extension and on the message itself.
		msg.setBody(body);
		
		// Send the message that contains the notifications
		con.sendPacket(msg);
	}
	
	
	/**
	 * Sends the status that indicates the message associated to the specified packetID
	 * has been captured.
	 * 
	 * @param to The recipient of the message.
	 * @param packetID The packetID of the message that created the message event.
	 * @param subject subject of the message whose notification received.
	 * @param body body of the message whose notification received.
	 */
	public void sendCapturedNotification(String to, String packetID,
			String subject, String body) {
		// Unlike the opened case, the recipient is used as given, resource included.
		TMessageEvent messageEvent = new TMessageEvent();
		messageEvent.setCaptured(true);

		// Add the packetID of the message that originated this event
		messageEvent.setPacketID(packetID);
		messageEvent.setSubject(subject);
		messageEvent.setBody(body);
		// Create the message event response to send
		Message msg = new Message(to);
		msg.addExtension(messageEvent);
		msg.setBody(body);

		// Send the message that contains the notifications
		con.sendPacket(msg);
	}
	
	/**
	 * 後片付け
	 *  
	 */
	public void destroy(){
		// Removing the provider is process-wide, so other managers lose parsing until their
		// listener re-registers it.
		if(con != null){
			con.removePacketListener(packetListener);
		}
		
		ProviderManager.getInstance().removeExtensionProvider("x", "shotly:message:event");
	}
	
	
	/**
	 * Garbage collection of one manager also removes the shared provider registration.
	 */
	@Override
	protected void finalize() throws Throwable {
		destroy();
		super.finalize();
	}
}
