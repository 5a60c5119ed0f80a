package unnamed;

/** A message between peers; target is the device it is meant for (null: the current peer). */
public abstract class BaseMessage {
    /**
     * Public and non-final; subclasses set it in their constructors.
     */
    public Peer target;
}
