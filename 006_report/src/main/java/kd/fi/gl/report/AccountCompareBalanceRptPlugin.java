/*
 * Compares one period's general-ledger balances between a source account table and a target
 * account table, linked through primary-secondary account mappings. query first calls intiParam,
 * which fills the shared fields qParam, sourceToTargetAcc and sameTable, and queryBalance reads
 * those fields, so the order matters. Source balances get *for column names and target balances
 * get *to names. Each source row is given a target account through the mapping and summed per
 * target account and currency. It is then full-joined with the target balances, and a left join
 * with the sums yields current-period and ending differences.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.consts.MappingTypeEnum;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.util.GLUtil;

/**
 * @description 科目对照余额表
 */
public class AccountCompareBalanceRptPlugin extends AbstractReportListDataPlugin {
    /**
     * Built from the filter in intiParam; queryBalance takes the source organisations from it.
     */
    private MulOrgQPRpt qParam;

    /**
     * Maps a source account master id to the mapped target account master id. When the same source
     * id appears more than once, the last target read wins. When the map is empty, each source
     * account serves as its own target.
     */
    Map<Long, Long> sourceToTargetAcc = new HashMap<Long, Long>(40);

    /**
     * Set when no mapping was loaded but the source and target account tables are equal, so the
     * target query can reuse the selected account ids as they are.
     */
    boolean sameTable = false;

    /**
     * The account column carries the master id rather than the account id, so the mapping keys and
     * the join keys are all master ids.
     */
    private static final String SELECT_FIELDS = "account.masterid account, currency currencyfor, debitfor, creditfor, endfor, debitlocal, creditlocal";

    private static final String ACCOUNT_TO = "accountto";

    private static final String ACCOUNT_FOR = "accountfor";

    private static final String SUM = "sum";

    @Override
    public DataSet query(ReportQueryParam queryParam, Object args) throws Throwable {
        FilterInfo filterInfo = queryParam.getFilter();
        // Must run before both balance queries, because they read qParam, sameTable and
        // sourceToTargetAcc.
        intiParam(filterInfo);

        // Each query passes startperiod as both start and end period, so the report covers a
        // single period.
        DataSet oldBalanceSet = queryBalance(queryParam, true);
        DataSet newBalanceSet = queryBalance(queryParam, false);
        return buildAccountRefRst(oldBalanceSet, newBalanceSet);
    }

    private void intiParam(FilterInfo filterInfo) {
        qParam = new MulOrgQPRpt(filterInfo, "gl_balance_compare");

        // 加载科目对照
        QFilter amFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountmapping", filterInfo.getLong("org"));
        QFilter enableFilter = new QFilter("enable", "=", true);
        QFilter srcFilter = new QFilter("srcacttable", "=", filterInfo.getLong("accounttable"));
        QFilter goalFilter =
            new QFilter("goalacttable.fbasedataid_id", "=", filterInfo.getLong("toaccounttable"));
        QFilter mappingTypeFilter =
            new QFilter("mappingtype", "=", MappingTypeEnum.PRIMARY_SECONDARY.getValue());
        Map<Object, DynamicObject> accountMappingMap = BusinessDataServiceHelper.loadFromCache(
            "bd_accountmapping",
            "srcacttable,goalacttable,goalacttable.masterid,mappinginfoentry,mappinginfoentry.srcact,mappinginfoentry.goalact,mappinginfoentry.goalact.accounttable",
            new QFilter[] {amFilter, enableFilter, srcFilter, goalFilter, mappingTypeFilter});

        // With no mapping the report continues only when both account tables are the same;
        // otherwise a business exception stops it.
        if (null == accountMappingMap || accountMappingMap.size() == 0) {
            if (filterInfo.getLong("accounttable") != filterInfo.getLong("toaccounttable")) {
                throw new KDBizException(ResManager.loadKDString("未找到符合条件的科目对照关系。",
                    "AccountCompareBalanceRptPlugin_1", "fi-gl-report", new Object[0]));
            }
            sameTable = true;
        } else {
            for (Entry<Object, DynamicObject> entry : accountMappingMap.entrySet()) {
                for (DynamicObject source : entry.getValue()
                    .getDynamicObjectCollection("mappinginfoentry")) {
                    // Only entries whose goal account belongs to toaccounttable are kept, keyed by
                    // source master id.
                    if (source.getLong("goalact.accounttable.id") == filterInfo
                        .getLong("toaccounttable")) {
                        sourceToTargetAcc.put(source.getLong("srcact.masterid"),
                            source.getLong("goalact.masterid"));
                    }
                }
            }
        }
    }

