/*
 * Resolves assist values for the ledger: it maps assist numbers to the ids of their leaf
 * descendants, expands a bracketed number range or a group expression into value ids, filters flex
 * rows by value ids, and loads assist types from the cache. Number lookups start in
 * FloatAssistNumberLocalCacheHelper. When the entity is a tree (hasParent),
 * numbersToMasteridsRecursion loads the requested nodes and every descendant into a TreeNode map,
 * and rebuildTreeNodeDetail rolls each leaf's ids up through its ancestors' detailid sets. Org
 * restrictions come from buildOrgFilter, which treats bos_assistantdata_detail differently from
 * other base data.
 */
package kd.fi.gl.acctv2.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.acct.handle.MakeBaseDateDetailHelper;
import kd.fi.gl.acctv2.service.IAssistSerivce;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.util.ReClassUtils;
import kd.fi.gl.util.assistgroup.AssistGroupFactory;

/**
 * 核算项目查询服务实现类
 */
public class AssistServiceImpl implements IAssistSerivce {

    private static final Log log = LogFactory.getLog(AssistServiceImpl.class);

    @Override
    public Map<String, Set<Long>> queryAssistValAndLeafMidByNumbers(Set<Long> orgSet, String entityId, Set<String> numberSet, Long assistGroupId) {

        if (DebugTrace.enable()) {
            log.info(String.format("acct查询编码queryAssistValAndLeafMidByNumbers orgSet:%s, entityId:%s, numbers:%s, assistGroupId:%s",
                    orgSet, entityId, numberSet, assistGroupId));
        }
        long startTime = System.currentTimeMillis();

        Map<String, Set<Long>> numberToDetailIdsMap = FloatAssistNumberLocalCacheHelper.queryAssistNumberByMulOrg(orgSet, assistGroupId,
                entityId, numberSet, new ArrayList(0));
        long numberEndTime = System.currentTimeMillis();
        log.info(String.format("ACCT Query AssistServiceImpl.queryAssistNumber cost time: %s", (numberEndTime - startTime)));
        if (DebugTrace.enable()) {
            log.info(String.format("acct查询编码queryAssistsLeaf numberToDetailIdsMap:%s", numberToDetailIdsMap));
            log.info("Assist Number cache store as: {}", FloatAssistNumberLocalCacheHelper.formatCacheStore(entityId));
        }

        // 补充非叶子编码下的叶子明细id
        numberToDetailIdsMap = queryAssistLeaf(numberToDetailIdsMap, entityId, numberSet, new ArrayList<>(0));
        log.info(String.format("ACCT Query AssistServiceImpl.queryAssistLeaf cost time: %s", (System.currentTimeMillis() - numberEndTime)));
        return numberToDetailIdsMap;
    }

