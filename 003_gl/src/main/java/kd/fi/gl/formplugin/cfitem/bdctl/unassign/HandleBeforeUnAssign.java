/*
 * Checks whether cash flow item assignments can be withdrawn from a set of organisations,
 * withdraws them when they can, and returns messages keyed by data id and then organisation id.
 * The handle method first checks the whole request: child items still assigned below a withdrawn
 * item, references in template vouchers or item mappings, and later business on the item. If any
 * message is recorded, nothing is withdrawn. Otherwise organisations are processed bottom-up,
 * starting from the leaf organisations of the assignment tree and moving to their parents one
 * level at a time. For each organisation, version, assignment and exception rows are gathered into
 * a per-organisation context, and item numbers are then withdrawn from the leaves of the number
 * tree upward. Versions are deleted before assignment rows. All steps share the UnAssignCtx held
 * in assignCtx: checks write ref flags and messages into it, and later steps read them.
 */
package kd.fi.gl.formplugin.cfitem.bdctl.unassign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.cashflow.CashflowRelationFactory;
import kd.fi.bd.cfversion.CashflowItemOptionVarManager;
import kd.fi.bd.util.CashflowItemCheckUtil;
import kd.fi.bd.util.CashflowItemVersionUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.vo.AssignOrgTreeNode;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.formplugin.cfitem.bdctl.AssignUtil;
import kd.fi.gl.formplugin.cfitem.bdctl.CashFlowItemNumTreeNode;
import kd.fi.gl.interfaces.service.cashflowitem.ICashFlowItemValidateService;

public class HandleBeforeUnAssign {

    private static Log LOG = LogFactory.getLog(HandleBeforeUnAssign.class);

    /**
     * Used by unAssignExcuter to ask whether any of an organisation's numbers still exist on its
     * subordinate organisations.
     */
    private final ICashFlowItemValidateService cashFlowItemValidateService = GLServiceFactory.getService(ICashFlowItemValidateService.class);
	/**
	 * Request-wide state built from the cancel map. Every step below reads and changes it, and
	 * handle returns its check result map.
	 */
	public UnAssignCtx assignCtx;

    /**
     * The cancel map is logged as JSON only when debug tracing is on. The context is built from it
     * and holds all later state.
     */
    public HandleBeforeUnAssign(String entityId, Map<Long, Set<Long>> cancelDataMap) {

        if (DebugTrace.enable()) {
            LOG.info("HandleBeforeUnAssign_construct_start");
            LOG.info(String.format("HandleBeforeUnAssign_construct_cancelDataMap[%1$s]", SerializationUtils.toJsonString(cancelDataMap)));
        }

		assignCtx = new UnAssignCtx(cancelDataMap);
	}

	/**
	 * 取消分配前校验并执行取消分配
	 *
	 * @return 校验结果
	 */
	public Map<Long, Map<Long, String>> handle() {
        try {
            if (DebugTrace.enable()) {
                LOG.info("HandleBeforeUnAssign_handle_start");
            }
            //检查是否可以取消分配
            boolean pass = checkUnAssignRes(assignCtx);
            // pass is false whenever any check recorded a message, even if the other organisations
            // in the request passed.
            if (pass) {
                //第一步：找分配组织中--所有子节点，逐层向上处理父组织
                Map<Long, AssignOrgTreeNode> orgTreeNodeMap = assignCtx.getAssignOrgTreeNodeMap();
                // Starts with organisations that have no child ids, so a child organisation is
                // withdrawn before its parent. Example: for the tree A over B over C, round one
                // handles C and yields B, round two handles B and yields A, and round three
                // handles A, whose parent id is null or not positive, so the loop ends.
                List<Long> orgIds = orgTreeNodeMap.entrySet().stream().filter(e -> e.getValue().getChildIds().size() == 0).map(x -> x.getValue().getId()).collect(Collectors.toList());
                List<Long> parentOrgIds = new ArrayList<>(10);
                while (orgIds.size() > 0) {
                    for (Long orgId : orgIds) {
                        Long thisOrgParentIds = doUnAssign(orgId);
                        // A null or non-positive parent id marks the top of the assignment tree,
                        // so that branch adds nothing to the next round.
                        if (thisOrgParentIds != null && thisOrgParentIds > 0) {
                            parentOrgIds.add(thisOrgParentIds);
                        }
                    }
                    // The same two lists are reused: the parents gathered in this round become the
                    // organisations of the next round.
                    orgIds.clear();
                    orgIds.addAll(parentOrgIds);
                    parentOrgIds.clear();
                }
            } else {
                // When any check failed, nothing is withdrawn and the context's data id set is
                // emptied. The messages are still returned.
                assignCtx.getDataIds().clear();
            }
        } catch (KDBizException e) {
            LOG.error("HandleBeforeUnAssign_handle", e);
        } catch (Exception e) {
            LOG.error("HandleBeforeUnAssign_handle", e);
            throw e;
        }
		// Holds every message written by the checks and by failed deletes, keyed by data id and
		// then organisation id.
		return assignCtx.getUnAssignCheckResMap();
	}

