/*
 * Builds, from a map of cash flow item id to organization ids, everything needed to cancel those
 * assignments, all inside the constructor. It copies the ids, joins the organization sets and
 * reads the control strategy of one item. It then builds organization tree nodes whose shape
 * depends on that strategy, and loads the items and walks up to every ancestor to build a tree
 * keyed by item number. Last, it records the cancelled ids per organization and number. Results
 * are exposed through getters, and an empty unAssignCheckResMap is set up alongside.
 */
package kd.fi.gl.formplugin.cfitem.bdctl.unassign;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.vo.AssignOrgTreeNode;
import kd.fi.gl.formplugin.cfitem.bdctl.CashFlowItemNumTreeNode;

/**
 * 现金流量项目取消分配上下文信息
 */

public class UnAssignCtx implements Serializable {

    /**
     * 取消分配校验结果
     */
    private Map<Long, Map<Long, String>> unAssignCheckResMap;

    /**
     * 每个组织待处理的信息
     */
    private Map<Long, Map<String, OrgCashFlowItemInfo>> orgAndDatas;

    /**
     * 待处理组织
     */
    private Set<Long> orgIds;

    /**
     * 取消分配的基础资料ids
     */
    private Set<Long> dataIds;

    /**
     * Read from the gl_cashflowitem record of one cancelled id in initCtrlstrategy; buildOrgNodes
     * branches on its value.
     */
    private String ctrlstrategy;

    /**
     * 取消分配的基础资料id和number映射
     */
    private Map<Long, String> dataIdNumbers;


    /**
     * 现金流量项目树结构节点
     */
    private Map<String, CashFlowItemNumTreeNode> cashFlowItemNumTreeNodeMap;

    /**
     * 组织树节点
     */
    private Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap;

    /**
     * Keys of cancelDataMap are item ids, and values are the organization ids to cancel for;
     * orgIds is the union of all non-null value sets. For example, {10={1,2}, 11={2,3}, 12=null}
     * gives dataIds {10,11,12} and orgIds {1,2,3}. The maps must exist before init runs, since
     * init fills them.
     */
    public UnAssignCtx(Map<Long, Set<Long>> cancelDataMap) {

        // 复制一份，后续会补充上级现金流量项目的id
        this.dataIds = new HashSet<>(cancelDataMap.keySet());
        this.orgIds = cancelDataMap.entrySet().stream()
                .filter(x -> x.getValue() != null)
                .map(x -> x.getValue())
                .flatMap(x -> x.stream())
                .collect(Collectors.toSet());
        // Sized from the cancelled ids only; buildCashFlowItemNumNodes fills it before dataIds
        // grows with ancestors.
        this.dataIdNumbers = new HashMap<>(this.dataIds.size());
        this.orgAndDatas = new HashMap<>(16);
        this.unAssignCheckResMap = new HashMap<>(16);
        init();
    }

    /**
     * The order matters. buildOrgNodes branches on ctrlstrategy, so the strategy is read first.
     * buildOrgAndDatas iterates dataIdNumbers, which buildCashFlowItemNumNodes fills. The method
     * is declared final so a subclass cannot override a method the constructor calls.
     */
    protected final void init() {
        // 构建组织树
        this.assignOrgTreeNodeMap = new HashMap<>(orgIds.size());
        // 构建现金流量项目树
        this.cashFlowItemNumTreeNodeMap = new HashMap<>(dataIds.size());
        // 初始策略
        this.initCtrlstrategy(dataIds.iterator().next());
        this.buildOrgNodes();
        this.buildCashFlowItemNumNodes();
        this.buildOrgAndDatas();
    }

    private void initCtrlstrategy(Long dataId) {
        DynamicObject cashFlowItem = BusinessDataServiceHelper.loadSingle(dataId, "gl_cashflowitem");
        this.ctrlstrategy = cashFlowItem.getString("ctrlstrategy");
    }

    /**
     * 构建组织和基础资料的 map map<orgId,Map<cashFlowItemNumber,OrgCashFlowItemInfo>>
     */
    private void buildOrgAndDatas() {
        // Builds the cross product of items and organizations: 2 items and 3 organizations give 6
        // entries, each holding the ids with that number. Parents found while walking up the tree are not in
        // dataIdNumbers, so they get no entry here.
        for (Map.Entry<Long, String> dataIdNumbersEntry : dataIdNumbers.entrySet()) {
            Long cashFlowItemId = dataIdNumbersEntry.getKey();
            String cashFlowItemNumber = dataIdNumbersEntry.getValue();
            for (Long orgId : orgIds) {
                // Example: ids 10 and 11 both numbered 1001, with organization 5, give orgAndDatas
                // {5={1001: ids {10,11}}}.
                OrgCashFlowItemInfo orgCashFlowItemInfo = orgAndDatas.computeIfAbsent(orgId, k -> new HashMap<>())
                        .computeIfAbsent(cashFlowItemNumber, k -> new OrgCashFlowItemInfo(orgId, cashFlowItemNumber));
                // Keyed by number, so ids with the same number in one organization share one entry.
                orgCashFlowItemInfo.getCashFlowItemIds().add(cashFlowItemId);
            }
        }
    }

