package kd.fi.gl.report.exportall.multiorg;

import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.fi.bd.model.Context;
import kd.fi.bd.model.JsonObjectAdapter;
import kd.fi.gl.model.schema.JobExecuteFormSchema;
import kd.fi.gl.report.exportall.multiorg.info.JobExecuteInfo;

/**
 * Opens the job execution dialog over a form to run a job: the dialog dispatches the job's task
 * with the given context and tells the listeners of its progress.
 */
public class FormJobExecutor {

  private FormJobExecutor() {
  }

  public static void execute(Class<? extends JobExecuteInfo> jobExecuteInfo, List<String> listenerTypeNames,
      Context context, IFormView view) {
    JobExecuteFormSchema schema = JobExecuteFormSchema.INSTANCE;
    FormShowParameter parameter = new FormShowParameter();
    parameter.setFormId(schema.entity);
    // The dialog is modal, so it blocks the starting form while it is open.
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    // Only the class name is passed, and the dialog creates the info by reflection.
    parameter.setCustomParam(schema.Param_JobExecuteInfo.toString(), jobExecuteInfo.getTypeName());
    JSONArray listeners = new JSONArray();
    // Null listeners or a null context become an empty array and an empty context.
    if (listenerTypeNames != null) {
      listeners.addAll(listenerTypeNames);
    }
    parameter.setCustomParam(schema.Param_JobExecuteListener.toString(), listeners);
    parameter.setCustomParam(schema.Param_ContextForTaskExecute.toString(),
        JsonObjectAdapter.fromContext(context == null ? new Context() : context).getSource());
    view.showForm(parameter);
  }
}
