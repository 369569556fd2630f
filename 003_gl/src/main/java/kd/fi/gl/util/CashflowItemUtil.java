/*
 * Builds a tree of cash flow items from one query. Rows become TreeNodes keyed by long number, and
 * each node is attached to the node whose long number is its own without the last "@" segment.
 * Nodes whose parent is not in the results are returned as roots.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 现金流量项目工具类
 */
public class CashflowItemUtil {

    /**
     * 获取子节点
     */
    public static List<TreeNode> getChildNodes(List<QFilter> filter, String longNumber, String curNodeId) {
        List<TreeNode> list = new ArrayList<>();
        TreeNode node = null;

        Map<String, TreeNode> map = new HashMap<>();
        if (StringUtils.isNotEmpty(longNumber)) {
            // Adds to the caller's filter list, so that list is changed. The pattern
            // "longNumber@%" matches only descendants, not the node itself, so its direct children
            // become roots.
            filter.add(new QFilter("longnumber", "like", longNumber + "@%"));
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("CashflowItemList#buildChildNode",
                "gl_cashflowitem", "id, name, number, longnumber, parent", filter.toArray(new QFilter[0]),
                "number")) {
            for (Row row : dataSet) {
                node = new TreeNode();
                node.setId(row.getString("id"));
                String name = row.getString("name") == null ? "" : row.getString("name");
                node.setText(name);
                node.setLongNumber(row.getString("longnumber") == null ? "" : row.getString("longnumber"));
                node.setParentid(row.getString("parent"));

                map.put(row.getString("longnumber"), node);
                list.add(node);
            }
        }

        List<TreeNode> result = new ArrayList<>();

        for (TreeNode nodes : list) {
            // Example: "1001@02@3" gives parent key "1001@02"; a long number without "@" gives an
            // empty key.
            String parentNumber = nodes.getLongNumber().lastIndexOf("@") == -1 ? "" : nodes.getLongNumber().substring(0, nodes.getLongNumber().lastIndexOf("@"));
            TreeNode parentNode = map.get(parentNumber);
            if (parentNode != null) {
                parentNode.addChild(nodes);
                nodes.setParentid(map.get(parentNumber).getId());
            } else {
                // 查询结果中找不到父节点的作为根节点返回
                result.add(nodes);
            }
        }
        // Only a null longNumber triggers this; an empty string skips both the filter and this
        // reset.
        if (longNumber == null) {
            // 未指定长编码时, 将根节点的父节点设置为当前节点
            result.forEach(x -> x.setParentid(curNodeId));
        }
        return result;
    }

}
