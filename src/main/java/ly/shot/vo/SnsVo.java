/*
 * Plain holder of an sns entry's jid, contact and full names, domain and image URL. It has the
 * same shape as ContactVo: the empty constructor leaves every field null, and the setters accept
 * any value, null included.
 */
package ly.shot.vo;

public class SnsVo {
    private String jid;
    private String contactName;
    private String fullName;
    private String domain;
    private String imageUrl;

    public SnsVo() {
    }

    /**
     * Takes contactName, fullName, jid, domain, imageUrl in that order, which is not field order.
     * All five are strings, so swapped arguments are not flagged by the compiler.
     */
    public SnsVo(String contactName, String fullName, String jid, String domain, String imageUrl) {
        this.jid = jid;
        this.contactName = contactName;
        this.fullName = fullName;
        this.domain = domain;
        this.imageUrl = imageUrl;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getDomain() {
        return domain;
    }
    public void setDomain(String domain) {
        this.domain = domain;
    }
}
