package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Threads for work off the main thread (connecting, sending files). */
public final class BackgroundExecutor {
    /**
     * Threads are made as needed without limit and reused while idle.
     */
    private static final ExecutorService INSTANCE = Executors.newCachedThreadPool();

    private BackgroundExecutor() {
    }

    public static ExecutorService getInstance() {
        return INSTANCE;
    }
}
