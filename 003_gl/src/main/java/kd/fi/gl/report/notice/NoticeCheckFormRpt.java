/*
 * Provides shared front-end behavior for notice check reports built from two report lists keyed
 * send and receive. A query is accepted only when organization and currency are filled. The same
 * query is then submitted synchronously to both lists, and afterQuery shows the panels, zeroes the
 * selected-row totals and fills the all-row totals. Selection changes on either list recompute
 * that list's total, hyperlink clicks go to NoticeRptFormHelper.hyperToVoucher, and pageRelease
 * closes both lists.
 */
package kd.fi.gl.report.notice;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.gl.util.GLApp;

/**
 * Module : 财务会计-总账
 * Description : 通知核对报表公共前端插件
 *
 *
 */
public class NoticeCheckFormRpt extends AbstractReportFormPlugin implements SelectRowsEventListener {

    public void pageRelease(EventObject e) {
        ReportList sendList = this.getControl("send");
        sendList.close();
        ReportList receiveList = this.getControl("receive");
        receiveList.close();
    }

    @Override
    public void initialize() {
        super.initialize();
        ReportList sendList = this.getControl("send");
        ReportList receiveList = this.getControl("receive");
        // 支持报表列表合计
        sendList.addSelectRowsListener(this);
        receiveList.addSelectRowsListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList sendList = this.getControl("send");
        ReportList receiveList = this.getControl("receive");
        // Each lambda captures its own list, so the helper knows which list the clicked row
        // belongs to.
        sendList.addHyperClickListener(evt -> NoticeRptFormHelper.hyperToVoucher(sendList, evt));
        receiveList.addHyperClickListener(evt -> NoticeRptFormHelper.hyperToVoucher(receiveList, evt));
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IDataModel model = this.getModel();
        // Returning false here stops the query before any task is submitted to the lists.
        if (model.getValue("org") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "NoticeCheckFormRpt_0",
                    GLApp.instance.formpluginModule()));
            return false;
        }
        if (model.getValue("currencyfield") == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择“币种”。", "NoticeCheckFormRpt_1", GLApp.instance.formpluginModule()));
            return false;
        }

        ReportList sendList = this.getControl("send");
        ReportList receiveList = this.getControl("receive");
        // Selection state is cleared, default row selection is turned off and asynchronous
        // querying is disabled before submitting, so each list starts a fresh synchronous query
        // with no row preselected.
        sendList.clearEntryState();
        sendList.setDefaultSelectRow(false);
        sendList.setAsynQuery(false);
        receiveList.clearEntryState();
        receiveList.setDefaultSelectRow(false);
        receiveList.setAsynQuery(false);

        // Both lists get the identical query parameter, so send and receive share one set of
        // filters.
        sendList.submitTask(queryParam, null);
        receiveList.submitTask(queryParam, null);

        // Final acceptance is left to the superclass, after the tasks are already submitted.
        return super.verifyQuery(queryParam);
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        String[] fields = "org,amount,billno,creator,account,period,desc,voucherno,vouchertype,dc,cashflowitem,assgrp"
                .split(",");
        String[] sortFields = "bookeddate".split(",");
        // Matching is by suffix: a column named entrydc ends with dc and becomes filterable. A
        // filter match returns from the lambda, so that column is never also made sortable; only
        // other columns ending in bookeddate become sortable.
        allColumns.forEach(column -> {
            for (String field : fields) {
                if (column.getColumnName().endsWith(field)) {
                    column.setFilter(true);
                    return;
                }
            }
            for (String sortField : sortFields) {
                if (column.getColumnName().endsWith(sortField)) {
                    column.setSort(true);
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The panel stays hidden until afterQuery shows it after the first query.
        this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanel"});

    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        this.getView().setVisible(Boolean.TRUE,
                new String[] {"flexpanel", "receive", "send"});
        // Each new query drops any earlier selection totals, while the all-row totals come from
        // the helper's sums over each whole list.
        this.getModel().setValue(NoticeRptConstant.RECEIVE_TOTAL, BigDecimal.ZERO);
        this.getModel().setValue(NoticeRptConstant.SEND_TOTAL, BigDecimal.ZERO);
        this.getModel().setValue(NoticeRptConstant.RECEIVE_ALL_TOTAL,
                NoticeRptFormHelper.getSumResult((ReportList) this.getControl("receive")));
        this.getModel().setValue(NoticeRptConstant.SEND_ALL_TOTAL,
                NoticeRptFormHelper.getSumResult((ReportList) this.getControl("send")));
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        SelectRowsEventListener.super.selectRowsChange(evt);

        Object source = evt.getSource();
        if (source instanceof ReportList) {
            ReportList list = (ReportList) source;
            // The total is taken over the event's new selection and stored in sendtotal or
            // receivetotal according to the list key.
            BigDecimal total = NoticeRptFormHelper.getTotalAmount(list,evt.getNewRows());
            this.getModel().setValue(list.getKey() + "total", total);
        }

    }
}
