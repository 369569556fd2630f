/*
 * Works in three stages: CashFlowItemFunction rows arrive through collect, CashFlowBalanceFunction
 * rows go straight into accountSumSchema, and finish turns both into the statement data set.
 * collect sums each row into the leaf schema, every schema up its parent chain and the total
 * schema, and pushes the amounts up the item tree into the parent schema. finish reads these
 * schemas, so it must run after all rows are in; it merges item-level rows, keeps detail rows that
 * add information, fills in items without amounts, filters and sorts, and appends label rows
 * computed from the account balances.
 */
package kd.fi.gl.report.cashflow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.CashFlowQueryParam;
import kd.fi.gl.report.cashflow.label.CashFlowLabelProvider;
import kd.fi.gl.report.common.CollectorParam;
import kd.fi.gl.report.common.DataSchema;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.SumSchema;

/**
 * Sums the cash flow rows of the worker tasks by item (and org, dimension group and common assists
 * as the schemas say), rolls them up the item tree, and builds the statement: the main items, their
 * net increase (inflows less outflows) and the opening/closing cash balances, the supplementary
 * items and the reconciliation of cash and cash equivalents from the cash accounts' balances, whose
 * net increase closing the initialization compares with the main items' one.
 */
public class CashFlowCollector implements ICollector {

    /**
     * Item type that marks supplementary items; they are listed after the main items and the
     * balance labels.
     */
    public static final String SUPPLEMENTARY_TYPE = "3";

    private static final String[] INFO_FIELDS = {"cfitemid", "number", "name", "level", "isleaf", "type",
        "direction", "rowtype"};

    private final CollectorParam param;
    private final CashFlowQueryParam queryParam;
    private final RowMeta outPutRowMeta;
    private final SumSchema sumSchema;
    private final RowMeta outPutAccountRowMeta;
    private final SumSchema accountSumSchema;
    private final Set<String> comassistKeys;
    private final long porg;
    private final long periodEndId;
    private final Map<Object, TreeNode> cfNumMap;
    private final Map<Object, TreeNode> allCfIdMap;
    private final Map<Object, TreeNode> cfMasterIdMap;
    private final Map<String, String> errorMap = new ConcurrentHashMap<>(4);
    private final List<ISelector> selectors = new ArrayList<>(2);
    private volatile Map<Object, TreeNode> accIdMap;
    private final int cfIndex, amountIndex, yearAmountIndex;

    public CashFlowCollector(CollectorParam param, RowMeta outPutAccountRowMeta, SumSchema accountSumSchema,
            Set<String> comassistKeys, Long porg, Long periodEndId, Map<Object, TreeNode> cfNumMap,
            Map<Object, TreeNode> allCfIdMap) {
        this.param = param;
        this.queryParam = (CashFlowQueryParam) param.getParam();
        this.outPutRowMeta = param.getRowMeta();
        this.sumSchema = param.getSumSchema();
        this.outPutAccountRowMeta = outPutAccountRowMeta;
        this.accountSumSchema = accountSumSchema;
        this.comassistKeys = comassistKeys;
        this.porg = porg == null ? 0L : porg;
        this.periodEndId = periodEndId == null ? 0L : periodEndId;
        this.cfNumMap = cfNumMap == null ? new HashMap<>(0) : cfNumMap;
        this.allCfIdMap = allCfIdMap == null ? new HashMap<>(0) : allCfIdMap;
        // The collector param carries the cash flow items by master id in its second map.
        this.cfMasterIdMap = param.getAccMasterIdMap() == null ? new HashMap<>(0) : param.getAccMasterIdMap();
        this.accIdMap = param.getAccIdMap();
        this.cfIndex = outPutRowMeta.getFieldIndex("cfitem");
        this.amountIndex = outPutRowMeta.getFieldIndex("amount");
        this.yearAmountIndex = outPutRowMeta.getFieldIndex("yearamount");
    }

    public Map<Object, TreeNode> getAccIdMap() {
        return accIdMap;
    }

    public void setAccIdMap(Map<Object, TreeNode> accIdMap) {
        this.accIdMap = accIdMap;
    }

    public Map<String, String> getErrorMap() {
        return errorMap;
    }

    public SumSchema getAccountSumSchema() {
        return accountSumSchema;
    }

    public RowMeta getOutPutAccountRowMeta() {
        return outPutAccountRowMeta;
    }