    /**
     * 查询源科目表或目标科目表的余额
     */
    protected DataSet queryBalance(ReportQueryParam queryParam, boolean isQueryOldBal) {
        FilterInfo filterInfo = queryParam.getFilter();
        QueryParam param = new QueryParam();

        long booktype = 0;
        String currencyId = filterInfo.getString("currency");
        // "basecurrency" and "allcurrency" leave the currency filter unset. Any other value is
        // parsed with Long.valueOf, which throws NumberFormatException on non-numeric text.
        if (!"basecurrency".equals(currencyId) && !"allcurrency".equals(currencyId)) {
            param.setCurrencyIds(new Long[] {Long.valueOf(currencyId)});
        }
        // Only leaf-account balances are returned, so summing rows per target account later adds
        // each amount once.
        param.setOnlyLeafAcctBal(true);

        Long acctTblId = 0L;

        Long periodId = filterInfo.getLong("startperiod");

        List<Long> accounts = new ArrayList<Long>(16);
        // Used on the target side to turn selected source account ids into master ids, the key
        // type of sourceToTargetAcc.
        Map<Long, Long> accountIdMasterIdMap = new HashMap<>(16);
        DynamicObjectCollection accountcoll = filterInfo.getDynamicObjectCollection("account");
        if (accountcoll != null) {
            for (DynamicObject account : accountcoll) {
                accounts.add(account.getLong("id"));
                accountIdMasterIdMap.put(account.getLong("id"), account.getLong("masterid"));
            }
        }

        DataSet dSet = null;
        if (isQueryOldBal) {
            acctTblId = filterInfo.getLong("accounttable");
            booktype = filterInfo.getLong("booktype");

            // An empty account selection sets no account filter, so every account is queried.
            if (accounts.size() != 0) {
                param.setAccountFilter(new QFilter("id", "in", accounts));
            }
            dSet = BalanceQueryExecutor
                .getInstance().getBalance(SELECT_FIELDS,
                    qParam.getFilteredChildOrg().toArray(new Long[0]), booktype,
                    acctTblId.longValue(), periodId.longValue(), periodId.longValue(), param);

        } else {
            acctTblId = filterInfo.getLong("toaccounttable");
            booktype = filterInfo.getLong("tobooktype");
            // When the tables are the same, the selected ids are valid in the target table too.
            // Otherwise each selected id is translated to its master id and then to the mapped
            // target master id, and unmapped accounts are dropped. If accounts are selected but
            // the map is empty, no filter is set.
            if (accounts.size() != 0 && sameTable) {
                param.setAccountFilter(new QFilter("id", "in", accounts));
            } else if (accounts.size() != 0 && sourceToTargetAcc.size() != 0) {
                List<Long> accountTos = new ArrayList<Long>(accounts.size());
                for (Long account : accounts) {
                    Long accountTo = sourceToTargetAcc.get(accountIdMasterIdMap.get(account));
                    if (accountTo != null) {
                        accountTos.add(accountTo);
                    }
                }
                param.setAccountFilter(new QFilter("masterid", "in", accountTos));
            }

            // The target side reads only the single organisation toorg, not the filtered child
            // organisations.
            dSet = BalanceQueryExecutor
                .getInstance().getBalance(SELECT_FIELDS,
                    new Long[] {Long.valueOf(filterInfo.getLong("toorg"))}, booktype,
                    acctTblId.longValue(), periodId.longValue(), periodId.longValue(), param);
        }

        List<String> list = GLUtil.getDataSetCols(dSet);
        list.remove("debitfor");
        list.remove("creditfor");
        // endfor is split by sign: 200 gives debitendfor 200 and creditendfor 0, while -150 gives
        // 0 and 150. Period amounts are renamed debitcurfor and creditcurfor.
        if (isQueryOldBal) {
            list.remove("endfor");
            list.add(
                "case when endfor>0 then endfor else 0.0 end as debitendfor");
            list.add(
                "case when endfor>0 then 0.0 else -1*endfor end as creditendfor");
            list.add("debitfor debitcurfor");
            list.add("creditfor creditcurfor");
        } else {
            // Account, currency and amounts take *to names so they do not clash with the source
            // columns in the later joins.
            list.remove("account");
            list.add("account accountto");
            list.remove("currencyfor");
            list.add("currencyfor currencyto");
            list.remove("endfor");
            list.add(
                "case when endfor>0 then endfor else 0.0 end as debitendto");
            list.add(
                "case when endfor>0 then 0.0 else -1*endfor end as creditendto");
            list.add("debitfor debitcurto");
            list.add("creditfor creditcurto");
        }
        return dSet.select(list.toArray(new String[0]));
    }

