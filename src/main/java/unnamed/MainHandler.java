package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread handler that passes its messages to a callback it holds weakly, so a pending
 * message never keeps a finished screen alive; release() drops the callback and the queue.
 */
public final class MainHandler extends Handler {
    private final WeakReference<Handler.Callback> callback;

    private MainHandler(Handler.Callback callback) {
        // Always bound to the main looper, so callbacks run on the main thread whichever thread
        // creates it.
        super(Looper.getMainLooper());
        this.callback = new WeakReference<>(callback);
    }

    public static MainHandler create(Handler.Callback callback) {
        return new MainHandler(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        Handler.Callback target = callback.get();
        if (target != null) {
            // Once the callback is collected or released, messages are dropped silently.
            target.handleMessage(msg);
        }
    }

    public void release() {
        callback.clear();
        // A null token removes every pending message and callback.
        removeCallbacksAndMessages(null);
    }
}
