/*
 * Reads and edits two named XMPP privacy lists, a block list and a favorite list, as plain lists
 * of JID strings. An add or remove fetches the current list from the server, changes it locally,
 * then writes the whole list back by recreating it under the same name. That takes two round trips
 * per edit, and the written list replaces whatever the server held. All server work needs the
 * shared TXMPPConnection to be connected. The TPrivacyListManager is created on first use and kept
 * for later calls.
 */
package ly.shot.helper;

import android.util.Log;

import java.util.ArrayList;

import ly.shot.smack.Privacy.TPrivacyList;
import ly.shot.smack.Privacy.TPrivacyListManager;

import org.jivesoftware.smack.TXMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.PrivacyItem;
import org.jivesoftware.smack.packet.XMPPError;

public class PrivacyHelper {
    private static String TAG = PrivacyHelper.class.getSimpleName();
    private static PrivacyHelper mInstance = null;
    private static final String BLOCK_LIST_NAME = "block";
    private static final String FAVORITE_LIST_NAME = "favorite";

    private TPrivacyListManager mPrivacyManager = null;

    private PrivacyHelper() {

    }

    public static PrivacyHelper getInstance() {
        if (mInstance == null) {
            mInstance = new PrivacyHelper();
        }
        return mInstance;
    }

    public boolean checkUserInBlockList(String _userId) {
        return checkUserInPrivacyList(_userId, BLOCK_LIST_NAME);
    }

    public boolean checkUserInFavoriteList(String _userId) {
        return checkUserInPrivacyList(_userId, FAVORITE_LIST_NAME);
    }

    public ArrayList<String> getBlockList() {
        ArrayList<String> blockList = getPrivacyList(BLOCK_LIST_NAME);
        // getPrivacyList returns null when a fetch fails. Here that becomes an empty list, so a
        // caller cannot tell a failure from a list that is really empty.
        return blockList != null ? blockList : new ArrayList<String>();
    }

    public ArrayList<String> getFavoriteList() {
        ArrayList<String> favoriteList = getPrivacyList(FAVORITE_LIST_NAME);
        return favoriteList != null ? favoriteList : new ArrayList<String>();
    }

    public boolean addUserInBlockList(String _userId) {
        return addUserInPrivacyList(_userId, BLOCK_LIST_NAME);
    }

    public boolean addUserInFavoriteList(String _userId) {
        return addUserInPrivacyList(_userId, FAVORITE_LIST_NAME);
    }

    public boolean removeUserInBlockList(String _userId) {
        return removeUserInPrivacyList(_userId, BLOCK_LIST_NAME);
    }

    public boolean removeUserInFavoriteList(String _userId) {
        return removeUserInPrivacyList(_userId, FAVORITE_LIST_NAME);
    }

    /**
     * A null list means the fetch failed, so nothing is written and the server list is not
     * overwritten. Adding a user who is already present still rewrites the list, unchanged.
     */
    private boolean addUserInPrivacyList(String _userId, String _privacyListName) {
        boolean result = false;
        ArrayList<String> list = getPrivacyList(_privacyListName);
        if (list == null) {
            return result;
        }
        // Skipping duplicates keeps each JID to one item in the written list.
        if (!list.contains(_userId)) {
            list.add(_userId);
        }
        result = updatePrivacyList(list, _privacyListName);
        return result;
    }

    private boolean removeUserInPrivacyList(String _userId, String _privacyListName) {
        boolean result = false;
        ArrayList<String> list = getPrivacyList(_privacyListName);
        if (list == null) {
            return result;
        }
        // remove(Object) drops the first equal entry; a user who is absent still causes an
        // unchanged rewrite.
        if (list.contains(_userId)) {
            list.remove(_userId);
        }
        result = updatePrivacyList(list, _privacyListName);
        return result;
    }

    private boolean checkUserInPrivacyList(String _userId, String _privacyListName) {
        boolean result = false;
        ArrayList<String> list = getPrivacyList(_privacyListName);
        // A failed fetch counts as not listed. Matching is exact String equality, so _userId must
        // be in the same form as the stored JID value.
        result = list != null && list.contains(_userId);
        return result;
    }

    /**
     * Returns one of three results. An empty list means there is no connection or the server has
     * no list of this name. null means any other failure. Otherwise it holds the values of the
     * jid-type items, in the order getItems gives them; group and subscription items are skipped.
     */
    private ArrayList<String> getPrivacyList(String _privacyListName) {
        ArrayList<String> privacyList = new ArrayList<String>();
        TXMPPConnection con = TXMPPConnection.getInstance();
        // Disconnected gives an empty list, not null, so add and remove go on to
        // updatePrivacyList, which then returns false for the same reason.
        if (con == null || !con.isConnected()) {
            return privacyList;
        }
        try {
            // The manager is built once and bound to the connection current at that time; later
            // calls reuse it.
            if (mPrivacyManager == null) {
                mPrivacyManager = new TPrivacyListManager(con);
                mPrivacyManager = TPrivacyListManager.getInstanceFor(con);
            }
            TPrivacyList tPrivacyList = mPrivacyManager.getPrivacyList(_privacyListName);
            for (PrivacyItem item : tPrivacyList.getItems()) {
                if (item.getType().equals(PrivacyItem.Type.jid)) {
                    privacyList.add(item.getValue());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getPrivacyList : " + e.toString());
            // Only a list the server does not have is empty; any other failure gives no list.
            XMPPError error = e instanceof XMPPException ? ((XMPPException) e).getXMPPError() : null;
            if (error == null || !"item-not-found".equals(error.getCondition())) {
                return null;
            }
        }
        return privacyList;
    }

    /**
     * Replaces the whole named list on the server with one jid item per entry. An empty input
     * writes a list with no items.
     */
    private boolean updatePrivacyList(ArrayList<String> _list, String _privacyListName) {
        boolean result = false;
        TXMPPConnection con = TXMPPConnection.getInstance();
        if (con == null || !con.isConnected()) {
            return result;
        }
        try {
            if (mPrivacyManager == null) {
                mPrivacyManager = new TPrivacyListManager(con);
                mPrivacyManager = TPrivacyListManager.getInstanceFor(con);
            }
            ArrayList<PrivacyItem> privacyItems = new ArrayList<PrivacyItem>();
            int listSize = _list.size();
            // The list name alone decides the action: block entries deny and every other list
            // allows.
            boolean isAllow = true;
            if (BLOCK_LIST_NAME.equals(_privacyListName)) {
                isAllow = false;
            }
            for (int i = 0; i < listSize; i++) {
                // The loop index becomes the item's order, so entry 0 gets order 0 and is
                // evaluated first.
                PrivacyItem item = new PrivacyItem(PrivacyItem.Type.jid.name(), isAllow, i);
                item.setValue(_list.get(i));
                privacyItems.add(item);
            }
            // Success is reported only when createPrivacyList returns without throwing; any
            // exception gives false.
            mPrivacyManager.createPrivacyList(_privacyListName, privacyItems);
            result = true;
        } catch (Exception e) {
            result = false;
            Log.e(TAG, "updatePrivacyList : " + e.toString());
        }
        return result;
    }
}
