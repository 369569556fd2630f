/*
 * Binds the generic log saver to cash-flow change logs in the same way as the balance saver, with
 * a 10000-slot change queue, a 30000-slot source queue, separate running flags and cash-flow task
 * types. Its source queue is separate from the balance saver's, so cash-flow source logs are
 * drained and saved on their own.
 */
package kd.fi.gl.business.service.log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.ext.fi.thread.TaskType;
import kd.fi.gl.balcal.log.CFChangeLog;
import kd.fi.gl.balcal.log.ChangeSourceLog;

public class CFChangeLogSaveService extends AbstractDataChangeLogSaveService<CFChangeLog, ChangeSourceLog> {

    /**
     * Static, so all instances of this class share the queues.
     */
    private static final BlockingQueue<CFChangeLog> CHANGE_LOG_QUEUE = new ArrayBlockingQueue<>(10000, false);
    private static final BlockingQueue<ChangeSourceLog> SOURCE_LOG_QUEUE = new ArrayBlockingQueue<>(30000, false);
    /**
     * Each flag guards only its own queue's drain.
     */
    private static final AtomicBoolean CHANGE_LOG_STATUS = new AtomicBoolean(false);
    private static final AtomicBoolean SOURCE_LOG_STATUS = new AtomicBoolean(false);

    @Override
    protected BlockingQueue<CFChangeLog> getChangeQueue() {
        return CHANGE_LOG_QUEUE;
    }

    @Override
    protected BlockingQueue<ChangeSourceLog> getSourceQueue() {
        return SOURCE_LOG_QUEUE;
    }

    @Override
    protected AtomicBoolean getChangeSaveStatus() {
        return CHANGE_LOG_STATUS;
    }

    @Override
    protected AtomicBoolean getSourceSaveStatus() {
        return SOURCE_LOG_STATUS;
    }

    @Override
    protected TaskType getChangeSaveTaskType() {
        return TaskType.GL_LOG_CF_CHANGE_LOG_SAVE;
    }

    @Override
    protected TaskType getSourceSaveTaskType() {
        return TaskType.GL_LOG_CF_SOURCE_LOG_SAVE;
    }

}
