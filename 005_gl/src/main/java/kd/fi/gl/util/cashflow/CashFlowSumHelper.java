/*
 * Builds SQL against the summary and entry tables through one shared filter builder,
 * appendSumFilter, so every query restricts rows the same way from a FilterContext. Some of the
 * results are joined in memory with the account view. Entry amounts are grouped per voucher into
 * small in-memory data sets, and those data sets can be turned into maps. Most methods hand back
 * open DataSets, and the caller must read and close them.
 */
package kd.fi.gl.util.cashflow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.enums.CashStatusType;

/**
 * Reads the cash-flow designation summary (t_gl_cashflowsum, one row per book, period, account,
 * item, assist group, type and direction, with its voucher entries in t_gl_cashflowsumentry).
 */
public class CashFlowSumHelper {

    /**
     * All SQL in this class runs on this route.
     */
    private static final DBRoute GL = DBRoute.of("gl");

    /**
     * The summary rows the filter picks: id, account (with its number, name and longnumber),
     * cfitem, assgrp, type, dc and amount.
     */
    public static DataSet getDesignDataSet(FilterContext context) {
        SqlBuilder sql = new SqlBuilder();
        // The text ends in "where ", so the first condition that appendSumFilter appends must not
        // start with "and".
        sql.append("select s.fid id, s.faccountid account, s.fcfitemid cfitem, s.fmaincfassgrpid assgrp, s.ftype type, "
                + "s.fdc dc, s.famount amount from t_gl_cashflowsum s where ", new Object[0]);
        appendSumFilter(sql, context);
        DataSet sums = DB.queryDataSet(CashFlowSumHelper.class.getName() + ".getDesignDataSet", GL, sql);
        // Accounts come through the ORM, restricted by the same account numbers as the summary
        // filter.
        DataSet accounts = QueryServiceHelper.queryDataSet(CashFlowSumHelper.class.getName() + ".accounts",
                "bd_accountview", "id, number, name, longnumber", new QFilter[]{accountFilter(context)}, null);
        // This is an inner join, so a summary row whose account has no matching account view row
        // is dropped. A row that matches several account rows appears once for each match.
        return sums.join(accounts, JoinType.INNER).on("account", "id")
                .select(new String[]{"id", "account", "cfitem", "assgrp", "type", "dc", "amount"},
                        new String[]{"number", "name", "longnumber"})
                .finish();
    }