    /**
     * Feeds every row of the data set through the function into this collector.
     */
    public void putData(DataSet dataSet, OutPutFunction function) {
        for (Row row : dataSet) {
            function.output(row, this);
        }
    }

    @Override
    public void addSelector(ISelector selector) {
        selectors.add(selector);
    }

    @Override
    public void collect(Object[] data) {
        Object cfItem = data[cfIndex];
        if (cfItem == null) {
            return;
        }
        for (DataSchema schema = sumSchema.getLeafDataSchema(); schema != null; schema = schema.getParent()) {
            schema.outPutData(data);
        }
        if (sumSchema.getTotalDataSchema() != null) {
            sumSchema.getTotalDataSchema().outPutData(data);
        }
        DataSchema parentSchema = sumSchema.getParentDataSchema();
        if (parentSchema == null) {
            return;
        }
        // Each parent item gets the amounts of its children, at item level only.
        TreeNode node = findItem(cfItem);
        // Each pass adds the row's amounts to one ancestor, and guard ends the loop after 32
        // ancestors even if parents form a cycle. Other columns stay null, so the parent schema
        // sums by item only. Example: leaf A under B under C with amount 10 adds 10 to B and 10 to
        // C.
        int guard = 0;
        while (node != null && (node = parentOf(node)) != null && guard++ < 32) {
            Object[] up = new Object[data.length];
            up[cfIndex] = node.getMasterId();
            up[amountIndex] = data[amountIndex];
            up[yearAmountIndex] = data[yearAmountIndex];
            parentSchema.outPutData(up);
        }
    }

    private TreeNode findItem(Object masterId) {
        TreeNode node = cfMasterIdMap.get(masterId);
        return node != null ? node : allCfIdMap.get(masterId);
    }

    /**
     * Uses the tree parent when set, otherwise the item whose number equals this item's pnum; a
     * pnum pointing back to the item itself gives null.
     */
    private TreeNode parentOf(TreeNode node) {
        if (node.getParent() != null) {
            return node.getParent();
        }
        Object pnum = node.getPropValue("pnum");
        TreeNode parent = pnum == null ? null : cfNumMap.get(pnum);
        return parent == node ? null : parent;
    }

