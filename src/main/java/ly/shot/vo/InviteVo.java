/*
 * Represents one invitation candidate: an integer row id plus user name, screen name, user id,
 * email, phone, domain, picture URL and invite value as strings. Candidates sort by user name. The
 * fields have no defaults, so an instance from the empty constructor holds null strings and an id
 * of 0 until the setters run.
 */
package ly.shot.vo;

import java.util.Locale;

public class InviteVo implements Comparable<InviteVo>{
    private int _id;
    private String mUserName;
    private String mScreenName;
    private String mUserId;
    private String mUserEmail;
    private String mUserPhone;
    private String mUserDomain;
    private String mUserPicUrl;
    private String mUserInvite;

    public InviteVo(){}

    /**
     * Arguments map one-to-one onto the fields in declaration order. Eight of them are strings, so
     * an argument shifted by one position still compiles.
     */
    public InviteVo(int _id, String userName, String screenName, String userId, String userEmail, String userPhone,
                    String userDomain, String userPicUrl, String userInvite) {
        this._id = _id;
        this.mUserName = userName;
        this.mScreenName = screenName;
        this.mUserId = userId;
        this.mUserEmail = userEmail;
        this.mUserPhone = userPhone;
        this.mUserDomain = userDomain;
        this.mUserPicUrl = userPicUrl;
        this.mUserInvite = userInvite;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    public String getScreenName() {
        return mScreenName;
    }

    public void setScreenName(String screenName) {
        this.mScreenName = screenName;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public String getUserEmail() {
        return mUserEmail;
    }

    public void setUserEmail(String userEmail) {
        this.mUserEmail = userEmail;
    }

    public String getUserPhone() {
        return mUserPhone;
    }

    public void setUserPhone(String userPhone) {
        this.mUserPhone = userPhone;
    }

    public String getUserDomain() {
        return mUserDomain;
    }

    public void setUserDomain(String userDomain) {
        this.mUserDomain = userDomain;
    }

    public String getUserPicUrl() {
        return mUserPicUrl;
    }

    public void setUserPicUrl(String userPicUrl) {
        this.mUserPicUrl = userPicUrl;
    }

    public String getUserInvite() {
        return mUserInvite;
    }

    public void setUserInvite(String userInvite) {
        this.mUserInvite = userInvite;
    }

    /**
     * Only mUserName is used, upper-cased in the default locale, so "ann" and "ANN" compare as 0
     * even when every other field differs. Both sides need a non-null user name, otherwise
     * toUpperCase throws NullPointerException. That includes an instance built with the empty
     * constructor and never given a name.
     */
    @Override
    public int compareTo(InviteVo vo) {
        String n1 = mUserName.toUpperCase(Locale.getDefault());
        String n2 = vo.mUserName.toUpperCase(Locale.getDefault());
        return n1.compareTo(n2);
    }
}
