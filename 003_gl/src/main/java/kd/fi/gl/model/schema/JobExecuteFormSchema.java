package kd.fi.gl.model.schema;

import kd.fi.bd.model.schema.BillSchema;
import kd.fi.bd.model.schema.property.Prop;

/**
 * The job execution dialog (gl_jobexecute): its controls, the parameters it is opened with, and
 * the keys it keeps in the parent page's cache.
 */
public class JobExecuteFormSchema extends BillSchema {

    public static final JobExecuteFormSchema INSTANCE = new JobExecuteFormSchema();

    public JobExecuteFormSchema() {
        super("gl_jobexecute");
    }

    /**
     * Field initializers run after the super constructor, so every key is built on this schema's
     * entity.
     */
    public final Key progressBar = new Key(entity, "progressbarap");
    public final Key Button_Cancel = new Key(entity, "btncancel");
    public final Key Button_ToBackGround = new Key(entity, "btnbackground");
    public final Key CallBack_Background = new Key(entity, "callback_background");

    /** the job execution info class to run */
    public final Key Param_JobExecuteInfo = new Key(entity, "jobexecuteinfo");
    /** the listener classes told of the job's events */
    public final Key Param_JobExecuteListener = new Key(entity, "jobexecutelistener");
    /** the parameters handed to the task */
    public final Key Param_ContextForTaskExecute = new Key(entity, "contextfortaskexecute");
    /** the page that started the job */
    public final Key Param_ParentPageID = new Key(entity, "parentpageid");
    /** the scheduled task's id */
    public final Key Param_TaskID = new Key(entity, "taskid");
    /** the job status */
    public final Key Flag_JobStatus = new Key(entity, "jobstatus");

    /**
     * A key of the dialog; its type name keys it in a page cache shared with other forms.
     */
    public static class Key extends Prop {

        public Key(String entity, String name) {
            super(entity, name);
        }

        /**
         * With entity gl_jobexecute and name taskid this gives gl_jobexecute_taskid. The entity
         * prefix keeps keys of different forms apart in the shared cache.
         */
        public String toTypeName() {
            return getEntity() + "_" + getName();
        }
    }
}
