/*
 * Builds opening-balance rows for the subsidiary report from balance data. getData reads the query
 * context bound to the current call and builds a comma-joined field list with getBalSelectField.
 * It then queries balances for the start period alone through getBalance, which gets its filter
 * object from getBalanceQueryParam and appends assist-item fields. createRows turns each balance
 * record into a BEGIN row holding the opening amount and a YEAR row holding year-to-date debit and
 * credit before that period. Currency and quantity columns are selected and filled only when the
 * query parameters ask for them, so the select list and the row builder must follow the same
 * flags.
 */
package kd.fi.gl.report.subsidiary.v2.core.ds.impl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.subsidiary.v2.core.SubsidiaryQueryContext;
import kd.fi.gl.report.subsidiary.v2.core.SubsidiaryRowFactory;
import kd.fi.gl.report.subsidiary.v2.core.ds.IDataSource;
import kd.fi.gl.report.subsidiary.v2.core.model.AssistValueGroup;
import kd.fi.gl.report.subsidiary.v2.core.model.RowType;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryRow;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.MulCurReportUtil;

import org.apache.commons.lang3.tuple.Triple;

public class SubsidiaryBalanceDS implements IDataSource<SubsidiaryRow> {
    @Override
    public Iterable<SubsidiaryRow> getData() {
        // The context is taken from the current call, so getData must run where a
        // SubsidiaryQueryContext has been set; getBalance fetches it again the same way.
        SubsidiaryQueryContext context = SubsidiaryQueryContext.getCurrent();
        String balSelectField = getBalSelectField(context);
        long beginPeriodId = context.getQueryParam()
                .getStartPeriod();

        // Start and end period are both the start period, so the result covers exactly that one
        // period: its begin figures are the opening balance, and its period debit and credit are
        // what createRows subtracts from the yearly totals.
        DataSet balance = getBalance(balSelectField, beginPeriodId, beginPeriodId);

        return createRows(balance, context);

    }

    /**
     * Works record by record, so an empty DataSet gives an empty list; it expects the columns
     * named in getBalSelectField plus the assist aliases that getBalance appends.
     */
    static List<SubsidiaryRow> createRows(DataSet beginBalance, SubsidiaryQueryContext context) {
        List<SubsidiaryRow> result = new LinkedList<>();
        for (Row row : beginBalance) {
            // The assist values are read once from the record, so both rows emitted for it share
            // one assist group.
            AssistValueGroup assistValueGroup = AssistValueGroup.create(context.getAssistEntries(), row, context.isExportAll());

            QueryParamRpt queryParam = context.getQueryParam();

            // When currency or quantity is not queried those columns are not selected, so 0 is
            // used instead of reading a field that is not there.
            Long currencyId = queryParam.isQueryCurrency() ? row.getLong("currency") : 0L;
            Long unitId = queryParam.isShowQty() ? row.getLong("measureunit") : 0L;

            // 对科目进行特殊处理
            Long acctId = row.getLong("account");
            // The record holds an account id; it is mapped to its master id, and the account
            // number is looked up by that master id, both from the context caches.
            Long acctMid = context.getAccountMidFromCache(acctId);
            String acctNumber = context.getAccountNumberFromCache(acctMid);

            // Both rows pass 0 as the period argument, whereas voucher LEAF rows carry the real
            // period id.
            SubsidiaryRow beginRow = SubsidiaryRowFactory.createNewRow(RowType.BEGIN, assistValueGroup, acctNumber, currencyId, unitId, 0L, acctMid, acctId);
            SubsidiaryRow beginYearRow = SubsidiaryRowFactory.createNewRow(RowType.YEAR, assistValueGroup, acctNumber, currencyId, unitId, 0L, acctMid, acctId);

            // The BEGIN row carries only an end balance; no debit or credit is set on it.
            beginRow.setEndLocal(row.getBigDecimal("beginlocal"));
            // Year-to-date amounts include the start period's own activity, so subtracting it
            // leaves the total before the start period; for example yeardebitlocal 500 and
            // debitlocal 120 give 380.
            beginYearRow.setDebitLocal(row.getBigDecimal("yeardebitlocal")
                    .subtract(row.getBigDecimal("debitlocal")));
            beginYearRow.setCreditLocal(row.getBigDecimal("yearcreditlocal")
                    .subtract(row.getBigDecimal("creditlocal")));
            if (queryParam.isQueryCurrency()) {
                beginRow.setEndFor(row.getBigDecimal("beginfor"));
                beginYearRow.setDebitFor(row.getBigDecimal("yeardebitfor")
                        .subtract(row.getBigDecimal("debitfor")));
                beginYearRow.setCreditFor(row.getBigDecimal("yearcreditfor")
                        .subtract(row.getBigDecimal("creditfor")));
            }

            if (queryParam.isShowQty()) {
                beginRow.setEndQty(row.getBigDecimal("beginqty"));
                beginYearRow.setDebitQty(row.getBigDecimal("yeardebitqty")
                        .subtract(row.getBigDecimal("debitqty")));
                beginYearRow.setCreditQty(row.getBigDecimal("yearcreditqty")
                        .subtract(row.getBigDecimal("creditqty")));
            }

            // Rows are appended in pairs per balance record, BEGIN first and then YEAR.
            result.add(beginRow);
            result.add(beginYearRow);

        }
        return result;
    }

