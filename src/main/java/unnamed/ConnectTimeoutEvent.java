package unnamed;

/** Joining the chosen receiver did not finish in time. */
public class ConnectTimeoutEvent {
}