    @Override
    public Set<Object> queryAssistContinueAndLeafMasterIdByNumber(Set<Long> orgSet, String entityId, String assistRangeNumber,
            Long assistGroupId) {
        boolean isNoCategory = ReClassUtils.isCollectionNumber(assistRangeNumber);
        List<QFilter> filters = buildOrgFilter(orgSet, entityId, assistGroupId);
        boolean containMasterid = ReClassUtils.hasMasteridProp(entityId);
        String masteridField = containMasterid ? "masterid" : "id";       
        Map<String, Long> standardMap = new HashMap<>(8);
        Map<String, DataSet> groupMap = new HashMap<>(8);
        DataSet assistSet;
        if(!isNoCategory){
            // Any split other than exactly two parts makes queryContinueNumber return null, which
            // ends in a null result.
            assistRangeNumber = assistRangeNumber.substring(1, assistRangeNumber.length()-1);
            String[] assisttContinueNumbers = assistRangeNumber.split(",");
            assistSet = queryContinueNumber(Arrays.asList(assisttContinueNumbers), filters, masteridField, entityId);
        }else {
            assistSet =
                 AssistGroupFactory.getGroupFactoryHandle(entityId).initData(standardMap, groupMap).queryAssistValByGroup(assistRangeNumber, entityId);
        }
        Set<Object> assistValIds = new HashSet<>(128);
        
        if (assistSet != null) {
            for (Row row : assistSet) {
                // Ids are read from masterid when the entity has that property and from id
                // otherwise, so the set holds master ids where they exist.
                assistValIds.add(row.getLong(masteridField));
            }
        }
        if(assistValIds.size() == 0) {
            return null;
        }
        MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
        if (detailHelper.hasParent(entityId)) {
            Set<Object> assistValLeafIds = detailHelper.getDetailAssisttContinueNumbers(entityId, assistValIds, filters);
            assistValIds.addAll(assistValLeafIds);
        }
        return assistValIds;
    }
    @Override
    public DataSet queryFlexAllNumber(long orgId, String flex, String entityId, Set<Object> valIds) {
        List<QFilter> filters = new ArrayList<>(8);
        QFilter typeFilter = new QFilter("asstype", "=", flex);
        filters.add(typeFilter);
        if (valIds == null) {
            valIds = new HashSet<>(128);
        }
        Set<Object> newValIds = new HashSet<>(valIds.size());
        for (Object valId : valIds) {
            if (valId instanceof Collection<?>) {
                newValIds.addAll((Collection<?>) valId);
            }
            else {
                newValIds.add(valId);
            }
        }

        boolean isFilterVal = newValIds.size() < 1000;
        if (isFilterVal && newValIds.size() != 0) {
            QFilter ValFilter = new QFilter("assval", "in", newValIds);
            filters.add(ValFilter);
        }
        // The alias lets the in-memory filter below refer to the same column that the assval query
        // filter uses.
        DataSet hgSet = ReClassUtils.queryDataSet(entityId, "hg, assval " + flex, filters);
        if (!isFilterVal && newValIds.size() != 0) {
            Map<String, Object> filterMap = new HashMap<>(8);
            filterMap.put("valIds", newValIds);
            hgSet = hgSet.filter(flex + " in valIds", filterMap);
        }
        return hgSet;
    }
    @Override
    public Map<Object, DynamicObject> queryAssistNumberFromCache(Set<String> assitNumbers, String sel, List<QFilter> otherFilters) {
        List<QFilter> allQFilter = new ArrayList<>(8);
        if (!CollectionUtils.isEmpty(otherFilters)) {
            allQFilter.addAll(otherFilters);
        }
        QFilter numberQF = new QFilter("number", "in", assitNumbers);
        QFilter flexIdQF = new QFilter("flexid", "=", 2L);
        allQFilter.add(numberQF);
        allQFilter.add(flexIdQF);
        Map<Object, DynamicObject> assistDynMap = BusinessDataServiceHelper.loadFromCache("bd_asstacttype", sel,
                allQFilter.toArray(new QFilter[allQFilter.size()]));
        return assistDynMap;
    }
    /**
     * Returns null unless exactly two bounds are given. The number column is the entity's number
     * property for base-data types and "number" otherwise. Both bounds are inclusive, and the
     * caller's filters are copied into a new list, not changed.
     */
    private DataSet queryContinueNumber(List<String> acctNumbers, List<QFilter> filters, String sel, String entityId) {
        if (acctNumbers != null && acctNumbers.size() == 2) {
            String acctNumber0 = acctNumbers.get(0);
            String acctNumber1 = acctNumbers.get(1);
            String number = "number";
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
            if(mainEntityType instanceof BasedataEntityType) {
                number = ((BasedataEntityType)mainEntityType).getNumberProperty();
            }
            QFilter filterMin = new QFilter(number, ">=", acctNumber0);
            QFilter filterMax = new QFilter(number, "<=", acctNumber1);
            List<QFilter> filterList = new ArrayList<>(8);
            filterList.addAll(filters);
            filterList.add(filterMin);
            filterList.add(filterMax);
            DataSet acctSet = ReClassUtils.queryDataSet("ReClassUtils.queryDataSet", entityId, sel, filterList.toArray(new QFilter[0]), number);
            return acctSet;
        }
        return null;
    }
    /**
     * Returns no filters for a null or empty org set. For bos_assistantdata_detail, an org filter
     * and a group equality filter are added only when assistGroupId is present; any other entity
     * gets the base-data org filter. A null filter from the helpers is dropped.
     */
    private List<QFilter> buildOrgFilter(Set<Long> orgSet, String entityId, Long assistGroupId) {
        List<QFilter> filters = new ArrayList<>(2);
        if(!CollectionUtils.isEmpty(orgSet)) {
            QFilter fbasedata = null;
            if ("bos_assistantdata_detail".equals(entityId)) {
                if(Objects.nonNull(assistGroupId)) {
                    fbasedata = dealAssistantFilter(assistGroupId, orgSet);
                    filters.add(new QFilter("group", "=", assistGroupId));
                }
            } else {
                fbasedata = dealBasedataFilter(entityId, orgSet);
            }
            if (fbasedata != null) {
                filters.add(fbasedata);
            }
        }
        return filters;
    }
    
