/*
 * Resolves the positions of the subsidiary ledger result columns in the report's row metadata, so
 * later steps can read rows by position. The constructor first builds the output type list: local,
 * plus foreign, quantity and price when those are shown. The debit, credit and end column groups
 * are expanded from that list. It then looks up every column and builds the grouping positions,
 * the sort specification and the positions of extra sort fields. When report currency is shown it
 * also pairs each report currency amount column with its local one. The setters let callers
 * replace the grouping, order and extra sort positions after construction.
 */
package kd.fi.gl.report.subledger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.enums.SubLedgerSortFieldEnum;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.OutPutIndex;

public class SubLedgerOutPutIndex implements OutPutIndex {

    private int orgIndex;
    private List<Integer> comAssistIndexer;
    private int accountIndex;
    private int bookDateIndex, bookDateStrIndex;
    private int bizDateIndex;
    private int vouNoIndex;
    private int vouRateIndex;
    private int descIndex;
    private int rowTypeIndex;
    private int rowIndex;
    private int vouIdIndex;
    private int vouEntryIdIndex;
    private static final String VOUENTRY_ID = "fentryid";
    private int currencyIndex;
    private int assgrpIndex;
    private int measureunitIndex;
    private int descAssgrpIndex, descFlexesIndex;
    private int opAccountIndex, opAssgrpIndex;
    private int accountSeqIndex;
    /**
     * Positions of the debit, credit and end columns, one per output type, in the order of types.
     */
    private int[] debitIndexes, creditIndexes, endIndexes;
    private int endRptIndex;
    // 数量
    private int debitQtyIndex, creditQtyIndex;
    // 单价
    private int debitPriceIndex, creditPriceIndex;
    private int vtNoIndex;
    private int noIndex;
    private int entryDcIndex;

    /**
     * Maps the position of each report currency column (debitrpt, creditrpt, endrpt) to that of
     * its local column; empty unless report currency is shown.
     */
    private Map<Integer, Integer> rptLocalIndexMap;
    private int periodIndex;
    // 分组字段
    private int[] grpIndexes;
    /**
     * Sort specification as strings of the form position|direction: 1 ascending, -1 descending, dc
     * for the debit/credit column.
     */
    private List<String> orderIndexes;
    /**
     * Comma separated output types, always starting with local, used as suffixes by merge.
     */
    private String types;

    private RowMeta rowMeta;
    private QueryParamRpt qpRpt;
    /**
     * Sort entry rows from the report query; each is read for its field and sort direction.
     */
    private List<Object> sort;

    private static final String SORTCOMBO = "sortcombo";
    private static final String FIELDCOMBO = "fieldcombo";

    /**
     * 零余额不显示
     */
    private int nozeroIndex;
    private int countIndex;
    // 扩展排序因子的下标
    private int[] extSortFieldIndex;

    public SubLedgerOutPutIndex(SubLedgerReportQuery reportQuery) {
        this.qpRpt = reportQuery.getQueryParam();
        this.types = initTypes(qpRpt);
        this.rowMeta = reportQuery.getRowMeta();
        this.sort = reportQuery.getSortEntry();
        // types and rowMeta must be set first, because the column groups are expanded from types
        // and looked up in rowMeta.
        initIndexes();

        // 报告币字段索引与本位币字段索引的对应关系
        rptLocalIndexMap = new HashMap<>();
        if (qpRpt.isShowRpt()) {
            // Each pattern gives a pair, e.g. debit# gives debitrpt and debitlocal.
            String[] split = "debit#,credit#,end#".split(",");
            for (String s : split) {
                int rptIndex = rowMeta.getFieldIndex(s.replace("#", "rpt"));
                int localIndex = rowMeta.getFieldIndex(s.replace("#", "local"));
                rptLocalIndexMap.put(rptIndex, localIndex);
                if (Objects.equals(s, "end#")) {
                    // The end report currency position is also kept on its own; it is assigned
                    // only in this branch.
                    this.endRptIndex = rowMeta.getFieldIndex(s.replace("#", "rpt"));
                }
            }
        }


    }

