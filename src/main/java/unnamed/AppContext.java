package unnamed;

import android.content.Context;

import com.belvoto.transfer.TheApplication;

/** The application context, for code that holds no other. */
public final class AppContext {
    private AppContext() {
    }

    public static Context get() {
        // Read on every call, so callers get what TheApplication holds at that time.
        return TheApplication.appContext;
    }
}
