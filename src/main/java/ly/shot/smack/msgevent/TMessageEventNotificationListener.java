package ly.shot.smack.msgevent;

/**
 * Interface that allows for implementing classes to listen for message events
 * status.
 * 
 */
public interface TMessageEventNotificationListener {

    /**
     * Invoked by reflection under the name event type + "Notification". Renaming a method stops
     * its dispatch.
     */
    void openedNotification(String from, String packetID, String subject, String body);
    
    void capturedNotification(String from, String packetID, String subject, String body);
}