    private QFilter dealBasedataFilter(String entityId, Set<Long> orgIds) {
        QFilter qf = BaseDataServiceHelper.getBaseDataFilter(entityId, new ArrayList(orgIds), true);
        return qf;
    }

    private QFilter dealAssistantFilter(long assistantTypeId, Set<Long> orgIds) {
        QFilter assistantFilter = AssistantDataServiceHelper.getAssistantDataFilter(assistantTypeId, new ArrayList<>(orgIds));
        return assistantFilter;
    }

    /**
     * Returns the map untouched for entities that aren't trees. Otherwise it loads the requested
     * nodes and all their descendants, links each node to its parent when the parent was loaded,
     * and seeds each leaf's detailid set with its id and master id before climbing to the root.
     * Example: number 01 (id 5) with leaf children of id 6 and 7 ends with detailid {5, 6, 7} plus
     * their master ids. Only numbers whose node is found replace their map entry; the rest keep
     * the cache helper's value.
     */
    private Map<String, Set<Long>> queryAssistLeaf(Map<String, Set<Long>> numberToDetailIdsMap, String entityId, Set<String> numbers,
            List<QFilter> filters) {
        if (!hasParent(entityId))
            return numberToDetailIdsMap;
        // 最终结果
        Map<Long, TreeNode> accIdMap = new HashMap<Long, TreeNode>(16);
        // 使用递归获取基础资料的节点信息
        numbersToMasteridsRecursion(entityId, numbers, filters, accIdMap, null);
        for (Map.Entry<Long, TreeNode> accIdMapEntry : accIdMap.entrySet()) {
            accIdMapEntry.getValue().setParent(accIdMap.get(accIdMapEntry.getValue().getParentId()));
        }
        Set<Long> detailIds = new HashSet<Long>(10);
        for (Map.Entry<Long, TreeNode> accIdMapEntry : accIdMap.entrySet()) {
            TreeNode node = accIdMapEntry.getValue();
            if ((boolean) node.getPropValue("isleaf")) {
                detailIds.add(node.getId());
            }
        }
        for (Long detailId : detailIds) {
            TreeNode node = accIdMap.get(detailId);
            Set<Long> detailIdSet = new HashSet<Long>(10);
            Object detailidObj = node.getPropValue("detailid");
            if (null != detailidObj) {
                detailIdSet = (Set<Long>) detailidObj;
            }
            detailIdSet.add(detailId);
            detailIdSet.add(node.getMasterId());
            node.setPropValue("detailid", detailIdSet);
            rebuildTreeNodeDetail(accIdMap, node);
        }
        for (String number : numbers) {
            TreeNode node = getNodeByNumber(accIdMap, number);
            if (null != node && null != node.getPropValue("detailid"))
                numberToDetailIdsMap.put(number, (Set<Long>) node.getPropValue("detailid"));
        }
        return numberToDetailIdsMap;
    }

