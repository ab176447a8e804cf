/*
 * Describes one friend entry: name, type, id, domain, profile text, and a photo given either as a
 * URL string or as an Android Uri. Entries sort by name. Every String field starts as "", so a
 * fresh instance can be compared without null checks, but the photo Uri starts null.
 */
package ly.shot.vo;

import android.net.Uri;

import java.util.Locale;

public class FriendsVo implements Comparable<FriendsVo>{

    String mName = "";
    String mId = "";
    String mFriendType = "";
    String mPhotoUrl = "";
    Uri mPhotoUri = null;

    String mProfileText = "";

    String mDomain = "";

    public FriendsVo() {
        // Nothing to do
    }

    /**
     * Sets only the name and type; the other strings keep their "" defaults and the Uri stays
     * null.
     */
    public FriendsVo(String name, String friendType) {
        mName = name;
        mFriendType = friendType;
    }

    public String getProfileText() {
        return mProfileText;
    }

    public void setProfileText(String _profileText) {
        mProfileText = _profileText;
    }

    public String getDomain() {
        return mDomain;
    }

    public void setDomain(String _domain) {
        mDomain = _domain;
    }

    public String getId() {
        return mId;
    }

    public void setId(String _id) {
        mId = _id;
    }

    public String getType() {
        return mFriendType;
    }

    public void setType(String _originalFriendType) {
        mFriendType = _originalFriendType;
    }

    public String getName() {
        return mName;
    }

    public void setName(String _originalName) {
        mName = _originalName;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public void setPhotoUrl(String _photoUrl) {
        mPhotoUrl = _photoUrl;
    }

    public Uri getPhotoUri() {
        return mPhotoUri;
    }

    public void setPhotoUri(Uri _photoUri) {
        mPhotoUri = _photoUri;
    }

    /**
     * Case-insensitive order by name, using default-locale upper-casing. A null name stored
     * through setName makes this throw NullPointerException.
     */
    @Override
    public int compareTo(FriendsVo vo) {
        String n1 = mName.toUpperCase(Locale.getDefault());
        String n2 = vo.mName.toUpperCase(Locale.getDefault());
        return n1.compareTo(n2);
    }
}
