package cyvidex;

import android.os.Bundle;

/**
 * Listener for the differenct occasions when user authorize the app with
 * weibo web page using dialog and failed to visit some weibo api.
 *
 */
public interface WeiboAuthListener {

    /**
     * Called when authorize process completed.
     */
    public void onComplete(Bundle values);
    
    /**
     * Called when any error occurs during the authorize process.
     */
    public void onError(WeiboDialogError e);
    
    /**
     * Called when user cancel the authorize process.
     */
    public void onCancel();
    
    /**
     * Called when any weibo exception occurs during the authorize process.
     */
    public void onWeiboException(WeiboException e);
}
