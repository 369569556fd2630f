/*
 * Builds lookup indexes of account view objects for the assist balance report. The first
 * constructor loads the accounts whose ids appear in the account tree data into an id map, and
 * records which account id each organization and account master id pair resolves to. The second
 * constructor queries accounts for all entity orgs valid on the end period's end date, reuses view
 * objects already held by the passed-in index, adds new ones to that index, and keys them by
 * number in its own number map; its own id map and org table stay empty. Top-account lookups are
 * delegated to the shared sum-up service.
 */
package kd.fi.gl.report.assistbalance;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.account.AccountTreeModel;
import kd.fi.bd.service.balance.account.IAccountTreeModel;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.assistbalance.model.AccountVO;
import kd.fi.gl.util.AccountUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 会计科目指标
 */
public class AccountIndex {

	private static final Log LOG = LogFactory.getLog(AccountIndex.class);

	private static final long MOCK_ACC_ROOT = -999;

	private final Map<Long, AccountVO> accIdMap;

	/**
	 * Filled only by the second constructor; lookups by number on an index built by the first
	 * constructor return null.
	 */
	private Map<String, AccountVO> accNumberMap = new HashMap<>(1024);

	/**
	 * 组织维度的科目主表id和科目id的关联关系
	 */
	private final Table<Long, Long, Long> orgAccMidIndex;

	private final BalanceSumUpService sumUpService;

	public AccountIndex(Map<AccountTreeModel.OrgAccMidKey, BiTreeNode.TreeNodeRelation<Long>> accRelations, List<Object[]> accountTreeData,
						boolean isShowAccountFullName, BalanceSumUpService sumUpService) {
		this.sumUpService = sumUpService;

		// 初始化科目信息  根据科目树初始化vo对象
		Set<Long> accIds = accountTreeData.stream().map(x -> (Long) x[0]).collect(Collectors.toSet());
		// The name column is aliased to mname, so buildAccountVO reads the full name or the short
		// name the same way.
		String selectFields = String.format("id,number,longnumber,masterid,%s mname,level,dc,isleaf,isqty,isassist",
			isShowAccountFullName ? "fullname" : "name");
		accIdMap = new HashMap<>(8);
		// The try-with-resources closes the DataSet even if building a view object fails.
		try (DataSet accountDS = QueryServiceHelper.queryDataSet(AssistBalQueryRpt.class.getName() + "/loadAccountInfo",
			"bd_accountview", selectFields, new QFilter("id", "in", accIds.toArray(new Long[0])).toArray(), null)) {
			while (accountDS.hasNext()) {
				Row row = accountDS.next();
				long id = row.getLong("id");
				AccountVO vo = buildAccountVO(row);
				accIdMap.put(id, vo);
			}
		}
		orgAccMidIndex = HashBasedTable.create();
		// Each relation maps its org and master id key to the tree node's own account id; a
		// repeated pair overwrites the earlier id.
		for (Map.Entry<AccountTreeModel.OrgAccMidKey, BiTreeNode.TreeNodeRelation<Long>> entry : accRelations.entrySet()) {
			long orgId = entry.getKey().getOrgId();
			long accMid = entry.getKey().getAccMasterId();
			long accId = entry.getValue().getSelf();
			orgAccMidIndex.put(orgId, accMid, accId);
		}
	}

