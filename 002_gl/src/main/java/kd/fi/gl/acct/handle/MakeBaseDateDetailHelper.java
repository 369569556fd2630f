/*
 * Expands auxiliary-data numbers or ids into sets of detail ids from the leaf records beneath
 * them. A boolean parameter decides whether a number is first resolved to one id through a local
 * cache or through a direct query. For entities with a hierarchy, the requested records and all
 * their descendants are loaded level by level into a shared map of tree nodes. Each leaf's ids are
 * then pushed up through its loaded ancestors in a "detailid" property, and the set found on each
 * requested node becomes its result. The map must be fully loaded before this propagation starts.
 */
package kd.fi.gl.acct.handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.util.AssistMulValLocalCacheHelper;
import kd.fi.gl.util.ReClassUtils;

/**
 * @Title: MakeBaseDateDetailHelper
 */
public class MakeBaseDateDetailHelper {
    private static final Log log = LogFactory.getLog(MakeBaseDateDetailHelper.class);

    /**
     * Read once when the class loads and defaults to false; when true, numbers are resolved
     * through the local cache helper instead of ReClassUtils.
     */
    private static final  Boolean ACCT_CACHE_NUMBER =
            BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.acct_cache_number", false);

    /**
     * 1.1 根据输入的辅助资料数据模型、看穿数据编码、其他过滤条件，获得看穿的所有底层资料id、编码
     *
     * @param entityId  看穿数据的辅助资料数据模型
     * @param numbers    看穿数据编码
     * @param filters    过滤条件
     */
    public Map<String, Set<Long>> getDetailAssists(String entityId, Set<String> numbers, List<QFilter> filters) {
        Map<String, Set<Long>> numberToDetailIdsMap = new HashMap<>(16);
        long startTime = System.currentTimeMillis();
        Map<String, Long> numberToIdsMap;
        String message;
        if(ACCT_CACHE_NUMBER){
            numberToIdsMap = AssistMulValLocalCacheHelper.queryAssistMulVals(entityId, 0L, numbers, filters);
            message = "AssistMulValLocalCacheHelper.queryAssistMulVals";
        }else{
            numberToIdsMap = ReClassUtils.numbersToMasterids(entityId, numbers, filters);
            message = "ReClassUtils.numbersToMasterids";
        }
        long endTime = System.currentTimeMillis() - startTime;
        log.info(String.format("ACCT Query MakeBaseDateDetailHelper.getDetailAssists ** %s ** cost time: %s", message, endTime));

        if (DebugTrace.enable()) {
            log.info("ACCT Query MakeBaseDateDetailHelper.getDetailAssists = " + numberToIdsMap);
        }
        // Every resolved number starts with a one-element set holding its own id, and flat
        // entities return exactly this.
        for (Map.Entry<String, Long> entry : numberToIdsMap.entrySet()) {
            numberToDetailIdsMap.computeIfAbsent(entry.getKey(), v -> new HashSet<>(16)).add(entry.getValue());
        }
        if (!hasParent(entityId)) {//没有级次结构关系的直接返回
            return numberToDetailIdsMap;
        }
        Map<Long, TreeNode> accIdMap = new HashMap<>(16);
        // Loads the nodes matching the numbers, then all their descendants; no ancestors above
        // them are queried, so upward propagation stops at the requested nodes.
        numbersToMasteridsRecursion(entityId, numbers, filters, accIdMap, null);
        for (Map.Entry<Long, TreeNode> accIdMapEntry : accIdMap.entrySet()) {
            // Links each node to its parent object; a node whose parent was not loaded gets a null
            // parent.
            accIdMapEntry.getValue().setParent(accIdMap.get(accIdMapEntry.getValue().getParentId()));
        }
        //step 2.1: 把最末级找出来，添加到detailid属性
        Set<Long> detailIds = new HashSet<>(10);
        for (Map.Entry<Long, TreeNode> accIdMapEntry : accIdMap.entrySet()) {
            TreeNode node = accIdMapEntry.getValue();
            if ((Boolean) node.getPropValue("isleaf")) {
                detailIds.add(node.getId());
            }
        }
        //step 2.2: 将最末级的detailid追加到所有的父节点
        for (Long detailId : detailIds) {
            TreeNode node = accIdMap.get(detailId);
            Set<Long> detailIdSet = new HashSet<>(10);
            Object detailidObj = node.getPropValue("detailid");
            if (null != detailidObj) {
                detailIdSet = (Set<Long>) detailidObj;
            }
            detailIdSet.add(detailId);
            detailIdSet.add(node.getMasterId());
            node.setPropValue("detailid", detailIdSet);
            // Example: requested node 1 with leaves 2 and 3, where masterid equals id. Leaf 2 gets
            // {2} and node 1 gets {2,1}; then leaf 3 gets {3} and node 1 grows to {1,2,3}.
            rebuildTreeNodeDetail(accIdMap, node);
        }
        //step2.3: 从分类个到这些辅助项，把detailIds对应到记录上
        for (String number : numbers) {
            // A number with no loaded node, or whose node has no leaf below it in the loaded tree,
            // keeps the single-id set from the first lookup.
            TreeNode node = getNodeByNumber(accIdMap, number);
            if (null != node && null != node.getPropValue("detailid")) {
                numberToDetailIdsMap.put(number, (Set<Long>) node.getPropValue("detailid"));
            }
        }
        return numberToDetailIdsMap;
    }

