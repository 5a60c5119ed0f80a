package unnamed;

/**
 * The sending side's search: 0 scanning, 1 waiting for Wi-Fi to come on, 2 nothing to show (the
 * no-receiver state), 3 Wi-Fi is off and the app could not turn it on, 4 this phone's own hotspot
 * is on and keeps Wi-Fi from scanning.
 */
public class StateChangedEvent {
    /**
     * One of the values 0 to 4 listed above.
     */
    public final int state;

    public StateChangedEvent(int state) {
        this.state = state;
    }
}
