// Stand-in for the platform type kd.fi.bd.service.balance.BalanceQueryExecutor: not the real platform, only what the general ledger calls.
package kd.fi.bd.service.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Expr;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.account.IAccountTreeModel;
import kd.bos.orm.ORM;

/**
 * Balance queries over 'gl_balance' (or the entity that the query names): the rows of the orgs and
 * book type that hold a balance in the periods from the begin to the end period (period <= end,
 * endperiod > begin). A row of an earlier period is the begin period's: its end is the opening,
 * nothing moved in the period, and its year amounts count only in its own year. The rows are summed
 * per value of the other fields selected: the opening at the begin period, the amounts moved in the
 * range, the closing and year amounts at the end period; with "period" selected, one row a period.
 */
public class BalanceQueryExecutor {
    private static final BalanceQueryExecutor INSTANCE = new BalanceQueryExecutor();

    public static BalanceQueryExecutor getInstance() {
        return INSTANCE;
    }

    /** Like the other getBalance, limited to the accounts of the account tree. */
    public DataSet getBalance(String selectFields, Long[] orgIds, long bookTypeId, long accountTableId, long beginPeriodId,
            long endPeriodId, QueryParam param, IAccountTreeModel accountModel) {
        QueryParam p = param == null ? new QueryParam() : param;
        List<QFilter> custom = new ArrayList<>(p.getCustomFilter() == null ? new ArrayList<>() : p.getCustomFilter());
        if (accountModel != null) {
            custom.add(new QFilter("account", "in", accountModel.getDisplayAccountIds()));
        }
        List<QFilter> saved = p.getCustomFilter();
        p.setCustomFilter(custom);
        try {
            return getBalance(selectFields, orgIds, bookTypeId, accountTableId, beginPeriodId, endPeriodId, p);
        } finally {
            p.setCustomFilter(saved);
        }
    }

