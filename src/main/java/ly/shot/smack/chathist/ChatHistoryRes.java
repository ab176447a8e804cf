/*
 * Holds the parsed contents of a chat-history IQ response: lists of Chat records for conversations
 * and for archives, plus optional Remove and RemoveAll result objects. parseChat builds a Chat
 * from the current element's attributes, and the caller attaches it with addChat or addArchive.
 * Each Chat collects FromTo or ArchiveFromTo entries, whose absolute time is a base timestamp plus
 * a seconds offset. Each list is locked on itself, and its getter returns an unmodifiable
 * snapshot, so callers can iterate while a parser keeps adding.
 */
package ly.shot.smack.chathist;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ly.shot.smack.XMPPDateTimeFormat;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class ChatHistoryRes extends IQ {

	/**
	 * from 
	 */
	final public static String TYPE_FROM = "from";
	
	/**
	 * to 
	 */
	final public static String TYPE_TO = "to";

	/**
	 * This list is never reassigned here, which lets it serve as its own lock in addChat and
	 * getChatList.
	 */
	private List<Chat> chatList = new ArrayList<Chat>();
	private Chat chatRetrieve = null;
	private List<Chat> archiveList = new ArrayList<Chat>();
	/**
	 * Remove and RemoveAll stay null until set, so callers must null-check getRemove and
	 * getRemoveAll.
	 */
	private Remove remove = null;
	private RemoveAll removeAll = null;
	
	@Override
	public String getChildElementXML() {

		// まだまだ未実装
		return null;
	}

	
	/**
	 * Reads only the with and start attributes of the element the parser is positioned on, without
	 * advancing it; a missing attribute yields null. The returned Chat is not attached here, so
	 * the caller must pass it to addChat or addArchive.
	 */
	public Chat parseChat(XmlPullParser parser) {
		Chat chat = new Chat();
		
		chat.setWith(parser.getAttributeValue("", "with"));
		chat.setStart(parser.getAttributeValue("", "start"));

		return chat;
	}


	public List<Chat> getChatList() {
		synchronized (chatList) {
			// The copy is made under the lock, so the snapshot does not change when addChat runs
			// later; the Chat objects themselves are shared, not copied.
			return Collections.unmodifiableList(new ArrayList<Chat>(chatList));
		}
	}
	
	public void addChat(Chat chat){
		synchronized(chatList){
			chatList.add(chat);
		}
	}

	
	public void setRetrieve(Chat retrieve){
		this.chatRetrieve = retrieve;
	}
	
	public Chat getRetrieve(){
		return chatRetrieve;
	}
	
	public void setRemove(Remove remove){
		this.remove = remove;
	}
	
	public Remove getRemove(){
		return remove;
	}
	
	public void setRemoveAll(RemoveAll removeAll){
		this.removeAll = removeAll;
	}
	
	public RemoveAll getRemoveAll(){
		return removeAll;
	}

	public void addArchive(Chat chat){
		synchronized (archiveList) {
			archiveList.add(chat);			
		}
	}
	
	
	public List<Chat> getArchiveList(){
		synchronized (archiveList) {
			return Collections.unmodifiableList(new ArrayList<Chat>(archiveList));
		}
	}


	
	
	/**
	 * One conversation: its with and start strings, subject and version, plus two entry lists,
	 * each locked on itself.
	 */
	public static class Chat{
		private String with = null;
		private String start = null;
		private String subject = null;
		private String version = null;

		private List<FromTo> fromToList = new ArrayList<FromTo>();

		private List<ArchiveFromTo> archiveFromToList = new ArrayList<ArchiveFromTo>();

		
		public void setWith(String with){
			this.with = with;
		}
		
		public String getWith(){
			return with;
		}
		
		public void setStart(String start){
			this.start = start;
		}
		
		public String getStart(){
			return start;
		}


		public void setSubject(String subject){
			this.subject = subject;
		}
		
		public String getSubject(){
			return subject;
		}
		
		public void setVersion(String version){
			this.version = version;
		}
		
		public String getVersion(){
			return version;
		}

		public List<FromTo> getFromToList() {
			synchronized (fromToList) {
				return Collections.unmodifiableList(new ArrayList<FromTo>(fromToList));
			}
		}
		
		public void addFromTo(FromTo fromTo){
			synchronized (fromToList) {
				fromToList.add(fromTo);				
			}
		}

		public List<ArchiveFromTo> getArchiveFromToList() {
			synchronized (archiveFromToList) {
				return Collections.unmodifiableList(new ArrayList<ArchiveFromTo>(archiveFromToList));
			}
		}
		
		public void addArchiveFromTo(ArchiveFromTo fromTo){
			synchronized (archiveFromToList) {
				archiveFromToList.add(fromTo);				
			}
		}

		
		/**
		 * Only with and start are printed; subject, version and the entry lists are left out.
		 */
		public String toString(){
			
			StringBuffer buff = new StringBuffer();
			
			buff.append("Chat:with=" + with + ", start=" + start);
			
			return buff.toString();
		}
		
		
	}
	
	
	/**
	 * One message entry of a Chat; chatStart, fixed at construction, is the base that setTime adds
	 * its offset to.
	 */
	public static class FromTo{

		private String chatStart = null;
		private String type = null;
		private String time = null;
		private String secs = null;
		private String jid = null;
		private String status = null;
		private String msgID = null;
		
		public FromTo(final String chatStart, final String type){
			this.chatStart = chatStart;
			this.type = type;
		}
		
		
		public void setType(String type){
			this.type = type;
		}
		
		public String getType(){
			return type;
		}
		
		/**
		 * The argument is a seconds offset, not a time. For a chatStart that parses to instant T
		 * and secs "90", time becomes T plus 90000 ms, formatted back to a string. A parse failure
		 * prints the stack trace and leaves time unchanged (null if never set); a non-numeric secs
		 * throws NumberFormatException out of this method. The secs field is not updated here, so
		 * call setSecs separately.
		 */
		public void setTime(String secs){
			
			try {
				// time を算出
				long secMillis = new XMPPDateTimeFormat().parseString(chatStart).getTime();
				secMillis += Long.parseLong(secs) * 1000;
				
				time = XMPPDateTimeFormat.format(new Date(secMillis));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
		}

		public String getTime(){
			return time;
		}
		
		
		public void setSecs(String secs){
			this.secs = secs;
		}
		
		public String getSecs(){
			return secs;
		}
		
		public void setJid(String jid){
			this.jid = jid;
		}
		
		public String getJid(){
			return jid;
		}
		
		public void setStatus(String status){
			this.status = status;
		}
		
		public String getStatus(){
			return status;
		}
		
		public void setMsgID(String id){
			this.msgID = id;
		}
		
		public String getMsgId(){
			return msgID;
		}
		
		
		public String toString(){
			
			StringBuffer buff = new StringBuffer();
			
			buff.append("From: type=" + type + ",secs=" + secs + ",jid=" + jid + ",time=" + time + ",status=" + status + ",msgid=" + msgID);
			
			return buff.toString();
		}
	}
	
	/**
	 * Same shape as FromTo, but it stores no start; the base timestamp is passed to setTime
	 * instead.
	 */
	public static class ArchiveFromTo{

		private String type = null;
		private String time = null;
		private String secs = null;
		private String jid = null;
		private String status = null;
		private String msgID = null;
		
		public ArchiveFromTo(final String type){
			this.type = type;
		}
		
		
		public void setType(String type){
			this.type = type;
		}
		
		public String getType(){
			return type;
		}
		
		/**
		 * Works like FromTo.setTime but adds the offset to sentDate; a sentDate that parses to T
		 * with secs "5" gives T plus 5000 ms. Parse failures and NumberFormatException behave the
		 * same way.
		 */
		public void setTime(String secs, String sentDate){
			
			try {
				// time を算出
				long secMillis = new XMPPDateTimeFormat().parseString(sentDate).getTime();
				secMillis += Long.parseLong(secs) * 1000;
				
				time = XMPPDateTimeFormat.format(new Date(secMillis));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
		}

		public String getTime(){
			return time;
		}
		
		
		public void setSecs(String secs){
			this.secs = secs;
		}
		
		public String getSecs(){
			return secs;
		}
		
		public void setJid(String jid){
			this.jid = jid;
		}
		
		public String getJid(){
			return jid;
		}
		
		public void setStatus(String status){
			this.status = status;
		}
		
		public String getStatus(){
			return status;
		}
		
		public void setMsgID(String id){
			this.msgID = id;
		}
		
		public String getMsgId(){
			return msgID;
		}
		
		
		public String toString(){
			
			StringBuffer buff = new StringBuffer();
			
			buff.append("From: type=" + type + ",secs=" + secs + ",jid=" + jid + ",time=" + time + ",status=" + status + ",msgid=" + msgID);
			
			return buff.toString();
		}
	}
	
	
	
	
	public static class Remove{
		/**
		 * Fields start as empty strings, so the getters return "" rather than null until set.
		 */
		private String friend = "";
		private String resultCode = "";
		private String resultMsg = "";
		
		public void setFriend(String friend){
			this.friend = friend;
		}
		
		public String getFriend(){
			return friend;
		}
		
		
		
		public void setResultCode(String code){
			this.resultCode = code;
		}
		
		public String getResultCode(){
			return resultCode;
		}
		
		public void setResultMsg(String msg){
			this.resultMsg = msg;
		}
		
		public String getResultMsg(){
			return resultMsg;
		}
	}
	
	
	/**
	 * Same result holder as Remove, minus the friend field; values also default to "".
	 */
	public static class RemoveAll{
		private String resultCode = "";
		private String resultMsg = "";
		
		
		public void setResultCode(String code){
			this.resultCode = code;
		}
		
		public String getResultCode(){
			return resultCode;
		}
		
		public void setResultMsg(String msg){
			this.resultMsg = msg;
		}
		
		public String getResultMsg(){
			return resultMsg;
		}
	}
	

}
