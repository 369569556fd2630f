/*
 * Matches unsettled entries from gl_acccurrent against each other, first in first out, for the
 * scheme held in a ReciprocalContext. getMinAmt first sums, per base key, the positive balances of
 * the filtered entries. autoWriteOff then streams the same entries ordered by account, assgrp,
 * currency, bizdate and id. writeOff and loopWriteOff match each entry against earlier entries of
 * opposite sign, which are held in two queues, and RcpWriteOffUtils records each match in the
 * shared context. Every 1000 logs, and once after the last row, zero-balance records are dropped
 * and the logs and new balances are saved in a new transaction.
 */
package kd.fi.gl.reciprocal;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.MultiIndexTreeCache;

/**
 * Each instance works on one ReciprocalContext, and all methods read the scheme from it and write
 * logs and records back into it.
 */
public class FifoAutoWriteOffService {

  private static final Log logger = LogFactory.getLog(FifoAutoWriteOffService.class);

  /**
   * A distributed cache in the writeoff module, filled by the instance initializer below;
   * delBalZeroRecords uses it to keep a running write-off counter.
   */
  private DistributeCache cache;

  {
    cache = CacheHelper.getDistributeCache(CacheModule.writeoff);
  }

  /**
   * Query columns for gl_acccurrent: ids of the dimensions, both balances in original and local
   * currency, and the voucher links that the optional voucher filter joins on.
   */
  private static final String SELECTFIELDS =
      "id, org.id org, booktype.id booktype, accounttable.id accounttable, period.id period, account.id account, assgrp.id assgrp, "
          + "assgrp.value assval, currency.id currency,amountfor,amountbalfor,localcurrency,amount,amountbal,masterid,voucherid,voucherentry";

  /**
   * Output columns after the voucher join; voucherid and voucherentry are left out because
   * getRecord does not read them.
   */
  private static final String[] SELECTFIELDSALIAS =
      new String[] {"id", "org", "booktype", "accounttable", "period", "account", "assgrp",
          "assval", "currency", "amountfor", "amountbalfor", "localcurrency", "amount", "amountbal",
          "masterid"};

  /**
   * Parameters are bound in this order: local balance, original balance, status, modify time,
   * writer, masterid; reWriteReciprocalRecord builds its arrays to match.
   */
  private static final String UPDATE_ACCCURRENT_SQL =
      "UPDATE T_GL_ACCCURRENT SET FAMOUNTBAL=?, FAMOUNTBALFOR=?, FSTATUS=?, FMODIFYTIME=?, FWRITEOFFPERSONID=? WHERE FMASTERID=?";

  private ReciprocalContext ctx;

  public FifoAutoWriteOffService(ReciprocalContext context) {
    this.ctx = context;
  }