    private DataSet buildAccountRefRst(DataSet oldBalanceSet, DataSet newBalanceSet) {
        DataSet accountCompareSet = getAccountCompareSet();

        // Keeps every source column except account, whose value reappears as accountto and
        // accountfor.
        List<String> balCols = GLUtil.getDataSetCols(oldBalanceSet);
        balCols.remove("account");

        // 拼接新科目id，本币余额，原币余额
        DataSet resultSet;
        if (accountCompareSet != null) {
            List<String> compareCols = new ArrayList<String>(8);
            compareCols.add(ACCOUNT_TO);
            compareCols.add(ACCOUNT_FOR);
            // With an inner join, source balances whose account has no mapping drop out of the
            // report.
            JoinDataSet oJoinDataSet =
                oldBalanceSet.join(accountCompareSet, JoinType.INNER).on("account", ACCOUNT_FOR);
            resultSet = oJoinDataSet.select(balCols.toArray(new String[0]), compareCols.toArray(new String[0])).finish();
        } else {
            // Without a mapping set, each source account is used as its own target.
            balCols.add("account accountto");
            balCols.add("account accountfor");
            resultSet = oldBalanceSet.select(balCols.toArray(new String[0]));
        }

        // 新科目id为分组值求原币和
        DataSet sumSet = sumOldBalByRef(resultSet);

        // 连接新科目余额
        resultSet = joinNewBalanceSet(newBalanceSet, resultSet);

        // Because sumSet holds sums per accountto and currency, several source accounts mapped to
        // one target are compared as a whole. For example, debit endings of 100 and 50 are checked
        // as 150 against that target's balance.
        return diffBalanceSet(resultSet, sumSet);
    }

    private DataSet getAccountCompareSet() {
        // Two long columns, accountfor and accountto, filled with one row per entry of
        // sourceToTargetAcc.
        RowMeta meta = new RowMeta(new String[] {ACCOUNT_FOR, ACCOUNT_TO}, new DataType[] {DataType.LongType, DataType.LongType});

        List<Object[]> datas = new ArrayList<Object[]>(1024);
        // A null result tells buildAccountRefRst to fall back to using each source account as its
        // own target.
        if (sourceToTargetAcc.size() == 0) {
            return null;
        }
        for (Entry<Long, Long> entrys : sourceToTargetAcc.entrySet()) {
            datas.add(new Object[] {entrys.getKey(), entrys.getValue()});
        }

        return Algo.create(getClass().getName()).createDataSet(datas.iterator(), meta);
    }

    private DataSet sumOldBalByRef(DataSet resultSet) {
        List<String> groupFields = new ArrayList<String>(8);
        groupFields.add(ACCOUNT_TO);
        groupFields.add("currencyfor");
        // Works on resultSet.copy() because resultSet is still joined with the target balances
        // afterwards. The sums are renamed with a "sum" suffix so they can sit beside the per-row
        // columns after the later join.
        DataSet sumSet =
            MulOrgQPRpt.gainSumSet(resultSet.copy(), groupFields.toArray(new String[0]), new String[] {"debitcurfor", "creditcurfor", "debitendfor",
                "creditendfor"});
        List<String> cols = GLUtil.getDataSetCols(sumSet);
        cols.remove("debitcurfor");
        cols.add("debitcurfor debitcurforsum");
        cols.remove("creditcurfor");
        cols.add("creditcurfor creditcurforsum");
        cols.remove("debitendfor");
        cols.add("debitendfor debitendforsum");
        cols.remove("creditendfor");
        cols.add("creditendfor creditendforsum");
        return sumSet.select(cols.toArray(new String[0]));
    }

