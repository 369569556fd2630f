/*
 * Chooses and runs the way an assist-balance report query is split into batches of assist values.
 * getStrategy reads a comma-separated list of disabled ordinal indexes from the bill parameters.
 * It then returns the first remaining constant, in declaration order, whose enable accepts the
 * report parameters, and falls back to DEFAULT. Each getBatches reads the source assist filter
 * entries and account id sets from the report's custom params and returns AssistBalBatchRow
 * objects. The single-assist strategies make one row per value in descending order, capped by the
 * configured batch limit, while the multi-assist and default strategies hand row building to
 * AssistBalBatchHelper.
 */
package kd.fi.gl.report.assistbalance.batch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.report.MulOrgQPRpt;

public enum AssistBalBatchStrategy {

	/**
	 * 旧逻辑查询，不分批
	 */
	OLD() {

		@Override
		public List<AssistBalBatchRow> getBatches(MulOrgQPRpt qpRpt) {
			// The single row flagged oldQuery tells the caller to run the unbatched query; it
			// carries no assist values and is not flagged as the last batch.
			AssistBalBatchRow batchRow = new AssistBalBatchRow();
			batchRow.setOldQuery(true);
			return Collections.singletonList(batchRow);
		}

		@Override
		public boolean enable(MulOrgQPRpt qpRpt) {
			// The old path is taken when the text filter plugin param is non-empty or any source
			// filter entry is a manual assist; srcAssistFilterEntries must be present because it
			// is dereferenced without a null check.
			String paramStr = (String) qpRpt.getCustomParam("AssistRptTxtFilterPlugin_param");
			if (StringUtils.isNotEmpty(paramStr)) {
				return true;
			}
			@SuppressWarnings("unchecked")
			List<AssistFilterEntry> assistFilterEntries = (List<AssistFilterEntry>) qpRpt.getCustomParam("srcAssistFilterEntries");
			Optional<AssistFilterEntry> manualAssistOp = assistFilterEntries.stream().filter(x -> x.isManualAssist()).findAny();
			if (manualAssistOp.isPresent()) {
				return true;
			}
			return false;

		}
	},

	/**
	 * 只有一个辅助项并且指定了辅助项值策略
	 */
	SINGLETON_FLEX_SPECIFIED_VALUE() {
		@Override
		public List<AssistBalBatchRow> getBatches(MulOrgQPRpt qpRpt) {
			List<AssistBalBatchRow> batchRows = new ArrayList<>(32);
			@SuppressWarnings("unchecked")
			List<AssistFilterEntry> assistFilterEntries = (List<AssistFilterEntry>) qpRpt.getCustomParam("srcAssistFilterEntries");
			// The limit is applied to the raw filter values before the set removes duplicates. For
			// example, values [5, 9, 5, 2] with a limit of 3 keep 5, 9, 5, which leaves {5, 9} and
			// gives batches 9 then 5.
			int assistBalBatchLimit = BillParamService.getAssistBalBatchLimit();
			// 限制集合的获取大小
			Set<Long> assistValues = assistFilterEntries.get(0).getFilterVals().stream().limit(assistBalBatchLimit)
					.map(x -> (Long) x).collect(Collectors.toSet());
			// 辅助项值从大到小排序，每个值一批
			List<Long> sortedAssistValues = assistValues.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
			sortedAssistValues.forEach(val -> {
				AssistBalBatchRow batchRow = new AssistBalBatchRow();
				batchRow.setAssistValue(new ArrayList<>(Arrays.asList(val)));
				batchRows.add(batchRow);
			});
			// An entry with no filter values yields no rows, so only a non-empty list gets its
			// final row marked.
			if (!CollectionUtils.isEmpty(batchRows)) {
				AssistBalBatchRow lastBatchRow = batchRows.get(batchRows.size() - 1);
				lastBatchRow.setLastBatch(true);
			}
			return batchRows;
		}

		@Override
		public boolean enable(MulOrgQPRpt qpRpt) {
			@SuppressWarnings("unchecked")
			List<AssistFilterEntry> assistFilterEntries = (List<AssistFilterEntry>) qpRpt.getCustomParam("srcAssistFilterEntries");
			// Exactly one assist entry with chosen values rather than query-all; getBatches relies
			// on this when it reads entry 0.
			if (assistFilterEntries.size() == 1 && !assistFilterEntries.get(0).isQueryAll()) {
				return true;
			}
			return false;
		}
	},

