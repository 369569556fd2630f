/*
 * Recomputes account-level summary balances for one organization, book type and period from the
 * detailed balance table, summing together rows that differ only in assist group. reCalculateAcct
 * reads the aggregated rows through queryDetailBalance and turns each one into an AcctBalanceLog
 * with getLogData. It then writes them in batches through updateBalance, which loads the existing
 * summary rows and passes the batch to the inherited parameter builder and store. That builder
 * calls back into getUpdateBalAmtParam, getNewBalAmtParam, recalDealNext and isBalZero to produce
 * ordered SQL parameter lists. Every amount is carried as foreign, local and quantity, plus six
 * amounts for each extra local currency in localCurList.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.business.vo.MetaField;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.balcal.log.DataChangeLog;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.GLUtil;

/**
 * 账簿余额计算器
 */
public class AcctBalanceCalculator extends BalanceCalculator {
    /**
     * Batch threshold. The size is checked before each add, so a write happens once the list
     * already holds more than 200 entries, and each full batch carries 201.
     */
    private static final int SIZE = 200;


    /**
     * The book's start period and the period ids from PeriodUtil for periods at or after periodId
     * are looked up once. They are passed to every batch, so each write reads existing summary
     * rows over the same period range.
     */
    public void reCalculateAcct(long orgId, long booktypeId, long periodId) {
        initComassist(orgId, booktypeId);
        // Runs before queryDetailBalance because that query's select list, getLogData and every
        // parameter builder iterate localCurList.
        initMulLocalCurrency(orgId, booktypeId);
        DataSet dataSet = queryDetailBalance(orgId, booktypeId, periodId);

        LogList<BalanceKey> logList = new LogList<>();
        QFilter forg = new QFilter("org", "=", orgId);
        QFilter fbt = new QFilter("bookstype", "=", booktypeId);
        // Reads the start period of the single account book matching both org and book type;
        // updateBalance forwards it to buildBalParams.
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "startperiod", new QFilter[]{forg, fbt});
        long startPeriodId = book.getLong("startperiod");
        List<Long> sumBalPids = PeriodUtil.getAcctBalEndPeriodIds(">=", periodId, new Long[]{orgId});

        // Rows arrive sorted by account, currency, unit and the two common assist ids, so each
        // batch covers a contiguous key range.
        for(Row row : dataSet){
            BalanceKey key = getPK(row);
            // The check comes before add, so the current row is never dropped: updateBalance
            // writes and clears the pending batch, and the row then starts the next batch. Without
            // that clear, every later row would write the same batch again.
            if (logList.size() > SIZE) {
                updateBalance(orgId, booktypeId, periodId, logList, sumBalPids, startPeriodId);
            }
            logList.add(key, getLogData(row));
        }