    private DataSet joinNewBalanceSet(DataSet newBalanceSet, DataSet resultSet) {
        List<String> leftCols = GLUtil.getDataSetCols(resultSet);
        // The left accountto becomes accounttoleft and the right one becomes accounttoright, so
        // both can be selected after the join and merged below.
        leftCols.remove(ACCOUNT_TO);
        leftCols.add(ACCOUNT_TO + " accounttoleft");
        List<String> rightCols = new ArrayList<>(8);
        rightCols.add("debitcurto");
        rightCols.add("creditcurto");
        rightCols.add("debitendto");
        rightCols.add("creditendto");
        rightCols.add(ACCOUNT_TO + " accounttoright");
        rightCols.add("currencyto");

        // A full join keeps target balances with no matching source row, and source rows with no
        // target balance. It matches on target account and currency together.
        JoinDataSet nJoinDataSet =
            resultSet.join(newBalanceSet, JoinType.FULL).on(ACCOUNT_TO, ACCOUNT_TO).on("currencyfor", "currencyto");
        DataSet rstSet =
            nJoinDataSet.select(leftCols.toArray(new String[0]), rightCols.toArray(new String[0])).finish();
        List<String> rstCols = GLUtil.getDataSetCols(rstSet);
        // Amounts missing on one side become 0, so the differences computed later never see null.
        replaceNullCol(rstCols, "debitcurto");
        replaceNullCol(rstCols, "creditcurto");
        replaceNullCol(rstCols, "debitendto");
        replaceNullCol(rstCols, "creditendto");
        replaceNullCol(rstCols, "debitcurfor");
        replaceNullCol(rstCols, "creditcurfor");
        replaceNullCol(rstCols, "debitendfor");
        replaceNullCol(rstCols, "creditendfor");
        rstCols.remove("accounttoleft");
        rstCols.remove("accounttoright");
        // The account comes from the target side when present and from the source side otherwise.
        // The currency prefers the source side.
        rstCols.add("case when accounttoright is null then accounttoleft else accounttoright end as "
            + ACCOUNT_TO);
        rstCols.remove("currencyfor");
        rstCols.remove("currencyto");
        rstCols.add("case when currencyfor is null then currencyto else currencyfor end as currencyfor");
        return rstSet.select(rstCols.toArray(new String[0]));
    }

    /**
     * Rewrites a column as a null-to-zero case expression under the same name. This moves the
     * column to the end of the list.
     */
    private void replaceNullCol(List<String> rstCols, String field) {
        rstCols.remove(field);
        rstCols.add(String.format("case when %s is null then 0 else %s end %s", field, field, field));
    }

    private DataSet diffBalanceSet(DataSet resultSet, DataSet sumSet) {
        // 计算新科目余额与按对照汇总的原科目余额之间的差额
        List<String> cols = GLUtil.getDataSetCols(resultSet);
        List<String> leftCols = new ArrayList<>(cols.size());
        leftCols.addAll(cols);
        // The difference is target net minus summed source net. For example, debitendto 500,
        // creditendto 0, debitendforsum 300 and creditendforsum 100 give debitdiffend 500 - 200 =
        // 300.
        cols.add(String.format("(%s-%s)-(%s-%s) %s", "debitcurto", "creditcurto", "debitcurforsum", "creditcurforsum",
            "debitdiffcur"));
        cols.add(String.format("(%s-%s)-(%s-%s) %s", "debitendto", "creditendto", "debitendforsum", "creditendforsum",
            "debitdiffend"));

        // A left join keeps every row. Rows without source sums get zero sums below, so their
        // difference equals the target net.
        JoinDataSet rJoinDataSet =
            resultSet.join(sumSet, JoinType.LEFT).on(ACCOUNT_TO, ACCOUNT_TO).on("currencyfor", "currencyfor");
        List<String> rightCol = new ArrayList<>(4);
        rightCol.add("debitcurforsum");
        rightCol.add("creditcurforsum");
        rightCol.add("debitendforsum");
        rightCol.add("creditendforsum");
        DataSet rstSet = rJoinDataSet.select(leftCols.toArray(new String[0]), rightCol.toArray(new String[0])).finish();
        List<String> rstCols = GLUtil.getDataSetCols(rstSet);

        replaceNullCol(rstCols, "debitcurforsum");
        replaceNullCol(rstCols, "creditcurforsum");
        replaceNullCol(rstCols, "debitendforsum");
        replaceNullCol(rstCols, "creditendforsum");

        // The first select turns null sums into 0. The second computes both differences and keeps
        // only resultSet's columns plus those two, so the sum columns do not reach the output.
        rstSet = rstSet.select(rstCols.toArray(new String[0]));
        rstSet = rstSet.select(cols.toArray(new String[0]));

        List<String> rstCols2 = GLUtil.getDataSetCols(rstSet);
        rstCols2.remove("debitdiffend");
        rstCols2.remove("creditdiffend");
        // debitdiffend is split by sign like the ending balances: 300 stays a debit, while -80
        // becomes creditdiffend 80. debitdiffcur stays signed.
        rstCols2.add("case when debitdiffend>0 then debitdiffend else 0.0 end as debitdiffend");
        rstCols2.add("case when debitdiffend>0 then 0.0 else -1*debitdiffend end as creditdiffend");
        return rstSet.select(rstCols2.toArray(new String[0]));
    }
}
