/*
 * Drives a report form that lists notices in two report lists, "send" and "receive", and lets the
 * user check, uncheck or auto-check the selected rows. On new data it picks a default accounting
 * org the user may view, that org's local currency and dates derived from today. Org-level system
 * parameters decide whether the check type field shows and, after each query, whether the three
 * check buttons show. After the framework reports success, the check operations hand both lists to
 * NoticeRptFormHelper and refresh the view when it returns true. Select-all and select-none also
 * recompute a total per list.
 */
package kd.fi.gl.report.notice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportRowSet;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.SystemParamHelper;

public class ACNoticeFormRpt extends AbstractReportFormPlugin implements RowClickEventListener, SelectRowsEventListener {
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        DynamicObject orgDO = (DynamicObject) this.getModel().getValue("org");
        long orgId = orgDO == null ? 0L : orgDO.getLong("id");

        // Visibility follows the org in the model once the query has run: a "showgenvoucher" value
        // of "1" hides checkstatus, cancelcheck and autocheck, while any other value or no value
        // (null) shows them. With no org chosen, the parameter is read for org id 0.
        Object result = SystemParamHelper.getObjectParam("showgenvoucher", orgId);
        if (result != null) {
            boolean visiable = !Objects.equals(result, "1");
            this.getView().setVisible(visiable, "checkstatus", "cancelcheck", "autocheck");
        } else {
            this.getView().setVisible(Boolean.TRUE, "checkstatus", "cancelcheck", "autocheck");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置默认核算组织
        List<Long> orgPkList = AccSysUtil.getAcctOrgPkList("gl_acnotice", false, PermissonType.VIEW);
        long orgId = AccSysUtil.getDefaultOrgId("gl_acnotice", false, PermissonType.VIEW);
        // The default org is kept only if it is among the orgs the user may view, otherwise the
        // first permitted org is used. With no permitted org, org and currency stay unset while
        // the dates are still filled in.
        if (!orgPkList.isEmpty()) {
            if (!orgPkList.contains(orgId)){
                orgId = orgPkList.get(0);
            }
            this.getModel().setValue("org", orgId);
            this.getModel().setValue("currencyfield", NoticeRptFormHelper.getLocalCurrencyId(orgId));
        }

        // 设置默认日期
        Date date = new Date();
        this.getModel().setValue("startdate", NoticeRptFormHelper.getMonthStartDate(date));
        this.getModel().setValue("enddate", NoticeRptFormHelper.getMonthEndDate(date));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Applies the check type rule to whatever org the model holds at binding, including one
        // set in afterCreateNewData.
        Object org = this.getModel().getValue("org");
        this.setCheckTypeVisiable((DynamicObject)org);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read. Clearing the org (null) still updates
        // check type visibility but leaves the currency as it was.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("org".equals(name)){
            DynamicObject orgDO = (DynamicObject) newValue;
            this.setCheckTypeVisiable(orgDO);

            if (!Objects.isNull(orgDO)){
                this.getModel().setValue("currencyfield",
                        NoticeRptFormHelper.getLocalCurrencyId(orgDO.getLong("id")));
            }
        }
    }

    private void setCheckTypeVisiable(DynamicObject orgDO){
        // When "acnloccurenbale" is off for the org, or unset (default false), the check type
        // field is hidden and reset to "0", so an earlier choice does not stay in effect while
        // hidden.
        long orgId = orgDO == null ? 0L : orgDO.getLong("id");
        boolean locEnable = SystemParamHelper.getBooleanParam("acnloccurenbale", orgId, false);
        this.getView().setVisible(locEnable, "checktype");
        if (!locEnable){
            this.getModel().setValue("checktype", "0");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(ORG_F7_SELECT_LISTENER);
    }

    /**
     * Re-reads the permitted org list each time the org picker opens and adds it as an id-in
     * filter. The choices therefore match the list afterCreateNewData draws its default from.
     */
    private BeforeF7SelectListener ORG_F7_SELECT_LISTENER = e -> {
        //设置过滤条件
        List<Long> orgPkList = AccSysUtil.getAcctOrgPkList("gl_acnotice", false, PermissonType.VIEW);

        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        listShowParameter.getListFilterParameter().getQFilters().add(
                new QFilter("id", "in", orgPkList));
    };

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String operateKey = e.getOperateKey();
        // The org for the check operations comes from the filter of the query last run, not from
        // the org field as edited since. With no org in that filter it stays 0.
        long orgId = 0L;
        DynamicObject orgDyn = this.getQueryParam().getFilter().getDynamicObject("org");
        if (null != orgDyn){
            orgId = orgDyn.getLong("id");
        }

        boolean opResult = false;
        switch (operateKey) {
            case "checkstatus":
                if (e.getOperationResult().isSuccess()) {
                    // Before a manual check, each INoticeCheck extension reached through
                    // PluginProxy gets both lists. A single false answer cancels the check, while
                    // all-true answers or an empty result list let NoticeRptFormHelper run it.
                    PluginProxy<kd.sdk.fi.gl.extpoint.notice.INoticeCheck> pluginProxy =
                        PluginProxy.create(null, kd.sdk.fi.gl.extpoint.notice.INoticeCheck.class,
                            "kd.sdk.fi.gl.extpoint.notice.INoticeCheck.extCheck", null);

                    List<Boolean> extCheckList =
                        pluginProxy.callReplace(check ->
                            check.extCheck((ReportList) this.getControl("send"),
                                (ReportList) this.getControl("receive")));

                    Optional<Boolean> checkOptional = extCheckList.stream()
                            .filter(x -> !x).findAny();

                    if (!checkOptional.isPresent()){
                        opResult = NoticeRptFormHelper.manualCheckNoticeOnRptForm(
                                (ReportList) this.getControl("send"),
                                (ReportList) this.getControl("receive"), "gl_acnotice", orgId);
                    }
                }
                break;
            case "cancelcheck":
                if (e.getOperationResult().isSuccess()) {
                    opResult = NoticeRptFormHelper.cancelCheckNoticeOnRptForm(
                        (ReportList) this.getControl("send"),
                        (ReportList) this.getControl("receive"), "gl_acnotice");
                }
                break;
            case "autocheck":
                if (e.getOperationResult().isSuccess()) {
                    opResult = NoticeRptFormHelper.autoCheckNoticeOnRptForm(
                        (ReportList) this.getControl("send"),
                        (ReportList) this.getControl("receive"), "gl_acnotice", orgId);
                }
                break;
            case "selectall":
                // The list keys also name the total fields, so the results land in "sendtotal" and
                // "receivetotal".
                List<ReportList> reportList = Stream.of("send", "receive")
                    .map(this::getControl)
                    .map(ReportList.class::cast)
                    .collect(Collectors.toList());

                for (ReportList list : reportList) {
                    int rowCount = list.getReportModel().getRowCount();
                    List<Integer> selectRows = new ArrayList<>(rowCount);
                    // A report list counts its rows from 1: rows 1 to rowCount-1 are every row but
                    // the last, the total row.
                    for (int i = 1; i < rowCount; i++) {
                        selectRows.add(i);
                    }
                    list.selectRows(selectRows.stream().mapToInt(i -> i).toArray(), 0);
                }

                // Totals are summed from the report result read by getData, not from the selection
                // objects just set.
                for (ReportList list : reportList) {
                    int rowCount = list.getReportModel().getRowCount();
                    AbstractReportListModel  listModel = (AbstractReportListModel)list.getReportModel();
                    ReportRowSet rowSet = listModel.getReportTaskResult().getData(0, rowCount-1);
                    BigDecimal total = BigDecimal.ZERO;
                    while (rowSet.next()) {
                        // Rows of rowtype "2" are skipped. An entrydc of "1" or "i" adds the
                        // amount and any other value subtracts it, so amounts of 100 with entrydc
                        // "1" and 30 with another entrydc give a total of 70.
                        if(!"2".equals(rowSet.getObject("rowtype").toString())) {
                            String dc = (String)rowSet.getObject("entrydc");
                            if("1".equals(dc) || "i".equals(dc)) {
                                total = total.add((BigDecimal)rowSet.getObject("amount"));
                            }
                            else {
                                total = total.add(((BigDecimal)rowSet.getObject("amount")).negate());
                            }
                        }
                    }
                    this.getModel().setValue(list.getKey() + "total", total);
                }
                break;
            case "selectnone":
                List<ReportList> reports = Stream.of("send", "receive")
                        .map(this::getControl)
                        .map(ReportList.class::cast)
                        .collect(Collectors.toList());
                // Selecting -1 clears each list's selection, and its total goes back to zero to
                // match.
                for (ReportList list : reports){
                    list.selectRows(-1);
                    this.getModel().setValue(list.getKey() + "total", BigDecimal.ZERO);
                }
                break;
            default:
                break;
        }

        // Only a helper call that returned true refreshes the view; select-all, select-none and
        // unsuccessful operations leave it as it is.
        if (opResult) {
            this.getView().refresh();
        }
    }
}
