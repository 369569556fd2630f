/*
 * Simulates reciprocal write-off results for a list of schemes and, in the public grouped call,
 * rolls them up by chosen fields. The private simulate path first runs reciprocalSchemeWrap. That
 * step finds the account versions under each scheme's master accounts that have enabled assist
 * items and maps them to flex fields. It also writes AssistVO entries back into each scheme and
 * builds a map from (org, master account) to direction and flex fields. Each scheme then goes to
 * either the FiFoSimulateServiceHelper balance simulation or the order-based simulation engine,
 * and mergeDataSet unions the results. The wrap step changes the schemes, so it must run before
 * either simulation reads their assist maps.
 */
package kd.fi.gl.reciprocal.simulate;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.service.helper.FiFoSimulateServiceHelper;
import kd.fi.gl.business.service.reciprocal.baldeduct.FiFoSimulateParam;
import kd.fi.gl.business.vo.reciprocal.AccountFlexVO;
import kd.fi.gl.business.vo.reciprocal.AgeRangeVO;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.enums.WriteOffMode;
import kd.fi.gl.enums.writeoff.WriteOffField;
import kd.fi.gl.reciprocal.FifoAutoWriteOffService;
import kd.fi.gl.reciprocal.RcpWriteOffUtils;
import kd.fi.gl.reciprocal.ReciprocalContext;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.simulate.balance.vo.AssistVO;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.DataSetUtils;
import kd.fi.gl.util.DateUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds no instance fields; WriteOff.getWriteOffInstance creates a new instance on each call.
 */
public class WriteOffImpl implements WriteOff {

	private static final Log LOGGER = LogFactory.getLog(WriteOffImpl.class);

	/**
	 * Returns the detail simulation unchanged when groupFields is empty. Otherwise it adds each
	 * missing flex column as a constant 0, groups by the lower-cased group fields plus the flex
	 * fields, and sums each sum field. For example, group field ORG with flex field f1 absent from
	 * the detail gives groups keyed on (org, f1), where every f1 is 0.
	 */
	@Override
	public DataSet schemeSimulateWriteOff(List<ReciprocalScheme> schemes, List<WriteOffField> groupFields, List<WriteOffField> sumFields,
										  List<String> flexFiels) {
		// Empty input gives an empty set with the group, sum and flex columns, instead of the
		// exception the detail path raises for empty schemes.
		if (Objects.isNull(schemes) || schemes.size() == 0) {
			return buildEmptyDataSet(groupFields, sumFields, flexFiels);
		}
		DataSet result = schemeSimulateWriteOffDetail(schemes);
		// Field names are lower-cased so that the membership checks below match the lower-cased
		// group field names.
		Set<String> dsFileds = Arrays.stream(result.getRowMeta().getFieldNames())
				.map(String::toLowerCase).collect(Collectors.toSet());
		if (groupFields.size() > 0) {
			// Set.add returns false for a column already present, so only absent flex fields get a
			// constant 0 column, and the set stays current for the check that follows.
			for (String flexFiel : flexFiels) {
				if (dsFileds.add(flexFiel)){
					result = result.addField("0", flexFiel);
				}
			}
			List<String> groupList = groupFields.stream().map(x -> x.getFiled().toLowerCase()).collect(Collectors.toList());
			//校验分录汇总是否丢失分录下字段
			if ((!dsFileds.containsAll(flexFiels) || !dsFileds.containsAll(groupList))) {
				// Grouping on a column the detail set lacks could not run, so a missing group
				// field returns an empty set shaped like the expected result.
				return buildEmptyDataSet(groupFields, sumFields, flexFiels);
			}
			// Flex fields are appended after the group fields, so they become part of every group
			// key.
			groupList.addAll(flexFiels);
			GroupbyDataSet groupbyDataSet = result.groupBy(groupList.toArray(new String[] {}));
			for (WriteOffField field : sumFields) {
				groupbyDataSet.sum(field.getFiled());
			}
			result = groupbyDataSet.finish();
		}
		return result;
	}