    private TreeNode getNodeByNumber(Map<Long, TreeNode> accIdMap, String number) {
        // Linear scan over all loaded nodes that returns the first node whose number matches, or
        // null when none does.
        for (Map.Entry<Long, TreeNode> entry : accIdMap.entrySet()) {
            TreeNode node = entry.getValue();
            String nodeNumber = (String) node.getPropValue("number");
            if (nodeNumber.equals(number)) {
                return node;
            }
        }
        return null;
    }

    private void rebuildTreeNodeDetail(Map<Long, TreeNode> accIdMap, TreeNode node) {
        Long parentId = node.getParentId();
        // Stops at a root (parent null or 0) or at a parent that was never loaded, which ends the
        // walk at the top requested node.
        if (null == parentId || parentId == 0L) {
            return;
        }
        TreeNode pNode = accIdMap.get(parentId);
        if (null == pNode) {
            return;
        }
        Set<Long> detailIdSet = new HashSet<>(10);
        Object detailidObj = pNode.getPropValue("detailid");
        if (null != detailidObj) {
            detailIdSet = (Set<Long>) detailidObj;
        }
        // Merging the child's set means each ancestor collects the id and masterid of every node
        // on the paths down to its leaves.
        detailIdSet.addAll((Set<Long>) node.getPropValue("detailid"));
        detailIdSet.add(parentId);
        detailIdSet.add(pNode.getMasterId());
        pNode.setPropValue("detailid", detailIdSet);
        rebuildTreeNodeDetail(accIdMap, pNode);
    }

    /**
     * 1.1 根据输入的辅助数据模型、分类id列表、其他过滤条件，获得最末节点的id
     *
     * @param entityId  分类维度的聚合辅助资料数据模型
     * @param assistValIds    分类id列表
     * @param filters    过滤条件
     * @return 输入的分类id及所有的最末级id列表
     */
    public Set<Object> getDetailAssisttContinueNumbers(String entityId, Set<Object> assistValIds, List<QFilter> filters) {
        //step1 : 将处理好的资料按照级次结构重新组装
        Set<String> assisttContinueNumberList = new HashSet<>(assistValIds.size());
        List<QFilter> detailFilters = new ArrayList<>();
        detailFilters.addAll(filters);
        // The number set passed on is empty, so no number filter is added and the starting nodes
        // are chosen only by this id filter plus the caller's filters.
        detailFilters.add(new QFilter("id", "in", assistValIds));
        Map<Long, TreeNode> accIdMap = new HashMap<>(16);
        numbersToMasteridsRecursion(entityId, assisttContinueNumberList, detailFilters, accIdMap, null);
        for (Map.Entry<Long, TreeNode> accIdMapEntry : accIdMap.entrySet()) {
            accIdMapEntry.getValue().setParent(accIdMap.get(accIdMapEntry.getValue().getParentId()));
        }
        //step2: 提取最末级id
        for (Map.Entry<Long, TreeNode> accIdMapEntry : accIdMap.entrySet()) {
            TreeNode node = accIdMapEntry.getValue();
            if ((Boolean) node.getPropValue("isleaf")) {
                // Leaf masterids are added straight into the caller's set, which is also the
                // returned set; the ids passed in stay in it.
                assistValIds.add(node.getMasterId());
            }
        }
        return assistValIds;
    }

