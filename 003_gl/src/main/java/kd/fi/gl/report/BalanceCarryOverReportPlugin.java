/*
 * Supports a balance carry-over report and turns its checked rows into voucher-generation
 * requests. It narrows the start-period picker to the account book's current and later period ids
 * plus any opened periods. It checks the query filters and, before each query, pre-selects every
 * row and sets the showcomassist flag. On the genvoucher operation it builds one
 * BalanceCarryOverContext per checked row and opens gl_genvch_carryover as a modal form. When that
 * form closes with a voucher id, the voucher opens for editing in a new tab.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.balancecarryover.AssistDifferentMsgContext;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

public class BalanceCarryOverReportPlugin extends AbstractReportFormPlugin {
    private static final String SELECT_ALL = "selectall";
    private static final String CANCLE_SELECT = "cancleselect";
    private static final String TOOLBARAP = "toolbarap";

    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks are registered here; the start-period picker gets a filter that is built
        // fresh each time it opens, so it follows the org and book type chosen at that moment.
        this.addItemClickListeners(new String[] { TOOLBARAP });
        BasedataEdit period = (BasedataEdit)this.getControl("startperiod");
        period.addBeforeF7SelectListener((BeforeF7SelectEvent evt) ->{
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
            Long orgId = (Long)this.getModel().getValue("org_id");
            Long bookType = (Long)this.getModel().getValue("booktype_id");
            // When either org or book type is 0, no filter is added and the picker shows its
            // default list.
            if(orgId == 0 || bookType == 0) {
                return;
            }
            // A null filter means no account book matched, so the list is left unfiltered.
            QFilter filter = getPeriodFilter(orgId, bookType);
            if(filter != null)
                qFilters.add(filter);
        });
    }

    /**
     * Reads the book's curperiod, then keeps ids at or above it OR'd with every period listed in
     * gl_openedperiod for the same org and book type; for example curperiod 105 with opened 101
     * and 103 gives id >= 105 OR id in (101, 103).
     */
    private QFilter getPeriodFilter(long orgId, long bookTypeId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "curperiod",
            new QFilter[]{
                    new QFilter("org", QCP.equals, orgId),
                    new QFilter("bookstype", QCP.equals, bookTypeId)
            }
        );
        if(book == null) {
            return null;
        }
        long curPeriodid = book.getLong("curperiod");

        QFilter filter = new QFilter("id", QCP.large_equals, curPeriodid);
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", QCP.equals, orgId);
        qfBuilder.add("booktype", QCP.equals, bookTypeId);
        List<Long> openPeriods = new ArrayList<>(4);
        // try-with-resources closes the DataSet once the opened period ids have been copied out.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            "gl_openedperiod", "period",
            qfBuilder.toArray(), null)) {
            for(Row row : ds) {
                openPeriods.add(row.getLong("period"));
            }
        }
        // With no opened periods the filter stays as id >= curperiod alone.
        if(openPeriods != null && openPeriods.size() > 0)
            filter.or(new QFilter("id", QCP.in, openPeriods));
        return filter;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String key = afterDoOperationEventArgs.getOperateKey();
        if("genvoucher".equals(key)) {
            ReportList reportList = (ReportList)this.getControl("reportlistap");
            // Progress below 100 means the report is still loading, so reading rows now could miss
            // rows still being fetched.
            if(reportList.getReportCache().getProgress(getView().getPageId()) < 100) {
                this.getView().showTipNotification(ResManager.loadKDString("正在查询中，请稍候。", "BalanceCarryOverReportPlugin_5", "fi-gl-formplugin", new Object[0]));
                return;
            }
            ReportListModel reportModel = (ReportListModel) reportList.getReportModel();
            // Rows across the whole range are requested with the flag set to true; an empty result
            // is reported as no row checked.
            DynamicObjectCollection selectedRowDynCol = reportModel.getRowData(0, reportModel.getRowCount(),true);
            if(selectedRowDynCol.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中一行再生成凭证。", "BalanceCarryOverReportPlugin_1", "fi-gl-formplugin", new Object[0]));
                return;
            }
            List<BalanceCarryOverContext> balanceContexts = new ArrayList<>(selectedRowDynCol.size());
            // Flags shared by every row of this run record which of the three account categories
            // have appeared so far.
            int[] accountType = new int[]{0, 0, 0}; //0:cash 1:profit and loss 2:other
            for(DynamicObject rowDyn : selectedRowDynCol) {
                DynamicObject account = rowDyn.getDynamicObject("accountnumber");
                // The check runs before each row is added, so the first row that brings in a
                // second category stops the run and no form opens.
                if(!this.isSameAccountType(accountType, account)) {
                    this.getView().showTipNotification(ResManager.loadKDString("为保证现金流量表的准确性，现金和非现金科目、损益和非损益科目不可以生成一张余额结转凭证，请重新勾选后再试。",
                        "BalanceCarryOverReportPlugin_4", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                balanceContexts.add(createBalanceContext(rowDyn));
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("gl_genvch_carryover");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("contexts", balanceContexts);
            parameter.setCloseCallBack(new CloseCallBack(this, "gl_genvch_carryover"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Sets the row's category flag and fails once exactly two flags are set; cash [1,0,0] sums to
     * 1 and passes, then a profit-and-loss row gives [1,1,0], sums to 2 and fails, so a sum of 3
     * is never reached.
     */
    private boolean isSameAccountType(int[] accountType, DynamicObject account) {
        if(GLUtil.isCashAcct(account))
            accountType[0] = 1;
        else if(!"0".equals(account.getString("pltype")))//损益
            accountType[1] = 1;
        else
            accountType[2] = 1;
        if((accountType[0] + accountType[1] + accountType[2]) == 2)
            return false;
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The modal form's return data is taken as the new voucher id; when it is null nothing
        // more is shown.
        Object voucherId = closedCallBackEvent.getReturnData();
        if(voucherId != null) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("gl_voucher");
            parameter.setPkId(voucherId);
            parameter.setBillStatus(BillOperationStatus.EDIT);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

    /**
     * Per-row ids, amounts and period come from the row, while accounttable and startperiod come
     * from the current query filter, so every context built in one run shares those two values.
     */
    private BalanceCarryOverContext createBalanceContext(DynamicObject row) {
        this.getModel().getValue("startperiod");
        ReportQueryParam queryParam = this.getView().getQueryParam();
        FilterInfo filter = queryParam.getFilter();
        long accountTableId = filter.getLong("accounttable");
        long startPeriodId = filter.getLong("startperiod");
        BalanceCarryOverContext balanceCarryOver = new BalanceCarryOverContext();
        balanceCarryOver.setBalanceId(row.getLong("id"));
        balanceCarryOver.setOrgId(row.getLong("orgid_id"));
        balanceCarryOver.setBookTypeId(row.getLong("booktypeid_id"));
        balanceCarryOver.setAccountTableId(accountTableId);
        balanceCarryOver.setAccountMasterId(row.getDynamicObject("accountnumber").getLong("masterid"));
        balanceCarryOver.setAssgrpId(row.getLong("flexfield_id"));
        balanceCarryOver.setCurrencyId(row.getLong("currencyid_id"));
        balanceCarryOver.setLocalCurrencyId(row.getLong("currencylocalid_id"));
        balanceCarryOver.setSearchPeriodId(startPeriodId);
        balanceCarryOver.setDebitFor(row.getBigDecimal("debitfor"));
        balanceCarryOver.setCreditFor(row.getBigDecimal("creditfor"));
        balanceCarryOver.setDebitLocal(row.getBigDecimal("debitlocal"));
        balanceCarryOver.setCreditLocal(row.getBigDecimal("creditlocal"));
        balanceCarryOver.setPeriodId(row.getLong("periodid"));
        // Adds one id per maximum common-assist key, in order, with 0 where the row lacks
        // comassist{i}id; with size 3 and a row holding only comassist1id and comassist3id the
        // list becomes [id1, 0, id3].
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        for(int i = 1; i <= size; i++) {
            String property = "comassist"+i+"id";
            if(row.containsProperty(property)) {
                balanceCarryOver.addComassistId(row.getLong(property + "_id"));
            }else {
                balanceCarryOver.addComassistId(0L);
            }
        }
        String assistDif = row.getString("assistdifferentmsg");
        AssistDifferentMsgContext assDif = null;
        // If the message cannot be parsed into AssistDifferentMsgContext, assDif stays null and
        // the context gets null.
        try {
            assDif = JSONUtils.cast(assistDif, AssistDifferentMsgContext.class);
        } catch (Exception e) {
            //ignore
        }
        balanceCarryOver.setAssistDifferentMsg(assDif);
        return balanceCarryOver;
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        FilterItemInfo bizTypeInfo = filterInfo.getFilterItem("biztype");
        Object bizType = bizTypeInfo.getValue();
        if(bizType == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务类型。", "BalanceCarryOverReportPlugin_2", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        // biztype arrives as a comma-separated string; "1,3" splits into ["1", "3"], which
        // contains "3" and so needs at least one flex filter item.
        String[] typeArray = bizType.toString().split(",");
        List<String> bizTypes = Arrays.asList(typeArray);
        if(bizTypes.contains("3")) {
            List<FilterItemInfo> items = filterInfo.getFlexFilterItems();
            if(items == null || items.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("业务类型选择“树形基础资料增加下级”时，必须指定一个核算维度，请选择核算维度。",
                    "BalanceCarryOverReportPlugin_3", "fi-gl-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        ReportList reportList = (ReportList)this.getControl("reportlistap");
        // Every row starts out checked, so genvoucher covers the whole result unless the user
        // unchecks rows.
        reportList.setSelectedAll(true);

        FilterInfo filterInfo = queryParam.getFilter();
        // The org and booktype filter values are cast to DynamicObject and their ids select the
        // common-assist table.
        DynamicObject org = (DynamicObject)filterInfo.getFilterItem("org").getValue();
        DynamicObject bookType = (DynamicObject)filterInfo.getFilterItem("booktype").getValue();
        Optional<ComAssistTable> assistTable = ComAssistTable.get(org.getLong("id"), bookType.getLong("id"));
        // Without an assist table for the chosen org and book type, no common assist is shown.
        // The showcomassist flag is true only when that table defines at least one
        // common assist.
        List<CommonAssist> comassist = assistTable.isPresent() ? assistTable.get().getCommonAssists() : new ArrayList<CommonAssist>();
        boolean showcomassist = !(comassist.isEmpty());
        // The flag is written to the plugin's own query param filter, not to the queryParam
        // argument.
        this.getQueryParam().getFilter().getFilterItem("showcomassist").setValue(showcomassist);
    }
}
