/*
 * Turns flat account balance rows into a tree keyed by the organisation view. Each row is copied
 * with three more columns: pid, rowid and isgroupnode. A row whose org has a long number hangs
 * under a group row for its org's ancestor at the level above. That group row hangs under the next
 * one, up to the common parent level. Group rows sum the amount and count columns of matching rows
 * and are created on first use. At the end, all rows are sorted by their non-org key, then by org
 * long number.
 */
package kd.fi.gl.report.accbalance.treelist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.Table;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.ThreeTuple;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.collect.TreeNodeUtil;

/**
 * Tree display of the account balance report by organisation: every row hangs (pid) under the
 * sum row of its parent org in the org view, and each parent org up to the orgs' common parent
 * gets a group row holding the sums of its children with the same account, currency, dimension
 * group and unit.
 */
public class TreeReportHelper {

    private static final char ORG_SEPARATOR = '!';
    private static final String ROOT = "0";

    private TreeReportHelper() {
    }

    /**
     * An expression giving each row its id from the fields (those the data set has), joined by
     * "_".
     */
    public static String getRowidExpr(DataSet ds, List<String> fields) {
        RowMeta rowMeta = ds.getRowMeta();
        // Fields the data set lacks are skipped; fields [org, account, nosuch] give
        // concat(tostring(org), '_', tostring(account)).
        List<String> parts = fields.stream().filter(f -> rowMeta.getFieldIndex(f, false) != -1)
            .map(f -> "tostring(" + f + ")").collect(Collectors.toList());
        if (parts.isEmpty()) {
            // With no usable field, every row gets an empty-string id.
            return "''";
        }
        return "concat(" + String.join(", '_', ", parts) + ")";
    }

