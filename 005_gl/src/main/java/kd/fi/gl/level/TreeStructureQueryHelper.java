/*
 * Finds the ids of rows in an already-queried tree DataSet that lie beneath given parents, by
 * testing whether any segment of a row's long number equals a parent number. The id-based entry
 * point first queries the entity for the parents' numbers. It then hands those numbers to the
 * number-based method, which splits each long number with splitLongNumber.
 */
package kd.fi.gl.level;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 树形递归查询辅助类
 */
public class TreeStructureQueryHelper {

    /**
     * 通过父的number来查询数据集中的子id号
     * @param dataSet 查询好的树形数据集
     * @param treeStructureField 树形可能用到信息字段
     * @param parentNumberSet 父的number值集合
     * @return
     */
    public static Set<Long> queryChildIdByParentNumbers(DataSet dataSet, TreeStructureField treeStructureField, Set<String> parentNumberSet){
        Set<Long> childIdSet = new HashSet<>(64);

        for(Row row : dataSet){
            String longNumber = row.getString(treeStructureField.getLongNumber());
            Set<String> splitSet = splitLongNumber(longNumber, treeStructureField.getSplitFlag());
            // For example, long number "01!0102!010203" split on "!" gives {01, 0102, 010203}, so
            // parent number 0102 matches. A parent row whose long number ends with its own number
            // also matches itself, and an empty parent set matches nothing.
            Boolean hashParent = !Collections.disjoint(parentNumberSet, splitSet);
            if(hashParent){
                childIdSet.add(row.getLong(treeStructureField.getId()));
            }
        }

        return childIdSet;
    }

    /**
     * 通过父的id号来查询数据集中的子id号
     * @param dataSet 查询好的树形数据集
     * @param treeStructureField 树形可能用到信息字段
     * @param parentIdSet 父id集合
     * @param entityId 实体id
     * @return
     */
    public static Set<Long> queryChildIdByParentIds(DataSet dataSet, TreeStructureField treeStructureField, Set<Long> parentIdSet, String entityId){
        Set<String> parentNumberSet = new HashSet<>(64);

        QFilter pidFilter = new QFilter(treeStructureField.getId(), "in", parentIdSet);
        // Only the number column is fetched, and the try-with-resources closes the parent DataSet
        // once its numbers have been copied into the set.
        try (DataSet parentDataSet = QueryServiceHelper.queryDataSet("TreeStructureQueryHelper.queryChildByParentIds", entityId, treeStructureField.getNumber(), new QFilter[]{pidFilter}, null)) {
            for (Row row : parentDataSet) {
                parentNumberSet.add(row.getString(treeStructureField.getNumber()));
            }
        }

        Set<Long> childIdSet = queryChildIdByParentNumbers(dataSet, treeStructureField, parentNumberSet);

        return childIdSet;
    }

    private static Set<String> splitLongNumber(String orgLongNumber, String splitFlag){
        if(StringUtils.isBlank(orgLongNumber)){
            // A null or blank long number yields no segments, so that row never matches any
            // parent.
            return new HashSet<>(0);
        }
        // splitFlag is used as a regular expression here, not as a literal string.
        String[] orgNumbers = orgLongNumber.split(splitFlag);
        Set<String> orgNumberSet = new HashSet<>(Arrays.asList(orgNumbers));
        return orgNumberSet;
    }

}
