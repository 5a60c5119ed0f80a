/*
 * An event object with final fields: the peer whose link carried the request, the request's sender
 * and target, the action code, and a list of paths.
 */
package unnamed;

import java.util.ArrayList;

/** An app-list request arrived over owner's link (ChatMessage actions). */
public class FriendRequestEvent {
    public final Peer owner;
    public final Peer sender;
    public final Peer target;
    public final int action;
    public final ArrayList<String> paths;

    public FriendRequestEvent(Peer owner, Peer sender, Peer target, int action, ArrayList<String> paths) {
        this.owner = owner;
        this.sender = sender;
        this.target = target;
        this.action = action;
        this.paths = paths;
    }
}
