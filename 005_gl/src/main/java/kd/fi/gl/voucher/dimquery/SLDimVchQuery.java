package kd.fi.gl.voucher.dimquery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.schema.basedata.AccountSchema;
import kd.fi.bd.service.balance.BalanceEntityAdapter;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.model.schema.VoucherSchema;
import kd.fi.gl.vo.SimpleFilter;
import kd.fi.gl.voucher.dimquery.vdf.VchDimFilterService;

/**
 * Voucher query of the sub-ledger planned on the balance dimensions: when every voucher filter
 * has a balance counterpart, the balance table first gives the entry count of each combination of
 * the query dimensions (org, account, currency, unit, period), and the subclass reads the vouchers
 * combination by combination or in one go; otherwise the subclass reads the vouchers with the
 * original filters.
 *
 * @param <T> the query result
 */
public abstract class SLDimVchQuery<T> {

    protected static final VoucherSchema VOUCHER = VoucherSchema.instance;

    protected static final AccountSchema ACCOUNT = new AccountSchema();

    /** Voucher filter fields and the balance fields they become. */
    private static final Map<String, String> VCH_TO_BAL_FIELD = new HashMap<>(16);

    /** Voucher filter fields that every balance row satisfies already. */
    private static final List<String> BAL_IMPLIED_FIELDS = Arrays.asList("billstatus");

    static {
        // Balance field names for voucher fields. Dimensions not listed here fall back to the path
        // rule in toBalField.
        VCH_TO_BAL_FIELD.put("org", "org");
        VCH_TO_BAL_FIELD.put("booktype", "booktype");
        VCH_TO_BAL_FIELD.put("period", "period");
        VCH_TO_BAL_FIELD.put("entries.currency", "currency");
        VCH_TO_BAL_FIELD.put("entries.measureunit", "measureunit");
        VCH_TO_BAL_FIELD.put("entries.assgrp", "assgrp");
        // The voucher account's master id is the balance table's account.
        VCH_TO_BAL_FIELD.put("entries.account.masterid", "account");
    }

    private final VchDimFilterService.VDFContext vdfContext;

    protected SLDimVchQuery(VchDimFilterService.VDFContext vdfContext) {
        this.vdfContext = vdfContext;
    }

    public VchDimFilterService.VDFContext getVdfContext() {
        return vdfContext;
    }

    public T query(QFilter[] filters, String selectFields, String orderBy, int top) {
        // A single filter without a balance counterpart sends the whole query down the custom
        // path.
        Optional<List<QFilter>> balFilters = toBalanceFilters(filters);
        if (!balFilters.isPresent()) {
            return doCustomFilterQuery(filters, selectFields, orderBy, top);
        }
        DataSet balDimCountDs = queryBalDimCount(balFilters.get());
        // A mutable copy, so a subclass may add filters without touching the caller's array.
        List<QFilter> vchExtFilters = new ArrayList<>(Arrays.asList(filters));
        // A null order-by reaches the subclass as "", never as null.
        return doVchQueryWithBalDimSummary(balDimCountDs, vchExtFilters, filters, selectFields,
            orderBy == null ? "" : orderBy, top);
    }

    /**
     * Reads the vouchers when the balance gave the entry counts of the dimension combinations
     * (columns: the balance query dimensions and count).
     */
    protected abstract T doVchQueryWithBalDimSummary(DataSet balDimCountDs, List<QFilter> vchExtFilters,
            QFilter[] oriFilters, String selectFields, String allOrderBy, int top);

    /**
     * Reads the vouchers when some filter has no balance counterpart.
     */
    protected abstract T doCustomFilterQuery(QFilter[] oriFilters, String selectFields, String orderBy, int top);

    /**
     * The balance fields of the query dimensions, e.g. org, account, currency, measureunit, period.
     */
    protected List<String> getBalQueryDims() {
        List<String> dims = new ArrayList<>(8);
        // The dimension order follows the context's voucher dimensions, and the balance select and
        // group-by use the same order.
        for (String vchDim : vdfContext.getVchQueryDims()) {
            dims.add(toBalField(vchDim));
        }
        return dims;
    }

