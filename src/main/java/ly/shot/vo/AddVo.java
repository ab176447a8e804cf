/*
 * Holds one contact entry as plain strings: jid, contact and full names, domain, image URL, snsId
 * and contactUser. There is no validation, so each setter stores its argument as given, null
 * included. Callers either fill it with the seven-argument constructor or start from the empty one
 * and use the setters.
 */
package ly.shot.vo;

public class AddVo {
    private String jid;
    private String contactName;
    private String fullName;
    private String domain;
    private String imageUrl;
    private String contactUser;
    private String snsId;

    public AddVo() {
    }
    /**
     * Parameter order differs from field order: the two names come first, then jid, domain,
     * imageUrl and snsId, with contactUser last. All seven are strings, so two swapped arguments
     * compile without error.
     */
    public AddVo(String _contactName, String _fullName, String _jid, String _domain, String _imageUrl, String _snsId, String _contactUser) {
        jid = _jid;
        contactName = _contactName;
        fullName = _fullName;
        domain = _domain;
        imageUrl = _imageUrl;
        contactUser = _contactUser;
        snsId = _snsId;
    }

    public String getSnsId() { return snsId; }
    public void setSnsId(String snsId) {
        this.snsId = snsId;
    }

    public String getContactUser() {
        return contactUser;
    }
    public void setContactUser(String contact) { contactUser = contact; }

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
