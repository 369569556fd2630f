/*
 * Plans the batches for the subsidiary ledger report from gl_balance. queryBatchAndCount yields
 * one row per account, or per account and assist value combination, with a summed count, and
 * caches the result per thread for equal arguments; queryTotalCount adds up that count.
 * insertTotalRow and the order methods then shape a batch dataset: each assist group gets a
 * trailing total row, and rows are sorted by assist values, then by the total flag, then by
 * account number looked up from the account master ids. getBaseFilter supplies the org, book,
 * account, currency and end period conditions shared by both balance queries.
 */
package kd.fi.gl.report.subsidiary.v2.batch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.report.QueryParamFactory;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SubsiDiaryHelper;

import org.apache.commons.lang3.tuple.Triple;

public class BatchUtil {

    static int queryTotalCount(List<FlexUtils.AssistFilterEntry> assistEntries, ReportQueryParam reportQueryParam, boolean isExportAll){
        DataSet batchDs = queryBatchAndCount(assistEntries, reportQueryParam, isExportAll);
        // Works on a copy, so the cached dataset itself is left unread for other callers. An empty
        // batch set gives 0.
        DataSet totalCount = batchDs.copy().groupBy().sum("count").finish();
        return totalCount.hasNext() ? totalCount.next().getInteger(0) : 0;
    }

    static DataSet queryBatchAndCount(List<FlexUtils.AssistFilterEntry> assistEntries, ReportQueryParam reportQueryParam, boolean selectBd) {
        // The cache key hashes all three arguments, so a second call in the same thread with equal
        // arguments returns the dataset built by the first call.
        return ThreadCache.get(
                "BatchUtil#" + Objects.hash(assistEntries, reportQueryParam, selectBd),
                () -> {
                    QueryParamRpt qpRpt = QueryParamFactory.createOrGetWithThreadCache(reportQueryParam.getFilter(), "gl_rpt_subsidiaryledger");

                    List<QFilter> baseFilter = new ArrayList<>(getBaseFilter(qpRpt));
                    // The triple gives three things: the dynamic gl_balance entity type with
                    // assist fields (left, set on the ORM), the assist filters (middle) and the
                    // assist select expressions (right).
                    Triple<MainEntityType, List<QFilter>, List<String>> triple = FlexUtils.buildDynamicORMAssistOnBalanceWithZero(assistEntries, "gl_balance", true);
                    baseFilter.addAll(triple.getMiddle());

                    List<String> grpFields = new ArrayList<>(8);
                    grpFields.add("account");
                    if (selectBd) {
                        // Only the part of each select expression before the first space is
                        // grouped on, so an expression "a b" groups on "a". rsFields keeps the
                        // full expression.
                        triple.getRight().stream().map(f -> f.split(" ")[0]).forEach(grpFields::add);
                    }

                    List<String> rsFields = new ArrayList<>(Arrays.asList("account", "count"));
                    if (selectBd) {
                        rsFields.addAll(triple.getRight());
                    }
                    String[] resFieldsArr = rsFields.toArray(new String[0]);
                    ORM orm = ORM.create();
                    orm.setDataEntityType("gl_balance", triple.getLeft());

                    List<QFilter> tmpFilters = new ArrayList<>(baseFilter);
                    tmpFilters.add(new QFilter("period", "in", GLUtil.getPeriodIds(qpRpt.getStartPeriod(), qpRpt.getEndPeriod())));
                    // When only non-zero amounts are wanted and zero balances are not excluded,
                    // the query keeps just the keys with a positive summed count in the range, and
                    // no earlier-period rows are added.
                    boolean filterNoZeroAmount = qpRpt.isNoZeroAmount() && !qpRpt.isNoZeroBalance();
                    if (filterNoZeroAmount) {
                        tmpFilters.add(new QFilter("count", ">", 0));
                    }

                    String[] grpFieldArr = grpFields.toArray(new String[0]);
                    // Movement within the range: count is summed per account, and per assist
                    // values when selectBd is set, over every period from the start period to the
                    // end period.
                    DataSet grpDs = orm.aggregate("SubsidiaryBatchManager.queryAccountBatch", "gl_balance", new String[]{"sum(count) count"}, tmpFilters.toArray(new QFilter[0]), grpFieldArr)
                            .select(resFieldsArr);

                    if (!filterNoZeroAmount) {
                        // Otherwise it adds keys that have balance rows only before the start
                        // period, each with count 0. It queries distinct rows from the start
                        // period rounded down to a multiple of GLUtil.TYPE_PERIOD_L, up to but not
                        // including the start period.
                        baseFilter.add(new QFilter("period", "<", qpRpt.getStartPeriod()));
                        baseFilter.add(new QFilter("period", ">=", qpRpt.getStartPeriod()/GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L));
                        grpDs = grpDs.union(orm.queryDataSet("SubsidiaryBatchManager.queryAccountBatch2", "gl_balance", String.join(",", grpFields), baseFilter.toArray(new QFilter[0]), null, -1, WithDistinctable.get())
                                .addField("0", "count").select(resFieldsArr));

                        // The union can hold the same key twice, once with its range count and
                        // once with 0. Regrouping on every column except count merges them, so a
                        // key with rows of 4 and 0 ends up as a single row with 4.
                        List<String> resFields = Arrays.stream(grpDs.getRowMeta().getFields())
                                .map(Field::getAlias)
                                .collect(Collectors.toList());
                        resFields.remove("count");

                        grpDs = grpDs.groupBy(resFields.toArray(resFields.toArray(new String[0])))
                                .sum("count")
                                .finish();
                    }

                    return grpDs;
                }
        );
    }