    /**
     * Fills assignOrgTreeNodeMap with one node per organization id, plus parent nodes for
     * strategies "1" and "3". Any strategy other than "1", "2" or "3" leaves the map empty. Throws
     * KDBizException when there are no organizations.
     */
    private void buildOrgNodes() {
        if (null == orgIds || orgIds.size() == 0) {
            throw new KDBizException(new ErrorCode("common", "%s"), ResManager.loadKDString("分配组织为空", "AssignCtx_0", "fi-bd-common", new Object[0]));
        }
        if ("1".equals(ctrlstrategy) || "3".equals(ctrlstrategy)) {
            //通过逻辑组织关系table过滤出所有涉及到的组织
            QFilter f2 = new QFilter("view", "=", 10);
            QFilter f3 = new QFilter("org", "in", orgIds);
            try (DataSet dt = QueryServiceHelper.queryDataSet("getUseregParams", "bos_org_structure",
                    "org,parent", new QFilter[]{f2, f3}, null)) {
                // An organization may come back in several rows; the first row seen fixes its
                // parent, and later ones are ignored.
                for (Row row : dt) {
                    Long orgId = row.getLong("org");
                    AssignOrgTreeNode curorgNode = assignOrgTreeNodeMap.get(orgId);
                    if (null == curorgNode) {
                        curorgNode = new AssignOrgTreeNode(orgId);
                        curorgNode.setParentId(row.getLong("parent"));
                        assignOrgTreeNodeMap.put(orgId, curorgNode);
                    }
                }
            }
            //填充带关系的组织的子组织对应的组织对象
            Set<Long> assignOrgIds = assignOrgTreeNodeMap.keySet();
            // Copied because the loop below adds parent nodes to assignOrgTreeNodeMap; iterating
            // the live key set while inserting would throw ConcurrentModificationException.
            assignOrgIds = new HashSet<>(assignOrgIds);
            for (Long assignOrgId : assignOrgIds) {
                AssignOrgTreeNode curOrgNode = assignOrgTreeNodeMap.get(assignOrgId);
                Long parentOrgId = curOrgNode.getParentId();
                // Only one level up is added. For organization 7 whose parent is 3, node 3 is
                // created if absent and gains child 7, but 3's own parent is not looked up.
                AssignOrgTreeNode parentOrgNode = assignOrgTreeNodeMap.computeIfAbsent(parentOrgId, k -> new AssignOrgTreeNode(k));
                parentOrgNode.getChildIds().add(assignOrgId);
            }
            //填充没有关系的组织对象
            for (Long orgId : orgIds) {
                AssignOrgTreeNode curorgNode = assignOrgTreeNodeMap.get(orgId);
                if (null == curorgNode) {
                    curorgNode = new AssignOrgTreeNode(orgId);
                    assignOrgTreeNodeMap.put(orgId, curorgNode);
                }
            }
        } else if (ctrlstrategy.equals("2")) {
            // 只包含本组织
            for (Long orgId : orgIds) {
                AssignOrgTreeNode curorgNode = assignOrgTreeNodeMap.get(orgId);
                if (null == curorgNode) {
                    curorgNode = new AssignOrgTreeNode(orgId);
                    assignOrgTreeNodeMap.put(orgId, curorgNode);
                }
            }
        }
    }