    @Override
    public DataSet finish() {
        // Output columns are the collector row's columns followed by the eight item info columns
        // at base to base + 7; the fill code and labelRow rely on that order.
        int base = outPutRowMeta.getFieldCount();
        List<Field> fields = new ArrayList<>(Arrays.asList(outPutRowMeta.getFields()));
        fields.add(new Field("cfitemid", DataType.LongType));
        fields.add(new Field("number", DataType.StringType));
        fields.add(new Field("name", DataType.StringType));
        fields.add(new Field("level", DataType.IntegerType));
        fields.add(new Field("isleaf", DataType.BooleanType));
        fields.add(new Field("type", DataType.StringType));
        fields.add(new Field("direction", DataType.StringType));
        fields.add(new Field("rowtype", DataType.StringType));
        RowMeta rowMeta = new RowMeta(fields);

        // Item-level amounts (the item's own rows plus its children's) and the detail rows.
        Map<Object, Object[]> itemRows = new LinkedHashMap<>();
        List<Object[]> detailRows = new ArrayList<>();
        for (DataSchema schema = sumSchema.getLeafDataSchema(); schema != null; schema = schema.getParent()) {
            // Only schemas grouped by item feed the statement; a schema grouped by item alone
            // yields item rows summed per item, one grouped by more columns yields detail rows,
            // cloned so the schema's arrays are not shared.
            boolean byItem = Arrays.stream(schema.getGroupIndex()).anyMatch(i -> i == cfIndex);
            if (!byItem) {
                continue;
            }
            boolean itemOnly = schema.getGroupIndex().length == 1;
            for (Object[] value : schema.getData().values()) {
                if (itemOnly) {
                    mergeItem(itemRows, value);
                } else {
                    detailRows.add(value.clone());
                }
            }
        }
        // Parent schema rows hold the children's amounts pushed up by collect; merging them into
        // the item rows gives each parent its own amounts plus its descendants'. Example: P with
        // own rows of 20 and child A with 100 shows 120.
        if (sumSchema.getParentDataSchema() != null) {
            sumSchema.getParentDataSchema().getData().values().forEach(value -> mergeItem(itemRows, value));
        }
        // Items without amounts are listed too, so the statement shows its whole item tree.
        List<TreeNode> items = new ArrayList<>(cfMasterIdMap.values());
        // Items only in allCfIdMap are added after those of cfMasterIdMap, skipping master ids the
        // first map already has.
        allCfIdMap.values().stream().filter(n -> !cfMasterIdMap.containsKey(n.getMasterId())).forEach(items::add);
        for (TreeNode item : items) {
            itemRows.computeIfAbsent(item.getMasterId(), k -> {
                Object[] row = new Object[base];
                row[cfIndex] = k;
                row[amountIndex] = BigDecimal.ZERO;
                row[yearAmountIndex] = BigDecimal.ZERO;
                return row;
            });
        }
        // Names come from these versions; loading uses every item id, even ones the filters below
        // will drop.
        Map<Long, CashFlowItemVO> versions = loadItemVersions(items);

        List<Object[]> mainRows = new ArrayList<>();
        List<Object[]> suppRows = new ArrayList<>();
        List<Object[]> all = new ArrayList<>(itemRows.values());
        // An item's only detail row without any dimension value repeats the item's row.
        Map<Object, Long> detailCounts = detailRows.stream()
                .collect(Collectors.groupingBy(r -> r[cfIndex], Collectors.counting()));
        // Example: item A with one detail row whose other columns are null or 0 has that row
        // dropped; a second detail row of A keeps both.
        detailRows.stream().filter(r -> detailCounts.get(r[cfIndex]) > 1 || hasDimension(r, base)).forEach(all::add);
        for (Object[] value : all) {
            TreeNode item = findItem(value[cfIndex]);
            // keepItem and keepAmount filter only the listed rows; the totals below still come
            // from every item row and account balance.
            if (item == null || !keepItem(item) || !keepAmount(value)) {
                continue;
            }
            Object[] row = Arrays.copyOf(value, rowMeta.getFieldCount());
            CashFlowItemVO vo = versions.get(item.getId());
            row[base] = item.getId();
            row[base + 1] = item.getPropValue("number");
            row[base + 2] = vo == null ? null : vo.getName();
            row[base + 3] = item.getPropValue("level");
            row[base + 4] = item.getPropValue("isleaf");
            row[base + 5] = item.getPropValue("type");
            row[base + 6] = item.getPropValue("direction");
            // rowtype 0 marks item and detail rows, while labelRow writes 1.
            row[base + 7] = "0";
            if (SUPPLEMENTARY_TYPE.equals(item.getPropValue("type"))) {
                suppRows.add(row);
            } else {
                mainRows.add(row);
            }
        }
        // Rows sort by item number, then by detailKey, so an item's own row comes before its
        // detail rows and the details of one item stay together.
        Comparator<Object[]> order = Comparator.comparing((Object[] r) -> Objects.toString(r[base + 1], ""))
                .thenComparing(r -> detailKey(r, base));
        mainRows.sort(order);
        suppRows.sort(order);

        BigDecimal[] cash = sumCashBalances(true);
        BigDecimal[] cashEq = sumCashBalances(false);
        BigDecimal beginAll = cash[0].add(cashEq[0]);
        BigDecimal endAll = cash[1].add(cashEq[1]);
        BigDecimal yearChange = cash[2].add(cashEq[2]);
        // yearBegin is the balance at the start of the year, derived backwards: closing 500 with a
        // year change of 120 gives 380.
        BigDecimal yearBegin = endAll.subtract(yearChange);
        BigDecimal netIncrease = endAll.subtract(beginAll);
        // The first statement total comes from the main leaf items' flows, while opening and
        // closing come from the account balances; the supplementary part repeats the net increase
        // from the balances.
        BigDecimal[] itemsNet = netOfMainItems(itemRows.values());

        List<Object[]> result = new ArrayList<>(mainRows);
        result.add(labelRow(rowMeta, base, CashFlowLabelProvider.getNetIncreaseInCashAndEquivalentsLabel(),
            itemsNet[0], itemsNet[1]));
        result.add(labelRow(rowMeta, base, CashFlowLabelProvider.getBeginningCashAndEquivalentsLabel(), beginAll,
            yearBegin));
        result.add(labelRow(rowMeta, base, CashFlowLabelProvider.getEndingCashAndEquivalentsLabel(), endAll, endAll));
        result.addAll(suppRows);
        // The reconciliation rows are added only when supplementary items are listed: a heading
        // row without amounts, then closing and opening of cash and of cash equivalents, each
        // opening's year column being its closing less its year change, then the net increase from
        // balances.
        if (!suppRows.isEmpty()) {
            BigDecimal cashYearBegin = cash[1].subtract(cash[2]);
            BigDecimal eqYearBegin = cashEq[1].subtract(cashEq[2]);
            result.add(labelRow(rowMeta, base, CashFlowLabelProvider.getNetChangeInCashAndEquivalentsLabel(), null,
                null));
            result.add(labelRow(rowMeta, base, CashFlowLabelProvider.getEndingCashBalanceLabel(), cash[1], cash[1]));
            result.add(labelRow(rowMeta, base, CashFlowLabelProvider.getBeginningCashBalanceLabel(), cash[0],
                cashYearBegin));
            result.add(labelRow(rowMeta, base, CashFlowLabelProvider.getEndingCashEquivalentsLabel(), cashEq[1],
                cashEq[1]));
            result.add(labelRow(rowMeta, base, CashFlowLabelProvider.getBeginningCashEquivalentsLabel(), cashEq[0],
                eqYearBegin));
            result.add(labelRow(rowMeta, base, CashFlowLabelProvider.getNetIncreaseInCashAndEquivalentsLabel(),
                netIncrease, yearChange));
        }
        return Algo.create(CashFlowCollector.class.getName()).createDataSet(result, rowMeta);
    }

