// Stand-in for the platform type kd.bos.thread.ThreadLifeCycleManager: not the real platform, only what the general ledger calls.
package kd.bos.thread;

import java.util.concurrent.ExecutorService;

public class ThreadLifeCycleManager {
    /** The executor service, registered for shutdown with the JVM. */
    public static ExecutorService wrapExecutorService(ExecutorService executor) {
        Runtime.getRuntime().addShutdownHook(new Thread(executor::shutdown));
        return executor;
    }
}
