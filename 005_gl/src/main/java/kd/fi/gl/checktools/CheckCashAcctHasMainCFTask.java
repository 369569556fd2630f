/*
 * Runs three general-ledger data checks and reports any failure through
 * FIDataCheckUtil.saveResult. check collects vouchers flagged by CheckCashAccHasCF across each
 * book's open periods. checkPreset looks for duplicate cash-flow mapping groups.
 * checkVoucherCashflow recomputes each voucher's expected cash-flow status from its entries and
 * compares it with the stored mainstatus and suppstatus. That last check sends one query task per
 * account book to ThreadService and gathers the futures in batches. For each voucher,
 * initCashCheck builds up totals and flags in a CashflowCheck, and getRightCfStatus turns that
 * state into the pair of expected status codes.
 */
package kd.fi.gl.checktools;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.BalanceCheckHelper;
import kd.fi.gl.util.CheckCashAccHasCF;
import kd.fi.gl.util.GLUtil;

/**
 * 分录金额和现金流金额不平衡的数据检查
 */
public class CheckCashAcctHasMainCFTask implements FIDataCheckTask
{
    private static final Log logger = LogFactory.getLog("kd.fi.gl.checktools.CheckCashAcctHasMainCFTask"); 
	
	/**
	 * Returns false at once when the check framework asks to stop. The tenants "agilepre" and
	 * "pretest" skip all three checks and pass.
	 */
	public boolean execute() {
		if (FIDataCheckUtil.isStop()) {
			return false;
		}
		String tenantId = RequestContext.get().getTenantId();
		// 预发布和测试租户下不检查
		boolean ok = true;
		if(!(tenantId.equals("agilepre") || tenantId.equals("pretest"))) {
			// The non-short-circuit & makes all three checks run and save their own results even
			// after an earlier one has failed. With && the later problems would go unreported.
			ok = this.check() & this.checkPreset() & this.checkVoucherCashflow();
		}
		return ok;
	}

    /**
     * Walks every account book and collects the voucher keys that CheckCashAccHasCF reports for
     * the book's org, over the period ids from the start period to the current period. Any hit
     * saves one failed result and logs the full list.
     */
    protected boolean check() {
		DynamicObjectCollection books = BalanceCheckHelper.getAllBooks(null);
		List<String> errorVouchers = new ArrayList<>(16);
		for(DynamicObject book: books) {
			List<Long> periods = GLUtil.getPeriodIds(book.getLong("startperiod"),book.getLong("curperiod"));
			// A book whose period range yields no ids, or only the id 0, has no usable periods and
			// is skipped instead of being passed to the helper.
			if(periods.size()==0 || (periods.size()==1 && periods.get(0)==0)) {
				continue;
			}
			List<String> errorVouchersInBook = CheckCashAccHasCF.checkCashAccHasCF(
					Collections.singletonList(book.getLong("org")), periods, false);
			errorVouchers.addAll(errorVouchersInBook);
		}
		if(errorVouchers.size()>0) {
			FIDataCheckUtil.saveResult("cashacchascf", "gl", false, ResManager.loadKDString("凭证有现金科目指定了主表项目。", "CheckCashAcctHasMainCFTask_0", "fi-gl-common", new Object[0]), "kd.fi.gl.checktools.BalanceCheckTask");
			logger.info("vouchererrinfo:{}",errorVouchers.toString());
			return false;
		}
		return true;
    }

    /**
     * Groups mapping rows by group, creating org and account table, and reports any group with
     * more than one row. Keys are logged as group_org_table, for example 5_10_20 for group 5, org
     * 10 and table 20.
     */
    protected boolean checkPreset() {
    	// 现金流量映射关系中存在同组织下同核算账簿配置了多个流量信息。
    	String sql = "select fgroupid,fcreateorgid,faccounttableid from t_gl_presetcashflowitem group by fgroupid,fcreateorgid,faccounttableid having count(1) > 1";
		List<String> errorPreset = new ArrayList<>(8);
		try(DataSet ds = DB.queryDataSet("", DBRoute.of("fi"), sql)){
			for(Row row: ds) {
				errorPreset.add(row.getLong("fgroupid")+"_"+row.getLong("fcreateorgid")+"_"+row.getLong("faccounttableid"));
			}
		}
		if(errorPreset.size()>0) {
			FIDataCheckUtil.saveResult("cashacchascf", "gl", false, ResManager.loadKDString("存在重复的现金流量映射关系。", "CheckCashAcctHasMainCFTask_1", "fi-gl-common", new Object[0]), "kd.fi.gl.checktools.BalanceCheckTask");
			logger.info("errorpresetinfo:{}",errorPreset.toString());
			return false;
		}
		return true;
    }