    /**
     * 针对指定组织，进行单个组织取消分配--相当于就是一层循环
     *
     * @param orgId
     * @return 父组织id
     */
    private Long doUnAssign(Long orgId) {

        // Each call builds a fresh per-organisation context, fills it from the database, withdraws
        // within it, and then returns the organisation's parent id so that handle can queue the
        // next level.
        if (DebugTrace.enable()) {
            LOG.info(String.format("HandleBeforeUnAssign_doUnAssign_orgId[%1$d]", orgId));
        }
        //循环体初始化
        OrgSingleAssignCtx orgSingleAssignCtx = new OrgSingleAssignCtx(assignCtx, orgId);
        //根据现金流量，查询出对应的版本数据，存在的使用范围，异常现金流量项目数据
        // 得到现金流量项目和其父科目，版本id，使用范围id，异常id
        buildOrgAcctParentAndOtherParents(orgSingleAssignCtx);
        if (DebugTrace.enable()) {
            LOG.info(String.format("HandleBeforeUnAssign_buildOrgAcctParentAndOtherParents_orgSingleAssignCtx[%1$s]", SerializationUtils.toJsonString(orgSingleAssignCtx)));
        }
        //执行取消分配
        unAssignExcuter(orgSingleAssignCtx);

        Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap = assignCtx.getAssignOrgTreeNodeMap();
        // orgId must be a key of the tree map. handle passes only leaf ids taken from this map and
        // the parent ids it returned.
        AssignOrgTreeNode assignOrgTreeNode = assignOrgTreeNodeMap.get(orgId);
        Long parentId = assignOrgTreeNode.getParentId();
        return parentId;
    }


	/**
	 * 检查是否能取消分配
	 *
     * @param toCheckCtx
	 * @return
	 */
	private boolean checkUnAssignRes(UnAssignCtx toCheckCtx) {
		// For each organisation, runs checkLeaf, then isCashFlowItemUsed on each number that has
		// assignment rows. A failure records a message and sets ref on the failing number, on its
		// prefix ancestors in this organisation, and on the same chain in parent organisations
		// that have data, which keeps those items out of withdrawal.
		boolean pass = true;
		Map<Long, Map<String, OrgCashFlowItemInfo>> orgAndDatas = toCheckCtx.getOrgAndDatas();
		//循环组织
        for (Map.Entry<Long, Map<String, OrgCashFlowItemInfo>> orgAndDatasEntry : orgAndDatas.entrySet()) {
            long useOrgId = orgAndDatasEntry.getKey();
            Map<String, OrgCashFlowItemInfo> datasMap = orgAndDatasEntry.getValue();
            Set<String> numbers = datasMap.keySet();
            // Organisations with no numbers in the request are not checked.
            if (null == numbers || numbers.size() == 0) {
                if (DebugTrace.enable()) {
                    LOG.info("HandleBeforeUnAssign_checkUnAssignRes_numbers_isNull");
                }
                continue;
            }
            // 判断要分配的数据的编码，在下级组织中有没有
            pass = checkLeaf(toCheckCtx, useOrgId, datasMap, numbers);
            // 取消分配对应的编码，在分配表中有没有使用
            Map<String, List<Long>> newParamsMap = getUseRegDataByCashFlowItemAndOrg(numbers, useOrgId);
            for (Map.Entry<String, List<Long>> newParamsEntry : newParamsMap.entrySet()) {
                String number = newParamsEntry.getKey();
                List<Long> newParamsE = newParamsEntry.getValue();
                if (DebugTrace.enable()) {
                    LOG.info(String.format("HandleBeforeUnAssign_checkUnAssignRes_useOrgId[%1$s],number[%2$s],newParamsE[%3$s],ctx[%4$s]", useOrgId, number, SerializationUtils.toJsonString(newParamsE), SerializationUtils.toJsonString(toCheckCtx)));
                }
                // 在其他表，有没有使用到
                if (isCashFlowItemUsed(useOrgId, number, newParamsE, toCheckCtx)) {
                    unDisParentAndSelfAcct(datasMap, number);
                    unDisParentAndSelfOrgAcct(toCheckCtx, number, useOrgId);
                }
            }
        }
		// Any recorded message from any organisation makes the whole check fail.
		Map<Long, Map<Long, String>> unAssignCheckResMap = toCheckCtx.getUnAssignCheckResMap();
		if (unAssignCheckResMap != null && unAssignCheckResMap.size() > 0) {
			pass = false;
		}
		return pass;

	}

    /**
     * Reads every assigned row of the organisation with its parent number. The check fails on the
     * first row whose parent number is being withdrawn while its own number is not. Example:
     * withdrawing {"01"} while "0101", whose parent is "01", stays assigned records a message for
     * "01" and stops the scan.
     */
    private boolean checkLeaf(UnAssignCtx toCheckCtx, long useOrgId, Map<String, OrgCashFlowItemInfo> datasMap, Set<String> numbers) {
        boolean pass = true;
        // 查询分配过的数据，仅查询编码与父编码
        // 取这些要分配的数据的子编码（由于跟这个编码的父编码相同，因此数据集中的编码就是子编码）
        // 如果 要分配的 数据，存在子编码，那么不能分配，需要先把子编码中的分配数据先取消
        // 只要 要分配的数据 在下级分配数据中存在父节点，就不能进行分配
        try (DataSet dataSet = CashflowRelationFactory.get().queryDataInfoByNumber(useOrgId, null, "id,parent.number,number")) {
            for (Row row : dataSet) {
                String number = row.getString("parent.number");
                // A row whose own number is also being withdrawn is allowed, because parent and
                // child go together.
                if (number != null && numbers.contains(number) && !numbers.contains(row.getString("number"))) {
                    String msg = String.format(ResManager.loadKDString("现金流量项目“%1$s”不能取消分配，下级组织“%2$s”存在下级项目“%3$s”，请先取消分配下级项目。", "HandleBeforeUnAssign_5", "fi-gl-formplugin", new Object[0]), number, AssignUtil.getOrgNameById(useOrgId), row.getString("number"));
                    Optional<Map.Entry<Long, String>> entry = toCheckCtx.getDataIdNumbers().entrySet().stream().filter(x -> x.getValue().equals(number)).findFirst();
                    // The message is filed under the first data id whose number matches. When no
                    // data id matches, the key is 0.
                    Long dataId = entry.isPresent() ? entry.get().getKey() : 0L;
                    toCheckCtx.getUnAssignCheckResMap()
                            .computeIfAbsent(dataId, k -> new HashMap<>(16))
                            .put(useOrgId, msg);
                    unDisParentAndSelfAcct(datasMap, number);
                    unDisParentAndSelfOrgAcct(toCheckCtx, number, useOrgId);
                    pass = false;
                    // Only the first offending row per organisation is reported.
                    break;
                }
            }
        }
        return pass;
    }

