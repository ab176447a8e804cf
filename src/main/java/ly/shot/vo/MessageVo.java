/*
 * Carries one chat message row and can travel between Android components as a Parcelable. The row
 * holds an integer id, login id, mid, jid, text, time, date, three type or state strings and an
 * integer read value. writeToParcel flattens the fields in a fixed order, and CREATOR rebuilds an
 * instance through the Parcel constructor, which reads them back in that same order.
 */
package ly.shot.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageVo implements Parcelable {

    private int _id;
    private String loginID;
    private String mid;
    private String jid;
    private String message;
    private String time;
    private String date;
    private String ttype;
    private String mtype;
    private String mstate;
    private int mread;

    public MessageVo(){}

    /**
     * Used by CREATOR. It fills every field by reading from the parcel's current position, so the
     * data must have been written by writeToParcel.
     */
    public MessageVo(Parcel in) {
        readFromParcel(in);
    }

    public MessageVo(int _id, String loginID, String mid, String jid, String message, String time, String date, String ttype, String mtype, String mstate, int mread) {
        this._id = _id;
        this.loginID = loginID;
        this.mid = mid;
        this.jid = jid;
        this.message = message;
        this.time = time;
        this.date = date;
        this.ttype = ttype;
        this.mtype = mtype;
        this.mstate = mstate;
        this.mread = mread;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getLoginID() {
        return loginID;
    }

    public void setLoginID(String loginID) {
        this.loginID = loginID;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTtype() {
        return ttype;
    }

    public void setTtype(String ttype) {
        this.ttype = ttype;
    }

    public String getMtype() {
        return mtype;
    }

    public void setMtype(String mtype) {
        this.mtype = mtype;
    }

    public String getMstate() {
        return mstate;
    }

    public void setMstate(String mstate) {
        this.mstate = mstate;
    }

    /**
     * @return the mread
     */
    public int getMread() {
        return mread;
    }

    /**
     * @param mread the mread to set
     */
    public void setMread(int mread) {
        this.mread = mread;
    }

    @Override
    public String toString() {
        // Includes the full message text, so any log of this string carries the message body.
        return "MessageVo [_id=" + _id + ", loginID=" + loginID + ", mid=" + mid + ", jid=" + jid + ", message=" + message + ", time="
                + time + ", date=" + date + ", ttype=" + ttype + ", mtype=" + mtype + ", mstate=" + mstate + ", mread=" + mread + "]";
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds only ints and strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // This write order is the parcel format: one int, nine strings, then one int.
        // readFromParcel reads by position, not by name, so adding, removing or reordering a field
        // here without the same change there shifts every later value. For example, dropping mid
        // here would make readFromParcel store jid in mid.
        dest.writeInt(_id);
        dest.writeString(loginID);
        dest.writeString(mid);
        dest.writeString(jid);
        dest.writeString(message);
        dest.writeString(time);
        dest.writeString(date);
        dest.writeString(ttype);
        dest.writeString(mtype);
        dest.writeString(mstate);
        dest.writeInt(mread);
    }

    /**
     * Android finds this field by the exact name CREATOR when unparceling, so it must stay public,
     * static and named this way.
     */
    public static final Parcelable.Creator<MessageVo> CREATOR = new Parcelable.Creator<MessageVo>() {
        @Override
        public MessageVo createFromParcel(Parcel in) {
            return new MessageVo(in);
        }

        @Override
        public MessageVo[] newArray(int size) {
            return new MessageVo[size];
        }
    };

    /**
     * Mirror of writeToParcel; the two must match field for field and type for type.
     */
    private void readFromParcel(Parcel in) {
        _id = in.readInt();
        loginID = in.readString();
        mid = in.readString();
        jid = in.readString();
        message = in.readString();
        time = in.readString();
        date = in.readString();
        ttype = in.readString();
        mtype = in.readString();
        mstate = in.readString();
        mread = in.readInt();
    }
}
