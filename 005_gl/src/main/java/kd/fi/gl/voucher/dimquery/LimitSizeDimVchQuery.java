/*
 * Both query paths answer a pair: a voucher DataSet capped at top rows and the count of matching
 * voucher entries. The balance-summary path adds up the per-dimension counts and collects the
 * dimension values to narrow the voucher query. The custom-filter path reads every matching row
 * and counts them itself.
 */
package kd.fi.gl.voucher.dimquery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.voucher.dimquery.vdf.AccountVDF;
import kd.fi.gl.voucher.dimquery.vdf.VchDimFilterService;

/**
 * Sub-ledger voucher query with a row limit: gives the vouchers (at most top rows) and the number
 * of voucher entries the filters select, so the caller can tell whether the limit cut them.
 */
public class LimitSizeDimVchQuery extends SLDimVchQuery<Tuple<DataSet, Integer>> {

    public LimitSizeDimVchQuery(FilterInfo filterInfo) {
        // The dimension context uses the account table of the filter, along with voucher
        // organization, account master id and period as dimensions.
        super(VchDimFilterService.VDFContext.createByVch(filterInfo.getLong("accounttable"),
            java.util.Arrays.asList(VOUCHER.org.toFullName(), AccountVDF.VCH_ACCT_MID_DIM,
                VOUCHER.period.toFullName())));
    }

    @Override
    protected Tuple<DataSet, Integer> doVchQueryWithBalDimSummary(DataSet balDimCountDs, List<QFilter> vchExtFilters,
            QFilter[] oriFilters, String selectFields, String allOrderBy, int top) {
        int total = 0;
        Map<String, Set<Long>> dimValues = new HashMap<>(8);
        List<String> dims = getBalQueryDims();
        // The total adds up every summary row's count. For example, rows with counts 3 and 5 give
        // 8.
        for (Row row : balDimCountDs) {
            total += row.getInteger("count");
            for (String dim : dims) {
                Object value = row.get(dim);
                // Null dimension values are skipped. Each value must be a Number, and the set
                // keeps each value only once.
                if (value != null) {
                    dimValues.computeIfAbsent(dim, k -> new HashSet<>()).add(((Number) value).longValue());
                }
            }
        }
        // When the total is zero, the original filters run with top 0 and the count returned is 0.
        if (total == 0) {
            return new Tuple<>(VoucherQueryUtils.queryDataSet(selectFields, oriFilters, emptyToNull(allOrderBy), 0), 0);
        }
        // The total comes from the summary, not from the rows returned, so with a total of 8 and
        // top 5 the caller can see that the result was cut.
        DataSet vchDs = doExtVoucherQuery(selectFields, vchExtFilters.toArray(new QFilter[0]), emptyToNull(allOrderBy),
            top, dimValues);
        return new Tuple<>(vchDs, total);
    }

    @Override
    protected Tuple<DataSet, Integer> doCustomFilterQuery(QFilter[] oriFilters, String selectFields, String orderBy,
            int top) {
        // A top of -1 reads every matching row so they can all be counted.
        DataSet all = VoucherQueryUtils.queryDataSet(selectFields, oriFilters, orderBy, -1);
        int count = 0;
        // The rows are counted on a copy, which leaves the data set readable for the result.
        for (Row ignored : all.copy()) {
            count++;
        }
        // With 12 rows and top 10, this returns 10 rows and a count of 12. A top of 0 or less
        // returns all rows.
        return new Tuple<>(top > 0 ? all.top(top) : all, count);
    }

    /**
     * A null, empty or blank order string becomes null. For example, "  " gives null.
     */
    private static String emptyToNull(String orderBy) {
        return orderBy == null || orderBy.trim().isEmpty() ? null : orderBy;
    }
}