	//取消本组织所有上级组织中的上级引用
    private void unDisParentAndSelfOrgAcct(UnAssignCtx toCheckCtx, String number, long useOrgId) {
        Map<Long, AssignOrgTreeNode> treeMap = toCheckCtx.getAssignOrgTreeNodeMap();
        Map<Long, Map<String, OrgCashFlowItemInfo>> orgAndDatas = toCheckCtx.getOrgAndDatas();
        setParentOrgAcctRef(number, useOrgId, treeMap, orgAndDatas);
    }

    /**
     * treeMap must hold useOrgId and every parent reached during the walk, or getParentId fails on
     * a null node.
     */
    private void setParentOrgAcctRef(String number, long useOrgId, Map<Long, AssignOrgTreeNode> treeMap, Map<Long, Map<String, OrgCashFlowItemInfo>> orgAndDatas) {
        long useOrgIdNext = useOrgId;
        Map<String, OrgCashFlowItemInfo> orgCashFlowItem;
        do {
            // Reset on each round, so the loop ends when the parent id is missing or not positive,
            // or when the parent has no request map.
            orgCashFlowItem = null;
            AssignOrgTreeNode treeNode = treeMap.get(useOrgIdNext);
            Long parentOrgId = treeNode.getParentId();
            // The walk climbs while each parent organisation also has data in this request. It
            // stops at the first parent with none or at the root. A parent organisation's map may
            // lack the number itself; its ancestors there are still marked.
            if (null != parentOrgId && parentOrgId > 0) {
                orgCashFlowItem = orgAndDatas.get(parentOrgId);
                if (null != orgCashFlowItem) {
                    OrgCashFlowItemInfo itemInfo = orgCashFlowItem.get(number);
                    if (null != itemInfo) {
                        itemInfo.setRef(true);
                    }
                    unDisParentAndSelfAcct(orgCashFlowItem, number);
                    // Example: for the chain C to B to A, where only C and B have maps, starting
                    // at C marks B and moves to B. A has no map, so the walk stops.
                    useOrgIdNext = parentOrgId;
                }
            }
        } while (null != orgCashFlowItem);
    }

	//取消所有关联的父节点或自节点
    private void unDisParentAndSelfAcct(Map<String, OrgCashFlowItemInfo> datasMap, String number) {
        // Marking only sets ref to true and never clears it, so repeated calls do no harm and
        // flags set by earlier checks remain.
        for (Map.Entry<String, OrgCashFlowItemInfo> datasEntry : datasMap.entrySet()) {
            String num = datasEntry.getKey();
            // The match is by prefix: any key that begins the given number is marked. For
            // example, with keys "01" and "0102", the number "0102" marks both, on the basis that
            // parent numbers are prefixes of child numbers.
            if (number.startsWith(num)) {
                OrgCashFlowItemInfo parentAndSelfCashFlowItemInfo = datasMap.get(num);
                parentAndSelfCashFlowItemInfo.setRef(true);
            }
        }
    }

    /**
     * Groups the organisation's assignment row ids, taken from fid, by item number from fnumber. A
     * number with several rows gets several ids.
     */
    private Map<String, List<Long>> getUseRegDataByCashFlowItemAndOrg(Set<String> numbers, Long orgId) {
        Map<String, List<Long>> params = new HashMap<>(16);
        List<Object> numbersList = new ArrayList<>(numbers);
        // 取该组织下，分配数据对应的 id
        try (DataSet dataSet = CashflowRelationFactory.get().queryAssignDataByNumbers(orgId, numbersList)) {
            for (Row row : dataSet) {
                params.computeIfAbsent(row.getString("fnumber"), k -> new ArrayList<>(10)).add(row.getLong("fid"));
            }
        }
        return params;
    }

