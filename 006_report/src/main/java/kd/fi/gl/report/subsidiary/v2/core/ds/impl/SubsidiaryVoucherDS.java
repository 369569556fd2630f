/*
 * Loads voucher entry lines for the subsidiary report and turns each one into a LEAF row. getData
 * fetches the current query context. doQuery combines getBaseFilters with the assist filters and
 * runs an ORM query through a time-limited wrapper, using the select list from getSelectFields.
 * createRow maps each record onto a SubsidiaryRow. getSelectFields and createRow use the same
 * currency, quantity and descassgrp flags, so they must stay in step; SubsidiaryPeriodTotalDS also
 * reuses getBaseFilters.
 */
package kd.fi.gl.report.subsidiary.v2.core.ds.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.subsidiary.v2.core.SubsidiaryQueryContext;
import kd.fi.gl.report.subsidiary.v2.core.SubsidiaryRowFactory;
import kd.fi.gl.report.subsidiary.v2.core.ds.IDataSource;
import kd.fi.gl.report.subsidiary.v2.core.model.AssistValueGroup;
import kd.fi.gl.report.subsidiary.v2.core.model.RowType;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryRow;
import kd.fi.gl.util.BusinessLimitService;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.MulCurReportUtil;

import org.apache.commons.lang3.tuple.Triple;

public class SubsidiaryVoucherDS implements IDataSource<SubsidiaryRow> {
    @Override
    public Iterable<SubsidiaryRow> getData() {
        SubsidiaryQueryContext context = SubsidiaryQueryContext.getCurrent();

        DataSet ds = doQuery(context);

        return createRow(ds, context.getQueryParam());
    }

