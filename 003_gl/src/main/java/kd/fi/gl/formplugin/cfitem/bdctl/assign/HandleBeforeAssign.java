/*
 * Walks an organization tree level by level from the assigning org and, for each parent and child
 * org pair, pushes a set of cash flow items, identified by number, from the parent org down to the
 * child. For every org it builds a per-number snapshot from three queries (items the org created,
 * items assigned to it, items excluded for it), resolves each item's parent number and validates
 * the result. Each child snapshot is then reconciled with its parent's. Numbers the child already
 * holds under the same master id get only the registrations they lack, missing numbers are copied
 * from the parent, and items that hang under a parent item the child org created are saved as a
 * new version owned by that child. Use and exclusion rows are written through
 * CashflowItemVersionUtil.doAssign. A KDBizException drops only the affected child and its
 * subtree, and some messages are recorded in the map that handle returns.
 */
package kd.fi.gl.formplugin.cfitem.bdctl.assign;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.cashflow.CashflowRelationFactory;
import kd.fi.bd.cfversion.CashflowItemOptionVarManager;
import kd.fi.bd.util.CashflowItemVersionUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.vo.AssignOrgTreeNode;
import kd.fi.gl.formplugin.cfitem.bdctl.AssignUtil;
import kd.fi.gl.formplugin.cfitem.bdctl.CashFlowItemNumTreeNode;

/**
 * Holds one AssignCtx for the whole run. Each doAssign call creates fresh OrgSingleAssignCtx
 * objects from it, so per-org snapshots are rebuilt from the database at every level instead of
 * being carried over. The org tree, the item-number tree and the check-result map are read through
 * assignCtx.
 */
public class HandleBeforeAssign {

    private static Log LOG = LogFactory.getLog(HandleBeforeAssign.class);

    /**
     * Run context built by the constructor: handle reads the starting org from it, doAssign reads
     * the org tree, and the step methods read the item-number tree and write messages into its
     * check-result map.
     */
    public AssignCtx assignCtx;

    /**
     * Logs its inputs when DebugTrace is enabled, then wraps them in an AssignCtx; the work itself
     * happens in handle.
     */
    public HandleBeforeAssign(String entityId, Long assignOrgID, List<Long> dataIDs, List<Long> orgIDs) {
        if (DebugTrace.enable()) {
            LOG.info("HandleBeforeAssign_construct_start");
            LOG.info(String.format("HandleBeforeAssign_construct_entityId[%1$s], assignOrgID[%2$d], dataIDs[%3$s], orgIDs[%4$s]"
                    , entityId, assignOrgID, SerializationUtils.toJsonString(dataIDs), SerializationUtils.toJsonString(orgIDs)));
        }
        this.assignCtx = new AssignCtx(entityId, assignOrgID, dataIDs, orgIDs);
    }

    /**
     * 处理前置分配
     */
    public Map<Long, Map<Long, String>> handle() {
        // Breadth-first walk of the org tree: orgIds holds the current level, starting with only
        // the assigning org, and childOrgIds gathers the children that doAssign kept so they
        // become the next level.
        try {
            List<Long> orgIds = new ArrayList<>(10);
            Long assignOrgID = assignCtx.getAssignOrgID();
            orgIds.add(assignOrgID);
            List<Long> childOrgIds = new ArrayList<>(10);
            // Ends when a level yields no children. Example: assigning org A with children B and
            // C, where B has child D, runs doAssign(A), then doAssign(B) and doAssign(C), then
            // doAssign(D). A child that failed inside doAssign is not returned, so its subtree is
            // never visited.
            while (orgIds.size() > 0) {
                for (Long orgId : orgIds) {
                    List<Long> thisOrgChildIds = this.doAssign(orgId);
                    childOrgIds.addAll(thisOrgChildIds);
                }
                // Moves the collected children into orgIds and empties childOrgIds so that each
                // pass covers exactly one level.
                orgIds.clear();
                orgIds.addAll(childOrgIds);
                childOrgIds.clear();
            }
        } catch (Exception exception) {
            LOG.error("HandleBeforeAssign_handle", exception);
            if (!(exception instanceof KDBizException)) {
                throw exception;
            }
        }
        // Keys are item master ids or item ids, depending on which step recorded the message, each
        // mapped to org id and message text.
        return assignCtx.getAssignCheckResMap();
    }

    /**
     * Processes one parent org. It builds and checks the parent's snapshot once, then for each
     * child org builds the child's snapshot, reconciles it with the parent's and writes the
     * assignments. It returns the ids of the children that finished without a KDBizException,
     * which handle uses as the next level.
     */
    private List<Long> doAssign(Long orgId) {
        if (DebugTrace.enable()) {
            LOG.info(String.format("HandleBeforeAssign_doAssign_orgId[%1$d]", orgId));
        }
        // The parent snapshot is built once per call and shared by all children; the child steps
        // only read from it.
        OrgSingleAssignCtx parentAssignCtx = new OrgSingleAssignCtx(this.assignCtx);
        parentAssignCtx.setUseOrgid(orgId);
        this.buildAssignRelationDatas(parentAssignCtx);
        this.buildAssignRelationDataParentDatas(parentAssignCtx);
        this.checkDataRelation(parentAssignCtx);
        // The tree node for orgId must be present in the shared map, since getChildIds is called
        // on it directly; the set it returns is pruned through its iterator below.
        Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap = assignCtx.getAssignOrgTreeNodeMap();
        AssignOrgTreeNode assignOrgTreeNode = assignOrgTreeNodeMap.get(orgId);
        Set<Long> childIds = assignOrgTreeNode.getChildIds();
        Iterator<Long> iterator = childIds.iterator();
        while (iterator.hasNext()) {
            Long childId = iterator.next();
            try {
                OrgSingleAssignCtx childAssignCtx = new OrgSingleAssignCtx(this.assignCtx);
                childAssignCtx.setUseOrgid(childId);
                this.buildAssignRelationDatas(childAssignCtx);
                this.buildAssignRelationDataParentDatas(childAssignCtx);
                this.checkDataRelation(childAssignCtx);
                // Order matters here. The child snapshot must be complete and checked before it is
                // merged with the parent's, and the merge must set needDeal before the same-number
                // check reads it. Only after both do the assignments get written.
                this.removeAlreadyAssignAcctId(parentAssignCtx, childAssignCtx);
                this.checkOrgCreateSameAcctByNum(parentAssignCtx, childAssignCtx);
                this.makeAssignExcuter(parentAssignCtx, childAssignCtx);
            } catch (Exception exception) {
                LOG.error("HandleBeforeAssign_handle", exception);
                if (!(exception instanceof KDBizException)) {
                    throw exception;
                }
                iterator.remove();
            }
        }
        // Returns a copy of the surviving ids, so handle can clear and refill its own lists
        // without touching this set.
        return new ArrayList<>(childIds);
    }