    /**
     * 是否存在级次结构字段
     */
    public boolean hasParent(String entityId) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        DynamicProperty parent = mainEntityType.getProperty("parent");
        DynamicProperty isleaf = mainEntityType.getProperty("isleaf");
        DynamicProperty level = mainEntityType.getProperty("level");
        // True only when parent, isleaf and level all exist on the entity and each has a non-blank
        // alias; otherwise callers treat the data as flat.
        if (parent != null && !StringUtils.isBlank(parent.getAlias())
                && isleaf != null && !StringUtils.isBlank(isleaf.getAlias())
                && level != null && !StringUtils.isBlank(level.getAlias())) {
            return true;
        }
        return false;
    }

    private void numbersToMasteridsRecursion(String entityName, Set<String> numbers, List<QFilter> filters,
                                             Map<Long, TreeNode> accIdMap, Set<Long> finishPId) {
        // One finishPId set is shared by every level of a single recursion, so a parent already
        // expanded is not queried again.
        if (null == finishPId) {
            finishPId = new HashSet<>(10);
        }
        Set<Long> parentIds = new HashSet<>(10);
        List<QFilter> qFilters = new ArrayList<>(10);
        if (filters != null && !filters.isEmpty()) {
            qFilters.addAll(filters);
        }
        //兼容字段名以及虚拟字段名
        String number = "number";
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        if (mainEntityType instanceof BasedataEntityType) {
            // Basedata entities may name their number field differently, so the entity's own
            // number property is used both in the filter and in the select list.
            number = ((BasedataEntityType)mainEntityType).getNumberProperty();
        }
        if (null != numbers && numbers.size() > 0) {
            QFilter filter = new QFilter(number, "in", numbers);
            qFilters.add(filter);
        }
        String masteridField = "id";
        String sel = "id,parent,isleaf";
        // Entities without a masterid column use id as the master id, so both values of a node are
        // then equal.
        if (ReClassUtils.hasMasteridProp(entityName)) {
            masteridField = "masterid";
            sel = "id,masterid,parent,isleaf";
        }
        sel = sel + "," + number;
        DataSet querySet = ReClassUtils.queryDataSet(entityName, sel, qFilters);
        try {
        for (Row row : querySet) {
            Long id = row.getLong("id");
            Long masterid = row.getLong(masteridField);
            TreeNode node = new TreeNode(id);
            node.setParentId(row.getLong("parent"));
            node.setMasterId(masterid);
            node.setPropValue("number", row.getString(number));
            node.setPropValue("isleaf", row.getBoolean("isleaf"));
            accIdMap.put(id, node);
            if (!row.getBoolean("isleaf")) {
                // Skips a parent whose id and masterid were both expanded earlier; the node itself
                // is still stored in the map.
                if (finishPId.contains(masterid) && finishPId.contains(id)) {
                    continue;
                }
                parentIds.add(masterid);
                parentIds.add(id);
                finishPId.add(masterid);
                finishPId.add(id);
            }
        }
        } finally {
            // The data set is closed before the next level is queried, so only one is open at a
            // time.
            querySet.close();
        }
        if (parentIds.size() > 0) {
            List<QFilter> newQFilters = new ArrayList<>();
            // The next level selects the children of this level's non-leaf rows by parent.id only,
            // so the caller's filters and numbers apply to the first level alone. Recursion ends
            // when a level yields no new non-leaf rows.
            newQFilters.add(new QFilter("parent.id", "in", parentIds));
            numbersToMasteridsRecursion(entityName, null, newQFilters, accIdMap, finishPId);
        }
    }
}
