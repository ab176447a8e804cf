package ly.shot.smack.multidevice;

/**
 * multi device listener to deliver multi device messages
 */
public interface MultiDeviceListener {
	
	/**
	 * @param type
	 * 		 one of sented opened captured
	 * @param origFrom
	 * 		 message from who
	 * @param origTo
	 * 		 message to who
	 * @param packetID
	 * 		 The ID of the notified message
	 * @param subject
	 * 		 A text element c-data of the subject, may be null
	 * @param body
	 * 		 A text element c-data of the body, may be null
	 */
	void messageNoti(String type, String origFrom, String origTo,
			String packetID, String subject, String body);

}
