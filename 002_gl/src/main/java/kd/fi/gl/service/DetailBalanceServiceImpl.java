/*
 * Serves a paged detail balance query and a recalculation trigger for the general ledger.
 * getDetailBalance parses a JSON request and validateQueryParam checks it, resolving the account
 * table and account master ids. getBalanceDataSet reads a page of gl_balance rows and
 * getBalanceLogDataSet reads gl_balance_log rows whose calculated flag is "0"; both are reshaped
 * so every row reports the requested period. unionBalanceData merges and sorts them and flips
 * begin/end signs by account direction, while getBalaceCount supplies a total cached under a
 * request id. The gl_balance filter list is filled during the read and then reused for the count
 * and echoed in the response, so counting must follow that read. recalBalanceAndCashflowLog
 * triggers synchronous recalculation for each org and book type found in the balance and cash-flow
 * logs.
 */
package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.balcal.CalculatorCFs;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.util.GLUtil;
import kd.sdk.fi.bd.service.balance.RecalLogParam;

public class DetailBalanceServiceImpl implements DetailBalanceService {
	private static final Log log = LogFactory.getLog(DetailBalanceServiceImpl.class);
	/**
	 * Opening-balance columns. getBalanceLogDataSet splits this text into a list, while
	 * unionBalanceData tests names with String.contains against the whole comma-joined text.
	 */
	private static final String BEGIN_PROP = "beginfor,beginlocal,beginqty";
	private static final String END_PROP = "endfor,endlocal,endqty";
	/**
	 * Year-to-date columns; in gl_balance_log rows they are kept only when the row's period year
	 * equals the year of the requested period.
	 */
	private static final String YEAR_PROP = "yeardebitfor,yeardebitlocal,yeardebitqty,yearcreditfor,yearcreditlocal,yearcreditqty";
	/**
	 * Per-period debit and credit columns; log rows contribute them only when the row belongs to
	 * the requested period itself.
	 */
	private static final String DCP_PROP = "debitfor,debitlocal,debitqty,creditfor,creditlocal,creditqty";
	/**
	 * Account query service looked up once when the class loads; it maps account master ids to
	 * account ids within the requested orgs and account table.
	 */
	private static IAccountQueryService accountService = BDGLServiceFactory.getService(IAccountQueryService.class);

	/**
	 * Entry point taking the request as JSON. A null or blank string returns null rather than an
	 * error, and any exception from the later steps is logged and rethrown as BOSException.
	 * Validation failures are not exceptions: they come back as a normal JSON result with
	 * errorCode "400".
	 */
	@Override
	public String getDetailBalance(String param) {
		try {
			log.info("余额表取数接收参数：" + param);
			if (param == null || StringUtils.isBlank(param)) {
				return null;
			}
			DetailBalanceQueryParam queryParam = JSONUtils.cast(param, DetailBalanceQueryParam.class);
			Map<String, Object> data = getDetailBalanceData(queryParam);
			// The full result map is logged only when debug tracing is on, because it can hold up
			// to pageSize rows.
			if(DebugTrace.enable()) {
			    log.info("余额表取数返回数据："+data);
			}
			return JSONUtils.toString(data);
		} catch (Exception e) {
			log.error("余额表取数返回数据报错getMessage()：" + e.getMessage(), e);
			throw new BOSException(e);
		}
	}

	/**
	 * Runs the steps in a fixed order. Validation fills accountMasterIds and may set the account
	 * table id, and getSelector fills selAliasMap. The two reads then fill their filter lists, and
	 * only after that is the count taken from balanceQfilters. On a validation failure, the partly
	 * filled result is returned with the page number and size echoed and no rows.
	 */
	public Map<String, Object> getDetailBalanceData(DetailBalanceQueryParam queryParam) {
		Result result = new Result();
		// Filled by getBalanceDataSet and reused afterwards for the total count and for the echoed
		// filter string.
		List<QFilter> balanceQfilters = new ArrayList<>(10);
		List<QFilter> balanceLogQfilters = new ArrayList<>(10);
		Set<Long> accountMasterIds = new HashSet<>(10);
		// Maps each selected field name to its output key; trans2List reads the map's values to
		// decide which columns go into each returned row.
		Map<String, String> selAliasMap = new HashMap<>(16);
		// 验证参数
		if (!validateQueryParam(queryParam, accountMasterIds, result)) {
			return result.toMap();
		}
		String selectFieldNames = getSelector(queryParam.getSelector(), selAliasMap);
		// 账号科目id
		Set<Long> accountIdSet = new HashSet<>(64);
		// When the caller named accounts, their master ids are turned into account ids for the
		// requested orgs and account table. Flexible dimension queries use this set, and it stays
		// empty when no accounts were given.
		if (!accountMasterIds.isEmpty()) {
			QFilter masterIdQf = new QFilter("masterid", QCP.in, accountMasterIds);
			Set<Long> orgSet = new HashSet<>(queryParam.getOrgIds().length);
			Arrays.stream(queryParam.getOrgIds()).forEach(x -> orgSet.add(x));
			DataSet accountDataSet = accountService.queryAccount(orgSet, 0L, queryParam.getAccountTableId(), Collections.singletonList(masterIdQf), "id");
			accountDataSet.forEachRemaining(row -> accountIdSet.add(row.getLong("id")));
		}

		// 从gl_balance获取数据
		DataSet balanceDS = getBalanceDataSet(queryParam, balanceQfilters, accountMasterIds, selectFieldNames, accountIdSet);

		// 从gl_balance_log获取数据
		DataSet balanceLogDS = getBalanceLogDataSet(queryParam, balanceLogQfilters, accountMasterIds, selectFieldNames, accountIdSet);

		// balanSet和balanceLog进行union排序
		DataSet balanceSet = unionBalanceData(queryParam, balanceDS, balanceLogDS, selectFieldNames);

		try {
			// 获取符合条件的数据总条数
			int totalCount = getBalaceCount(queryParam, balanceQfilters, result);

			// Iterating here consumes the merged dataset; its rows become maps keyed by the
			// selected aliases.
			List<Map<String, Object>> rs = trans2List(balanceSet, selAliasMap);
			// 组装返回结果
			result.getData().setRows(rs);
			result.getData().setPageNo(queryParam.getPageNo());
			result.getData().setPageSize(queryParam.getPageSize());
			// The response echoes the gl_balance filters as text joined by " | "; the log filters
			// are not included.
			result.getData().setFilter(String.join(" | ", balanceQfilters.stream().map(x -> x.toString()).collect(Collectors.toList())));
			// lastPage compares the gl_balance total with the rows covered so far. With totalCount
			// 250 and pageSize 100, page 2 gives 250 <= 200, which is false, and page 3 gives 250
			// <= 300, which is true.
			result.getData().setLastPage(totalCount <= queryParam.getPageNo() * queryParam.getPageSize());
			result.getData().setTotalCount(totalCount);
			if(DebugTrace.enable()) {
			    log.info("余额表取数返回结果：" + rs);
			}
			return result.toMap();
		} catch (Exception e) {
			log.error("余额表取数异常e.getMessage()：" + e.getMessage(), e);
			// Failures here surface as KDBizException, which getDetailBalance in turn wraps as
			// BOSException.
			throw new KDBizException(e, BosErrorCode.systemError);
		}  finally {
			// The merged set and the log set are closed whatever happens. The count step runs
			// inside this try, so a failure there also reaches these close calls.
			if (balanceSet != null) {
				balanceSet.close();
			}
			if (balanceLogDS != null) {
				balanceLogDS.close();
			}
		}
	}

