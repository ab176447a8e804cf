/*
 * Invite reply filled in by InviteProvider; it carries at most one Result holding a code and a
 * display message.
 */
package ly.shot.smack.invite;

import org.jivesoftware.smack.packet.IQ;

public class InviteRes extends IQ{

    // 空でよさそう
    @Override
    public String getChildElementXML() {
        return null;
    }
    
    
    /**
     * result 
     */
    private Result result = null;
    
    public void setResult(Result result){
        this.result = result;
    }
    
    /**
     * Returns null when the reply had no result element.
     */
    public Result getResult(){
        return this.result;
    }
    
    public static class Result{

        /**
         * Both start as "", but InviteProvider overwrites them with null when the code or display
         * attribute is missing.
         */
        private String resultCode = "";
        private String resultMsg = "";
        
        public void setResultCode(String code){
            this.resultCode = code;
        }
        
        public String getResultCode(){
            return resultCode;
        }
        
        public void setResultMsg(String msg){
            this.resultMsg = msg;
        }
        
        public String getResultMsg(){
            return resultMsg;
        }
        
    }
    
}