    private void initIndexes() {
        this.orgIndex = rowMeta.getFieldIndex("org");
        // Positions follow the order of the common assists, so entry i belongs to the i-th common
        // assist.
        comAssistIndexer = qpRpt.getCommonAssists().stream().map(comAssist ->
                rowMeta.getFieldIndex(comAssist.key)).collect(Collectors.toList());
        this.accountIndex = rowMeta.getFieldIndex("account");
        this.bookDateIndex = rowMeta.getFieldIndex("bookeddate");
        this.bookDateStrIndex = rowMeta.getFieldIndex("bookeddatestr");
        this.bizDateIndex = rowMeta.getFieldIndex("bizdate");
        this.vouNoIndex = rowMeta.getFieldIndex("voucherno");
        this.vouRateIndex = rowMeta.getFieldIndex("localrate");
        this.descIndex = rowMeta.getFieldIndex("desc");
        this.rowTypeIndex = rowMeta.getFieldIndex("rowtype");
        this.rowIndex = rowMeta.getFieldIndex("rowindex");
        this.vouIdIndex = rowMeta.getFieldIndex("voucherid");
        this.vouEntryIdIndex = rowMeta.getFieldIndex(VOUENTRY_ID);
        this.noIndex = rowMeta.getFieldIndex("billno");
        this.vtNoIndex = rowMeta.getFieldIndex("vtnumber");

        // 以下列可能不存在，不存在时取 -1
        this.currencyIndex = rowMeta.getFieldIndex("currency", false);
        this.assgrpIndex = rowMeta.getFieldIndex("assgrp", false);
        this.measureunitIndex = rowMeta.getFieldIndex("measureunit", false);
        this.accountSeqIndex = rowMeta.getFieldIndex("accountseq", false);
        this.opAccountIndex = rowMeta.getFieldIndex("opaccount", false);
        this.opAssgrpIndex = rowMeta.getFieldIndex("opassgrp", false);
        this.descAssgrpIndex = rowMeta.getFieldIndex("descassgrp", false);
        this.descFlexesIndex = rowMeta.getFieldIndex("descflexes", false);

        this.debitQtyIndex = rowMeta.getFieldIndex("debitqty", false);
        this.creditQtyIndex = rowMeta.getFieldIndex("creditqty", false);
        this.debitPriceIndex = rowMeta.getFieldIndex("debitprice", false);
        this.creditPriceIndex = rowMeta.getFieldIndex("creditprice", false);

        // Expanded by merge over types, e.g. types local,for,qty give debitlocal, debitfor and
        // debitqty.
        this.debitIndexes = setIndexes("debit");
        this.creditIndexes = setIndexes("credit");
        this.endIndexes = setIndexes("end");

        this.entryDcIndex = rowMeta.getFieldIndex("entrydc");
        this.periodIndex = rowMeta.getFieldIndex("period");

        List<Integer> grpList = new ArrayList<>();

        // Grouping always starts with organization; the order of additions here is the order of
        // the grouping keys.
        grpList.add(orgIndex);
        if (qpRpt.isShowComAssistSum()) {
            // Takes the first n assist positions by place, n being the number of assists chosen
            // for grouping, so it relies on those assists being at the front of the common assist
            // list.
            for (int i = 0; i < qpRpt.getCommonAssistsForGroup().size(); i++) {
                grpList.add((comAssistIndexer.get(i)));
            }
        }
        if (qpRpt.isExportAll()) {
            grpList.add(accountIndex);
        }

        // Currency joins the group only when its lookup did not give -1.
        if (currencyIndex != -1) {
            grpList.add(currencyIndex);
        }

        if (qpRpt.isShowSumQty()) {
            grpList.add(measureunitIndex);
        }

        this.nozeroIndex = rowMeta.getFieldIndex("nozero", false);
        this.countIndex = rowMeta.getFieldIndex("count", false);
        grpIndexes = grpList.stream().mapToInt(x -> x).toArray();
        // Order and extra sort positions are built last, since they read the positions set above.
        initOrderByIndex();
        initExtSortFieldIndex();
    }

    private void initExtSortFieldIndex() {

        List<Integer> indexs = new ArrayList<>(10);
        // Only sort fields outside the fixed sub ledger sort fields are collected; a field named
        // entries.x is looked up as x, e.g. entries.amount becomes amount.
        if (this.sort != null && !this.sort.isEmpty()) {
            for (Object obj : this.sort) {
                DynamicObject sortRow = (DynamicObject)obj;
                String field = sortRow.getString(FIELDCOMBO);
                if (!SubLedgerSortFieldEnum.isIn(field)) {
                    if (field.startsWith("entries")) {
                        field = field.substring("entries.".length());
                    }
                    indexs.add(this.rowMeta.getFieldIndex(field));
                }
            }
        }

        extSortFieldIndex = indexs.stream().mapToInt(x -> x).toArray();
    }

