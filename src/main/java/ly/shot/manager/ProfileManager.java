/*
 * Caches user vCards in memory for one hour, keyed by the local part of the JID. getProfile serves
 * a cached entry while it is fresh; otherwise it asks WasManager, and getVCardFromWAS stores the
 * answer on success. A failed fetch returns an empty VcardVo and leaves any older entry in place.
 * removeProfiles empties the cache.
 */
package ly.shot.manager;

import android.util.Log;

import java.util.HashMap;

import ly.shot.vo.VcardVo;

import org.jivesoftware.smack.util.StringUtils;

public class ProfileManager {
    private final String TAG = ProfileManager.class.getSimpleName();
    private static ProfileManager mInstance = null;
    /**
     * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000.
     */
    private final long CACHING_EFFECTIVE_TIME = 1000 * 60 * 60;
    private HashMap<String, ProfileData> mProfiles = null;

    private ProfileManager() {
        mProfiles = new HashMap<String, ProfileData>();
    }

    public static ProfileManager getInstance() {
        if (mInstance == null) {
            mInstance = new ProfileManager();
        }
        return mInstance;
    }

    public VcardVo getProfile(String _jid) {
        String buddyId = StringUtils.parseName(_jid);
        VcardVo result = null;
        ProfileData cache = mProfiles.get(buddyId);
        long myTime = System.currentTimeMillis();
        if (cache == null) {
            Log.v(TAG, "Profile Load : " + _jid);
            result = getVCardFromWAS(_jid);
        } else {
            long wasTime = cache.date;
            // Example: an entry stored at t = 0 is served from the cache up to t = 3,600,000 and
            // reloaded once the time is past that.
            if (myTime > wasTime + CACHING_EFFECTIVE_TIME) {
                // WAS 에서 최신 정보 얻어오기
                Log.v(TAG, "Profile ReLoad : " + _jid);
                result = getVCardFromWAS(_jid);
            } else {
                Log.v(TAG, "Profile Cache : " + _jid);
                result = cache.vcard;
            }
        }
        return result;
    }

    public VcardVo getVCardFromWAS(String _jid) {
        VcardVo vcard = new VcardVo();
        String buddyId = StringUtils.parseName(_jid);
        // A null answer is not cached, so the next getProfile for this user tries the server
        // again.
        vcard = WasManager.getInstance().requestUserVcard(buddyId);
        if (vcard == null) {
            vcard = new VcardVo();
        } else {
            ProfileData profile = new ProfileData(System.currentTimeMillis(), vcard);
            mProfiles.put(buddyId, profile);
        }
        return vcard;
    }

    public void setMyprofile(String _jid, VcardVo _vcard) {
        ProfileData profile = new ProfileData(System.currentTimeMillis(), _vcard);
        // The key is used exactly as given, while lookups use parseName of the JID. The entry is
        // found only if _jid is already the local part.
        mProfiles.put(_jid, profile);
    }

    public void removeProfiles() {
        Log.v(TAG, "removeProfiles");
        mProfiles.clear();
    }

    private class ProfileData {
        long date;
        VcardVo vcard = new VcardVo();

        public ProfileData(long _date, VcardVo _vcard) {
            date = _date;
            vcard = _vcard;
        }
    }
}