    /**
     * Validates a snapshot before it is used. A number whose chosen item has no master id, or
     * whose registered use ids are all excluded ids as well, raises a KDBizException naming the
     * number and the org. Example: useregIds {11, 12} with excIds {11, 12} leave no usable id and
     * fail; excIds {11} leaves 12 and passes.
     */
    private void checkDataRelation(OrgSingleAssignCtx orgAssignCtx) {
        if (DebugTrace.enable()) {
            LOG.info(String.format("HandleBeforeAssign_checkDataRelation_start_oapopMap[%1$s]"
                    , SerializationUtils.toJsonString(orgAssignCtx)));
        }
        Map<String, OrgCashFlowItemAndParent> oapopMap = orgAssignCtx.getOrgCashFlowItemAndParentMap();
        //校验是否分配入口是否存在版本化异常数据，存在则直接抛出错误提示
        for (Map.Entry<String, OrgCashFlowItemAndParent> entry : oapopMap.entrySet()) {
            OrgCashFlowItemAndParent orgCashFlowItemAndParent = entry.getValue();
            // A null master id arises, for instance, when every row found for the number came from
            // the assigned-items query and was excluded, so buildAssignRelationDatas never filled
            // the entry's fields.
            if (orgCashFlowItemAndParent.getCashFlowItemMasterId() == null) {
                String msg = String.format(ResManager.loadKDString("分配过程中版本化现金流量项目（%1$s）异常，请检查组织（%2$s）的现金流量项目（%3$s）数据信息再分配，错误信息：%4$s", "HandleBeforeAssign_0", "fi-bd-common", new Object[0]), entry.getKey(), AssignUtil.getOrgNameById(orgAssignCtx.getUseOrgid()),entry.getKey(), "");
                throw new KDBizException(new ErrorCode("common", "%s"), new Object[]{msg});
            }
        }
        //校验使用范围是否存在全部为排除范围的数据
        for (Map.Entry<String, OrgCashFlowItemAndParent> entry : oapopMap.entrySet()) {
            OrgCashFlowItemAndParent orgCashFlowItemAndParent = entry.getValue();
            Set<Long> useregIds = orgCashFlowItemAndParent.getUseregIds();
            Set<Long> excIds = orgCashFlowItemAndParent.getExcIds();
            // Set difference of used minus excluded ids; only whether it is empty matters.
            Set<Long> useRangeCount = useregIds.stream().filter(x -> !excIds.contains(x)).collect(Collectors.toSet());
            if (useRangeCount.isEmpty()) {
                String msg = String.format(ResManager.loadKDString("分配过程中检查到现金流量项目（%1$s）异常，注册登记数据和排除数据相同，请检查组织（%2$s）的现金流量项目（%3$s）数据信息再分配。", "HandleBeforeAssign_1", "fi-bd-common", new Object[0]), entry.getKey(), AssignUtil.getOrgNameById(orgAssignCtx.getUseOrgid()),entry.getKey());
                throw new KDBizException(new ErrorCode("common", "%s"), new Object[]{msg});
            }
        }
        if (DebugTrace.enable()) {
            LOG.info(String.format("HandleBeforeAssign_checkDataRelation_end_oapopMap[%1$s]"
                    , SerializationUtils.toJsonString(oapopMap)));
        }
    }

    /**
     * Fills ctx's snapshot map, keyed by item number, in three passes over the numbers being
     * assigned: items the org created, its exclusion list, and items assigned to it. An entry's
     * fields come from the row with the latest end date. Any created row can be chosen, an
     * assigned row only when it is not excluded, and a created row keeps a tie. useregIds collects
     * every row id seen and excIds every excluded id.
     */
    private void buildAssignRelationDatas(OrgSingleAssignCtx ctx) {
        if (DebugTrace.enable()) {
            LOG.info(String.format("HandleBeforeAssign_buildAssignRelationDatas_start_ctx[%1$s]"
                    , SerializationUtils.toJsonString(ctx)));
        }
        AssignCtx assignCtx = ctx.getAssignCtx();
        Map<String, OrgCashFlowItemAndParent> oapopMap = ctx.getOrgCashFlowItemAndParentMap();
        Long useOrgid = ctx.getUseOrgid();
        // The keys of the item-number tree are the numbers being assigned; every query below is
        // limited to them.
        Set<String> cashFlowItemNums = assignCtx.getCashFlowItemNumTreeNodeMap().keySet();
        List<Object> cashFlowItemNumList = new ArrayList<>(cashFlowItemNums);
        //查询自己创建的现金流量项目数据
        try (DataSet dataSet = AssignUtil.findCashFlowItemsByCreateOrgAndNum(useOrgid, cashFlowItemNumList)) {
            for (Row row : dataSet) {
                String fnumber = row.getString("fnumber");
                OrgCashFlowItemAndParent orgCashFlowItemAndParent = oapopMap.get(fnumber);
                Long id = row.getLong("fid");
                Date fenddate = row.getDate("fenddate");
                // A row replaces the stored one only when its end date is strictly later, so the
                // latest-ending version defines the entry whatever order the DataSet returns rows
                // in. Rows must carry an end date, since it is compared directly. Entries created
                // here start with needDeal and needVerison false.
                if (orgCashFlowItemAndParent == null || fenddate.compareTo(orgCashFlowItemAndParent.getEndDate()) > 0) {
                    if (orgCashFlowItemAndParent == null) {
                        orgCashFlowItemAndParent = new OrgCashFlowItemAndParent();
                        oapopMap.put(fnumber, orgCashFlowItemAndParent);
                        orgCashFlowItemAndParent.setNeedDeal(false);
                        orgCashFlowItemAndParent.setNeedVerison(false);
                    }
                    Long masterid = row.getLong("fmasterid");
                    Long parentId = row.getLong("fparentid");
                    orgCashFlowItemAndParent.setCashFlowItemId(id);
                    orgCashFlowItemAndParent.setCashFlowItemMasterId(masterid);
                    orgCashFlowItemAndParent.setOrgId(ctx.getUseOrgid());
                    orgCashFlowItemAndParent.setCashFlowItemNum(fnumber);
                    orgCashFlowItemAndParent.setParentCashFlowItemId(parentId);
                    orgCashFlowItemAndParent.setCtrlstrategy(row.getString("fctrlstrategy"));
                    orgCashFlowItemAndParent.setCreateOrgId(row.getLong("fcreateorgid"));
                    orgCashFlowItemAndParent.setEndDate(fenddate);
                    orgCashFlowItemAndParent.setLevel(row.getInteger("flevel"));
                }
                // Every created row id is recorded as used by the org, not only the one chosen for
                // the entry.
                orgCashFlowItemAndParent.getUseregIds().add(id);
            }
        }
        //查询排除的现金流量项目数据
        Set<Long> excludeAcct = new HashSet<>(10);
        // Exclusions are read before assigned items because the third pass needs the excluded ids
        // to keep an excluded row from becoming an entry's chosen item. The rows are kept so they
        // can be attached once every entry exists.
        List<Map<String, Object>> excSqlResult = new ArrayList<>(10);
        try (DataSet dataSet = CashflowRelationFactory.get().queryExcDataIdByNumber(useOrgid, cashFlowItemNumList)) {
            for (Row row : dataSet) {
                Long dataid = row.getLong("fdataid");
                excludeAcct.add(dataid);
                Map<String, Object> returnObj = new HashMap<>(16);
                returnObj.put("fnumber", row.getString("fnumber"));
                returnObj.put("fdataid", dataid);
                returnObj.put("fcreateorgid", row.getLong("fcreateorgid"));
                returnObj.put("fuseorgid", useOrgid);
                excSqlResult.add(returnObj);
            }
        }
        //查询被分配的现金流量项目数据
        try (DataSet dataSet = CashflowRelationFactory.get().queryAssignDataByNumbers(useOrgid, cashFlowItemNumList)) {
            for (Row row : dataSet) {
                String fnumber = row.getString("fnumber");
                OrgCashFlowItemAndParent orgCashFlowItemAndParent = oapopMap.get(fnumber);
                // A number that is only assigned to the org gets its entry here, with needDeal and
                // needVerison left at the class defaults.
                if (null == orgCashFlowItemAndParent) {
                    orgCashFlowItemAndParent = new OrgCashFlowItemAndParent();
                    oapopMap.put(fnumber, orgCashFlowItemAndParent);
                }
                // The row id is registered as used even when it is excluded, so the use set can
                // contain excluded ids; checkDataRelation compares the two sets.
                orgCashFlowItemAndParent.getUseregIds().add(row.getLong("fid"));
                Date fenddate = row.getDate("fenddate");
                // A null end date means no row has filled this entry yet. Example: with excluded
                // id 7, an assigned row 7 is only added to useregIds, while a non-excluded row 8
                // fills the fields.
                if (!excludeAcct.contains(row.getLong("fid")) && (null == orgCashFlowItemAndParent.getEndDate() || fenddate.compareTo(orgCashFlowItemAndParent.getEndDate()) > 0)) {
                    Long masterid = row.getLong("fmasterid");
                    Long parentId = row.getLong("fparentid");
                    orgCashFlowItemAndParent.setOrgId(ctx.getUseOrgid());
                    orgCashFlowItemAndParent.setCashFlowItemNum(fnumber);
                    orgCashFlowItemAndParent.setCashFlowItemId(row.getLong("fid"));
                    orgCashFlowItemAndParent.setCashFlowItemMasterId(masterid);
                    orgCashFlowItemAndParent.setParentCashFlowItemId(parentId);
                    orgCashFlowItemAndParent.setCtrlstrategy(row.getString("fctrlstrategy"));
                    orgCashFlowItemAndParent.setCreateOrgId(row.getLong("fcreateorgid"));
                    orgCashFlowItemAndParent.setEndDate(fenddate);
                    orgCashFlowItemAndParent.setLevel(row.getInteger("flevel"));
                }
            }
        }
        // Exclusion rows are attached last so that both created and assigned entries receive them;
        // an exclusion for a number with no entry is dropped.
        for (Map<String, Object> acctountObj : excSqlResult) {
            String fnumber = (String) acctountObj.get("fnumber");
            OrgCashFlowItemAndParent orgCashFlowItemAndParent = oapopMap.get(fnumber);
            if (null == orgCashFlowItemAndParent) {
                continue;
            }
            orgCashFlowItemAndParent.getExcIds().add((Long) acctountObj.get("fdataid"));
        }
        if (DebugTrace.enable()) {
            LOG.info(String.format("HandleBeforeAssign_buildAssignRelationDatas_end_oapopMap[%1$s]"
                    , SerializationUtils.toJsonString(oapopMap)));
        }
    }

