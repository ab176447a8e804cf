/*
 * Plain holder of a contact's jid, contact and full names, domain and image URL. The no-argument
 * constructor leaves every field null, and the setters store values unchanged.
 */
package ly.shot.vo;

public class ContactVo {
    private String jid;
    private String contactName;
    private String fullName;
    private String domain;
    private String imageUrl;

    public ContactVo(){}

    /**
     * Parameters come in the order contactName, fullName, jid, domain, imageUrl rather than in
     * field order. Every one is a String, so a misplaced argument is not caught by the compiler.
     */
    public ContactVo(String contactName, String fullName, String jid, String domain, String imageUrl) {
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
