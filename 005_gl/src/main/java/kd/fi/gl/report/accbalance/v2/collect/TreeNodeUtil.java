package kd.fi.gl.report.accbalance.v2.collect;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Long-number helpers of the summary trees. A long number joins the numbers of all levels with a
 * separator ('_' for accounts, '!' for orgs); its level is the number of separators, so a top
 * number has level 0.
 */
public class TreeNodeUtil {

    private static final char ORG_SEPARATOR = '!';

    private static final String ORG_STRUCTURE = "bos_org_structure";

    private TreeNodeUtil() {
    }

    public static int getLongNumLevel(String longNum, char separator) {
        // A null long number gives 0. For example, "1001_01_02" has level 2.
        return StringUtils.countMatches(longNum, separator);
    }

    /**
     * The ancestor (or the long number itself) at the level, e.g. ("1001_01_02", 1, '_') gives
     * "1001_01"; a level under 0 gives "".
     */
    public static String getSubLongNumByLevel(String longNum, int level, char separator) {
        // Finds the separator that ends each level up to the one asked. Running out of separators
        // means the asked level is the number's own or deeper, so the whole number is returned;
        // e.g. ("1001_01", 3) gives "1001_01".
        int idx = -1;
        for (int i = 0; i <= level; i++) {
            idx = longNum.indexOf(separator, idx + 1);
            if (idx < 0) {
                return longNum;
            }
        }
        // idx stays -1 only when the loop did not run, that is, when the level is negative.
        return idx < 0 ? "" : longNum.substring(0, idx);
    }

    /**
     * The own number of the last level, e.g. "1001_01_02" gives "02".
     */
    public static String getNumByLongNum(String longNum, char separator) {
        int idx = longNum.lastIndexOf(separator);
        // No separator means a top number, which is returned whole.
        return idx < 0 ? longNum : longNum.substring(idx + 1);
    }

    /**
     * Every long number with its ancestors by level: row = long number, column = level, value = the
     * ancestor at that level (the number itself at its own level).
     */
    public static Table<String, Integer, String> getAllSuperLevelTable(Set<String> longNums, char separator) {
        Table<String, Integer, String> table = HashBasedTable.create();
        for (String longNum : longNums) {
            // Null long numbers are skipped.
            if (longNum == null) {
                continue;
            }
            int maxLevel = getLongNumLevel(longNum, separator);
            // One column per level, from 0 to the number's own. For example, "1001_01" gives 0 →
            // "1001" and 1 → "1001_01".
            for (int level = 0; level <= maxLevel; level++) {
                table.put(longNum, level, getSubLongNumByLevel(longNum, level, separator));
            }
        }
        return table;
    }

    /**
     * For the orgs in the org view: org id to long number, the ancestor table of those numbers and
     * ancestor long number to org id.
     */
    public static ThreeTuple<Map<Long, String>, Table<String, Integer, String>, Map<String, Long>> getAllSuperLevelTable(
            long viewId, Set<Long> orgs) {
        // Orgs without a row in this view are left out.
        Map<Long, String> id2LongNum = getOrgLongNums(viewId, orgs);
        Table<String, Integer, String> levelTable = getAllSuperLevelTable(new HashSet<>(id2LongNum.values()),
                ORG_SEPARATOR);
        // Maps every ancestor, the orgs themselves included, back to an org id. An ancestor with
        // no row in the view is missing from the map.
        Map<String, Long> longNum2Id = getOrgNum2IdMap(viewId, new HashSet<>(levelTable.values()));
        return new ThreeTuple<>(id2LongNum, levelTable, longNum2Id);
    }

    /**
     * The deepest level whose ancestor is shared by all the org long numbers; -1 when they share
     * none.
     */
    public static int getCommonParentLevel(Set<String> longNums) {
        if (longNums == null || longNums.isEmpty()) {
            return -1;
        }
        // Only levels that every number has can be shared, so the shallowest level bounds the
        // search.
        int minLevel = Integer.MAX_VALUE;
        for (String longNum : longNums) {
            minLevel = Math.min(minLevel, getLongNumLevel(longNum, ORG_SEPARATOR));
        }
        int common = -1;
        for (int level = 0; level <= minLevel; level++) {
            Set<String> ancestors = new HashSet<>(4);
            for (String longNum : longNums) {
                ancestors.add(getSubLongNumByLevel(longNum, level, ORG_SEPARATOR));
            }
            // Ancestors are prefixes, so once they differ no deeper level can agree. For example,
            // {"1!2!3", "1!2!4"} gives 1 and {"1!2", "3"} gives -1.
            if (ancestors.size() != 1) {
                break;
            }
            common = level;
        }
        return common;
    }

    public static Map<Long, String> getOrgLongNums(long viewId, Set<Long> orgs) {
        Map<Long, String> res = new HashMap<>(orgs.size());
        QFilter[] filters = new QFilter[] {new QFilter("view", "=", viewId), new QFilter("org", "in", orgs)};
        try (DataSet ds = QueryServiceHelper.queryDataSet(TreeNodeUtil.class.getName(), ORG_STRUCTURE,
                "org, longnumber", filters, null)) {
            for (Row row : ds) {
                // If an org has several rows, the last one read wins.
                res.put(row.getLong("org"), row.getString("longnumber"));
            }
        }
        return res;
    }

    public static Map<String, Long> getOrgNum2IdMap(long viewId, Set<String> longNums) {
        Map<String, Long> res = new HashMap<>(longNums.size());
        QFilter[] filters = new QFilter[] {new QFilter("view", "=", viewId), new QFilter("longnumber", "in", longNums)};
        try (DataSet ds = QueryServiceHelper.queryDataSet(TreeNodeUtil.class.getName(), ORG_STRUCTURE,
                "org, longnumber", filters, null)) {
            for (Row row : ds) {
                res.put(row.getString("longnumber"), row.getLong("org"));
            }
        }
        return res;
    }

    /**
     * The org long number one level up, or null for a top org.
     */
    public static String getParentOrgLongNum(String orgLongNum) {
        if (orgLongNum == null) {
            return null;
        }
        int idx = orgLongNum.lastIndexOf(ORG_SEPARATOR);
        // A separator at index 0 also counts as top. For example, "1!2!3" gives "1!2".
        return idx <= 0 ? null : orgLongNum.substring(0, idx);
    }
}
