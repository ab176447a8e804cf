/*
 * Summarises one conversation: row id, jid, date and state strings, and counts of total and read
 * messages. A VcardVo can be attached separately. The constructor fills only the first six values,
 * so the vcard starts null and is set through setVcardVo. Callers must therefore null-check
 * getVcardVo.
 */
package ly.shot.vo;

public class ShotVo {
    private int mId;
    private String mJid;
    private String mDate;
    private String mState;
    private int mTotalMsg;
    private int mReadMsg;

    private VcardVo mVcardVo = null;

    public ShotVo() {
    }

    public ShotVo(int _id, String _jid, String _date, String _state, int _totMsg, int _readMsg) {
        mId = _id;
        mJid = _jid;
        mDate = _date;
        mState = _state;
        mTotalMsg = _totMsg;
        mReadMsg = _readMsg;
    }

    public int get_id() {
        return mId;
    }

    public void set_id(int _id) {
        this.mId = _id;
    }

    public String getJid() {
        return mJid;
    }

    public void setJid(String jid) {
        this.mJid = jid;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        this.mDate = date;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        this.mState = state;
    }

    public int getTotalMsg() {
        return mTotalMsg;
    }

    public void setTotalMsg(int _totMsg) {
        this.mTotalMsg = _totMsg;
    }

    public int getReadMsg() {
        return mReadMsg;
    }

    public void setReadMsg(int _readMsg) {
        this.mReadMsg = _readMsg;
    }

    /**
     * Leaves out the attached VcardVo, so two instances that differ only in their vcard print the
     * same.
     */
    @Override
    public String toString() {
        return "ShotVo [_id=" + mId + ", jid=" + mJid + ", date=" + mDate + ", state=" + mState + ", totMsg=" + mTotalMsg + ", readMsg=" + mReadMsg + "]";
    }

    public VcardVo getVcardVo() {
        return mVcardVo;
    }

    public void setVcardVo(VcardVo _vcardVo) {
        this.mVcardVo = _vcardVo;
    }
}
