/*
 * Moves base data from an old root organization to a new one and reports, per record number, what
 * could not be moved. changeRootOrgBdUp runs the steps in a fixed order. extUp first rewrites
 * account tables, preset cash-flow mappings and flex properties by direct SQL. Then standardUp
 * runs for each BaseDataTypeEnum entity, accountUp handles accounts, and cfItemUp handles
 * cash-flow items. The standard and cash-flow steps catch their own errors and return failure maps
 * keyed by number. The SQL steps throw KDBizException instead, which ends the whole run.
 * dealResult and addCheckDetail turn the failure maps into OrgChangeCheckDetail rows, and
 * saveChangeResult stores those rows in a change record.
 */
package kd.fi.gl.business.service.orgrootchange;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.ext.version.BaseDataOrgRelExtService;
import kd.bos.bd.pojo.CtrlStrategyEnum;
import kd.bos.bd.service.AssignService;
import kd.bos.bd.service.ChangeManageRightService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgChangeCheckDetail;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.assign.AssignResult;
import kd.fi.bd.assign.AssignServiceHelper;
import kd.fi.gl.enums.basedata.BaseDataTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

public class BaseDataServiceHelper {

    private static final Log log = LogFactory.getLog(BaseDataServiceHelper.class);

    /**
     * Size of each assign batch in assignAccount. For example, 450 ids in one account table are
     * sent as three calls of 200, 200 and 50.
     */
    private static int batchSize  = 200;

    /**
     * Runs the steps in order and gathers every failure into one list. An exception from extUp or
     * accountUp is not caught here, so it ends the run before later steps start.
     */
    public List<OrgChangeCheckDetail> changeRootOrgBdUp(long oldRootId, long newRootId) {
        log.info("OrgRootChange basedata up start..");
        List<OrgChangeCheckDetail> checkDetails = new ArrayList<>(16);
        // Runs first, so account tables, preset cash-flow mappings and flex properties already
        // belong to the new root before any per-entity step starts.
        extUp(oldRootId, newRootId);
        for (BaseDataTypeEnum bt : BaseDataTypeEnum.values()) {
            // Each enum entity gets its own try/catch inside standardUp, so a failure in one
            // entity does not stop the loop.
            Pair<Map<String, String>, Map<String, String>> result = standardUp(bt.getValue(), oldRootId, newRootId);
            dealResult(bt.getValue(), result, checkDetails);
        }
        // Returns only assignment failures, because its SQL part throws rather than reporting
        // per-record errors.
        Map<String, String> result = accountUp(oldRootId, newRootId);
        // Uses the same resource key as the assignment solution in dealResult, since accountUp's
        // map holds only assignment failures.
        String solution = ResManager.loadKDString("将使用权分配给旧根组织。", "BaseDataServiceHelper_4", "fi-gl-common");
        addCheckDetail("bd_accountview", solution, checkDetails, result);
        // Cash-flow items go through cfItemUp rather than standardUp, which resets the view root
        // through the DRM service instead of changing management rights.
        Pair<Map<String, String>, Map<String, String>> r = cfItemUp("gl_cashflowitem", oldRootId, newRootId);
        dealResult("gl_cashflowitem", r, checkDetails);
        log.info("OrgRootChange basedata up end..");
        return checkDetails;
    }

