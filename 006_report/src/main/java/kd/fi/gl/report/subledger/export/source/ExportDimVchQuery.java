/*
 * Runs the voucher detail queries behind the subsidiary-ledger export and orders rows by an
 * account level number looked up per org and account master id. When a custom filter applies, or
 * the balance dimension summary counts fewer rows than a configurable threshold, one voucher query
 * runs and is sorted in memory. Otherwise the summary is regrouped so that account master ids
 * sharing all other columns collapse into one row, and a BatchDataSet runs one voucher query per
 * grouped row, lazily as it is iterated. AccountNumOnLevelMapper supplies the level-number column
 * on both paths.
 */
package kd.fi.gl.report.subledger.export.source;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
import kd.bos.dataentity.Tuple;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.model.schema.property.Prop;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.report.subledger.export.BatchDataSet;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.voucher.dimquery.SLDimVchQuery;
import kd.fi.gl.voucher.dimquery.vdf.VchDimFilterService;

public class ExportDimVchQuery extends SLDimVchQuery<DataSet> {
    /**
     * Names the level-number column added to balance summary rows before grouping; ACCOUNT_NUM_FK
     * names the same column in voucher rows, where it matches the order key of that name and is
     * copied over accountnumber.
     */
    private static final String accountNumFK = "accountLevelNum";
    private static final String ACCOUNT_NUM_FK = "entries.account.number";

    public ExportDimVchQuery(kd.bos.entity.report.FilterInfo filterInfo) {
        super(getVDFContext(filterInfo));
    }

    /**
     * The dimensions are org and account master id, then currency only when all currencies are
     * shown and unit only when quantity totals are shown, with period always last. They are passed
     * as full property names together with the filter's account table.
     */
    protected static VchDimFilterService.VDFContext getVDFContext(FilterInfo filterInfo) {
        List<Prop> queryDim = new ArrayList<>(8);
        queryDim.add(VOUCHER.org);
        queryDim.add(VOUCHER.account.toInnerProp(ACCOUNT.masterID));

        if ("allcurrency".equals(filterInfo.getString("currency"))) {
            queryDim.add(VOUCHER.currency);
        }
        if (filterInfo.getBoolean("showsumqty")) {
            queryDim.add(VOUCHER.unit);
        }
        queryDim.add(VOUCHER.period);

        List<String> dims = queryDim.stream().map(Prop::toFullName).collect(Collectors.toList());
        return VchDimFilterService.VDFContext.createByVch(filterInfo.getLong("accounttable"), dims);

    }


    @Override
    protected DataSet doVchQueryWithBalDimSummary(DataSet balDimCountDs, List<QFilter> vchExtFilters, QFilter[] oriFilters, String selectFields, String allOrderBy, int top) {
        Iterator<Row> grpBalItr;
        Integer totalCount;

        // item1 is the regrouped summary and item2 is the sum of all counts taken before grouping.
        Tuple<DataSet, Integer> tuple = reOrderAndGrpByAccountNum(balDimCountDs);
        totalCount = tuple.item2;
        // A total below the threshold read from the query context (default 100000), for example
        // 80000 rows, is fetched by one unbatched query; at or above it, each grouped summary row
        // becomes its own query.
        if (totalCount < Integer.parseInt(SubLedgerQueryContext.getCurrent().getProperty("bq_threshhold", "100000",
                "kd.fi.gl.report.subleger.exportAll.batchquery.threshhold"))) {
            return doNoBatchQuery(oriFilters, selectFields, allOrderBy);
        }
        grpBalItr = tuple.item1.iterator();

        // 获取按科目级次号排列后，去掉period字段之后所有的排序字段，明细查询需要按照这些字段去排序
        List<String> orderBy = Arrays.stream(allOrderBy.split(",")).map(String::trim).collect(Collectors.toList());
        // For example, "entries.account.number, period, bizdate, billno" gives "bizdate,billno";
        // if period is absent, indexOf returns -1 and every key is kept.
        int periodAt = orderBy.indexOf("period");
        String detailOrderBy = String.join(",", orderBy.subList(periodAt + 1, orderBy.size()));

        // Batches are built on demand, one per grouped summary row in the summary's sorted order;
        // inside each batch only the keys after period are applied.
        return new BatchDataSet(new Iterator<DataSet>() {
            @Override
            public boolean hasNext() {
                return grpBalItr.hasNext();
            }

            @Override
            public DataSet next() {
                Row dimCountRow = grpBalItr.next();
                Map<String, Set<Long>> singleDim2Values = new HashMap<>();
                getBalQueryDims().forEach(key -> {
                    Set<Long> values = new HashSet<>();
                    Object value = dimCountRow.get(key);
                    // After regrouping, the account column holds a JSON array string of master
                    // ids, so "[11,12]" becomes {11, 12}; every other dimension holds a single id.
                    if (value instanceof String) {
                        JSONArray.parseArray(value.toString()).forEach(acctMid -> {
                            values.add(Long.parseLong(acctMid.toString()));
                        });
                    } else {
                        values.add(Long.parseLong(value.toString()));
                    }
                    singleDim2Values.put(key, values);
                });
                // The master id is selected as accountmid because the mapper needs it, together
                // with org, to look up the level number.
                DataSet vchDs = doExtVoucherQuery(selectFields + ", entries.account.masterid accountmid", vchExtFilters.toArray(new QFilter[0]), detailOrderBy, -1, singleDim2Values);

                // The level number is inserted right after accountmid and then written over
                // accountnumber, so the exported account number is the level number.
                vchDs = vchDs.map(new AccountNumOnLevelMapper(vchDs.getRowMeta(), "accountmid", ACCOUNT_NUM_FK)).updateField("accountnumber", ACCOUNT_NUM_FK);
                return vchDs;
            }
        });
    }


