/*
 * Copies the server block list into the local database. It fetches the list through XMPPHelper,
 * clears the stored block users, then inserts each entry split into a name part and a server part.
 * A new DBAdapter is opened on each call and closed in the finally block.
 */
package ly.shot.manager;

import android.content.Context;

import java.util.ArrayList;

import ly.shot.db.DBAdapter;
import ly.shot.helper.XMPPHelper;

import org.jivesoftware.smack.util.StringUtils;

public class BlockManager {
    private static BlockManager mInstance = null;
    private Context mContext = null;
    private ArrayList<String> mBlockList = null;
    private static final String TAG = BlockManager.class.getSimpleName();

    public BlockManager(Context _context) {
        mContext = _context;
    }

    /**
     * Later calls ignore their Context and return the instance built with the first one.
     */
    public static BlockManager getInstance(Context _context) {
        if (mInstance == null) {
            mInstance = new BlockManager(_context);
        }
        return mInstance;
    }

    public void setBlockUser() {
        DBAdapter dbAdapter = null;
        try {
            dbAdapter = new DBAdapter(mContext);
            mBlockList = new ArrayList<String>();
            mBlockList = XMPPHelper.getInstance(mContext).getBlockList();

            // Stored rows are cleared only when a list came back, so a null result leaves the old
            // rows in place.
            if (mBlockList != null) {
                dbAdapter.deleteAllBlockUser();
            }

            for (int i = 0; i < mBlockList.size(); i++) {
                // Example: "user@host/res" is stored as name "user" and server "host".
                dbAdapter.insertBlockUser(StringUtils.parseName(mBlockList.get(i)),
                        StringUtils.parseServer(mBlockList.get(i)));
            }

        } catch (Exception e) {
           e.printStackTrace();

        } finally {
            if (dbAdapter != null) {
                dbAdapter.close();
            }
        }
    }
}
