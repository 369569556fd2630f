/*
 * Drives the gl_cfnotice notice check report form. On a new form it sets a default organization,
 * that organization's currency and the current month's date range. It keeps the currency in step
 * with the chosen organization and limits the organization picker to organizations the user may
 * view for gl_cfnotice. After a check, cancel-check or auto-check operation succeeds, it passes
 * the send and receive report lists to NoticeRptFormHelper and refreshes the view when the helper
 * returns true. Select-all and select-none act on both lists and write each list's signed amount
 * total into the field named by the list key plus "total".
 */
package kd.fi.gl.report.notice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportRowSet;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.util.PermissonType;

/**
 * Module : 财务会计-总账
 * Description : gl_cfnotice 通知核对报表的前端插件
 *
 *
 */
public class CFNoticeFormRpt extends AbstractReportFormPlugin implements RowClickEventListener, SelectRowsEventListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 有效的核算组织信息
        List<Long> orgPkList = AccSysUtil.getAcctOrgPkList("gl_cfnotice", false, PermissonType.VIEW);
        long orgId = AccSysUtil.getDefaultOrgId("gl_cfnotice", false, PermissonType.VIEW);
        // The default organization is kept only if it is in the permitted list; otherwise the
        // first permitted one is used, e.g. default 5 with list [3, 7] gives 3. With an empty list
        // neither org nor currency is set.
        if (!orgPkList.isEmpty()) {
            if (!orgPkList.contains(orgId)) {
                orgId = orgPkList.get(0);
            }

            this.getModel().setValue("org", orgId);
            // 设置币别默认值
            this.getModel().setValue("currencyfield", NoticeRptFormHelper.getLocalCurrencyId(orgId));
        }

        // The default range is the month start and end of today's date, as computed by
        // NoticeRptFormHelper.
        Date date = new Date();
        getModel().setValue("startdate", NoticeRptFormHelper.getMonthStartDate(date));
        getModel().setValue("enddate", NoticeRptFormHelper.getMonthEndDate(date));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change entry is read, and its value is cast to DynamicObject only when
        // the org property changed.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("org".equals(name)) {
            DynamicObject orgDO = (DynamicObject) newValue;
            // Clearing the organization leaves the previous currency in place.
            if(!Objects.isNull(orgDO)) {
                this.getModel().setValue("currencyfield", NoticeRptFormHelper.getLocalCurrencyId(orgDO.getLong("id")));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 核算组织字段的前置F7
        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(ORG_F7_SELECT_LISTENER);
    }

    /**
     * This listener is created with the plugin instance, so it exists before registerListener
     * attaches it. Each open of the picker fetches the permitted list again, so the filter
     * reflects permissions at that moment.
     */
    private BeforeF7SelectListener ORG_F7_SELECT_LISTENER = new BeforeF7SelectListener() {
        @Override
        public void beforeF7Select(BeforeF7SelectEvent e) {
            List<Long> orgPkList =
                AccSysUtil.getAcctOrgPkList("gl_cfnotice", false, PermissonType.VIEW);
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            // Adds an id-in filter alongside any filters the list already carries instead of
            // replacing them.
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgPkList));
        }
    };

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        long orgId = 0L;
        // The organization comes from the last query's filter, not from the form field, so the
        // checks act on the queried organization; it stays 0 when the filter has none.
        DynamicObject orgDyn = this.getQueryParam().getFilter().getDynamicObject("org");
        if (null != orgDyn) {
            orgId = orgDyn.getLong("id");
        }

        // Only the three check operations can set this, so select-all and select-none never
        // trigger a refresh.
        boolean opResult = false;
        switch (operateKey) {
            case "checkstatus":
                // The helper runs only when the platform operation succeeded; a failed operation
                // leaves both lists untouched.
                if (e.getOperationResult().isSuccess()) {
                    opResult = NoticeRptFormHelper.manualCheckNoticeOnRptForm((ReportList) this.getControl("send"),
                            (ReportList) this.getControl("receive"), "gl_cfnotice", orgId);
                }
                break;
            case "cancelcheck":
                if (e.getOperationResult().isSuccess()) {
                    opResult = NoticeRptFormHelper.cancelCheckNoticeOnRptForm((ReportList) this.getControl("send"),
                            (ReportList) this.getControl("receive"), "gl_cfnotice");
                }
                break;
            case "autocheck":
                if (e.getOperationResult().isSuccess()) {
                    opResult = NoticeRptFormHelper.autoCheckNoticeOnRptForm((ReportList) this.getControl("send"),
                            (ReportList) this.getControl("receive"), "gl_cfnotice", orgId);
                }
                break;
            case "selectall":
                List<ReportList> reportList = Stream.of("send", "receive").map(this::getControl).map(ReportList.class::cast).collect(Collectors.toList());
                for(ReportList list : reportList) {
                    int rowCount = list.getReportModel().getRowCount();
                    List<Integer> selectRows = new ArrayList<>(rowCount);
                    // Builds the indices 1 through rowCount-1, e.g. rowCount 4 gives [1, 2, 3],
                    // and selects them in one call.
                    for(int i = 1; i < rowCount;i ++) {
                        selectRows.add(i);
                    }
                    list.selectRows(selectRows.stream().mapToInt(i -> i).toArray(),0);
                }
                for (ReportList list :  reportList){
                    int rowCount = list.getReportModel().getRowCount();
                    AbstractReportListModel listModel = (AbstractReportListModel) list.getReportModel();
                    // Reads rows 0 to rowCount-1 of the task result, independent of which rows the
                    // selection call marked.
                    ReportRowSet rowSet = listModel.getReportTaskResult().getData(0, rowCount - 1);
                    BigDecimal total = BigDecimal.ZERO;
                    while (rowSet.next()) {
                        // Rows with rowtype "2" are left out of the sum. For the rest, entrydc "1"
                        // or "i" adds the amount and any other value subtracts it, so 100 with "1"
                        // plus 30 with another code gives 70.
                        if(!"2".equals(rowSet.getObject("rowtype").toString())){
                            String dc = (String)rowSet.getObject("entrydc");
                            if("1".equals(dc) || "i".equals(dc)) {
                                total = total.add((BigDecimal)rowSet.getObject("amount"));
                            }else{
                                total = total.add(((BigDecimal)rowSet.getObject("amount")).negate());
                            }
                        }
                    }
                    // Writes to sendtotal or receivetotal, the same field names the common plugin
                    // fills on selection changes.
                    this.getModel().setValue(list.getKey() + "total", total);
                }

                break;
            case "selectnone":
                List<ReportList> reports = Stream.of("send", "receive").map(this::getControl).map(ReportList.class::cast).collect(Collectors.toList());
                for (ReportList list :  reports){
                    // -1 clears the selection, and the matching total is reset to zero so it
                    // agrees with the empty selection.
                    list.selectRows(-1);
                    this.getModel().setValue(list.getKey() + "total", BigDecimal.ZERO);
                }
                break;
        }

        if (opResult) {
            this.getView().refresh();
        }
    }
}
