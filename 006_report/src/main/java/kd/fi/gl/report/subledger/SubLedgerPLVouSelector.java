/*
 * Builds the voucher query for entries posted from the first period of the start period's year up
 * to, but not including, the start period, and records where each selected field lands in the
 * result rows. initSel produces both the select string and the ordered alias list queryField;
 * initIndexes then finds each alias's position, which is -1 for fields the report options left
 * out. The output function created here reads those positions on every row, so selField,
 * queryField and the index fields must stay in step. Filters are fixed at construction, though
 * getDataSet accepts replacements.
 */
package kd.fi.gl.report.subledger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.util.BusinessLimitService;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MulCurReportUtil;

public class SubLedgerPLVouSelector implements ISelector {

    private QueryParamRpt qpRpt;
    private String selField;
    private List<String> queryField;
    private QFilter[] qFilters;
    private SubLedgerReportQuery reportQuery;
    private SubLedgerPLVouFunction outPutFunction;
    private int orgIndex;
    private List<Integer> comAssistIndexer;
    private int accountIndex;
    private int bookDateIndex;
    private int bizDateIndex;
    private int vouNoIndex;
    private int vouTypeIndex;
    private int descIndex;
    private int vouIdIndex;
    private int vouEntryIdIndex;
    /**
     * Alias given to the entry id in the select list, and the name looked up for its position.
     */
    private static final String FENTRY_ID = "fentryid";
    private int currencyIndex;
    private int assgrpIndex;
    private int measureunitIndex;
    private int entryDcIndex;
    private int[] debitIndexes;
    private int[] creditIndexes;
    private int periodIndex;
    private int seqIndex;
    /**
     * Extra voucher filter from the report's common filter, appended only when not null.
     */
    private QFilter voucherFilter;

    /**
     * initSel must run before initIndexes because it fills queryField; the output function is
     * created before the indexes exist, which works only because it reads them per row.
     */
    public SubLedgerPLVouSelector(SubLedgerReportQuery reportQuery, QFilter voucherFilter) {
        this.voucherFilter = voucherFilter;
        this.reportQuery = reportQuery;
        this.qpRpt = reportQuery.getQueryParam();
        this.selField = initSel();
        this.qFilters = initQFilters();
        this.outPutFunction = new SubLedgerPLVouFunction(this);
        initIndexes();
    }

    private void initIndexes() {
        this.orgIndex = queryField.indexOf("org");
        // One position per common assist, in the order of qpRpt.getCommonAssists(), so
        // getComAssistIndex(i) matches the i-th assist the function loops over.
        this.comAssistIndexer = qpRpt.getCommonAssists().stream().map(comAssist -> queryField.indexOf(comAssist.key))
            .collect(Collectors.toList());
        this.accountIndex = queryField.indexOf("account");
        this.bookDateIndex = queryField.indexOf("bookeddate");
        this.bizDateIndex = queryField.indexOf("bizdate");
        this.vouNoIndex = queryField.indexOf("billno");
        this.vouTypeIndex = queryField.indexOf("vouchertype");
        this.descIndex = queryField.indexOf("edescription");
        this.vouIdIndex = queryField.indexOf("id");
        this.vouEntryIdIndex = queryField.indexOf(FENTRY_ID);
        // Currency, assist group and measure unit are selected only when their options are on,
        // otherwise these positions are -1.
        this.currencyIndex = queryField.indexOf("currency");
        this.assgrpIndex = queryField.indexOf("assgrp");
        this.measureunitIndex = queryField.indexOf("measureunit");
        this.entryDcIndex = queryField.indexOf("entrydc");
        this.debitIndexes = setIndexes("debit");
        this.creditIndexes = setIndexes("credit");
        this.periodIndex = queryField.indexOf("period");
        this.seqIndex = queryField.indexOf("seq");
    }

    /**
     * Looks up each merged name in queryField, keeping merge order so the debit and credit arrays
     * line up entry by entry; a name not selected gives -1.
     */
    private int[] setIndexes(String flag) {
        List<Integer> list = new ArrayList<>(8);
        for (String field : merge(flag)) {
            list.add(queryField.indexOf(field));
        }
        return list.stream().mapToInt(x -> x).toArray();
    }

    /**
     * Forms every prefix-suffix pair from the comma-separated prefixes and the output index's
     * types; prefix "debit" with types "local,for" gives "debitlocal" and "debitfor".
     */
    private String[] merge(String prefix) {
        List<String> list = new ArrayList<>();
        for (String pre : prefix.split(",")) {
            for (String suf : reportQuery.getOutPutIndex().getTypes().split(",")) {
                list.add(pre + suf);
            }
        }
        return list.toArray(new String[0]);
    }

