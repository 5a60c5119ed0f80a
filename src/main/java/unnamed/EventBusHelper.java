package unnamed;

import org.greenrobot.eventbus.EventBus;

/** The one event bus of the transfer screens. */
public final class EventBusHelper {
    private EventBusHelper() {
    }

    public static EventBus getDefault() {
        return EventBus.getDefault();
    }
}
