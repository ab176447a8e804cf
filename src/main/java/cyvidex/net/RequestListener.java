package cyvidex.net;

import java.io.IOException;

import cyvidex.WeiboException;

/**
 * Listener for performing user-specified callbacks based on the outcome of
 * an api request.
 *
 */
public interface RequestListener {

    /**
     * Called when the request completes successfully.
     *
     * @param response results from the request
     */
    public void onComplete(String response);
    
    /**
     * Called when the request fails.
     *
     * @param e encapsulating the Weibo error
     */
    public void onError(WeiboException e);
    
    /**
     * Called when a network IO error occurs during the request
     *
     * @param e encapsulating the IOException
     */
    public void onIOException(IOException e);
}
