/*
 * Gathers, once at construction, the context an assign check over cash flow items needs. The
 * target organizations form a parent/child tree keyed by org id, and the items form a tree keyed
 * by item number. The constructor reads the control strategy from the first selected item, then
 * builds the org tree from that strategy, then builds the number tree, so that order must hold.
 * The number tree covers the selected items, their ancestors, and every item visible to the
 * assigning org that shares a master id or a number with them. Getters and setters expose the maps
 * to callers.
 */
package kd.fi.gl.formplugin.cfitem.bdctl.assign;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.vo.AssignOrgTreeNode;
import kd.fi.gl.formplugin.cfitem.bdctl.CashFlowItemNumTreeNode;

public class AssignCtx implements Serializable {

  private static final long serialVersionUID = -8151636715987600933L;

  /**
   * Created empty here; nothing in this class fills it, so callers read and fill it through the
   * getter.
   */
  private Map<Long, Map<Long, String>> assignCheckResMap;

  private Long assignOrgID;

  private List<Long> dataIds;

  private List<Long> orgIds;

  private Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap;

  private Map<String, CashFlowItemNumTreeNode> cashFlowItemNumTreeNodeMap;

  /**
   * Control strategy string read from the first selected item. The values '1' and '2' select the
   * two ways buildOrgNodes links orgs; any other value leaves the org tree empty.
   */
  private String ctrlstrategy;


  public AssignCtx(String entityId, Long assignOrgID, List<Long> dataIds, List<Long> orgIds) {
    this.assignOrgID = assignOrgID;
    this.dataIds = dataIds;
    this.orgIds = orgIds;
    this.assignOrgTreeNodeMap = new HashMap<>(16);
    this.cashFlowItemNumTreeNodeMap = new HashMap<>(16);
    this.assignCheckResMap = new HashMap<>(16);
    // dataIds must hold at least one id. Only the first item's strategy is read and applied to the
    // whole batch, and it must be set before buildOrgNodes branches on it.
    this.initCtrlstrategy(dataIds.get(0));
    this.buildOrgNodes();
    this.buildCashFlowItemNumNodes();
  }

  private void initCtrlstrategy(Long dataId) {
    DynamicObject cashFlowItem = BusinessDataServiceHelper.loadSingle(dataId, "gl_cashflowitem");
    this.ctrlstrategy = cashFlowItem.getString("ctrlstrategy");
  }

