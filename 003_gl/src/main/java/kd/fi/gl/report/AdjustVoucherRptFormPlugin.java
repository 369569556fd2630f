/*
 * Drives the filter form and result grid of a report that shows rates before and after an
 * adjustment, together with revenue, loss and total figures. The currency combo is filled with an
 * all-currencies entry plus every bd_currency row, and the account picker is limited to accounts
 * flagged for currency change. Around each query the plugin shows the totals panel and reads three
 * totals from the report distributed cache into model fields. It rounds each row's two rate
 * columns to a per-currency precision and handles drill-down clicks. The totals written in
 * afterQuery are read back when export rows are appended.
 */
package kd.fi.gl.report;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.VoucherUtil;

public class AdjustVoucherRptFormPlugin extends AbstractReportFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit account = (BasedataEdit) getControl("account");
        // Only accounts whose ischangecurrency equals "1" can be picked in the account F7.
        account.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            QFilter qf = new QFilter("ischangecurrency", "=", "1");
            param.getListFilterParameter().getQFilters().add(qf);
        });
        ReportList control = (ReportList) this.getControl("reportlistap");
        control.addHyperClickListener(evt -> {
            // The clicked row is taken from the grid's current entry row index, not from the
            // event.
            int rowIndex = getModel().getEntryCurrentRowIndex("reportlistap");
            DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
            String name = evt.getFieldName();
            FilterInfo curinfo = getQueryParam().getFilter();
            DynamicObject acct = rowData.getDynamicObject("accountid");
            long masterid = acct.getLong("masterid");
            switch (name) {
                case "accountid": {
                    // Drilling on the account puts the account's master id into the account
                    // filter, and its level into the accountlevel filter when both exist, before
                    // the sub-ledger view is built from the updated query parameter.
                    curinfo.getFilterItem("account").setValue(masterid);
                    FilterItemInfo filterItem = curinfo.getFilterItem("accountlevel");
                    if (filterItem != null) {
                        if (acct.containsProperty("level")) {
                            filterItem.setValue(acct.getInt("level"));
                        }
                    }
                    new NavToSubLedgerRpt.SLBuilder(getQueryParam(), getView()).accountId(masterid).build().apply();
                    break;
                }
                case "assgrp":
                    DynamicObject item = rowData.getDynamicObject("assgrp");
                    // Here the account filter gets the account's own id rather than its master id.
                    curinfo.getFilterItem("account").setValue(acct.getLong("id"));
                    String value = item.getString("value");
                    // The assgrp value is parsed as a JSON object, and each key becomes one
                    // equality flex filter, so {"f1":5,"f2":7} yields two filters, f1 = 5 and f2 =
                    // 7.
                    JSONObject jsonObject = JSONObject.parseObject(value);
                    List<FilterItemInfo> flexfilters = new ArrayList<>(jsonObject.size());
                    jsonObject.forEach((key, value1) -> {
                        flexfilters.add(new FilterItemInfo(key, value1, "="));
                    });
                    curinfo.setFlexFilterItems(flexfilters);
                    navToRpt(this.getQueryParam().getFilter(), "gl_rpt_subsidiaryledger");
                    break;
                case "vouchernumber":
                    long vid = rowData.getLong("vid");
                    // A vid of 0 means the row has no voucher to open, so nothing happens.
                    if (vid != 0L) {
                        navToVoucher(vid);
                    }
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * 按过滤条件打开目标报表进行下钻
     */
    private void navToRpt(FilterInfo curinfo, String formid) {
        ReportShowParameter report = new ReportShowParameter();
        report.setFormId(formid);
        report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam queryParam = new ReportQueryParam();
        // Only the gl_rpt_subledger target gets an extra searchtype filter of "1", and that filter
        // is added to the passed FilterInfo itself.
        if ("gl_rpt_subledger".equals(formid)) {
            curinfo.addFilterItem("searchtype", "1");
        }
        queryParam.setFilter(curinfo);
        report.setQueryParam(queryParam);
        getView().showForm(report);
    }

    /**
     * 点击凭证号跳转到凭证单据
     */
    private void navToVoucher(long vid) {
        VoucherUtil.hyperVoucher(vid, this.getView());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initCurrency();
        // The account level filter stays disabled and hidden, and the totals panel stays hidden
        // until a query is run.
        getView().setEnable(false, "accountlevel");
        getView().setVisible(false, "accountlevel");
        setDisplayTotal(false);
    }

    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        String formatedFilterString = evt.getFormatedFilterString();
        FilterInfo filter = evt.getFilter();
        // 是否多币别标志
        if (Objects.equals(this.getPageCache().get("enableMulCur"), "true")) {
            formatedFilterString = GlFormUtil.getMulCurFormatedFilterString(filter.getString("mulcur"), formatedFilterString);
            evt.setFormatedFilterString(formatedFilterString);
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // The totals panel is shown from the first query on, and afterQuery fills it.
        setDisplayTotal(true);
        FilterInfo filterInfo = queryParam.getFilter();
        long orgId = filterInfo.getLong("org");
        queryParam.getCustomParam().put("flexorgidfield", "flexorgid");
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        String id = RequestContext.get().getRequestId();
        // Each total is read under a key made of a fixed prefix, an underscore and the current
        // request id, for example AdjustVoucherRptFormPlugin_total_<requestId>, and is parsed with
        // new BigDecimal.
        String totalRevenue = new DistributeCache(CacheModule.report).get(String.format("%s_%s", "AdjustVoucherRptFormPlugin_total_revenue", id));
        getModel().setValue("total_revenue", new BigDecimal(totalRevenue));

        String totalLoss = new DistributeCache(CacheModule.report).get(String.format("%s_%s", "AdjustVoucherRptFormPlugin_total_loss", id));
        getModel().setValue("total_loss", new BigDecimal(totalLoss));

        String total1 = new DistributeCache(CacheModule.report).get(String.format("%s_%s", "AdjustVoucherRptFormPlugin_total", id));
        getModel().setValue("total", new BigDecimal(total1));
    }
    
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        long orgId = filterInfo.getLong("org");
        long bookTypeId = filterInfo.getLong("booktype");
        String currency = filterInfo.getString("currency");
        long basecurrencyId = 0L;
        long exchangeTableID = 0L;
        // The end period's end date is the rate date passed to the precision lookup.
        DynamicObject endPeriodDyn = (DynamicObject) getModel().getValue("endperiod");
        Date endDate = endPeriodDyn.getDate("enddate");

        // The book's base currency and exchange table are looked up only when currency, org and
        // booktype are all set; otherwise both stay 0.
        if (!(currency == null || orgId == 0L || bookTypeId == 0L)) {
            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            basecurrencyId = bookInfo.getBaseCurrencyId();
            exchangeTableID = bookInfo.getExrateTableId();
        }

        Map<Long, Integer> oIdToPMap = new HashMap<Long,Integer>();
        // The precision map caches one precision per currency id, and currency id 0 is preset to
        // precision 1, so it never needs a lookup.
        oIdToPMap.put(0L, 1);
        boolean isAllCurrency = "allcurrency".equals(currency);

        if (isAllCurrency) {
            for (DynamicObject row : rowData) {
                // In all-currency mode each row is rounded with the precision of its own foreign
                // currency, and each currency is looked up only once.
                long rowCurrencyId = row.getLong("forcur_id");
                if (oIdToPMap.get(rowCurrencyId) == null) {
                    getPrecision(exchangeTableID, basecurrencyId, rowCurrencyId, endDate, oIdToPMap);
                }
                // Falls back to 8 decimal places when no precision is cached, so a rate of
                // 6.123456789 becomes 6.12345679.
                int precision = oIdToPMap.get(rowCurrencyId) == null ? 8 : oIdToPMap.get(rowCurrencyId);
                BigDecimal beforeRate = row.getBigDecimal("beforeadjustrate");
                // HALF_UP rounding at precision 4 turns 6.12345 into 6.1235, and the same rule is
                // applied to adjustrate.
                row.set("beforeadjustrate", beforeRate.setScale(precision, RoundingMode.HALF_UP));
                row.set("adjustrate", row.getBigDecimal("adjustrate").setScale(precision, RoundingMode.HALF_UP));  
            }
        } else {
            // "basecurrency" maps to the book's base currency. Any other value is treated as a
            // currency id string, as produced by getCurrencyItems.
            long currencyId = basecurrencyId;
            if (!"basecurrency".equals(currency)) {
                currencyId = Long.parseLong(currency);
            }
            if (oIdToPMap.get(currencyId) == null) {
                getPrecision(exchangeTableID, basecurrencyId, currencyId, endDate, oIdToPMap);
            }
            // A single precision serves every row because all rows share the filtered currency.
            int precision = oIdToPMap.get(currencyId) == null ? 8 : oIdToPMap.get(currencyId);
            for (DynamicObject row : rowData) {
                BigDecimal beforeRate = row.getBigDecimal("beforeadjustrate");
                row.set("beforeadjustrate", beforeRate.setScale(precision, RoundingMode.HALF_UP));
                row.set("adjustrate", row.getBigDecimal("adjustrate").setScale(precision, RoundingMode.HALF_UP));  
            }
        }
    }

    private void getPrecision(long exchangeTableID, long basecurrencyId, long currencyId, Date date, Map<Long,Integer> oIdToPMap) {
        // The precision comes from GLUtil for the given exchange table, currency pair and date,
        // and is stored under the currency id so that later rows reuse it.
        int precision = GLUtil.getRatePrecision(exchangeTableID, currencyId, basecurrencyId, date);
        oIdToPMap.put(currencyId, precision);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        Object value = e.getChangeSet()[0].getNewValue();
        // A cleared value leaves the currency untouched.
        if (value == null)
            return;
        if ("org".equals(propertyName) || "booktype".equals(propertyName)) {
            // Changing org or book type resets the currency filter to all currencies.
            getModel().setValue("currency", "allcurrency");
        }
    }

    /**
     * 初始化币别下拉列表
     */
    private void initCurrency() {
        ComboEdit currency = (ComboEdit) getControl("currency");
        currency.setComboItems(getCurrencyItems());
        // The all-currencies entry is the default choice.
        getModel().setValue("currency", "allcurrency");
    }

    private static LocaleString getALL_CURRENCY() {
        return new LocaleString(ResManager.loadKDString("所有币种", "AdjustVoucherRptFormPlugin_0", "fi-gl-formplugin", new Object[0]));
    }

    private List<ComboItem> getCurrencyItems() {
        // The all-currencies item always comes first, followed by one item per bd_currency row in
        // query order, with the id as a string value and the name as the caption.
        List<ComboItem> currColl = new ArrayList<>();
        ComboItem allCur = new ComboItem();
        allCur.setValue("allcurrency");
        allCur.setCaption(getALL_CURRENCY());
        currColl.add(allCur);
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_currency", "id, name", null);
        for (DynamicObject obj : coll) {
            ComboItem item = new ComboItem();
            item.setValue(obj.getString("id"));
            item.setCaption(new LocaleString(obj.getString("name")));
            currColl.add(item);
        }
        return currColl;
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        List<AbstractReportColumn> columns = event.getColumns();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                ReportColumn col = (ReportColumn) column;
                String key = col.getFieldKey();
                // The foreign currency column is unhidden only when the current filter's currency
                // is allcurrency, because only then can rows differ in currency.
                if (key.equals("forcur") && ("allcurrency".equals(getQueryParam().getFilter().getValue("currency")))) {
                    col.setHide(false);
                }
            }
        }
    }

    /**
     * 设置合计面板是否显示
     */
    private void setDisplayTotal(boolean isDisplay) {
        getView().setVisible(isDisplay, "totallap");
    }

    @Override
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
        super.preProcessExportData(exportColumns, data, numberFormatProvider);
        // An empty export gets no summary rows.
        if (!data.isEmpty()) {
            String revenue = ResManager.loadKDString("收益合计：", "AdjustVoucherRptFormPlugin_1", "fi-gl-formplugin", new Object[0]);
            String loss = ResManager.loadKDString("损失合计：", "AdjustVoucherRptFormPlugin_2", "fi-gl-formplugin", new Object[0]);
            String total = ResManager.loadKDString("调汇金额合计：", "AdjustVoucherRptFormPlugin_3", "fi-gl-formplugin", new Object[0]);

            // The three rows share the export data's type and fill only two columns: the label
            // goes into name, and the total goes into the vouchernumber column.
            DynamicObject row1 = new DynamicObject(data.getDynamicObjectType());
            DynamicObject row2 = new DynamicObject(data.getDynamicObjectType());
            DynamicObject row3 = new DynamicObject(data.getDynamicObjectType());

            row1.set("name", revenue);
            // The totals are read from the model fields set in afterQuery and rounded HALF_UP to 4
            // places, so 1234.56789 is exported as 1234.5679.
            row1.set("vouchernumber", ((BigDecimal) getModel().getValue("total_revenue")).setScale(4, RoundingMode.HALF_UP));

            row2.set("name", loss);
            row2.set("vouchernumber", ((BigDecimal) getModel().getValue("total_loss")).setScale(4, RoundingMode.HALF_UP));

            row3.set("name", total);
            row3.set("vouchernumber", ((BigDecimal) getModel().getValue("total")).setScale(4, RoundingMode.HALF_UP));

            data.add(row1);
            data.add(row2);
            data.add(row3);
        }
    }
}
