/*
 * Fills in the rows of a multi-column ledger report and handles its filter form. For each batch of
 * rows, processRowData sums the per-column debit and credit amounts into totals and carries a
 * running balance from row to row. That balance is kept in the page cache under PREAMOUNTBAL so
 * the next call continues from it, and beforeQuery empties the entry so each query starts from
 * zero. When the organization's system parameter asks for it, balances and directions are then
 * restated against the scheme account's direction. The form side limits the scheme picker, copies
 * the scheme's accounts into the account filter, checks that the scheme still exists before
 * querying, and opens vouchers from the bill number link.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherUtil;

public class MultColAcctRptFormPlugin extends AbstractReportFormPlugin {

    private static final String SCHEME = "scheme";
    private static final String SCHEME_CALL_BACK = "schemeCallBack";
    private static final String COLKEY_DEBITFIELD = "fd_";
    private static final String COLKEY_CREDITFIELD = "fc_";
    private static final String SUBTOTALENDSWITH = "_subtotal";
    /**
     * Names of the per-column debit and credit amount properties. They are filled once from the
     * first row seen and reused for every later row; see initMultColumns.
     */
    private List<String> debitColumns;
    private List<String> creditColumns;


    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // An empty value makes processRowData start the running balance at zero instead of
        // continuing the previous query's balance.
        getPageCache().put(PREAMOUNTBAL, "");
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        // 获取会计期间，把对照表的期间和结束日期整理出来
        Long startPeriod = filter.getLong("startperiod");
        Long endPeriod = filter.getLong("endperiod");
        Long periodType = filter.getLong("periodtype");
        // Maps each period id between start and end, of the chosen period type, to its end date;
        // type 2 and 3 rows use it as their booked date.
        Map<Long, Date> periodAndDateMap = new HashMap<>();
        QFilter periodTypeF = new QFilter("periodtype", "=", periodType);
        QFilter startFilter = new QFilter("id", ">=", startPeriod);
        QFilter endFilter = new QFilter("id", "<=", endPeriod);
        try (DataSet rs =
                     QueryServiceHelper.queryDataSet("GLUtil.getPeriodIds", "bd_period", "id,enddate",
                             new QFilter[]{periodTypeF, startFilter, endFilter}, null)) {
            for (Row row : rs) {
                periodAndDateMap.put(row.getLong("id"), row.getDate("enddate"));
            }
        }

        // The running balance is kept signed, positive for the debit side and negative for the
        // credit side, across rows and across calls through the page cache.
        BigDecimal amountBal = BigDecimal.ZERO;
        if (StringUtils.isNotEmpty(getPageCache().get(PREAMOUNTBAL))) {
            amountBal = new BigDecimal(getPageCache().get(PREAMOUNTBAL));
        }
        // Direction shown on type 2 and 3 rows before any opening row is seen: signum gives "1",
        // "-1" or "0".
        String dc = String.valueOf(amountBal.signum());
        for (DynamicObject row : rowData) {
            String dataType = row.getString("datatype");
            switch (dataType) {
                case "0":
                    // Opening row: only its totals are refreshed and its own debit and credit
                    // stay. Its unsigned balance times its direction becomes the signed running
                    // balance, e.g. amountBal 200 with dc "-1" gives -200.
                    updateDebitAndCreditAmount(row, dataType);
                    dc = row.getString("dc");
                    amountBal = row.getBigDecimal("amountBal").multiply(new BigDecimal(dc));
                    row.set("period", null);
                    break;
                case "1":
                    updateDebitAndCreditAmount(row, dataType);
                    BigDecimal debit = row.getBigDecimal("debit");
                    BigDecimal credit = row.getBigDecimal("credit");
                    // 计算每一行的的余额
                    amountBal = amountBal.add(debit).subtract(credit);
                    // The sign of the new balance becomes the direction and the row shows the
                    // magnitude. For example, -200 plus debit 50 minus credit 100 gives -250, so
                    // dc is "-1" and amountBal is 250.
                    if (amountBal.compareTo(BigDecimal.ZERO) > 0) {
                        dc = "1";
                    } else if (amountBal.compareTo(BigDecimal.ZERO) < 0) {
                        dc = "-1";
                    } else {
                        dc = "0";
                    }
                    row.set("dc", dc);
                    row.set("amountBal", amountBal.abs());
                    break;
                case "2":
                case "3":
                    // These rows do not move the balance. They show the current running balance
                    // and direction, and take their period's end date as booked date when that
                    // period lies in the queried range.
                    updateDebitAndCreditAmount(row, dataType);
                    row.set("dc", dc);
                    row.set("amountBal", amountBal.abs());
                    Long periodId = row.getLong("period.id");
                    Date date = periodAndDateMap.get(periodId);
                    if (date != null) {
                        row.set("bookeddate", date);
                    }
                    break;
                default:
                    break;
            }
        }
        // Saved as a plain string so the next batch of the same query resumes from this balance.
        getPageCache().put(PREAMOUNTBAL, amountBal.toPlainString());
        // Restating by account direction runs after the balance is saved, so the cached value
        // stays debit-positive.
        boolean bIsShowByAccountDC = isShowByAccDc(filter.getLong("org"));
        if (bIsShowByAccountDC) {
            showBalByAccountDC(filter, rowData);
        }
    }

    /**
     * Adds up all debit columns and all credit columns of the row. The totals go into debittotal
     * and credittotal only where the row type has those properties, and they replace debit and
     * credit for types 1, 2 and 3.
     */
    private void updateDebitAndCreditAmount(DynamicObject row, String rowType) {
        BigDecimal debitTotal = BigDecimal.ZERO;
        BigDecimal creditTotal = BigDecimal.ZERO;
        initMultColumns(row);
        DataEntityPropertyCollection propertys = row.getDataEntityType().getProperties();
        for (String colName : debitColumns) {
            debitTotal = debitTotal.add(row.getBigDecimal(colName));
        }
        for (String colName : creditColumns) {
            creditTotal = creditTotal.add(row.getBigDecimal(colName));
        }
        if (propertys.containsKey("debittotal")) {
            row.set("debittotal", debitTotal);
        }
        if (propertys.containsKey("credittotal")) {
            row.set("credittotal", creditTotal);
        }
        if ("1".equals(rowType) || "2".equals(rowType) || "3".equals(rowType)) {
            row.set("debit", debitTotal);
            row.set("credit", creditTotal);
        }
    }

    /**
     * Once per plugin instance, collects every property starting with "fd_" or "fc_" except those
     * ending in "_subtotal". The lists are reused for all later rows, so they follow the first
     * row's entity type.
     */
    private void initMultColumns(DynamicObject row) {
        if (debitColumns != null && creditColumns != null) {
            return;
        }
        debitColumns = new ArrayList<>();
        creditColumns = new ArrayList<>();
        DataEntityPropertyCollection propertys = row.getDataEntityType().getProperties();
        for (IDataEntityProperty property : propertys) {
            String colName = property.getName();
            if (colName.endsWith(SUBTOTALENDSWITH)) {
                continue;
            }

            if (colName.startsWith(COLKEY_DEBITFIELD)) {
                debitColumns.add(colName);
            }

            if (colName.startsWith(COLKEY_CREDITFIELD)) {
                creditColumns.add(colName);
            }
        }
    }

    /**
     * 根据设置参数，重新调整方向和余额
     */
    private void showBalByAccountDC(FilterInfo filter, DynamicObjectCollection rowData) {
        // Without a scheme, only a tip is shown and the rows keep the balances worked out above.
        // The account direction defaults to "1" when the account is not found; an account dc of 1
        // gives "1", and any other value gives "-1".
        DynamicObject scheme = filter.getDynamicObject(SCHEME);
        String accountDC = "1";
        if (scheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("获取方案失败", "MultColAcctRptFormPlugin_0", "fi-gl-formplugin", new Object[0]));
            return;
        }
        Long accountId = scheme.getLong("account.id");
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountview", "dc",
                new QFilter[]{new QFilter("id", "=", accountId)});
        if (account != null) {
            if (account.getInt("dc") == 1) {
                accountDC = "1";
            } else {
                accountDC = "-1";
            }
        }
        // Example: under a credit account ("-1"), a row with dc "1" and amountBal 80 becomes dc
        // "-1" and amountBal -80, while a row with dc "-1" stays at 80.
        for (DynamicObject row : rowData) {
            String balDC = row.getString("dc");
            BigDecimal amtBal = row.getBigDecimal("amountBal");
            row.set("dc", getDCBySysParam(accountDC, amtBal));
            row.set("amountBal", getAmountBalBySysParam(balDC, accountDC, amtBal));
        }
    }

    /**
     * A zero balance has no direction; any other balance takes the account's direction.
     */
    private String getDCBySysParam(String accountDC, BigDecimal amountBal) {
        if (amountBal.compareTo(BigDecimal.ZERO) == 0) {
            return "0";
        } else {
            return accountDC;
        }

    }

    /**
     * Multiplying by both directions flips the sign only when they differ, and a "0" direction
     * yields zero.
     */
    private BigDecimal getAmountBalBySysParam(String balDC, String accountDC, BigDecimal amountBal) {
        return amountBal.multiply(new BigDecimal(accountDC)).multiply(new BigDecimal(balDC));
    }

    /**
     * A missing parameter value counts as off.
     */
    private boolean isShowByAccDc(Long org) {
        Boolean bIsShowByAccountDC = (Boolean) GLUtil.getSystemParam("showbyaccountdc", org);
        if (bIsShowByAccountDC == null) {
            bIsShowByAccountDC = Boolean.FALSE;
        }
        return bIsShowByAccountDC;
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit schemEdit = this.getControl(SCHEME);
        // The picker is refused until an organization is chosen. Otherwise org, book type and
        // account table are passed to the list, schemes are filtered by org and book type, and the
        // choice comes back through SCHEME_CALL_BACK.
        schemEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            Long orgId = (Long) getModel().getValue("org_id");
            if (orgId.equals(0L)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "MultColAcctRptFormPlugin_1", "fi-gl-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            Long bookTypeId = (Long) getModel().getValue("booktype_id");
            param.setCustomParam("org", orgId);
            param.setCustomParam("booktype", bookTypeId);
            Long acctTblId = (Long) getModel().getValue("accounttable_id");
            param.setCustomParam("accounttable", acctTblId);
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("org", "=", orgId));
            filters.add(new QFilter("booktype", "=", bookTypeId));
            param.setCloseCallBack(new CloseCallBack(this, SCHEME_CALL_BACK));
            param.getListFilterParameter().setQFilters(filters);
        });
        ReportList list = this.getControl("reportlistap");
        // Only the billno link acts, and only for rows with a non-zero voucherid.
        list.addHyperClickListener(evt -> {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("reportlistap");
            DynamicObject rowData = list.getReportModel().getRowData(rowIndex);
            String field = evt.getFieldName();
            switch (field) {
                case "billno":
                    long voucherId = rowData.getLong("voucherid");
                    if (voucherId != 0) {
                        this.viewVoucher(voucherId);
                    }
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object result = closedCallBackEvent.getReturnData();
        if (result == null) {
            return;
        }
        switch (closedCallBackEvent.getActionId()) {
            case SCHEME_CALL_BACK:
                ListSelectedRowCollection rows = (ListSelectedRowCollection) result;
                if (rows.isEmpty()) {
                    return;
                }
                // Only the first selected row is used.
                Object pkId = rows.get(0).getPrimaryKeyValue();
                // Clearing first makes the next assignment a change from null, even when the same
                // scheme is picked again; propertyChanged ignores the null value.
                getModel().setValue(SCHEME, null);
                getModel().setValue(SCHEME, pkId);
                break;
            default:
                break;
        }
    }

    private void viewVoucher(Long id) {
        long orgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
        VoucherUtil.hyperVoucher(orgId, id, this.getView());
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Querying needs a scheme that still exists in gl_multcol_scheme; a deleted scheme is
        // reported by name.
        DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
        if (scheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择多栏账方案。", "MultColAcctRptFormPlugin_2", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        Long schemeId = scheme.getLong("id");
        //校验多栏账方案是否被删除。
        Boolean isExist = QueryServiceHelper.exists("gl_multcol_scheme", schemeId);
        if (!isExist) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("多栏账方案[%s]已被删除，请重新设置相关报表方案中的多栏账方案。", "MultColAcctRptFormPlugin_3", "fi-gl-formplugin", new Object[0]), (scheme.get("name"))));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change is read. A null new value is ignored, so clearing the scheme
        // leaves the account filter as it was.
        Object value = e.getChangeSet()[0].getNewValue();
        if (value == null) {
            return;
        }
        switch (propertyName) {
            case "org":
            case "booktype":
                // Scheme choices depend on org and book type, so a change to either clears the
                // scheme.
                getModel().setValue(SCHEME, null);
                break;
            case SCHEME:
                DynamicObject scheme = (DynamicObject) value;
                if (scheme != null) {
                    Set<Long> accountIds = new HashSet<>();
                    //组合科目
                    if ("0".equals(scheme.getString("type"))) {
                        DynamicObjectCollection entrysCollection = scheme.getDynamicObjectCollection("entryentity");
                        for (DynamicObject entry : entrysCollection) {
                            accountIds.add(entry.getLong("accountnum.id"));
                        }
                    } else {
                        accountIds.add(scheme.getLong("account.id"));
                    }
                    getModel().setValue("account", accountIds.toArray(new Long[0]));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        // The scheme goes through setValue like a picked scheme, so propertyChanged can refill the
        // account filter.
        getModel().setValue(SCHEME, scheme.getDynamicObject(SCHEME));
    }

    /**
     * Page-cache key for the signed running balance. It is written as a plain decimal string at
     * the end of processRowData and emptied by beforeQuery.
     */
    public static final String PREAMOUNTBAL = "preAmountBal";
}