    /**
     * Looks up, for each entry with a non-zero parent item id, the parent's number and master id
     * in one query by id. removeAlreadyAssignAcctId uses the parent number to link copied entries,
     * and excuteAssign uses it to decide whether to version.
     */
    private void buildAssignRelationDataParentDatas(OrgSingleAssignCtx ctx) {
        if (DebugTrace.enable()) {
            LOG.info(String.format("HandleBeforeAssign_buildAssignRelationDataParentDatas_start_oapopMap[%1$s]"
                    , SerializationUtils.toJsonString(ctx)));
        }
        Map<String, OrgCashFlowItemAndParent> oapopMap = ctx.getOrgCashFlowItemAndParentMap();
        Set<Long> parentId = new HashSet<>(10);
        for (Map.Entry<String, OrgCashFlowItemAndParent> oapopEntry : oapopMap.entrySet()) {
            Long pAcctId = oapopEntry.getValue().getParentCashFlowItemId();
            // Zero is treated like null, meaning the item has no parent.
            if (null != pAcctId && pAcctId != 0) {
                parentId.add(pAcctId);
            }
        }
        // With no parent ids there is nothing to look up, so the query is skipped and entries keep
        // no parent number.
        if (null == parentId || parentId.size() == 0) {
            if (DebugTrace.enable()) {
                LOG.info("buildAssignRelationDataParentDatas_orgid : " + ctx.getUseOrgid() + " null == parentId||parentId.size()==0");
            }
            return;
        }
        Map<Long, Map<String, Object>> cashFlowItemSqlResult = new HashMap<>(16);

        // Results are indexed by fid so each entry finds its parent row directly.
        try (DataSet dataSet = AssignUtil.findCashFlowItemsByIds(new ArrayList<>(parentId))) {
            for (Row row : dataSet) {
                Map<String, Object> returnObj = new HashMap<>(16);
                long fid = row.getLong("fid");
                returnObj.put("fnumber", row.getString("fnumber"));
                returnObj.put("fid", fid);
                returnObj.put("fmasterid", row.getLong("fmasterid"));
                returnObj.put("fctrlstrategy", row.getString("fctrlstrategy"));
                returnObj.put("fcreateorgid", row.getLong("fcreateorgid"));
                cashFlowItemSqlResult.put(fid, returnObj);
            }
        }
        for (Map.Entry<String, OrgCashFlowItemAndParent> oapopEntry : oapopMap.entrySet()) {
            OrgCashFlowItemAndParent oap = oapopEntry.getValue();
            Long pAcctId = oap.getParentCashFlowItemId();
            if (null != pAcctId && pAcctId != 0) {
                // Every parent id gathered above must come back from the query, because the lookup
                // result is used without a null check.
                Map<String, Object> cashFlowItemInfo = cashFlowItemSqlResult.get(pAcctId);
                oap.setParentCashFlowItemNum((String) cashFlowItemInfo.get("fnumber"));
                oap.setParentCashFlowItemMasterId((Long) cashFlowItemInfo.get("fmasterid"));
            }
        }
        if (DebugTrace.enable()) {
            LOG.info(String.format("HandleBeforeAssign_buildAssignRelationDataParentDatas_end_oapopMap[%1$s]"
                    , SerializationUtils.toJsonString(oapopMap)));
        }
    }

