package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.WriteOffMode;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;
import kd.sdk.annotation.SdkDeprecated;

public class ReciprocalUtils {

	/**
	 * 获取符合条件的对账方案
	 *
	 * @param orgId
	 *            对账主体id
	 * @param acctTableId
	 *            科目表id
	 * @param accountMasterIdList
	 *            科目过滤条件
	 * @param currencyIdList
	 *            币别过滤条件
	 * @param writeOffWay
	 *            适用核销方式 "1" 或 "2"
	 * @return DynamicObject[]
	 */
	@SdkDeprecated
	public static DynamicObject[] querySchemes(long orgId, long acctTableId, List<Long> accountMasterIdList,
			List<Long> currencyIdList, String writeOffWay) {
		// region 创建查询过滤
		List<QFilter> qFilterList = new ArrayList<>(16);
		// 对账主体
		qFilterList.add(BaseDataServiceHelper.getBaseDataFilter("gl_reciprocal_scheme", orgId));
		// 科目表
		qFilterList.add(new QFilter("accounttable", "=", acctTableId));
		// 启用
		qFilterList.add(new QFilter("enable", "=", "1"));
		// 科目
		if (accountMasterIdList != null && !accountMasterIdList.isEmpty()) {
			// Schemes with no account set match any account; with no accounts given, only such
			// schemes match.
			qFilterList.add(new QFilter("account.fbasedataid.masterid", QCP.in, accountMasterIdList)
					.or(new QFilter("account.fbasedataid", QCP.is_null, null)));
		} else {
			qFilterList.add(new QFilter("account.fbasedataid", QCP.is_null, null));
		}
		// 币别
		if (currencyIdList != null && !currencyIdList.isEmpty()) {
			qFilterList.add(new QFilter("currency.fbasedataid", QCP.in, currencyIdList)
					.or(new QFilter("currency.fbasedataid", QCP.is_null, null)));
		} else if (currencyIdList != null && currencyIdList.isEmpty()) {
			qFilterList.add(new QFilter("currency.fbasedataid", QCP.is_null, null));
		}
		// 适用核销方式
		if ("1".equals(writeOffWay)) {
			qFilterList.add(ReciprocalUtils.getWriteOffWayFilter("1"));
		} else if ("2".equals(writeOffWay)) {
			qFilterList.add(ReciprocalUtils.getWriteOffWayFilter("2"));
		}
		// endregion

		return BusinessDataServiceHelper.load("gl_reciprocal_scheme",
				"id,number,name,useorg,account,currency,verifiorder,verifidiffbusino,reverordersamedire,equalamountpriority,"
						+ "noverifibusinoempty,moneyequacanverfi,excluunpostvoucher,enable,voucherfilterjson,writeoffmode",
				qFilterList.toArray(new QFilter[0]));
	}

	/**
	 * <b>获取对账方案核销方式过滤</b><br>
	 * <p>
	 * <ul>
	 * <li>该方法生成的过滤器用于querySchemes</li>
	 * <li>见querySchemes()</li>
	 * </ul>
	 * 
	 * @param writeoffWay
	 *            核销方式："1" 或 "2"，其他值抛出异常
	 * @return 核销方式过滤
	 */
	public static QFilter getWriteOffWayFilter(String writeoffWay) {
		if (!"1".equals(writeoffWay) && !"2".equals(writeoffWay)) {
			throw new KDBizException(
					ResManager.loadKDString("适用核销方式有误。", "ReciprocalUtils_17", "fi-gl-common", new Object[0]));

		}
		List<String> writeOffWayTypes = new ArrayList<>(2);
		writeOffWayTypes.add(writeoffWay);

		// 同时匹配核销方式为 0 的方案
		writeOffWayTypes.add("0");
		return new QFilter("writeoffway", "in", writeOffWayTypes);
	}