	public AccountIndex(IAccountTreeModel accountTreeModel, MulOrgQPRpt qParam, BalanceSumUpService sumUpService, AccountIndex accountIndex) {
		this.sumUpService = sumUpService;
		orgAccMidIndex = HashBasedTable.create();
		accIdMap = new HashMap<>(8);
		boolean isShowAccountFullName = qParam.isShowAccountFullName();
		String selectFields = String.format("id,number,longnumber,masterid,%s mname,level,dc,isleaf,isqty,isassist",
			isShowAccountFullName ? "fullname" : "name");
		DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(qParam.getEndPeriod(), "bd_period");
		Date endDate = period.getDate("enddate");
		// Default filter keeps accounts up to the requested level, for example level 2 keeps
		// levels 1 and 2.
		QFilter accFilter = new QFilter("level", "<=", qParam.getAccountLevel());
		//判断是否显示末级科目
		if (qParam.isShowLeafAccount()) {
			// This replaces the level filter, so with leaf accounts shown the level limit no
			// longer applies.
			accFilter = new QFilter("isleaf", "=", true);
		}
		//按所选科目过滤
		if (qParam.getAccountList() != null) {
			accFilter.and(new QFilter("masterid", "in", accountTreeModel.getFilterAccountIds()));
		}
		Map<Long, AccountVO> childOrgAccMap = accountIndex.getAccIdMap();
		try (DataSet accountDataSet = AccountUtils.getAccountDataSet(qParam.getAllEntityOrgs(), qParam.getAccountTable(),
			endDate, false, accFilter, new String[]{selectFields})) {
			// Reusing the view object from the passed-in index keeps one shared instance per
			// account id, and new ones are registered there so later id lookups find them.
			accountDataSet.forEachRemaining(row -> {
				AccountVO accountVO = childOrgAccMap.get(row.getLong("id"));
				if (Objects.isNull(accountVO)) {
					accountVO = buildAccountVO(row);
					accountIndex.addAccountVO(accountVO);
				}
				// If two rows share a number, the later row's view object wins.
				accNumberMap.put(accountVO.getNumber(), accountVO);
			});

		}
	}

	private static AccountVO buildAccountVO(Row row) {
		AccountVO vo = new AccountVO(row.getLong("id"));
		vo.setMasterId(row.getLong("masterid"));
		vo.setNumber(row.getString("number"));
		vo.setLongNumber(row.getString("longnumber"));
		vo.setName(row.getString("mname"));
		vo.setIsQty(row.getBoolean("isqty"));
		vo.setDc(row.getInteger("dc"));
		vo.setIsAssist(row.getBoolean("isassist"));
		vo.setIsLeaf(row.getBoolean("isleaf"));
		vo.setLevel(row.getInteger("level"));
		return vo;
	}

	public Map<Long, AccountVO> getAccIdMap() {
		// Read-only view, so additions must go through addAccountVO.
		return Collections.unmodifiableMap(accIdMap);
	}

	/**
	 * Returns the account id rather than a view object, and throws when the pair was never
	 * recorded, for example (1, 10) gives 101 only after put(1, 10, 101).
	 */
	public Long getAccountVOByOrgAndMid(long orgId, long accMasterId) {
        Long accId = orgAccMidIndex.get(orgId, accMasterId);
        if (null == accId) {
            throw new KDBizException("can't find the AccID by orgid: " + orgId + ", accMasterId:" + accMasterId);
        }
        return accId;
    }

	public void addAccountVOByOrgAndMid(long orgId, long accMasterId, long accId) {
		orgAccMidIndex.put(orgId, accMasterId, accId);
	}

	/**
	 * @deprecated 该方法应该尽快不再使用
	 */
	@SdkDeprecated
	public AccountVO getAccountVO(long accId) {
		// Throws instead of returning null, so callers never receive a missing view object.
		AccountVO vo = accIdMap.get(accId);
		if (null == vo) {
			throw new KDBizException("logic error: not found the Account VO by account id:" + accId);
		}
		return vo;
	}

	public void addAccountVO(AccountVO vo) {
		this.accIdMap.put(vo.getId(), vo);
	}

	/**
	 * 根据科目编码，获取对应的科目信息
	 */
	public AccountVO getAccountVO(String number) {
		// Returns null when the number was not loaded.
		return accNumberMap.get(number);
	}

	public long getTopAccountId(long orgId, long accountId) {
		// Delegates to the sum-up service passed to the constructor.
		return sumUpService.getTopAccountId(orgId, accountId);
	}

}