	/**
	 * 只有一个辅助项组并且查全部辅助项值策略
	 */
	SINGLETON_FLEX_UNSPECIFIED_VALUE() {

		@Override
		public List<AssistBalBatchRow> getBatches(MulOrgQPRpt qpRpt) {
			List<AssistBalBatchRow> batchRows = new ArrayList<>(32);
			@SuppressWarnings("unchecked")
			List<AssistFilterEntry> assistFilterEntries = (List<AssistFilterEntry>) qpRpt.getCustomParam("srcAssistFilterEntries");
			String flexfield = assistFilterEntries.get(0).getProperty();
			int assistBalBatchLimit = BillParamService.getAssistBalBatchLimit();
			Set<Long> assistValues = new HashSet<>(1024);
			List<Long> selectOrgs = qpRpt.getOrgs();
			// The root-org case is a single selected org equal to the root org id. It reads
			// distinct values for the flex field directly from the assist table instead of
			// scanning balances.
			boolean isRootOrg = selectOrgs.size() == 1
					&& selectOrgs.get(0).longValue() == OrgUnitServiceHelper.getRootOrgId();
			if (isRootOrg) {
				// 根节点
				// 查询该维度下全部不重复的辅助项值
				long tick = System.currentTimeMillis();
				SqlBuilder builder = new SqlBuilder();
				builder.append("select distinct fvalue value from t_gl_assist_bd where fflexfield=?", flexfield);
				try (DataSet dataSet = DB.queryDataSet(getClass().getName() + "#getDistinctFvalue", DBRoute.of("gl"), builder)) {
					while (dataSet.hasNext()) {
						Row row = dataSet.next();
						if (assistValues.size() <= assistBalBatchLimit) {
							assistValues.add(row.getLong("value"));
						}
					}
				}
				LOG.info("assistbal_statisticinfo:batchId: {},getDistinctFvalue count: {},assistValues.size: {},cost: {}ms",
						qpRpt.getCustomParam("batchId"), assistValues.size(), assistValues.size(),
						System.currentTimeMillis() - tick);
			} else {
				// Other org selections read distinct assist groups from gl_balance through a
				// forced inner join on the filter entries.
				FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance", assistFilterEntries, OrmJoinType.FORCE_INNER, true);
				@SuppressWarnings("unchecked")
				Set<Long> accMasterIdSet = (Set<Long>) qpRpt.getCustomParam("accMasterIdSet");
				QFilter acctFilter = null;
				int assistBalBatchAcctLimit = BillParamService.getAssistBalBatchAcctLimit();
				// 未指定科目且科目集合达到assistBalBatchAcctLimit时，不加科目过滤
				if (Objects.nonNull(qpRpt.getAccountList()) || accMasterIdSet.size() < assistBalBatchAcctLimit) {
					acctFilter = new QFilter("account", "in", accMasterIdSet);
				}

				try (DataSet dataSet = AssistBalBatchHelper.queryBalanceAssistGroup(qpRpt, flexDynamicOrmVO, acctFilter, WithDistinctable.get())) {
					long tick = System.currentTimeMillis();
					// forEachRemaining cannot break, so once the cap is reached the return only
					// skips the remaining rows; the set drops repeated values.
					dataSet.forEachRemaining(row -> {
						if (assistValues.size() >= assistBalBatchLimit) {
							return;
						}
						assistValues.add(row.getLong(flexfield));
					});

					LOG.info("assistbal_statisticinfo:batchId: {},collectAssgrp balance count: {},assistValues.size: {},cost: {}ms",
							qpRpt.getCustomParam("batchId"), assistValues.size(), assistValues.size(),
							System.currentTimeMillis() - tick);
					if (assistValues.size() < assistBalBatchLimit) {
						// 余额表取到的值未达上限时，再从余额日志补充
						FlexDynamicOrmVO balanceLogflexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance_log", assistFilterEntries, OrmJoinType.FORCE_INNER, true);
						// The balance-log query uses the same account filter and fills the same
						// set up to the same cap.
						try (DataSet balanceLogDataSet = AssistBalBatchHelper.queryBalanceLogAssistGroup(qpRpt, balanceLogflexDynamicOrmVO, acctFilter)) {
							balanceLogDataSet.forEachRemaining(row -> {
								if (assistValues.size() >= assistBalBatchLimit) {
									return;
								}
								assistValues.add(row.getLong(flexfield));
							});
						}
					}
				}
			}

			// 辅助项值从大到小排序，每个值一批
			List<Long> sortedAssistValues = assistValues.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
			sortedAssistValues.forEach(val -> {
				AssistBalBatchRow batchRow = new AssistBalBatchRow();
				batchRow.setAssistValue(new ArrayList<>(Arrays.asList(val)));
				batchRows.add(batchRow);
			});
			// The comparison counts value rows, which equals the number of distinct values. For
			// example, 3 values under a limit of 10 give three batches in descending order plus a
			// fourth row with value 0 flagged singleEmpty and lastBatch. If no values are found,
			// this empty-value row is the only batch.
			if (batchRows.size() < assistBalBatchLimit) {
				// 未达上限，追加一批空辅助值作为最后一批
				AssistBalBatchRow batchRow = new AssistBalBatchRow();
				batchRow.setLastBatch(true);
				batchRow.setAssistValue(Collections.singletonList(0L));
				batchRow.setSingleEmpty(true);
				batchRows.add(batchRow);
			} else if (!CollectionUtils.isEmpty(batchRows)) {
				AssistBalBatchRow lastBatchRow = batchRows.get(batchRows.size() - 1);
				lastBatchRow.setLastBatch(true);
			}
			return batchRows;
		}

		@Override
		public boolean enable(MulOrgQPRpt qpRpt) {
			@SuppressWarnings("unchecked")
			List<AssistFilterEntry> assistFilterEntries = (List<AssistFilterEntry>) qpRpt.getCustomParam("srcAssistFilterEntries");
			// Exactly one assist entry with query-all set.
			if (assistFilterEntries.size() == 1 && assistFilterEntries.get(0).isQueryAll()) {
				return true;
			}
			return false;
		}
	},