	/**
	 * Returns detail rows for each scheme; throws KDBizException when schemes is null or empty.
	 */
	@Override
	public DataSet schemeSimulateWriteOffDetail(List<ReciprocalScheme> schemes) {
		return schemeSimulateWriteOff(schemes, false);
	}

	/**
	 * Runs the simulation in summary mode, which uses age ranges for balance schemes, then reduces
	 * the result with DataSetUtils.gainSumDataSet.
	 */
	@Override
	public DataSet schemeSimulateWriteOffSummary(List<ReciprocalScheme> schemes) {
		DataSet dataSet = schemeSimulateWriteOff(schemes, true);
		return DataSetUtils.gainSumDataSet(dataSet);
	}

	/**
	 * For every master account in every scheme, finds the account versions with enabled assist
	 * items that the schemes' child orgs use, keyed by flex field. Returns null when there are no
	 * schemes or no matching account versions. Otherwise returns the same scheme list, with its
	 * AssistVO maps filled in, paired with a map from (child org, master account id) to the
	 * account direction and its set of flex fields.
	 */
	protected Pair<List<ReciprocalScheme>, Map<Pair<Long, Long>, Tuple<Integer, Set<String>>>> reciprocalSchemeWrap(List<ReciprocalScheme> schemes) {
		if (DebugTrace.enable()) {
			WriteOffImpl.LOGGER.info("==WriteOffImpl schemes:{}", schemes);
		}
		if (Objects.isNull(schemes) || schemes.size() == 0) {
			return null;
		}
		Set<Long> acctMasterIds = new HashSet<>(schemes.size());
		Date bookedDate = null;
		// The booked date comes only from the first scheme and serves as the validity date for
		// every account lookup.
		for (ReciprocalScheme scheme : schemes) {
			if (bookedDate == null) {
				bookedDate = DateUtils.getMaxMonthDate(scheme.getBookedDate());
			}
			acctMasterIds.addAll(scheme.getAccountList());
		}
		// Child orgs are united across all schemes, so the account lookups cover every org any
		// scheme asks about.
		Set<Long> useOrgIds = new HashSet<>(schemes.size());
		schemes.forEach(v -> useOrgIds.addAll(v.getChildOrgs()));
		Map<Long, Map<Long, AccountVO>> assistAccountVersionIdToOrgMap = new HashMap<>(8);
		for (Long acctMasterId : acctMasterIds) {
			//根据主账户找到对应核算维度下的所有主账号规划，根据用户传入的组织过滤留下的
			Map<Long, Map<Long, AccountVO>> singleMap
					= getAssistAccountVersionIdToOrgMap(useOrgIds, acctMasterId, bookedDate, true);
			// Merges the per-master results: an assist item and account version already present
			// has its org sets united, and new entries are put in by reference.
			singleMap.forEach((k, v) -> {
				Map<Long, AccountVO> fileflexIdMap = assistAccountVersionIdToOrgMap.get(k);
				if (Objects.nonNull(fileflexIdMap)) {
					v.forEach((k1, v1) -> {
						AccountVO accountVO1 = fileflexIdMap.get(k1);
						if (Objects.nonNull(accountVO1)) {
							accountVO1.getUserOrgIds().addAll(v1.getUserOrgIds());
						} else {
							fileflexIdMap.put(k1, v1);
						}
					});
				} else {
					assistAccountVersionIdToOrgMap.put(k, v);
				}
			});
		}
		if (assistAccountVersionIdToOrgMap.size() == 0) {
			return null;
		}
		// Turns assist item ids into flex field names; if two ids share one flex field, the later
		// row replaces the earlier map.
		Map<String, Map<Long, AccountVO>> assistNumAccountVersionIdToOrgMap = new HashMap<>(8);
		SqlBuilder flexSql = new SqlBuilder();
		flexSql.append("SELECT C.fflexfield, C.fentryid FROM t_bas_flex_property C  WHERE ");
		flexSql.appendIn(" C.fentryid", assistAccountVersionIdToOrgMap.keySet().toArray());
		DB.query(DBRoute.base, flexSql, rs -> {
			while (rs.next()) {
				assistNumAccountVersionIdToOrgMap.put(rs.getString("fflexfield"),
						assistAccountVersionIdToOrgMap.get(rs.getLong("fentryid")));
			}
			return null;
		});
		// The key is (child org, master account id). A later account version or flex field for the
		// same key overwrites the earlier entry, but each entry's flex set already holds every
		// flex field that contains that account version.
		Map<Pair<Long, Long>, Tuple<Integer, Set<String>>> acctDcMap = new HashMap<>(assistNumAccountVersionIdToOrgMap.size());
		for (ReciprocalScheme scheme : schemes) {
			for (Map.Entry<String, Map<Long, AccountVO>> assistMapEntry : assistNumAccountVersionIdToOrgMap.entrySet()) {
				String flexfield = assistMapEntry.getKey();
				Map<Long, AccountVO> acctMapEntry = assistMapEntry.getValue();
				for (Map.Entry<Long, AccountVO> acctVoEntry : acctMapEntry.entrySet()) {
					AccountVO accountVO = acctVoEntry.getValue();
					Long acctId = accountVO.getId();
					long acctMasterid = accountVO.getMasterId();
					// This is the same value as accountVO.getDc(), since acctId came from this
					// inner map.
					Integer acctDc = assistNumAccountVersionIdToOrgMap.get(flexfield).get(acctId).getDc();
					// Collects every flex field whose account map contains this account version;
					// for example, an account mapped under f1 and f2 gets {f1, f2}.
					Set<String> assist = new HashSet<>(2);
					assistNumAccountVersionIdToOrgMap.forEach((k, v) -> {
						if (v.containsKey(acctId)) {
							assist.add(k);
						}
					});
					// Only the scheme's orgs that may use this account version get an entry, so
					// balanceSimulateWriteOff skips all other org and account pairs.
					for (Long childOrg : scheme.getChildOrgs()) {
						//组织过滤
						if (Objects.nonNull(accountVO.getUserOrgIds()) && accountVO.getUserOrgIds().contains(childOrg)) {
							acctDcMap.put(Pair.of(childOrg, acctMasterid), Tuple.create(acctDc, assist));
						}
					}
					// Records this master account, and the orgs allowed to use it, on the scheme's
					// AssistVO for this flex field, creating the AssistVO on first use.
					AssistVO assistVO = scheme.getAssistVOMap().get(flexfield);
					Set<Long> userOrgIds = assistNumAccountVersionIdToOrgMap.get(flexfield).get(acctId).getUserOrgIds();
					if (Objects.isNull(assistVO)) {
						scheme.getAssistVOMap().put(
								flexfield,
								new AssistVO(flexfield)
										.addAmongOrg(acctMasterid, userOrgIds)
										.addAccount(acctMasterid)
						);
					} else {
						scheme.getAssistVOMap().get(flexfield).
								addAmongOrg(acctMasterid, userOrgIds)
								.addAccount(acctMasterid);

					}
				}
			}
		}
		DebugTrace.action(() -> WriteOffImpl.LOGGER.info("==WriteOffImpl schemes:{}", schemes));
		return Pair.of(schemes, acctDcMap);
	}

