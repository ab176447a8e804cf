/*
 * Outgoing invite IQ. setSend builds its child element XML once, and getChildElementXML returns
 * that string unchanged.
 */
package ly.shot.smack.invite;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class InviteReq extends IQ {

    public final static String NAMESAPCE = "shotly:invite";
    public final static String ELEMENT_SEND = "send";

    private String xmlStr = null;
    
    public InviteReq(){
        // nop
    }
    

    /**
     * Null arguments are left out and the others are XML-escaped, so setSend("a", null, null)
     * yields <send xmlns="shotly:invite" friend="a"></send>. Calling it again replaces the stored
     * XML.
     */
    public void setSend(String friend, String phone, String email){
        StringBuffer buff = new StringBuffer();
        
        buff.append("<" + InviteReq.ELEMENT_SEND + " xmlns=\"" + NAMESAPCE + "\"");
        
        // 指定されていないものは、追加しない
        if(friend != null){
            buff.append(" friend=\"").append(StringUtils.escapeForXML(friend)).append("\"");
        }
        
        if(phone != null){
            buff.append(" phone=\"").append(StringUtils.escapeForXML(phone)).append("\"");
        }
        
        if(email != null){
            buff.append(" email=\"").append(StringUtils.escapeForXML(email)).append("\"");
        }
        
        buff.append(">");
        
        buff.append("</" + InviteReq.ELEMENT_SEND + ">");
        
        xmlStr = buff.toString();
    }
    

    @Override
    public String getChildElementXML() {
        // Returns null until setSend has been called.
        return xmlStr;
    }

}