    /**
     * Resolves column positions once from the row metadata and then reads every record by index;
     * an empty DataSet yields an empty list.
     */
    static List<SubsidiaryRow> createRow(DataSet ds, QueryParamRpt queryParam) {
        final RowMeta rowMeta = ds.getRowMeta();
        final SubsidiaryQueryContext context = SubsidiaryQueryContext.getCurrent();

        // Some columns, such as currency, measureunit, quantity, descassgrp and descflexes, are
        // selected only under their flags, and below they are read only under the same flags.
        int voucherId = rowMeta.getFieldIndex("voucherid", false);
        int entryId = rowMeta.getFieldIndex("fentryid", false);
        int bookedDate = rowMeta.getFieldIndex("bookeddate", false);
        int period = rowMeta.getFieldIndex("period", false);
        int currency = rowMeta.getFieldIndex("currency", false);
        int measureunit = rowMeta.getFieldIndex("measureunit", false);
        int entrydc = rowMeta.getFieldIndex("entrydc", false);
        int voucherType = rowMeta.getFieldIndex("vouchertype", false);
        int voucherNo = rowMeta.getFieldIndex("billno", false);

        int debitfor = rowMeta.getFieldIndex("debitfor", false);
        int creditfor = rowMeta.getFieldIndex("creditfor", false);

        int debitlocal = rowMeta.getFieldIndex("debitlocal", false);
        int creditlocal = rowMeta.getFieldIndex("creditlocal", false);

        int quantity = rowMeta.getFieldIndex("quantity", false);
        int acctMid = rowMeta.getFieldIndex("account", false);
        // forcurrency is always selected and holds the entry currency even when the currency
        // columns are off.
        int forCurrency = rowMeta.getFieldIndex("forcurrency");

        int descassgrp = rowMeta.getFieldIndex("descassgrp", false);
        int descflexes = rowMeta.getFieldIndex("descflexes", false);
        boolean bindDescassgrp = queryParam.isBindDescassgrp();

        List<SubsidiaryRow> result = new LinkedList<>();

        final List<String> commonAssists = queryParam.getCommonAssists().stream().map(CommonAssist::getKey).collect(Collectors.toList());

        boolean queryCurrency = queryParam.isQueryCurrency();
        boolean showQty = queryParam.isShowQty();

        // These checks are made once, so rows skip building common-assist arrays and sort maps
        // when none are configured.
        boolean noComAssist = commonAssists.size() == 0;
        boolean hasNoSortExtField = context.getSortExtFieldAlias().size() == 0;

        for (Row row : ds) {
            // The account column holds entries.account.masterid, and that master id is the key for
            // both account caches below.
            Long acctMasterID = row.getLong(acctMid);

            // 科目
            String acctNumber = context.getAccountNumberFromCache(acctMasterID);
            Long acctId = context.getAccountIdFromCache(acctMasterID);
            AssistValueGroup assistValueGroup = AssistValueGroup.create(context.getAssistEntries(), row, context.isExportAll());

            // 币别
            Long currencyId = queryCurrency ? row.getLong(currency) : 0L;
            // 数量
            Long unitId = showQty ? row.getLong(measureunit) : 0L;
            Long periodId = row.getLong(period);

            SubsidiaryRow subsidiaryRow = SubsidiaryRowFactory.createNewRow(RowType.LEAF, assistValueGroup, acctNumber, currencyId, unitId, periodId, acctMasterID, acctId);

            // Common-assist values are read in the order of getCommonAssists, by the same keys
            // getSelectFields uses as aliases.
            final long[] comAssistIds = noComAssist ? new long[0] : commonAssists.stream().mapToLong(row::getLong).toArray();
            // Each row gets a fresh map of the extra sort fields, copied by alias from the record.
            Map<String, Object> extSortFields = hasNoSortExtField ? new HashMap<>()
                    : context.getSortExtFieldAlias().stream().collect(HashMap::new, (m, field) -> m.put(field, row.get(field)), HashMap::putAll);
            subsidiaryRow.setForCurrency(row.getLong(forCurrency));
            subsidiaryRow.setVoucherId(row.getLong(voucherId));
            subsidiaryRow.setVoucherEntryId(row.getLong(entryId));
            subsidiaryRow.setExtSortVoucherFields(extSortFields);
            subsidiaryRow.setComAssistValues(comAssistIds);
            subsidiaryRow.setPeriodId(periodId);
            subsidiaryRow.setBookedDate(row.getDate(bookedDate));
            subsidiaryRow.setVtNum(context.getVchTypeFromCache(row.getLong(voucherType)));
            subsidiaryRow.setVoucherNo(row.getString(voucherNo));
            // entrydc becomes the row's end direction and also decides below which side the
            // quantity goes to.
            subsidiaryRow.setEndDC(row.getInteger(entrydc));
            if (queryCurrency) {
                subsidiaryRow.setDebitFor(row.getBigDecimal(debitfor));
                subsidiaryRow.setCreditFor(row.getBigDecimal(creditfor));

            }
            subsidiaryRow.setDebitLocal(row.getBigDecimal(debitlocal));
            subsidiaryRow.setCreditLocal(row.getBigDecimal(creditlocal));
            if (showQty) {
                // The quantity has no sign of its own: entrydc "1" puts it on the debit side, and
                // any other value puts it on the credit side.
                if ("1".equals(row.getString(entrydc))) {
                    subsidiaryRow.setDebitQty(row.getBigDecimal(quantity));
                } else {
                    subsidiaryRow.setCreditQty(row.getBigDecimal(quantity));
                }
            }
            // The descassgrp and descflexes columns are selected only under this same flag.
            if (bindDescassgrp) {
                subsidiaryRow.setDescAssgrp(row.getLong(descassgrp));
                subsidiaryRow.setDescFlexes(row.getLong(descflexes));
            }
            result.add(subsidiaryRow);
        }
        return result;
    }

    /**
     * Unless the query exports all, the helper's assist select fields are cleared, so only its
     * filters and entity type take effect.
     */
    private DataSet doQuery(SubsidiaryQueryContext context) {
        List<QFilter> baseFilters = getBaseFilters(context);
        final Triple<MainEntityType, List<QFilter>, List<String>> triple = FlexUtils.buildDynamicORMAssistOnVoucherWithZero(context.getAssistEntries(), true);
        baseFilters.addAll(triple.getMiddle());
        if (!context.isExportAll()) {
            triple.getRight().clear();
        }

        // The ORM query runs as a lambda inside BusinessLimitService's time-out wrapper, against
        // the extended entity type from the assist helper.
        return BusinessLimitService.voucherQueryWithTimeOut(
                () -> VoucherQueryUtils.ormQueryDataSet(triple.getLeft(), getSelectFields(context, triple.getRight()), baseFilters.toArray(new QFilter[0]), null, -1));
    }