	/**
	 * 组装对账方案信息
	 *
	 * @param row
	 *            对账方案行
	 * @return ReciprocalScheme
	 */
	private static ReciprocalScheme buildScheme(Row row) {
		ReciprocalScheme scheme = new ReciprocalScheme();
		scheme.setId(row.getLong("id"));
		scheme.setNumber(row.getString("number"));
		scheme.setOrg(row.getLong("org"));
		scheme.setAccountList(new ArrayList<>());
		scheme.setCurrencyList(new ArrayList<>());
		scheme.setWriteOffMode(row.getString("writeoffmode"));

		// Ordering fields are read only in ORDER mode; in other modes they keep the
		// ReciprocalScheme defaults.
		if (scheme.getWriteOffMode() == WriteOffMode.ORDER) {
			scheme.setVerifiOrder(row.getString("verifiorder"));
			scheme.setReverOrderSameDire(row.getBoolean("reverordersamedire"));
			scheme.setEqualamountpriority(row.getBoolean("equalamountpriority"));
			scheme.setVerifiDiffBusiNo(row.getBoolean("verifidiffbusino"));
			scheme.setNoVerifiBusiNoEmpty(row.getBoolean("noverifibusinoempty"));
			scheme.setEquaCanVerfi(row.getBoolean("moneyequacanverfi"));
			scheme.setExculdeUnPostVoucher(row.getBoolean("excluunpostvoucher"));
			scheme.setVoucherFilterJson(row.getString("voucherfilterjson"));
		}
		return scheme;
	}

	/**
	 * 组装对账方案信息
	 * 
	 * @param row
	 *            对账方案数据
	 * @return ReciprocalScheme
	 */
	private static ReciprocalScheme buildSchemeByDynamicObject(DynamicObject row) {
		ReciprocalScheme scheme = new ReciprocalScheme();
		scheme.setId(row.getLong("id"));
		scheme.setNumber(row.getString("number"));
		scheme.setOrg(row.getLong("org"));
		scheme.setAccountList(new ArrayList<>(8));
		scheme.setCurrencyList(new ArrayList<>(8));
		scheme.setWriteOffMode(row.getString("writeoffmode"));

		if (scheme.getWriteOffMode() == WriteOffMode.ORDER) {
			scheme.setVerifiOrder(row.getString("verifiorder"));
			scheme.setReverOrderSameDire(row.getBoolean("reverordersamedire"));
			scheme.setVerifiDiffBusiNo(row.getBoolean("verifidiffbusino"));
			scheme.setNoVerifiBusiNoEmpty(row.getBoolean("noverifibusinoempty"));
			scheme.setEquaCanVerfi(row.getBoolean("moneyequacanverfi"));
			scheme.setExculdeUnPostVoucher(row.getBoolean("excluunpostvoucher"));
			scheme.setVoucherFilterJson(row.getString("voucherfilterjson"));
			scheme.setEqualamountpriority(row.getBoolean("equalamountpriority"));
		}
		return scheme;
	}