    /**
     * The vouchers of the filters, narrowed to the given values of the balance dimensions.
     */
    protected DataSet doExtVoucherQuery(String selectFields, QFilter[] extVchFilters, String orderBy, int top,
            Map<String, Set<Long>> balDimValues) {
        // Turns balance field names back into voucher fields. If two voucher dimensions map to the
        // same balance field, the later one wins.
        Map<String, String> balToVch = new HashMap<>(8);
        for (String vchDim : vdfContext.getVchQueryDims()) {
            balToVch.put(toBalField(vchDim), vchDim);
        }
        List<QFilter> filters = new ArrayList<>(Arrays.asList(extVchFilters));
        // A null map adds no narrowing, and an empty set adds an "in" filter with no values.
        if (balDimValues != null) {
            balDimValues.forEach((balKey, values) -> {
                // A balance key with no voucher dimension is used as the voucher field name
                // unchanged.
                String vchField = balToVch.getOrDefault(balKey, balKey);
                filters.add(new QFilter(vchField, "in", values));
            });
        }
        return VoucherQueryUtils.queryDataSet(selectFields, filters.toArray(new QFilter[0]), orderBy, top);
    }

    private static String toBalField(String vchDim) {
        String mapped = VCH_TO_BAL_FIELD.get(vchDim);
        if (mapped != null) {
            return mapped;
        }
        // Fallback rule: take the last path segment, or the one before a trailing masterid or id.
        // For example, "entries.assgrp.id" gives "assgrp", and "period" gives "period". A lone
        // "masterid" stays "masterid".
        String[] parts = vchDim.split("\\.");
        String last = parts[parts.length - 1];
        return ("masterid".equals(last) || "id".equals(last)) && parts.length > 1 ? parts[parts.length - 2] : last;
    }

    /**
     * The balance filters matching the voucher filters, or empty when one of them has no
     * counterpart (a filter with nested filters counts as one without).
     */
    private Optional<List<QFilter>> toBalanceFilters(QFilter[] filters) {
        List<QFilter> balFilters = new ArrayList<>(filters.length);
        for (QFilter filter : filters) {
            // Null entries in the filter array are ignored.
            if (filter == null) {
                continue;
            }
            // A filter with nested filters cannot be split per field, so the custom path is taken.
            if (!filter.getNests(false).isEmpty()) {
                return Optional.empty();
            }
            String property = filter.getProperty();
            // billstatus is dropped, not carried over as a balance filter.
            if (BAL_IMPLIED_FIELDS.contains(property)) {
                continue;
            }
            // A service matches its own voucher field, or that field without ".masterid". For
            // example, "entries.account" matches "entries.account.masterid". Services are checked
            // before the field map.
            Optional<VchDimFilterService> service = VchDimFilterService.getServices().stream()
                .filter(s -> property.equals(s.getVchDim()) || (s.getVchDim().endsWith(".masterid")
                    && property.equals(s.getVchDim().substring(0, s.getVchDim().length() - ".masterid".length()))))
                .findFirst();
            if (service.isPresent()) {
                Optional<QFilter> balFilter = service.get().getBalDimFilter(vdfContext,
                    new SimpleFilter(filter.getCP(), filter.getValue()));
                // The service found no balance condition, so the custom path is taken.
                if (!balFilter.isPresent()) {
                    return Optional.empty();
                }
                balFilters.add(balFilter.get());
                continue;
            }
            String balField = VCH_TO_BAL_FIELD.get(property);
            if (balField == null) {
                return Optional.empty();
            }
            // The balance filter keeps the voucher filter's compare operator and value and changes
            // only the field.
            balFilters.add(new QFilter(balField, filter.getCP(), filter.getValue()));
        }
        // No filters at all gives an empty list, and the balance is then queried without
        // conditions.
        return Optional.of(balFilters);
    }

    /**
     * Entry counts of the balance by the query dimensions; combinations without entries are left
     * out.
     */
    private DataSet queryBalDimCount(List<QFilter> balFilters) {
        List<String> dims = getBalQueryDims();
        Map<String, String> fields = new LinkedHashMap<>();
        dims.forEach(dim -> fields.put(dim, dim));
        fields.put("count", "count");
        // Selects the dimension fields, then count. The LinkedHashMap keeps that order and drops a
        // repeated name.
        String selectFields = String.join(",", fields.keySet());
        QFilter[] filters = balFilters.toArray(new QFilter[0]);
        String balanceEntity = BalanceEntityAdapter.getBalanceEntity(selectFields, filters);
        // The query name is the runtime class name plus "#balDimCount".
        DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName() + "#balDimCount", balanceEntity,
            selectFields, filters, null);
        // Adds up the counts per combination and keeps only positive sums, so combinations without
        // entries never reach the subclass.
        return ds.groupBy(dims.toArray(new String[0])).sum("count").finish().filter("count > 0");
    }
}
