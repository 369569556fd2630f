/*
 * Plugs cash flow item behaviour into the base data control framework for the gl_cashflowitem
 * entity. Assign and unassign checks run only when cash flow item versioning is enabled: the work
 * goes to HandleBeforeAssign or HandleBeforeUnAssign, and their result map is copied into an
 * ExtActionInfo built with false. With versioning off, an ExtActionInfo built with true is
 * returned and no check runs. It also relinks tree nodes to their parents by number.
 */
package kd.fi.gl.formplugin.cfitem.bdctl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.annotation.BaseDataCtrlBusinessSPIParam;
import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.bd.ext.pojo.ExtActionInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.util.CashflowItemVersionUtil;
import kd.fi.gl.formplugin.cfitem.bdctl.assign.HandleBeforeAssign;
import kd.fi.gl.formplugin.cfitem.bdctl.unassign.HandleBeforeUnAssign;

@BaseDataCtrlBusinessSPIParam(entityIds = "gl_cashflowitem")
public class CashflowItemSubExtServiceImpl implements IBaseDataSubExtService {
  public boolean isEnableVersion(String entityId) {
    return "gl_cashflowitem".equals(entityId) && CashflowItemVersionUtil.isEnableVersion();
  }

  public ExtActionInfo beforeUnAssign(String entityId, Map<Long, Set<Long>> cancelDataMap) {
    ExtActionInfo info = null;
    boolean enableVersion = CashflowItemVersionUtil.isEnableVersion();
    if (enableVersion) {
      Map<Long, Map<Long, String>> map = new HandleBeforeUnAssign(entityId, cancelDataMap).handle();
      info = new ExtActionInfo(false);
      info.getData().putAll(map);
    } else {
      info = new ExtActionInfo(true);
    }
    return info;
  }

  public ExtActionInfo handleBeforeAssign(String entityId, Long assignOrgId, List<Long> dataIds, List<Long> orgIds) {
    boolean enableVersion = CashflowItemVersionUtil.isEnableVersion();
    ExtActionInfo info = null;
    if (enableVersion) {
      Map<Long, Map<Long, String>> map = (new HandleBeforeAssign(entityId, assignOrgId, dataIds, orgIds)).handle();
      info = new ExtActionInfo(false);
      info.getData().putAll(map);
    } else {
      info = new ExtActionInfo(true);
    }
    return info;
  }

  /**
   * Indexes the nodes by their text, which serves as the item number. When two nodes share a text,
   * each record's enddate is loaded and the node with the strictly later date is kept; otherwise
   * the second node wins.
   */
  public List<TreeNode> buildIntegrityNodes(Collection<TreeNode> nodes) {
    Map<String, TreeNode> nodeMap = nodes.stream()
            .collect(Collectors.toMap(x -> x.getText(), x -> x, (x1, x2) -> {
              DynamicObject account1 = BusinessDataServiceHelper.loadSingle(x1.getId(),"gl_cashflowitem", "enddate");
              DynamicObject account2 = BusinessDataServiceHelper.loadSingle(x2.getId(),"gl_cashflowitem", "enddate");
              return account1.getDate("enddate").compareTo(account2.getDate("enddate")) > 0 ? x1 : x2;
            }));
    for (TreeNode node : nodes) {
      if (node.getParentid() != null && !node.getParentid().equals("")) {
        // The parent's number is the second-to-last segment of the '@'-separated long text, for
        // example 'A@B@C' gives 'B'. Nodes whose parent number is not in the index keep their old
        // parent id.
        String longText = node.getLongText();
        String[] split = longText.split("@");
        String parentNumber = split[split.length - 2];
        if (nodeMap.get(parentNumber) != null) {
          node.setParentid(nodeMap.get(parentNumber).getId());
          List<TreeNode> children = nodeMap.get(parentNumber).getChildren();
          if (children == null) {
            children = new ArrayList<>();
            nodeMap.get(parentNumber).setChildren(children);
          }
          children.add(node);
        }
      }
    }
    // Returns every input node, roots and children alike, with parent ids and child lists updated
    // in place.
    return new ArrayList<>(nodes);
  }

  /**
   * Ignores its arguments and always yields an empty list.
   */
  public List<TreeNode> getNodesByParentIds(String entity, List<Long> pIds, QFilter filter, String selectFields) {
    return Collections.emptyList();
  }
}