	/**
	 * 多个辅助项并且都指定了辅助项值策略
	 */
	MULTI_FLEX_SPECIFIED_VALUE() {
		@Override
		public List<AssistBalBatchRow> getBatches(MulOrgQPRpt qpRpt) {
			@SuppressWarnings("unchecked")
			List<AssistFilterEntry> assistFilterEntries = (List<AssistFilterEntry>) qpRpt.getCustomParam("srcAssistFilterEntries");
			// 特殊处理：辅助项都是单值的，这种一定是一批的
			if (assistFilterEntries.stream().allMatch(x -> x.getFilterVals().size() == 1)) {
				AssistBalBatchRow batchRow = new AssistBalBatchRow();
				List<Long> assistValue = new ArrayList<>(assistFilterEntries.size());
				// Each entry adds its only value in entry order, so positions in the list follow
				// the filter entry order.
				assistFilterEntries.stream().forEach(x -> assistValue.add((Long) x.getFilterVals().iterator().next()));
				batchRow.setAssistValue(assistValue);
				batchRow.setLastBatch(true);
				return Collections.singletonList(batchRow);
			}
			FlexDynamicOrmVO balanceFlexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance", assistFilterEntries, OrmJoinType.FORCE_INNER, true);
			FlexDynamicOrmVO balanceLogFlexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance_log", assistFilterEntries, OrmJoinType.FORCE_INNER, true);
			@SuppressWarnings("unchecked")
			Set<Long> accMasterIdSet = (Set<Long>) qpRpt.getCustomParam("accMasterIdSet");
			QFilter acctFilter = null;
			int assistBalBatchAcctLimit = BillParamService.getAssistBalBatchAcctLimit();
			if (Objects.nonNull(qpRpt.getAccountList()) || accMasterIdSet.size() < assistBalBatchAcctLimit) {
				acctFilter = new QFilter("account", "in", accMasterIdSet);
			}
			// In the general multi-value case, row building is handed to
			// AssistBalBatchHelper.collectBatchRows. It receives balance and balance-log join
			// descriptors and the same optional account filter rule used by the single-assist
			// query path.
			List<AssistBalBatchRow> batchRows = AssistBalBatchHelper.collectBatchRows(qpRpt, balanceFlexDynamicOrmVO, balanceLogFlexDynamicOrmVO,
					acctFilter);
			return batchRows;
		}

		@Override
		public boolean enable(MulOrgQPRpt qpRpt) {
			@SuppressWarnings("unchecked")
			List<AssistFilterEntry> assistFilterEntries = (List<AssistFilterEntry>) qpRpt.getCustomParam("srcAssistFilterEntries");
			// More than one entry, none of them query-all. A mix that contains any query-all
			// entry, or an empty entry list, falls through to DEFAULT unless OLD applies.
			if (assistFilterEntries.size() > 1 && assistFilterEntries.stream().allMatch(x -> !x.isQueryAll())) {
				return true;
			}
			return false;
		}
	},