    /**
     * Joins four parts with commas: core voucher fields, extra sort fields, common assists and
     * assist fields. Empty parts are dropped so no stray separators appear; for example, with no
     * sort fields, no common assists and no assist fields, the result is only the core voucher
     * part.
     */
    String getSelectFields(SubsidiaryQueryContext context, List<String> right) {
        // 凭证查询字段（辅助核算字段单独处理）
        String voucherSel =
                "id voucherid,entries.id fentryid,bookeddate,period,vouchertype, billno, entries.entrydc entrydc, entries.account.masterid account,entries.debitlocal debitlocal,entries.creditlocal creditlocal, entries.currency forcurrency";

        QueryParamRpt queryParam = context.getQueryParam();
        if (queryParam.isQueryCurrency()) {
            // entries.currency is selected a second time under the alias currency, next to
            // forcurrency.
            voucherSel += ",entries.currency currency,entries.debitori debitfor,entries.creditori creditfor";
        }
        if (queryParam.isShowQty()) {
            voucherSel += ", entries.measureunit measureunit, entries.quantity quantity";
        }
        if (queryParam.isBindDescassgrp()) {
            voucherSel += ", entries.descassgrp descassgrp, entries.descflexes descflexes";
        }
        // The multi-currency alias mapping applies to the voucher part only, before the other
        // parts are appended.
        voucherSel = MulCurReportUtil.mulCurVoucherAmountToLocalAlias(voucherSel, queryParam.getMulCur());

        String sortExtVoucherFields = String.join(",", context.getSortExtVoucherFields());

        String comAssistFields =
                queryParam.getCommonAssists().stream().map(commonAssist -> "entries." + commonAssist.key + " " + commonAssist.key).collect(Collectors.joining(", "));
        String assistBdFields = String.join(",", right);

        return Arrays.stream(new String[] {voucherSel, sortExtVoucherFields, comAssistFields, assistBdFields}).filter(s -> s.length() > 0).collect(Collectors.joining(", "));
    }

    /**
     * Limits vouchers to the context org, the book type, the history account ids, bill status B or
     * C and the period range, then adds optional filters.
     */
    List<QFilter> getBaseFilters(SubsidiaryQueryContext context) {
        QueryParamRpt qpRpt = context.getQueryParam();
        List<QFilter> filters = new ArrayList<>();

        filters.add(new QFilter("org", "=", context.getOrgId()));
        // Unlike the balance source, the book type is used here as given, with no fallback for 0.
        filters.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        // The account ids come from the context's history list, while the balance source uses the
        // ids at the end period.
        filters.add(new QFilter("entries.account", "in", context.getHistoryAccountIds()));
        filters.add(new QFilter("billstatus", "in", new String[] {"B", "C"}));
        filters.add(new QFilter("period", ">=", qpRpt.getStartPeriod()));
        filters.add(new QFilter("period", "<=", qpRpt.getEndPeriod()));

        // The single-currency filter is added only when neither isSynCurrency nor isAllCurrency is
        // set.
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            filters.add(new QFilter("entries.currency", "=", qpRpt.getCurrency()));
        }

        FilterInfo filter = qpRpt.getFilterInfo();
        // Unit ids are taken from each selected unit's primary key and cast to Long.
        if (filter.getDynamicObjectCollection("measureunits") != null) {
            Object[] ids =
                    filter.getDynamicObjectCollection("measureunits").stream().map(DataEntityBase::getPkValue).map(Long.class::cast).toArray();
            filters.add(new QFilter("entries.measureunit", "in", ids));
        }
        // 损益减除
        if (qpRpt.isSubstractPL()) {
            // When the flag is set, vouchers whose sourcetype is "1" are excluded.
            filters.add(new QFilter("sourcetype", "!=", "1"));
        }

        // Common assist filters get the "entries." prefix because they apply to entry fields.
        filters.addAll(qpRpt.getComAssistFiltersForBill(key -> "entries." + key));

        // A common filter set on the report for gl_voucher is added only when one is present.
        QFilter commonFilter = filter.getCommFilter("gl_voucher");
        if (commonFilter != null) {
            filters.add(commonFilter);
        }

        return filters;
    }
}