    private void initOrderByIndex() {
        orderIndexes = new ArrayList<>(16);
        // Sort keys are added from the coarsest level down: organization, grouped assists,
        // account, unit, currency and period, then the remaining shown assists and the row level
        // keys.
        if (qpRpt.isShowOrg()) {
            orderIndexes.add(orgIndex + "|1");
        }

        // 统计方式选择辅助核算维度，从组织到该维度的索引都要加上排序
        List<String> allCommonAssists =
                qpRpt.getCommonAssists().stream().map(commonAssist -> commonAssist.key).collect(Collectors.toList());
        if (qpRpt.isShowComAssistSum()) {
            List<String> commonAssistsForGroup = qpRpt.getCommonAssistsForGroup();
            for (int i = 0; i < commonAssistsForGroup.size(); i++) {
                orderIndexes.add(comAssistIndexer.get(i) + "|1");
                // Assists used for grouping are taken out of this list so they are not added to
                // the order twice.
                allCommonAssists.remove(commonAssistsForGroup.get(i));
            }
        }

        if (qpRpt.isExportAll()) {
            orderIndexes.add(accountIndex + "|1");
        }

        // 如果显示数量
        if (qpRpt.isShowSumQty()) {
            orderIndexes.add(measureunitIndex + "|1");
        }

        if (currencyIndex != -1) {
            orderIndexes.add(currencyIndex + "|1");
        }
        orderIndexes.add(periodIndex + "|1");
        // 显示的辅助核算字段往后加入排序
        if (qpRpt.isShowComassist()) {
            // A key like comassist3 maps to position 2 of comAssistIndexer, so each key must end
            // in a 1-based number.
            allCommonAssists.forEach(key -> orderIndexes.add(comAssistIndexer.get(Integer.parseInt(key.replace("comassist", "")) - 1) + "|1"));
        }

        if (this.sort != null && !this.sort.isEmpty()) {
            List<String> fieldNames = new ArrayList<>(Arrays.asList(rowMeta.getFieldNames()));
            for (Object obj : this.sort) {
                DynamicObject sortentry = (DynamicObject)obj;
                String field = sortentry.getString(FIELDCOMBO);
                String sortDesc = sortentry.getString(SORTCOMBO);
                // Any value other than desc sorts ascending.
                int sort = sortDesc.equals("desc") ? -1 : 1;
                if (field.startsWith("entries")) {
                    field = field.substring("entries.".length());
                }
                // For bill number: row type first unless already present, then bill number in the
                // chosen direction, then account sequence ascending.
                if (SubLedgerSortFieldEnum.BILLNO.getNumber().equals(field)) {
                    if (!orderIndexes.contains(rowTypeIndex + "|1")) {
                        orderIndexes.add(rowTypeIndex + "|1");
                    }
                    orderIndexes.add(noIndex + "|" + sort);
                    orderIndexes.add(accountSeqIndex + "|1");
                } else if (SubLedgerSortFieldEnum.BOOKDATE.getNumber().equals(field)) {
                    // Book date puts row index before the date and row type after it, without
                    // checking for an existing row type key.
                    orderIndexes.add(rowIndex + "|1");
                    orderIndexes.add(bookDateStrIndex + "|" + sort);
                    orderIndexes.add(rowTypeIndex + "|1");

                } else if (SubLedgerSortFieldEnum.BIZDATE.getNumber().equals(field)) {
                    if (!orderIndexes.contains(rowTypeIndex + "|1")) {
                        orderIndexes.add(rowTypeIndex + "|1");
                    }
                    orderIndexes.add(bizDateIndex + "|" + sort);
                } else if (SubLedgerSortFieldEnum.TYPENUMBER.getNumber().equals(field)) {
                    if (!orderIndexes.contains(rowTypeIndex + "|1")) {
                        orderIndexes.add(rowTypeIndex + "|1");
                    }
                    orderIndexes.add(vtNoIndex + "|" + sort);
                } else if (SubLedgerSortFieldEnum.DC.getNumber().equals(field)) {
                    if (!orderIndexes.contains(rowTypeIndex + "|1")) {
                        orderIndexes.add(rowTypeIndex + "|1");
                    }
                    // When account sequence is already a key, the debit/credit key takes its place
                    // and account sequence moves to the end, e.g. [A, seq, B] becomes [A, dc, seq,
                    // B], then [A, dc, B, seq].
                    int accountSeqIdx = orderIndexes.indexOf(accountSeqIndex + "|1");
                    if (accountSeqIdx != -1) {
                        orderIndexes.add(accountSeqIdx, entryDcIndex + "|dc");
                        orderIndexes.add(orderIndexes.remove(accountSeqIdx + 1));
                    } else {
                        orderIndexes.add(entryDcIndex + "|dc");
                    }
                } else if (fieldNames.contains(field)) {
                    if (!orderIndexes.contains(rowTypeIndex + "|1")) {
                        orderIndexes.add(rowTypeIndex + "|1");
                    }
                    int fieldIndex = rowMeta.getFieldIndex(field);
                    orderIndexes.add(fieldIndex + "|" + sort);
                }
            }

        } else {
            // Without sort entries, rows are ordered by book date text, row type, voucher type
            // number, bill number and account sequence, all ascending.
            orderIndexes.add(bookDateStrIndex + "|1");
            orderIndexes.add(rowTypeIndex + "|1");
            orderIndexes.add(vtNoIndex + "|1");
            orderIndexes.add(noIndex + "|1");
            orderIndexes.add(accountSeqIndex + "|1");
        }

    }