	/**
	 * 默认策略
	 */
	DEFAULT() {
		@Override
		public List<AssistBalBatchRow> getBatches(MulOrgQPRpt qpRpt) {
			@SuppressWarnings("unchecked")
			Set<Long> accIdSet = (Set<Long>) qpRpt.getCustomParam("accIdSet");
			@SuppressWarnings("unchecked")
			List<AssistFilterEntry> assistFilterEntries = (List<AssistFilterEntry>) qpRpt.getCustomParam("srcAssistFilterEntries");
			// Descriptors here are built with buildWithAccountSet from the account id set. The
			// account master filter is always applied, unlike the optional filter in the
			// strategies above.
			FlexDynamicOrmVO balanceFlexDynamicOrmVO = FlexDynamicOrmBuildHelper.buildWithAccountSet("gl_balance", assistFilterEntries, accIdSet, true);
			FlexDynamicOrmVO balanceLogFlexDynamicOrmVO = FlexDynamicOrmBuildHelper.buildWithAccountSet("gl_balance_log", assistFilterEntries, accIdSet, true);
			@SuppressWarnings("unchecked")
			Set<Long> accMasterIdSet = (Set<Long>) qpRpt.getCustomParam("accMasterIdSet");
			QFilter acctFilter = new QFilter("account", "in", accMasterIdSet);

			List<AssistBalBatchRow> batchRows = AssistBalBatchHelper.collectBatchRows(qpRpt, balanceFlexDynamicOrmVO, balanceLogFlexDynamicOrmVO,
					acctFilter);
			return batchRows;
		}



		@Override
		public boolean enable(MulOrgQPRpt qpRpt) {
			// Always accepts, so DEFAULT ends the search whenever it is not disabled.
			return true;
		}
	};

	private static final Log LOG = LogFactory.getLog(AssistBalBatchStrategy.class);

	/**
	 * Implementations assume the conditions checked by their own enable; for example, the
	 * single-assist strategies read entry 0 of the filter entries and would fail on an empty list.
	 */
	public abstract List<AssistBalBatchRow> getBatches(MulOrgQPRpt qpRpt);

	public abstract boolean enable(MulOrgQPRpt qpRpt);

	public static AssistBalBatchStrategy getStrategy(MulOrgQPRpt qpRpt) {
		String disableStrategy = BillParamService.getAssistBalDisabledStrategy();
		Set<Integer> disableIndex = new HashSet<>(4);
		// Disabled strategies are given as ordinal indexes in declaration order. For example,
		// "0,3" removes OLD and MULTI_FLEX_SPECIFIED_VALUE from the search. Each item must be a
		// plain integer, because parseInt rejects spaces or text.
		if (StringUtils.isNotEmpty(disableStrategy)) {
			Arrays.stream(disableStrategy.split(",")).map(Integer::parseInt).forEach(disableIndex::add);
		}
		List<AssistBalBatchStrategy> allStrategy = new ArrayList<>(Arrays.asList(values()));

		// Candidates are tried in declaration order. DEFAULT is returned when no remaining
		// strategy accepts, even if DEFAULT itself was disabled.
		return IntStream.range(0, allStrategy.size())
				.filter(i -> !disableIndex.contains(i)).mapToObj(allStrategy::get)
				.filter(strategy -> strategy.enable(qpRpt))
				.findFirst()
				.orElse(DEFAULT);
	}
}
