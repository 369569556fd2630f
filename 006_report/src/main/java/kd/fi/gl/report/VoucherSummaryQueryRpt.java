package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.context.RequestContext;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

/**
 * 凭证汇总 数据插件 (form gl_vouchersummary, VoucherSummaryFormRpt): the entries of the vouchers of the org and book type
 * in the period range, but for temporarily saved ones and within the voucher filter grid's condition, summed by account
 * and currency (one row an account when the currency is the synthetic base currency), then a total row. The voucher
 * count, the attachment count and the voucher numbers (first~last) are left in the report cache, where the form's
 * progress bar waits for them. The vouchers summed are those the form's debit and credit links open.
 */
public class VoucherSummaryQueryRpt extends AbstractReportListDataPlugin {

    private static final String[] AMOUNTS = {"debit", "credit", "debitlocal", "creditlocal"};

    @Override
    public DataSet query(ReportQueryParam param, Object selectedObj) {
        FilterInfo filter = param.getFilter();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", filter.getLong("org")));
        filters.add(new QFilter("booktype", "=", filter.getLong("booktype")));
        filters.add(new QFilter("period", ">=", filter.getLong("startperiod")));
        filters.add(new QFilter("period", "<=", filter.getLong("endperiod")));
        // Status "A" is left out, the temporarily saved vouchers of the class comment.
        filters.add(new QFilter("billstatus", "!=", "A"));
        QFilter grid = filter.getCommFilter().get("gl_voucher");
        if (grid != null) {
            filters.add(grid);
        }
        // Cached before the currency condition is added, so the count, attachments and numbers
        // cover every currency even when one is chosen.
        cacheVoucherInfo(filters.toArray(new QFilter[0]));

        String currency = filter.getString("currency");
        // Only the synthetic base currency gives one row per account. All currencies and a single
        // currency id both split the rows by currency.
        boolean byCurrency = !"basecurrency".equals(currency);
        if (currency != null && !"allcurrency".equals(currency) && !"basecurrency".equals(currency)) {
            // Any other non-null value is parsed as a currency id; a value that is not numeric
            // throws NumberFormatException.
            filters.add(new QFilter("entries.currency", "=", Long.valueOf(currency)));
        }
        // account number (and currency) -> the row: account (the base-data column number), its name, currency, amounts
        Map<String, Object[]> sums = new TreeMap<>();
        // The total row has no account and no currency. Its label comes from ReportMulLang and its
        // amounts cover every entry.
        Object[] total = {null, ReportMulLang.getHeJi(), null, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        try (DataSet entries = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher",
                "entries.account account, entries.account.number number, entries.account.name name, entries.currency currencyid, "
                        + "entries.debitori debit, entries.creditori credit, entries.debitlocal debitlocal, entries.creditlocal creditlocal",
                filters.toArray(new QFilter[0]), null)) {
            for (Row entry : entries) {
                Long currencyId = byCurrency ? entry.getLong("currencyid") : null;
                // The key is number, tab, currency id, sorted as text: "1001\t12" comes before
                // "1001\t2". With the base currency it is "1001\t". The first entry of a key fixes
                // its account id and name.
                Object[] sum = sums.computeIfAbsent(entry.getString("number") + "\t" + (currencyId == null ? "" : currencyId),
                        k -> new Object[] {entry.getLong("account"), entry.getString("name"), currencyId, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO});
                for (int i = 0; i < AMOUNTS.length; i++) {
                    // A null amount adds zero.
                    BigDecimal amount = entry.getBigDecimal(AMOUNTS[i]) == null ? BigDecimal.ZERO : entry.getBigDecimal(AMOUNTS[i]);
                    sum[3 + i] = ((BigDecimal) sum[3 + i]).add(amount);
                    total[3 + i] = ((BigDecimal) total[3 + i]).add(amount);
                }
            }
        }
        RowMeta rowMeta = RowMetaFactory.createRowMeta(
                new String[] {"number", "name", "currencyid", "debit", "credit", "debitlocal", "creditlocal"},
                new DataType[] {DataType.LongType, DataType.StringType, DataType.LongType, DataType.BigDecimalType, DataType.BigDecimalType,
                    DataType.BigDecimalType, DataType.BigDecimalType});
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(rowMeta);
        sums.values().forEach(builder::append);
        // The total row always comes last, after the rows in key order.
        builder.append(total);
        return builder.build();
    }

    /** The count, attachments and numbers of the vouchers, for the current user's form to show. */
    private void cacheVoucherInfo(QFilter[] filters) {
        int count = 0;
        int attachments = 0;
        String first = "";
        String last = "";
        // Sorted by billno, so first and last are the lowest and highest numbers. With no vouchers
        // the count is 0 and the range shows just "~".
        try (DataSet vouchers = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher", "billno, attachment", filters,
                "billno")) {
            for (Row voucher : vouchers) {
                count++;
                // A null attachment count adds 0.
                attachments += voucher.getInteger("attachment") == null ? 0 : voucher.getInteger("attachment");
                first = count == 1 ? voucher.getString("billno") : first;
                last = voucher.getString("billno");
            }
        }
        DistributeCache cache = new DistributeCache(CacheModule.report);
        Long user = RequestContext.get().getCurrUserId();
        // Keyed by user id, so two queries by the same user overwrite each other's values.
        cache.put(String.format("%s_%s", "VoucherSummaryQueryRpt_count", user), String.valueOf(count));
        cache.put(String.format("%s_%s", "VoucherSummaryQueryRpt_showBillno", user), first + "~" + last);
        cache.put(String.format("%s_%s", "VoucherSummaryQueryRpt_attachNum", user), String.valueOf(attachments));
    }
}