    private void mergeItem(Map<Object, Object[]> itemRows, Object[] value) {
        // The clone is stored so summing never writes into a schema's array; when the item is
        // already present its amount and year amount are added to the stored row and its other
        // columns stay as first seen.
        itemRows.merge(value[cfIndex], value.clone(), (a, b) -> {
            a[amountIndex] = add(a[amountIndex], b[amountIndex]);
            a[yearAmountIndex] = add(a[yearAmountIndex], b[yearAmountIndex]);
            return a;
        });
    }

    /**
     * Orders an item's row (no dimension value, an empty key) before its detail rows.
     */
    private String detailKey(Object[] row, int base) {
        // Each non-null dimension value is right-aligned to 20 characters, so numeric ids up to
        // that width sort by value: 5 becomes nineteen spaces then 5 and sorts before eighteen
        // spaces then 12, as a space precedes any digit.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < base; i++) {
            if (i != cfIndex && i != amountIndex && i != yearAmountIndex && row[i] != null) {
                sb.append(String.format("%20s", row[i])).append('|');
            }
        }
        return sb.toString();
    }

    /**
     * A value of 0, like null, counts as no dimension, so a detail row whose dimension ids are all
     * 0 is treated as a repeat of the item's own row.
     */
    private boolean hasDimension(Object[] row, int base) {
        for (int i = 0; i < base; i++) {
            if (i != cfIndex && i != amountIndex && i != yearAmountIndex && row[i] != null
                    && !"0".equals(row[i].toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * {amount, year amount} of the main (not supplementary) leaf items, outflows subtracted.
     */
    private BigDecimal[] netOfMainItems(Collection<Object[]> itemRows) {
        BigDecimal[] net = {BigDecimal.ZERO, BigDecimal.ZERO};
        // Only leaf items are counted, because parent rows already include their children's
        // amounts; direction o subtracts. Example: an inflow leaf of 300 and an outflow leaf of
        // 120 give 180.
        for (Object[] value : itemRows) {
            TreeNode item = findItem(value[cfIndex]);
            if (item == null || !Boolean.TRUE.equals(item.getPropValue("isleaf"))
                    || SUPPLEMENTARY_TYPE.equals(item.getPropValue("type"))) {
                continue;
            }
            boolean outflow = "o".equals(item.getPropValue("direction"));
            BigDecimal amount = (BigDecimal) add(value[amountIndex], null);
            BigDecimal year = (BigDecimal) add(value[yearAmountIndex], null);
            net[0] = outflow ? net[0].subtract(amount) : net[0].add(amount);
            net[1] = outflow ? net[1].subtract(year) : net[1].add(year);
        }
        return net;
    }

    private boolean keepItem(TreeNode item) {
        // With item level 2, an item of level 3 is hidden; a level that is not an Integer is never
        // hidden by it, and a null or empty choice set keeps every item.
        int itemLevel = queryParam.getItemLevel();
        Object level = item.getPropValue("level");
        if (itemLevel > 0 && level instanceof Integer && (Integer) level > itemLevel) {
            return false;
        }
        Set<Long> chosen = queryParam.getCustomFilteredItemMasterIds();
        return chosen == null || chosen.isEmpty() || chosen.contains(item.getMasterId());
    }

    private boolean keepAmount(Object[] value) {
        // With the no-zero option, a row stays when its amount or year amount is a non-zero
        // BigDecimal; a null counts as zero.
        if (!queryParam.isNoZeroAmount()) {
            return true;
        }
        return isNonZero(value[amountIndex]) || isNonZero(value[yearAmountIndex]);
    }

    private static boolean isNonZero(Object value) {
        return value instanceof BigDecimal && ((BigDecimal) value).signum() != 0;
    }

    private Map<Long, CashFlowItemVO> loadItemVersions(List<TreeNode> items) {
        Long[] ids = items.stream().map(TreeNode::getId).distinct().toArray(Long[]::new);
        if (ids.length == 0) {
            return new HashMap<>(0);
        }
        // Versions valid for porg at periodEndId win; CashFlowItemHelper.load fills ids that have
        // none. The result is a new HashMap, so putIfAbsent does not write into the helper's map.
        Map<Long, CashFlowItemVO> versions = new HashMap<>(CashFlowItemHelper.loadForVersion(ids, porg, periodEndId));
        // Items without a version of the org at the end period keep their own data.
        CashFlowItemHelper.load(ids).forEach(versions::putIfAbsent);
        return versions;
    }

    /**
     * {opening, closing, year-to-date change} of the cash and bank accounts (cash = true) or of the
     * cash equivalent accounts.
     */
    private BigDecimal[] sumCashBalances(boolean cash) {
        BigDecimal[] result = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        if (accountSumSchema == null || accountSumSchema.getLeafDataSchema() == null) {
            return result;
        }
        int beginIdx = outPutAccountRowMeta.getFieldIndex("beginlocal");
        int endIdx = outPutAccountRowMeta.getFieldIndex("endlocal");
        int yearIdx = outPutAccountRowMeta.getFieldIndex("yearlocal");
        int cashIdx = outPutAccountRowMeta.getFieldIndex("iscash");
        int bankIdx = outPutAccountRowMeta.getFieldIndex("isbank");
        int eqIdx = outPutAccountRowMeta.getFieldIndex("iscasheq");
        for (Object[] value : accountSumSchema.getLeafDataSchema().getData().values()) {
            // Bank accounts count as cash; an account flagged cash or bank and also cash
            // equivalent is counted as cash only, so no balance is summed twice.
            boolean isCash = Boolean.TRUE.equals(value[cashIdx]) || Boolean.TRUE.equals(value[bankIdx]);
            boolean isEq = Boolean.TRUE.equals(value[eqIdx]);
            if (cash ? !isCash : (isCash || !isEq)) {
                continue;
            }
            result[0] = (BigDecimal) add(result[0], value[beginIdx]);
            result[1] = (BigDecimal) add(result[1], value[endIdx]);
            result[2] = (BigDecimal) add(result[2], value[yearIdx]);
        }
        return result;
    }

    /**
     * Label rows carry the text in the name column, isleaf false and rowtype 1; item id, number
     * and the other info columns stay null.
     */
    private static Object[] labelRow(RowMeta rowMeta, int base, String label, BigDecimal amount, BigDecimal year) {
        Object[] row = new Object[rowMeta.getFieldCount()];
        row[rowMeta.getFieldIndex("amount")] = amount;
        row[rowMeta.getFieldIndex("yearamount")] = year;
        row[base + 2] = label;
        row[base + 4] = Boolean.FALSE;
        row[base + 7] = "1";
        return row;
    }

    private static Object add(Object a, Object b) {
        // Anything that is not a BigDecimal, null included, counts as zero, so the result is
        // always a BigDecimal and the callers' casts hold.
        BigDecimal x = a instanceof BigDecimal ? (BigDecimal) a : BigDecimal.ZERO;
        BigDecimal y = b instanceof BigDecimal ? (BigDecimal) b : BigDecimal.ZERO;
        return x.add(y);
    }
}