    public DataSet getBalance(String selectFields, Long[] orgIds, long bookTypeId, long accountTableId, long beginPeriodId,
            long endPeriodId, QueryParam param) {
        QueryParam p = param == null ? new QueryParam() : param;
        String entity = p.getBalEntityType() != null ? p.getBalEntityType().getName() : "gl_balance";
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", Arrays.asList(orgIds)));
        filters.add(new QFilter("booktype", "=", bookTypeId));
        filters.add(new QFilter("period", "<=", endPeriodId));
        filters.add(new QFilter("endperiod", ">", beginPeriodId));
        if (p.getAccountFilter() != null) {
            List<Object> ids = new ArrayList<>();
            ORM.storeLoad("bd_accountview", new QFilter[] {p.getAccountFilter()}).forEach(a -> ids.add(a.getPkValue()));
            filters.add(new QFilter("account", "in", ids));
        }
        if (p.getCurrencyIds() != null && p.getCurrencyIds().length > 0) {
            filters.add(new QFilter("currency", "in", Arrays.asList(p.getCurrencyIds())));
        }
        if (p.getMeasureUnitIds() != null && p.getMeasureUnitIds().length > 0) {
            filters.add(new QFilter("measureunit", "in", Arrays.asList(p.getMeasureUnitIds())));
        }
        if (p.getAssGrpIds() != null) {
            filters.add(new QFilter("assgrp", "in", p.getAssGrpIds()));
        }
        if (p.getCustomFilter() != null) {
            p.getCustomFilter().stream().filter(f -> f != null).forEach(filters::add);
        }
        if (selectFields == null || selectFields.trim().isEmpty()) {
            return ORM.select(entity, selectFields, filters.toArray(new QFilter[0]), null, -1);
        }
        List<String[]> specs = new ArrayList<>();
        Expr.splitTopLevel(selectFields).forEach(f -> specs.add(Expr.splitAlias(f)));
        int n = specs.size();
        StringBuilder hidden = new StringBuilder(selectFields).append(",period ").append(HIDDEN).append("period");
        SUFFIXES.forEach(x -> hidden.append(",end").append(x).append(' ').append(HIDDEN).append(x));
        DIMENSIONS.forEach(x -> hidden.append(',').append(x).append(' ').append(HIDDEN).append(x));
        MemoryDataSet ds = (MemoryDataSet) ORM.select(entity, hidden.toString(), filters.toArray(new QFilter[0]), null, -1);
        String[] kinds = new String[n];
        int periodCol = -1;
        for (int i = 0; i < n; i++) {
            String e = specs.get(i)[0].trim().toLowerCase(Locale.ROOT);
            kinds[i] = e.matches("(begin|debit|credit|end|yeardebit|yearcredit)(for|local|qty)|count") ? e : null;
            periodCol = "period".equals(e) || "period.id".equals(e) ? i : periodCol;
        }
        // each balance (its dimensions) over the range, then the balances summed per value of the other fields selected
        Map<List<Object>, List<Object[]>> balances = new LinkedHashMap<>();
        for (Object[] r : ds.remaining()) {
            long period = ((Number) r[n]).longValue();
            if (periodCol >= 0 && period < beginPeriodId) {
                r = r.clone();
                r[periodCol] = DataType.convertValue(ds.getRowMeta().getField(periodCol).getDataType(), beginPeriodId);
            }
            List<Object> key = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                key.add(kinds[i] == null ? r[i] : null);
            }
            key.addAll(Arrays.asList(r).subList(n + 1 + SUFFIXES.size(), r.length));
            balances.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Map.Entry<List<Object>, List<Object[]>> balance : balances.entrySet()) {
            List<Object[]> rows = new ArrayList<>();
            balance.getValue().sort((a, b) -> Long.compare(((Number) a[n]).longValue(), ((Number) b[n]).longValue()));
            for (Object[] r : balance.getValue()) { // rows of one period (their dimensions alike): one row
                Object[] prev = rows.isEmpty() ? null : rows.get(rows.size() - 1);
                if (prev == null || !prev[n].equals(r[n])) {
                    rows.add(r.clone());
                    continue;
                }
                for (int i = 0; i <= n + SUFFIXES.size(); i++) {
                    if ((i < n ? kinds[i] != null : i > n) && r[i] != null) {
                        prev[i] = prev[i] == null ? r[i] : new BigDecimal(prev[i].toString()).add(new BigDecimal(r[i].toString()));
                    }
                }
            }
            Object[] first = rows.get(0);
            Object[] last = rows.get(rows.size() - 1);
            long firstPeriod = ((Number) first[n]).longValue();
            long lastPeriod = ((Number) last[n]).longValue();
            long upTo = periodCol >= 0 ? Math.max(lastPeriod, beginPeriodId) : endPeriodId;
            Object[] row = groups.computeIfAbsent(balance.getKey().subList(0, n), k -> {
                Object[] r = Arrays.copyOf(first, n);
                for (int i = 0; i < n; i++) {
                    r[i] = kinds[i] == null ? r[i] : BigDecimal.ZERO;
                }
                return r;
            });
            for (int i = 0; i < n; i++) {
                String k = kinds[i];
                if (k == null) {
                    continue;
                }
                Object v;
                if (k.startsWith("begin")) { // the opening: an earlier period's closing
                    v = firstPeriod < beginPeriodId ? first[n + 1 + SUFFIXES.indexOf(k.substring(5))] : first[i];
                } else if (k.startsWith("end")) {
                    v = last[i];
                } else if (k.startsWith("year")) { // period ids carry their year above the last four digits
                    v = lastPeriod / 10000 == upTo / 10000 ? last[i] : null;
                } else { // moved in the range: the rows of its periods
                    BigDecimal sum = BigDecimal.ZERO;
                    for (Object[] r : rows) {
                        if (((Number) r[n]).longValue() >= beginPeriodId && r[i] != null) {
                            sum = sum.add(new BigDecimal(r[i].toString()));
                        }
                    }
                    v = sum;
                }
                row[i] = v == null ? row[i] : ((BigDecimal) row[i]).add(new BigDecimal(v.toString()));
            }
        }
        List<Object[]> out = new ArrayList<>(groups.values());
        for (Object[] row : out) {
            for (int i = 0; i < n; i++) {
                row[i] = kinds[i] == null ? row[i] : DataType.convertValue(ds.getRowMeta().getField(i).getDataType(), row[i]);
            }
        }
        return new MemoryDataSet(new RowMeta(Arrays.copyOf(ds.getRowMeta().getFields(), n)), out);
    }

    private static final String HIDDEN = "bal_q_";

    private static final List<String> SUFFIXES = Arrays.asList("for", "local", "qty");

    /** The fields that tell one balance from another, its rows of several periods aside. */
    private static final List<String> DIMENSIONS = Arrays.asList("org", "booktype", "accounttable", "account", "assgrp",
            "currency", "measureunit", "comassist1", "comassist2", "comassist3");
}
