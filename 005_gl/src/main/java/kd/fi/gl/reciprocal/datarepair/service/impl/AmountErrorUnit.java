/*
 * Detects reciprocal current-account rows whose amounts no longer match their voucher entry, and
 * rewrites them from that entry. queryCheckDataSet compares absolute amounts against the joined
 * voucher entries in SQL. With an organisation it walks each account whose initial balance is
 * confirmed, then each period, stopping near a row limit. Without one it runs a single query over
 * the whole table. repairByCondition passes the found ids to repairSelected. repairSelected reads
 * the matching voucher entries, derives signed amounts, un-writes-off non-open rows, and
 * overwrites amounts, balances and status in a new transaction, logging the outcome.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;

public class AmountErrorUnit extends AbstractDataCheckAndRepairService {

    /**
     * Records the row limit, per-account progress and the final counts of the organisation-scoped
     * scan.
     */
    private static final Log logger = LogFactory.getLog(AmountErrorUnit.class);


    /**
     * 修复选择的数据
     * @param recordIds
     * @return
     */
    @Override
    public String repairSelected(String checkType, List<Long> recordIds){
        if (CollectionUtils.isEmpty(recordIds)) {
            return ResManager.loadKDString("请选择需要修复的行","ReciprocalDataCheckAndRepairPlugin_7", "fi-gl-common", new Object[0]);
        }

        List<QFilter> lstFilters = new ArrayList<>(16);
        lstFilters.add(new QFilter("id", "in", recordIds));

        // Only the links to the voucher and the status are needed here; the correct amounts come
        // from the voucher entries below.
        DataSet reciprocalDataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
                "gl_acccurrent", "id as acctid,voucherentry,voucherid,status", lstFilters.toArray(new QFilter[0]), null);

        List<Long> vchEntryIds = new ArrayList<Long>(16);
        List<Long> voucherIds = new ArrayList<Long>(16);
        List<Long> writeOffedIds = new ArrayList<Long>(16);
        for (Row row : reciprocalDataSet.copy()) {
            Long voucherentry = row.getLong("voucherentry");
            if (null != voucherentry) {
                vchEntryIds.add(voucherentry);
            }

            Long voucherid = row.getLong("voucherid");
            if (null != voucherid) {
                voucherIds.add(voucherid);
            }

            // Rows not in status "0" are treated as written off and are un-written-off before
            // their amounts are replaced.
            if (!"0".equals(row.getString("status"))) {
                writeOffedIds.add(row.getLong("acctid"));
            }
        }

        QFilter vchfilters = new QFilter("entries.id", "in", vchEntryIds);
        QFilter voucherIdfilters = new QFilter("id", "in", voucherIds);
        // Both filters apply together, so only entries whose id and parent voucher id both come
        // from the selected rows are read.
        DataSet billEntryDataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
                "gl_voucher", "entries.id entryid,entries.account.dc accountdc,entries.entrydc entrydc,entries.debitori debitori,"
                        + "entries.creditori creditori,entries.debitlocal debitlocal,entries.creditlocal creditlocal",
               new QFilter[]{ vchfilters,voucherIdfilters}, null);

        Map<Long, Tuple<BigDecimal, BigDecimal>> entryAndAmountMap = new HashMap<Long, Tuple<BigDecimal, BigDecimal>>(8);
        for (Row row : billEntryDataSet) {
            Long entryid = row.getLong("entryid");
            // Direction codes are text parsed to integers: 1 for debit and -1 for credit.
            int accountDC = Integer.parseInt(row.getString("accountdc"));
            BigDecimal debit = row.getBigDecimal("debitori");
            BigDecimal credit = row.getBigDecimal("creditori");
            BigDecimal debitlocal = row.getBigDecimal("debitlocal");
            BigDecimal creditlocal = row.getBigDecimal("creditlocal");
            int entryDC = Integer.parseInt(row.getString("entrydc"));
            // Debit-side entries take the debit columns, and every other direction takes the
            // credit columns.
            BigDecimal amount = entryDC == 1 ? debit : credit;
            BigDecimal amountlocal = entryDC == 1 ? debitlocal : creditlocal;
            // gl_accvoucher_entry_dc value  (借 1, 贷 -1)
            amount = amount.multiply(BigDecimal.valueOf(accountDC))
                    .multiply(BigDecimal.valueOf(entryDC));
            // The same sign rule as the original amount: a credit entry of 50 on a debit-direction
            // account gives 50 × 1 × -1 = -50, and the same entry on a credit-direction account
            // gives 50 × -1 × -1 = 50.
            amountlocal = amountlocal.multiply(BigDecimal.valueOf(accountDC))
                    .multiply(BigDecimal.valueOf(entryDC));
            // Keyed by entry id, so each row finds its corrected amounts through its voucherentry
            // field.
            entryAndAmountMap.put(entryid, new Tuple<>(amount, amountlocal));
        }

        Date now = new Date();
        String tableName = "";
        String logMessage = "";
        String status = "1";
        try {
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    ReciprocalDataRepairUtil.doUnWriteOffByAcctIds(writeOffedIds);

                    // All requested ids are loaded. Rows whose voucher entry was not read keep
                    // their amounts and status, but they are still passed to update.
                    DynamicObject[] accts = BusinessDataServiceHelper.load(recordIds.toArray(),
                            EntityMetadataCache.getDataEntityType("gl_acccurrent"));
                    for (DynamicObject dynamicObject : accts) {
                        Tuple<BigDecimal, BigDecimal> amountAndAmountlocalTuple =  entryAndAmountMap.get(dynamicObject.getLong("voucherentry"));
                        if(null!=amountAndAmountlocalTuple){
                            dynamicObject.set("amountfor", amountAndAmountlocalTuple.item1);
                            dynamicObject.set("amountbalfor", amountAndAmountlocalTuple.item1);
                            dynamicObject.set("amount", amountAndAmountlocalTuple.item2);
                            dynamicObject.set("amountbal", amountAndAmountlocalTuple.item2);
                            // The balances are set equal to the new amounts and the status to "0",
                            // leaving the row fully open.
                            dynamicObject.set("status", "0");
                        }
                    }

                    SaveServiceHelper.update(accts);
                }catch (Exception ex){
                    // Rollback is requested and the exception is rethrown; the finally block still
                    // logs the failure with status "0".
                    txHandle.markRollback();
                    logMessage = ex.getMessage();
                    status = "0";
                    throw ex;
                }
            }
        } finally {
            ReciprocalDataRepairUtil.reciDataRepairLog(checkType, now, tableName, logMessage,
                    status);
        }
        return "";

    }


    /**
     * 根据过滤条件修复数据
     * @param param
     * @return
     */
    @Override
    public String repairByCondition(ReportQueryParam param) {
        List<Long> recordIds = new ArrayList<>(8);
        try (DataSet dataSet = queryCheckDataSet(param)) {
            // The organisation branch of queryCheckDataSet returns null when no period produced
            // rows, so the null check is needed.
            if (dataSet != null) {
                for (Row row : dataSet) {
                    recordIds.add(row.getLong("id"));
                }
            }
        }
        // 当前检查方案的类型
        String checkType = (String) param.getFilter().getValue("checktype");
        return repairSelected(checkType, recordIds);
    }

	/**
	 * 取校验数据
	 * @param param
	 * @return
	 */
	@Override
	public DataSet queryCheckDataSet(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        Long orgId = filterInfo.getLong("org");
        Long bookTypeId = filterInfo.getLong("booktype");
		// Only the book type is required together with an organisation; this check takes no
		// account table.
		if ((null != orgId && 0 != orgId) && (null == bookTypeId || 0 == bookTypeId)) {
			throw new KDBizException(ResManager.loadKDString("请选择账簿类型。", "ReciprocalDataCheckAndRepairPlugin_4", "fi-gl-common", new Object[0]));
		}

        // Defaults to 100000 rows; a positive querynumber filter value replaces it.
        int limitSize = 100000;
        FilterInfo filter = param.getFilter();
        if ( filter.containProp("querynumber")) {
            int queryNum = filter.getInt("querynumber");
            if (queryNum > 0) {
                limitSize = queryNum;
            }
        }
        logger.info("queryCheckDataSet_limitsize:{}", limitSize);

		DataSet resultDt = null;
        // 指定组织时，按期初确认的往来科目逐期间比对往来流水与凭证分录金额，结果数量不超过 limitSize
        if ( null != orgId && 0 != orgId) {
            QFilter orgFilter = new QFilter("org", "=", orgId);
            QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
            // Only accounts whose reciprocal initial balance has been confirmed are scanned.
            QFilter isEndInit = new QFilter("isendinit", "=", Boolean.TRUE);

            /*1. 取组织和账簿类型 下的期初确认核算科目和期间。*/
            DynamicObjectCollection initAccDyn = QueryServiceHelper.query("gl_reci_init_state","account.masterid accmasterid, account.id accid, account.number accnumber, endinitperiod",
                    new QFilter[]{orgFilter, bookTypeFilter, isEndInit});
            int totalCount = 0;
            for (int i = 0; i < initAccDyn.size(); i++) {
                // 日志记录执行进度
                logger.info("=====queryprogress orgid:{}. account:{}/{}", orgId, i + 1, initAccDyn.size());
                DynamicObject reciInit = initAccDyn.get(i);
                long acctMasterId = reciInit.getLong("accmasterid");
                long accId = reciInit.getLong("accid");
                String accNumber = reciInit.getString("accnumber");

                // Every version of the account is expanded, and only versions with accheck set are
                // kept, so entries posted under older account ids are still compared.
                DynamicObjectCollection accDy = AccountVersionUtil.listAccountFullVersion(
                        accId, acctMasterId, accNumber, orgId, "id,accheck");
                List<Object> accountIds = (List)accDy.stream().filter((x) -> {
                    return x.getBoolean("accheck");
                }).map((a) -> {
                    return a.getLong("id");
                }).collect(Collectors.toList());
                if (accountIds.isEmpty()) {
                    continue;
                }

                /* 取期初结束期间及之后的可用期间 */
                long endInitPeriod = reciInit.getLong("endinitperiod");
                // Periods from the end-of-initialisation period onward; that period itself is
                // added if the lookup omits it.
                List<Long> availablePeriods = PeriodUtil.getAvailableEndPeriodIds(">=", endInitPeriod, new Long[]{orgId});
                if (!availablePeriods.contains(endInitPeriod)) {
                    availablePeriods.add(endInitPeriod);
                }

                for (Long period : availablePeriods) {
                    SqlBuilder sql = new SqlBuilder();
                    sql.append("select  acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period, acct.facctableid accounttable, acct.faccountid account, acct.fassgrpid assgrp, acct.fcurrencyid currency," +
                                    "acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency, acct.famount amount, acct.famountbal amountbal, acct.fbizdate bizdate, acct.fexpiredate expiredate, " +
                                    "acct.fbiznum biznum, acct.fdescription description, acct.fstatus status, acct.fvchentryid voucherentry, acct.fsourcetype sourcetype, acct.fvoucherid voucherid");
                    // The join requires both the entry id and the voucher id to match, and the
                    // voucher header's own org and period are filtered as well.
                    sql.append("  from t_gl_acccurrent acct join t_gl_voucherentry ve on acct.fvchentryid = ve.fentryid and acct.fvoucherid = ve.fid", new Object[0]);
                    sql.append(" join t_gl_voucher vc on ve.fid = vc.fid ", new Object[0]);
                    // Parameters bind in order: book type, entry org, entry period, voucher org,
                    // voucher period.
                    sql.append(" where vc.fbooktypeid = ? "
                            + "and ve.forgid =? and ve.fperiodid = ? "
                            + "and vc.forgid = ? and vc.fperiodid = ? ",
                           new Object[]{bookTypeId, orgId, period, orgId, period});
                    sql.appendIn("and ve.faccountid ", accountIds);
                    // A row is wrong when its absolute amount differs from the entry's absolute
                    // credit plus absolute debit. For example, credit 80 and debit 0 give 80:
                    // amountfor -80 passes, while amountfor 70 is reported.
                    sql.append("and ((abs(acct.famountfor) != abs(ve.foriginalcredit) + abs(ve.foriginaldebit)) "
                            + "or (abs(acct.famount) != abs(ve.flocalcredit) + abs(ve.flocaldebit)))",
                            new Object[0]);

                    // This branch queries through the "fi" route, while the whole-table branch
                    // uses "gl".
                    DataSet voucherDt = DB.queryDataSet(getClass().getName(), DBRoute.of("fi"), sql);
                    if (!voucherDt.isEmpty()) {
                        // Counting a copy keeps voucherDt usable for the limit and the union
                        // below.
                        int count = voucherDt.copy().count("id", false);
                        // Worked example: limit 100000, totalCount 99990, count 25 trims this
                        // batch to 10 rows. totalCount then adds the untrimmed 25 and reaches
                        // 100015, so both loops stop.
                        if (count > limitSize - totalCount) {
                            voucherDt = voucherDt.limit(0, limitSize - totalCount);
                        }
                        totalCount += count;
                        // Results from each period and account accumulate into one data set
                        // through union.
                        resultDt = resultDt == null ? voucherDt : resultDt.union(voucherDt);
                    }
                    if (totalCount >= limitSize) {
                        break;
                    }
                }
                // Stops the outer account loop once the inner period loop has reached the limit.
                if (totalCount >= limitSize) {
                    break;
                }
            }

            if (resultDt != null) {
                // Counting on a copy leaves resultDt intact for the caller.
                logger.info("queryCheckDataSet_totalCount:{}, limitsize:{}, resultDt size: {}", totalCount, limitSize, resultDt.copy().count("id", false));
            }
            // Returns null when no account or period yielded mismatched rows.
            return resultDt;
		}

        // 未选择组织时，根据往来流水全表校验，可能会比较慢
		StringBuilder sb = new StringBuilder();
		sb.append("select ")
		.append(" acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period, acct.facctableid accounttable,"
				+ " acct.faccountid account, acct.fassgrpid assgrp, acct.fcurrencyid currency,"
				+ "acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency,"
				+ " acct.famount amount, acct.famountbal amountbal, acct.fbizdate bizdate, acct.fexpiredate expiredate,"
				+ " acct.fbiznum biznum, acct.fdescription description, acct.fstatus status, acct.fvchentryid voucherentry,"
				+ " acct.fsourcetype sourcetype, acct.fvoucherid voucherid")
		.append(" from t_gl_acccurrent acct "
				+ "join t_gl_voucherentry ve on acct.fvchentryid = ve.fentryid "
				+ "where 1 = 1");

		if (null != orgId && 0 != orgId) {
			sb.append(" and acct.forgid = ").append(orgId);
			sb.append(" and acct.fbooktypeid = ").append(bookTypeId);
		}

		// The same absolute-amount comparison as the organisation branch.
		sb.append(" and ((abs(acct.famountfor) != abs(ve.foriginalcredit) + abs(ve.foriginaldebit)) "
		        + "or (abs(acct.famount) != abs(ve.flocalcredit) + abs(ve.flocaldebit)))");

		resultDt= DB.queryDataSet("AmountErrorUnit_queryCheckDataSet", DBRoute.of("gl"), sb.toString());

		return resultDt;
	}

    @Override
    public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
        return ReciprocalDataRepairUtil.getAccurrentColums(columns);
    }
}