    /**
     * Merges the parent org's snapshot into the child's. If the child holds a number with the end
     * date returned by CashflowItemVersionUtil.getEndDate and the same master id, it is marked
     * already assigned. The same number under a different master id records a message and throws.
     * Any other number, whether missing or held only with another end date, is replaced by a copy
     * of the parent's entry for excuteAssign to process.
     */
    private void removeAlreadyAssignAcctId(OrgSingleAssignCtx parentAssignCtx, OrgSingleAssignCtx childAssignCtx) {
        if (DebugTrace.enable()) {
            LOG.info(String.format("HandleBeforeAssign_removeAlreadyAssignAcctId_start_parentAssignCtx[%1$s]"
                    , SerializationUtils.toJsonString(parentAssignCtx)));
            LOG.info(String.format("HandleBeforeAssign_removeAlreadyAssignAcctId_start_childAssignCtx[%1$s]"
                    , SerializationUtils.toJsonString(childAssignCtx)));
        }
        Map<String, OrgCashFlowItemAndParent> oapopMap = childAssignCtx.getOrgCashFlowItemAndParentMap();
        Map<String, OrgCashFlowItemAndParent> pctxOapopMap = parentAssignCtx.getOrgCashFlowItemAndParentMap();
        List<Map.Entry<String, OrgCashFlowItemAndParent>> parentOrgItemMap = new ArrayList<>(pctxOapopMap.entrySet());
        // Parent entries are handled by ascending level, so an upper item's copy is already in the
        // child map when a lower item looks up its parent number. Example: 1001 at level 1 is
        // copied before 1001.01 at level 2, so the copy of 1001.01 links to the child's 1001
        // entry.
        parentOrgItemMap.sort(Comparator.comparingInt(entry -> entry.getValue().getLevel()));
        for (Map.Entry<String, OrgCashFlowItemAndParent> pctxOapopEntry : parentOrgItemMap) {
            String pNumber = pctxOapopEntry.getKey();
            OrgCashFlowItemAndParent pctxOapop = pctxOapopEntry.getValue();
            if (DebugTrace.enable()) {
                LOG.info("removeAlreadyAssignAcctId_orgid : " + childAssignCtx.getUseOrgid() + " pNumber : " + pNumber);
                LOG.info("removeAlreadyAssignAcctId_orgid : " + childAssignCtx.getUseOrgid() + " pctxOapop : " + pctxOapop);
            }

            OrgCashFlowItemAndParent oapop = oapopMap.get(pNumber);
            // Only a child entry ending on CashflowItemVersionUtil.getEndDate counts as held; an
            // entry with any other end date goes to the copy branch and is overwritten.
            if (oapop != null && oapop.getEndDate().compareTo(CashflowItemVersionUtil.getEndDate()) == 0) {
                if (DebugTrace.enable()) {
                    LOG.info("removeAlreadyAssignAcctId_orgid : " + childAssignCtx.getUseOrgid() + " pNumber : " + pNumber + "containsKey:true");
                    LOG.info("removeAlreadyAssignAcctId_orgid : " + childAssignCtx.getUseOrgid() + " oapopMap : " + oapop);
                }

                // The same number under a different master id means the child org already has
                // another item with that number. The message is stored under the parent's master
                // id and the child org before throwing, and doAssign then drops this child.
                if (pctxOapop.getCashFlowItemMasterId().compareTo(oapop.getCashFlowItemMasterId()) != 0) {
                    String msg = String.format(ResManager.loadKDString("分配失败，下级组织（%1$s）已有编码相同的现金流量项目（%2$s），同一组织不允许重复出现编码相同的现金流量项目。", "HandleBeforeUnAssign_3", "fi-bd-common", new Object[0]), AssignUtil.getOrgNameById(childAssignCtx.getUseOrgid()), pNumber);
                    assignCtx.getAssignCheckResMap().computeIfAbsent(pctxOapop.getCashFlowItemMasterId(), k -> new HashMap<>()).put(childAssignCtx.getUseOrgid(), msg);
                    throw new KDBizException(new ErrorCode("common", "%s"), new Object[]{msg});
                }
                // The child already has this item, so excuteAssign only adds the registrations it
                // lacks instead of creating anything.
                oapop.setNeedDeal(false);
                oapop.setAssign(true);
            } else {
                if (DebugTrace.enable()) {
                    LOG.info("removeAlreadyAssignAcctId_orgid : " + childAssignCtx.getUseOrgid() + " pNumber : " + pNumber + "containsKey:false");
                }
                // The copy describes the parent's item as seen from the child org: needDeal true
                // makes excuteAssign process it, and assign false keeps it off the top-up path.
                OrgCashFlowItemAndParent pctxOapopClone = new OrgCashFlowItemAndParent();
                pctxOapopClone.setNeedVerison(false);
                pctxOapopClone.setNeedDeal(true);
                pctxOapopClone.setAssign(false);
                // The parent link points at the child's own entry for the parent number, which may
                // be an item the child org created; without such an entry the parent fields stay
                // unset. excuteAssign checks this link to decide on versioning.
                if (!Strings.isNullOrEmpty(pctxOapop.getParentCashFlowItemNum())) {
                    OrgCashFlowItemAndParent pAcctOapop = oapopMap.get(pctxOapop.getParentCashFlowItemNum());
                    if (null != pAcctOapop) {
                        pctxOapopClone.setParentCashFlowItemId(pAcctOapop.getCashFlowItemId());
                        pctxOapopClone.setParentCashFlowItemMasterId(pAcctOapop.getCashFlowItemMasterId());
                        pctxOapopClone.setParentCashFlowItemNum(pAcctOapop.getCashFlowItemNum());
                    }
                }
                // Item id, master id, create org, end date, level and strategy come from the
                // parent org's entry, so until versioning replaces them the copy still refers to
                // the parent's item.
                pctxOapopClone.setOrgId(childAssignCtx.getUseOrgid());
                pctxOapopClone.setCashFlowItemId(pctxOapop.getCashFlowItemId());
                pctxOapopClone.setCashFlowItemNum(pctxOapop.getCashFlowItemNum());
                pctxOapopClone.setCashFlowItemMasterId(pctxOapop.getCashFlowItemMasterId());
                pctxOapopClone.setCreateOrgId(pctxOapop.getCreateOrgId());
                pctxOapopClone.setEndDate(pctxOapop.getEndDate());
                pctxOapopClone.setLevel(pctxOapop.getLevel());
                pctxOapopClone.setCtrlstrategy(pctxOapop.getCtrlstrategy());
                // The ids are added into the copy's own sets, so later additions for the child do
                // not change the parent snapshot's sets.
                pctxOapopClone.getUseregIds().addAll(pctxOapop.getUseregIds());
                pctxOapopClone.getExcIds().addAll(pctxOapop.getExcIds());
                oapopMap.put(pNumber, pctxOapopClone);
            }
        }
        if (DebugTrace.enable()) {
            LOG.info(String.format("HandleBeforeAssign_removeAlreadyAssignAcctId_end_oapopMap[%1$s]"
                    , SerializationUtils.toJsonString(oapopMap)));
        }
    }

    /**
     * Among entries still marked needDeal, this clears the flag where the parent has the same
     * number under a different master id, so excuteAssign neither registers nor versions them.
     * Entries copied from the parent share its master id and pass unchanged.
     */
    private void checkOrgCreateSameAcctByNum(OrgSingleAssignCtx parentAssignCtx, OrgSingleAssignCtx childAssignCtx) {
        if (DebugTrace.enable()) {
            LOG.info(String.format("HandleBeforeAssign_checkOrgCreateSameAcctByNum_start_parentAssignCtx[%1$s]"
                    , SerializationUtils.toJsonString(parentAssignCtx)));
            LOG.info(String.format("HandleBeforeAssign_checkOrgCreateSameAcctByNum_start_childAssignCtx[%1$s]"
                    , SerializationUtils.toJsonString(childAssignCtx)));
        }
        Map<String, OrgCashFlowItemAndParent> oapopMap = childAssignCtx.getOrgCashFlowItemAndParentMap();
        Map<String, OrgCashFlowItemAndParent> pctxOapopMap = parentAssignCtx.getOrgCashFlowItemAndParentMap();
        for (Map.Entry<String, OrgCashFlowItemAndParent> oapopEntry : oapopMap.entrySet()) {
            OrgCashFlowItemAndParent oapop = oapopEntry.getValue();
            if (!oapop.isNeedDeal()) {
                continue;
            }
            String currentOrgAcctNum = oapopEntry.getKey();
            if (pctxOapopMap.containsKey(currentOrgAcctNum)) {
                OrgCashFlowItemAndParent pctxOapop = pctxOapopMap.get(currentOrgAcctNum);
                Long popOrgAcctMasterId = pctxOapop.getCashFlowItemMasterId();
                Long opOrgAcctMasterId = oapopEntry.getValue().getCashFlowItemMasterId();
                // Both master ids are non-null here: the child entries were checked by
                // checkDataRelation or copied from the checked parent snapshot.
                if (opOrgAcctMasterId.compareTo(popOrgAcctMasterId) != 0) {
                    oapop.setNeedDeal(false);
                }
            }
        }
        if (DebugTrace.enable()) {
            LOG.info(String.format("HandleBeforeAssign_buildAssignRelationDataParentDatas_end_oapopMap[%1$s]"
                    , SerializationUtils.toJsonString(oapopMap)));
        }
    }

    /**
     * Writes the assignments for one child org. It orders the item numbers so each parent number
     * comes before its children, runs excuteAssign for each, then writes whatever use and
     * exclusion rows are still buffered in the child context.
     */
    private void makeAssignExcuter(OrgSingleAssignCtx parentAssignCtx, OrgSingleAssignCtx childAssignCtx) {
        if (DebugTrace.enable()) {
            LOG.info(String.format("HandleBeforeAssign_makeAssignExcuter_start_parentAssignCtx[%1$s]"
                    , SerializationUtils.toJsonString(parentAssignCtx)));
            LOG.info(String.format("HandleBeforeAssign_makeAssignExcuter_start_childAssignCtx[%1$s]"
                    , SerializationUtils.toJsonString(childAssignCtx)));
        }
        AssignCtx assignCtx = childAssignCtx.getAssignCtx();
        Map<String, OrgCashFlowItemAndParent> childOapopMap = childAssignCtx.getOrgCashFlowItemAndParentMap();
        Map<String, OrgCashFlowItemAndParent> parentOapopMap = parentAssignCtx.getOrgCashFlowItemAndParentMap();
        Map<String, CashFlowItemNumTreeNode> numTreeNodeMap = assignCtx.getCashFlowItemNumTreeNodeMap();
        // Top-level numbers are those whose tree node has an empty parent number.
        List<String> firstLevelNumbers = numTreeNodeMap.entrySet().stream().
                filter(entry -> StringUtils.isEmpty(entry.getValue().getPnumber())).map(x -> x.getValue().getNumber()).collect(Collectors.toList());
        if (DebugTrace.enable()) {
            LOG.info(String.format("HandleBeforeAssign_makeAssignExcuter_firstLevelNumbers[%1$s]"
                    , SerializationUtils.toJsonString(firstLevelNumbers)));
        }
        // Pre-order list built with recursionChilds. Example: roots 1001 and 1002, where 1001 has
        // child 1001.01, give 1001, 1001.01, 1002, with roots in the map's order. Parents must
        // come first, because versioning a number changes the parent item id and create org that
        // its children's excuteAssign calls read.
        List<String> cashFlowItemNumbers = new ArrayList<>(10);
        for (String firstLevelNumber : firstLevelNumbers) {
            cashFlowItemNumbers.add(firstLevelNumber);
            this.recursionChilds(firstLevelNumber, numTreeNodeMap, cashFlowItemNumbers);
        }
        // Each number must have an entry in the child map; removeAlreadyAssignAcctId puts one
        // there for every number the parent snapshot has.
        for (String cashFlowItemNumber : cashFlowItemNumbers) {
            this.excuteAssign(childAssignCtx, childOapopMap, parentOapopMap, numTreeNodeMap, cashFlowItemNumber);
        }
        // excuteAssign writes the shared buffers only once they pass 500 rows, so the remainder is
        // written here and the buffers are cleared.
        if (childAssignCtx.getUseRegParams().size() > 0 || childAssignCtx.getExcParams().size() > 0) {
            CashflowItemVersionUtil.doAssign(new ArrayList<>(childAssignCtx.getExcParams().values()), new ArrayList<>(childAssignCtx.getUseRegParams().values()));
            childAssignCtx.getUseRegParams().clear();
            childAssignCtx.getExcParams().clear();
        }
    }

