/*
 * Form for recalculating unaccounted current items for one account, one organization, or all
 * organizations. Clicking a button clears the previous run's cache entries, logs a start record,
 * starts the progress bar and hands a RecalUnAcccurrentThread to the thread service. The thread
 * writes progress into the shared page cache, and the bar's onProgress polling reads it back. When
 * the polled value reaches 100, the poll writes the end log or shows the stored error, then stops
 * the bar. The organization, book type and account table fields are kept consistent on change and
 * can be prefilled from an account book id.
 */
package kd.fi.gl.formplugin.recip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.AppLogHelper;

public class UnAcccurrentReCalFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final String PROGRESS = "progress";
    private static final int INIT_PROGRESS = 5;
    private static final String PROGRESSBARAP = "progressbarap";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The three button keys registered here are the cases handled in click.
        this.addClickListeners("recal","recalall","recalallorg");
        BasedataEdit account = this.getControl("account");
        account.addBeforeF7SelectListener(evt->{
            ListShowParameter show = ((ListShowParameter)evt.getFormShowParameter());
            // The account picker is limited to leaf accounts available for the chosen organization
            // and account table, using the filter built by AccountUtils.
            long orgId = (long) this.getModel().getValue("org_id");
            long acctTableId = (long) this.getModel().getValue("accounttable_id");
            List<QFilter> filters = new ArrayList<>(1);
            filters.add(new QFilter("isleaf", QCP.equals, "1"));
            QFilter filter = AccountUtils.getAccountDataFilter(orgId,acctTableId,filters);
            show.getListFilterParameter().getQFilters().add(filter);
        });

        ProgressBar byId = this.getControl(PROGRESSBARAP);
        byId.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    	// Only the first id of the "bookid" list is used; a missing or empty list leaves the
    	// fields blank.
    	Object ids = this.getView().getFormShowParameter().getCustomParam("bookid");
    	if (ids != null) {
	    	List<Long> list = (List<Long>) ids;
	    	if (list.isEmpty()) return;
	    	long id = list.get(0);
	    	QFilter filter = new QFilter("id", QCP.equals, id);
	    	DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "org,bookstype,accounttable", new QFilter[] { filter });
	    	this.getModel().setValue("org", book.getLong("org"));
	    	this.getModel().setValue("booktype", book.getLong("bookstype"));
	    	this.getModel().setValue("accounttable", book.getLong("accounttable"));
    	}
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        switch (name){
            // Changing the organization invalidates the book type and account table, so both are
            // cleared.
            case "org":
                model.setValue("booktype",null);
                model.setValue("accounttable",null);
                break;
            case "booktype":
                // The account table comes from the account book that matches the organization and
                // book type; if none matches, the current value is kept.
                QFilter filter = new QFilter("org", QCP.equals, model.getValue("org_id"));
                filter.and(new QFilter("bookstype",QCP.equals,model.getValue("booktype_id")));
                DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "org,bookstype,accounttable", new QFilter[]{filter});
                if (Objects.nonNull(book)){
                    model.setValue("accounttable", book.getLong("accounttable"));
                }
        }
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        // Both keys are cleared before each run so that a 100 or an error left by the last run
        // does not end the new bar at once.
        this.getPageCache().remove(PROGRESS);
        this.getPageCache().remove(RecalUnAcccurrentThread.ERROR);
        Control c = (Control)evt.getSource();
        String key = c.getKey();
        long orgId = (long) this.getModel().getValue("org_id");
        long bookTypeId = (long) this.getModel().getValue("booktype_id");
        long acctTableId = (long) this.getModel().getValue("accounttable_id");
        // The key is stored so onProgress can write the matching end log after the thread
        // finishes.
        this.getPageCache().put("operation_key",key);
        switch (key){
            case "recal":
                //单个科目
                if(Objects.isNull(this.getModel().getValue("account"))) {this.getView().showTipNotification("account is not empty"); return;}
                // The account field holds the account record, and its master id is what the thread
                // recalculates by.
                long acctMasterId = ((DynamicObject) this.getModel().getValue("account")).getLong("masterid");
                writeOperationLog(key + "_start",orgId, bookTypeId, acctMasterId);
                // The single-account run starts at INIT_PROGRESS because its thread writes no
                // value until it reaches 100; the bar is set up before the thread starts, so a
                // quick thread's 100 is not overwritten.
                initProgressBar(INIT_PROGRESS);
                GLThreadService.ayncCallBalance("UnAcccurrentReCalFormPlugin",
                        new RecalUnAcccurrentThread(orgId, bookTypeId, acctTableId, acctMasterId,this.getView(),OperationType.SingleAccount));
                break;
            case "recalall":
                //单个组织
                if (orgId == 0) {this.getView().showTipNotification("orgId is not empty"); return;}
                if (bookTypeId == 0) {this.getView().showTipNotification("bookTypeId is not empty"); return;}
                writeOperationLog(key + "_start",orgId,bookTypeId,acctTableId);
                initProgressBar(0);
                GLThreadService.ayncCallBalance("UnAcccurrentReCalFormPlugin",
                        new RecalUnAcccurrentThread(orgId, bookTypeId, acctTableId, 0L, this.getView(),OperationType.SingleOrg));
                break;
            case "recalallorg":
                //所有组织、财务组织
                initProgressBar(0);
                GLThreadService.ayncCallBalance("UnAcccurrentReCalFormPlugin",
                        new RecalUnAcccurrentThread(0L, 0L, 0L, 0L, this.getView(),OperationType.AllOrg));
                break;
            default:break;

        }
    }

    /**
     * Sets the bar, the label and the cached value to the same starting percent, so the first poll
     * continues from it rather than from INIT_PROGRESS.
     */
    private void initProgressBar(int percent){
        ProgressBar progress = this.getControl(PROGRESSBARAP);
        progress.setPercent(percent);
        progress.start();
        setLabel(percent);
        this.getPageCache().put(PROGRESS, String.valueOf(percent));
    }
    private void setLabel(int percent) {
        Label label = this.getControl("labelap");
        label.setText(String.format("calculating... %s ", percent)+ "%");
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // With no cached value the bar shows INIT_PROGRESS, 5; otherwise the thread's cached
        // string is parsed as an int, so "37" shows 37%.
        int percent = this.getPageCache().get(PROGRESS) == null ? INIT_PROGRESS
                : Integer.parseInt(this.getPageCache().get("progress"));
        progressEvent.setProgress(percent);
        setLabel(percent);
        // At 100 the bar stops and the end log is written from the saved operation key, unless
        // the run failed: then its error is shown instead.
        if (percent >= 100) {
            String error = this.getPageCache().get(RecalUnAcccurrentThread.ERROR);
            if (error == null) {
                // The end log uses the stored button key plus "_end"; writeOperationLog is called
                // with no filters here, so it rebuilds them from the form.
                writeOperationLog(this.getPageCache().get("operation_key") + "_end");
            } else {
                this.getPageCache().remove(RecalUnAcccurrentThread.ERROR);
                this.getView().showErrorNotification(error);
            }
            Label label = this.getControl("labelap");
            label.setText(error == null ? "calculate complete" : error);
            ProgressBar control1 = this.getControl(PROGRESSBARAP);
            control1.setPercent(percent);
            control1.stop();
        }
    }
    /**
     * 输出日志
     * @param filters 重算条件
     */
    private void writeOperationLog(String opKey, long... filters){
        IDataModel model = this.getModel();
        // opKeyWord is built from the passed filters before the empty case replaces them, so an
        // end-log call gets an empty condition string.
        List<String> collect = Arrays.stream(filters).mapToObj(String::valueOf).collect(Collectors.toList());
        String opKeyWord = String.join(" | ", collect);
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge();
        String[] opDescParam = null;

        if(Objects.isNull(filters) || filters.length == 0) {
            filters = new long[3];
            filters[0] = (long) model.getValue("org_id");
            filters[1] = (long) model.getValue("booktype_id");
            // With no account selected the end log is skipped entirely; this also applies to the
            // organization and all-organization runs when no account is chosen.
            if(Objects.isNull(this.getModel().getValue("account"))) return;
            filters[2] = ((DynamicObject) this.getModel().getValue("account")).getLong("masterid");

            opDesc = new MultiLangEnumBridge(  "组织“%1$s”重算成功，重算条件：%2$s。", "UnAcccurrentReCalFormPlugin_0", "fi-gl-formplugin");
            opDescParam = new String[]{((DynamicObject)model.getValue("org")).getString("name"),opKeyWord};
        }else{
            opDesc = new MultiLangEnumBridge("重算成功。重算条件：%1$s。", "UnAcccurrentReCalFormPlugin_1", "fi-gl-formplugin");
            opDescParam = new String[]{opKeyWord};
        }
        // The log is filed under the first filter value, which is the organization id for every
        // start call and for the end call.
        Long orgId = filters[0];
        MultiLangEnumBridge opName = new MultiLangEnumBridge();
        // recalall_start is logged under the recal_start key with its own name text; any other
        // key, such as recalallorg_end, keeps the empty name created above.
        if(opKey.equals("recal_start")){
            opKey = "recal_start";
            opName = new MultiLangEnumBridge("重算开始。","BalanceRecalculateFormPlugin_1","fi-gl-formplugin");
        }else if(opKey.equals("recalall_start")){
            opKey = "recal_start";
            opName = new MultiLangEnumBridge("重算期间及后期开始。","BalanceRecalculateFormPlugin_2","fi-gl-formplugin");
        }else if(opKey.equals("recal_end")){
            opKey = "recal_end";
            opName = new MultiLangEnumBridge("重算结束。","BalanceRecalculateFormPlugin_3","fi-gl-formplugin");
        }else if(opKey.equals("recalall_end")){
            opKey = "recalall_end";
            opName = new MultiLangEnumBridge("重算期间及后期结束。","BalanceRecalculateFormPlugin_4","fi-gl-formplugin");
        }
        AppLogHelper.addBatchLog(orgId, "gl_unacccurrent_status", opKeyWord, opKey, opName, opDesc,opDescParam);
    }
}