    /**
     * An empty summary comes back unchanged with count 0; otherwise the summary is grouped on
     * every column except account and count, and returned with the overall count.
     */
    private Tuple<DataSet, Integer> reOrderAndGrpByAccountNum(DataSet balDimCountDs) {
        if (!balDimCountDs.hasNext()) {
            return new Tuple<>(balDimCountDs, 0);
        }
        // Inserts accountLevelNum right after account, so the level number becomes one of the
        // grouping keys.
        DataSet accountNumMapDs = balDimCountDs.map(new AccountNumOnLevelMapper(balDimCountDs.getRowMeta(), "account", accountNumFK));

        String[] grpKeys = Arrays.stream(accountNumMapDs.getRowMeta().getFields())
                .map(Field::getName)
                .filter(key -> !key.equalsIgnoreCase("count") && !key.equalsIgnoreCase("account"))
                .toArray(String[]::new);

        // The total is summed over a copy so that the grouping below can still consume
        // accountNumMapDs.
        int allTotalCount = accountNumMapDs.copy().groupBy().sum("count").finish().next().getInteger("count");

        // Each group keeps its first row as a template, collects the account master ids into a
        // JSON array and sums the counts. For example, ids 11 and 12 with counts 40 and 60 and all
        // other columns equal give one row with account "[11,12]" and count 100.
        DataSet result = accountNumMapDs.groupBy(grpKeys).reduceGroup(new ReduceGroupFunction() {
            final RowMeta sourceRowMeta = accountNumMapDs.getRowMeta();
            final int accountMidIndex = sourceRowMeta.getFieldIndex("account");
            final int countIndex = sourceRowMeta.getFieldIndex("count");

            @Override
            public Iterator<Object[]> reduce(Iterator<Row> iterator) {
                if (iterator.hasNext()) {
                    JSONArray mIds = new JSONArray();
                    int totalCount = 0;
                    Object[] resultRow = null;
                    while (iterator.hasNext()) {
                        AbstractRow row = (AbstractRow) iterator.next();
                        Object[] sourceRow = row.values();
                        if (resultRow == null) {
                            resultRow = Arrays.copyOf(sourceRow, sourceRow.length);
                        }
                        mIds.add(sourceRow[accountMidIndex]);
                        totalCount += row.getInteger(countIndex);
                    }
                    if (resultRow != null) {
                        resultRow[accountMidIndex] = mIds.toJSONString();
                        resultRow[countIndex] = totalCount;
                    }
                    return Collections.singletonList(resultRow).iterator();
                }
                return null;
            }

            @Override
            public RowMeta getResultRowMeta() {
                // The account column is redeclared as a string because it now carries the JSON
                // array text instead of a single id.
                return new RowMeta(Arrays.stream(sourceRowMeta.getFields()).map(field -> {
                    if (field.getName().equalsIgnoreCase("account")) {
                        return new Field("account", DataType.StringType);
                    }
                    return field;
                }).toArray(Field[]::new));
            }
        }).orderBy(grpKeys);
        return new Tuple<>(result, allTotalCount);
    }


    /**
     * Custom-filter queries always take the single unbatched path.
     */
    @Override
    protected DataSet doCustomFilterQuery(QFilter[] oriFilters, String selectFields, String orderBy, int top) {
        return doNoBatchQuery(oriFilters, selectFields, orderBy);

    }


    /**
     * Queries every matching voucher row at once with no ordering, adds the level number, then
     * sorts in memory. Each order key except entries.account.number is also selected under its own
     * _o alias, so "bizdate desc" adds "bizdate bizdate_o" and sorts on "bizdate_o desc"; the sort
     * column then exists under a known name whatever alias the select list gave it.
     * entries.account.number is left alone because the mapper creates that column.
     */
    private DataSet doNoBatchQuery(QFilter[] oriFilters, String oriSelectFields, String orderBy) {
        Set<String> selectFields = new HashSet<>(Arrays.asList(oriSelectFields.split(",")));
        String[] newOrderBy = Arrays.stream(orderBy.split(",")).map(String::trim).peek(key -> {
            if (!ACCOUNT_NUM_FK.equals(key)) {
                String[] split = key.split(" ");
                if (split.length > 0) {
                    String propKey = split[0];
                    selectFields.add(propKey + " " + getOrderMask(propKey));
                }
            }
        }).map(item -> {
            if (ACCOUNT_NUM_FK.equals(item)) {
                return item;
            }
            String[] split = item.split(" ");
            if (split.length == 1) {
                return getOrderMask(split[0]);
            } else {
                return getOrderMask(split[0]) + " " + split[1];
            }
        }).toArray(String[]::new);
        selectFields.add("entries.account.masterid accountmid");
        DataSet vchDs = VoucherQueryUtils.queryDataSet(String.join(",", selectFields), oriFilters, null, -1);

        return vchDs.map(new AccountNumOnLevelMapper(vchDs.getRowMeta(), "accountmid", ACCOUNT_NUM_FK)).updateField("accountnumber", ACCOUNT_NUM_FK)
                .orderBy(newOrderBy);

    }

