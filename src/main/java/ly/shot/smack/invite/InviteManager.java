package ly.shot.smack.invite;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * Sends invite requests over one connection and blocks until the matching reply or the reply
 * timeout.
 */
public class InviteManager {

    private Connection connection = null;
    
    private IQProvider provider = new InviteProvider();
    
    /**
     * Registers the provider only when none exists for this element and namespace. A second
     * manager therefore leaves the first registration in place.
     */
    public InviteManager(Connection connection){
        this.connection = connection;
        
        // provider を登録
        if(ProviderManager.getInstance().getIQProvider(InviteReq.ELEMENT_SEND, InviteReq.NAMESAPCE) == null){
            ProviderManager.getInstance().addIQProvider(InviteReq.ELEMENT_SEND, InviteReq.NAMESAPCE, provider);
        }        
    }

    
    /**
     * 友達の招待
     * 
     * @param friend foo,bar,aaa
     * 
     * @param phone X-X-X,X-X-X
     * 
     * @param email comma separated e-mail addresses
     * 
     * @return InviteRes
     * 
     * @throws XMPPException
     */
    public InviteRes inviteFriend(String friend, String phone, String email) throws XMPPException{
        
        InviteReq request = new InviteReq();
        request.setSend(friend, phone, email);
        
        request.setType(IQ.Type.SET);
        
        // Create a packet collector to listen for a response.
        PacketFilter responseFilter = new PacketIDFilter(request.getPacketID());
        // The collector must exist before sendPacket, or a fast reply could arrive before anything
        // listens for its ID.
        PacketCollector collector = connection.createPacketCollector(responseFilter);

        IQ response;
        try {
            // Send the request.
            connection.sendPacket(request);

            // Wait up to a certain number of seconds for a response. An error reply without the
            // invite element is a plain IQ.
            response = (IQ)collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        } finally {
            // Stop queuing results, also when sending failed
            collector.cancel();
        }

        // null means no reply within SmackConfiguration's reply timeout. An error reply is
        // rethrown with its error attached.
        if (response == null) {
            throw new XMPPException("No response from server");
        }
        else if (response.getError() != null) {
            throw new XMPPException(response.getError());
        }
        
        // 成功
        return (InviteRes)response;
    }
    
    
}