  /**
   * 先进先出法自动核销，按科目、核算维度、币别、业务日期、id排序处理
   */
  public void autoWriteOff() {

    // The permission filter is added after the scheme filters, so getMinAmt and the main query use
    // the same list.
    List<QFilter> filters = this.getFilters(ctx.getScheme());
    filters.add(getPermQFilter(ctx));
    MultiIndexTreeCache<Map<String, ThreeTuple<Integer, BigDecimal, BigDecimal>>> groupByMinAmt =
        this.getMinAmt(filters);

    DataSet filterVoucherDt = ReciprocalUtils.getFilterVoucherDt(ctx.getScheme()); // 过滤凭证分录
    DataSet queryDs = null;
    DataSet ds = null;
    try {
      String selFields =
          CommonAssistUtil.appendComAssistField(false, ctx.getScheme().getAccountTableId(),
              SELECTFIELDS);
      // The sort keeps entries with the same account, assgrp and currency together and puts older
      // bizdate first, which gives the first-in-first-out order.
      ds = QueryServiceHelper.queryDataSet("FifoAutoWriteOffService.autoWriteOff",
          "gl_acccurrent", selFields, filters.toArray(new QFilter[0]),
          " account asc, assgrp asc, currency asc, bizdate asc, id asc");
      // Keeps the unjoined dataset so that the finally block can close it after ds has been
      // replaced by the join result.
      queryDs = ds;
      if (filterVoucherDt != null) {
        List<String> selFieldLst = Splitter.on(",").splitToList(CommonAssistUtil
            .appendComAssistField(false, ctx.getScheme().getAccountTableId(), SELECTFIELDSALIAS));
        // Inner join, so only entries whose voucher and voucher entry appear in the filter dataset
        // stay in the stream.
        ds = ds.join(filterVoucherDt).on("voucherid", "fvoucherid").on("voucherentry", "vchentryid")
            .select(selFieldLst.toArray(new String[0])).finish();
      }
      // buyerQueue holds entries with remaining non-negative balances and writeoffQueue holds
      // those with non-positive balances; an entry with mixed signs sits in both.
      Deque<ReciprocalRecord> buyerQueue = new LinkedList<>();
      Deque<ReciprocalRecord> writeoffQueue = new LinkedList<>();
      int capacityLimit = BillParamService.capacityLimitByFifoAutoWriteOff();
      String clearingKey = null;
      while (ds.hasNext()) {
        // Checked before each row, so the exception fires once either queue reached the configured
        // limit from earlier rows of the same base key.
        if (buyerQueue.size() >= capacityLimit || writeoffQueue.size() >= capacityLimit) {
          throw new KDBizException(
              ResManager.loadKDString("自动核销数据超过限制数据量“%s”，请缩小查询范围。",
                  "FifoAutoWriteOffService_0", "fi-gl-common", new Object[] {capacityLimit}));
        }
        Row row = ds.next();
        ReciprocalRecord curRecord = getRecord(row);
        // Queues are cleared whenever the base key changes, so an entry only meets queued entries
        // with the same key; loopWriteOff checks the key again.
        if (!Objects.equals(curRecord.getBaseKey(), clearingKey)) {
          buyerQueue.clear();
          writeoffQueue.clear();
          clearingKey = curRecord.getBaseKey();

        }
        writeOff(curRecord, buyerQueue, writeoffQueue, groupByMinAmt);
        // Saves when 1000 or more logs are pending, or on the last row if any log is pending;
        // otherwise the next row is read.
        if (ctx.getReciprocalLogs().size() < 1000 && (ds.hasNext() || ctx.getReciprocalLogs().size() <= 0)) {
          continue;
        }
        // Zero-balance records are removed from the context before the logs and balances are
        // written.
        delBalZeroRecords();
        // Each batch commits in its own transaction; an error marks it for rollback and is
        // rethrown as a system error, which stops the loop.
        try (TXHandle handler = TX.requiresNew()) {
          try {
            RcpWriteOffUtils.saveReciprocalLog(ctx);
            this.reWriteReciprocalRecord(ctx);
          } catch (Exception e) {
            handler.markRollback();
            throw new KDBizException(GLErrorCode.SYS_ERR, e);
          }
        }

      }
      // Handles zero-balance records from the last batch, including the case where no log was
      // pending and nothing was saved.
      delBalZeroRecords();
    } finally {
      if (ds != null) {
        ds.close();
      }
      if (queryDs != null && queryDs != ds) {
        queryDs.close();
      }
      if (filterVoucherDt != null) {
        filterVoucherDt.close();
      }
    }
  }