	/**
	 * 返回指定科目已结束初始化的组织
	 * 
	 * @return Set<Long>
	 */
	@SdkDeprecated
	public static Set<Long> queryEndInitOrgs(Set<Long> orgs, Long bookType, Set<Long> accountids) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("org", "in", orgs));
		filters.add(new QFilter("booktype", "=", bookType));
		filters.add(new QFilter("isendinit", "=", "1"));
		filters.add(new QFilter("account.masterid", "in", accountids));
		Set<Long> orgSet = new HashSet<>();
		try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalInitUtil.queryIsEndInitReciprocalInit",
				"gl_reci_init_state", "org", filters.toArray(new QFilter[0]), null)) {
			while (dSet.hasNext()) {
				Row row = dSet.next();
				orgSet.add(row.getLong("org"));
			}
		}
		return orgSet;
	}

	/**
	 * 返回已结束初始化科目的过滤条件
	 * 
	 * @return QFilter
	 */
	@SdkDeprecated
	public static QFilter queryEndInitActFilter(Set<Long> orgs, Long bookType) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("org", "in", orgs));
		filters.add(new QFilter("booktype", "=", bookType));
		filters.add(new QFilter("isendinit", "=", "1"));
		Set<Long> masterIds = new HashSet<>();
		try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalInitUtil.queryIsEndInitReciprocalInit",
				"gl_reci_init_state", "account.masterid masterid", filters.toArray(new QFilter[0]), null)) {
			while (dSet.hasNext()) {
				Row row = dSet.next();
				masterIds.add(row.getLong("masterid"));
			}
		}
		// An empty orgs set or no ended rows yields an empty masterid set.
		return new QFilter("masterid", "in", masterIds);
	}

	/**
	 * 获取往来科目的过滤条件
	 * 
	 * @return 科目过滤条件
	 */
	public static List<QFilter> getAccAccountFilter(final Long orgId, final Long bookTypeId,
			final Long accountTableId) {
		// 基础过滤
		List<QFilter> acctFilters = new ArrayList<>(8);
		ReciprocalInitUtils.addReciprocalAccountF7Filter(acctFilters, orgId, accountTableId, true);
		Set<Long> acctIds = new HashSet<>(8);
		QFilter oldAcctFilter = null;
		Map<String, Long> masterAndIdMap = new HashMap<>(8);
		// 父科目Id -> 子科目Id
		Map<Long, Set<Long>> parentAndIdMap = new HashMap<>(8);

		AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
		// Without a book or a current period, only the base F7 filters are returned, with no date
		// or id limits.
		if (Objects.isNull(accountBookInfo)) {
			return acctFilters;
		}

		// 获取账簿的会计期间对应的日期数据
		final DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(accountBookInfo.getCurPeriodId(),
				"bd_period");
		if (period == null) {
			return acctFilters;
		}
		final Date curPeriodDate = period.getDate("enddate");
		try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.getAccAccountFilter", "bd_accountview",
				"id,masterid,startdate,enddate,parent,createtime", acctFilters.toArray(new QFilter[0]),
				"parent,createtime");) {
			// The query sorts by parent then createtime, so comparing with the previous row's
			// parent tells whether this row shares its predecessor's parent; 0 matches no real
			// parent because parent 0 is handled first.
			Long preParentId = 0L;
			Date initBeginDate = BalanceTransferUtils.getInitBeginDate();
			for (Row row : dSet) {
				final Long masterId = row.getLong("masterid");
				final Long acctId = row.getLong("id");
				final Date startDate = row.getDate("startdate");
				final Long parentId = row.getLong("parent");

				// 如果开始日期为空则跳过
				if (startDate == null) {
					continue;
				}

				// 开始日期等于初始化开始日期，加入到列表中
				if (startDate.compareTo(initBeginDate) == 0) {
					acctIds.add(acctId);
				} else if (masterId.compareTo(acctId) == 0) { // 科目首个版本
					// 父科目为0，加入到筛选列表中
					if (parentId.compareTo(0L) == 0) {
						acctIds.add(acctId);
					} else if (preParentId.compareTo(parentId) == 0) {
						// 与上一行的父科目相同
						acctIds.add(acctId);
					} else {
						// 按父科目缓存，稍后校验父科目
						Set<Long> accts = parentAndIdMap.computeIfAbsent(parentId, k -> new HashSet<>(8));
						accts.add(acctId);
					}
				} else {
					final Date endDate = row.getDate("enddate");
					// 当前期间结束日期在科目的开始日期和结束日期之间
					if (startDate.compareTo(curPeriodDate) <= 0 && endDate.compareTo(curPeriodDate) >= 0) {
						// The earlier version is located by the same masterid with an enddate
						// equal to this version's start date, keyed by "masterid-startdate" so the
						// match can be mapped back to this version's id.
						final QFilter tmpFilter = new QFilter("masterid", QCP.equals, masterId)
								.and(new QFilter("enddate", QCP.equals, startDate));
						if (oldAcctFilter == null) {
							oldAcctFilter = tmpFilter;
						} else {
							oldAcctFilter = oldAcctFilter.or(tmpFilter);
						}
						masterAndIdMap.put(masterId + "-" + startDate, acctId);
						acctIds.add(acctId);
					}
				}
				// 记录上一行的父科目
				preParentId = parentId;
			}
		}

		// 按旧版本科目的 accheck 补充科目
		if (oldAcctFilter != null) {
			List<QFilter> filters = new ArrayList<>(10);
			filters.add(oldAcctFilter);
			try (DataSet dSet = AccountUtils.queryAccountDataSet(orgId, accountTableId, "accheck,masterid,enddate",
					filters);) {
				for (Row row : dSet) {
					// Rows with accheck true are skipped; they add nothing, because the current
					// version was already added to acctIds above.
					if (row.getBoolean("accheck")) {
						continue;
					}
					// The key is built from the raw enddate value, so it matches only if its
					// string form equals the Date text used in the key above.
					Long acctId = masterAndIdMap.get(row.get("masterid") + "-" + row.get("enddate"));
					if (acctId != null) {
						acctIds.add(acctId);
					}
				}
			}
		}

		// 父科目未勾选 accheck 时加入其子科目
		if (!parentAndIdMap.isEmpty()) {
			QFilter parentFilter = new QFilter("id", "in", parentAndIdMap.keySet());
			QFilter isAccFilter = new QFilter("accheck", QCP.equals, false);
			List<QFilter> filters = new ArrayList<>(10);
			filters.add(parentFilter);
			filters.add(isAccFilter);

			try (DataSet dSet = AccountUtils.queryAccountDataSet(orgId, accountTableId, "id", filters);) {
				for (Row row : dSet) {
					Long pAcctId = row.getLong("id");
					final Set<Long> cAcctIds = parentAndIdMap.get(pAcctId);
					if (cAcctIds != null) {
						acctIds.addAll(cAcctIds); // 加入子科目
					}
				}
			}
		}
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accounttableref", orgId);

		// 根据科目映射表取旧科目与新科目的对应关系
		Map<Long, Long> oldAcctAndNewAcctMap = new HashMap<>(8);
		try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.getAccAccountFilter", "bd_accounttableref",
				"mappingentry.oldaccount.masterid oldaccount, mappingentry.newaccount newaccount",
				new QFilter[] { new QFilter("mappingentry.newaccount", "in", acctIds), baseDataFilter }, null)) {
			for (Row row : dSet) {
				oldAcctAndNewAcctMap.put(row.getLong("oldaccount"), row.getLong("newaccount"));
			}
		}

		// 旧科目已有初始化状态的新科目去除
		QFilter filter = new QFilter("account.masterid", "in", oldAcctAndNewAcctMap.keySet());
		filter.and(new QFilter("booktype", QCP.equals, bookTypeId));
		filter.and(new QFilter("org", QCP.equals, orgId));
		try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.getAccAccountFilter", "gl_reci_init_state",
				"account.masterid account", new QFilter[] { filter }, null);) {
			for (Row row : dSet) {
				Long newAcct = oldAcctAndNewAcctMap.get(row.getLong("account"));
				if (newAcct != null) {
					acctIds.remove(newAcct);
				}
			}
		}
		// The final filters select versions in this account table that are in effect at the
		// current period end and whose ids were collected above; an empty id set matches nothing.
		List<QFilter> lstFilters = new ArrayList<>(8);
		lstFilters.add(new QFilter("accounttable", QCP.equals, accountTableId));
		lstFilters.add(new QFilter("startdate", QCP.less_equals, curPeriodDate));
		lstFilters.add(new QFilter("enddate", QCP.large_equals, curPeriodDate));
		lstFilters.add(new QFilter("id", QCP.in, acctIds));
		return lstFilters;
	}

	public static boolean isEndInit(long orgId, long bookTypeId, long periodId) {

		// 期间对应的科目表
		long curPeriodAccountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("id", QCP.equals, periodId);
		DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
				String.join(",", "begindate", "enddate"), qfBuilder.toArray());
		if (Objects.isNull(periodDO)) {
			throw new GLException(GLErrorCode.common,
					String.format(ResManager.loadKDString("ID“%s”对应的期间数据不存在，已被删除。",
							"ReciprocalUtils_11", "fi-gl-common", new Object[0]),
							periodId));

		}
		// 查询对应日期上生效的科目
		List<QFilter> filters = new ArrayList<>(10);
		filters.add(new QFilter("accheck", QCP.equals, true));
		// A missing period begin date falls back to the initialization begin date, and a missing
		// end date falls back to GLUtil.getEndDate(), so the date window always has both bounds.
		if (Objects.isNull(periodDO.getDate("begindate"))) {
			filters.add(new QFilter("enddate", QCP.large_equals, GLUtil.getInitBeginDate()));

		} else {
			filters.add(new QFilter("enddate", QCP.large_equals, periodDO.getDate("begindate")));
		}
		if (Objects.isNull(periodDO.getDate("enddate"))) {
			filters.add(new QFilter("startdate", QCP.less_equals, GLUtil.getEndDate()));
		} else {
			filters.add(new QFilter("startdate", QCP.less_equals, periodDO.getDate("enddate")));
		}
		filters.add(new QFilter("enable", QCP.equals, "1"));
		try (DataSet accountDataSet = AccountUtils.queryAccountDataSet(orgId, curPeriodAccountTableId, "masterid",
				filters, null)) {
			Set<Long> acAccountIds = new HashSet<>(10);
			for (Row row : accountDataSet) {
				acAccountIds.add(row.getLong("masterid"));
			}
			// With no account marked accheck in effect during the period, the period counts as
			// end-initialized.
			if (CollectionUtils.isEmpty(acAccountIds)) {
				return true;
			}
			// 逐个检查科目的初始化状态
			qfBuilder.clear();
			qfBuilder.add("org", QCP.equals, orgId);
			qfBuilder.add("booktype", QCP.equals, bookTypeId);
			qfBuilder.add("account.masterid", QCP.in, acAccountIds);
			try (DataSet reciprotalInitStates = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName(),
					"gl_reci_init_state", String.join(",", "account.masterid", "isendinit", "endinitperiod"),
					qfBuilder.toArray(), null)) {
				for (Row row : reciprotalInitStates) {
					long endInitPeriod = row.getLong("endinitperiod");
					// An init-state row makes the result false when the account is not
					// end-initialized and its end-init period is at or before the given period, or
					// when its end-init period is at or after the given period; since && binds
					// tighter than ||, the second test applies regardless of isendinit.
					if (!row.getBoolean("isendinit") && endInitPeriod <= periodId || endInitPeriod >= periodId) {
						return false;
					}
					// Accounts that have an init-state row and pass the test are dropped, so only
					// accounts with no init-state row reach the balance check below.
					acAccountIds.remove(row.getLong("account.masterid"));
				}
			}
			if (CollectionUtils.isEmpty(acAccountIds)) {
				return true;
			}
			// 剩余科目在该期间范围内存在余额记录，则视为未结束初始化
			qfBuilder.clear();
			qfBuilder.add("org", QCP.equals, orgId);
			qfBuilder.add("booktype", QCP.equals, bookTypeId);
			qfBuilder.add("account", QCP.in, acAccountIds);
			qfBuilder.add("period", QCP.less_equals, periodId);
			// The lower bound is periodId rounded down to a multiple of GLUtil.TYPE_PERIOD_L, so
			// the balance search covers from that boundary up to the given period; for example,
			// with a divisor of 1000, period 2024007 gives a lower bound of 2024000.
			qfBuilder.add("period", QCP.large_equals,
					(periodId / GLUtil.TYPE_PERIOD_L) * GLUtil.TYPE_PERIOD_L);
			// The result is true only when no remaining account has a balance row in that range.
			return !QueryServiceHelper.exists("gl_balance", qfBuilder.toArray());

		}

	}
}