  private void buildOrgNodes() {
    // A null or empty orgIds list falls to the else branch and raises a KDBizException instead of
    // building anything.
    if (null != this.orgIds && this.orgIds.size() != 0) {
      if (this.ctrlstrategy.equals("1")) {
        // Reads each target org and its parent from the org structure in view 10, so parents come
        // from the stored hierarchy rather than from the assigning org.
        QFilter f2 = new QFilter("view", "=", Integer.valueOf(10));
        QFilter f3 = new QFilter("org", "in", this.orgIds);
        DataSet dt = QueryServiceHelper.queryDataSet("getUseregParams", "bos_org_structure", "org,parent", new QFilter[] { f2, f3 }, null);
        Throwable primaryError = null;

        try {
          for (Row row : dt) {
            Long orgId = row.getLong("org");
            AssignOrgTreeNode curorgNode = this.assignOrgTreeNodeMap.get(orgId);
            if (null == curorgNode) {
              curorgNode = new AssignOrgTreeNode(orgId);
              curorgNode.setParentId(row.getLong("parent"));
              this.assignOrgTreeNodeMap.put(orgId, curorgNode);
            }
          }
        } catch (Throwable error) {
          primaryError = error;
          throw error;
        } finally {
          // Closes the DataSet on every path. When the loop has thrown, a failure in close is
          // attached as a suppressed exception so the first error still propagates.
          if (dt != null) {
            if (primaryError != null) {
              try {
                dt.close();
              } catch (Throwable closeError) {
                primaryError.addSuppressed(closeError);
              }
            } else {
              dt.close();
            }
          }

        }

        Set<Long> assignOrgIds = this.assignOrgTreeNodeMap.keySet();
        // Iterates a copy of the keys because computeIfAbsent below can add parent orgs to the
        // map, which would otherwise change the key set being looped over.
        assignOrgIds = new HashSet<>(assignOrgIds);

        for (Long assignOrgId : assignOrgIds) {
          AssignOrgTreeNode curOrgNode = this.assignOrgTreeNodeMap.get(assignOrgId);
          Long parentOrgId = curOrgNode.getParentId();
          // Parents outside orgIds are added as new nodes built from their id alone, so the tree
          // may have several roots. For example, orgs 5 and 6 under parent 1 give node 1 with
          // children 5 and 6.
          AssignOrgTreeNode parentOrgNode = this.assignOrgTreeNodeMap.computeIfAbsent(parentOrgId, (k) -> {
            return new AssignOrgTreeNode(k);
          });
          parentOrgNode.getChildIds().add(assignOrgId);
        }
      } else if (this.ctrlstrategy.equals("2")) {
        // Every target org becomes a direct child of assignOrgID here, whatever the stored
        // hierarchy says.
        for (Long orgId : this.orgIds) {
          AssignOrgTreeNode curorgNode = this.assignOrgTreeNodeMap.get(orgId);
          if (null == curorgNode) {
            curorgNode = new AssignOrgTreeNode(orgId);
            curorgNode.setParentId(this.assignOrgID);
            this.assignOrgTreeNodeMap.put(orgId, curorgNode);
          }
        }

        AssignOrgTreeNode parentOrgNode = this.assignOrgTreeNodeMap.computeIfAbsent(this.assignOrgID, (k) -> {
          return new AssignOrgTreeNode(k);
        });
        parentOrgNode.getChildIds().addAll(this.orgIds);
      }

    } else {
      throw new KDBizException(new ErrorCode("common", "%s"), new Object[] { ResManager.loadKDString("\u5206\u914d\u7ec4\u7ec7\u4e3a\u7a7a", "AssignCtx_0", "fi-bd-common", new Object[0]) });
    }
  }