    /**
     * The voucher entries behind the summary rows the filter picks: voucherid, vchentryid and the
     * entry's amount (eamount).
     */
    public static DataSet getDesignInfos(FilterContext context) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select e.fvoucherid voucherid, e.fvchentryid vchentryid, e.feamount eamount "
                + "from t_gl_cashflowsumentry e inner join t_gl_cashflowsum s on e.fid = s.fid where ", new Object[0]);
        // The alias s in the shared filter refers to the joined summary header, so entries are
        // selected by their header's conditions.
        appendSumFilter(sql, context);
        return DB.queryDataSet(CashFlowSumHelper.class.getName() + ".getDesignInfos", GL, sql);
    }

    /**
     * Voucher ids of the selected entries, with each id kept only once. For example, three entries
     * from two vouchers give two ids.
     */
    public static Set<Long> getVocherIds(FilterContext context) {
        Set<Long> voucherIds = new HashSet<>(16);
        // The try block closes the data set even if reading it fails.
        try (DataSet infos = getDesignInfos(context)) {
            for (Row row : infos) {
                voucherIds.add(row.getLong("voucherid"));
            }
        }
        return voucherIds;
    }

    /**
     * For each voucher, its entries' amounts still without a main item (vchentryid, eamount).
     */
    public static Map<Long, DataSet> batchQueryDesignInfos(Set<Long> voucherIds, Set<Long> orgIds, Set<Long> periodIds) {
        // voucherIds must not be null. An empty set runs no query and gives an empty map.
        Map<Long, List<Object[]>> rows = new HashMap<>(voucherIds.size());
        if (!voucherIds.isEmpty()) {
            SqlBuilder sql = new SqlBuilder();
            // Only summary rows with no cash-flow item (id 0) and of the main-item type are read.
            sql.append("select e.fvoucherid, e.fvchentryid, e.feamount from t_gl_cashflowsumentry e "
                    + "inner join t_gl_cashflowsum s on e.fid = s.fid where s.fcfitemid = 0 and s.ftype = ? ",
                    CashStatusType.MAINITEM.getValue());
            sql.appendIn(" and e.fvoucherid ", new ArrayList<>(voucherIds));
            // A null or empty orgIds or periodIds adds no condition, so those dimensions are not
            // restricted.
            appendIn(sql, " and s.forgid ", orgIds);
            appendIn(sql, " and s.fperiodid ", periodIds);
            try (DataSet ds = DB.queryDataSet(CashFlowSumHelper.class.getName() + ".batchQueryDesignInfos", GL, sql)) {
                for (Row row : ds) {
                    // Rows are grouped by voucher in the order they are read. A voucher with no
                    // matching rows gets no key at all, not an empty data set.
                    rows.computeIfAbsent(row.getLong("fvoucherid"), k -> new ArrayList<>(8))
                            .add(new Object[]{row.getLong("fvchentryid"), row.getBigDecimal("feamount")});
                }
            }
        }
        Map<Long, DataSet> result = new HashMap<>(rows.size());
        // Each voucher gets its own in-memory data set, which the caller must close.
        rows.forEach((voucherId, entryRows) -> result.put(voucherId, createVchDataSet(entryRows)));
        return result;
    }

    /**
     * A data set of (vchentryid, eamount) rows.
     */
    public static DataSet createVchDataSet(List<Object[]> entryAmounts) {
        // Each Object[] has to be a Long entry id followed by a BigDecimal amount, matching this
        // field order.
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("vchentryid", DataType.LongType),
                new Field("eamount", DataType.BigDecimalType)});
        DataSetBuilder builder = Algo.create(CashFlowSumHelper.class.getName()).createDataSetBuilder(rowMeta);
        for (Object[] row : entryAmounts) {
            builder.append(row);
        }
        return builder.build();
    }

    /**
     * vchentryid to eamount; an empty map for no data set.
     */
    public static Map<Long, BigDecimal> tranVchDataSetToMap(DataSet entryAmounts) {
        // An empty map is also returned when the data set has no rows.
        Map<Long, BigDecimal> result = new HashMap<>(16);
        if (entryAmounts == null) {
            return result;
        }
        // Reading a copy leaves the caller's data set available for reading again.
        for (Row row : entryAmounts.copy()) {
            // Repeated entry ids have their amounts summed, so 100 and 50 for the same entry give
            // 150.
            result.merge(row.getLong("vchentryid"), row.getBigDecimal("eamount"), BigDecimal::add);
        }
        return result;
    }

    /**
     * Nothing is appended for a null or empty collection, which avoids an empty IN list.
     */
    private static void appendIn(SqlBuilder sql, String field, Collection<Long> values) {
        if (values != null && !values.isEmpty()) {
            sql.appendIn(field, new ArrayList<>(values));
        }
    }

    private static QFilter accountFilter(FilterContext context) {
        // Account id 0 is always left out. With no account numbers set, this is the only
        // condition.
        QFilter filter = new QFilter("id", "!=", 0L);
        if (context.getActNumbers() != null && !context.getActNumbers().isEmpty()) {
            filter.and(new QFilter("number", "in", context.getActNumbers()));
        }
        return filter;
    }

    private static void appendSumFilter(SqlBuilder sql, FilterContext context) {
        // The organization condition is always applied and is the one condition without a leading
        // "and".
        sql.append(" s.forgid = ? ", context.getOrgId());
        if (context.getBookTypeId() != null) {
            sql.append(" and s.fbooktypeid = ? ", context.getBookTypeId());
        }
        // A non-empty period id set takes priority, and the single period id is used only when
        // there is no such set.
        if (context.getPeriodIds() != null && !context.getPeriodIds().isEmpty()) {
            appendIn(sql, " and s.fperiodid ", context.getPeriodIds());
        } else if (context.getPeriodId() != null) {
            sql.append(" and s.fperiodid = ? ", context.getPeriodId());
        }
        if (context.getTypes() != null && context.getTypes().length > 0) {
            sql.appendIn(" and s.ftype ", new ArrayList<>(Arrays.asList(context.getTypes())));
        }
        // Explicit item ids take priority. Without them, isnotdeal set to TRUE limits the rows to
        // those with no item (0).
        if (context.getCfItemIds() != null && !context.getCfItemIds().isEmpty()) {
            appendIn(sql, " and s.fcfitemid ", context.getCfItemIds());
        } else if (Boolean.TRUE.equals(context.getIsnotdeal())) {
            sql.append(" and s.fcfitemid = ? ", 0L);
        }
        // An empty dc string is treated the same as no direction.
        if (context.getDc() != null && !context.getDc().isEmpty()) {
            sql.append(" and s.fdc = ? ", context.getDc());
        }
        // Account numbers are turned into account view ids first, because the summary table stores
        // only account ids.
        if (context.getActNumbers() != null && !context.getActNumbers().isEmpty()) {
            List<Long> accountIds = new ArrayList<>();
            QueryServiceHelper.query("bd_accountview", "id", new QFilter[]{accountFilter(context)})
                    .forEach(dyn -> accountIds.add(dyn.getLong("id")));
            if (accountIds.isEmpty()) {
                // When no account matches, -1 keeps the IN list non-empty, so the account
                // condition still applies instead of being dropped.
                accountIds.add(-1L);
            }
            sql.appendIn(" and s.faccountid ", new ArrayList<>(accountIds));
        }
    }
}
