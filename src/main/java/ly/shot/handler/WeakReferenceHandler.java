/*
 * Android Handler base that holds its owner only through a WeakReference. handleMessage(Message)
 * checks whether the owner is still reachable: if it has been collected the message is dropped,
 * and otherwise the message goes to the subclass's handleMessage(Message, T) along with a non-null
 * owner.
 */
package ly.shot.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakReferenceHandler<T> extends Handler {

    /**
     * Weak so that queued messages, which reference this handler, do not keep the parent from
     * being garbage collected.
     */
    private final WeakReference<T> mParentRef;

    /**
     * The ctor for this class.
     *
     * @param _parent  The parent object.
     */
    public WeakReferenceHandler(T _parent) {
        mParentRef = new WeakReference<T>(_parent);
    }

    /**
     * The ctor for this class (advanced).
     *
     * @param _parent  The parent object.
     * @param _looper  The Looper to use.
     */
    public WeakReferenceHandler(T _parent, Looper _looper) {
        // Messages run on the given Looper's thread instead of the thread that built the handler.
        super(_looper);
        mParentRef = new WeakReference<T>(_parent);
    }


    /**
     * Overrides the intermediate handleMessage in order to hook into the parent.  If
     * the parent is gone, the message is not processed.  Implement
     * handleMessage(Message, T) instead.
     */
    @Override
    public final void handleMessage(Message _msg) {

        // Reading the reference once into a local keeps the parent from being cleared between the
        // null check and the hand-off.
        T parent = getParent();
        if (parent != null) {
            handleMessage(_msg, parent);  // hand off
        }
    }

    
    /**
     * Uses the parent WeakReference to return the parent Object.
     *
     * @return  The parent Object, or null if not valid.
     */
    protected T getParent() {
        return mParentRef.get();
    }
    
    /**
     * Pass-thru method for handleMessage(Message) which includes a pre-confirmed non-null
     * parent Object.  
     */
    protected abstract void handleMessage(Message _msg, T parent);
}