  private void buildCashFlowItemNumNodes() {
    // pidSet collects parent ids still to be loaded, and masteridSet collects the master ids whose
    // versions are fetched later.
    Set<Long> pidSet = new HashSet<>(this.dataIds.size());
    Set<Long> masteridSet = new HashSet<>(this.dataIds.size());
    DynamicObject[] cashFlowItems = BusinessDataServiceHelper.load(this.dataIds.toArray(), EntityMetadataCache.getDataEntityType("gl_cashflowitem"));

    for (DynamicObject cashFlowItem : cashFlowItems) {
      masteridSet.add(cashFlowItem.getLong("masterid"));
      String number = cashFlowItem.getString("number");
      CashFlowItemNumTreeNode node = this.cashFlowItemNumTreeNodeMap.computeIfAbsent(number, (k) -> {
        return new CashFlowItemNumTreeNode(k);
      });
      String pnumber = cashFlowItem.getString("parent.number");
      // Top-level items have no parent number and are added as nodes without a pnumber.
      if (StringUtils.isNotEmpty(pnumber)) {
        node.setPnumber(pnumber);
        CashFlowItemNumTreeNode pnode = this.cashFlowItemNumTreeNodeMap.computeIfAbsent(pnumber, (k) -> {
          return new CashFlowItemNumTreeNode(k);
        });
        pnode.getChildNumbers().add(number);
        pidSet.add(cashFlowItem.getLong("parent.id"));
      }
    }

    if (pidSet.size() > 0) {
      // Walks up the parent chain only when some selected item has a parent. The new HashSet means
      // ids gathered there do not change this.dataIds.
      this.fixAcctTreeDataComplete(new HashSet<>(this.dataIds), pidSet, masteridSet);
    }

    // Restricts both following queries to items the assigning org can see, using the base data
    // filter for assignOrgID.
    QFilter forgid = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", this.assignOrgID);
    QFilter numberFilter = new QFilter("number", "in", this.cashFlowItemNumTreeNodeMap.keySet());
    DataSet ds = QueryServiceHelper.queryDataSet("AssignCtx.buildCashFlowItemNumNodes", "gl_cashflowitem", "masterid", new QFilter[] { forgid, numberFilter }, null);
    Throwable primaryError = null;

    try {
      for (Row row : ds) {
        // Adds the master ids of visible items that share a number with any node collected so far,
        // so items with the same number but a different master are also covered.
        masteridSet.add(row.getLong("masterid"));
      }
    } catch (Throwable error) {
      primaryError = error;
      throw error;
    } finally {
      if (ds != null) {
        if (primaryError != null) {
          try {
            ds.close();
          } catch (Throwable closeError) {
            primaryError.addSuppressed(closeError);
          }
        } else {
          ds.close();
        }
      }

    }

    QFilter masteridFilter = new QFilter("masterid", "in", masteridSet);
    // Fetches every visible version of each collected master id, with its long number, so numbers
    // can be grouped per master.
    DataSet ds1 = QueryServiceHelper.queryDataSet("AssignCtx.buildCashFlowItemNumNodes", "gl_cashflowitem", "id,number,masterid,longnumber", new QFilter[] { forgid, masteridFilter }, null);
    Throwable primaryError1 = null;

    try {
      Map<Long, Map<String, String>> demoMap = new HashMap<>(16);

      for (Row row : ds1) {
        // Groups rows by master id, then maps long number to number. A repeated long number within
        // one master keeps the last row's number.
        demoMap.computeIfAbsent(row.getLong("masterid"), (k) -> {
          return new HashMap<>(16);
        }).put(row.getString("longnumber"), row.getString("number"));
      }

      // 同一主数据有多个编码时，按长编码长度排序，依次挂到前一个编码之下
      for (Map.Entry<Long, Map<String, String>> entry : demoMap.entrySet()) {
        Map<String, String> value = entry.getValue();
        if (value.size() > 1) {
          List<String> longNumbers = new ArrayList<>(value.keySet());
          longNumbers.sort(Comparator.comparingInt(String::length));

          for(int i = 0; i < longNumbers.size(); ++i) {
            String longNumberNt = longNumbers.get(i);
            String numberNt = value.get(longNumberNt);
            CashFlowItemNumTreeNode node = this.cashFlowItemNumTreeNodeMap.computeIfAbsent(numberNt, (k) -> {
              return new CashFlowItemNumTreeNode(k);
            });
            // For example, long numbers '01' and '01.02' with numbers A and B give B a pnumber of
            // A and add B to A's children.
            if (i > 0) {
              String longPnumberNt = longNumbers.get(i - 1);
              String pnumberNt = value.get(longPnumberNt);
              node.setPnumber(pnumberNt);
              CashFlowItemNumTreeNode pnode = this.cashFlowItemNumTreeNodeMap.computeIfAbsent(pnumberNt, (k) -> {
                return new CashFlowItemNumTreeNode(k);
              });
              pnode.getChildNumbers().add(numberNt);
            }
          }
        }
      }
    } catch (Throwable error) {
      primaryError1 = error;
      throw error;
    } finally {
      if (ds1 != null) {
        if (primaryError1 != null) {
          try {
            ds1.close();
          } catch (Throwable closeError) {
            primaryError1.addSuppressed(closeError);
          }
        } else {
          ds1.close();
        }
      }

    }

    // Final pass that links every node with a pnumber into its parent's child numbers, so the tree
    // agrees whichever earlier step set the pnumber.
    Set<Map.Entry<String, CashFlowItemNumTreeNode>> entries = this.cashFlowItemNumTreeNodeMap.entrySet();
    Iterator<Map.Entry<String, CashFlowItemNumTreeNode>> iterator = entries.iterator();

    while(iterator.hasNext()) {
      Map.Entry<String, CashFlowItemNumTreeNode> treeNodeEntry = iterator.next();
      CashFlowItemNumTreeNode node = treeNodeEntry.getValue();
      String pnumber = node.getPnumber();
      if (StringUtils.isNotEmpty(pnumber)) {
        CashFlowItemNumTreeNode parentOrgNode = this.cashFlowItemNumTreeNodeMap.computeIfAbsent(pnumber, (k) -> {
          return new CashFlowItemNumTreeNode(k);
        });
        parentOrgNode.getChildNumbers().add(treeNodeEntry.getKey());
      }
    }

  }