    /**
     * @see ReduceGroupFunction
     * */
    public static DataSet insertTotalRow(DataSet batchDs) {
        // isTotal is appended as the last column, with 0 for detail rows. The reducer sets the
        // flag at the last index, so it relies on this position.
        batchDs = batchDs.addField("0", "isTotal");
        RowMeta rowMeta = batchDs.getRowMeta();
        // Grouping uses every column except account, count and isTotal, so it groups on the assist
        // value columns.
        List<String> grpFields = Arrays.stream(rowMeta.getFields())
                .map(Field::getAlias)
                .collect(Collectors.toList());
        grpFields.remove("account");
        grpFields.remove("count");
        grpFields.remove("isTotal");
        int countIndex = rowMeta.getFieldIndex("count");
        batchDs = batchDs.groupBy(grpFields.toArray(new String[0]))
                .reduceGroup(new ReduceGroupFunction() {
                    private static final long serialVersionUID = -6133211729975334885L;

                    @Override
                    public Iterator<Object[]> reduce(Iterator<Row> iterator) {
                        List<Object[]> res = new ArrayList<>(16);
                        iterator.forEachRemaining(r -> res.add(((AbstractRow)r).values()));
                        // Each non-empty group gets a copy of its first row as a total row, with
                        // isTotal 1 and count 0, placed after the details. For example, rows A/5
                        // and B/3 become A/5/0, B/3/0 and A/0/1.
                        if (res.size() > 0) {
                            Object[] totalRow = Arrays.copyOf(res.get(0), rowMeta.getFieldCount());
                            totalRow[rowMeta.getFieldCount() - 1] = 1;
                            totalRow[countIndex] = 0;
                            res.add(totalRow);
                        }
                        return res.iterator();
                    }

                    @Override
                    public RowMeta getResultRowMeta() {
                        return rowMeta;
                    }
                });
        return batchDs;
    }

    /**
     * 科目代码排序
     * @see AccountNumMapper
     * */
    public static DataSet order(ReportQueryParam reportQueryParam, DataSet grpDs) {
        // Collects the account master ids from a copy of grpDs, so grpDs is still unread when it
        // is passed on. It then maps each id to its account number through
        // RptAccountServiceHelper.queryAccountDataByEOrg.
        QueryParamRpt queryParam = QueryParamFactory.createOrGetWithThreadCache(reportQueryParam.getFilter(), "gl_rpt_subsidiaryledger");

        Set<Long> acctMids = new HashSet<>();
        grpDs.copy().forEach(r ->  acctMids.add(r.getLong("account")));
        QFilter mIdFilter = new QFilter("masterid", "in", acctMids);
        Map<Long, String> mid2Num = new HashMap<>(acctMids.size());
        RptAccountServiceHelper.queryAccountDataByEOrg(queryParam, "masterid, number", mIdFilter)
                .forEach(row -> mid2Num.put(row.getLong("masterid"), row.getString("number")));

        return order(grpDs, mid2Num);
    }