	/**
	 * Returns the number of gl_balance rows matching balanceQfilters, ignoring paging and log
	 * rows. A request id from an earlier call is looked up in a distributed cache named by
	 * CacheKeyUtil.getAcctId() plus ":querybalance", so later pages can skip the count. On a miss,
	 * or with no request id, it counts, stores the number as text under a fresh Uuid16 id and
	 * returns that id in the result. On a hit, the result's requestId stays empty.
	 */
	private int getBalaceCount(DetailBalanceQueryParam queryParam, List<QFilter> balanceQfilters, Result result) {
		DistributeSessionlessCache totalCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CacheKeyUtil.getAcctId() + ":" + "querybalance");
		int totalCount = 0;
		// 获取符合条件的数据总条数
		String total = "";
		if (!StringUtils.isEmpty(queryParam.getRequestId())) {
			total = (String) totalCache.get(queryParam.getRequestId());
		}
        if (StringUtils.isEmpty(total)) {
            Map<String, Set<Object>> assgrps = queryParam.getAssgrps();
            // With flexible dimensions the filters refer to fields of a dynamically built entity
            // type, so the ORM must be given that type before counting.
            if (!assgrps.isEmpty()) {
            	FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance", assgrps, OrmJoinType.AUTO, true);
            	MainEntityType mainEntityType = flexDynamicOrmVO.getMainEntityType();
                ORM orm = ORM.create();
                orm.setDataEntityType("gl_balance", mainEntityType);
                totalCount = orm.count(this.getClass().getName(), "gl_balance", "id", balanceQfilters.toArray(new QFilter[0]));
            } else {
                totalCount = ORM.create().count(this.getClass().getName(), "gl_balance", "id", balanceQfilters.toArray(new QFilter[0]));
            }
            total = String.valueOf(totalCount);
            String newRequestId = Uuid16.create().toString();
            // 利用生成新的requestId作为key把totalCount保存到缓存
            totalCache.put(newRequestId, total);
            result.setRequestId(newRequestId);
        } else {
            // A cached value is parsed as an int; it was written with String.valueOf on an earlier
            // miss.
            totalCount = Integer.parseInt(total);
        }
		return totalCount;
	}

	/**
	 * Adds the gl_balance filters to the caller's list and reads one page ordered by id. It then
	 * rewrites columns so that rows from earlier periods in the range read as if they belonged to
	 * the requested period. Each column in the returned set keeps its alias, and
	 * getBalanceLogDataSet produces a matching shape so the two can be unioned.
	 */
	private DataSet getBalanceDataSet(DetailBalanceQueryParam queryParam, List<QFilter> balanceQfilters, Set<Long> accountMasterIds, String selectFieldNames, Set<Long> accountIdSet) {
		Map<String, Set<Object>> assgrps = queryParam.getAssgrps();
		balanceQfilters.add(new QFilter("booktype", QCP.equals, queryParam.getBookTypeId()));
		balanceQfilters.add(new QFilter("org", QCP.in, queryParam.getOrgIds()));
		balanceQfilters.add(new QFilter("accounttable", QCP.equals, queryParam.getAccountTableId()));
		// Integer division rounds the period id down to a multiple of GLUtil.TYPE_PERIOD_L, giving
		// the lower end of the period range. For example, a divisor of 10 and id 57 give 50, so
		// periods 50 through 57 are read.
		balanceQfilters.add(new QFilter("period", QCP.large_equals, queryParam.getPeriodId() / (GLUtil.TYPE_PERIOD_L) * GLUtil.TYPE_PERIOD_L));
		balanceQfilters.add(new QFilter("period", QCP.less_equals, queryParam.getPeriodId()));
		// Keeps only rows whose endperiod is one of the ids PeriodUtil returns for ">" the
		// requested period in these orgs.
		balanceQfilters.add(new QFilter("endperiod", QCP.in,
				PeriodUtil.getAvailableEndPeriodIds(">", queryParam.getPeriodId(), toLongArray(queryParam.getOrgIds()))));
		// A currency id of 0 or below means no currency filter is applied.
		if (queryParam.getCurrencyId() > 0) {
			balanceQfilters.add(new QFilter("currency", QCP.equals, queryParam.getCurrencyId()));
		}
		if (queryParam.getMeasureUnitIds() != null && queryParam.getMeasureUnitIds().length > 0) {
			balanceQfilters.add(new QFilter("measureunit", QCP.in, queryParam.getMeasureUnitIds()));
		}
		// The account column is filtered by master ids, not by account ids.
		if (!accountMasterIds.isEmpty()) {
			balanceQfilters.add(new QFilter("account", QCP.in, accountMasterIds));
		}
		// Each comassit entry becomes an "in" filter on the field named by its key.
		if (Objects.nonNull(queryParam.getComassit()) && !queryParam.getComassit().isEmpty()) {
			queryParam.getComassit().forEach((k, v) -> {
				balanceQfilters.add(new QFilter(k, QCP.in, v));
			});
		}

		// A set removes duplicate selector entries before the extra columns are added. account.dc
		// drives the sign flip in unionBalanceData, and period is rewritten below. Because of the
		// HashSet, column order does not follow the request.
		Set<String> selectFieldToSet = new HashSet<>(Arrays.asList(selectFieldNames.split(",")));
		selectFieldToSet.add("account");
		selectFieldToSet.add("account.dc");
		selectFieldToSet.add("period");
		selectFieldToSet.add("booktype");
		selectFieldToSet.add("comassist1");
		selectFieldToSet.add("comassist2");
		List<String> allSelectFields = new ArrayList<>(selectFieldToSet);
		DataSet balanceSet = null;
		Map<String, String> assTypeAndAlias = new HashMap<>(16);

		// With flexible dimension groups, a dynamic entity type restricted to accountIdSet
		// supplies extra filters and select entries of the form "field alias". The map records
		// each pair so that only the alias is selected later.
		if (!assgrps.isEmpty()) {
			FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.buildWithAccountSet("gl_balance", assgrps, accountIdSet, true);
        	MainEntityType mainEntityType = flexDynamicOrmVO.getMainEntityType();
            balanceQfilters.addAll(flexDynamicOrmVO.getFilters());
            allSelectFields.addAll(flexDynamicOrmVO.getSelectFields());

            // Each flexible select entry must contain a space, otherwise reading index 1 of the
            // split throws.
            for (String assType : flexDynamicOrmVO.getSelectFields()) {
                String[] asstypeSplit = assType.split(" ");
                assTypeAndAlias.put(asstypeSplit[0], asstypeSplit[1]);
            }

            ORM orm = ORM.create();
            orm.setDataEntityType("gl_balance", mainEntityType);
            // Paging passes (pageNo-1)*pageSize as the start and pageNo*pageSize as the last
            // argument; for example, page 3 with size 100 passes 200 and 300.
            balanceSet = orm.queryDataSet(this.getClass().getName(), "gl_balance", String.join(",", allSelectFields), balanceQfilters.toArray(new QFilter[0]), "id",
                    (queryParam.getPageNo() - 1) * queryParam.getPageSize(), queryParam.getPageNo() * queryParam.getPageSize());
        } else {
            ORM orm = ORM.create();
            balanceSet = orm.queryDataSet(this.getClass().getName(), "gl_balance", String.join(",", allSelectFields), balanceQfilters.toArray(new QFilter[0]), "id",
                    (queryParam.getPageNo() - 1) * queryParam.getPageSize(), queryParam.getPageNo() * queryParam.getPageSize());
        }

        // Rounds the period id down to a multiple of GLUtil.YEAR_PERIOD_L; year totals from rows
        // before that bound are zeroed below.
        long yearPeriodid = queryParam.getPeriodId() / (GLUtil.YEAR_PERIOD_L) * GLUtil.YEAR_PERIOD_L;
        for (int i = 0; i < allSelectFields.size(); i++) {
            String selectField = allSelectFields.get(i);
            // Each entry is "name" or "name alias". The alias, or the name when no alias is given,
            // serves both as the column read from the queried set and as the output name.
            String[] strs = selectField.trim().split("\\s+");
            String alias = strs.length == 2 ? strs[1].trim() : strs[0].trim();
            String name = strs[0].trim();
            if ("period".equals(name)) {
                // Every row reports the requested period as a constant, whatever period it was
                // stored under.
                selectField = queryParam.getPeriodId() + " as " + alias;
                allSelectFields.set(i, selectField);
            } else if ("beginfor".equals(name)) {
                // A row from an earlier period opens the requested period with its own closing
                // balance, read from the endfor column. A row of the requested period keeps its
                // stored opening value.
                selectField = "case when period < " + queryParam.getPeriodId() + " then " + "endfor" + " else " + alias + " end as " + alias;
                allSelectFields.set(i, selectField);
            } else if ("beginlocal".equals(name)) {
                selectField = "case when period < " + queryParam.getPeriodId() + " then " + "endlocal" + " else " + alias + " end as " + alias;
                allSelectFields.set(i, selectField);
            } else if ("beginqty".equals(name)) {
                selectField = "case when period < " + queryParam.getPeriodId() + " then " + "endqty" + " else " + alias + " end as " + alias;
                allSelectFields.set(i, selectField);
            } else if ("debitfor".equals(name) || "debitlocal".equals(name) || "debitqty".equals(name) || "creditfor".equals(name)
                    || "creditlocal".equals(name) || "creditqty".equals(name)) {
                // Movements from earlier periods are zeroed so that only the requested period's
                // debits and credits remain. For example, a row stored in period 55 and read for
                // request 57 has its debitlocal of 80 turned into 0.
                selectField = "case when period < " + queryParam.getPeriodId() + " then 0 else " + alias + " end as " + alias;
                allSelectFields.set(i, selectField);
            } else if ("yeardebitfor".equals(name) || "yeardebitlocal".equals(name) || "yeardebitqty".equals(name) || "yearcreditfor".equals(name)
                    || "yearcreditlocal".equals(name) || "yearcreditqty".equals(name)) {
                // Year totals survive only from rows at or after yearPeriodid; a row from before
                // that bound contributes 0.
                selectField = "case when period < " + yearPeriodid + " then 0 else " + alias + " end as " + alias;
                allSelectFields.set(i, selectField);
            } else if (assTypeAndAlias.containsKey(name)) {
                // Flexible dimension columns already carry their alias in the queried set, so only
                // the alias is selected.
                allSelectFields.set(i, alias);
            }
		}

		balanceSet = balanceSet.select(String.join(",", allSelectFields));
		return balanceSet;
	}

	/**
	 * Reads gl_balance_log rows whose calculated flag is "0" in the same period range and shapes
	 * them into balance-like rows. Period year and account direction are joined in, debit minus
	 * credit fills the begin, end and year columns, and case expressions keep each amount only for
	 * the periods where it belongs. Unlike the gl_balance read, no endperiod filter applies.
	 * Without flexible dimensions all matching rows are read, sorted by the group list; with them,
	 * one page ordered by id is read.
	 */
	private DataSet getBalanceLogDataSet(DetailBalanceQueryParam queryParam, List<QFilter> balanceLogQfilters, Set<Long> accountMasterIds,
			String selectFieldNames, Set<Long> accountIdSet) {
		Map<String, Set<Object>> assgrps = queryParam.getAssgrps();
		balanceLogQfilters.add(new QFilter("booktype", QCP.equals, queryParam.getBookTypeId()));
		balanceLogQfilters.add(new QFilter("org", QCP.in, queryParam.getOrgIds()));
		balanceLogQfilters.add(new QFilter("accounttable", QCP.equals, queryParam.getAccountTableId()));
		balanceLogQfilters.add(new QFilter("calculated", QCP.equals, "0"));
		balanceLogQfilters.add(new QFilter("period", QCP.large_equals, queryParam.getPeriodId() / (GLUtil.TYPE_PERIOD_L) * GLUtil.TYPE_PERIOD_L));
		balanceLogQfilters.add(new QFilter("period", QCP.less_equals, queryParam.getPeriodId()));
		
		if (queryParam.getCurrencyId() > 0) {
			balanceLogQfilters.add(new QFilter("currency", QCP.equals, queryParam.getCurrencyId()));
		}
		if (queryParam.getMeasureUnitIds() != null && queryParam.getMeasureUnitIds().length > 0) {
			balanceLogQfilters.add(new QFilter("measureunit", QCP.in, queryParam.getMeasureUnitIds()));
		}
		if (!accountMasterIds.isEmpty()) {
			balanceLogQfilters.add(new QFilter("account", QCP.in, accountMasterIds));
		}
		if (Objects.nonNull(queryParam.getComassit()) && !queryParam.getComassit().isEmpty()) {
			queryParam.getComassit().forEach((k, v) -> {
				balanceLogQfilters.add(new QFilter(k, QCP.in, v));
			});
		}
		List<String> allSelectFields = new ArrayList<>(10);
		// This fixed column list does not depend on the caller's selector. unionBalanceData later
		// projects these rows onto the gl_balance column names, so every name selected from
		// gl_balance must exist here or be added below.
		String selectFields = "voucherid,booktype,period,currency,assgrp,operation,calculated,account,measureunit,debitqty,creditqty,debitfor,creditfor,debitlocal,creditlocal,org,createtime,comassist1,comassist2";
		List<String> balanceLogSelectFields = new ArrayList<>(Arrays.asList(selectFields.split(",")));
		for (String field : balanceLogSelectFields) {
			allSelectFields.add(field);
		}
		// At this point allSelectFields is the fixed list, so the checks for currency, assgrp and
		// measureunit always pass and "assgrp_" is never present. The list is used only as the
		// sort order of the non-flexible query.
		List<String> groupList = new ArrayList<>(10);
		groupList.add("org");
		groupList.add("booktype");
		groupList.add("account");
		if (allSelectFields.contains("currency")) {
			groupList.add("currency");
		}
		if (allSelectFields.contains("assgrp") && !allSelectFields.contains("assgrp_")) {
			groupList.add("assgrp");
		}
		if (allSelectFields.contains("measureunit")) {
			groupList.add("measureunit");
		}
		groupList.add("period");

		Set<String> comField = queryParam.getComassit().keySet();
		groupList.addAll(comField);

		DataSet balanceLog = null;
		if (!assgrps.isEmpty()) {
			FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.buildWithAccountSet("gl_balance_log", assgrps, accountIdSet, true);
        	MainEntityType balanceLogBalEntity = flexDynamicOrmVO.getMainEntityType();
            balanceLogQfilters.addAll(flexDynamicOrmVO.getFilters());
            allSelectFields.addAll(flexDynamicOrmVO.getSelectFields());

            ORM logOrm = ORM.create();
            logOrm.setDataEntityType("gl_balance_log", balanceLogBalEntity);
            balanceLog = logOrm.queryDataSet(this.getClass().getName(), "gl_balance_log", String.join(",", allSelectFields),
                    balanceLogQfilters.toArray(new QFilter[0]), "id", (queryParam.getPageNo() - 1) * queryParam.getPageSize(), queryParam.getPageNo() * queryParam.getPageSize());
        } else {
            balanceLog = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_balance_log", String.join(",", allSelectFields),
                    balanceLogQfilters.toArray(new QFilter[0]), String.join(",", groupList));
        }
        // Looks up the year of the requested period; if bd_period has no row with that id, next()
        // throws and the whole request fails.
        QFilter fid = new QFilter("id", QCP.equals, queryParam.getPeriodId());
        DataSet endPeriodSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".period", "bd_period", "periodyear", new QFilter[] {fid}, null);
        int periodyear = endPeriodSet.iterator().next().getInteger("periodyear");
        String allPeriodSel = "id period, periodyear";
        QFilter fstperiod = new QFilter("id", QCP.large_equals, queryParam.getPeriodId() / (GLUtil.TYPE_PERIOD_L) * GLUtil.TYPE_PERIOD_L);
        QFilter fedperiod = new QFilter("id", QCP.less_equals, queryParam.getPeriodId());
        // Loads all periods from the rounded-down start up to the requested one, with id renamed
        // to period so the join can match log rows and attach periodyear.
        DataSet allPeriodSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".period", "bd_period", allPeriodSel,
                new QFilter[] {fstperiod, fedperiod}, null);
        List<String> balanceFields = getDSFileds(balanceLog);
        // The left join keeps log rows whose period is not found, leaving their periodyear null;
        // the select keeps every existing log column plus periodyear.
        balanceLog = balanceLog.join(allPeriodSet, JoinType.LEFT).on("period", "period").select(balanceFields.toArray(new String[balanceFields.size()]),
                new String[] {"periodyear"}).finish();

        // 关联科目
        List<QFilter> accountQFilters = new ArrayList<>(10);
        // Account directions come from bd_accountview in the request's account table, narrowed to
        // the caller's account ids when given. The log row's account is matched on id, and the
        // direction is exposed as account.dc to match the gl_balance column.
        accountQFilters.add(new QFilter("accounttable.id", QCP.equals, queryParam.getAccountTableId()));
        if (!queryParam.getAccountIds().isEmpty()) {
            accountQFilters.add(new QFilter("id", QCP.in, queryParam.getAccountIds()));
        }
        DataSet allAccountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "id,dc",
                accountQFilters.toArray(new QFilter[accountQFilters.size()]), null);
        balanceFields = getDSFileds(balanceLog);
        balanceLog = balanceLog.join(allAccountDataSet, JoinType.LEFT).on("account", "id").select(balanceFields.toArray(new String[balanceFields.size()]),
                new String[] {"dc account.dc"}).finish();

        // All derived columns start from the same raw movements: year columns copy debit and
        // credit, while end and begin are set to debit minus credit. A log row with debitlocal 100
        // and creditlocal 30 gets yeardebitlocal 100, yearcreditlocal 30, endlocal 70 and
        // beginlocal 70 before masking.
        balanceLog = balanceLog.addField("debitfor", "yeardebitfor").addField("creditfor", "yearcreditfor").addField("debitlocal", "yeardebitlocal")
                .addField("creditlocal", "yearcreditlocal").addField("debitqty", "yeardebitqty").addField("creditqty", "yearcreditqty")
                .addField("debitfor-creditfor", "endfor").addField("debitlocal-creditlocal", "endlocal").addField("debitqty-creditqty", "endqty")
                .addField("debitfor-creditfor", "beginfor").addField("debitlocal-creditlocal", "beginlocal").addField("debitqty-creditqty", "beginqty");

        // begin*=上期的end*
        // end*=本期发生额+上期end*
        List<String> logList = getDSFileds(balanceLog);
        List<String> selList = new ArrayList<>();
        List<String> periodList = Arrays.asList(DCP_PROP.split(","));
        List<String> startPeriodList = Arrays.asList(BEGIN_PROP.split(","));
        List<String> yearList = Arrays.asList(YEAR_PROP.split(","));

		// Masks each column by period. Year columns need periodyear equal to the requested year,
		// debit and credit need the requested period itself, begin columns need an earlier period,
		// and end columns pass through unchanged. In the example, a row dated before the requested
		// period keeps beginlocal 70 and endlocal 70 but gets debitlocal 0. A row dated in the
		// requested period keeps debitlocal 100, creditlocal 30 and endlocal 70 but gets
		// beginlocal 0.
		for (String field : logList) {
			if (yearList.contains(field)) {
				String ycase = "case when periodyear=" + periodyear + " then " + field + " else 0 end as " + field;
				selList.add(ycase);
			} else if (periodList.contains(field)) {
				String pcase = "case when period = " + queryParam.getPeriodId() + " then " + field + " else 0 end as " + field;
				selList.add(pcase);
            } else if (startPeriodList.contains(field)) {
                String pcase = "case when period<" + queryParam.getPeriodId() + " then " + field + " else 0 end as " + field;
                selList.add(pcase);
            } else {
				selList.add(field);
			}
		}

        // The first select applies the case expressions; the second re-selects the resulting
        // column aliases.
        balanceLog = balanceLog.select(selList.toArray(new String[selList.size()]));
        List<String> balList = getDSFileds(balanceLog);
        balanceLog = balanceLog.select(balList.toArray(new String[0]));
        return balanceLog;
	}

	/**
	 * Projects the log set onto the balance set's columns, unions the two, sorts the result, then
	 * reselects only the caller's fields. The sort keys are org, book type, account direction and
	 * account, then currency, assgrp and measure unit when selected, then period and the comassit
	 * keys. Every other non-decimal column except count follows.
	 */
	private DataSet unionBalanceData(DetailBalanceQueryParam queryParam, DataSet balanceDS, DataSet balanceLogDS, String selectFieldNames) {
		List<String> allSelectFields = new ArrayList<>(Arrays.asList(selectFieldNames.split(",")));
		List<String> groupList = new ArrayList<>(10);
		groupList.add("org");
		groupList.add("booktype");
		groupList.add("account.dc");
		groupList.add("account");
		if (allSelectFields.contains("currency")) {
			groupList.add("currency");
		}
		if (allSelectFields.contains("assgrp") && !allSelectFields.contains("assgrp_")) {
			groupList.add("assgrp");
		}
		if (allSelectFields.contains("measureunit")) {
			groupList.add("measureunit");
		}
		groupList.add("period");
		Set<String> comField = queryParam.getComassit().keySet();
		groupList.addAll(comField);

		// 非金额字段也参与排序
		Field[] fields = balanceDS.getRowMeta().getFields();
		for(Field field: fields) {
		    String name = field.getName().toLowerCase();
		    // Decimal amounts and count are left out of the sort; any other column, such as a
		    // flexible dimension alias, is appended once.
		    if (!(field.getDataType() instanceof BigDecimalType) && !"count".equals(name) && !groupList.contains(name)) {
		        groupList.add(name);
		    }
		}
		
		List<String> balanceSels = getDSFileds(balanceDS);
        // Projecting by alias requires the log set to expose every column name of the balance set.
        balanceLogDS = balanceLogDS.select(balanceSels.toArray(new String[balanceSels.size()]));

        balanceDS = balanceDS.union(balanceLogDS).orderBy(groupList.toArray(new String[groupList.size()]));

        // Begin and end columns keep their sign only where account.dc is '1'; otherwise they are
        // multiplied by -1. So an account with a different direction and endlocal -70 is reported
        // as 70.
        for (int i = 0; i < allSelectFields.size(); i++) {
            String selectField = allSelectFields.get(i);
            String[] strs = selectField.trim().split("\\s+");
            String alias = strs.length == 2 ? strs[1].trim() : strs[0].trim();
            String name = strs[0].trim();
            // Names are tested with String.contains on the comma-joined constants, so any name
            // that occurs inside that text is treated as a begin or end column.
            if (BEGIN_PROP.contains(name)) {
                selectField = "case when account.dc = '1' then " + alias + " else -1 * " + alias + " end as " + alias;
                allSelectFields.set(i, selectField);
            } else if (END_PROP.contains(name)) {
                selectField = "case when account.dc = '1' then " + alias + " else -1 * " + alias + " end as " + alias;
                allSelectFields.set(i, selectField);
            }
        }
        // Only the caller's selected fields survive; helper columns such as account.dc are dropped
        // here unless the caller selected them.
        balanceDS = balanceDS.select(String.join(",", allSelectFields));
		return balanceDS;
	}

	/**
	 * Checks the request in order and stops at the first problem, setting errorCode "400" and a
	 * localized message; status stays true. It first echoes the page number and size into the
	 * result. It then fills in the account table when the request gives 0, and fills
	 * accountMasterIds from the requested account ids.
	 */
	private boolean validateQueryParam(DetailBalanceQueryParam queryParam, Set<Long> accountMasterIds, Result result) {
		ResultData data = result.getData();
		data.setPageNo(queryParam.getPageNo());
		data.setPageSize(queryParam.getPageSize());
		if (queryParam.getSelector() == null || queryParam.getSelector().isEmpty()) {
			result.setErrorCode("400");
			result.setMessage(ResManager.loadKDString("查询字段为空，请设置查询字段。", "DetailBalanceService_11", "fi-gl-mservice"));
			return false;
		}
		if (queryParam.getAccountTableId() == 0) {
			// The account table is inferred from gl_accountbook rows for the orgs and book type.
			// Exactly one row must come back, so both zero rows and two or more rows fail.
			List<Long> accountTableIds = getAccountTableIds(queryParam.getOrgIds(), queryParam.getBookTypeId());
			if (accountTableIds == null || accountTableIds.isEmpty()) {
				result.setErrorCode("400");
				result.setMessage(ResManager.loadKDString("通过组织id和科目表查询获取到的科目表为空。", "DetailBalanceService_12", "fi-gl-mservice"));
				return false;
			} else if (accountTableIds.size() > 1) {
				result.setErrorCode("400");
				result.setMessage(ResManager.loadKDString("通过组织id和科目表查询获取到的科目表有多个，请指定科目表。", "DetailBalanceService_13", "fi-gl-mservice"));
				return false;
			}
			queryParam.setAccountTableId(accountTableIds.get(0));
		}
		if (queryParam.getPageNo() <= 0) {
			result.setErrorCode("400");
			result.setMessage(ResManager.loadKDString("分页参数的查询页码不正确，请检查分页参数的查询页码。", "DetailBalanceService_14", "fi-gl-mservice"));
			return false;
		}
		// Page size must lie in the range 1 to 100000.
		if (queryParam.getPageSize() <= 0 || queryParam.getPageSize() > 100000) {
			result.setErrorCode("400");
			result.setMessage(ResManager.loadKDString("分页参数的分页数量不正确，请检查。", "DetailBalanceService_15", "fi-gl-mservice"));
			return false;
		}
		
		List<Long> faccountIds = queryParam.getAccountIds();
        Map<String, Set<Object>> assgrps = queryParam.getAssgrps();
        // Without account ids no account check runs and accountMasterIds stays empty, which later
        // means no account filter is applied.
        if (faccountIds != null && !faccountIds.isEmpty()) {
            List<QFilter> accountQFiltes = new ArrayList<>(10);
            accountQFiltes.add(new QFilter("id", QCP.in, faccountIds));
            // With flexible dimension groups, only accounts whose check items use one of the group
            // keys as a flex field are counted, so an account without those dimensions yields no
            // master id.
            if (!assgrps.isEmpty()) {
                accountQFiltes.add(new QFilter("checkitementry.asstactitem.flexfield", QCP.in, assgrps.keySet()));
            }
            DataSet acctDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "masterid",
                    accountQFiltes.toArray(new QFilter[0]), null);
            for (Row row : acctDataSet) {
            	accountMasterIds.add(row.getLong("masterid"));
            }
            // If none of the given accounts survive the lookup, the combination is rejected.
            if (accountMasterIds.isEmpty()) {
                result.setErrorCode("400");
                result.setMessage(ResManager.loadKDString("传入的科目与核算维度组合不正确，请检查科目与核算维度组合。", "DetailBalanceService_16", "fi-gl-mservice"));
                return false;
            }
        }
		return true;
	}

	/**
	 * Boxes each value for PeriodUtil, which takes Long[]; for example, {1, 2} becomes {1L, 2L}.
	 */
	public Long[] toLongArray(long[] values) {
		Long[] value = new Long[values.length];
		for (int i = 0; i < values.length; i++) {
			value[i] = values[i];
		}
		return value;
	}

	/**
	 * Collects the distinct aliases of a selector map.
	 */
	private Set<String> getMapValue(Map<String, String> selMap) {
		Set<String> aliasList = new HashSet<>();
		aliasList.addAll(selMap.values());
		return aliasList;
	}

	/**
	 * Returns the accounttable id of each gl_accountbook row for the given book type and orgs,
	 * querying the orgs in batches through BatchProcessUtil. Duplicates are kept, one per row.
	 */
	private List<Long> getAccountTableIds(long[] orgIds, long bookTypeId) {
		QFilter orgFilter = new QFilter("org.id", QCP.in, orgIds);
		QFilter bookFilter = new QFilter("bookstype.id", QCP.equals, bookTypeId);
		List<Long> accounttableIds = new ArrayList<>(10);
		// 分批查询
		List<Long> orgIdList = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
		DataSet set = BatchProcessUtil.batchQueryDataSet(orgIdList, k -> QueryServiceHelper.queryDataSet("BalanceService", "gl_accountbook",
		        "accounttable.id accounttableId", new QFilter[] {bookFilter, new QFilter("org.id", QCP.in, k)}, null));
		try {
		    for (Row row : set) {
		        accounttableIds.add(row.getLong("accounttableId"));
		    }
		} finally {
			// The batched dataset is closed even if reading a row fails.
			if (set != null) {
				set.close();
			}
		}
		
		return accounttableIds;
	}

	/**
	 * Turns each row into a map keyed by every distinct alias in selAliasMap. Rows are read by
	 * alias, so the dataset must carry columns under those names; an empty dataset gives an empty
	 * list.
	 */
	private List<Map<String, Object>> trans2List(DataSet ds, Map<String, String> selAliasMap) {
		List<Map<String, Object>> rs = new ArrayList<>();

		Set<String> selector = new HashSet<>(selAliasMap.values());
		int selSize = selector.size();
		Iterator<Row> rowIt = ds.iterator();
		while (rowIt.hasNext()) {
			Row row = rowIt.next();
			Map<String, Object> rowData = new HashMap<>(selSize);
			for (String sel : selector) {
				rowData.put(sel, row.get(sel));
			}
			rs.add(rowData);
		}
		return rs;
	}

	/**
	 * Removes duplicate requested entries and keeps only those whose name before the first dot is
	 * in balanceFields or starts with "comassist", recording name to alias for each kept entry.
	 * Unknown fields are dropped without error: "account.number acc" is kept because "account" is
	 * listed, while "voucherid" is dropped. The kept entries are joined with commas in HashSet
	 * order.
	 */
	private String getSelector(List<String> selector, Map<String, String> selAliasMap) {
		List<String> sels = new ArrayList<>(10);
		Set<String> fs = new HashSet<>();
		fs.addAll(selector);
		for (String f : fs) {
			String[] strs = f.trim().split("\\s+");
			String alias = strs.length == 2 ? strs[1].trim() : strs[0].trim();
			String name = strs[0].trim();
			String[] nameArray = name.split("\\.");
			String fieldName = nameArray.length == 0 ? name : nameArray[0];
			if (balanceFields.contains(fieldName) || fieldName.startsWith("comassist")) {
				sels.add(f);
				selAliasMap.put(name, alias);
			}
		}
		return String.join(",", sels);
	}
	
    /**
     * 获取dataset的字段
     */
    public List<String> getDSFileds(DataSet dataSet) {
        // Aliases, not source names, are collected in column order, so callers can pass them back
        // to select() to keep every current column.
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<String> result = new ArrayList<>(fields.length);
        for (Field field : fields) {
            String alias = field.getAlias();
            result.add(alias);
        }
        return result;
    }

	/**
	 * Whitelist for getSelector, matched against the part of a selector name before the first dot;
	 * comassist fields are allowed separately. It is an instance field filled by an initializer
	 * block of an anonymous HashSet subclass.
	 */
	public HashSet<String> balanceFields = new HashSet<String>() {
		{
			this.add("org");
			this.add("booktype");
			this.add("period");
			this.add("endperiod");
			this.add("accounttable");
			this.add("account");
			this.add("assgrp");
			this.add("currency");
			this.add("measureunit");
			this.add("beginfor");
			this.add("debitfor");
			this.add("creditfor");
			this.add("endfor");
			this.add("beginlocal");
			this.add("debitlocal");
			this.add("creditlocal");
			this.add("endlocal");
			this.add("yeardebitfor");
			this.add("yeardebitlocal");
			this.add("yearcreditfor");
			this.add("yearcreditlocal");
			this.add("beginqty");
			this.add("debitqty");
			this.add("creditqty");
			this.add("endqty");
			this.add("yeardebitqty");
			this.add("yearcreditqty");
			this.add("count");
		}
	};

	/**
	 * Response envelope that toMap turns into the JSON top level. status starts true and no code
	 * here sets it false, so errors are signalled through errorCode and message.
	 */
	private static class Result {
		private boolean status = true;
		private String errorCode = "";
		private String message = "";
		private String requestId = "";
		private ResultData data = new ResultData();

		public Result() {
		}

		public Result(boolean status, String errorCode, String message, String requestId, ResultData data) {
			this.status = status;
			this.errorCode = errorCode;
			this.message = message;
			this.requestId = requestId;
			this.data = data;
		}

		public Map<String, Object> toMap() {
			Map<String, Object> result = new HashMap<>(4);
			result.put("status", this.status);
			result.put("errorCode", this.errorCode);
			result.put("message", this.message);
			result.put("requestId", this.requestId);
			result.put("data", this.data.toMap());
			return result;
		}

		public boolean isStatus() {
			return this.status;
		}

		public void setStatus(boolean status) {
			this.status = status;
		}

		public String getErrorCode() {
			return this.errorCode;
		}

		public void setErrorCode(String errorCode) {
			this.errorCode = errorCode;
		}

		public String getMessage() {
			return this.message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public ResultData getData() {
			return this.data;
		}

		public void setData(ResultData data) {
			this.data = data;
		}

		public String getRequestId() {
			return this.requestId;
		}

		public void setRequestId(String requestId) {
			this.requestId = requestId;
		}
	}

	/**
	 * Page payload. Its defaults (page 1, size 1000, lastPage true, total 0) show in a response
	 * when a field is never set, though validation overwrites the page number and size first.
	 */
	private static class ResultData {
		private Object rows = null;
		private Integer pageNo = 1;
		private Integer pageSize = 1000;
		private Object filter = null;
		private boolean lastPage = true;
		private Integer totalCount = 0;

		public ResultData() {
		}

		public ResultData(Object rows, Integer pageNo, Integer pageSize, Object filter, boolean lastPage, Integer totalCount) {
			this.rows = rows;
			this.pageNo = pageNo;
			this.pageSize = pageSize;
			this.filter = filter;
			this.lastPage = lastPage;
			this.totalCount = totalCount;
		}

		public Object toMap() {
			Map<String, Object> data = new HashMap<>(6);
			data.put("rows", this.rows);
			data.put("pageNo", this.pageNo);
			data.put("pageSize", this.pageSize);
			data.put("filter", this.filter);
			data.put("lastPage", this.lastPage);
			data.put("totalCount", this.totalCount);
			return data;
		}

		public Object getRows() {
			return this.rows;
		}

		public void setRows(Object rows) {
			this.rows = rows;
		}

		public Integer getPageNo() {
			return this.pageNo;
		}

		public void setPageNo(Integer pageNo) {
			this.pageNo = pageNo;
		}

		public Integer getPageSize() {
			return this.pageSize;
		}

		public void setPageSize(Integer pageSize) {
			this.pageSize = pageSize;
		}

		public Object getFilter() {
			return this.filter;
		}

		public void setFilter(Object filter) {
			this.filter = filter;
		}

		public boolean isLastPage() {
			return this.lastPage;
		}

		public void setLastPage(boolean lastPage) {
			this.lastPage = lastPage;
		}

		public Integer getTotalCount() {
			return this.totalCount;
		}

		public void setTotalCount(Integer totalCount) {
			this.totalCount = totalCount;
		}
	}

	/**
	 * For every distinct org and book type pair with uncalculated log rows, first in
	 * gl_balance_log and then in gl_cashflow_log, calls CalculatorCFs.calculatorSync with that log
	 * entity name. A blank parameter does nothing. Any failure is logged and rethrown as
	 * BOSException, which stops the remaining pairs.
	 */
	public void recalBalanceAndCashflowLog(String param) {
		try {
			log.info("recalBalanceAndCashflowLog param：" + param);
			if (param == null || StringUtils.isBlank(param)) {
				return;
			}
			RecalLogParam recalLogParam = JSONUtils.cast(param, RecalLogParam.class);
			// The same filter (the org list, calculated "0" and optional book types) is applied to
			// both log tables.
			QFilter qFilters = new QFilter("org", QCP.in, recalLogParam.getOrgIds());
			qFilters.and(new QFilter("calculated", QCP.equals, "0"));
			if (null != recalLogParam.getBookTypeIds() && recalLogParam.getBookTypeIds().length > 0) {
				qFilters.and(new QFilter("booktype", QCP.in, recalLogParam.getBookTypeIds()));
			}
			
			// Only org and booktype are read, with distinct requested, so each pair triggers one
			// calculation; try-with-resources closes the set.
			try (DataSet dataSet = ORM.create().queryDataSet(this.getClass().getName(), "gl_balance_log", "org,booktype", qFilters.toArray(), "", -1,
		            WithDistinctable.get())) {
				dataSet.forEachRemaining(x -> {
					long orgId = x.getLong("org");
					long bookTypeId = x.getLong("booktype");
					log.info("recalBalanceAndCashflowLog balance_log org：{} booktype：{}", orgId, bookTypeId);
					CalculatorCFs.calculatorSync(orgId, bookTypeId, null, "gl_balance_log");
				});
			}

			try (DataSet dataSet1 = ORM.create().queryDataSet(this.getClass().getName(), "gl_cashflow_log", "org,booktype", qFilters.toArray(), "",
                    -1, WithDistinctable.get())) {
				dataSet1.forEachRemaining(x -> {
					long orgId = x.getLong("org");
					long bookTypeId = x.getLong("booktype");
					log.info("recalBalanceAndCashflowLog cashflow_log org：{} booktype：{}", orgId, bookTypeId);
					CalculatorCFs.calculatorSync(orgId, bookTypeId, null, "gl_cashflow_log");
				});
			}
		} catch (Exception e) {
			log.error("recalBalanceAndCashflowLog failed for " + e.getMessage(), e);
			throw new BOSException(e);
		}
	}

}
