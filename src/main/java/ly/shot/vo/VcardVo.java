/*
 * Holds a user's profile card: name, image, sex, status message, email, social URL and phone
 * number, each starting as "". Every getter except getPhoneNumber turns a null field into "" and
 * stores that back, so its result needs no null check. The constructor and the setters can still
 * put null into a field.
 */
package ly.shot.vo;

public class VcardVo {

    private String mUserName = "";
    private String mProfileImg = "";
    private String mSex = "";
    private String mMsg = "";
    private String mEmail = "";
    private String mSocialUrl = "";

    private String mPhoneNumber = "";

    public VcardVo(){
    }

    /**
     * Takes no phone number, so mPhoneNumber keeps its "" default.
     */
    public VcardVo(String _userName, String _profileImg, String _sex, String _msg, String _email, String _socialUrl) {

        mUserName = _userName;
        mProfileImg = _profileImg;
        mSex = _sex;
        mMsg = _msg;
        mEmail = _email;
        mSocialUrl = _socialUrl;

    }

    public String getMsg() {
        // Writes "" back into the field, so later direct reads such as toString and dump see ""
        // instead of null.
        if(mMsg == null) {
            mMsg = "";
        }
        return mMsg;
    }

    public void setMsg(String msg) {
        mMsg = msg;
    }

    public String getUserName() {
        if(mUserName == null) {
            mUserName = "";
        }
        return mUserName;
    }
    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getProfileImg() {
        if(mProfileImg == null) {
            mProfileImg = "";
        }
        return mProfileImg;
    }
    public void setProfileImg(String profileImg) {
        mProfileImg = profileImg;
    }

    public String getSex() {
        if(mSex == null) {
            mSex = "";
        }
        return mSex;
    }
    public void setSex(String sex) {
        mSex = sex;
    }

    public String getEmail() {
        if(mEmail == null) {
            mEmail = "";
        }
        return mEmail;
    }
    public void setEmail(String email) {
        mEmail = email;
    }

    public String getSocialUrl() {
        if(mSocialUrl == null) {
            mSocialUrl = "";
        }
        return mSocialUrl;
    }
    public void setSocialUrl(String socialUrl) { mSocialUrl = socialUrl; }

    @Override
    public String toString() {
        // Omits mMsg and mPhoneNumber and reads the fields directly. A null stored through a
        // setter prints as "null" unless a getter has already replaced it.
        return "VcardVo [_userName=" + mUserName + ", profileImg=" + mProfileImg
                + ", sex=" + mSex + ", email=" + mEmail
                + ", socialUrl=" + mSocialUrl + "]";
    }

    /**
     * Unlike the other getters, this returns the field as stored, so it can return null after
     * setPhoneNumber(null).
     */
    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String _phoneNumber) {
        mPhoneNumber = _phoneNumber;
    }

    public String dump() {

        // Lists all seven fields, one per line with aligned labels, including the two that
        // toString leaves out.
        return "[[VcardVo]]" + "\n" +
                "mUserName    : " + mUserName + "\n" +
                "mProfileImg  : " + mProfileImg + "\n" +
                "mSex         : " + mSex + "\n" +
                "mMsg         : " + mMsg + "\n" +
                "mEmail       : " + mEmail + "\n" +
                "mSocialUrl   : " + mSocialUrl + "\n" +
                "mPhoneNumber : " + mPhoneNumber;

    }
}