	/**
	 * Throws for empty input and returns an empty set for the account table when no account
	 * versions resolve. Otherwise it simulates each scheme and unions the results.
	 */
	private DataSet schemeSimulateWriteOff(List<ReciprocalScheme> schemes, boolean isSummary) {
		if (Objects.isNull(schemes) || schemes.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("核销方案不能为空。", "WriteOffImpl_0", "fi-gl-common", new Object[0]));
		}

		// The first scheme's account table shapes every empty result here and in mergeDataSet.
		Long accountTableId = schemes.get(0).getAccountTableId();

		Pair<List<ReciprocalScheme>, Map<Pair<Long, Long>, Tuple<Integer, Set<String>>>> pair = reciprocalSchemeWrap(schemes);
		if (Objects.isNull(pair) || Objects.isNull(pair.getLeft()) || pair.getLeft().size() == 0) {
			return RcpWriteOffUtils.buildEmptyDs(accountTableId);
		}

		List<ReciprocalScheme> newSchemes = pair.getLeft();

		List<DataSet> result = new ArrayList<>(newSchemes.size());
		for (ReciprocalScheme scheme : newSchemes) {
			DebugTrace.action(() -> WriteOffImpl.LOGGER.info("WriteOffImpl#schemeSimulateWriteOff_scheme:{}", scheme));
			long pTime = System.currentTimeMillis();
			// Only balance-mode schemes shown by amount take the FIFO balance path with the
			// direction map; all others, including balance mode not shown by amount, go through
			// the order engine.
			if (WriteOffMode.BALANCE == scheme.getWriteOffMode() && scheme.isShowByamount()) {
				Map<Pair<Long, Long>, Tuple<Integer, Set<String>>> acctDcMap = pair.getRight();
				List<DataSet> dataSets = balanceSimulateWriteOff(scheme, acctDcMap, isSummary);
				result.addAll(dataSets);
			} else {
				DataSet dataSet = orderSimulateWriteOff(scheme, isSummary);
				if (Objects.nonNull(dataSet)) {
					result.add(dataSet);
				}
				DebugTrace.action(() -> DataSetHelper.logDataSet("WriteOffImpl.schemeSimulateWriteOff_dataSet:", dataSet));
			}
			long aTime = System.currentTimeMillis();
			LOGGER.info("engine.run() Reciprocal Simulate Time" + (aTime - pTime));
		}
		// The sets built for each scheme may have different columns; mergeDataSet aligns them.
		return mergeDataSet(result, accountTableId);
	}

	/**
	 * Produces at most one data set per (account, child org) pair of the scheme. A pair is skipped
	 * when the org has no book of the scheme's book type, when it has no direction entry from
	 * reciprocalSchemeWrap, or when that direction is null.
	 */
	protected static List<DataSet> balanceSimulateWriteOff(ReciprocalScheme scheme, Map<Pair<Long, Long>, Tuple<Integer, Set<String>>> acctDcMap, boolean isSummary) {
		List<DataSet> result = new ArrayList<>(scheme.getAccountList().size());
		for (Long l : scheme.getAccountList()) {
			long accId = l;
			for (Long childOrg : scheme.getChildOrgs()) {

				AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(childOrg, scheme.getBookType());
				if (Objects.isNull(bookInfo)) {
					LOGGER.info(" org not bookinfo:{}", childOrg);
					continue;
				}
				Pair<Long, Long> pair = Pair.of(childOrg, accId);
				if(Objects.isNull(acctDcMap.get(pair))){
					continue;
				}
				Integer acctDc = acctDcMap.get(pair).item1;
				if (Objects.isNull(acctDc)) {
					LOGGER.info("simulateWriteOff scheme 方向: {}", acctDc);
					continue;
				}
				FiFoSimulateParam fifoParam = new FiFoSimulateParam()
						.setOrgId(childOrg)
						.setBookTypeId(scheme.getBookType())
						.setAcctTableId(scheme.getAccountTableId())
						.setAccountId(accId)
						.setAcctDc(acctDc)
						.setCurrencyIds(Sets.newHashSet(scheme.getCurrencyList()))
						.setBookedDate(scheme.getBookedDate())
						.setShowByExpireDate(scheme.isShowByExpireDate())
						.setExpiredate(scheme.getExpiredate())
						.setSynCurrency(scheme.isSynCurrency())
						.setComAssistFilterMap(scheme.getComAssistFilterMap())
						;
				// Passes only the flex fields whose AssistVO includes this account and lists this
				// org among its users, so each org is filtered by its own assist items.
				Map<String, AssistVO> assistVOMap = scheme.getAssistVOMap();
				List<AccountFlexVO> accountFlexVOS = new ArrayList<>(assistVOMap.size());
				assistVOMap.forEach((k, v) -> {
					if (v.hasAccount(accId)
							&& v.getAmongOrg().get(accId) != null
							&& v.getAmongOrg().get(accId).contains(childOrg)) {
						accountFlexVOS.add(new AccountFlexVO(v.getFlexField(), v.getAssValue()));
					}
				});
				DataSet dataSet;
				// Summary mode converts the scheme's overdue and undue range maps into age ranges
				// for bucketed totals; detail mode returns rows without ranges.
				if (isSummary) {
					List<AgeRangeVO> ageRangeVOS = AgeRangeVO.convert(scheme.getOverDueRangeMap(), scheme.getUnDueRangeMap());
					dataSet = FiFoSimulateServiceHelper.executeSimulateSumResult(fifoParam, accountFlexVOS, ageRangeVOS);
				} else {
					dataSet = FiFoSimulateServiceHelper.executeSimulateDetailResult(fifoParam, accountFlexVOS);
				}
				if (Objects.nonNull(dataSet)) {
					result.add(dataSet);
				}
				DebugTrace.action(() -> DataSetHelper.logDataSet("WriteOffImpl.balanceSimulateWriteOff_dataSet:", dataSet));
			}
		}
		return result;
	}

	/**
	 * Unions data sets with different columns by adding each set's missing fields as null and
	 * selecting every set in one shared column order. For example, sets (a, b) and (b, c) both
	 * become (a, b, c), with c null in the first and a null in the second. An empty list gives an
	 * empty set for the account table.
	 */
	protected DataSet mergeDataSet(List<DataSet> result, Long accountTableId) {
		if (result.size() == 0) {
			return RcpWriteOffUtils.buildEmptyDs(accountTableId);
		}
		Set<String> fields = new HashSet<>(22);
		for (DataSet dataSet : result) {
			fields.addAll(new HashSet<>(DataSetUtils.getFields(dataSet)));
		}
		// One string is built once from the set and used for every select, so all union inputs
		// share the same column order.
		String selFieldStr = String.join(",", fields);
		DataSet unionResult = null;
		for (DataSet ds : result) {
			Set<String> tmpFields = new HashSet<>(DataSetUtils.getFields(ds));
			Sets.SetView<String> diffField = Sets.difference(fields, tmpFields);
			for (String field : diffField) {
				ds = ds.addNullField(field);
			}
			if (Objects.isNull(unionResult)) {
				unionResult = ds.select(selFieldStr);
			} else {
				unionResult = unionResult.union(ds.select(selFieldStr));
			}
		}
		return unionResult;
	}

	/**
	 * 仿真新方案
	 *
	 * @param scheme
	 * @return
	 */
	protected static DataSet orderSimulateWriteOff(ReciprocalScheme scheme, boolean isSummary) {
		// Each scheme runs in its own engine: summary mode calls orderWriteOff, detail mode calls
		// run.
		ReciprocalSimulateEngine engine = new ReciprocalSimulateEngine(Collections.singletonList(scheme));
		if (isSummary) {
			return engine.orderWriteOff();
		} else {
			return engine.run();
		}
	}

	/**
	 * 手工进行核销处理
	 *
	 * @param scheme
	 */
	@Override
	public void schemeAutoWriteOff(ReciprocalScheme scheme) {
		// Writes off for real through the FIFO auto write-off service, skipping the simulation
		// path and reciprocalSchemeWrap.
		ReciprocalContext context = new ReciprocalContext(scheme, false);
		FifoAutoWriteOffService fifoWriteOff = new FifoAutoWriteOffService(context);
		fifoWriteOff.autoWriteOff();
	}

	/**
	 * 构造空数据
	 *
	 * @param groupFields
	 * @param sumFields
	 * @return
	 */
	protected static DataSet buildEmptyDataSet(List<WriteOffField> groupFields, List<WriteOffField> sumFields, List<String> flexFiels) {
		LOGGER.info("groupFields:{} sumFields:{} flexFiels:{}",groupFields, sumFields, flexFiels);
		// Null group or sum lists are accepted. Group columns come first, then sum columns, each
		// with the type its WriteOffField declares, and flex fields follow as null columns.
		List<WriteOffField> fields = new ArrayList<>(0);
		if(Objects.nonNull(groupFields)){
			fields.addAll(groupFields);
		}
		if(Objects.nonNull(sumFields)){
			fields.addAll(sumFields);
		}
		List<String> buildFields = new ArrayList<>(16);
		List<DataType> buildDt = new ArrayList<>(16);
		for (WriteOffField field : fields) {
			buildFields.add(field.getFiled());
			buildDt.add(field.getType());
		}
		DataSet dataSet = RcpWriteOffUtils.buildWriteOffDs(buildFields, buildDt).build();
		if (Objects.nonNull(flexFiels)) {
			for (String flexFiel : flexFiels) {
				dataSet = dataSet.addNullField(flexFiel);
			}
		}
		LOGGER.info(" DataSet RowMeta:{}", dataSet.getRowMeta());
		return dataSet;

	}

	/**
	 * Builds a map from assist item id to account version id to AccountVO for accounts under one
	 * master account that are valid on startDate and, when isLeaf is set, are leaves. The one
	 * caller in this class passes true. Two queries fill the same map: the first gives every
	 * requested org to account versions with the fixed control-strategy code, and the second adds
	 * orgs one at a time from the usage table.
	 */
	private static Map<Long, Map<Long, AccountVO>> getAssistAccountVersionIdToOrgMap(Set<Long> useOrgIds, Long acctMasterId, Date startDate, boolean isLeaf) {
		//<辅助核算id，<账号id，账号对象>>
		Map<Long, Map<Long, AccountVO>> assistIdToacctMasterIdToUseOrgMap = new HashMap<>(8);  //最终结果
		long acctTableId = 0;
		String acctNumber = "";
		// Reads the master account's long number and account table; if several rows come back, the
		// last one wins.
		DataSet acctDs = QueryServiceHelper.queryDataSet(WriteOffImpl.class.getName(),
				"bd_accountview", "longnumber,accounttable",
				new QFilter("id", "=", acctMasterId).toArray(), null);
		try {
			while (acctDs.hasNext()) {
				Row next = acctDs.next();
				acctTableId = next.getLong("accounttable");
				acctNumber = next.getString("longnumber");
			}
		} finally {
			if (acctDs != null) {
				acctDs.close();
			}
		}

		SqlBuilder globalSql = new SqlBuilder();
		globalSql.append("SELECT distinct a.fid, a.fmasterid,a.flongnumber, a.fdc, t.fasstactitemid FROM t_bd_account a");
		globalSql.append(" inner join t_bd_accountasstactitem t on a.fid = t.fid ");
		globalSql.append(" where fctrlstrategy = '5' AND fstatus = 'C' and t.fenaccheck = '1'");
		if(isLeaf){
			globalSql.append(" and fisleaf = ? ", isLeaf);
		}
		// Validity window: the start date must be strictly before the date and the end date on or
		// after it.
		globalSql.append(" and fstartdate < ?", startDate);
		globalSql.append(" and fenddate >= ?", startDate);
		globalSql.append(" and flongnumber like ?", acctNumber + "%");
		globalSql.append(" and faccounttableid = ?", acctTableId);
		try (DataSet globalDataSet = DB.queryDataSet(AccountUtils.class.getName(), DBRoute.of("gl"), globalSql)) {
			for (Row row : globalDataSet) {
				long id = row.getLong("fasstactitemid");
				String flongnumber = row.getString("flongnumber");
				// The LIKE prefix also matches siblings such as 11220 for 1122, so only the number
				// itself or numbers continuing with an underscore, such as 1122_01, are kept.
				if (!acctNumber.equals(flongnumber) && !flongnumber.startsWith(acctNumber + "_")) {
					continue;
				}
				// Rows from this query receive the whole set of requested orgs.
				assistIdToacctMasterIdToUseOrgMap.computeIfAbsent(id, k -> new HashMap<>(8))
						.computeIfAbsent(row.getLong("fid"), x -> new AccountVO(row.getLong("fid"), row.getLong("fmasterid"), row.getInteger("fdc"), new HashSet<>(8)))
						.addUserOrgIds(useOrgIds);
			}
		}

		SqlBuilder useSql = new SqlBuilder();
		useSql.append(
				"SELECT a.fid, a.fmasterid,a.flongnumber, a.fdc,u.fuseorgid, t.fasstactitemid  from t_Bd_account_u as u " +
						"inner join t_Bd_account as a  on a.fid=u.fdataid  inner join t_bd_accountasstactitem t on a.fid = t.fid " +
						" where ");

		useSql.append("  t.fenaccheck = '1'");
		useSql.append(" and a.fstartdate < ?", startDate);
		useSql.append(" and a.fenddate >= ?", startDate);
		if(isLeaf){
			useSql.append(" and a.fisleaf = ? ", isLeaf);
		}
		// An empty org set drops the org filter, so usage rows for any org are read.
		if (!CollectionUtils.isEmpty(useOrgIds)) {
			useSql.appendIn(" and u.fuseorgid ", useOrgIds.toArray());
		}
		useSql.append(" and flongnumber like ?", acctNumber + "%");
		useSql.append(" and faccounttableid = ? ", acctTableId);

		try (DataSet dataSet = DB.queryDataSet(AccountUtils.class.getName(), DBRoute.of("gl"), useSql)) {
			for (Row row : dataSet) {
				long id = row.getLong("fasstactitemid");
				String flongnumber = row.getString("flongnumber");
				if (!acctNumber.equals(flongnumber) && !flongnumber.startsWith(acctNumber + "_")) {
					continue;
				}
				// Each usage row adds only its own org to the account version.
				assistIdToacctMasterIdToUseOrgMap.computeIfAbsent(id, k -> new HashMap<>(8))
						.computeIfAbsent(row.getLong("fid"), x -> new AccountVO(row.getLong("fid"), row.getLong("fmasterid"), row.getInteger("fdc"), new HashSet<>(8)))
						.addUserOrgId(row.getLong("fuseorgid"));
			}
		}
		return assistIdToacctMasterIdToUseOrgMap;
	}

	/**
	 * Holds the account version id, master account id, direction and the orgs that may use the
	 * account. The org set is changed in place by the add methods and by the merge in
	 * reciprocalSchemeWrap.
	 */
	static class AccountVO{

		public Long id;
		public Long masterId;
		public Integer dc;
		public Set<Long> userOrgIds;

		public AccountVO(Long id, Long masterId, Integer dc, Set<Long> userOrgIds) {
			this.id = id;
			this.masterId = masterId;
			this.dc = dc;
			this.userOrgIds = userOrgIds;
		}
		/**
		 * Creates the set on demand when the constructor received null.
		 */
		public void addUserOrgIds(Set<Long> userOrgIds) {
			if(Objects.isNull(this.userOrgIds)){
				this.userOrgIds = new HashSet<>(8);
			}
			this.userOrgIds.addAll(userOrgIds);
		}
		public void addUserOrgId(Long userOrgId) {
			if(Objects.isNull(userOrgIds)){
				userOrgIds = new HashSet<>(8);
			}
			userOrgIds.add(userOrgId);
		}

		public Long getId() {
			return id;
		}

		public Long getMasterId() {
			return masterId;
		}

		public Integer getDc() {
			return dc;
		}

		public Set<Long> getUserOrgIds() {
			return userOrgIds;
		}
	}
}
