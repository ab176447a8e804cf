package ly.shot.smack.msgevent;

/**
 * Interface that allows for implementing classes to listen for message events.
 * A message event could be the opened or captured of a message event taken.<p>
 *
 * The following requests are possible:<ul>
 *
 *      <li>opened -> Notification event of when a message has been opened.</li>
 *      <li>captured -> Notification event of when a message has been captured.</li></ul>
 *
 */
public interface TMessageEventRequestListener {

    /**
     * Looked up by reflection as event type + "NotificationRequested" with (String, String,
     * TMessageEventManager). The name and parameters must stay as they are.
     */
    void openedNotificationRequested(String from, String packetID, TMessageEventManager messageEventManager);
    
    void capturedNotificationRequested(String from, String packetID, TMessageEventManager messageEventManager);
    
}