    /**
     * 构建现金流量项目树结构，需要包含上级
     */
    private void buildCashFlowItemNumNodes() {
        Set<Long> pidSet = new HashSet<>(dataIds.size());
        DynamicObject[] cashFlowItems = BusinessDataServiceHelper.load(dataIds.toArray(), EntityMetadataCache.getDataEntityType("gl_cashflowitem"));
        for (DynamicObject cashFlowItem : cashFlowItems) {
            String number = cashFlowItem.getString("number");
            // 树节点
            CashFlowItemNumTreeNode node = cashFlowItemNumTreeNodeMap.computeIfAbsent(number, k -> new CashFlowItemNumTreeNode(k));
            // 上级现金流量项目
            String pnumber = cashFlowItem.getString("parent.number");
            if (StringUtils.isNotEmpty(pnumber)) {
                node.setPnumber(pnumber);
                // The parent node may be created before its own record is loaded; if the climb
                // reaches that parent later, its parent number is filled in then.
                CashFlowItemNumTreeNode pnode = cashFlowItemNumTreeNodeMap.computeIfAbsent(pnumber, k -> new CashFlowItemNumTreeNode(k));
                pnode.getChildNumbers().add(number);
            }
            // A parent.id of 0 is taken as having no parent, which ends the climb on that branch.
            if (cashFlowItem.getLong("parent.id") != 0) {
                pidSet.add(cashFlowItem.getLong("parent.id"));
            }
            dataIdNumbers.put(cashFlowItem.getLong("id"), number);

        }
        // Walks up one level per pass until the root is reached. An id already in dataIds stops
        // the climb there, so each ancestor is loaded at most once.
        if (pidSet.size() > 0) {
            do {
                // 加载上级现金流量项目
                cashFlowItems = BusinessDataServiceHelper.load(pidSet.toArray(), EntityMetadataCache.getDataEntityType("gl_cashflowitem"));
                pidSet.clear();
                for (DynamicObject cashFlowItem : cashFlowItems) {
                    String number = cashFlowItem.getString("number");
                    // 上级节点自己也需要处理
                    if (!dataIds.contains((Long) cashFlowItem.getPkValue())) {
                        dataIds.add(((Long) cashFlowItem.getPkValue()));
                        if (cashFlowItem.getLong("parent.id") != 0) {
                            pidSet.add(cashFlowItem.getLong("parent.id"));
                        }
                        CashFlowItemNumTreeNode node = cashFlowItemNumTreeNodeMap.computeIfAbsent(number, k -> new CashFlowItemNumTreeNode(k));
                        // 上级现金流量项目
                        String pnumber = cashFlowItem.getString("parent.number");
                        if (StringUtils.isNotEmpty(pnumber)) {
                            node.setPnumber(pnumber);
                            CashFlowItemNumTreeNode pnode = cashFlowItemNumTreeNodeMap.computeIfAbsent(pnumber, k -> new CashFlowItemNumTreeNode(k));
                            pnode.getChildNumbers().add(number);
                        }
                        cashFlowItemNumTreeNodeMap.put(number, node);
                    }
                }

            } while (pidSet.size() > 0);
        }
        // 遍历后再次填充父子关系
        Set<Map.Entry<String, CashFlowItemNumTreeNode>> entries = cashFlowItemNumTreeNodeMap.entrySet();
        Iterator<Map.Entry<String, CashFlowItemNumTreeNode>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CashFlowItemNumTreeNode> treeNodeEntry = iterator.next();
            CashFlowItemNumTreeNode node = treeNodeEntry.getValue();
            String pnumber = node.getPnumber();
            if (StringUtils.isNotEmpty(pnumber)) {
                // Every pnumber was given a node when it was set, so computeIfAbsent here only
                // finds an existing node and never inserts. That keeps this iteration over the
                // entries from being disturbed.
                CashFlowItemNumTreeNode parentOrgNode = cashFlowItemNumTreeNodeMap.computeIfAbsent(pnumber, k -> new CashFlowItemNumTreeNode(k));
                parentOrgNode.getChildNumbers().add(treeNodeEntry.getKey());
            }
        }

    }

    public Map<Long, Map<String, OrgCashFlowItemInfo>> getOrgAndDatas() {
        return orgAndDatas;
    }

    public void setOrgAndDatas(Map<Long, Map<String, OrgCashFlowItemInfo>> orgAndDatas) {
        this.orgAndDatas = orgAndDatas;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    /**
     * After construction this holds the cancelled ids plus every ancestor id found, and it is not
     * the caller's key set.
     */
    public Set<Long> getDataIds() {
        return dataIds;
    }

    public void setDataIds(Set<Long> dataIds) {
        this.dataIds = dataIds;
    }

    public Map<Long, AssignOrgTreeNode> getAssignOrgTreeNodeMap() {
        return assignOrgTreeNodeMap;
    }

    public void setAssignOrgTreeNodeMap(Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap) {
        this.assignOrgTreeNodeMap = assignOrgTreeNodeMap;
    }

    /**
     * Returns the item tree keyed by number, including the ancestor nodes added during
     * construction.
     */
    public Map<String, CashFlowItemNumTreeNode> getAssignAcctountNumTreeNodeMap() {
        return cashFlowItemNumTreeNodeMap;
    }

    public void setAssignAcctountNumTreeNodeMap(Map<String, CashFlowItemNumTreeNode> cashFlowItemNumTreeNodeMap) {
        this.cashFlowItemNumTreeNodeMap = cashFlowItemNumTreeNodeMap;
    }

    public String getCtrlstrategy() {
        return ctrlstrategy;
    }

    public void setCtrlstrategy(String ctrlstrategy) {
        this.ctrlstrategy = ctrlstrategy;
    }

    public Map<Long, Map<Long, String>> getUnAssignCheckResMap() {
        return unAssignCheckResMap;
    }

    public void setUnAssignCheckResMap(Map<Long, Map<Long, String>> unAssignCheckResMap) {
        this.unAssignCheckResMap = unAssignCheckResMap;
    }

    public Map<Long, String> getDataIdNumbers() {
        return dataIdNumbers;
    }

    public void setDataIdNumbers(Map<Long, String> dataIdNumbers) {
        this.dataIdNumbers = dataIdNumbers;
    }
}