  /**
   * Matches one entry against the queues, then queues any remaining balance and lowers the base
   * key's summed positive balance by what a non-positive entry used up.
   */
  private void writeOff(ReciprocalRecord curRecord, Deque<ReciprocalRecord> buyerQueue,
      Deque<ReciprocalRecord> writeoffQueue,
      MultiIndexTreeCache<Map<String, ThreeTuple<Integer, BigDecimal, BigDecimal>>> groupByMinAmt) {
    Object[] baseKey = curRecord.getBaseKey().split("-");
    Map<String, ThreeTuple<Integer, BigDecimal, BigDecimal>> retrieval =
        groupByMinAmt.retrieval(baseKey);
    // Entries whose key had no summary in getMinAmt are skipped and never queued.
    if (Objects.isNull(retrieval)) {
      return;
    }
    ThreeTuple<Integer, BigDecimal, BigDecimal> buyer = retrieval.get("buyer");
    if (Objects.isNull(buyer)) {
      return;
    }
    // Once the summed positive balances are both zero, the entry is set to null so later entries
    // of this key return early; the current entry still goes on with the tuple it already read.
    if (buyer.item2.compareTo(BigDecimal.ZERO) == 0
        && buyer.item3.compareTo(BigDecimal.ZERO) == 0) {
      retrieval.put("buyer", null);
    }
    // A record with both balances zero also takes this branch and is matched against
    // writeoffQueue.
    if (curRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) >= 0
        && curRecord.getAmountBal().compareTo(BigDecimal.ZERO) >= 0) {
      // 循环writeoffQueue
      loopWriteOff(curRecord, writeoffQueue);
    }
    else if (curRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) <= 0
        && curRecord.getAmountBal().compareTo(BigDecimal.ZERO) <= 0) {
      // 原币、本币余额均不为正，循环buyerQueue
      loopWriteOff(curRecord, buyerQueue);
    } else {
      // 原币、本币余额一正一负，两个队列都循环
      loopWriteOff(curRecord, writeoffQueue);
      loopWriteOff(curRecord, buyerQueue);
    }
    // A fully settled record is not queued; a record with one balance of each sign goes into both
    // queues so it can meet either side.
    if (curRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) != 0
        || curRecord.getAmountBal().compareTo(BigDecimal.ZERO) != 0) {
      if (curRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) >= 0
          && curRecord.getAmountBal().compareTo(BigDecimal.ZERO) >= 0) {
        buyerQueue.add(curRecord);
      } else if (curRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) <= 0
          && curRecord.getAmountBal().compareTo(BigDecimal.ZERO) <= 0) {
        writeoffQueue.add(curRecord);
      } else {
        buyerQueue.add(curRecord);
        writeoffQueue.add(curRecord);
      }
    }
    // Consumed amount is |amount| minus |remaining balance|. For example, amountFor -100 with
    // amountBalFor -30 used 70, so a summed original balance of 500 becomes 430.
    if(curRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) <= 0
        || curRecord.getAmountBal().compareTo(BigDecimal.ZERO) <= 0) {
      BigDecimal remainAmtBalFor = buyer.item2;
      if(curRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) <= 0) {
          remainAmtBalFor = buyer.item2.subtract(curRecord.getAmountFor().abs().subtract(curRecord.getAmountBalFor().abs()));
      }
      BigDecimal remainAmtBal = buyer.item3;
      if(curRecord.getAmountBal().compareTo(BigDecimal.ZERO) <= 0) {
        remainAmtBal = buyer.item3.subtract(curRecord.getAmount().abs().subtract(curRecord.getAmountBal().abs()));
      }
      // Keeps the direction item1 from getMinAmt and replaces the null set above if that branch
      // ran.
      retrieval.put("buyer", new ThreeTuple<Integer, BigDecimal, BigDecimal>(buyer.item1, remainAmtBalFor, remainAmtBal));
    }
  }

  /**
   * Walks the queue from its oldest entry and writes the given record off against each matching
   * entry until its own balances are both zero.
   */
  private void loopWriteOff(ReciprocalRecord posRecord, Deque<ReciprocalRecord> negativeQueue) {
    Iterator<ReciprocalRecord> iterator = negativeQueue.iterator();
    while (iterator.hasNext()) {
      ReciprocalRecord negRecord = iterator.next();
      // A null element ends the walk.
      if (Objects.isNull(negRecord)) {
        break;
      } else {
        // Queue entries already settled in both currencies are removed as they are met.
        if (negRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) == 0
            && negRecord.getAmountBal().compareTo(BigDecimal.ZERO) == 0) {
          iterator.remove();
          continue;
        }
      }
      // Skips the record itself, since a mixed-sign record can be in both queues, and any entry
      // from another base key.
      if (negRecord.getId().equals(posRecord.getId())
          || !negRecord.getBaseKey().equals(posRecord.getBaseKey())) {
        continue;
      }
      BigDecimal posAmountBalFor = posRecord.getAmountBalFor();
      BigDecimal posAmountBal = posRecord.getAmountBal();
      BigDecimal negAmountBalFor = negRecord.getAmountBalFor();
      BigDecimal negAmountBal = negRecord.getAmountBal();
      // Skips pairs rejected by the four RcpWriteOffUtils tests, which compare the two records'
      // original balances and local balances. A product of two balances is zero when either one is
      // zero.
      if (RcpWriteOffUtils.isEitherZero(negAmountBalFor, posAmountBalFor)
          && RcpWriteOffUtils.isSameDc(negAmountBal, posAmountBal)
          || RcpWriteOffUtils.isEitherZero(negAmountBal, posAmountBal)
              && RcpWriteOffUtils.isSameDc(negAmountBalFor, posAmountBalFor)
          || RcpWriteOffUtils.isZero(posAmountBalFor.multiply(negAmountBalFor))
              && RcpWriteOffUtils.isZero(posAmountBal.multiply(negAmountBal))
          || RcpWriteOffUtils.isSameDc(posAmountBalFor, negAmountBalFor)
              && RcpWriteOffUtils.isSameDc(posAmountBal, negAmountBal)) {
        continue;
      }
      RcpWriteOffUtils.generateWriteOffLog(negRecord, posRecord, this.ctx, Boolean.FALSE);
      // Balances are checked again after the log is generated; a queued entry settled in both
      // currencies is dropped from the queue.
      if (negRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) == 0
          && negRecord.getAmountBal().compareTo(BigDecimal.ZERO) == 0) {
        iterator.remove();
      }
      if (posRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) == 0
          && posRecord.getAmountBal().compareTo(BigDecimal.ZERO) == 0) {
        break;
      }
    }
  }

  /**
   * Builds a record from one row; it reads the common assist columns that appendComAssistField
   * added for the row's account table, each as a long under its assist key.
   */
  public ReciprocalRecord getRecord(Row row) {
    ReciprocalRecord record = new ReciprocalRecord();
    record.setId(row.getLong("id"));
    record.setMasterId(row.getLong("masterid"));
    record.setOrg(row.getLong("org"));
    record.setBookType(row.getLong("booktype"));
    record.setAccountTable(row.getLong("accounttable"));
    record.setAccount(row.getLong("account"));
    record.setAssgrp(row.getLong("assgrp"));
    String assgrpVal = row.getString("assval");
    // assval is parsed as a JSON object only when it is not empty; otherwise the record keeps no
    // assist values.
    if (StringUtils.isNotEmpty(assgrpVal)) {
      record.setAssgrpVals(JSONObject.parseObject(assgrpVal));
    }
    ComAssistTable comAssistTable = ComAssistTable.get(row.getLong("accounttable"));
    for (CommonAssist rcpCommonAssist : comAssistTable.getRcpCommonAssists()) {
      record.putRcpComAssist(rcpCommonAssist.key, row.getLong(rcpCommonAssist.key));
    }
    record.setCurrency(row.getLong("currency"));
    record.setAmountFor(row.getBigDecimal("amountfor"));
    record.setAmountBalFor(row.getBigDecimal("amountbalfor"));
    record.setLocalCurrency(row.getLong("localcurrency"));
    record.setAmount(row.getBigDecimal("amount"));
    record.setAmountBal(row.getBigDecimal("amountbal"));
    record.setPeriod(row.getLong("period"));
    return record;
  }

  /**
   * 获取各dimensionKey下借方余额汇总
   * 
   * @param filters 条件
   * @return 格式为<dimensionKey, <buyer, <原币方向, 原币借方余额, 本位币借方余额>>>
   */
  private MultiIndexTreeCache<Map<String, ThreeTuple<Integer, BigDecimal, BigDecimal>>> getMinAmt(
      List<QFilter> filters) {

    // The cache is keyed by the base key split on "-"; the name and 1000000 are passed to the
    // MultiIndexTreeCache constructor.
    MultiIndexTreeCache<Map<String, ThreeTuple<Integer, BigDecimal, BigDecimal>>> groupByAmt =
        new MultiIndexTreeCache<Map<String, ThreeTuple<Integer, BigDecimal, BigDecimal>>>(
            "fifoAutoWriteAmt_groupByAmt", 1000000);
    String selFields =
        CommonAssistUtil.appendComAssistField(false, ctx.getScheme().getAccountTableId(),
            SELECTFIELDS);
    // Same filters as the main query, but unsorted and without the voucher join, so the sums can
    // include entries that the join later drops.
    try (DataSet ds = QueryServiceHelper.queryDataSet(
        "LoadRcpRecordUtils.getMinAmt", "gl_acccurrent",
        selFields, filters.toArray(new QFilter[0]), null);) {
      while (ds.hasNext()) {
        Row row = ds.next();
        ReciprocalRecord record = getRecord(row);
        Object[] dimensionKey = record.getBaseKey().split("-");
        // 原币、本币余额
        BigDecimal amountbalfor = record.getAmountBalFor();
        BigDecimal amountbal = record.getAmountBal();
        // Only entries negative in both currencies are left out; mixed-sign entries add their
        // positive part.
        if (amountbalfor.compareTo(BigDecimal.ZERO) < 0
            && amountbal.compareTo(BigDecimal.ZERO) < 0) {
          // 原币、本币余额都小于0的不计入借方
          continue;
        }
        // 作为借方
        this.buyerAmt(dimensionKey, amountbalfor, amountbal, groupByAmt, "buyer");
      }
    }
    return groupByAmt;
  }

  /**
   * Adds the positive parts of one entry's balances to the tuple under type for the key, creating
   * the map or tuple on first use.
   */
  private void buyerAmt(Object[] dimensionKey, BigDecimal amountbalfor, BigDecimal amountbal,
      MultiIndexTreeCache<Map<String, ThreeTuple<Integer, BigDecimal, BigDecimal>>> groupByAmt,
      String type) {
    Map<String, ThreeTuple<Integer, BigDecimal, BigDecimal>> retrieval =
        groupByAmt.retrieval(dimensionKey);
    // Direction is 1 for a positive original balance, otherwise -1, and each new entry replaces
    // the direction stored before. For balances (50, -10) the tuple gains 50 original and 0 local.
    Integer dc = amountbalfor.compareTo(BigDecimal.ZERO) > 0 ? 1 : -1;
    BigDecimal balfor = amountbalfor.compareTo(BigDecimal.ZERO) > 0 ? amountbalfor : BigDecimal.ZERO;
    BigDecimal bal = amountbal.compareTo(BigDecimal.ZERO) > 0 ? amountbal : BigDecimal.ZERO;
    if (Objects.isNull(retrieval)) {
      retrieval = new HashMap<>(2);
      retrieval.put(type, new ThreeTuple<Integer, BigDecimal, BigDecimal>(dc, balfor, bal));
      groupByAmt.addData(retrieval, dimensionKey);
    } else {
      ThreeTuple<Integer, BigDecimal, BigDecimal> threeTuple = retrieval.get(type);
      if (Objects.isNull(threeTuple)) {
        retrieval.put(type, new ThreeTuple<Integer, BigDecimal, BigDecimal>(dc, balfor, bal));
      } else {
        retrieval.put(type, new ThreeTuple<Integer, BigDecimal, BigDecimal>(dc,
            threeTuple.item2.add(balfor), threeTuple.item3.add(bal)));
      }
    }
  }

  /**
   * Always filters by org, booktype, status 0 or 1 and uneffectivedate; the other filters are
   * added only when the scheme supplies non-empty values.
   */
  private List<QFilter> getFilters(ReciprocalScheme scheme) {
    List<QFilter> lstFilters = new ArrayList<>();
    lstFilters.add(new QFilter("org", "=", scheme.getOrg()));
    lstFilters.add(new QFilter("booktype", "=", scheme.getBookType()));
    if (scheme.getAccountList().size() > 0) {
      lstFilters.add(new QFilter("account", "in", scheme.getAccountList()));
    }
    // For write-off type 1 the accounts picked on the page are added as a second account filter,
    // so both account lists must match.
    if (scheme.getWriteOffType() == 1 && scheme.getAccountListFromPage() != null
        && !scheme.getAccountListFromPage().isEmpty()) {
      lstFilters.add(new QFilter("account", "in", scheme.getAccountListFromPage()));
    }
    if (scheme.getCurrencyList().size() > 0) {
      lstFilters.add(new QFilter("currency", "in", scheme.getCurrencyList()));
    }
    lstFilters.add(new QFilter("status", "in", Arrays.asList("0", "1")));
    lstFilters.add(new QFilter("uneffectivedate", "=", BalanceTransferUtils.getEndDate()));
    if (scheme.getAssgrpIdList() != null && scheme.getAssgrpIdList().size() > 0) {
      lstFilters.add(new QFilter("assgrp", "in", scheme.getAssgrpIdList()));
    }
    if (scheme.getReciprocalIdList() != null && scheme.getReciprocalIdList().size() > 0) {
      lstFilters.add(new QFilter("id", "in", scheme.getReciprocalIdList()));
    }
    // A period bound also limits bookeddate, using the start date of the start period and the end
    // date of the end period.
    if (scheme.getStartPeriod() != null && scheme.getStartPeriod() > 0) {
      lstFilters.add(new QFilter("period", ">=", scheme.getStartPeriod()));
      lstFilters.add(new QFilter("bookeddate", ">=",
          PeriodService.getPeriodDate(scheme.getStartPeriod()).item1));
    }
    if (scheme.getEndPeriod() != null && scheme.getEndPeriod() > 0) {
      lstFilters.add(new QFilter("period", "<=", scheme.getEndPeriod()));
      lstFilters.add(
          new QFilter("bookeddate", "<=", PeriodService.getEndDate(scheme.getEndPeriod())));
    }
    // Each common assist entry becomes an "in" filter on its key.
    if (Objects.nonNull(scheme.getComAssistFilterMap()) && scheme.getComAssistFilterMap().size() > 0)
      scheme.getComAssistFilterMap().forEach((k, v) -> {
        lstFilters.add(new QFilter(k, "in", v));
      });
    return lstFilters;
  }

  /**
   * 回写未核销分录表，成功的映射表
   */
  protected void reWriteReciprocalRecord(ReciprocalContext context) {
    // Writes the balances and status of matched records to t_gl_acccurrent by masterid; records
    // with masterid 0 get no update.
    List<ReciprocalRecord> lstSuccessRecords = context.getSuccessRecords();
    Date modifyDate = TimeServiceHelper.now();
    List<Object[]> updateParams = new ArrayList<>(1024);
    Long zeroId = 0L;
    // The orgs collected here set the forgid sharding hint, so the batch update is routed to the
    // shards holding those orgs.
    Set<Long> orgIds = new HashSet<>(lstSuccessRecords.size());
    for (ReciprocalRecord record : lstSuccessRecords) {
      if (zeroId.equals(record.getMasterId())) {
        continue;
      }
      updateParams.add(new Object[] {record.getAmountBal(), record.getAmountBalFor(),
          record.getStatus(), modifyDate, context.getWriter(), record.getMasterId()});
      orgIds.add(record.getOrg());
    }
    if (!updateParams.isEmpty()) {
      try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent",
          new HintCondition("forgid", "in", orgIds)).prepareShardingIndex();) {
        DB.executeBatch(DBRoute.of("fi"), UPDATE_ACCCURRENT_SQL, updateParams);
        // The success list is cleared only when an update ran; if every record had masterid 0 the
        // list is left as it is.
        lstSuccessRecords.clear();
      }
    }
  }

  /**
   * Removes records that reached zero balance from the context and, for write-off type 1, adds the
   * success count to a cached running total.
   */
  private void delBalZeroRecords() {
    List<ReciprocalRecord> balZeroRecords = ctx.getBalZeroRecords();
    if (ctx.getScheme().getWriteOffType() == 1) {
      // The key is org id followed by book type id and a fixed suffix; the cached value is a
      // number kept as a string, starting from 0 when empty.
      String key = ctx.getScheme().getOrg() + "" + ctx.getScheme().getBookType() + "haswriteoffcount";
      String writeOffCount = cache.get(key);
      int num = StringUtils.isEmpty(writeOffCount) ? 0 : Integer.parseInt(writeOffCount);
      cache.put(key, num + ctx.getSuccessWriteOffSize().get() + "");
    }
    Set<Long> excludeIds = null;
    // In simulation, records whose local balance is not zero are passed as excluded ids to
    // removeRecords.
    if (ctx.IsSimulate()) {
      excludeIds = balZeroRecords.stream()
          .filter(x -> x.getAmountBal().compareTo(BigDecimal.ZERO) != 0).map(x -> x.getId())
          .collect(Collectors.toSet());
    }
    ctx.removeRecords(balZeroRecords, excludeIds);
    // Cleared after removal so the next batch starts with an empty list.
    balZeroRecords.clear();
  }

  /**
   * Builds the special permission filter, or returns null when checkSpecialPerm gives no rule id.
   */
  private QFilter getPermQFilter(ReciprocalContext context) {
    try {
      // The time and user services are created by reflection from class names in the scheme, so
      // those classes need public no-argument constructors.
      ITimeService timeService = (ITimeService) Class.forName(context.getScheme().getTimeService()).newInstance();
      IUserService userService = (IUserService) Class.forName(context.getScheme().getUserService()).newInstance();
      String ruleId = ReciprocalUtils.checkSpecialPerm(true);
      if (!StringUtils.isNotEmpty(ruleId)) {
        return null;
      }
      return ReciprocalUtils.getSpecialPermFilter(ruleId, timeService, userService);
    } catch (Exception e) {
      // Any failure, including reflection errors, is logged and rethrown as a system error.
      logger.error(e.toString());
      throw new KDBizException(GLErrorCode.SYS_ERR, e);
    }
  }
}