    private String initSel() {
        List<String> sel = new ArrayList<>(16);

        sel.add("id");//凭证主键
        sel.add("billno");//凭证编号
        sel.add("vouchertype");
        sel.add("bookeddate");//记账日期
        sel.add("bizdate");
        sel.add("period");//期间
        // Each joined entry reads as path, space, alias, here "entries.id fentryid".
        sel.add(String.join("", "entries", ".", "id", " ", FENTRY_ID));//分录主键
        sel.add(String.join("", "entries", ".", "edescription", " ", "edescription"));//分录摘要
        sel.add(String.join("", "entries", ".", "account", " ", "account"));//科目
        sel.add("org");//组织
        qpRpt.getCommonAssists()
            .forEach(commonAssist -> sel.add("entries." + commonAssist.key + " " + commonAssist.key));//核算维度
        if (qpRpt.isQueryCurrency()) sel.add(String.join("", "entries", ".", "currency", " ", "currency"));//币别
        if (qpRpt.isShowAssist()) sel.add(String.join("", "entries", ".", "assgrp", " ", "assgrp"));//辅助核算
        if (qpRpt.isShowQty()) sel.add(String.join("", "entries", ".", "measureunit", " ", "measureunit"));//计量单位
        //金额字段
        sel.addAll(MulCurReportUtil.getVoucherLocalAmountFields3(qpRpt.getLocaleCurType()));
        if (qpRpt.isQueryCurrency()) {
            // Original-currency amounts are selected under the aliases debitfor and creditfor,
            // which merge can form from the debit and credit prefixes.
            sel.add(String.join("", "entries", ".", "debitori", " ", "debitfor"));//原币金额
            sel.add(String.join("", "entries", ".", "creditori", " ", "creditfor"));
        }
        sel.add(String.join("", "entries", ".", "entrydc", " ", "entrydc"));//借/贷
        if (qpRpt.isShowQty()) {
            // Quantity and price are each selected twice under debit and credit aliases; the
            // output function zeroes the side opposite the entry direction.
            sel.add(String.join("", "entries", ".", "quantity", " ", "debitqty"));//数量
            sel.add(String.join("", "entries", ".", "quantity", " ", "creditqty"));
        }
        if (qpRpt.isShowPrice()) {
            sel.add(String.join("", "entries", ".", "price", " ", "debitprice"));//单价
            sel.add(String.join("", "entries", ".", "price", " ", "creditprice"));
        }
        sel.add(String.join("", "entries", ".", "seq", " ", "seq"));//分录序号
        // queryField holds the alias after the space, or the whole string when there is none, so
        // "id" stays "id" and "entries.account account" becomes "account".
        this.queryField = new ArrayList<>();
        for (String s : sel) {
            String[] split = s.split(" ");
            if (split.length == 1)
                this.queryField.add(split[0]);
            else
                this.queryField.add(split[1]);
        }
        // The list's toString joins with ", " inside brackets; stripping the brackets leaves a
        // comma-separated select list such as "id, billno, vouchertype, ...".
        return sel.toString().replace("[", "").replace("]", "");
    }

    private QFilter[] initQFilters() {

        List<QFilter> list = new ArrayList<>();

        list.add(new QFilter("org", "in", qpRpt.getAllEntityOrgs()));
        list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        list.addAll(qpRpt.getComAssistFiltersForBill(key -> "entries." + key));

        // Together with the next filter this limits vouchers to the earlier periods of the start
        // period's year; when the start period is the year's first, no period passes both.
        list.add(new QFilter("period", ">=", GLUtil.getCurYearMinPeriod(qpRpt.getStartPeriod()).getPkValue()));
        list.add(new QFilter("period", "<", qpRpt.getStartPeriod()));
        list.add(new QFilter("billstatus", "in", new String[]{"B", "C"}));
        list.add(new QFilter("sourcetype", "=", "1"));

        Set<Long> allPlAcctIds = reportQuery.getAllPlAcctIds();
        // Restricts accounts only when accounts were selected and the account id set is not null;
        // otherwise entries on all accounts are queried.
        if (reportQuery.isSelectedAccount() && allPlAcctIds != null) {
            list.add(new QFilter("entries.account", "in", allPlAcctIds));
        }

        // Filters on a single currency only when neither the synced nor the all-currency option is
        // set.
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency())
            list.add(new QFilter("entries.currency", "=", qpRpt.getCurrency()));

        if (voucherFilter != null) list.add(voucherFilter);

        return list.toArray(new QFilter[0]);
    }

    @Override
    public List<String> getQueryFields() {
        return queryField;
    }

    @Override
    public QFilter[] getQFilters() {
        return qFilters;
    }

    @Override
    public SubLedgerReportQuery getReportQuery() {
        return reportQuery;
    }

    @Override
    public DataSet getDataSet(QFilter[] filter) {
        // Runs the query through the timeout wrapper; a null filter argument falls back to the
        // filters built at construction.
        return BusinessLimitService.voucherQueryWithTimeOut(() -> {

            return VoucherQueryUtils.queryDataSet(selField, filter == null ? qFilters : filter, null, -1);
        });
    }

    /**
     * num is the position in the common-assist list, not a field index.
     */
    public int getComAssistIndex(int num) {
        return comAssistIndexer.get(num);
    }

    @Override
    public OutPutFunction getOutPutFunction() {
        return outPutFunction;
    }

    public int getAccountIndex() {
        return accountIndex;
    }

    public int getBookDateIndex() {
        return bookDateIndex;
    }

    public int getBizDateIndex() {
        return bizDateIndex;
    }

    public int getVouNoIndex() {
        return vouNoIndex;
    }

    public int getDescIndex() {
        return descIndex;
    }

    public int getVouIdIndex() {
        return vouIdIndex;
    }

    public int getVouEntryIdIndex() {
        return vouEntryIdIndex;
    }

    public int getCurrencyIndex() {
        return currencyIndex;
    }

    public int getAssgrpIndex() {
        return assgrpIndex;
    }

    public int getMeasureunitIndex() {
        return measureunitIndex;
    }

    public int getEntryDCIndex() {
        return entryDcIndex;
    }

    public int[] getDebitIndexes() {
        return debitIndexes;
    }

    public int[] getCreditIndexes() {
        return creditIndexes;
    }

    public int getPeriodIndex() {
        return periodIndex;
    }

    public int getSeqIndex() {
        return seqIndex;
    }

    public int getVouTypeIndex() {
        return vouTypeIndex;
    }

    public int getOrgIndex() {
        return orgIndex;
    }

    /**
     * Replaces the function built in the constructor; a replacement still reads its positions
     * through this selector.
     */
    public void setOutPutFunction(SubLedgerPLVouFunction outPutFunction) {
        this.outPutFunction = outPutFunction;
    }
}
