// Stand-in: thrown by AbstractTask.stop() to end a task that was asked to stop (used by the kd.bos.schedule stand-ins).
package kd.bos.schedule.executor;

public class StopTaskException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public StopTaskException(String taskId) {
        super("task stopped: " + taskId);
    }
}