    public static DataSet rebuildDataBySumUpView(DataSet rawDs, MulOrgQPRpt qpRpt) {
        RowMeta rowMeta = rawDs.getRowMeta();
        int orgIdx = rowMeta.getFieldIndex("org", false);
        List<Object[]> rows = new ArrayList<>();
        // All rows are read into memory before building, so rawDs is consumed here.
        for (Row row : rawDs) {
            Object[] values = new Object[rowMeta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        // The three new columns sit at indexes count, count+1 and count+2, which detail and the
        // group code rely on.
        int count = rowMeta.getFieldCount();
        List<Field> fields = new ArrayList<>(Arrays.asList(rowMeta.getFields()));
        fields.add(new Field("pid", DataType.StringType));
        fields.add(new Field("rowid", DataType.StringType));
        fields.add(new Field("isgroupnode", DataType.BooleanType));
        RowMeta outMeta = new RowMeta(fields);
        // Without an org column or rows, the result is flat: every row sits under ROOT with its
        // key text as rowid.
        if (orgIdx == -1 || rows.isEmpty()) {
            List<Object[]> out = new ArrayList<>(rows.size());
            rows.forEach(values -> out.add(detail(values, count, ROOT, keyString(values, rowMeta, orgIdx))));
            return Algo.create(TreeReportHelper.class.getName()).createDataSet(out, outMeta);
        }
        boolean[] sum = new boolean[count];
        for (int i = 0; i < count; i++) {
            sum[i] = isSum(rowMeta.getDataType(i));
        }
        Set<Long> orgs = new HashSet<>();
        rows.forEach(values -> {
            // Only Long org values are looked up in the org view; rows with other org values sort
            // as unplaced rows.
            if (values[orgIdx] instanceof Long) {
                orgs.add((Long) values[orgIdx]);
            }
        });
        ThreeTuple<Map<Long, String>, Table<String, Integer, String>, Map<String, Long>> three =
            TreeNodeUtil.getAllSuperLevelTable(qpRpt.getOrgViewId(), orgs);
        Map<Long, String> id2LongNum = three.item1;
        Table<String, Integer, String> levelTable = three.item2;
        Map<String, Long> longNum2Id = three.item3;
        // Group rows are made only for ancestor levels from topLevel down, and topLevel is at
        // least 0.
        int topLevel = Math.max(TreeNodeUtil.getCommonParentLevel(new HashSet<>(id2LongNum.values())), 0);

        // sort key -> row; the org long number orders a group before the rows under it
        Map<String, Object[]> out = new LinkedHashMap<>();
        List<String[]> order = new ArrayList<>();
        for (Object[] values : rows) {
            String key = keyString(values, rowMeta, orgIdx);
            // An org with no long number in the view puts its row at ROOT. The empty sort text
            // makes the row sort first among rows sharing its key.
            String longNum = values[orgIdx] == null ? null : id2LongNum.get(values[orgIdx]);
            if (longNum == null) {
                String rowId = key + "_" + values[orgIdx];
                out.put(rowId, detail(values, count, ROOT, rowId));
                order.add(new String[] {key, "", rowId});
                continue;
            }
            int level = TreeNodeUtil.getLongNumLevel(longNum, ORG_SEPARATOR);
            // A row's parent is the group of the ancestor one level up, or ROOT once that level is
            // above topLevel.
            String parentId = level - 1 >= topLevel ? groupId(levelTable.get(longNum, level - 1), key) : ROOT;
            String rowId = key + "_" + values[orgIdx];
            out.put(rowId, detail(values, count, parentId, rowId));
            // The "~" suffix sorts after '!' and after letters and digits. An org's own row
            // therefore comes after the group rows whose long numbers extend its own, while each
            // group still sorts before the longer long numbers under it.
            order.add(new String[] {key, longNum + "~", rowId});
            for (int a = level - 1; a >= topLevel; a--) {
                String ancestor = levelTable.get(longNum, a);
                String gid = groupId(ancestor, key);
                Object[] group = out.get(gid);
                if (group == null) {
                    // A new group row copies the first matching row for its key columns and takes
                    // the ancestor's id as its org. Its summed columns restart at Integer 0 for
                    // integer columns, or BigDecimal zero otherwise.
                    group = Arrays.copyOf(values, count + 3);
                    group[orgIdx] = longNum2Id.get(ancestor);
                    for (int i = 0; i < count; i++) {
                        if (sum[i]) {
                            group[i] = rowMeta.getDataType(i) == DataType.IntegerType ? (Object) 0 : BigDecimal.ZERO;
                        }
                    }
                    group[count] = a - 1 >= topLevel ? groupId(levelTable.get(longNum, a - 1), key) : ROOT;
                    group[count + 1] = gid;
                    group[count + 2] = Boolean.TRUE;
                    out.put(gid, group);
                    order.add(new String[] {key, ancestor, gid});
                }
                // Only BigDecimal and Integer values are added, so a null amount leaves the group
                // total unchanged.
                for (int i = 0; i < count; i++) {
                    if (sum[i] && values[i] instanceof BigDecimal) {
                        group[i] = ((BigDecimal) group[i]).add((BigDecimal) values[i]);
                    } else if (sum[i] && values[i] instanceof Integer) {
                        group[i] = (Integer) group[i] + (Integer) values[i];
                    }
                }
            }
        }
        // Sorting by key, then org long number, keeps each account's groups together, with every
        // group ahead of the rows under it.
        order.sort((x, y) -> x[0].equals(y[0]) ? x[1].compareTo(y[1]) : x[0].compareTo(y[0]));
        List<Object[]> result = order.stream().map(o -> out.get(o[2])).collect(Collectors.toList());
        return Algo.create(TreeReportHelper.class.getName()).createDataSet(result, outMeta);
    }

    /** Amounts and counts are summed; every other column identifies the row. */
    private static boolean isSum(DataType type) {
        return type == DataType.BigDecimalType || type == DataType.IntegerType;
    }

    private static String groupId(String orgLongNum, String key) {
        // A group id pairs the ancestor long number with the row key, so ancestor A with key
        // "1001|CNY|" becomes g_A_1001|CNY|.
        return "g_" + orgLongNum + "_" + key;
    }

    private static Object[] detail(Object[] values, int count, String pid, String rowId) {
        Object[] row = Arrays.copyOf(values, count + 3);
        row[count] = pid;
        row[count + 1] = rowId;
        row[count + 2] = Boolean.FALSE;
        return row;
    }

    /** The row's values other than the org and the amounts, as one text. */
    private static String keyString(Object[] values, RowMeta rowMeta, int orgIdx) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i == orgIdx || isSum(rowMeta.getDataType(i))) {
                continue;
            }
            // A null value adds an empty part, and every part ends in '|', so the values 1001 and
            // null give "1001||".
            sb.append(values[i] == null ? "" : values[i].toString()).append('|');
        }
        return sb.toString();
    }
}