        // Because writing happens before adding, the list is non-empty here whenever the query
        // returned at least one row. It is empty only for a period with no detail rows.
        if (!logList.isEmpty()) {
            updateBalance(orgId, booktypeId, periodId, logList, sumBalPids, startPeriodId);
        }
    }

    /**
     * Copies one aggregated row into an AcctBalanceLog. Each extra local currency's six balance
     * fields are read by their DbId, which queryDetailBalance uses as the alias of the matching
     * sum, so both methods must use the same MCT kinds.
     */
    @Override
    protected AcctBalanceLog getLogData(Row rs) {
        AcctBalanceLog log = new AcctBalanceLog();
        log.setBeginFor(rs.getBigDecimal("fbeginfor"));
        log.setBeginLocal(rs.getBigDecimal("fbeginlocal"));
        log.setBeginQty(rs.getBigDecimal("fbeginqty"));
        log.setDebitFor(rs.getBigDecimal("fdebitfor"));
        log.setCreditFor(rs.getBigDecimal("fcreditfor"));
        log.setDebitLocal(rs.getBigDecimal("fdebitlocal"));
        log.setCreditLocal(rs.getBigDecimal("fcreditlocal"));
        log.setDebitQty(rs.getBigDecimal("fdebitqty"));
        log.setCreditQty(rs.getBigDecimal("fcreditqty"));
        log.setYearDebitFor(rs.getBigDecimal("fyeardebitfor"));
        log.setYearDebitLocal(rs.getBigDecimal("fyeardebitlocal"));
        log.setYearDebitQty(rs.getBigDecimal("fyeardebitqty"));
        log.setYearCreditFor(rs.getBigDecimal("fyearcreditfor"));
        log.setYearCreditLocal(rs.getBigDecimal("fyearcreditlocal"));
        log.setYearCreditQty(rs.getBigDecimal("fyearcreditqty"));
        log.setEndFor(rs.getBigDecimal("fendfor"));
        log.setEndLocal(rs.getBigDecimal("fendlocal"));
        log.setEndQty(rs.getBigDecimal("fendqty"));
        log.setCount(rs.getInteger("fcount"));
        localCurList.forEach(x->{
            Collection<MetaField> fields = x.getBalanceFields(new MCT[]{MCT.DEBIT, MCT.CREDIT, MCT.BEGIN, MCT.END, MCT.YEAR_DEBIT, MCT.YEAR_CREDIT});
            fields.forEach(field -> log.putMulLocalAmt(field,rs.getBigDecimal(field.getDbId())));
        });
        return log;
    }

    /**
     * Builds positional amount parameters for an existing summary row. With reCal the list holds
     * begin (3), period debit/credit (6), year debit/credit (6) and end (3), then begin, debit,
     * credit, year debit, year credit and end per extra local currency: 18 plus 6 each. Without
     * reCal the begin entries are left out (15 plus 5 each), and the year and end entries become
     * the period amounts and their net change.
     */
    @Override
    protected List<BigDecimal> getUpdateBalAmtParam(long periodId, BalanceLog logData, BalanceData bal, BalanceData preBal, boolean reCal,long startPeriodId) {
        List<BigDecimal> param = new ArrayList<>(18);
        AcctBalanceLog acctBalanceLog = (AcctBalanceLog)logData;
        if (reCal) {
            // The opening balance chains from the previous row's end; with no previous row, the
            // detail begin amounts are used as they are.
            param.add(preBal == null ? acctBalanceLog.getBeginFor() : preBal.getEndFor());
            param.add(preBal == null ? acctBalanceLog.getBeginLocal() : preBal.getEndLocal());
            param.add(preBal == null ? acctBalanceLog.getBeginQty() : preBal.getEndQty());
        }
        param.add(acctBalanceLog.getDebitFor());
        param.add(acctBalanceLog.getCreditFor());
        param.add(acctBalanceLog.getDebitLocal());
        param.add(acctBalanceLog.getCreditLocal());
        param.add(acctBalanceLog.getDebitQty());
        param.add(acctBalanceLog.getCreditQty());
        // Two periods count as the same year when dividing their ids by GLUtil.YEAR_PERIOD_L gives
        // the same integer quotient. Year totals then accumulate: a previous year debit of 500
        // plus a period debit of 80 gives 580. A change of year, or the path without reCal,
        // restarts them at the period's own amounts.
        if (reCal && (preBal == null || periodId / GLUtil.YEAR_PERIOD_L.longValue() == preBal.getPeriodId() / GLUtil.YEAR_PERIOD_L.longValue())) {
            if (preBal == null) {
                param.add(acctBalanceLog.getYearDebitFor());
                param.add(acctBalanceLog.getYearCreditFor());
                param.add(acctBalanceLog.getYearDebitLocal());
                param.add(acctBalanceLog.getYearCreditLocal());
                param.add(acctBalanceLog.getYearDebitQty());
                param.add(acctBalanceLog.getYearCreditQty());
            } else {
                param.add(preBal.getYearDebitFor().add(acctBalanceLog.getDebitFor()));
                param.add(preBal.getYearCreditFor().add(acctBalanceLog.getCreditFor()));
                param.add(preBal.getYearDebitLocal().add(acctBalanceLog.getDebitLocal()));
                param.add(preBal.getYearCreditLocal().add(acctBalanceLog.getCreditLocal()));
                param.add(preBal.getYearDebitQty().add(acctBalanceLog.getDebitQty()));
                param.add(preBal.getYearCreditQty().add(acctBalanceLog.getCreditQty()));
            }
        } else {
            param.add(acctBalanceLog.getDebitFor());
            param.add(acctBalanceLog.getCreditFor());
            param.add(acctBalanceLog.getDebitLocal());
            param.add(acctBalanceLog.getCreditLocal());
            param.add(acctBalanceLog.getDebitQty());
            param.add(acctBalanceLog.getCreditQty());
        }

        // End equals begin plus debit minus credit, reading the begin values already at positions
        // 0 to 2. For example, begin 100, debit 30 and credit 10 give 120. Those positions hold
        // begin values only when reCal is true, which is why the other branch uses the net change
        // alone.
        if (reCal) {
            param.add(param.get(0).add(acctBalanceLog.getDebitFor()).subtract(acctBalanceLog.getCreditFor()));
            param.add(param.get(1).add(acctBalanceLog.getDebitLocal()).subtract(acctBalanceLog.getCreditLocal()));
            param.add(param.get(2).add(acctBalanceLog.getDebitQty()).subtract(acctBalanceLog.getCreditQty()));
        } else {
            param.add(acctBalanceLog.getDebitFor().subtract(acctBalanceLog.getCreditFor()));
            param.add(acctBalanceLog.getDebitLocal().subtract(acctBalanceLog.getCreditLocal()));
            param.add(acctBalanceLog.getDebitQty().subtract(acctBalanceLog.getCreditQty()));
        }

        // The same sequence repeats for each extra local currency, in localCurList order, after
        // the 18 (or 15) standard values.
        for(LocalCurrencyConfigVO localCur : localCurList) {
            BigDecimal beginMulLocal = BigDecimal.ZERO;
            if (reCal) {
                //返回本位币BegLocal
                beginMulLocal =  preBal == null ? acctBalanceLog.getMulLocalAmt(localCur.getBalanceField(MCT.BEGIN)) : preBal.getMulLoclAmt(localCur.getBalanceField(MCT.END));
                param.add(beginMulLocal);
            }
            param.add(acctBalanceLog.getMulLocalAmt(localCur.getBalanceField(MCT.DEBIT)));
            param.add(acctBalanceLog.getMulLocalAmt(localCur.getBalanceField(MCT.CREDIT)));

            // This applies the same same-year test as for the standard amounts, here to the
            // currency's year debit and credit.
            if (reCal && (preBal == null || periodId / GLUtil.YEAR_PERIOD_L.longValue() == preBal.getPeriodId() / GLUtil.YEAR_PERIOD_L.longValue())) {
                if (preBal == null) {
                    // With no previous row, the year totals are taken from the log's year fields.
                    param.add(acctBalanceLog.getMulLocalAmt(localCur.getBalanceField(MCT.YEAR_DEBIT)));
                    param.add(acctBalanceLog.getMulLocalAmt(localCur.getBalanceField(MCT.YEAR_CREDIT)));
                } else {
                    param.add(preBal.getMulLoclAmt(localCur.getBalanceField(MCT.YEAR_DEBIT))
                            .add(acctBalanceLog.getMulLocalAmt(localCur.getBalanceField(MCT.DEBIT))));
                    param.add(preBal.getMulLoclAmt(localCur.getBalanceField(MCT.YEAR_CREDIT))
                            .add(acctBalanceLog.getMulLocalAmt(localCur.getBalanceField(MCT.CREDIT))));
                }
            } else {
                param.add(acctBalanceLog.getMulLocalAmt(localCur.getBalanceField(MCT.DEBIT)));
                param.add(acctBalanceLog.getMulLocalAmt(localCur.getBalanceField(MCT.CREDIT)));
            }

            // beginMulLocal stays zero when reCal is false; that branch uses the net change
            // directly instead.
            if (reCal) {
                param.add(beginMulLocal.add(acctBalanceLog.getMulLocalAmt(localCur.getBalanceField(MCT.DEBIT)))
                        .subtract(acctBalanceLog.getMulLocalAmt(localCur.getBalanceField(MCT.CREDIT))));
            } else {
                param.add(acctBalanceLog.getMulLocalAmt(localCur.getBalanceField(MCT.DEBIT))
                        .subtract(acctBalanceLog.getMulLocalAmt(localCur.getBalanceField(MCT.CREDIT))));
            }
        }

        return param;
    }

    /**
     * Returns true only when all 18 standard amounts, and all six balance fields of every extra
     * local currency, compare equal to zero. compareTo ignores scale, so 0.00 counts as zero.
     */
    @Override
    protected boolean isBalZero(BalanceData bal, BalanceLog logData) {
        AcctBalanceLog acctBal = (AcctBalanceLog) logData;
        BigDecimal[] fields = new BigDecimal[]{
            acctBal.getBeginFor(),
            acctBal.getBeginLocal(),
            acctBal.getBeginQty(),
            acctBal.getDebitFor(),
            acctBal.getDebitLocal(),
            acctBal.getDebitQty(),
            acctBal.getCreditFor(),
            acctBal.getCreditLocal(),
            acctBal.getCreditQty(),
            acctBal.getYearDebitFor(),
            acctBal.getYearDebitLocal(),
            acctBal.getYearDebitQty(),
            acctBal.getYearCreditFor(),
            acctBal.getYearCreditLocal(),
            acctBal.getYearCreditQty(),
            acctBal.getEndFor(),
            acctBal.getEndLocal(),
            acctBal.getEndQty()
        };
        boolean isZero = true;
        for (BigDecimal amt : fields) {
            if(BigDecimal.ZERO.compareTo(amt) != 0){
                isZero = false;
                break;
            }
        }

        // The currency check runs only when every standard amount is zero. It returns false at the
        // first currency with a non-zero field, and an empty localCurList leaves the result true.
        if(isZero) {
            for (LocalCurrencyConfigVO locaCur : localCurList) {
                boolean mulLocalZero =  acctBal.getMulLocalAmt(locaCur.getBalanceField(MCT.BEGIN)).compareTo(BigDecimal.ZERO) == 0 && acctBal.getMulLocalAmt(locaCur.getBalanceField(MCT.DEBIT)).compareTo(BigDecimal.ZERO) == 0
                        && acctBal.getMulLocalAmt(locaCur.getBalanceField(MCT.CREDIT)).compareTo(BigDecimal.ZERO) == 0
                        && acctBal.getMulLocalAmt(locaCur.getBalanceField(MCT.YEAR_DEBIT)).compareTo(BigDecimal.ZERO) == 0
                        && acctBal.getMulLocalAmt(locaCur.getBalanceField(MCT.YEAR_CREDIT)).compareTo(BigDecimal.ZERO) == 0
                        && acctBal.getMulLocalAmt(locaCur.getBalanceField(MCT.END)).compareTo(BigDecimal.ZERO) == 0;
                if (!mulLocalZero) {
                    return  false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Writes one batch. It first loads existing summary rows from getSumupTab() for the batch keys
     * over periodIdList. buildBalParams turns them into parameters, and a change log keyed by data
     * id is built from those loaded rows. Only storeSumBalData runs inside the new transaction. On
     * success logList is cleared so reCalculateAcct can fill it again.
     */
    protected void updateBalance(final long orgId, final long bookTypeId, long periodId, LogList<BalanceKey> logList, List<Long> periodIdList, long startPeriodId) {
        Map<BalanceKey, List<BalanceData>> sumBalData = getBalanceData(orgId, bookTypeId, logList, periodIdList, true, getSumupTab());

        Params sumParams = new Params();
        buildBalParams(orgId, bookTypeId, periodId, logList, true, startPeriodId,sumBalData, sumParams,false);

        Map<String, DataChangeLog> dataId2Log = getBalChangeLogger().getDataId2Log(getSumupTab(), sumBalData);
        // Each batch opens its own requiresNew handle, named after the class plus "update".
        TXHandle h = TX.requiresNew(getClass().getName() + "update");
        Throwable e = null;

        try {
            try {
                storeSumBalData(true, sumParams, dataId2Log);
            } catch (Exception e1) {
                logger.error(e1);
                h.markRollback();
                throw e1;
            }
        } catch (Throwable e2) {
            e = e2;
            throw e2;
        } finally {
            if (h != null) {
                if (e != null) {
                    try {
                        h.close();
                    } catch (Throwable closeEx) {
                        e.addSuppressed(closeEx);
                    }
                } else {
                    h.close();
                }
            }
        }
        logList.clear();
    }

    /**
     * Handles a period whose summary row already existed and whose amounts changed. balIt yields
     * the later rows of the same key, curBalId is the row just handled and preEndPeriodId is its
     * end period. preBal supplies the amounts being replaced. The differences are pushed into each
     * later row, and the end-period links between consecutive rows are kept consistent.
     */
    @Override
    protected void recalDealNext(long periodId, BalanceLog logData, Iterator<BalanceData> balIt, Params params, BalanceData preBal, long curBalId, long preEndPeriodId) {
        // With no later rows, the current row is the last one, so its end period is set to
        // GLUtil.MAX_PERIOD unless it is already there.
        if(!balIt.hasNext() && preEndPeriodId != GLUtil.MAX_PERIOD.longValue()) {
            params.addUpdateEndPeriodParam(new Object[]{GLUtil.MAX_PERIOD, DateUtils.now(), curBalId});
        }

        AcctBalanceLog acctBalanceLog = (AcctBalanceLog)logData;
        BigDecimal diffDebitfor = logData.getDebitFor().subtract(preBal.getDebitFor());
        BigDecimal diffDebitlocal = logData.getDebitLocal().subtract(preBal.getDebitLocal());
        BigDecimal diffDebitqty = logData.getDebitQty().subtract(preBal.getDebitQty());
        BigDecimal diffCreditfor = logData.getCreditFor().subtract(preBal.getCreditFor());
        BigDecimal diffCreditlocal = logData.getCreditLocal().subtract(preBal.getCreditLocal());
        BigDecimal diffCreditqty = logData.getCreditQty().subtract(preBal.getCreditQty());

        // The change in end balance is the change in begin plus the change in debit minus the
        // change in credit. For example, begin unchanged, debit up 50 and credit up 20 give +30,
        // which is added to both begin and end of every later row.
        BigDecimal difffor = acctBalanceLog.getBeginFor().subtract(preBal.getBeginFor()).add(diffDebitfor).subtract(diffCreditfor);
        BigDecimal difflocal = acctBalanceLog.getBeginLocal().subtract(preBal.getBeginLocal()).add(diffDebitlocal).subtract(diffCreditlocal);
        BigDecimal diffqty = acctBalanceLog.getBeginQty().subtract(preBal.getBeginQty()).add(diffDebitqty).subtract(diffCreditqty);

        // For each extra local currency the map holds three deltas keyed by field meta id. The
        // BEGIN key holds the end-balance change, and the DEBIT and CREDIT keys hold the period
        // changes. New debit and credit are read through the balance log field names, and old ones
        // through the balance field names.
        Map<String, BigDecimal> diff = new HashMap<>(localCurList.size());
        for (LocalCurrencyConfigVO localCur : localCurList) {
            BigDecimal difDebit = logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.DEBIT)).subtract(preBal.getMulLoclAmt(localCur.getBalanceField(MCT.DEBIT)));
            BigDecimal difCredit = logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.CREDIT)).subtract(preBal.getMulLoclAmt(localCur.getBalanceField(MCT.CREDIT)));
            diff.put(localCur.getBalanceField(MCT.BEGIN).getMetaId(), acctBalanceLog.getMulLocalAmt(localCur.getBalanceField(MCT.BEGIN)).subtract(preBal.getMulLoclAmt(localCur.getBalanceField(MCT.BEGIN))).add(difDebit).subtract(difCredit));
            diff.put(localCur.getBalanceField(MCT.DEBIT).getMetaId(), difDebit);
            diff.put(localCur.getBalanceField(MCT.CREDIT).getMetaId(), difCredit);
        }

        while(balIt.hasNext()) {
            BalanceData bal = balIt.next();
            long balId = bal.getId();
            List<Object> param = new ArrayList();
            param.add(difffor);
            param.add(difflocal);
            param.add(diffqty);
            param.add(difffor);
            param.add(difflocal);
            param.add(diffqty);
            // Rows in the same year as the changed period also receive the debit and credit deltas
            // in their year totals, plus four values per currency. Rows in a later year only shift
            // begin and end, because their year totals restart at the year change. Each list ends
            // with the timestamp and then the row id.
            if(periodId / GLUtil.YEAR_PERIOD_L.longValue() == bal.getPeriodId() / GLUtil.YEAR_PERIOD_L.longValue()) {
                param.add(diffDebitfor);
                param.add(diffCreditfor);
                param.add(diffDebitlocal);
                param.add(diffCreditlocal);
                param.add(diffDebitqty);
                param.add(diffCreditqty);
                localCurList.forEach(x->{
                    param.add(diff.get(x.getBalanceField(MCT.BEGIN).getMetaId()));
                    param.add(diff.get(x.getBalanceField(MCT.BEGIN).getMetaId()));
                    param.add(diff.get(x.getBalanceField(MCT.DEBIT).getMetaId()));
                    param.add(diff.get(x.getBalanceField(MCT.CREDIT).getMetaId()));
                });
                param.add(DateUtils.now());
                param.add(balId);
                params.addUpdateCurrYBalParam(param.toArray());
            } else {
                localCurList.forEach(x->{
                    param.add(diff.get(x.getBalanceField(MCT.BEGIN).getMetaId()));
                    param.add(diff.get(x.getBalanceField(MCT.BEGIN).getMetaId()));
                });
                param.add(DateUtils.now());
                param.add(balId);
                params.addUpdateLaterYBalParam(param.toArray());
            }

            // Each row's end period must equal the next row's period. When the stored link
            // differs, the previous row (curBalId) is pointed at this row's period.
            if(bal.getPeriodId() != preEndPeriodId) {
                params.addUpdateEndPeriodParam(new Object[]{bal.getPeriodId(), DateUtils.now(), curBalId});
            }

            // Advances the pointers so the next iteration compares and relinks against this row.
            curBalId = bal.getId();
            preEndPeriodId = bal.getEndPeriodId();
            // The final later row is set to end at GLUtil.MAX_PERIOD unless it already does.
            if(!balIt.hasNext() && bal.getEndPeriodId() != GLUtil.MAX_PERIOD.longValue()) {
                params.addUpdateEndPeriodParam(new Object[]{GLUtil.MAX_PERIOD, DateUtils.now(), bal.getId()});
            }
        }
    }

    /**
     * Builds amounts for a new summary row, always in the full layout: begin, period debit/credit,
     * year debit/credit and end (18), then six per extra local currency. Begin chains from
     * preBal's end when a previous row exists; otherwise it uses the detail begin.
     */
    @Override
    protected List<BigDecimal> getNewBalAmtParam(BalanceKey pk, long periodId, BalanceLog logData, BalanceData preBal) {
        AcctBalanceLog acctBalanceLog = (AcctBalanceLog)logData;
        List<BigDecimal> param = new ArrayList(18);
        param.add(preBal == null ? acctBalanceLog.getBeginFor() : preBal.getEndFor());
        param.add(preBal == null ? acctBalanceLog.getBeginLocal() : preBal.getEndLocal());
        param.add(preBal == null ? acctBalanceLog.getBeginQty() : preBal.getEndQty());
        param.add(logData.getDebitFor());
        param.add(logData.getCreditFor());
        param.add(logData.getDebitLocal());
        param.add(logData.getCreditLocal());
        param.add(logData.getDebitQty());
        param.add(logData.getCreditQty());

        // Year totals carry over only from a previous row in the same year. Unlike
        // getUpdateBalAmtParam, having no previous row gives the period amounts rather than the
        // detail year fields.
        boolean hasPreAndSameYear = preBal != null && periodId / GLUtil.YEAR_PERIOD_L.longValue() == preBal.getPeriodId() / GLUtil.YEAR_PERIOD_L.longValue();
        if(hasPreAndSameYear) {
            param.add(preBal.getYearDebitFor().add(logData.getDebitFor()));
            param.add(preBal.getYearCreditFor().add(logData.getCreditFor()));
            param.add(preBal.getYearDebitLocal().add(logData.getDebitLocal()));
            param.add(preBal.getYearCreditLocal().add(logData.getCreditLocal()));
            param.add(preBal.getYearDebitQty().add(logData.getDebitQty()));
            param.add(preBal.getYearCreditQty().add(logData.getCreditQty()));
        } else {
            param.add(logData.getDebitFor());
            param.add(logData.getCreditFor());
            param.add(logData.getDebitLocal());
            param.add(logData.getCreditLocal());
            param.add(logData.getDebitQty());
            param.add(logData.getCreditQty());
        }

        // End uses the same begin source plus debit minus credit. For example, a previous end of
        // 1,000 with debit 200 and credit 50 gives 1,150.
        BigDecimal endfor = acctBalanceLog.getBeginFor();
        BigDecimal endlocal = acctBalanceLog.getBeginLocal();
        BigDecimal endqty = acctBalanceLog.getBeginQty();
        if(preBal != null) {
            endfor = preBal.getEndFor();
            endlocal = preBal.getEndLocal();
            endqty = preBal.getEndQty();
        }

        param.add(endfor.add(logData.getDebitFor()).subtract(logData.getCreditFor()));
        param.add(endlocal.add(logData.getDebitLocal()).subtract(logData.getCreditLocal()));
        param.add(endqty.add(logData.getDebitQty()).subtract(logData.getCreditQty()));

        // Each extra local currency gets begin, debit, credit, year debit, year credit and end,
        // chained from preBal the same way as the standard amounts.
        for (LocalCurrencyConfigVO localCur : localCurList) {
            param.add(preBal == null ? acctBalanceLog.getMulLocalAmt(localCur.getBalanceField(MCT.BEGIN))  : preBal.getMulLoclAmt(localCur.getBalanceField(MCT.END)));
            param.add(logData.getMulLocalAmt(localCur.getBalanceField(MCT.DEBIT)));
            param.add(logData.getMulLocalAmt(localCur.getBalanceField(MCT.CREDIT)));

            if(hasPreAndSameYear) {
                param.add(preBal.getMulLoclAmt(localCur.getBalanceField(MCT.YEAR_DEBIT))
                        .add(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.DEBIT))));
                param.add(preBal.getMulLoclAmt(localCur.getBalanceField(MCT.YEAR_CREDIT))
                        .add(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.CREDIT))));
            } else {
                param.add(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.DEBIT)));
                param.add(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.CREDIT)));
            }

            BigDecimal endMulLocal = acctBalanceLog.getMulLocalAmt(localCur.getBalanceField(MCT.BEGIN));
            if(preBal != null) {
                endMulLocal = preBal.getMulLoclAmt(localCur.getBalanceField(MCT.END));
            }

            param.add(endMulLocal.add(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.DEBIT))).subtract(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.CREDIT))));
        }
        return param;
    }

    /**
     * Sums the detail balances of one org, book type and period, grouping by every key column
     * except the assist group. Rows that differ only by assist group therefore merge into one, and
     * fassgrpid is returned as the constant 0. Org, book type and period are bound through ?
     * placeholders.
     */
    protected DataSet queryDetailBalance(long orgId, long booktypeId, long periodId) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select forgid,fbooktypeid,faccountid,0 fassgrpid,faccounttableid,fcurrencyid,fmeasureunitid,fcomassist1id,fcomassist2id,",new Object[0]);
        sqlBuilder.append("sum(fbeginlocal) fbeginlocal,sum(fbeginfor) fbeginfor,sum(fbeginqty) fbeginqty,sum(fdebitlocal) fdebitlocal,sum(fdebitfor) fdebitfor,",new Object[0]);
        sqlBuilder.append("sum(fdebitqty) fdebitqty,sum(fcreditlocal) fcreditlocal,sum(fcreditfor) fcreditfor,sum(fcreditqty) fcreditqty,",new Object[0]);
        sqlBuilder.append("sum(fyeardebitlocal) fyeardebitlocal,sum(fyeardebitfor) fyeardebitfor,sum(fyeardebitqty) fyeardebitqty,sum(fyearcreditlocal) fyearcreditlocal,",new Object[0]);
        sqlBuilder.append("sum(fyearcreditfor) fyearcreditfor,sum(fyearcreditqty) fyearcreditqty,",new Object[0]);
        for (LocalCurrencyConfigVO configVO : localCurList) {
            // Each extra local currency adds six sums, each aliased to its own column DbId so
            // getLogData can read it back by that name. The trailing comma is followed by the
            // fixed end columns below.
            sqlBuilder.append("sum(",new Object[0]).append(configVO.getBalanceField(MCT.BEGIN).getDbId(), new Object[0]).append(") ", new Object[0]).append(configVO.getBalanceField(MCT.BEGIN).getDbId(), new Object[0]).append(",", new Object[0]);
            sqlBuilder.append("sum(",new Object[0]).append(configVO.getBalanceField(MCT.DEBIT).getDbId(), new Object[0]).append(") ", new Object[0]).append(configVO.getBalanceField(MCT.DEBIT).getDbId(), new Object[0]).append(",", new Object[0]);
            sqlBuilder.append("sum(",new Object[0]).append(configVO.getBalanceField(MCT.CREDIT).getDbId(), new Object[0]).append(") ", new Object[0]).append(configVO.getBalanceField(MCT.CREDIT).getDbId(), new Object[0]).append(",", new Object[0]);
            sqlBuilder.append("sum(",new Object[0]).append(configVO.getBalanceField(MCT.YEAR_DEBIT).getDbId(), new Object[0]).append(") ", new Object[0]).append(configVO.getBalanceField(MCT.YEAR_DEBIT).getDbId(), new Object[0]).append(",", new Object[0]);
            sqlBuilder.append("sum(",new Object[0]).append(configVO.getBalanceField(MCT.YEAR_CREDIT).getDbId(), new Object[0]).append(") ", new Object[0]).append(configVO.getBalanceField(MCT.YEAR_CREDIT).getDbId(), new Object[0]).append(",", new Object[0]);
            sqlBuilder.append("sum(",new Object[0]).append(configVO.getBalanceField(MCT.END).getDbId(), new Object[0]).append(") ", new Object[0]).append(configVO.getBalanceField(MCT.END).getDbId(), new Object[0]).append(",", new Object[0]);
        }
        sqlBuilder.append("sum(fendlocal) fendlocal,sum(fendfor) fendfor,sum(fendqty) fendqty,sum(fcount) fcount from t_gl_balance ",new Object[0]);
        sqlBuilder.append(" where forgid=?",new Object[]{orgId});
        sqlBuilder.append(" and fbooktypeid=?",new Object[]{booktypeId});
        sqlBuilder.append(" and fperiodid=?",new Object[]{periodId});
        sqlBuilder.append(" group by forgid,fbooktypeid,faccountid,faccounttableid,fcurrencyid,fmeasureunitid,fcomassist1id,fcomassist2id",new Object[0]);
        DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"),sqlBuilder);
        // The sort is applied to the returned DataSet, giving reCalculateAcct its rows in key
        // order; fassgrpid is left out because it is constant.
        dataSet = dataSet.orderBy(new String[]{"faccountid","fcurrencyid","fmeasureunitid","fcomassist1id","fcomassist2id"});
        return dataSet;
    }
}
