/*
 * getItems hands out the held list itself, so a caller's changes change this object. The list is
 * never null.
 */
package ly.shot.smack.Privacy;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PrivacyItem;

/**
 * The items of one privacy list as read from the server.
 */
public class TPrivacyList {

	private List<PrivacyItem> mItems;

	/**
	 * A null list gives no items.
	 */
	public TPrivacyList(List<PrivacyItem> _items) {
		mItems = _items != null ? _items : new ArrayList<PrivacyItem>();
	}

	public List<PrivacyItem> getItems() {
		return mItems;
	}

}
