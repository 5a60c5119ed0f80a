package unnamed;

import bolts.Continuation;

/**
 * A bolts continuation written without type arguments: subclasses implement
 * {@code Object then(Task task)}.
 */
@SuppressWarnings("rawtypes")
public abstract class TaskContinuation implements Continuation {
}