    /**
     * 总账凭证现金流量平衡检查
     */
    protected boolean checkVoucherCashflow() {
        // Holds keys of the form org-booktype-period-voucherId for vouchers whose stored status
        // disagrees with the recomputed one. The HashSet drops repeated keys.
        Set<String> errorVouchers = new HashSet<>();
        // Only books with a cash-flow initial period above 0 are checked, and only in their
        // current period.
        DataSet accountBooksDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),"gl_accountbook", "org,bookstype,curperiod", new QFilter[]{
        		new QFilter("cashinitperiod", ">", 0L)
        },null);
        List<Future<Set<String>>> resultList = new ArrayList<>();
        // Each result row is one voucher entry joined to its header, so the header fields repeat
        // on every entry. Amounts are the local-currency debit and credit, and the cash-flow items
        // and amounts come from the same entry.
        String sels = "id,org,mainstatus,suppstatus,period,booktype,sourcetype," +
                "entries.account.iscash iscash,entries.account.isbank isbank,entries.account.iscashequivalent iscashequivalent,entries.account.pltype pltype,entries.debitlocal debit,entries.creditlocal credit," +
                "entries.maincfitem maincfitem,entries.maincfitem.direction direction,entries.maincfitem.isdealactivity isdealactivity,entries.maincfamount maincfamount," +
                "entries.suppcfitem suppcfitem,entries.suppcfamount suppcfamount";
        for (Row bookRow : accountBooksDs) {
            Long org = bookRow.getLong("org");
            // Org and period are matched on both the header and the entry, so every row of a
            // voucher belongs to the same book period.
            QFilter orgQf = new QFilter("org", "=", org).and("entries.eorg", "=", org);
            QFilter booktypeQf = new QFilter("booktype", "=", bookRow.getLong("bookstype"));
            Long period = bookRow.getLong("curperiod");
            QFilter periodQf = new QFilter("period", "=", period).and("entries.eperiod", "=", period);
            // Each task builds its own CashflowCheck and result set and only reads the captured
            // filters and select list, so tasks share no mutable state.
            Future<Set<String>> future = ThreadService.submit(() -> {
                Set<String> errorVchs = new HashSet<>();
                QFilter billstatusQf = new QFilter("billstatus", "in", new String[]{"B", "C"});
                // voucherId 0 means no voucher has been started yet. The grouping relies on real
                // ids never being 0.
                long voucherId = 0L;
                CashflowCheck cashflowCheck = new CashflowCheck();
                String mainStatus = "0";
                String suppStatus = "0";
                long orgId = 0L;
                long bookTypeId = 0L;
                long periodId = 0L;

                // Ordering by id keeps each voucher's entries next to each other, which the
                // grouping below needs. If a voucher's rows were split, it would be judged more
                // than once on partial totals.
                try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),"gl_voucher", sels, new QFilter[]{
                        orgQf, booktypeQf, periodQf,
                        billstatusQf}, "id")){
                    if (!ds.isEmpty()) {
                        for (Row row : ds) {
                            // The very first row, or a row with the current voucher's id, only
                            // adds to the running totals. Header fields are taken once, from the
                            // voucher's first row.
                            if (voucherId == 0L || voucherId == row.getLong("id")) {
                                if (voucherId == 0L) {
                                    voucherId = row.getLong("id");
                                    orgId = row.getLong("org");
                                    bookTypeId = row.getLong("booktype");
                                    periodId = row.getLong("period");
                                    mainStatus = row.getString("mainstatus");
                                    suppStatus = row.getString("suppstatus");
                                    // Vouchers with sourcetype "1" get the flag that makes
                                    // getRightCfStatus expect "0" for both statuses.
                                    cashflowCheck.setProfitAndLossValue("1".equals(row.getString("sourcetype")));
                                }

                            } else {
                                // A new id closes the previous voucher. Its expected statuses must
                                // be computed and compared before the accumulator and header
                                // fields are replaced below.
                                String[] rightStatus = getRightCfStatus(cashflowCheck);

                                if (!mainStatus.equals(rightStatus[0]) || !suppStatus.equals(rightStatus[1])) {
                                    String key = orgId + "-" + bookTypeId + "-" + periodId + "-" + voucherId;
                                    errorVchs.add(key);
                                }

                                cashflowCheck = new CashflowCheck();
                                mainStatus = row.getString("mainstatus");
                                suppStatus = row.getString("suppstatus");
                                voucherId = row.getLong("id");
                                orgId = row.getLong("org");
                                bookTypeId = row.getLong("booktype");
                                periodId = row.getLong("period");
                                cashflowCheck.setProfitAndLossValue("1".equals(row.getString("sourcetype")));
                            }
                            // Runs for every row, including the first row of a new voucher right
                            // after the reset.
                            initCashCheck(row,cashflowCheck);
                        }

                        // The last voucher has no following row to close it, so it is judged here
                        // after the loop.
                        String[] rightStatus = getRightCfStatus(cashflowCheck);
                        if (!mainStatus.equals(rightStatus[0]) || !suppStatus.equals(rightStatus[1])) {
                            String key = orgId + "-" + bookTypeId + "-" + periodId + "-" + voucherId;
                            errorVchs.add(key);
                        }
                    }
                }
                return errorVchs;
            }, TaskType.GL_PARELLEL_COMPUTE);
            resultList.add(future);
            // Once more than 100 futures are pending, all of them are awaited and the list is
            // cleared, which caps how many book tasks are outstanding. A failed or interrupted
            // task logs the error, and the whole check returns false without saving a result.
            if (resultList.size() > 100) {
                for (Future<Set<String>> taskResult : resultList) {
                    try {
                        Set<String> errorVchs = taskResult.get();
                        errorVouchers.addAll(errorVchs);
                    }catch (Exception e){
                        logger.error("checkVoucherCashflow_failed on " + e.getMessage(), e);
                        return false;
                    }
                }
                resultList.clear();
            }
        }
        // Awaits the futures of the final, partial batch.
        if (!CollectionUtils.isEmpty(resultList)){
            for (Future<Set<String>> taskResult : resultList){
                try{
                    errorVouchers.addAll(taskResult.get());
                }catch (Exception e){
                    logger.error("checkVoucherCashflow_failed on " + e.getMessage(), e);
                    return false;
                }
            }
        }
        // 保存检查结果
        if (!CollectionUtils.isEmpty(errorVouchers)) {
            // All bad keys go into one saved message and one log line.
            String errorInfo = StringUtils.setToString(errorVouchers);
            FIDataCheckUtil.saveResult("checkVoucherCashflow","gl",false,
                    String.format(
                            ResManager.loadKDString("存在现金流量指定不平的凭证: %1$s", "CheckCashAcctHasMainCFTask_2", "fi-gl-common", new Object[0]),
                            errorInfo
                    ),
                    "kd.fi.gl.checktools.BalanceCheckTask");
            logger.info("errorvoucherinfo:{}",errorInfo);
            return false;
        }
        return true;
    }

    /**
     * Adds one entry row to the voucher's running state; null amounts count as zero through
     * passAmount. For example, a bank entry with debit 100 and credit 0 adds 100 to cashAmount. A
     * profit-and-loss entry with credit 50 adds 50 to suppAcctAmount. A main item with direction
     * "o" and amount 30 adds -30 to mainCfAmount.
     */
    protected void initCashCheck(Row row,CashflowCheck cashflowCheck){

        // 现金科目
        if (isCash(row)) {
            cashflowCheck.setHasCash(true);
            //计算现金金额
            cashflowCheck.setCashAmount(cashflowCheck.getCashAmount().add(
                    passAmount(row.getBigDecimal("debit"))
                            .subtract(passAmount(row.getBigDecimal("credit")))));
        }

        // 损益科目
        if (!"0".equals(row.getString("pltype"))) {
            cashflowCheck.setHasPltype(true);
            //计算损益科目金额
            cashflowCheck.setSuppAcctAmount(cashflowCheck.getSuppAcctAmount().add(
                    passAmount(row.getBigDecimal("credit"))
                            .subtract(passAmount(row.getBigDecimal("debit")))));
        }

        // 除去现金、现金等价物、银行、损益以外的其他科目
        if (!row.getBoolean("iscash") && !row.getBoolean("isbank") && !row.getBoolean("iscashequivalent") && "0".equals(row.getString("pltype"))) {
            cashflowCheck.setHasOther(true);
        }
        // 是否有主表项目指定
        if ((row.getLong("maincfitem") != null) && (row.getLong("maincfitem") != 0)) {
            // A nonzero main item id marks the voucher as having a main assignment; a null or 0 id
            // counts as none.
            cashflowCheck.setHasMainCf(true);
            boolean isdealactivity = row.getBoolean("isdealactivity");
            // needDesign is only ever switched on, never cleared. It turns on for a pltype entry
            // whose main item is not isdealactivity, or for a non-pltype entry whose main item is
            // isdealactivity.
            if(!cashflowCheck.isNeedDesign()) {
                // 有损益科目
                if(!"0".equals(row.getString("pltype"))){
                    // 不是经营类型，需要指定核算维度
                    if(!isdealactivity) {
                        cashflowCheck.setNeedDesign(true);
                    }
                }else {
                    // 非损益科目，且是经营类型，需要指定核算维度
                    if(isdealactivity) {
                        cashflowCheck.setNeedDesign(true);
                    }
                }
            }
            // 主表项目金额，流出方向为负
            BigDecimal maincfamount = "o".equals(row.getString("direction")) ? passAmount(row.getBigDecimal("maincfamount")).negate() : passAmount(row.getBigDecimal("maincfamount"));
            cashflowCheck.setMainCfAmount(cashflowCheck.getMainCfAmount().add(maincfamount));
            // 主表经营流量指定金额
            if(isdealactivity) {
                // dealactivityAmount gets the same signed amount, so outflows lower it too.
                cashflowCheck.setDealactivityAmount(cashflowCheck.getDealactivityAmount().add(maincfamount));
            }
            // 是否损益科目指定了主表项目
            if(!cashflowCheck.isPlMainCf() && !("0".equals(row.getString("pltype")))) {
                cashflowCheck.setPlMainCf(true);
            }
        }
        // 是否有附表项目指定
        if ((row.getLong("suppcfitem") != null) && (row.getLong("suppcfitem") != 0)) {
            cashflowCheck.setHasSuppCf(true);
            // Supplementary amounts are summed as stored, with no direction sign.
            cashflowCheck.setSuppCfAmount(cashflowCheck.getSuppCfAmount().add(
                    passAmount(row.getBigDecimal("suppcfamount"))));
        }
    }

    /**
     * Returns the expected {main, supp} codes. When a voucher has cash entries plus some other
     * kind of entry, main is "1" if no main item is assigned. Otherwise main is "3" when
     * cashAmount equals mainCfAmount by compareTo, so 100 and 100.00 match, and "2" when they
     * differ. For example, cash debit 100 with a main inflow of 100 gives "3", and an assigned 60
     * gives "2". Supp is only set in this case when needDesign is on.
     */
    protected String[] getRightCfStatus(CashflowCheck cashflowCheck){
        if(!cashflowCheck.isNeedDesign() &&
                !cashflowCheck.isHasCash() &&
                cashflowCheck.isHasPltype() &&
                cashflowCheck.isHasOther()){
            cashflowCheck.setHasOther(true);
        }
        // These defaults stand for sourcetype "1" vouchers, for vouchers with cash entries only,
        // and for vouchers with profit-and-loss entries but no other kind.
        String[] rightStatus = new String[]{"0","0"};
        if(cashflowCheck.isProfitAndLossValue()){
            return rightStatus;
        }
        // 有现金科目的情况
        if(cashflowCheck.isHasCash()){
            // 是否有除现金科目以外的科目
            if(cashflowCheck.isHasPltype() || cashflowCheck.isHasOther()){
                // 是否有主表项目指定
                if(cashflowCheck.isHasMainCf()){
                    // 现金科目金额和指定主表项目一致
                    if (cashflowCheck.getCashAmount().compareTo(cashflowCheck.getMainCfAmount()) == 0) {
                        rightStatus[0] = "3";
                    }else {
                        rightStatus[0] = "2";
                    }
                    // 是否需要指定核算维度
                    if(cashflowCheck.isNeedDesign()) {
                        // 经营流量金额
                        BigDecimal suppAmt = cashflowCheck.getDealactivityAmount().subtract(cashflowCheck.getSuppAcctAmount());
                        // 有现金科目，且损益科目未指定主表项目
                        if(cashflowCheck.isHasCash() && !cashflowCheck.isPlMainCf()){
                            suppAmt = cashflowCheck.getDealactivityAmount();
                        }
                        // 经营流量和附表项目的指定金额不一致
                        if (suppAmt.compareTo(cashflowCheck.getSuppCfAmount()) != 0) {
                            // Unequal amounts give "1" when the supplementary total is zero and
                            // "2" otherwise; equal amounts give "3". Example: dealactivityAmount
                            // 80 and suppAcctAmount 30, with a profit-and-loss main assignment,
                            // give 50. A supplementary total of 50 then yields "3", 0 yields "1"
                            // and 40 yields "2".
                            if(cashflowCheck.getSuppCfAmount().signum() == 0) {
                                rightStatus[1] = "1";
                            }else {
                                rightStatus[1] = "2";
                            }
                        }else {
                            rightStatus[1] = "3";
                        }
                    }

                }else{
                    // Cash plus other accounts, but no main item assigned anywhere on the voucher.
                    rightStatus[0] = "1";
                }
            }
        }else{
            //无现金科目的情况
            // 是否有损益科目
            if(cashflowCheck.isHasPltype()){
                // 是否有其他科目
                if(cashflowCheck.isHasOther()) {
                    // 经营流量金额
                    BigDecimal suppAmt = cashflowCheck.getDealactivityAmount().subtract(cashflowCheck.getSuppAcctAmount());
                    if(cashflowCheck.isHasCash() && !cashflowCheck.isPlMainCf()){
                        suppAmt = cashflowCheck.getDealactivityAmount();
                    }
                    // 经营流量和附表项目的指定金额不一致
                    if (suppAmt.compareTo(cashflowCheck.getSuppCfAmount()) != 0) {
                        // Without cash entries, a voucher with both profit-and-loss and other
                        // entries gets its supp code by the same comparison, while main stays "0".
                        if(cashflowCheck.getSuppCfAmount().signum() == 0) {
                            rightStatus[1] = "1";
                        }else {
                            rightStatus[1] = "2";
                        }
                    }else {
                        rightStatus[1] = "3";
                    }
                }
            }else {
                // 一般业务凭证
                if(cashflowCheck.isHasSuppCf()) {
                    // 有附表项目指定
                    if(cashflowCheck.getSuppCfAmount().compareTo(BigDecimal.ZERO) == 0) {
                        // With neither cash nor profit-and-loss entries, supp reflects only the
                        // supplementary assignment: "a" when there is none, "c" when the assigned
                        // amounts sum to zero, "b" otherwise.
                        rightStatus[1] = "c";
                    }else {
                        rightStatus[1] = "b";
                    }
                } else {
                    rightStatus[1] = "a";
                }
            }
        }
        return rightStatus;
    }

    /**
     * Maps null to zero so the sums never fail on a missing amount.
     */
    protected BigDecimal passAmount(BigDecimal amount){
        if(amount == null){
            return BigDecimal.ZERO;
        }
        return amount;
    }

    /**
     * Cash, bank and cash-equivalent accounts all count as cash for these totals.
     */
    protected boolean isCash(Row row){
        return row.getBoolean("iscash") || row.getBoolean("isbank") || row.getBoolean("iscashequivalent");
    }
}