    private boolean isCashFlowItemUsed(long useOrgId, String cashFlowItemNumber, List<Long> cashFlowItemIds, UnAssignCtx ctx) {
        DynamicObjectCollection cashFlowItems = QueryServiceHelper.query("gl_cashflowitem", "id,startdate",
                new QFilter("id", "in", cashFlowItemIds).toArray());
        // Maps each found item id to its start date, which is later passed to the later-business
        // check.
        Map<Long, Date> idDateMap = cashFlowItems.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x.getDate("startdate")));
        // If no item rows are found, the number is treated as unused and does not block
        // withdrawal. An error is logged.
        if (idDateMap == null || idDateMap.isEmpty()) {
            LOG.error(String.format("failed to find CashFlowItem,useorgId(%1$d),cashFlowItemNumber(%2$s):", useOrgId, cashFlowItemNumber));
            return false;
        }
        // The reference and business checks both take an organisation list. Here it holds only the
        // current organisation.
        List<Object> orgIds = new ArrayList<>(1);
        orgIds.add(useOrgId);
        if (DebugTrace.enable()) {
            LOG.info("HandleBeforeUnAssign_handle_existOnLaterPeriods,start");
        }
        // 判断是否在业务中引用
        boolean existOnLaterPeriods = false;
        for (Long cashFlowItemId : cashFlowItemIds) {
            Date cashFlowItemStartDate = idDateMap.get(cashFlowItemId);
            // Ids that the query did not return have no start date and are skipped with a logged
            // error.
            if (idDateMap.get(cashFlowItemId) == null) {
                LOG.error(String.format("failed to find CashFlowItem,cashFlowItemId(%1$d)", cashFlowItemId));
                continue;
            }
            if (DebugTrace.enable()) {
                LOG.info(String.format("HandleBeforeUnAssign_handle_existOnLaterPeriods,cashFlowItemId[%1$d], orgIds[%2$s],date[%3$s]", cashFlowItemId, orgIds.toString(), idDateMap.get(cashFlowItemId).toString()));
            }
            // The reference check uses the number and the organisation, not the id. The first id
            // to hit either check records a message and ends the loop.
            String existBillTypeRefMsg = existBillTypeRef(cashFlowItemNumber, orgIds);
            if (existBillTypeRefMsg != null) {
                if (DebugTrace.enable()) {
                    LOG.info("HandleBeforeUnAssign_handle_start");
                }
                String msg = String.format(ResManager.loadKDString("取消分配过程中检查到现金流量项目“%1$s”在“%2$s”中存在引用，请对组织“%3$s”的现金流量项目“%4$s”进行检查。", "HandleBeforeUnAssign_0", "fi-gl-formplugin", new Object[0]),
                        cashFlowItemNumber, existBillTypeRefMsg, AssignUtil.getOrgNameById(useOrgId), cashFlowItemNumber);
                // The message is filed under the first id that the context's data id set yields.
                Set<Long> dataIDs = ctx.getDataIds();
                Long next = dataIDs.iterator().next();
                ctx.getUnAssignCheckResMap()
                        .computeIfAbsent(next, k -> new HashMap<>(16))
                        .put(useOrgId, msg);
                existOnLaterPeriods = true;
                break;
            } else if (CashflowItemCheckUtil.existOnLaterPeriods(cashFlowItemId, orgIds, cashFlowItemStartDate)) {
                if (DebugTrace.enable()) {
                    LOG.info("HandleBeforeUnAssign_handle_start");
                }
                String msg = String.format(ResManager.loadKDString("取消分配过程中检查到现金流量项目“%1$s”已经发生业务，请检查组织“%2$s”的现金流量项目“%3$s”。", "HandleBeforeUnAssign_1", "fi-gl-formplugin", new Object[0]), cashFlowItemNumber, AssignUtil.getOrgNameById(useOrgId), cashFlowItemNumber);
                Set<Long> dataIDs = ctx.getDataIds();
                Long next = dataIDs.iterator().next();
                ctx.getUnAssignCheckResMap()
                        .computeIfAbsent(next, k -> new HashMap<>(16))
                        .put(useOrgId, msg);
                existOnLaterPeriods = true;
                break;

            }
        }
        if (DebugTrace.enable()) {
            LOG.info(String.format("HandleBeforeUnAssign_handle_existOnLaterPeriods_result[%1$s]", existOnLaterPeriods));
        }
        // true means a message was recorded and the caller should flag the number.
        return existOnLaterPeriods;
    }

    /**
     * Returns a display name for the first referencing source. Template vouchers are checked
     * before item mappings. Returns null when neither refers to the number.
     */
    private String existBillTypeRef(String cashFlowItemNumber, List<Object> orgIds) {
        // 模板凭证
        if (templeteVoucherRefChecker(cashFlowItemNumber, orgIds)) {
            return ResManager.loadKDString("模式凭证", "HandleBeforeUnAssign_2", "fi-gl-formplugin", new Object[0]);
        }
        // 科目现金流量映射关系
        if (presetCashFlowItemRefChecker(cashFlowItemNumber, orgIds)) {
            return ResManager.loadKDString("科目现金流量映射关系", "HandleBeforeUnAssign_3", "fi-gl-formplugin", new Object[0]);
        }
        return null;
    }

    /**
     * Matches the number against either the main or the supplementary item column of template
     * voucher entries. TOP 1 is used because only existence matters.
     */
    private boolean templeteVoucherRefChecker(String cashFlowItemNumber, List<Object> orgIds) {
        SqlBuilder balSql = new SqlBuilder();
        balSql.append("select TOP 1 a.fid from T_GL_TEMPLATEVOUCHER as a ");
        balSql.append(" inner join T_GL_TEMPLATEVOUCHERENTRY as b on a.fid=b.fid ");
        balSql.append(" left join T_GL_CASHFLOWITEM as c on c.fid=b.fmaincfitemid ");
        balSql.append(" left join T_GL_CASHFLOWITEM as d on d.fid=b.fsuppcfitemid ");
        balSql.append(" where (c.fnumber = ? or d.fnumber = ? ) ", cashFlowItemNumber, cashFlowItemNumber);
        // With an empty organisation list, the query would cover every organisation. The only
        // caller in this class always passes one id.
        if (CollectionUtils.isNotEmpty(orgIds)) {
            balSql.appendIn(" and a.forgid", orgIds);
        }

        return executeSql(balSql);
    }

    /**
     * Joins mapping rows to items through the group id column and filters on the creating
     * organisation.
     */
    private boolean presetCashFlowItemRefChecker(String cashFlowItemNumber, List<Object> orgIds) {
        SqlBuilder balSql = new SqlBuilder();
        balSql.append("select TOP 1 a.fid from t_gl_presetcashflowitem as a ");
        balSql.append(" inner join T_GL_CASHFLOWITEM as b on b.fid=a.fgroupid  ");
        balSql.append(" where b.fnumber = ? ", cashFlowItemNumber);
        if (CollectionUtils.isNotEmpty(orgIds)) {
            balSql.appendIn(" and a.fcreateorgid ", orgIds);
        }
        return executeSql(balSql);
    }

    /**
     * Runs on the gl route. Any returned row means a reference exists, and try-with-resources
     * closes the data set.
     */
    private boolean executeSql(SqlBuilder sqlBuilder) {
        try (DataSet ds = DB.queryDataSet("CashflowChecker", DBRoute.of("gl"), sqlBuilder)) {
            // 不为空说明有数据返回，则说明已经被引用
            return ds.hasNext();
        }
    }

	/**
	 * Fills the per-organisation map, keyed by number, from three queries in order: version rows,
	 * assignment rows and exception rows. When this organisation has no request map, for example a
	 * parent queued by handle with no data of its own, every data id and number of the request is
	 * used.
	 */
	private void buildOrgAcctParentAndOtherParents(OrgSingleAssignCtx orgSingleAssignCtx) {
        UnAssignCtx assignCtx = orgSingleAssignCtx.getAssignCtx();
        // 总容器
		Map<String, OrgCashFlowItemAndParent> orgCashFlowItemAndParentMap = orgSingleAssignCtx.getOrgCashFlowItemAndParentMap();
        // 当前组织id
        Long userOrgId = orgSingleAssignCtx.getUseOrgid();
        Set<Long> cashFlowItemIds = new HashSet<>(100);
		List<Object> cashflowNumbers = new ArrayList<>();
        Map<String, OrgCashFlowItemInfo> orgCashFlowItemInfoMap = assignCtx.getOrgAndDatas().get(userOrgId);
        if (orgCashFlowItemInfoMap == null || orgCashFlowItemInfoMap.size() == 0) {
            cashFlowItemIds = assignCtx.getDataIds();
            cashflowNumbers.addAll(assignCtx.getDataIdNumbers().values());
        } else {
            for (Map.Entry<String, OrgCashFlowItemInfo> orgCashFlowItemInfoEntry : orgCashFlowItemInfoMap.entrySet()) {
                cashFlowItemIds.addAll(orgCashFlowItemInfoEntry.getValue().getCashFlowItemIds());
                cashflowNumbers.add(orgCashFlowItemInfoEntry.getValue().getCashFlowItemNumber());
            }
		}
        List<Object> CashFlowItemIdList = new ArrayList<>(cashFlowItemIds);
		//获取科目的版本
        try (DataSet dataSet = AssignUtil.findVersionCashFlowItemsByIdsAndOrg(userOrgId, CashFlowItemIdList)) {
            for (Row row : dataSet) {
                String fnumber = row.getString("fnumber");
                OrgCashFlowItemAndParent orgCashFlowItemAndParent = orgCashFlowItemAndParentMap.get(fnumber);
                if (null == orgCashFlowItemAndParent) {
                    orgCashFlowItemAndParent = new OrgCashFlowItemAndParent();
                    orgCashFlowItemAndParentMap.put(fnumber, orgCashFlowItemAndParent);
                    orgCashFlowItemAndParent.setOrgId(userOrgId);
                    orgCashFlowItemAndParent.setCashFlowItemNum(fnumber);
                }
                Date fenddate = row.getDate("fenddate");
                Long id = row.getLong("fid");
                //获取当前版本可用的科目
                if (fenddate.compareTo(CashflowItemVersionUtil.getEndDate()) == 0) {
                    Long masterid = row.getLong("fmasterid");
                    orgCashFlowItemAndParent.setCashFlowItemMasterId(masterid);
                    orgCashFlowItemAndParent.setCtrlstrategy(row.getString("fctrlstrategy"));
                    orgCashFlowItemAndParent.setCreateOrgId(row.getLong("fcreateorgid"));
                }
                // Every version id also goes into the usage and exception id sets, which the old
                // model passes to deleteUseRange in excuteUnAssign.
                orgCashFlowItemAndParent.getVersionIds().add(id);
                orgCashFlowItemAndParent.getVersionIDEndDateMap().put(id, fenddate);
                orgCashFlowItemAndParent.getUseregIds().add(id);
                orgCashFlowItemAndParent.getExcIds().add(id);
            }
        }
		//获取其他父亲现金流量项目的使用范围
        try (DataSet dataSet = CashflowRelationFactory.get().queryAssignDataByNumbers(userOrgId, cashflowNumbers)) {
            for (Row row : dataSet) {
                String fnumber = row.getString("fnumber");
                OrgCashFlowItemAndParent orgCashFlowItemAndParent = orgCashFlowItemAndParentMap.get(fnumber);
				if (null == orgCashFlowItemAndParent) {
                    orgCashFlowItemAndParent = new OrgCashFlowItemAndParent();
                    orgCashFlowItemAndParentMap.put(fnumber, orgCashFlowItemAndParent);
                    orgCashFlowItemAndParent.setOrgId(userOrgId);
                    orgCashFlowItemAndParent.setCashFlowItemNum(fnumber);
                    Date fenddate = row.getDate("fenddate");
                    if (fenddate.compareTo(CashflowItemVersionUtil.getEndDate()) == 0) {
                        Long masterid = row.getLong("fmasterid");
                        orgCashFlowItemAndParent.setCashFlowItemMasterId(masterid);
                        orgCashFlowItemAndParent.setCtrlstrategy(row.getString("fctrlstrategy"));
                        orgCashFlowItemAndParent.setCreateOrgId(row.getLong("fcreateorgid"));
                    }
                }
                orgCashFlowItemAndParent.getUseregIds().add(row.getLong("fid"));
                orgCashFlowItemAndParent.getExcIds().add(row.getLong("fid"));
            }
        }
        //获取其他父亲现金流量项目的异常ids
        try (DataSet dataSet = CashflowRelationFactory.get().queryExcDataIdByNumber(userOrgId, cashflowNumbers)) {
            for (Row row : dataSet) {
                String fnumber = row.getString("fnumber");
                OrgCashFlowItemAndParent orgCashFlowItemAndParent = orgCashFlowItemAndParentMap.get(fnumber);
                if (null == orgCashFlowItemAndParent) {
                    continue;
                }
                orgCashFlowItemAndParent.getExcIds().add(row.getLong("fdataid"));
            }
        }
	}

	/**
	 * 取消分配执行--取消分配一个
	 *
     * @param orgSingleAssignCtx
	 */
	private void unAssignExcuter(OrgSingleAssignCtx orgSingleAssignCtx) {

        // For one organisation: re-checks subordinate organisations through the validate service,
        // keeps the numbers not flagged ref, and withdraws them from the leaves of the number tree
        // upward, one level per round.
        if (DebugTrace.enable()) {
            LOG.info(String.format("HandleBeforeUnAssign_unAssignExcuter_orgSingleAssignCtx[%1$s]", SerializationUtils.toJsonString(orgSingleAssignCtx)));
        }
        UnAssignCtx assignCtx = orgSingleAssignCtx.getAssignCtx();
		Map<String, OrgCashFlowItemAndParent> oapopMap = orgSingleAssignCtx.getOrgCashFlowItemAndParentMap();
        if (null == oapopMap) {
            if (DebugTrace.enable()) {
                LOG.info("HandleBeforeUnAssign_unAssignExcuter_oapopMap_isnull");
            }
            return;
        }
		Long orgId = orgSingleAssignCtx.getUseOrgid();
		Map<String, OrgCashFlowItemInfo> orgCashFlowItemInfoMap = assignCtx.getOrgAndDatas().get(orgId);
        // An organisation with no data in the request has nothing to withdraw, even though its
        // rows were gathered.
        if (orgCashFlowItemInfoMap == null) {
            if (DebugTrace.enable()) {
                LOG.info("HandleBeforeUnAssign_unAssignExcuter_orgCashFlowItemInfoMap_isnull");
            }
            return;
        }
        // This runs after lower organisations have already been withdrawn by handle. A hit records
        // a message and flags the number but does not stop this organisation's work.
        Optional<String> existsedNumberOptional = cashFlowItemValidateService.existsItemOnSubordinateOrgs(orgCashFlowItemInfoMap.keySet(), orgId);
        if (existsedNumberOptional.isPresent()) {
            String existedNumber = existsedNumberOptional.get();
            String msg = String.format(ResManager.loadKDString("现金流量项目“%1$s”不能取消分配，组织“%2$s”的下级组织存在项目“%3$s”，请先取消分配下级组织项目。",
                    "HandleBeforeUnAssign_6", "fi-gl-formplugin",
                    new Object[0]), existedNumber, AssignUtil.getOrgNameById(orgId), existedNumber);
            Optional<Map.Entry<Long, String>> entry =
                    assignCtx.getDataIdNumbers()
                    .entrySet()
                    .stream()
                    .filter(x -> x.getValue().equals(existedNumber))
                    .findFirst();
            Long dataId = entry.isPresent() ? entry.get().getKey() : 0L;
            assignCtx.getUnAssignCheckResMap().computeIfAbsent(dataId, k -> new HashMap<>(16))
                    .put(orgId, msg);
            unDisParentAndSelfAcct(orgCashFlowItemInfoMap, existedNumber);
            unDisParentAndSelfOrgAcct(assignCtx, existedNumber, orgId);
        }
        if (DebugTrace.enable()) {
            LOG.info(String.format("HandleBeforeUnAssign_unAssignExcuter_orgCashFlowItemInfoMap[%1$s]", SerializationUtils.toJsonString(orgCashFlowItemInfoMap)));
        }
		// Only unflagged numbers are withdrawn. Flags from any check, including the one just
		// above, exclude a number and its prefix ancestors.
		Set<String> numbers = orgCashFlowItemInfoMap.entrySet().stream()
				.filter(e -> !e.getValue().getRef()).map(x -> x.getKey())
				.collect(Collectors.toSet());
        if (null == numbers) {
            if (DebugTrace.enable()) {
                LOG.info("HandleBeforeUnAssign_unAssignExcuter_numbers_isnull");
            }
            return;
        }
		Map<String, CashFlowItemNumTreeNode> CashFlowItemNumTreeNodeMap = assignCtx.getAssignAcctountNumTreeNodeMap();

		// The first round uses the leaf numbers of the shared number tree that are withdrawable in
		// this organisation.
		List<String> cashFlowItemNumbers = CashFlowItemNumTreeNodeMap.entrySet().stream()
                //取出树中没有子节点的叶子节点
                .filter(e -> e.getValue().getChildNumbers().size() == 0)
                //取出要分配的现金流量项目中的编码，是否存在于树结构中
                .filter(e -> numbers.contains(e.getValue().getNumber()))
                .map(x -> x.getValue().getNumber()).collect(Collectors.toList());
        if (DebugTrace.enable()) {
            LOG.info(String.format("HandleBeforeUnAssign_unAssignExcuter_cashFlowItemNumbers[%1$s]", SerializationUtils.toJsonString(cashFlowItemNumbers)));
        }
        // Example: for the tree "01" over "0101" over "010101", all unflagged, round one withdraws
        // "010101" and collects "0101", round two withdraws "0101" and collects "01", and round
        // three withdraws "01" and collects nothing, so the loop ends.
        do {

            for (String acctNumber : cashFlowItemNumbers) {
                // 逐个取消分配
                excuteUnAssign(assignCtx, oapopMap, orgId, acctNumber);
            }
            // A set, so siblings that share a parent queue that parent only once.
            Set<String> pnumberSet = new HashSet<>(10);
            for (String acctNumber : cashFlowItemNumbers) {
                CashFlowItemNumTreeNode assignCashFlowItemNumTreeNode = CashFlowItemNumTreeNodeMap.get(acctNumber);
                if (null == assignCashFlowItemNumTreeNode) {
                    continue;
                }
                // 如果当前分配的这个数据，它的父编码在也要分配的数据集合中，加入到要分配的数据中
                String pnumber = assignCashFlowItemNumTreeNode.getPnumber();
                // A parent that is flagged, or absent from this organisation's request, ends the
                // climb on that branch.
                if (StringUtils.isNotEmpty(pnumber) && numbers.contains(pnumber)) {
                    pnumberSet.add(pnumber);
                }
            }

            cashFlowItemNumbers.clear();
            cashFlowItemNumbers.addAll(pnumberSet);
        } while (!cashFlowItemNumbers.isEmpty());

	}

	/**
	 * Withdraws one number in one organisation: versions first, then assignment rows. A failed
	 * version delete records a message and throws, which ends the whole handle run.
	 */
	private void excuteUnAssign(UnAssignCtx assignCtx, Map<String, OrgCashFlowItemAndParent> oapopMap, Long orgId,
                                String acctNumber) {

        if (DebugTrace.enable()) {
            LOG.info(String.format("HandleBeforeUnAssign_excuteUnAssign_assignCtx[%1$s],oapopMap[%2$s],orgId[%3$d],acctNumber[%4$s]", SerializationUtils.toJsonString(assignCtx), SerializationUtils.toJsonString(oapopMap), orgId, acctNumber));
        }
		OrgCashFlowItemAndParent orgCashFlowItemAndParent = oapopMap.get(acctNumber);
        // Numbers for which no rows were gathered are skipped.
        if (null == orgCashFlowItemAndParent) {
            if (DebugTrace.enable()) {
                LOG.info("HandleBeforeUnAssign_excuteUnAssign_orgCashFlowItemAndParent_isNull");
            }
            return;
        }
		Set<Long> versionIds = orgCashFlowItemAndParent.getVersionIds();
        if (versionIds.size() > 0) {
            if (DebugTrace.enable()) {
                LOG.info("HandleBeforeUnAssign_excuteUnAssign_excute(deleteVersion)_start");
            }
			OperationResult result = deleteVersion(orgId, orgCashFlowItemAndParent);
            // On failure, the number and its ancestor numbers are removed from the request maps of
            // this organisation and of every ancestor organisation that has one.
            if (result != null && !result.isSuccess()) {
                if (DebugTrace.enable()) {
                    LOG.info("HandleBeforeUnAssign_excuteUnAssign_excute(deleteVersion)_false");
                }
                //找所有父节点
                Set<String> numbers = new HashSet<>(10);
				findAllpNumbers(assignCtx, acctNumber, numbers);

                //找所有父组织
                Set<Long> orgIds = new HashSet<>(10);
				findAllPOrgs(assignCtx, orgId, orgIds);

				//从包含map和递归map中删除相关科目
				removeFailNumbers(assignCtx, numbers, orgIds);

                // Collects every error message of every validate error and joins them with CRLF
                // into the message text.
                List<String> msgList = new ArrayList<>(10);
                List<ValidateResult> valResults = result.getValidateResult().getValidateErrors();
				for (ValidateResult validateResult : valResults) {
                    List<OperateErrorInfo> errorInfoList = validateResult.getAllErrorInfo();
					for (OperateErrorInfo errorInfo : errorInfoList) {
						msgList.add(errorInfo.getMessage());
					}
				}
				String msgSb = "";
				if (!msgList.isEmpty())
					msgSb = String.join("\r\n", msgList);
				String msg = String.format(ResManager.loadKDString(
								"取消分配失败，现金流量项目编码：%1$s，组织名称：%2$s，报错信息：%3$s。",
                        "HandleBeforeUnAssign_4", "fi-gl-formplugin",
								new Object[0]), acctNumber,
						AssignUtil.getOrgNameById(orgId), msgSb);
                if (DebugTrace.enable()) {
                    LOG.info(String.format("HandleBeforeUnAssign_excuteUnAssign_excute(deleteVersion)_false_msg(%1$s)", msg));
                }
                String cashFlowItemNum = orgCashFlowItemAndParent.getCashFlowItemNum();
                // The message is filed under the first data id whose number equals this item's
                // number. If none matches, nothing is recorded.
                if (assignCtx.getDataIdNumbers() != null) {
                    assignCtx.getDataIdNumbers().entrySet().stream().filter(entry -> entry.getValue().equals(cashFlowItemNum)).findFirst().ifPresent(entry -> {
                        String s = assignCtx.getUnAssignCheckResMap()
                                .computeIfAbsent(entry.getKey(), k -> new HashMap<>(16))
                                .put(orgId, msg);
                    });
                }
                // The message is carried in the exception as its single argument.
                throw new KDBizException(new ErrorCode("common", "%s"), new Object[]{msg});
            }
        }
		Set<Long> useregIds = orgCashFlowItemAndParent.getUseregIds();
		Set<Long> excIds = orgCashFlowItemAndParent.getExcIds();
        List<Object[]> params = new ArrayList<>(useregIds.size() + excIds.size());
        // The new model re-reads the assignment rows by number and deletes those. The old model
        // deletes the gathered usage and exception ids. Each parameter is an id paired with the
        // organisation id.
        if (CashflowItemVersionUtil.isNewModel("gl_cashflowitem")) {
            String cashFlowItemNum = orgCashFlowItemAndParent.getCashFlowItemNum();
            List<Object> cashflowNumbers = new ArrayList<>(1);
            cashflowNumbers.add(cashFlowItemNum);
            try (DataSet dataSet = CashflowRelationFactory.get().queryAssignDataByNumbers(orgId, cashflowNumbers)) {
                for (Row row : dataSet) {
                    params.add(new Object[]{row.getLong("fid"), orgId});
                }
            }
        } else {
            for (Long useregId : useregIds) {
                params.add(new Object[]{useregId, orgId});
            }
            for (Long excId : excIds) {
                params.add(new Object[]{excId, orgId});
            }
        }
        if (DebugTrace.enable()) {
            LOG.info(String.format("HandleBeforeUnAssign_excuteUnAssign_AssignUtil.clearCache[%1$s]", SerializationUtils.toJsonString(params)));
        }
        // deleteUseRange runs only when at least one row was found.
        if (params != null && !params.isEmpty())
            CashflowRelationFactory.get().deleteUseRange(params);
	}

	/**
	 * Deletes each version through the platform delete operation, newest end date first. Example:
	 * an open-end version is deleted before one that ended earlier. It stops at the first failure
	 * and returns it with the sets intact. On success it clears both version containers and
	 * returns the last result.
	 */
	private OperationResult deleteVersion(Long orgId, OrgCashFlowItemAndParent orgCashFlowItemAndParent) {
		OperationResult result;
        ArrayList<Map.Entry<Long, Date>> versionAcctIDEndDateSet = new ArrayList<>(orgCashFlowItemAndParent.getVersionIDEndDateMap().entrySet());
		Comparator<Map.Entry<Long, Date>> versionAcctIDEndDateSetCom = new Comparator<Map.Entry<Long, Date>>() {
            @Override
			public int compare(Map.Entry<Long, Date> o1, Map.Entry<Long, Date> o2) {
				// Negating the date comparison sorts in descending end date order.
				return -o1.getValue().compareTo(o2.getValue());
			}
		};
		Collections.sort(versionAcctIDEndDateSet, versionAcctIDEndDateSetCom);
		// The options pass the organisation as both use and create organisation, mark the delete
		// as a version delete, and set the assign flag.
		OperateOption operation = OperateOption.create();
		operation.setVariableValue("useorg", String.valueOf(orgId));
		operation.setVariableValue("createOrg", String.valueOf(orgId));
		operation.setVariableValue("versiondelete", "1");
		CashflowItemOptionVarManager.setIsassign(operation, true);
        result = null;
		for (Map.Entry<Long, Date> versionAcctIDEndDateEnty : versionAcctIDEndDateSet) {
			result = OperationServiceHelper.executeOperate("delete",
					"gl_cashflowitem",
					new Object[] { versionAcctIDEndDateEnty.getKey() },
					operation);
			if (!result.isSuccess()) {
				return result;
			}
		}
		orgCashFlowItemAndParent.getVersionIds().clear();
		orgCashFlowItemAndParent.getVersionIDEndDateMap().clear();
		return result;
	}

	/**
	 * Removes the numbers from the request map of each listed organisation that has one.
	 */
	private void removeFailNumbers(UnAssignCtx assignCtx, Set<String> numbers,
			Set<Long> orgIds) {
		Map<Long, Map<String, OrgCashFlowItemInfo>> orgAndDatas = assignCtx.getOrgAndDatas();
		for (Long orgId : orgIds) {
			Map<String, OrgCashFlowItemInfo> datasMap = orgAndDatas.get(orgId);
			// Ancestor organisations without data in this request have no map and are skipped.
			if (datasMap == null) {
				continue;
			}
			for (String number : numbers) {
				datasMap.remove(number);
			}
		}

	}

	/**
	 * Collects the organisation and every ancestor by following parent nodes. orgId must be in the
	 * tree map. Example: C, with parent B, with parent A, gives {C, B, A}.
	 */
	private void findAllPOrgs(UnAssignCtx assignCtx, Long orgId, Set<Long> orgIds) {
		orgIds.add(orgId);
        AssignOrgTreeNode pNode;
		do {
			pNode = null;
			Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap = assignCtx
					.getAssignOrgTreeNodeMap();
			// The next organisation is the parent node's id, so the walk advances one level per
			// step.
			pNode = assignOrgTreeNodeMap.get(orgId).getParent();
			if (null != pNode) {
				orgId = pNode.getId();
				orgIds.add(orgId);
			}

		} while (null != pNode);

	}

	/**
	 * Collects the number and each ancestor number through pnumber links in the number tree. The
	 * walk stops at a number with no node, no parent number, or a parent number with no node.
	 * Example: "010101" gives {"010101", "0101", "01"}.
	 */
	private void findAllpNumbers(UnAssignCtx assignCtx, String number,
			Set<String> numbers) {
		numbers.add(number);
        CashFlowItemNumTreeNode parent;
		do {
			parent = null;
			// 找所有的父节点
			Map<String, CashFlowItemNumTreeNode> assignAcctountNumTreeNodeMap = assignCtx
					.getAssignAcctountNumTreeNodeMap();
            CashFlowItemNumTreeNode cashFlowItemNumTreeNode = assignAcctountNumTreeNodeMap.get(number);
            if (cashFlowItemNumTreeNode != null) {
                String pnumber = cashFlowItemNumTreeNode.getPnumber();
                if (pnumber != null && StringUtils.isNotEmpty(pnumber))
					parent = assignAcctountNumTreeNodeMap.get(pnumber);
			}
			if (null != parent) {
				number = parent.getNumber();
				numbers.add(number);
			}
		} while (null != parent);
	}
}