    /**
     * The sort keys are every column other than account, count and isTotal in row order, then
     * isTotal if present, then the account number as text. Within an assist group, detail rows
     * therefore come first by number and the total row comes last. Numbers compare as strings, so
     * "1002" sorts before "112", and accounts with no number get "" and sort first.
     */
    public static DataSet order(DataSet grpDs, Map<Long, String> mid2Num) {
        RowMeta rowMeta = grpDs.getRowMeta();
        List<String> orderBy = Arrays.stream(rowMeta.getFields())
                .map(Field::getAlias)
                .filter(f -> !"account".equals(f) && !"count".equals(f) && !"isTotal".equals(f))
                .collect(Collectors.toList());

        if (rowMeta.getFieldIndex("isTotal", false) != -1) {
            orderBy.add("isTotal");
        }
        orderBy.add("accountNum");

        grpDs = grpDs.map(new AccountNumMapper(rowMeta, "account", "accountNum", mid2Num));
        grpDs = grpDs.orderBy(orderBy.toArray(new String[0]));
        return grpDs;
    }

    @SuppressWarnings("Duplicates")
    static List<QFilter> getBaseFilter(QueryParamRpt qpRpt){
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("org","in", qpRpt.getAllEntityOrgs()));
        filters.add(new QFilter("booktype","=", qpRpt.getBookType()));
        filters.add(new QFilter("accounttable","=", qpRpt.getAccountTable()));
        filters.addAll(qpRpt.getComAssistFiltersForBal());
        filters.add(new QFilter("account", "in", SubsiDiaryHelper.getAcctMasterIdsNew(qpRpt)));
        if(!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            filters.add(new QFilter("currency", "=", qpRpt.getCurrency()));
        }
        filters.add(new QFilter("endperiod", "in", PeriodUtil.getAvailableEndPeriodIds(">", qpRpt.getStartPeriod(), qpRpt.getAllEntityOrgs().toArray(new Long[0]))));
        return filters;
    }

    /**
     * Inserts a string column right after the account master id column and fills it from mid2Num.
     * For example, [grp, account, count, isTotal] becomes [grp, account, accountNum, count,
     * isTotal].
     */
    static class AccountNumMapper extends MapFunction {

        private static final long serialVersionUID = -3241833624629092797L;

        final RowMeta oldRowMeta;
        private final Map<Long, String> mid2Num;
        final RowMeta newRowMeta;
        final int accountNumIndex;
        final int accountMidIndex;

        AccountNumMapper(RowMeta oldRowMeta, String accountMidFK, String accountNumFK, Map<Long, String> mid2Num) {
            this.oldRowMeta = oldRowMeta;
            this.mid2Num = mid2Num;
            Field[] oriFields = oldRowMeta.getFields();
            Field[] newFields = new Field[oriFields.length + 1];
            int midIndex = oldRowMeta.getFieldIndex(accountMidFK);
            // Fields before the id keep their index, the new field takes the id's index plus 1,
            // and every later field shifts by one.
            for (int i = 0; i < oriFields.length; i++) {
                if (i < midIndex) {
                    newFields[i] = oriFields[i];
                } else if (i == midIndex) {
                    newFields[i] = oriFields[i];
                    newFields[i + 1] = new Field(accountNumFK, DataType.StringType);
                } else {
                    newFields[i + 1] = oriFields[i];
                }
            }
            newRowMeta = new RowMeta(newFields);
            accountNumIndex = newRowMeta.getFieldIndex(accountNumFK);
            accountMidIndex = oldRowMeta.getFieldIndex(accountMidFK);
        }

        @Override
        public Object[] map(@SuppressWarnings("rawtypes") Row row) {
            Object[] values = ((AbstractRow)row).values();
            Object[] result = new Object[values.length + 1];
            for (int i = 0; i < result.length; i++) {
                if (i < accountNumIndex) {
                    result[i] = values[i];
                } else if (i == accountNumIndex) {
                    // Reads the master id by its old index, which equals the new index because the
                    // id lies before the inserted column. An id not found in mid2Num gives an
                    // empty number.
                    result[i] = mid2Num.getOrDefault(row.getLong(accountMidIndex), "");
                } else {
                    result[i] = values[i - 1];
                }
            }
            return result;
        }

        @Override
        public RowMeta getResultRowMeta() {
            return newRowMeta;
        }
    }
}
