package unnamed;

import java.util.ArrayList;

/**
 * An app-list request between peers. action: 0 asks for the target's apps, 1 accepts (the sender's
 * apps travel with it), 2 rejects, 3 asks for the apk files at paths. A null sender is this device.
 */
public class ChatMessage extends BaseMessage {
    public final int action;
    public final Peer sender;
    /**
     * Read for action 3; other actions carry whatever the caller passes.
     */
    public final ArrayList<String> paths;

    public ChatMessage(int action, Peer sender, Peer target, ArrayList<String> paths) {
        this.action = action;
        this.sender = sender;
        // target is inherited from BaseMessage.
        this.target = target;
        this.paths = paths;
    }
}