    private String getOrderMask(String oriOrderKey) {
        return oriOrderKey + "_o";
    }


    /**
     * Adds a string column named accountNumFK directly after the account master id column and
     * shifts later columns by one. For example, [org, account, period, count] keyed on account
     * becomes [org, account, accountLevelNum, period, count]. Input rows must have an org column.
     */
    static class AccountNumOnLevelMapper extends MapFunction {
        final RowMeta oldRowMeta;
        final RowMeta newRowMeta;
        /**
         * The context is captured when the mapper is created, so map uses that context's
         * account-number cache and comparator.
         */
        final SubLedgerQueryContext context = SubLedgerQueryContext.getCurrent();
        final int accountNumIndex;
        final int accountMidIndex;
        final int orgIdIndex;
        final Comparator<Object> acctNumComparator;


        AccountNumOnLevelMapper(RowMeta oldRowMeta, String accountMidFK, String accountNumFK) {
            this.oldRowMeta = oldRowMeta;
            Field[] oriFields = oldRowMeta.getFields();
            Field[] newFields = new Field[oriFields.length + 1];
            int midIndex = oldRowMeta.getFieldIndex(accountMidFK);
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
            orgIdIndex = oldRowMeta.getFieldIndex("org");
            acctNumComparator = context.getStringComparator();

        }


        @Override
        public Object[] map(Row row) {
            Object[] values = ((AbstractRow) row).values();
            Object[] result = new Object[values.length + 1];

            for (int i = 0; i < result.length; i++) {
                if (i < accountNumIndex) {
                    result[i] = values[i];
                } else if (i == accountNumIndex) {
                    // The number comes from the context cache by org and master id, and a miss
                    // gives an empty string; wrapping it with the context's string comparator
                    // makes later sorts on this column use that comparator.
                    String levelNum = context.getAccountNumberFromCache(row.getLong(orgIdIndex), row.getLong(accountMidIndex));
                    result[i] = new BaseBuilder.CustomCompareString(Optional.ofNullable(levelNum).orElse(""), acctNumComparator);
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

    /**
     * Moves the order fields into the select list, runs the parent query without ordering, and
     * sorts the result in memory by the aliased keys.
     */
    @Override
    protected DataSet doExtVoucherQuery(String selectFields, QFilter[] extVchFilters, String orderBy, int top, Map<String, Set<Long>> balDimValues) {
        Tuple<String, String[]> tuple = mergeSelFieldsAndOrderBy(selectFields, orderBy);
        DataSet set = super.doExtVoucherQuery(tuple.item1, extVchFilters, null, top, balDimValues);
        return set.orderBy(tuple.item2);
    }


    /**
     * Maps each selected field to its alias, or to itself when it has none. An order key that
     * matches a selected field is replaced by that alias; any other key is appended to the select
     * list and used as written. The last token of a key is kept as its direction. For example,
     * select "entries.account.masterid accountmid, billno" with order "entries.account.masterid
     * desc, bizdate" gives select "...,bizdate" and order ["accountmid desc", "bizdate"].
     */
    protected static Tuple<String, String[]> mergeSelFieldsAndOrderBy(String selFields, String orderBys) {
        Map<String, String> field2Alia = new HashMap<>(16);
        for (String selField : selFields.split(",")) {
            String[] aliaSplits = selField.trim().split(" ");
            String field = aliaSplits[0];
            String alia = aliaSplits.length > 1 ? aliaSplits[1] : aliaSplits[0];
            field2Alia.put(field.trim(), alia.trim());
        }

        StringBuilder selFieldBuilder = new StringBuilder(selFields);
        String[] orderBySplits = orderBys.split(",");
        String[] orderByRes = new String[orderBySplits.length];
        for (int i = 0; i < orderBySplits.length; i++) {
            String[] orderSplits = orderBySplits[i].trim().split("\\s+");
            String orderBy = orderSplits[0];
            if (field2Alia.containsKey(orderBy)) {
                orderBy = field2Alia.get(orderBy);
            } else {
                selFieldBuilder.append(",").append(orderBy);
            }
            orderByRes[i] = orderSplits.length > 1 ? orderBy + " " + orderSplits[orderSplits.length - 1] : orderBy;
        }

        return new Tuple<>(selFieldBuilder.toString(), orderByRes);
    }
}