    /**
     * Each name added here is read by createRows under the same flag, so a new column on the rows
     * needs a matching entry here.
     */
    static String getBalSelectField(SubsidiaryQueryContext context) {
        QueryParamRpt qpRpt = context.getQueryParam();

        List<String> queryFields = new ArrayList<>(16);
        queryFields.add("account");

        queryFields.add("beginlocal");
        queryFields.add("debitlocal");
        queryFields.add("creditlocal");

        queryFields.add("yeardebitlocal");
        queryFields.add("yearcreditlocal");

        if (qpRpt.isQueryCurrency()) {
            queryFields.add("currency");

            queryFields.add("beginfor");
            queryFields.add("debitfor");
            queryFields.add("creditfor");

            queryFields.add("yeardebitfor");
            queryFields.add("yearcreditfor");
        }

        if (qpRpt.isShowQty()) {
            queryFields.add("measureunit");

            queryFields.add("beginqty");
            queryFields.add("debitqty");
            queryFields.add("creditqty");

            queryFields.add("yeardebitqty");
            queryFields.add("yearcreditqty");
        }
        //多本位币
        queryFields = MulCurReportUtil.mulCurBalAmountToLocalAlias(queryFields, qpRpt.getMulCur());

        // The list is joined only after passing through MulCurReportUtil with getMulCur(), so the
        // final names depend on that mapping.
        return String.join(",", queryFields);
    }

    // 获取余额数据
    private DataSet getBalance(String balanceSel, Long startPeriod, Long endPeriod) {

        // The period range comes from the arguments, while the org, book type and account table
        // come from the context.
        SubsidiaryQueryContext context = SubsidiaryQueryContext.getCurrent();
        QueryParamRpt queryParam = context.getQueryParam();

        QueryParam balanceQueryParam = getBalanceQueryParam(context);
        // 增加核算项
        Triple<MainEntityType, List<QFilter>, List<String>> triple = FlexUtils.buildDynamicORMAssistOnBalanceWithZero(context.getAssistEntries(), "gl_balance", true);
        balanceQueryParam.setBalEntityType(triple.getLeft());

        balanceQueryParam.getCustomFilter().addAll(triple.getMiddle());
        // The assist fields are appended to the caller's select list, so createRows can build the
        // AssistValueGroup from the same record.
        balanceSel += "," + String.join(",", triple.getRight());

        long bookTypeId = queryParam.getBookType();
        // A book type of 0 falls back to the default book of the org's accounting system; if none
        // is found, 0 is passed on unchanged.
        if (bookTypeId == 0) { // 账簿为空的时候默认为主准则
            AccountBookInfo defaultBook = AccSysUtil.getDefaultBookFromAccSys(context.getOrgId());
            if (defaultBook != null) {
                bookTypeId = defaultBook.getBookTypeId();
            }
        }
        // Balances are queried for the single org in the context.
        DataSet balance = BalanceQueryExecutor.getInstance()
                .getBalance(balanceSel, new Long[] {context.getOrgId()}, bookTypeId, queryParam.getAccountTable(), startPeriod, endPeriod, balanceQueryParam);
        return balance;
    }

    /**
     * Builds the balance filter object from the isSubstractPL flag, the common assist filters, the
     * accounts at the end period, leaf-only balances, the selected measure units and the currency
     * choice.
     */
    static QueryParam getBalanceQueryParam(SubsidiaryQueryContext context) {
        QueryParam param = new QueryParam();

        QueryParamRpt queryParam = context.getQueryParam();

        param.setSubstractPL(queryParam.isSubstractPL());
        param.getCustomFilter().addAll(queryParam.getComAssistFiltersForBal());

        FilterInfo filterInfo = queryParam.getFilterInfo();

        // Both the account filter and the account version are taken at the end period, not the
        // start period.
        param.setAccountFilter(new QFilter("id", "in", context.getAcctIdsOnEndPeriod()));
        param.setAccountVersionPeriodId(queryParam.getEndPeriod());
        // Only balances of leaf accounts are requested.
        param.setOnlyLeafAcctBal(true);

        // 计量单位
        if (filterInfo.getDynamicObjectCollection("measureunits") != null) {
            // Selected measure units become an array of ids; when the filter holds none, no unit
            // restriction is set.
            DynamicObjectCollection unitsDynColl = filterInfo.getDynamicObjectCollection("measureunits");
            List<Long> uList = new ArrayList<>(unitsDynColl.size());
            for (DynamicObject dyn : unitsDynColl) {
                uList.add(dyn.getLong("id"));
            }
            param.setMeasureUnitIds(uList.toArray(new Long[0]));
        }
        // The currency filter value is either one of two keywords or a numeric currency id.
        String currencyVal = filterInfo.getString("currency");
        // 本位币不处理
        if ("basecurrency".equals(currencyVal) || "allcurrency".equals(currencyVal)) {
            // Only basecurrency turns off the amount filter; allcurrency changes nothing, and
            // neither keyword restricts the currency ids.
            if ("basecurrency".equals(currencyVal)) {
                param.setAddAmountFilter(false);
            }
        } else {
            // Any other value is parsed as a single currency id, so a non-numeric value throws
            // NumberFormatException.
            param.setCurrencyIds(new Long[] {Long.parseLong(filterInfo.getString("currency"))});
        }
        return param;
    }
}