    /**
     * Moves management rights of the old root's non-private records to the new root. Records are
     * grouped by control strategy, so each strategy makes one changeManageRight call. Left map is
     * transfer failures and right map is assignment failures, both number to reason. An unexpected
     * exception stores entityId with the message in the left map, so that check detail carries the
     * entity id as its number.
     */
    public Pair<Map<String, String>, Map<String, String>> standardUp(String entityId, long oldRootId, long newRootId) {
        Map<String, String> changResult = new HashMap<>(16);
        Map<String, String> assignResult = new HashMap<>(16);
        try {
            String selectFields = "id,number,ctrlstrategy";
            QFilter orgFilter = new QFilter("createorg", "=", oldRootId);
            QFilter csFilter = new QFilter("ctrlstrategy", "!=", CtrlStrategyEnum.PRIVATE.getCtrlStrategy());
            DynamicObjectCollection datas = QueryServiceHelper.query(entityId, selectFields, new QFilter[] {orgFilter, csFilter});
            if (CollectionUtils.isEmpty(datas)) {
                return Pair.of(changResult, assignResult);
            }
            Map<String, Set<Long>> dataMap = new HashMap<>(5);
            Map<Long, String> dataNumbers = new HashMap<>(16);
            for (DynamicObject data : datas) {
                // Groups ids by strategy. For example, three records under one strategy and two
                // under another lead to two transfer calls. dataNumbers keeps the id-to-number
                // mapping so failures can be reported by number.
                Set<Long> values = dataMap.computeIfAbsent(data.getString("ctrlstrategy"), key -> new HashSet<>(16));
                values.add(data.getLong("id"));
                dataNumbers.put(data.getLong("id"), data.getString("number"));
            }
            // Null when the entity has no metadata. It is passed on as-is to the rights and assign
            // services.
            String appId = getAppId(entityId);
            for (Map.Entry<String, Set<Long>> entry : dataMap.entrySet()) {
                Set<Long> dataIds = entry.getValue();
                BaseDataResponse changeResponse =
                    getChangeManageRightService().changeManageRight(entityId, oldRootId, appId, dataIds, newRootId, true);
                if (!changeResponse.isSuccess()) {
                    // 记录转让错误数据及原因
                    dealFailResult(changeResponse, changResult, dataIds, dataNumbers);
                    // 当管理权转让失败时就不需要执行分配，进入下次循环
                    continue;
                }
                String ctrlstrategy = entry.getKey();
                // 管理权转让成功后将使用权分配给原组织. 协同控制 / 自由分配的数据要进行使用权分配．
                if (CtrlStrategyEnum.CU_ASSIGN.getCtrlStrategy().equals(ctrlstrategy)
                    || CtrlStrategyEnum.FREE_ASSIGN.getCtrlStrategy().equals(ctrlstrategy)) {
                    // The old root is the only use organization given to the assign call.
                    Set<Long> orgSet = new HashSet<>(10);
                    orgSet.add(oldRootId);
                    AssignService assignService = getAssignService(entityId);
                    BaseDataResponse assignRes = assignService.assign(newRootId, appId, dataIds, orgSet, true);
                    if (!assignRes.isSuccess()) {
                        dealFailResult(assignRes, assignResult, dataIds, dataNumbers);
                    }
                }

            }
        }catch (Exception e) {
            log.error("标准基础资料升级过程中出现失败。", e);
            changResult.put(entityId, e.getMessage());
        }
        return Pair.of(changResult, assignResult);
    }