    /**
     * Appends the descendants of a number depth-first, each child immediately followed by its own
     * descendants; every child number must be a key of numTreeNodeMap.
     */
    private void recursionChilds(String cashFlowItemNumber, Map<String, CashFlowItemNumTreeNode> numTreeNodeMap, List<String> cashFlowItemNumbers) {
        CashFlowItemNumTreeNode cashFlowItemNumTreeNode = numTreeNodeMap.get(cashFlowItemNumber);
        Set<String> childNumbers = cashFlowItemNumTreeNode.getChildNumbers();
        for (String childNumber : childNumbers) {
            cashFlowItemNumbers.add(childNumber);
            this.recursionChilds(childNumber, numTreeNodeMap, cashFlowItemNumbers);
        }
    }

    /**
     * Handles one number for the child org along one of three paths. With needDeal false and
     * assign true, only the registrations the parent has and the child lacks are added. With
     * needDeal true and no parent item created by the child org, the item's ids are buffered as
     * plain use and exclusion rows. Otherwise the item is saved as a new version owned by the
     * child org, and the older ids are registered there as used and excluded.
     */
    private void excuteAssign(OrgSingleAssignCtx childAssignCtx, Map<String, OrgCashFlowItemAndParent> childOapopMap, Map<String, OrgCashFlowItemAndParent> parentOapopMap, Map<String, CashFlowItemNumTreeNode> numTreeNodeMap, String cashFlowItemNumber) {
        OrgCashFlowItemAndParent childOrgCashFlowItemAndParent = childOapopMap.get(cashFlowItemNumber);
        // An entry with needDeal false whose assign flag is not true returns without writing
        // anything.
        if (!childOrgCashFlowItemAndParent.isNeedDeal()) {
            if (childOrgCashFlowItemAndParent.isAssign()){
                Map<String, Object[]> useRegParams = new HashMap<>(16);
                Map<String, Object[]> excParams = new HashMap<>(16);
                OrgCashFlowItemAndParent parentOrgCashFlowItemAndParent = parentOapopMap.get(cashFlowItemNumber);
                Set<Long> parentUseregIds = parentOrgCashFlowItemAndParent.getUseregIds();
                Set<Long> childUseregIds = childOrgCashFlowItemAndParent.getUseregIds();
                // Ids registered for the parent org but not yet for the child; only these are
                // added. Example: parent {5, 6, 9} and child {5, 6} give [9].
                List<Long> subtractUseregIds = parentUseregIds.stream().filter(id -> !childUseregIds.contains(id)).collect(Collectors.toList());
                if (subtractUseregIds != null && subtractUseregIds.size() > 0) {
                    DynamicObject[] cashFlowItems = BusinessDataServiceHelper.load(subtractUseregIds.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("gl_cashflowitem"));
                    // The branch depends on the create org of the child's entry. If the child org
                    // created its own version, the parent's extra ids are registered there as both
                    // used and excluded, so they stay linked without replacing that version.
                    // Otherwise the child uses the parent's item, so the ids are registered as
                    // used and the parent's exclusions are copied separately.
                    if (childOapopMap.get(cashFlowItemNumber).getCreateOrgId().equals(childAssignCtx.getUseOrgid())) {
                        for (DynamicObject cashFlowItem : cashFlowItems) {
                            Long createOrgId = cashFlowItem.getLong("createorg_id");
                            long dataId = cashFlowItem.getLong("id");
                            String ctrlstrategy = cashFlowItem.getString("ctrlstrategy");
                            Long assignOrgId = childAssignCtx.getAssignCtx().getAssignOrgID();
                            // Values follow the order the later log spells out: use org, data id,
                            // create org, admin org (the create org again), control strategy,
                            // fisassign "1", and the assigning org, falling back to the item's
                            // create org when the run has none.
                            Object[] useregParam = new Object[]{childOrgCashFlowItemAndParent.getOrgId(), dataId, createOrgId, createOrgId, ctrlstrategy, "1", assignOrgId == null ? createOrgId : assignOrgId};
                            Object[] excParam = new Object[]{dataId, createOrgId, childOrgCashFlowItemAndParent.getOrgId()};
                            // Keys join data id and org id with "-", e.g. "9-300". putIfAbsent
                            // keeps the first row for a key, so an item is registered once per org
                            // within each map.
                            useRegParams.putIfAbsent(StringUtils.join(new Object[]{dataId, childOrgCashFlowItemAndParent.getOrgId()}, "-"), useregParam);
                            excParams.putIfAbsent(StringUtils.join(new Object[]{dataId, childOrgCashFlowItemAndParent.getOrgId()}, "-"), excParam);
                            String upKey = StringUtils.join(new Object[]{dataId, childOrgCashFlowItemAndParent.getOrgId()}, "-");
                            // The same rows also go into the child context's buffers, which
                            // makeAssignExcuter writes at its end.
                            childAssignCtx.getUseRegParams().putIfAbsent(upKey, useregParam);
                            childAssignCtx.getExcParams().putIfAbsent(upKey, excParam);
                            childOrgCashFlowItemAndParent.getUseregIds().add(dataId);
                            childOrgCashFlowItemAndParent.getExcIds().add(dataId);
                        }
                    } else {
                        // Here the parent's extra ids are registered as used only; the exclusions
                        // come from the parent's exclusion set below.
                        for (DynamicObject cashFlowItem : cashFlowItems) {
                            Long createOrgId = cashFlowItem.getLong("createorg_id");
                            long dataId = cashFlowItem.getLong("id");
                            String ctrlstrategy = cashFlowItem.getString("ctrlstrategy");
                            Long assignOrgId = childAssignCtx.getAssignCtx().getAssignOrgID();
                            Object[] useregParam = new Object[]{childOrgCashFlowItemAndParent.getOrgId(), dataId, createOrgId, createOrgId, ctrlstrategy, "1", assignOrgId == null ? createOrgId : assignOrgId};
                            useRegParams.putIfAbsent(StringUtils.join(new Object[]{dataId, childOrgCashFlowItemAndParent.getOrgId()}, "-"), useregParam);
                            String upKey = StringUtils.join(new Object[]{dataId, childOrgCashFlowItemAndParent.getOrgId()}, "-");
                            childAssignCtx.getUseRegParams().putIfAbsent(upKey, useregParam);
                            childOrgCashFlowItemAndParent.getUseregIds().add(dataId);
                        }
                        // Exclusions the parent has and the child lacks are copied the same way,
                        // with the same "data id-org id" keys.
                        Set<Long> parentExcIds = parentOrgCashFlowItemAndParent.getExcIds();
                        Set<Long> childExcIds = childOrgCashFlowItemAndParent.getExcIds();
                        List<Long> subtractExcIds = parentExcIds.stream().filter(id -> !childExcIds.contains(id)).collect(Collectors.toList());
                        if (subtractExcIds != null && subtractExcIds.size() > 0) {
                            DynamicObject[] excCashFlowItems = BusinessDataServiceHelper.load(subtractExcIds.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("gl_cashflowitem"));
                            for (DynamicObject cashFlowItem : excCashFlowItems) {
                                Long createOrgId = cashFlowItem.getLong("createorg_id");
                                long dataId = cashFlowItem.getLong("id");
                                Object[] excParam = new Object[]{dataId, createOrgId, childOrgCashFlowItemAndParent.getOrgId()};
                                excParams.putIfAbsent(StringUtils.join(new Object[]{dataId, childOrgCashFlowItemAndParent.getOrgId()}, "-"), excParam);
                                String upKey = StringUtils.join(new Object[]{dataId, childOrgCashFlowItemAndParent.getOrgId()}, "-");
                                childAssignCtx.getExcParams().putIfAbsent(upKey, excParam);
                                childOrgCashFlowItemAndParent.getExcIds().add(dataId);
                            }
                        }
                    }
                    // The rows collected for this number are written at once instead of waiting
                    // for the buffered write.
                    CashflowItemVersionUtil.doAssign(new ArrayList<>(excParams.values()), new ArrayList<>(useRegParams.values()));
                } 
            }
            return;
        }
        if (DebugTrace.enable()) {
            LOG.info(String.format("HandleBeforeAssign_makeAssignExcuter_start_childAssignCtx[%1$s]"
                    , SerializationUtils.toJsonString(childAssignCtx)));
            LOG.info(String.format("HandleBeforeAssign_makeAssignExcuter_start_cashFlowItemNumber[%1$s]"
                    , cashFlowItemNumber));
        }
        // Null when the parent org's snapshot has no entry for this number.
        OrgCashFlowItemAndParent parentOrgCashFlowItemAndParent = parentOapopMap.get(cashFlowItemNumber);
        String parentCashFlowItemNum = childOrgCashFlowItemAndParent.getParentCashFlowItemNum();
        // No versioning is needed when the parent has no entry, the item has no parent number, or
        // the child's entry for that parent number was not created by the child org; the existing
        // ids are then only registered for the child. The entry for the parent number must exist,
        // since its create org is read directly. Example: a 1001 created by the child org itself
        // sends a copied 1001.01 to the versioning code below.
        if (parentOrgCashFlowItemAndParent == null || parentCashFlowItemNum == null || !childOapopMap.get(parentCashFlowItemNum).getCreateOrgId().equals(childAssignCtx.getUseOrgid())) {
            if (DebugTrace.enable()) {
                LOG.info(String.format("HandleBeforeAssign_makeAssignExcuter_cashFlowItemNumber[%1$s],isNeedVersion[%2$s]"
                        , cashFlowItemNumber, "false"));
            }
            // Used and excluded ids alike get a use row; those in the exclusion set also get an
            // exclusion row.
            Set<Long> dataIds = new HashSet<>(childOrgCashFlowItemAndParent.getUseregIds());
            dataIds.addAll(childOrgCashFlowItemAndParent.getExcIds());
            for (Long acctid : dataIds) {
                DynamicObject cashFlowItem = BusinessDataServiceHelper.loadSingleFromCache(acctid, "gl_cashflowitem");
                Long createOrgId = cashFlowItem.getLong("createorg_id");
                long dataId = cashFlowItem.getLong("id");
                if (childOrgCashFlowItemAndParent.getExcIds().contains(dataId)) {
                    // Exclusion keys here join data id, create org and org id, e.g. "9-100-300",
                    // unlike the two-part keys used on the other paths, so putIfAbsent
                    // deduplicates only among keys of this form.
                    String excKey = StringUtils.join(new Object[]{dataId, createOrgId, childOrgCashFlowItemAndParent.getOrgId()}, "-");
                    Object[] exeParam = {dataId, createOrgId, childOrgCashFlowItemAndParent.getOrgId()};
                    childAssignCtx.getExcParams().putIfAbsent(excKey, exeParam);
                    childOrgCashFlowItemAndParent.getExcIds().add(dataId);
                }
                String ctrlstrategy = cashFlowItem.getString("ctrlstrategy");
                Long assignOrgId = childAssignCtx.getAssignCtx().getAssignOrgID();
                // The use row has the same layout as on the top-up path, with fisassign "1".
                Object[] useregParam = {childOrgCashFlowItemAndParent.getOrgId(), dataId, createOrgId, createOrgId, ctrlstrategy, "1", assignOrgId == null ? createOrgId : assignOrgId};
                String upKey = StringUtils.join(new Object[]{dataId, childOrgCashFlowItemAndParent.getOrgId()}, "-");
                childAssignCtx.getUseRegParams().putIfAbsent(upKey, useregParam);
                childOrgCashFlowItemAndParent.getUseregIds().add(dataId);
            }
            //累计超过500条时保存现金流量项目与使用/排除组织关系到数据库
            if (childAssignCtx.getUseRegParams().size() > 500 || childAssignCtx.getExcParams().size() > 500) {
                CashflowItemVersionUtil.doAssign(new ArrayList<>(childAssignCtx.getExcParams().values()), new ArrayList<>(childAssignCtx.getUseRegParams().values()));
                childAssignCtx.getUseRegParams().clear();
                childAssignCtx.getExcParams().clear();
            }
            return;
        }
        if (DebugTrace.enable()) {
            LOG.info(String.format("HandleBeforeAssign_makeAssignExcuter_cashFlowItemNumber[%1$s],isNeedVersion[%2$s]"
                    , cashFlowItemNumber, "true"));
        }
        // The item hangs under a parent item the child org created, so it is re-created for the
        // child org under that parent.
        childOrgCashFlowItemAndParent.setNeedVerison(true);

        //修改副本现金流量项目
        DynamicObject cloneCashFlowItem = BusinessDataServiceHelper.loadSingle(childOrgCashFlowItemAndParent.getCashFlowItemId(), "gl_cashflowitem");
        // For a copied entry, the item id still points at the item being assigned, and the parent
        // item id at the child's own parent item. That id is set when the entry is copied, or
        // rewritten when the parent number was versioned earlier in this pass.
        DynamicObject opCashFlowItemObj = BusinessDataServiceHelper.loadSingle(childOrgCashFlowItemAndParent.getParentCashFlowItemId(), "gl_cashflowitem");

        DynamicObject bos_org = BusinessDataServiceHelper.loadSingleFromCache(childOrgCashFlowItemAndParent.getOrgId(), "bos_org");
        // The loaded item serves as the template for the new version: its use org becomes the
        // child org and its parent the child's parent item.
        cloneCashFlowItem.set("useorg", bos_org);
        cloneCashFlowItem.set("parent", opCashFlowItemObj);
        if (DebugTrace.enable()) {
            LOG.info("orgid : {}  process start", childAssignCtx.getUseOrgid());
            LOG.info("cloneAcct_startdate:{} ,enddate:{}", cloneCashFlowItem.getDate("startdate"), cloneCashFlowItem.getDate("enddate"));
            if (opCashFlowItemObj != null) {
                LOG.info("cloneAcctParent_startdate:[],enddate:{}", opCashFlowItemObj.getDate("startdate"), opCashFlowItemObj.getDate("enddate"));
            }
        }

        //上级组织中存在多个同编码的现金流量项目时，取其中末级项目的masterid并设为末级
        Map<Long, Boolean> queryMidAndIsLeafRs = new HashMap<>(10);
        // Collects master id and leaf flag for every row in the parent org with this number; the
        // map is keyed by master id, so rows sharing a master collapse into one entry.
        try (DataSet dataSet = CashflowRelationFactory.get().queryDataInfoByNumber(parentOrgCashFlowItemAndParent.getOrgId(), Collections.singletonList(cloneCashFlowItem.getString("number")), "masterid, isleaf")) {
            for (Row row : dataSet) {
                queryMidAndIsLeafRs.put(row.getLong("masterid"), row.getBoolean("isleaf"));
            }
        }
        // Only when the number maps to more than one master id in the parent org is the master id
        // switched to one whose row is a leaf, and the template marked as a leaf; the first leaf
        // met in map order wins.
        if (queryMidAndIsLeafRs.size() > 1) {
            for (Map.Entry<Long, Boolean> entry : queryMidAndIsLeafRs.entrySet()) {
                if (entry.getValue().booleanValue()) {
                    cloneCashFlowItem.set("masterid", entry.getKey());
                    cloneCashFlowItem.set("isleaf", true);
                    break;
                }
            }
        }

        // Assist entries are merged only when the loaded parent item's number matches the parent
        // number recorded in the child's entry.
        if (null != opCashFlowItemObj) {
            String opnumber = opCashFlowItemObj.getString("number");
            if (childOrgCashFlowItemAndParent.getParentCashFlowItemNum().equals(opnumber)) {
                List<DynamicObject> assistEntryObjs = new ArrayList<>(10);
                DynamicObjectCollection cloneAssistEntry = cloneCashFlowItem.getDynamicObjectCollection("assistentry");
                Map<Long, DynamicObject> cloneAssistMap = new HashMap<>(cloneAssistEntry.size());
                Map<Long, DynamicObject> updateAssistMap = new HashMap<>(cloneAssistEntry.size());
                // Row ids are cleared so the template's assist rows carry no old id into the new
                // version, and the rows are indexed by assist type id.
                for (DynamicObject assistRow : cloneAssistEntry) {
                    assistRow.set("id", null);
                    long assistId = assistRow.getLong("asstypeid_id");
                    cloneAssistMap.put(assistId, assistRow);
                    updateAssistMap.put(assistId, assistRow);
                }
                DynamicObjectCollection opAssistEntry = opCashFlowItemObj.getDynamicObjectCollection("assistentry");
                Map<Long, DynamicObject> opAssistMap = new HashMap<>(opAssistEntry.size());
                List<Long> opAssistIdWithSeq = new ArrayList<>(opAssistEntry.size());
                for (DynamicObject assistRow : opAssistEntry) {
                    long assistId = assistRow.getLong("asstypeid_id");
                    opAssistMap.put(assistId, assistRow);
                    opAssistIdWithSeq.add(assistId);
                }
                // For each assist type on the parent item, an existing template row is kept and
                // isrequire and isdetail are raised to true where the parent has them true; they
                // are never lowered. A type the template lacks is added as a new row copying the
                // parent's three values.
                for (Map.Entry<Long, DynamicObject> opAssistMapEntry : opAssistMap.entrySet()) {
                    Long assistId = opAssistMapEntry.getKey();
                    DynamicObject opAssistObj = opAssistMapEntry.getValue();
                    if (cloneAssistMap.containsKey(assistId)) {
                        DynamicObject cloneAssist = cloneAssistMap.get(assistId);
                        if (opAssistObj.getBoolean("isrequire")) {
                            cloneAssist.set("isrequire", true);
                        }
                        if (opAssistObj.getBoolean("isdetail")) {
                            cloneAssist.set("isdetail", true);
                        }
                        updateAssistMap.put(assistId, cloneAssist);
                    } else {
                        DynamicObject dynamicObject = new DynamicObject(cloneAssistEntry.getDynamicObjectType());
                        dynamicObject.set("asstypeid", opAssistObj.get("asstypeid"));
                        dynamicObject.set("isdetail", opAssistObj.get("isdetail"));
                        dynamicObject.set("isrequire", opAssistObj.get("isrequire"));
                        updateAssistMap.put(assistId, dynamicObject);
                    }
                }
                // Rows are renumbered from 1: first the parent item's types in the parent's own
                // order, then the template's remaining types in map order. Example: parent types
                // A, B and template types B, C give A as 1, B as 2 and C as 3.
                int seq = 1;
                for (Long assistId : opAssistIdWithSeq) {
                    DynamicObject updateAssist = updateAssistMap.get(assistId);
                    if (updateAssist != null) {
                        updateAssist.set("seq", seq);
                        assistEntryObjs.add(updateAssist);
                        seq++;
                    }
                    // Removing each parent type leaves only the template-only types for the next
                    // loop.
                    updateAssistMap.remove(assistId);
                }
                for (Map.Entry<Long, DynamicObject> updateEntry : updateAssistMap.entrySet()) {
                    DynamicObject updateAssist = updateEntry.getValue();
                    updateAssist.set("seq", seq);
                    assistEntryObjs.add(updateEntry.getValue());
                    seq++;
                }
                // The collection is cleared and refilled with the merged, renumbered rows.
                cloneAssistEntry.clear();
                cloneAssistEntry.addAll(assistEntryObjs);
            }
        }

        //版本化保存参数
        OperateOption op = OperateOption.create();
        // The options tell the save operation to version the item and name the use org it is for,
        // passed as a string.
        CashflowItemOptionVarManager.setIsVersion(op, true);
        op.setVariableValue("useOrgID", String.valueOf(cloneCashFlowItem.getLong("useorg_id")));

        // When the new parent is a leaf, the item is added under a former leaf. If no row with
        // this number starts on CashflowItemVersionUtil.getBeginDate within the create org's base
        // data range, the add-leaf option is set as well.
        if (cloneCashFlowItem.getDynamicObject("parent") != null && cloneCashFlowItem.getDynamicObject("parent").getBoolean("isleaf")) {
            QFilter dataFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", cloneCashFlowItem.getLong("createorg_id"));
            QFilter fdate = new QFilter("startdate", "=", CashflowItemVersionUtil.getBeginDate());
            QFilter fnumber = new QFilter("number", "=", cloneCashFlowItem.getString("number"));
            boolean exists = QueryServiceHelper.exists("gl_cashflowitem", new QFilter[]{dataFilter, fdate, fnumber});
            if (!exists) {
                CashflowItemOptionVarManager.setIsVersionAddLeaf(op, true);
            }
            // In this case the template is cloned and the copy belongs to the child org: create
            // org and org are set to the use org and bitindex is reset to 0.
            CloneUtils util = new CloneUtils(false, true);
            cloneCashFlowItem = (DynamicObject) util.clone(cloneCashFlowItem);
            cloneCashFlowItem.set("createorg", cloneCashFlowItem.getDynamicObject("useorg"));
            cloneCashFlowItem.set("org", cloneCashFlowItem.getDynamicObject("useorg"));
            cloneCashFlowItem.set("bitindex", Integer.valueOf(0));
        }
        if (DebugTrace.enable()) {
            LOG.info("现金流量项目分配,需要版本化，准备调用现金流量项目保存方法：cloneAcct: {}", cloneCashFlowItem.toString());
        }
        OperationResult saveResults;
        try {
            // A thrown save error is stored under the child entry's item id and org id and
            // rethrown; doAssign drops the child only when it is a KDBizException.
            saveResults = OperationServiceHelper.executeOperate("save", "gl_cashflowitem", new DynamicObject[]{cloneCashFlowItem}, op);
        } catch (Exception saveError) {
            if (DebugTrace.enable()) {
                LOG.info("org:{}, 现金流量项目编码：{}, 现金流量项目分配：版本化保存操作报错信息:{}", new Object[]{childOrgCashFlowItemAndParent.getOrgId(), cloneCashFlowItem.getString("number"), saveError});
            }
            ((Map) assignCtx.getAssignCheckResMap().computeIfAbsent(childOrgCashFlowItemAndParent.getCashFlowItemId(), k -> new HashMap<>())).put(childOrgCashFlowItemAndParent.getOrgId(), String.join(",", saveError.getMessage()));
            throw saveError;
        }
        // Every validation error is formatted with the number, org name and error text. Any error
        // stores the joined messages under the child's item id and org and throws, so nothing
        // below runs after an invalid save.
        List<String> errorMsgs = new ArrayList<>();
        List<ValidateResult> valResults = saveResults.getValidateResult().getValidateErrors();
        for (ValidateResult validateResult : valResults)
            for (OperateErrorInfo errorInfo : validateResult.getAllErrorInfo()) {
                if (DebugTrace.enable()) {
                    LOG.info("CashFlowItem_assign：versionalized faield msg:{}", errorInfo);
                }
                String msg = String.format(ResManager.loadKDString("分配过程中版本化现金流量项目（%1$s）异常，请检查组织（%2$s）的现金流量项目（%3$s）数据信息再分配，错误信息：%4$s", "HandleBeforeAssign_0", "fi-gl-formplugin", new Object[0]), cloneCashFlowItem.getString("number"), AssignUtil.getOrgNameById(childOrgCashFlowItemAndParent.getOrgId()),cloneCashFlowItem.getString("number"), errorInfo.getMessage());
                errorMsgs.add(msg);
            }
        if (errorMsgs.size() > 0) {
            ((Map) assignCtx.getAssignCheckResMap().computeIfAbsent(childOrgCashFlowItemAndParent.getCashFlowItemId(), k -> new HashMap<>())).put(childOrgCashFlowItemAndParent.getOrgId(), String.join(",", errorMsgs));
            throw new KDBizException(new ErrorCode("common", "%s"), new Object[]{String.join(";", errorMsgs)});
        }
        if (valResults == null) {
            throw new KDBizException(String.join(",", errorMsgs));
        }

        // The template's own primary key is appended to the ids returned by the save, and every
        // listed id is loaded so each saved row gets its registrations; the first listed id later
        // becomes the entry's item id.
        List<Object> successPkIds = saveResults.getSuccessPkIds();
        successPkIds.add(cloneCashFlowItem.getPkValue());
        if (DebugTrace.enable()) {
            LOG.info("CashFlowItem_assign：versionalized successed acc ids: " + StringUtils.join(new List[]{successPkIds}));
        }
        DynamicObject[] successSaveAccts = BusinessDataServiceHelper.load(successPkIds.toArray(), EntityMetadataCache.getDataEntityType("gl_cashflowitem"));

        //将使用关系转移到新生成的现金流量项目，并把原现金流量项目登记为该组织的使用与排除数据
        for (DynamicObject successSaveAcct : successSaveAccts) {
            // Each saved item gets its own parameter maps and is written by its own doAssign call.
            Map<String, Object[]> useRegParams = new HashMap<>(16);
            Map<String, Object[]> excParams = new HashMap<>(16);

            Long createOrgId = successSaveAcct.getLong("createorg_id");
            long orgId = successSaveAcct.getLong("org_id");
            long dataId = successSaveAcct.getLong("id");
            String successSaveAcctctrlstrategy = successSaveAcct.getString("ctrlstrategy");
            Long assignOrgId = childAssignCtx.getAssignCtx().getAssignOrgID();
            // The assigning org falls back in order: the run's assigning org, then the parent
            // snapshot entry's org, then the saved item's create org, treating null and 0 alike.
            if (assignOrgId == null || Objects.equals(assignOrgId, 0L)) {
                assignOrgId = parentOrgCashFlowItemAndParent.getOrgId();
                if (assignOrgId == null || Objects.equals(assignOrgId, 0L)) {
                    assignOrgId = createOrgId;
                }
            }
            // The new version is registered as used by its org with fisassign "0", unlike the "1"
            // rows written for the older ids.
            useRegParams.putIfAbsent(StringUtils.join(new Object[]{dataId, orgId}, "-"), new Object[]{orgId, dataId, createOrgId, createOrgId, successSaveAcct.getString("ctrlstrategy"), "0", assignOrgId});
            childOrgCashFlowItemAndParent.getUseregIds().add(dataId);
            if (DebugTrace.enable()) {
                LOG.info(new StringBuilder().append("Account_assign：assign releation, ctrl strategy：").append(successSaveAcctctrlstrategy)
                        .append(",useRegParam:{fuseorgid=").append(orgId)
                        .append(",fdataid=").append(dataId)
                        .append(",fcreateorgid=").append(createOrgId)
                        .append(",fadminorgid=").append(createOrgId)
                        .append(",fctrlstrategy=").append(successSaveAcct.getString("ctrlstrategy"))
                        .append(",fisassign=").append(0).append(",fassignorgid=").append(assignOrgId).toString());
            }
            // Older ids to link: the child's excluded ids, the item id the child entry pointed to,
            // and every id the parent org uses for this number. Each gets a use row with "1" and
            // an exclusion row, so the org keeps the link while only the new version stays
            // unexcluded.
            Set<Long> existsUseDataIds = new HashSet<>(childOrgCashFlowItemAndParent.getExcIds());
            existsUseDataIds.add(childOrgCashFlowItemAndParent.getCashFlowItemId());
            OrgCashFlowItemAndParent poapop = parentOapopMap.get(cashFlowItemNumber);
            Set<Long> pexistsUseDataIds = new HashSet<>(poapop.getUseregIds());
            pexistsUseDataIds.addAll(existsUseDataIds);
            for (Long acctid : pexistsUseDataIds) {
                DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(acctid, EntityMetadataCache.getDataEntityType("gl_cashflowitem"));
                Long oldCreateOrgId = account.getLong("createorg_id");
                String ctrlstrategy = account.getString("ctrlstrategy");

                // Keys join the old id and the org id, so each old id gets at most one use row and
                // one exclusion row per saved item.
                useRegParams.putIfAbsent(StringUtils.join(new Object[]{acctid, orgId}, "-"), new Object[]{orgId, acctid, oldCreateOrgId, oldCreateOrgId, ctrlstrategy, "1", assignOrgId});
                excParams.putIfAbsent(StringUtils.join(new Object[]{acctid, orgId}, "-"), new Object[]{acctid, oldCreateOrgId, orgId});
                childOrgCashFlowItemAndParent.getUseregIds().add(acctid);
                childOrgCashFlowItemAndParent.getExcIds().add(acctid);
            }
            // Writes this item's rows, then has CashflowItemVersionUtil.assignAllOldVersionItems
            // assign the item's earlier versions for the org, passing a map from the org to its
            // assigning org.
            CashflowItemVersionUtil.doAssign(new ArrayList<>(excParams.values()), new ArrayList<>(useRegParams.values()));
            Map<Long, Long> orgAndParentOrgs = new HashMap<>(1);
            orgAndParentOrgs.put(orgId, assignOrgId);
            CashflowItemVersionUtil.assignAllOldVersionItems(dataId, assignOrgId, orgId, orgAndParentOrgs);
            if (DebugTrace.enable()) {
                LOG.info("Account_assign：execute assign：doAssign,execute assignAllOldVersionAccts assign current account history version:,accountId=" + dataId + ",assignorgId=" + assignOrgId + ",useOrgId=" + orgId);
            }
            // The entry now describes the child org's own version: create org becomes the child
            // org and item id the first saved id. A child number processed later therefore sees
            // its parent as created by this org and is versioned too.
            childOrgCashFlowItemAndParent.setCreateOrgId(childOrgCashFlowItemAndParent.getOrgId());
            childOrgCashFlowItemAndParent.setCashFlowItemId((Long) successPkIds.get(0));

            // Each child number of this item in the tree gets its parent item id moved to the new
            // version, so its own excuteAssign loads the new parent; every child number must have
            // an entry in the child map.
            CashFlowItemNumTreeNode assignAccountNumTreeNode = numTreeNodeMap.get(cashFlowItemNumber);
            Set<String> childNumbers = assignAccountNumTreeNode.getChildNumbers();
            if (null != childNumbers && childNumbers.size() > 0) {
                for (String childNumber : childNumbers) {
                    OrgCashFlowItemAndParent childOap = childOapopMap.get(childNumber);
                    childOap.setParentCashFlowItemId((Long) successPkIds.get(0));
                }
            }
        }
    }

}
