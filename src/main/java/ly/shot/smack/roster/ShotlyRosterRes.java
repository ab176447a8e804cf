/*
 * Holds a parsed shotly:roster reply: an optional result with code and display text, and for
 * suggest replies a list of suggested entries added in parse order by ShotlyRosterProvider.
 */
package ly.shot.smack.roster;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class ShotlyRosterRes extends IQ {

	/**
	 * Null when the reply had no result element.
	 */
	private Result result = null;

	private List<SuggestRoster> rosterList = new ArrayList<ShotlyRosterRes.SuggestRoster>();

	@Override
	public String getChildElementXML() {
		// No child element is written for this IQ.
		return null;
	}

	public void setResult(Result result) {
		this.result = result;
	}

	public Result getResult() {
		return result;
	}

	public void addSuggestRoster(SuggestRoster suggestRoster) {
		rosterList.add(suggestRoster);
	}

	public List<SuggestRoster> getRosterList() {
		// Returns the list field itself, never null; empty when no item entries were parsed.
		return rosterList;
	}

	public static class Result {
		/**
		 * Start as empty strings, but the provider may overwrite them with null when the code or
		 * display attribute is missing.
		 */
		private String resultCode = "";
		private String resultMsg = "";

		public void setResultCode(String resultCode) {
			this.resultCode = resultCode;
		}

		public String getResultCode() {
			return resultCode;
		}

		public void setResultMsg(String resultMsg) {
			this.resultMsg = resultMsg;
		}

		public String getResultMsg() {
			return resultMsg;
		}

	}

	public static class SuggestRoster {
		private String id = null;
		private String userName = null;
		private String jid = null;
		private String type = null;
		private String nickName = null;

		public void setID(String id) {
			this.id = id;
		}

		public String getID() {
			return id;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public String getUserName() {
			return userName;
		}

		public void setJID(String jid) {
			this.jid = jid;
		}

		public String getJID() {
			return jid;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}

		public void setNickName(String nickName) {
			this.nickName = nickName;
		}

		public String getNickName() {
			return nickName;
		}

		@Override
		public String toString() {
			// Comma-joins id, userName, jid, type and nickName; unset fields print as null.
			return new StringBuilder(String.valueOf(id)).append(",").append(userName)
					.append(",").append(jid).append(",").append(type)
					.append(",").append(nickName).toString();
		}

	}

}