    /**
     * Rewrites the create, management and source org columns of accounts and related tables from
     * the old root to the new root in its own new transaction. Any SQL error rolls back all three
     * updates and is rethrown as KDBizException.
     */
    public Map<String, String> accountUp(long oldRootId, long newRootId) {
        try (TXHandle tx = TX.requiresNew("BaseDataServiceHelper.accountUp")) {
            try {
                DBRoute gl = DBRoute.of("fi");
                String UPDATE_SQL = "UPDATE T_bd_account SET fcreateorgid = ?,forgid = ?,fsrccreateorgid = ? WHERE fcreateorgid = ?;";
                Object[] params = new Object[] {newRootId, newRootId, newRootId, oldRootId};
                DB.update(gl, UPDATE_SQL, params);
                UPDATE_SQL = "UPDATE t_bd_accountusereg SET fcreateorgid = ?,fadminorgid = ? WHERE fcreateorgid = ?;";
                params = new Object[] {newRootId, newRootId, oldRootId};
                DB.update(gl, UPDATE_SQL, params);
                UPDATE_SQL = "UPDATE t_bd_accountexc SET fcreateorgid = ? WHERE fcreateorgid = ?;";
                params = new Object[] {newRootId, oldRootId};
                DB.update(gl, UPDATE_SQL, params);
                // Drops the cached account entities so later reads see the rewritten org columns.
                new DataEntityCacheManager("T_bd_account").removeByDt();
            }catch(Exception e) {
                tx.markRollback();
                log.error("会计科目管理权转让时发生异常。", e);
                String msg = ResManager.loadKDString("会计科目管理权转让时发生异常。", "BaseDataServiceHelper_1", "fi-gl-common");
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        }
        // Runs after the transaction block has closed. This lets the cache refresh and
        // assignAccount's query by the new root's createorg see the committed updates.
        List<Long> orgList = new ArrayList<>(2);
        orgList.add(newRootId);
        orgList.add(oldRootId);
        clearCache("bd_accountview", orgList);
        // 分配原组织使用权
        return assignAccount(oldRootId, newRootId);
    }

    /**
     * Moves cash-flow items from the old root to the new root. It uses the same query and result
     * shape as standardUp. Every non-private id goes to the DRM view-root reset. Only
     * collaborative-control and free-assign ids are then assigned back to the old root. A reset
     * failure lands in the catch and is reported under entityId in the left map. Per-record
     * failures appear only in the right map.
     */
    public Pair<Map<String, String>, Map<String, String>> cfItemUp(String entityId, long oldRootId, long newRootId) {
        Map<String, String> changResult = new HashMap<>(16);
        Map<String, String> assignResult = new HashMap<>(16);
        try {
            String selectFields = "id,number,ctrlstrategy";
            QFilter orgFilter = new QFilter("createorg", "=", oldRootId);
            QFilter csFilter = new QFilter("ctrlstrategy", "!=", CtrlStrategyEnum.PRIVATE.getCtrlStrategy());
            DynamicObjectCollection datas = QueryServiceHelper.query(entityId, selectFields, new QFilter[] {orgFilter, csFilter});
            if (CollectionUtils.isEmpty(datas)) {
                return Pair.of(changResult, assignResult);
            }
            Map<String, Set<Long>> dataMap = new HashMap<>(5);
            Map<Long, String> dataNumbers = new HashMap<>(16);
            // Holds every queried id for the reset. dataNumbers holds only the ids that will be
            // assigned, which is the only place dealFailResult looks numbers up.
            Set<Long> dataIds = new HashSet<>(datas.size());
            for (DynamicObject data : datas) {
                long dataId = data.getLong("id");
                String ctrlstrategy = data.getString("ctrlstrategy");
                dataIds.add(dataId);
                if (CtrlStrategyEnum.CU_ASSIGN.getCtrlStrategy().equals(ctrlstrategy)
                    || CtrlStrategyEnum.FREE_ASSIGN.getCtrlStrategy().equals(ctrlstrategy)) {
                    Set<Long> values = dataMap.computeIfAbsent(ctrlstrategy, key -> new HashSet<>(16));
                    values.add(dataId);
                    dataNumbers.put(dataId, data.getString("number"));
                }
            }
            // 直接调用DRM的结构体重置策略．
            BaseDataOrgRelExtService baseDataOrgRelExtService = new BaseDataOrgRelExtService(entityId);
            baseDataOrgRelExtService.drmWithResetViewRoot(oldRootId, newRootId, new ArrayList<>(dataIds));

            String appId = getAppId(entityId);
            for (Map.Entry<String, Set<Long>> entry : dataMap.entrySet()) {
                Set<Long> asdIds = entry.getValue();
                // 将使用权分配给原组织.
                Set<Long> orgSet = new HashSet<>(10);
                orgSet.add(oldRootId);
                AssignService assignService = getAssignService(entityId);
                BaseDataResponse assignRes = assignService.assign(newRootId, appId, asdIds, orgSet, true);
                if (!assignRes.isSuccess()) {
                   dealFailResult(assignRes, assignResult, asdIds, dataNumbers);
                }
            }
        }catch (Exception e) {
            log.error("标准基础资料升级过程中出现失败。", e);
            changResult.put(entityId, e.getMessage());
        }
        return Pair.of(changResult, assignResult);
    }

    /**
     * 重置会计科目的根组织后需要将使用权分配给原组织．
     * 重置的科目需要是协同控制／自由分配
     * 
     * @param oldRootId 原根组织
     * @param newRootId 新根组织
     * @return 失败数据及原因
     */
    public Map<String, String> assignAccount(long oldRootId, long newRootId) {
        Map<String, String> assignResult = new HashMap<>(16);
        long acctUseOrg = oldRootId;
        // Queries by the new root because accountUp has already rewritten createorg by this point.
        QFilter orgFilter = new QFilter("createorg", "=", newRootId);
        QFilter csFilter = new QFilter("ctrlstrategy", "in",
            new String[] {CtrlStrategyEnum.CU_ASSIGN.getCtrlStrategy(), CtrlStrategyEnum.FREE_ASSIGN.getCtrlStrategy()});
        DynamicObjectCollection datas = QueryServiceHelper.query("bd_accountview", "id,number,accounttable,ctrlstrategy",
            new QFilter[] {orgFilter, csFilter});
        if (CollectionUtils.isEmpty(datas)) {
            return assignResult;
        }
        // Two-level grouping: strategy, then account table. Each assign call therefore covers ids
        // from a single strategy and a single account table.
        Map<String, Map<Long, List<Long>>> dataMap = new HashMap<>(2);
        Map<Long, String> dataNumbers = new HashMap<>(16);
        for (DynamicObject data : datas) {
            Map<Long, List<Long>> valueMap = dataMap.computeIfAbsent(data.getString("ctrlstrategy"), key -> new HashMap<>(16));
            List<Long> values = valueMap.computeIfAbsent(data.getLong("accounttable"), key -> new ArrayList<>(10));
            values.add(data.getLong("id"));
            dataNumbers.put(data.getLong("id"), data.getString("number"));
        }
        List<Long> useOrgs = new ArrayList<>(10);
        useOrgs.add(acctUseOrg);
        for (Map.Entry<String, Map<Long, List<Long>>> entry : dataMap.entrySet()) {
            String ctrlstrategy = entry.getKey();
            Map<Long, List<Long>> valueMap = entry.getValue();
            for (Map.Entry<Long, List<Long>> et : valueMap.entrySet()) {
                List<Long> dataIds = et.getValue();
                // 分批分配
                List<List<Long>> batchList = Lists.partition(dataIds, batchSize);
                for (List<Long> partList : batchList) {
                    try {
                        // Each batch is tried separately, so a failure or exception in one batch
                        // is recorded and the remaining batches still run.
                        AssignResult assignRes = AssignServiceHelper.assign(newRootId, useOrgs, partList, ctrlstrategy);
                        if (!AssignResult.ResultType.success.equals(assignRes.getResultType())) {
                            // Only the first message is kept, and it is written against every
                            // number in the batch. With no messages the reason is an empty string.
                            String msg = "";
                            if (assignRes.getMsgs() != null && assignRes.getMsgs().size() > 0) {
                                msg = assignRes.getMsgs().iterator().next();
                            }
                            for (Long dataId : partList) {
                                assignResult.put(dataNumbers.get(dataId), msg);
                            }
                        }
                    }catch (Exception e) {
                        log.error("重置根组织会计科目分配过程中出现失败。", e);
                        for (Long dataId : partList) {
                            assignResult.put(dataNumbers.get(dataId), e.getMessage());
                        }
                    }
                }
            }
        }
        return assignResult;
    }

    /**
     * Rewrites org ownership in two separate new transactions: the fi route for account tables and
     * preset cash-flow mappings, then the base route for flex properties. If the second
     * transaction fails, the first one has already committed.
     */
    public void extUp(long oldRootId, long newRootId) {
        // The order newRootId, oldRootId matches every statement's "SET ... = ? WHERE ... = ?", so
        // one array serves all three updates.
        Object[] params = new Object[] {newRootId, oldRootId};
        try (TXHandle tx = TX.requiresNew("BaseDataServiceHelper.extUp")) {
            try {
                DBRoute gl = DBRoute.of("fi");
                String UPDATE_SQL = "UPDATE T_bd_accounttable SET forgid = ? WHERE forgid = ?;";
                DB.update(gl, UPDATE_SQL, params);
                UPDATE_SQL = "UPDATE t_gl_presetcashflowitem SET fcreateorgid = ? WHERE fcreateorgid = ?;";
                DB.update(gl, UPDATE_SQL, params);
                new DataEntityCacheManager("T_bd_accounttable").removeByDt();
                new DataEntityCacheManager("t_gl_presetcashflowitem").removeByDt();

            }catch(Exception e) {
                tx.markRollback();
                log.error("科目表、科目现金流量映射关系管理权转让时发生异常。", e);
                String msg =
                    ResManager.loadKDString("科目表、科目现金流量映射关系管理权转让时发生异常。", "BaseDataServiceHelper_2", "fi-gl-common");
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        }
        try (TXHandle tx = TX.requiresNew("BaseDataServiceHelper.asstExtUp")) {
            try {
                String UPDATE_SQL = "UPDATE t_bas_flex_property SET fcreateorgid = ? WHERE fcreateorgid = ?;";
                DB.update(DBRoute.base, UPDATE_SQL, params);
                new DataEntityCacheManager("t_bas_flex_property").removeByDt();
            }catch(Exception e) {
                tx.markRollback();
                log.error("核算维度管理权转让时发生异常。", e);
                String msg = ResManager.loadKDString("核算维度管理权转让时发生异常。", "BaseDataServiceHelper_5", "fi-gl-common");
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        }
    }

    /**
     * Writes failures from a rights or assign response into result, keyed by record number. When
     * the response has no per-record map, every id in the group gets the response's overall error
     * message. Otherwise the outer keys are ignored and each inner id-to-message pair is copied
     * across.
     */
    private void dealFailResult(BaseDataResponse response, Map<String, String> result, Set<Long> dataIds, Map<Long, String> dataNumbers) {
        Map<Long, Map<Long, String>> resultMap = response.getResult();
        if (CollectionUtils.isEmpty(resultMap)) {
            dataIds.stream().forEach(dataId -> {
                String s = result.put(dataNumbers.get(dataId), response.getErrorMsg());
            });
        }else {
            Collection<Map<Long, String>> errorMsgMap = resultMap.values();
            Iterator<Map<Long, String>> errorIte = errorMsgMap.iterator();
            while (errorIte.hasNext()) {
                Map<Long, String> errorMap = errorIte.next();
                if (!CollectionUtils.isEmpty(errorMap)) {
                    for (Map.Entry<Long, String> error : errorMap.entrySet()) {
                        String number = dataNumbers.get(error.getKey());
                        result.put(number, error.getValue());
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null entityId or for an entity missing from the metadata cache.
     */
    protected String getAppId(String entityId) {
        if (null != entityId) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
            return null != mainEntityType ? mainEntityType.getAppId() : null;
        }
        return null;
    }

    /**
     * Clears the base-data filter cache for each organization, then refreshes the use range for
     * the whole list in one call.
     */
    private void clearCache(String entity, List<Long> orgIDList) {
        BaseDataService baseDataService = new BaseDataService();
        orgIDList.stream().forEach(orgid -> {
            baseDataService.clearBaseDataFilterCache(entity, orgid);
        });
        kd.bos.servicehelper.basedata.BaseDataServiceHelper.refreshBaseDataUseRange(entity, orgIDList);
    }

    /**
     * Left map entries get the "transfer management right to new root" solution. Right map entries
     * get the "assign use right to old root" solution.
     */
    private void dealResult(String entity, Pair<Map<String, String>, Map<String, String>> result, List<OrgChangeCheckDetail> checkDetails) {
        Map<String, String> errorMap = result.getLeft();
        String solution = ResManager.loadKDString("将管理权转让给新根组织", "BaseDataServiceHelper_3", "fi-gl-common");
        addCheckDetail(entity, solution, checkDetails, errorMap);
        errorMap = result.getRight();
        solution = ResManager.loadKDString("将使用权分配给旧根组织。", "BaseDataServiceHelper_4", "fi-gl-common");
        addCheckDetail(entity, solution, checkDetails, errorMap);
    }

    /**
     * Adds one detail per map entry: the key becomes the base data number and the value the
     * reason. An empty map adds nothing.
     */
    private void addCheckDetail(String entity, String solution, List<OrgChangeCheckDetail> checkDetails, Map<String, String> errorMap) {
        if (CollectionUtils.isEmpty(errorMap)) {
            return;
        }
        for (Map.Entry<String, String> entry : errorMap.entrySet()) {
            OrgChangeCheckDetail assistantCheckDetail = new OrgChangeCheckDetail();
            assistantCheckDetail.setEntity(entity);
            assistantCheckDetail.setBdNumber(entry.getKey());
            assistantCheckDetail.setReason(entry.getValue());
            assistantCheckDetail.setSolution(solution);
            checkDetails.add(assistantCheckDetail);
        }
    }

    /**
     * Creates and saves a change record whose bill number is the new root id and whose execution
     * status is "0". The returned object can then be passed to saveChangeResult.
     */
    public DynamicObject saveChangeRecord(long oldRootId, long newRootId) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("gl_org_changerecord");
        record.set("billno", newRootId);
        record.set("executionstatus", "0");
        record.set("oldorg", oldRootId);
        record.set("neworg", newRootId);
        SaveServiceHelper.save(new DynamicObject[] {record});
        return record;
    }

    /**
     * Replaces the record's entry rows with the given details and saves it. Reason is limited to
     * its first 200 characters and solution to 50. With null or empty details the existing rows
     * stay untouched, but the record is still saved.
     */
    public void saveChangeResult(DynamicObject record, List<OrgChangeCheckDetail> checkDetails) {
        if (checkDetails != null && checkDetails.size() > 0) {
            DynamicObjectCollection collection = record.getDynamicObjectCollection("entryentity");
            collection.clear();
            for (OrgChangeCheckDetail detail : checkDetails) {
                DynamicObject entry = collection.addNew();
                entry.set("entity", detail.getEntity());
                entry.set("bdnumber", detail.getBdNumber());
                entry.set("reason", StringUtils.substring(detail.getReason(), 0, 200));
                entry.set("solution", StringUtils.substring(detail.getSolution(), 0, 50));
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /**
     * Returns a new instance per call. It is protected so a subclass can supply a different
     * service, for example in tests.
     */
    protected ChangeManageRightService getChangeManageRightService() {
        return new ChangeManageRightService();
    }

    /**
     * Builds a new assign service bound to the given entity each time it is called.
     */
    protected AssignService getAssignService(String entityId) {
        return new AssignService(entityId);
    }

}