    /**
     * 通过编码找到treenode
     */
    private TreeNode getNodeByNumber(Map<Long, TreeNode> accIdMap, String number) {
        for (Map.Entry<Long, TreeNode> entry : accIdMap.entrySet()) {
            TreeNode node = entry.getValue();
            String nodeNumber = (String) node.getPropValue("number");
            if (nodeNumber.equals(number)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Climbs from node toward the root: it merges node's detailid set into its parent's, adds the
     * parent's id and master id, then repeats at the parent. It stops at a parent id of null or 0,
     * or at a parent not in accIdMap. Each leaf climbs separately, so an ancestor of several
     * leaves ends with the union of all of them.
     */
    private void rebuildTreeNodeDetail(Map<Long, TreeNode> accIdMap, TreeNode node) {
        Long parentId = node.getParentId();
        if (null != parentId && parentId.longValue() != 0l) {
            TreeNode pNode = accIdMap.get(parentId);
            if (null == pNode)
                return;
            Set<Long> detailIdSet = new HashSet<Long>(10);
            Object detailidObj = pNode.getPropValue("detailid");
            if (null != detailidObj) {
                detailIdSet = (Set<Long>) detailidObj;
            }
            detailIdSet.addAll((Set<Long>) node.getPropValue("detailid"));

            detailIdSet.add(parentId);
            detailIdSet.add(pNode.getMasterId());
            pNode.setPropValue("detailid", detailIdSet);
            rebuildTreeNodeDetail(accIdMap, pNode);
        }
        else {
            return;
        }
    }

    private Set<Object> getDetailAssisttContinueNumbers(String entityId, Set<Object> assistValIds, List<QFilter> filters) {
        Set<String> assisttContinueNumberList = new HashSet<>(assistValIds.size());
        List<QFilter> detailFilters = new ArrayList<>();
        detailFilters.addAll(filters);
        detailFilters.add(new QFilter("id", "in", assistValIds));

        // 最终结果
        Map<Long, TreeNode> accIdMap = new HashMap<Long, TreeNode>(16);
        // 使用递归获取基础资料的节点信息
        numbersToMasteridsRecursion(entityId, assisttContinueNumberList, detailFilters, accIdMap, null);
        for (Map.Entry<Long, TreeNode> accIdMapEntry : accIdMap.entrySet()) {
            accIdMapEntry.getValue().setParent(accIdMap.get(accIdMapEntry.getValue().getParentId()));
        }
        for (Map.Entry<Long, TreeNode> accIdMapEntry : accIdMap.entrySet()) {
            TreeNode node = accIdMapEntry.getValue();
            if ((boolean) node.getPropValue("isleaf")) {
                assistValIds.add(node.getMasterId());
            }
        }
        return assistValIds;
    }

    /**
     * True only when the entity has parent, isleaf and level properties and each has a non-blank
     * alias; only then are numbers expanded to leaves.
     */
    private boolean hasParent(String entityId) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        DynamicProperty parent = mainEntityType.getProperty("parent");
        DynamicProperty isleaf = mainEntityType.getProperty("isleaf");
        DynamicProperty level = mainEntityType.getProperty("level");
        if (parent == null || StringUtils.isBlank(parent.getAlias()) || isleaf == null || StringUtils.isBlank(isleaf.getAlias()) || level == null
                || StringUtils.isBlank(level.getAlias())) {
            return false;
        }
        return true;
    }

    /**
     * Loads tree nodes level by level into accIdMap, keyed by id. The first level applies the
     * caller's filters, plus a number in filter when numbers is non-empty. Each deeper level uses
     * only a parent.id in filter on the non-leaf ids and master ids just found, so the caller's
     * filters do not reach descendants. Example: 01 (id 5, non-leaf) is loaded, then the children
     * of 5, then the children of any non-leaf child, until a level yields no unseen non-leaf node.
     */
    private void numbersToMasteridsRecursion(String entityName, Set<String> numbers, List<QFilter> filters, Map<Long, TreeNode> accIdMap,
            Set<Long> finishPId) {
        if (null == finishPId) {
            finishPId = new HashSet<Long>(10);
        }
        Set<Long> parentIds = new HashSet<Long>(10);
        List<QFilter> qFilters = new ArrayList<QFilter>(10);
        if (filters != null && !filters.isEmpty())
            qFilters.addAll(filters);

        String number = "number";
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        if(mainEntityType instanceof BasedataEntityType) {
            number = ((BasedataEntityType)mainEntityType).getNumberProperty();
        }
        if (null != numbers && numbers.size() > 0) {
            QFilter filter = new QFilter(number, "in", numbers);
            qFilters.add(filter);
        }
        // Without a masterid property, a node's master id is its row id.
        String masteridField = "id";
        String sel = "id,parent,isleaf";
        if (ReClassUtils.hasMasteridProp(entityName)) {
            masteridField = "masterid";
            sel = "id,masterid,parent,isleaf";
        }

        sel = sel + "," + number;
        DataSet querySet = ReClassUtils.queryDataSet(entityName, sel, qFilters);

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
                // 如果当前基础资料不是叶子，构造父ID集合，用于下层递归获取基础资料信息
                if (!finishPId.contains(masterid) || !finishPId.contains(id)) {
                    parentIds.add(masterid);
                    parentIds.add(id);
                    finishPId.add(masterid);
                    finishPId.add(id);
                }
            }
        }
        if (parentIds.size() > 0) {
            List<QFilter> newQFilters = new ArrayList<QFilter>();
            newQFilters.add(new QFilter("parent.id", "in", parentIds));
            numbersToMasteridsRecursion(entityName, null, newQFilters, accIdMap, finishPId);
        }
    }
}
