/*
 * Rolls leaf-account balances up the account tree. The caller's chosen columns are read from every
 * balance row. Each row is added as a leaf row, and copies of it with the account swapped for each
 * ancestor are added as non-leaf rows. Rows sharing every non-summed value and the leaf flag are
 * merged by adding their summed columns. The parent map from buildParentMap drives the climb, and
 * the input data set is consumed and closed.
 */
package kd.fi.gl.report.accbalance.export;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.service.balance.account.IAccountTreeModel;

/**
 * Rolls leaf-account balances up the account tree: every row is kept as a leaf row
 * (_tag_leaf = true) and added once more to each of its parent accounts (_tag_leaf = false);
 * rows with the same account and dimensions are summed.
 */
public class BalanceSumService {

    public static final String TAG_LEAF = "_tag_leaf";

    private static final String ACCOUNT = "account";

    private static final String COUNT = "count";

    private BalanceSumService() {
    }

    /**
     * @param accountKey the tree column the balance's account values refer to ("id" or "masterid")
     * @param fields the balance columns to keep, comma separated
     * @param maxLevels how many parent levels to add; negative for all
     */
    public static DataSet sumAccountBalance(DataSet balance, IAccountTreeModel accountModel, QueryParam param,
            String accountKey, String fields, int maxLevels) {
        // Column names are trimmed and empty entries are dropped, so "account, debit,,count" gives
        // three columns.
        String[] names = Arrays.stream(fields.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .toArray(String[]::new);
        RowMeta srcMeta = balance.getRowMeta();
        List<Field> outFields = new ArrayList<>(names.length + 1);
        boolean[] sumField = new boolean[names.length];
        int accountIdx = -1;
        for (int i = 0; i < names.length; i++) {
            DataType type = srcMeta.getDataType(names[i]);
            outFields.add(new Field(names[i], type));
            // A column is summed if it is BigDecimal or is named count in any letter case; every
            // other column becomes part of the grouping key.
            sumField[i] = type == DataType.BigDecimalType || COUNT.equalsIgnoreCase(names[i]);
            if (ACCOUNT.equalsIgnoreCase(names[i])) {
                accountIdx = i;
            }
        }
        // The leaf flag is always the last output column, at index names.length.
        outFields.add(new Field(TAG_LEAF, DataType.BooleanType));
        RowMeta outMeta = new RowMeta(outFields);
        Map<Long, Long> parentOf = buildParentMap(accountModel, accountKey);

        Map<List<Object>, Object[]> sums = new LinkedHashMap<>();
        for (Row row : balance) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
            }
            // Every input row is kept as a leaf row, even when it has no account to roll up.
            add(sums, values, sumField, Boolean.TRUE);
            if (accountIdx < 0 || values[accountIdx] == null) {
                continue;
            }
            Long account = toLong(values[accountIdx]);
            int level = 0;
            Long parent = parentOf.get(account);
            // The climb stops when there is no parent, the parent is 0, an account is its own
            // parent, or maxLevels levels have been added. With maxLevels 1, only the direct
            // parent gets a copy.
            while (parent != null && parent != 0L && !parent.equals(account) && (maxLevels < 0 || level < maxLevels)) {
                // Each level gets its own array because only the account value changes from level
                // to level.
                Object[] up = values.clone();
                up[accountIdx] = parent;
                add(sums, up, sumField, Boolean.FALSE);
                account = parent;
                parent = parentOf.get(account);
                level++;
            }
        }
        // The input is closed once all rows are read, so callers must not use it again.
        balance.close();
        // Rows come out in the order each key was first seen, because sums is a LinkedHashMap.
        return Algo.create(BalanceSumService.class.getName()).createDataSet(sums.values(), outMeta);
    }

    private static void add(Map<List<Object>, Object[]> sums, Object[] values, boolean[] sumField, Boolean leaf) {
        // The key holds the non-summed values plus the leaf flag, so a leaf row and a rolled-up
        // row for the same account never merge.
        List<Object> key = new ArrayList<>(values.length + 1);
        for (int i = 0; i < values.length; i++) {
            if (!sumField[i]) {
                key.add(values[i]);
            }
        }
        key.add(leaf);
        Object[] target = sums.get(key);
        if (target == null) {
            // The first row for a key is copied and gets the leaf flag appended; later rows only
            // add into this copy.
            target = Arrays.copyOf(values, values.length + 1);
            target[values.length] = leaf;
            sums.put(key, target);
            return;
        }
        for (int i = 0; i < values.length; i++) {
            if (sumField[i]) {
                target[i] = plus(target[i], values[i]);
            }
        }
    }

    private static Object plus(Object a, Object b) {
        // A null counts as nothing; if both values are null, the result stays null.
        if (b == null) {
            return a;
        }
        if (a == null) {
            return b;
        }
        // Mixed values go through their text forms, so 1.50 plus 2 gives 3.50 as a BigDecimal.
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            return new BigDecimal(a.toString()).add(new BigDecimal(b.toString()));
        }
        if (a instanceof Integer && b instanceof Integer) {
            return (Integer) a + (Integer) b;
        }
        // Other number pairs are added as long, so Integer 2 plus Long 3 gives Long 5.
        return ((Number) a).longValue() + ((Number) b).longValue();
    }

    private static Long toLong(Object o) {
        // Text that is not a number throws NumberFormatException.
        return o instanceof Number ? ((Number) o).longValue() : Long.valueOf(o.toString());
    }

    /**
     * Parent of each account, both keyed and valued by the chosen tree column. The tree rows are
     * {id, masterid, parent, org, longnumber}; the parent may be given as an id or a master id.
     */
    private static Map<Long, Long> buildParentMap(IAccountTreeModel accountModel, String accountKey) {
        // The first pass maps each row's id and masterid to the key column. A missing masterid
        // falls back to the id. For each masterid, the first row seen wins.
        boolean byMaster = "masterid".equalsIgnoreCase(accountKey);
        List<Object[]> rows = accountModel.getAccountTreeData();
        Map<Long, Long> masterToKey = new HashMap<>(rows.size());
        Map<Long, Long> idToKey = new HashMap<>(rows.size());
        for (Object[] r : rows) {
            Long id = r[0] == null ? null : toLong(r[0]);
            Long master = r[1] == null ? id : toLong(r[1]);
            Long key = byMaster ? master : id;
            if (id != null) {
                idToKey.put(id, key);
            }
            if (master != null) {
                masterToKey.putIfAbsent(master, key);
            }
        }
        Map<Long, Long> parentOf = new HashMap<>(rows.size());
        // The second pass resolves each parent as an id first and then as a masterid. Example with
        // the masterid key: row {11, 1, parent 20} and row {20, 2, none} give parentOf {1 → 2}.
        for (Object[] r : rows) {
            if (r[0] == null || r[2] == null) {
                continue;
            }
            Long key = idToKey.get(toLong(r[0]));
            Long parent = toLong(r[2]);
            Long parentKey = idToKey.containsKey(parent) ? idToKey.get(parent) : masterToKey.get(parent);
            if (parentKey != null) {
                parentOf.put(key, parentKey);
            }
        }
        return parentOf;
    }
}
