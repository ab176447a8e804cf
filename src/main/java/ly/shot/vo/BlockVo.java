/*
 * Holds a name, id and photo URL for one entry and sorts entries by name.
 */
package ly.shot.vo;

import java.util.Locale;

public class BlockVo implements Comparable<BlockVo>{

    String mName = "";
    String mJid = "";

    String mPhotoUrl = "";

    public String getId() {
        return mJid;
    }

    public void setId(String _id) {
        mJid = _id;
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

    /**
     * Compares case-insensitively by upper-casing both names in the default locale, so "bob"
     * against "Alice" becomes "BOB" against "ALICE" and Alice sorts first. A name set to null
     * through setName makes this throw NullPointerException.
     */
    @Override
    public int compareTo(BlockVo vo) {
        String n1 = mName.toUpperCase(Locale.getDefault());
        String n2 = vo.mName.toUpperCase(Locale.getDefault());
        return n1.compareTo(n2);
    }
}