  /**
   * Loads parents one level per pass. Each pass records their ids and master ids, queues their own
   * parents, and links each parent to its parent by number, stopping when a pass finds no parent
   * id other than 0. Each loaded parent's node already exists, since it was added as a pnode when
   * its child was linked.
   */
  private void fixAcctTreeDataComplete(Set<Long> dataIDs, Set<Long> pidSet, Set<Long> masteridSet) {
    do {
      DynamicObject[] accts = BusinessDataServiceHelper.load(pidSet.toArray(), EntityMetadataCache.getDataEntityType("gl_cashflowitem"));
      pidSet.clear();

      for (DynamicObject acct : accts) {
        String number = acct.getString("number");
        dataIDs.add((Long)acct.getPkValue());
        masteridSet.add(acct.getLong("masterid"));
        if (acct.getLong("parent.id") != 0L) {
          pidSet.add(acct.getLong("parent.id"));
        }

        CashFlowItemNumTreeNode node = this.cashFlowItemNumTreeNodeMap.get(number);
        String pnumber = acct.getString("parent.number");
        if (StringUtils.isNotEmpty(pnumber)) {
          node.setPnumber(pnumber);
          CashFlowItemNumTreeNode pnode = this.cashFlowItemNumTreeNodeMap.computeIfAbsent(pnumber, (k) -> {
            return new CashFlowItemNumTreeNode(k);
          });
          pnode.getChildNumbers().add(number);
        }
      }
    } while(pidSet.size() > 0);

  }

  public Long getAssignOrgID() {
    return this.assignOrgID;
  }

  public void setAssignOrgID(Long assignOrgID) {
    this.assignOrgID = assignOrgID;
  }

  public Map<Long, AssignOrgTreeNode> getAssignOrgTreeNodeMap() {
    return this.assignOrgTreeNodeMap;
  }

  public void setAssignOrgTreeNodeMap(Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap) {
    this.assignOrgTreeNodeMap = assignOrgTreeNodeMap;
  }

  public Map<String, CashFlowItemNumTreeNode> getCashFlowItemNumTreeNodeMap() {
    return this.cashFlowItemNumTreeNodeMap;
  }

  public void setCashFlowItemNumTreeNodeMap(Map<String, CashFlowItemNumTreeNode> cashFlowItemNumTreeNodeMap) {
    this.cashFlowItemNumTreeNodeMap = cashFlowItemNumTreeNodeMap;
  }

  public List<Long> getOrgIds() {
    return this.orgIds;
  }

  public void setOrgIds(List<Long> orgIds) {
    this.orgIds = orgIds;
  }

  public String getCtrlstrategy() {
    return this.ctrlstrategy;
  }

  public void setCtrlstrategy(String ctrlstrategy) {
    this.ctrlstrategy = ctrlstrategy;
  }

  public Map<Long, Map<Long, String>> getAssignCheckResMap() {
    return this.assignCheckResMap;
  }

  public void setAssignCheckResMap(Map<Long, Map<Long, String>> assignCheckResMap) {
    this.assignCheckResMap = assignCheckResMap;
  }

  public List<Long> getDataIds() {
    return this.dataIds;
  }

  public void setDataIds(List<Long> dataIds) {
    this.dataIds = dataIds;
  }
}
