/*
 * Buffers change logs and source logs in bounded blocking queues that subclasses supply, then
 * drains each queue on a background thread and inserts the entries into the log database in
 * batches. recordChangeLog and recordSourceLog enqueue a list, then submitSaveTask schedules a
 * drain through ThreadService unless that queue's AtomicBoolean shows a drain is already running.
 * batchSave polls until the queue has stayed empty for 500 ms and flushes every 1000 entries.
 * saveDataEntityLog groups entries by runtime class, copies each entry into a DynamicObject
 * through its entity type's properties, and writes everything with one LogORM insert.
 */
package kd.fi.gl.business.service.log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.interfaces.service.bal.log.IDataChangeLogSaveService;
import kd.fi.gl.interfaces.service.bal.log.ISimpleDataEntity;

public abstract class AbstractDataChangeLogSaveService<C extends ISimpleDataEntity, S extends ISimpleDataEntity> implements
        IDataChangeLogSaveService<C, S> {

    /**
     * Static, so every subclass and instance writes through the same LogORM.
     */
    static final LogORM logORM = LogORM.create();

    protected abstract BlockingQueue<C> getChangeQueue();
    protected abstract BlockingQueue<S> getSourceQueue();

    protected abstract AtomicBoolean getChangeSaveStatus();
    protected abstract AtomicBoolean getSourceSaveStatus();

    protected abstract TaskType getChangeSaveTaskType();
    protected abstract TaskType getSourceSaveTaskType();

    @Override
    public void recordSourceLog(List<S> sourceLogs) {
        // An empty list returns before touching the queue, so no save task is submitted.
        if(sourceLogs.isEmpty()){
            return;
        }
        BlockingQueue<S> queue = getSourceQueue();
        try {
            for (S changeLog : sourceLogs) {
                // When the queue is full, each entry waits up to one minute; on timeout this entry
                // and the rest of the list are dropped and this call submits no drain, while
                // entries already queued wait for a later call's drain.
                if (!queue.offer(changeLog, 1, TimeUnit.MINUTES)) {
                    // 超时
                    return;
                }
            }
            // 入队成功后提交任务
            submitSaveTask(queue, getSourceSaveStatus(), getSourceSaveTaskType());
        } catch (InterruptedException e) {
            // An interrupt becomes an unchecked exception; entries queued before it stay in the
            // queue.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void recordChangeLog(List<C> changeLogs) {
        if(changeLogs.isEmpty()){
            return;
        }
        BlockingQueue<C> queue = getChangeQueue();
        try {
            for (C changeLog : changeLogs) {
                // Change logs wait up to one day per entry, where source logs wait only one
                // minute.
                if (!queue.offer(changeLog, 1, TimeUnit.DAYS)) {
                    // 超时
                    return;
                }
            }
            // 入队成功后提交任务
            submitSaveTask(queue, getChangeSaveStatus(), getChangeSaveTaskType());
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    protected <T extends ISimpleDataEntity> void submitSaveTask(BlockingQueue<T> queue, AtomicBoolean executingStatus, TaskType taskType) {
        // This check only avoids needless submissions; the getAndSet inside the task is the real
        // guard, so if two tasks race, only one drains. Entries added during a drain are still
        // picked up, because the drain keeps polling until 500 ms pass with nothing new.
        if (!executingStatus.get()) {
            ThreadService.execute(() -> {
                if (!executingStatus.getAndSet(true)) {
                    try {
                        batchSave(queue, 1000);
                    } finally {
                        // Reset in finally so that a failed batch does not block every later
                        // drain.
                        executingStatus.set(false);
                    }
                }}
                ,taskType);
        }
    }

    /**
     * 将队列中的日志根据class类型，按批次转dyn保存到数据库
     * @param queue
     * @param batchSize
     */
    <T extends ISimpleDataEntity> void batchSave(BlockingQueue<T> queue, int batchSize) {
        try {
            List<T> elements = new ArrayList<>(batchSize);
            T element = null;
            // poll returns null after 500 ms of empty queue, which ends the loop; for example,
            // 2500 entries save as 1000, 1000, then the remaining 500 after the loop.
            while ((element = queue.poll(500, TimeUnit.MILLISECONDS)) != null) {
                elements.add(element);
                if (elements.size() >= batchSize) {
                    saveDataEntityLog(elements);
                    elements.clear();
                }
            }
            if (!elements.isEmpty()) {
                saveDataEntityLog(elements);
                elements.clear();
            }
        } catch (Throwable e) {
            LogFactory.getLog(getClass()).error(e);
            throw new IllegalStateException(e);
        }
    }

    public <T extends ISimpleDataEntity> void saveDataEntityLog(List<T> changeLogs) {
        // Grouped by class because each class maps to its own entity type and entity name.
        Map<Class<? extends ISimpleDataEntity>, List<ISimpleDataEntity>> clazz2Data = new HashMap<>(4);
        for (ISimpleDataEntity changeLog : changeLogs) {
            clazz2Data.computeIfAbsent(changeLog.getClass(), x -> new ArrayList<>(32)).add(changeLog);
        }

        List<DynamicObject> dyos = new ArrayList<>(changeLogs.size());
        clazz2Data.forEach((clazz, logs) -> {
            // The entity type name read from the class metadata becomes the DynamicObject entity
            // name.
            IDataEntityType dt = DataEntityType.getDataEntityType(clazz);
            dyos.addAll(toDynamicObj(logs, dt.getName()));
        });
        logORM.insert(dyos);
    }

    public List<DynamicObject> toDynamicObj(List<? extends ISimpleDataEntity> dataEntities, String entityName) {
        List<DynamicObject> res = new ArrayList<>(dataEntities.size());

        if (dataEntities.isEmpty()) {
            return res;
        }

        // Properties come from the first element's class, so every element must share that class,
        // which the grouping in saveDataEntityLog ensures.
        DataEntityType dt = (DataEntityType) DataEntityType.getDataEntityType(dataEntities.get(0).getClass());
        DataEntityPropertyCollection properties = dt.getProperties();
        for (Object entity : dataEntities) {
            DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject(entityName);
            for (IDataEntityProperty property : properties) {
                // Copies each metadata property by name, so the target entity needs a property of
                // the same name for each one.
                dyo.set(property.getName(), property.getValueFast(entity));
            }
            res.add(dyo);
        }

        return res;
    }

}
