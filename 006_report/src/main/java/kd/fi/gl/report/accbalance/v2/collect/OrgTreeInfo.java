/*
 * Loads organisation-tree lookups for a view in the constructor, through TreeNodeUtil. It keeps
 * each org's long number, a table of every ancestor level of those long numbers split on '!', ids
 * for all the numbers in that table, and a common parent level computed from the orgs' long
 * numbers. Getters return these stored results without further queries.
 */
package kd.fi.gl.report.accbalance.v2.collect;

import com.google.common.collect.Table;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.ThreeTuple;

public class OrgTreeInfo {
    private final Map<Long, String> id2LongNum;

    private final Table<String, Integer, String> levelTable;

    private final Map<String, Long> longNum2id;

    private final int commonParentLevel;

    public OrgTreeInfo(long viewId, Set<Long> orgs) {
        id2LongNum = TreeNodeUtil.getOrgLongNums(viewId, orgs);

        Set<String> longNums = new HashSet<>(id2LongNum.values());
        levelTable = TreeNodeUtil.getAllSuperLevelTable(longNums, '!');

        // Ids are fetched for every number in the level table, so ancestor orgs get ids too, not
        // just the requested orgs.
        longNum2id = TreeNodeUtil.getOrgNum2IdMap(viewId, new HashSet<>(levelTable.values()));
        commonParentLevel = TreeNodeUtil.getCommonParentLevel(new HashSet<>(id2LongNum.values()));
    }

    public ThreeTuple<Map<Long, String>, Table<String, Integer, String>, Map<String, Long>> getThree() {
        return new ThreeTuple<>(id2LongNum, levelTable, longNum2id);
    }

    public int getCommonParentLevel() {
        return commonParentLevel;
    }
}
