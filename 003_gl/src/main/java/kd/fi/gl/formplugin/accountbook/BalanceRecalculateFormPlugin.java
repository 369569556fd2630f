/*
 * Drives a form that recalculates account balances for one account book. It fills the form from
 * the book the caller passes in, and when one of two buttons is clicked it launches a
 * RecalBalThread through GLThreadService. It then follows the run on a progress bar until the run
 * reaches 100. The click handler and the progress callback share state only through the page
 * cache: the operation key, the progress value and an error message kept under
 * RecalBalThread.ERROR. Each run writes a "_start" log entry on click, and when progress reaches
 * 100 it writes either an "_end" entry or shows an error notification.
 */
package kd.fi.gl.formplugin.accountbook;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.AppLogHelper;

/**
 * Registers itself as the listener of the progressbarap bar, so onProgress is called back while
 * that bar runs between start and stop.
 */
public class BalanceRecalculateFormPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final String PROGRESS = "progress";

    /**
     * Percent shown as soon as a run starts, and also the value onProgress falls back to while the
     * page cache holds no progress yet.
     */
    private static final int INIT_PROGRESS = 5;

    private static final String PROGRESSBARAP = "progressbarap";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { "recal", "recalall" });
        BasedataEdit startperiod = (BasedataEdit)getControl("period");
        // The period picker lists only periods of the book's period type whose id is not below the
        // start period id, e.g. start period id 1001 allows ids 1001 and up; both values are
        // unboxed when the picker opens, so they must already be filled.
        startperiod.addBeforeF7SelectListener(evt -> {
            ListShowParameter show = (ListShowParameter)evt.getFormShowParameter();
            long periodType = ((Long)getModel().getValue("periodtype_id")).longValue();
            long startPeriod = ((Long)getModel().getValue("startperiod_id")).longValue();
            QFilter typeFilter = new QFilter("periodtype", "=", Long.valueOf(periodType));
            QFilter idFilter = new QFilter("id", ">=", Long.valueOf(startPeriod));
            show.getListFilterParameter().getQFilters().add(idFilter.and(typeFilter));
        });
        // Without this registration onProgress would never be called and the end of a run would go
        // unnoticed.
        ProgressBar bar = (ProgressBar)getControl("progressbarap");
        bar.addProgressListener(this);
    }

    public void afterCreateNewData(EventObject e) {
        Object bookIdParam = getView().getFormShowParameter().getCustomParam("bookid");
        if (bookIdParam != null) {
            // Only the first book id is used; an empty list leaves the form unfilled.
            List<Long> list = (List<Long>)bookIdParam;
            if (list.isEmpty())
                return;
            long id = list.get(0).longValue();
            QFilter filter = new QFilter("id", "=", Long.valueOf(id));
            // The book's fields are copied into the model, and its start period also becomes the
            // default period to recalculate.
            DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "org,bookstype,startperiod,curperiod,periodtype", new QFilter[] { filter });
            IDataModel model = getModel();
            model.setValue("org", Long.valueOf(book.getLong("org")));
            model.setValue("booktype", Long.valueOf(book.getLong("bookstype")));
            model.setValue("period", Long.valueOf(book.getLong("startperiod")));
            model.setValue("startperiod", Long.valueOf(book.getLong("startperiod")));
            model.setValue("curperiod", Long.valueOf(book.getLong("curperiod")));
            model.setValue("periodtype", Long.valueOf(book.getLong("periodtype")));
        }
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // All three ids are read before the key is checked, so either button needs org, book type
        // and period filled.
        long orgId = ((Long)getModel().getValue("org_id")).longValue();
        long bookTypeId = ((Long)getModel().getValue("booktype_id")).longValue();
        long periodId = ((Long)getModel().getValue("period_id")).longValue();
        // The key is kept so onProgress can name the matching "_end" entry, and any error left
        // from an earlier run is cleared so it cannot end this one.
        getPageCache().put("operation_key", key);
        getPageCache().remove(RecalBalThread.ERROR);
        if (key.equals("recal")) {
            writeOperationLog(key + "_start", orgId, bookTypeId, periodId);
            // The single-period run passes zero for period type and current period and false as
            // the last flag, whereas recalall passes the real values and true.
            GLThreadService.ayncCallBalance("BalanceRecalculate", new RecalBalThread(orgId, bookTypeId, periodId, 0L, 0L, getView(), false));
            ProgressBar bar = (ProgressBar)getControl("progressbarap");
            // Bar and label both start at INIT_PROGRESS; polling then continues until onProgress
            // stops the bar.
            bar.setPercent(INIT_PROGRESS);
            bar.start();
            setLabel(INIT_PROGRESS);
        } else if (key.equals("recalall")) {
            long periodType = ((Long)getModel().getValue("periodtype_id")).longValue();
            long curperiodId = ((Long)getModel().getValue("curperiod_id")).longValue();
            // The all-periods run also logs the book's current period as a fourth condition.
            writeOperationLog(key + "_start", orgId, bookTypeId, periodId, curperiodId);
            GLThreadService.ayncCallBalance("BalanceRecalculate", new RecalBalThread(orgId, bookTypeId, periodId, periodType, curperiodId, getView(), true));
            ProgressBar bar = (ProgressBar)getControl("progressbarap");
            bar.setPercent(INIT_PROGRESS);
            bar.start();
            setLabel(INIT_PROGRESS);
        }
    }

    private void setLabel(int percent) {
        Label label = (Label)getControl("labelap");
        label.setText(String.format("calculating... %s ", Integer.valueOf(percent)) + "%");
    }

    public void onProgress(ProgressEvent progressEvent) {
        // Progress is read as text from the page cache: with nothing stored yet the bar holds at
        // 5, and a stored "40" moves both bar and label to 40.
        int percent = (getPageCache().get("progress") == null) ? INIT_PROGRESS : Integer.parseInt(getPageCache().get("progress"));
        progressEvent.setProgress(percent);
        setLabel(percent);
        // Reaching 100 writes the "_end" log entry and stops the bar, so polling ends, unless the
        // run failed: then its error is shown instead.
        if (percent >= 100) {
            String error = getPageCache().get(RecalBalThread.ERROR);
            if (error == null) {
                writeOperationLog(getPageCache().get("operation_key") + "_end");
            } else {
                // The error is removed so that a later poll or run does not show it again.
                getPageCache().remove(RecalBalThread.ERROR);
                getView().showErrorNotification(error);
            }
            Label label = (Label)getControl("labelap");
            label.setText(error == null ? "calculate complete" : error);
            ProgressBar bar = (ProgressBar)getControl("progressbarap");
            bar.setPercent(percent);
            bar.stop();
        }
    }

    /**
     * Builds one batch log entry whose condition keyword is the passed ids joined with " | ", e.g.
     * org 1, type 2, period 3 give "1 | 2 | 3".
     */
    private void writeOperationLog(String opKey, long... filters) {
        String[] descParams;
        MultiLangEnumBridge opDescBridge;
        IDataModel model = getModel();
        List<String> collected = Arrays.stream(filters).mapToObj(String::valueOf).collect(Collectors.toList());
        String opKeyWord = String.join(" | ", collected);
        if (filters == null || filters.length == 0) {
            // No conditions passed in: take them from the form model
            filters = new long[4];
            filters[0] = ((Long)model.getValue("org_id")).longValue();
            filters[1] = ((Long)model.getValue("booktype_id")).longValue();
            filters[2] = ((Long)model.getValue("period_id")).longValue();
            if (opKey.startsWith("recalall"))
                filters[3] = ((Long)model.getValue("curperiod_id")).longValue();
            // With no ids passed, the template takes the organisation name from the model's org
            // object as well as the keyword.
            opDescBridge = new MultiLangEnumBridge("组织【%1$s】余额重算成功。重算条件：【%2$s】。", "BalanceRecalculateFormPlugin_0", "fi-gl-formplugin");

            descParams = new String[] { ((DynamicObject)model.getValue("org")).getString("name"), opKeyWord };
        }else{
            // With ids passed, the template takes only the keyword.
            opDescBridge = new MultiLangEnumBridge("余额重算成功。重算条件：%1$s。", "BalanceRecalculateFormPlugin_5", "fi-gl-formplugin");
            descParams = new String[] { opKeyWord};
        }
        // From here on only the first id, the organisation, is read from the array.
        Long orgId = filters[0];
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge();
        // recalall_start is logged under the recal_start key with its own display name, while both
        // end keys keep their own; any other key leaves an empty name bridge.
        if (opKey.equals("recal_start")) {
            opKey = "recal_start";
            opNameBridge = new MultiLangEnumBridge("重算开始。", "BalanceRecalculateFormPlugin_1", "fi-gl-formplugin");
        } else if (opKey.equals("recalall_start")) {
            opKey = "recal_start";
            opNameBridge = new MultiLangEnumBridge("重算期间及后期开始。", "BalanceRecalculateFormPlugin_2", "fi-gl-formplugin");
        } else if (opKey.equals("recal_end")) {
            opKey = "recal_end";
            opNameBridge = new MultiLangEnumBridge("重算结束。", "BalanceRecalculateFormPlugin_3", "fi-gl-formplugin");
        } else if (opKey.equals("recalall_end")) {
            opKey = "recalall_end";
            opNameBridge = new MultiLangEnumBridge("重算期间及后期结束。", "BalanceRecalculateFormPlugin_4", "fi-gl-formplugin");
        }
        // The entry is filed against gl_accountbook under the organisation id.
        AppLogHelper.addBatchLog(orgId, "gl_accountbook", opKeyWord, opKey, opNameBridge, opDescBridge, descParams);
    }
}