    /**
     * 获取输出类型
     */
    private String initTypes(QueryParamRpt qpRpt) {

        // Example: currency queried and quantity totals shown give local,for,qty; price needs both
        // quantity and price display.
        StringBuilder sb = new StringBuilder();
        // 始终默认输出本位币
        sb.append("local");

        if (qpRpt.isQueryCurrency()) {
            sb.append(",for");
        }
        if (qpRpt.isShowSumQty()) {
            sb.append(",qty");
        }
        if (qpRpt.isShowQty() && qpRpt.isShowPrice()) {
            sb.append(",price");
        }
        return sb.toString();
    }

    private int[] setIndexes(String flag) {
        // Each merged name is looked up with the one-argument getFieldIndex, in merge order.
        List<Integer> list = new ArrayList<>(8);
        for (String field : merge(flag)) {
            list.add(rowMeta.getFieldIndex(field));
        }
        return list.stream().mapToInt(x -> x).toArray();
    }

    private String[] merge(String prefix) {
        // Unlike the selector's merge, price is not skipped here, e.g. prefix debit with types
        // local,price gives debitlocal and debitprice.
        List<String> list = new ArrayList<>();
        for (String pre : prefix.split(",")) {
            for (String suf : types.split(",")) {
                list.add(pre + suf);
            }
        }
        return list.toArray(new String[0]);
    }

    public int getComAssistIndex(int num) {
        // num is the zero-based position in the common assist list.
        return comAssistIndexer.get(num);

    }

    @Override
    public int getOrgIndex() {
        return orgIndex;
    }

    @Override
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

    public int getVouRateIndex() {
        return vouRateIndex;
    }

    public int getDescIndex() {
        return descIndex;
    }

    public int getRowTypeIndex() {
        return rowTypeIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getVouIdIndex() {
        return vouIdIndex;
    }

    public int getVouEntryIdIndex() {
        return vouEntryIdIndex;
    }

    @Override
    public int getCurrencyIndex() {
        return currencyIndex;
    }

    @Override
    public int getAssgrpIndex() {
        return assgrpIndex;
    }

    @Override
    public int getMeasureunitIndex() {
        return measureunitIndex;
    }

    @Override
    public int[] getDebitIndexes() {
        return debitIndexes;
    }

    @Override
    public int[] getCreditIndexes() {
        return creditIndexes;
    }

    public int[] getEndIndexesArr() {
        return endIndexes;
    }

    public int getPeriodIndex() {
        return periodIndex;
    }

    public String getTypes() {
        return types;
    }

    public int[] getGrpIndexes() {
        return grpIndexes;
    }

    public int getBookDateStrIndex() {
        return bookDateStrIndex;
    }

    public Map<Integer, Integer> getRptLocalIndexMap() {
        // Never null after construction; empty unless report currency is shown.
        return rptLocalIndexMap;
    }

    public int getEndRptIndex() {
        // Assigned only when report currency is shown.
        return endRptIndex;
    }

    public int getAccountSeqIndex() {
        return accountSeqIndex;
    }

    public int getOpAccountIndex() {
        return opAccountIndex;
    }

    public int getDescAssgrpIndex() {
        return descAssgrpIndex;
    }

    public int getDescFlexesIndex() {
        return descFlexesIndex;
    }

    public int getOpAssgrpIndex() {
        return opAssgrpIndex;
    }

    public int getDebitQtyIndex() {
        return debitQtyIndex;
    }

    public int getCreditQtyIndex() {
        return creditQtyIndex;
    }

    public int getDebitPriceIndex() {
        return debitPriceIndex;
    }

    public int getCreditPriceIndex() {
        return creditPriceIndex;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public void setGrpIndexes(int[] grpIndexes) {
        // Replaces the grouping positions built during construction.
        this.grpIndexes = grpIndexes;
    }

    public int getVtNoIndex() {
        return vtNoIndex;
    }

    public int getNoIndex() {
        return noIndex;
    }

    public List<String> getOrderIndexes() {
        return orderIndexes;
    }

    public void setOrderIndexes(List<String> orderIndexes) {
        // Replaces the sort specification; entries must keep the position|direction form.
        this.orderIndexes = orderIndexes;
    }

    public int getEntryDcIndex() {
        return entryDcIndex;
    }

    public int getNozeroIndex() {
        return nozeroIndex;
    }

    public int getCountIndex() {
        return countIndex;
    }

    public int[] getExtSortFieldIndex() {
        return extSortFieldIndex;
    }

    public void setExtSortFieldIndex(int[] extSortFieldIndex) {
        // Replaces the extra sort field positions built during construction.
        this.extSortFieldIndex = extSortFieldIndex;
    }
}
