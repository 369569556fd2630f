/*
 * Moves general-ledger voucher entries from old account ids to their replacement account and a
 * rebuilt dimension group, then recomputes balances for the books involved. updateVoucher parses
 * the JSON parameter and maps each new account id to the old ids that share its master id. For
 * each account book of the org and account table it queries the matching entries and rewrites them
 * in batches through updateVoucherEbtry. Each batch runs in a new transaction. reCalculate then
 * clears and reopens balance rows and reruns the balance calculator per period under a lock. The
 * accAss2assgrp cache is shared by every book and account within one call.
 */
package kd.fi.gl.service.updatevoucher;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.util.GLUtil;

public class UpdateVoucherServiceImpl implements UpdateVoucherService
{
  /**
   * The WHERE also requires the old account and group, so an entry already rewritten is not
   * matched again. Parameter order is new account, new group, entry id, old account, old group,
   * matching the param array built in updateVoucher.
   */
  private static final String SQL_VOUCHERENTRY_UPDATE = "update t_gl_voucherentry set faccountid=? ,fassgrpid=? where fentryid=? and faccountid=? and fassgrpid=?";
  /**
   * Inserts fexpiredate as the third parameter, which is why updateVoucher shifts the last three
   * positions by one for these accounts.
   */
  private static final String SQL_VOUCHERENTRY_UPDATE_RECI = "update t_gl_voucherentry set  faccountid=? ,fassgrpid=? ,fexpiredate=? where fentryid=? and faccountid=? and fassgrpid=?";
  /**
   * The "in (?" is left open on purpose; getSql appends one placeholder per account master id and
   * the closing parenthesis.
   */
  private static final String SQL_BALANCE_DELETE = "delete from t_gl_balance where forgid=? and fbooktypeid=?  and fperiodid>= ? and faccountid in (?";
  /**
   * Balance rows that start before the period but end at or after it get their end period set to
   * 99999999999, because the delete removes the rows from that period on.
   */
  private static final String SQL_BALANCE_UPDATE = "update t_gl_balance set fendperiodid=99999999999 where forgid=? and fbooktypeid=?  and fperiodid<? and fendperiodid>=? and fendperiodid <> 99999999999 and faccountid in (?";
  private static final Log logger = LogFactory.getLog(UpdateVoucherServiceImpl.class);

  @Override
  public boolean updateVoucher(String accParamStr)
  {
    
    logger.info("-----------updat ebegin--------------");
    UpdateVoucherParam accParam;
    try {
      // A parse failure is rethrown as KDBizException carrying the cause and the raw parameter
      // string.
      accParam = JSONUtils.cast(accParamStr, UpdateVoucherParam.class);
    } catch (Exception e) {
      throw new KDBizException(e.getCause(), new ErrorCode("", String.format(ResManager.loadKDString("参数转换错误：%s。", "UpdateVoucherServiceImpl_0", "fi-gl-mservice", new Object[0]), new Object[] { accParamStr })), new Object[0]);
    }

    long useOrgId = accParam.getOrg();

    // Together with the next filter, selects account rows that share a master id with a
    // replacement but are not a replacement id, i.e. the ids to rewrite.
    QFilter masterf = new QFilter("masterid", "in", accParam.getAccountMasteridSet());
    QFilter idf = new QFilter("id", "not in", accParam.getAccountIdSet());

    HashMap<Long, Set<Long>> idNew2idOlds = new HashMap<>(16);
    DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_accountview", "id,masterid", new QFilter[] { masterf, idf }, null);
    Throwable dsError = null;
    try {
      for (Row dyn : ds) {
        // The new id comes from the row's master id through getMaster2Id; rows whose master has no
        // entry are grouped under a null key.
        Long idNew = accParam.getMaster2Id().get(dyn.getLong("masterid"));
        Set<Long> set = idNew2idOlds.get(idNew);
        if (set == null) {
          set = new HashSet<>(16);
        }
        set.add(dyn.getLong("id"));
        idNew2idOlds.put(idNew, set);
      }
    }
    catch (Throwable t)
    {
      dsError = t; throw t;
    } finally {
      // Closes the dataset; if the loop already failed, a close failure is attached as suppressed
      // rather than hiding the first error.
      if (ds != null) if (dsError != null) try { ds.close(); } catch (Throwable closeError) { dsError.addSuppressed(closeError); } else ds.close(); 
    }
    QFilter orgF = new QFilter("org", "=", Long.valueOf(useOrgId));
    long tableid = accParam.getAccountTable();
    QFilter tableF = new QFilter("accounttable", "=", Long.valueOf(tableid));
    // Only books of this org that use the given account table are processed.
    DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "org,bookstype,startperiod,periodtype,startperiod.begindate", new QFilter[] { orgF, tableF });
    Map<String, Long> accAss2assgrp = new HashMap<>(16);
    for (DynamicObject book : books) {
      Date bookStartDate = book.getDate("startperiod.begindate");
      QFilter booktypeF = new QFilter("booktype", "=", Long.valueOf(book.getLong("bookstype")));
      for (AccountReplace account : accParam.getAccounts()) {
        // Defaults to the book's start period; replaced below when the account's begin date falls
        // after the book's start date.
        long accountStartPeriod = book.getLong("startperiod");
        book.getDate("startperiod.begindate");
        Map<String, Object> defaultAssgrp = account.getAssgrps();
        Date date = account.getBegindate();
        if (date.after(bookStartDate)) {
          // Uses the period that GLUtil resolves for the begin date in the book's period type, so
          // entries earlier than that period are left untouched.
          DynamicObject period = GLUtil.getPeriodByDate(date, Long.valueOf(book.getLong("periodtype")), Boolean.valueOf(false));
          accountStartPeriod = period.getLong("id");
        }
        QFilter peridoF = new QFilter("period", ">=", Long.valueOf(accountStartPeriod));

        Set<Long> oldAccounts = idNew2idOlds.get(account.getId());
        // With no old ids there is nothing to rewrite, so both the entry update and the balance
        // recalculation are skipped for this account in this book.
        if ((oldAccounts == null) || (oldAccounts.size() == 0))
        {
          continue;
        }

        QFilter accountF = new QFilter("entries.account", "in", oldAccounts);
        // Buffer of update parameter rows, flushed every 1000 rows and once more after the loop.
        List<Object[]> params = new ArrayList<>(1000);
        int i = 0;
        
        // Entries of this org and book type, from the start period on, whose account is one of the
        // old ids.
        DataSet queryDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher", "bizdate,entries.expiredate expiredate, entries.account account,entries.assgrp assgrp,entries.id entryid,entries.assgrp.value assgrpStr", new QFilter[] { orgF, booktypeF, peridoF, accountF }, null);

        Throwable queryError = null;
        try { for (Row row : queryDataSet)
          {
            i++;
            int j = 0;
            Object[] param;
            // receivable/payable accounts carry the expire date as an extra third parameter
            if (account.isReci()) {
              // For these accounts j becomes 1, so entry id, old account and old group move from
              // positions 2–4 to 3–5. A plain row is [new, group, entry, oldAcc, oldGrp]; this row
              // is [new, group, expire, entry, oldAcc, oldGrp].
              param = new Object[6];
              j++;
              // Without an expire date the voucher's business date is used instead.
              if ((row.getDate("expiredate") != null)) {
                param[2] = row.getDate("expiredate");
              } else {
                param[2] = row.getDate("bizdate");
              }
            } else {
              param = new Object[5];
            }
            long accountId = row.getLong("account");
            long assgrpId = row.getLong("assgrp");

            param[0] = account.getId();
            param[(2 + j)] = Long.valueOf(row.getLong("entryid"));
            param[(3 + j)] = Long.valueOf(accountId);
            param[(4 + j)] = Long.valueOf(assgrpId);

            // Cache key is old account and old group joined by "_", e.g. account 101 with group 0
            // gives "101_0".
            String key = getKey(Long.valueOf(accountId), Long.valueOf(assgrpId));

            // A hit reuses a group id already rebuilt earlier in this call, even under another
            // book or account.
            Long assgrpNew = accAss2assgrp.get(key);

            Map<String, Object> newAssgrpMap = new HashMap<>(defaultAssgrp.size());

            String asskey;
            if (assgrpNew == null) {
              // Group 0 means the entry had no dimensions, so the new group holds only the
              // account's non-null default values.
              if (assgrpId == 0L)
              {
                for (Map.Entry<String, Object> assistEntry : defaultAssgrp.entrySet()) {
                  Object value = assistEntry.getValue();
                  if (value != null) {
                    newAssgrpMap.put(assistEntry.getKey(), value);
                  }
                }
                assgrpNew = AccountRefUtils.rebuildAssgrpId(newAssgrpMap);
                accAss2assgrp.put(key, assgrpNew);
              }
              else {
                // Existing values win and defaults fill gaps, but only for keys in the account's
                // defaults. Defaults {A:1,B:null} with entry {A:5,C:7} give {A:5}: A keeps 5, B
                // has neither value, and C is dropped.
                Map<String, Object> assgrpMap = getAssgrpMap(row.getString("assgrpStr"));
                for (Map.Entry<String, Object> assistEntry : defaultAssgrp.entrySet()) {
                  asskey = assistEntry.getKey();
                  Object object = assgrpMap.get(asskey);
                  if ((object == null) && (assistEntry.getValue() != null)) {
                    newAssgrpMap.put(asskey, assistEntry.getValue());
                    continue;
                  }
                  if (object != null) {
                    newAssgrpMap.put(asskey, object);
                  }
                }
                assgrpNew = AccountRefUtils.rebuildAssgrpId(newAssgrpMap);
                accAss2assgrp.put(key, assgrpNew);
              }
            }
            param[1] = assgrpNew;
            params.add(param);
            // updateVoucherEbtry clears the list only after success, so the same buffer is reused
            // for the next batch.
            if (params.size() >= 1000) {
              if (account.isReci()) {
                updateVoucherEbtry(SQL_VOUCHERENTRY_UPDATE_RECI, params);
              }
              else
              {
                updateVoucherEbtry(SQL_VOUCHERENTRY_UPDATE, params);
              }
            }
          }
          // Flushes the last partial batch. It is empty when the row count was a multiple of 1000.
          if (params.size() != 0) {
            if (account.isReci()) {
              updateVoucherEbtry(SQL_VOUCHERENTRY_UPDATE_RECI, params);
            }
            else
            {
              updateVoucherEbtry(SQL_VOUCHERENTRY_UPDATE, params);
            }
          }
          // i counts the entry rows read for this account and book.
          logger.info("-----------update voucher finish--------------" + i); } catch (Throwable t) { queryError = t; throw t;
        }
        finally { if (queryDataSet != null) if (queryError != null) try { queryDataSet.close(); } catch (Throwable closeError) { queryError.addSuppressed(closeError); } else queryDataSet.close();


        }

        // Balances are keyed by the account's master id, not by the new account id.
        Set<Long> accountMasterIds = new HashSet<>(1);
        accountMasterIds.add(account.getMasterId());
        Long periodTypeId = book.getLong("periodtype");
        // Periods run from the account's start period to the latest voucher period found by
        // getAllPeriodids. A false result aborts the whole call, though entry batches already
        // written stay as they are.
        if (!reCalculate(useOrgId, book.getLong("bookstype"), accountStartPeriod, accountMasterIds, getAllPeriodids(Long.valueOf(useOrgId), Long.valueOf(book.getLong("bookstype")), periodTypeId, Long.valueOf(accountStartPeriod)))) {
          throw new KDBizException(new ErrorCode("", ResManager.loadKDString("余额重算失败。", "UpdateVoucherServiceImpl_3", "fi-gl-mservice", new Object[0])), new Object[0]);
        }

        logger.info("-----------update balance finish--------------");
      }
    }

    return true;
  }

  /**
   * The builder's capacity of 2 is only a starting size; it grows to fit both ids.
   */
  private String getKey(Long accountId, Long assgrpId)
  {
    StringBuilder sb = new StringBuilder(2);
    sb.append(accountId);
    sb.append("_");
    sb.append(assgrpId);
    return sb.toString();
  }

  private Map<String, Object> getAssgrpMap(String assgrpJson)
  {
    // The empty map is replaced by the parse result; a parse failure raises KDBizException with
    // the JSON text.
    Map assgrpMap = new HashMap(8);
    try {
      assgrpMap = JSONUtils.cast(assgrpJson, Map.class);
    } catch (Exception e) {
      throw new KDBizException(e.getCause(), new ErrorCode("", String.format(ResManager.loadKDString("核算维度解析失败：%s。", "UpdateVoucherServiceImpl_1", "fi-gl-mservice", new Object[0]), new Object[] { assgrpJson })), new Object[0]);
    }
    return assgrpMap;
  }

  private void updateVoucherEbtry(String sql, List<Object[]> params) {
    // Each batch gets its own transaction from TX.requiresNew, separate from the caller and from
    // other batches.
    TXHandle txh = TX.requiresNew();
    Throwable txError = null;
    try {
      try {
        DB.executeBatch(DBRoute.of("gl"), sql, params);
        // Clearing only after a successful execute keeps a failed batch's rows in the list.
        params.clear();
      } catch (Exception e) {
        // Marks the batch transaction for rollback before wrapping the cause in KDBizException.
        txh.markRollback();
        throw new KDBizException(e.getCause(), new ErrorCode("", ResManager.loadKDString("凭证更新失败：", "UpdateVoucherServiceImpl_2", "fi-gl-mservice", new Object[0])), new Object[0]);
      }
    } catch (Throwable t) {
      txError = t; throw t;
    } finally {
      if (txh != null) if (txError != null) try { txh.close(); } catch (Throwable closeError) { txError.addSuppressed(closeError); } else txh.close();
    }
  }

  /**
   * The delete and reopen run and close in their own transaction before the lock is requested, so
   * they are not undone if the recalculation does not run.
   */
  private boolean reCalculate(long orgId, long bookTypeId, long periodId, Set<Long> accountMasterIds, List<Long> periodids) {
    LockKey lockKey = LockKey.BalanceCal;
    TXHandle txh = TX.requiresNew();
    Throwable txError = null;
    try {
      try {
        // Each statement's parameters are the fixed values followed by the master ids, matching
        // the placeholders getSql adds.
        DB.execute(DBRoute.of("gl"), getSql(SQL_BALANCE_DELETE, accountMasterIds.size()), getParam(new Object[] { Long.valueOf(orgId), Long.valueOf(bookTypeId), Long.valueOf(periodId) }, accountMasterIds));
        DB.execute(DBRoute.of("gl"), getSql(SQL_BALANCE_UPDATE, accountMasterIds.size()), getParam(new Object[] { Long.valueOf(orgId), Long.valueOf(bookTypeId), Long.valueOf(periodId), Long.valueOf(periodId) }, accountMasterIds));
      } catch (Exception e) {
        txh.markRollback();
        throw e;
      }
    } catch (Throwable t) {
      txError = t; throw t;
    } finally {
      if (txh != null) if (txError != null) try { txh.close(); } catch (Throwable closeError) { txError.addSuppressed(closeError); } else txh.close();
    }
    // The boolean from Lock.tryLock is returned, and updateVoucher treats false as a failed
    // recalculation. Inside the lock, periods are recalculated one by one in list order for the
    // given master ids.
    return Lock.tryLock(orgId, bookTypeId, lockKey, () -> {
      ICalculator calculator = CalculatorFactory.createBalanceCalculator();
      for (Long period : periodids) {
        calculator.reCalculateByAccount(orgId, bookTypeId, period.longValue(), accountMasterIds);
      }
      logger.info("-----------update balance recalculate --------------end");
    });
  }

  private Object[] getParam(Object[] params, Set<Long> accounts) {
    // Fixed values come first and account ids after, the order in which the SQL placeholders
    // appear.
    List paramList = new ArrayList(params.length + accounts.size());
    paramList.addAll(new ArrayList(Arrays.asList(params)));
    paramList.addAll(accounts);
    return paramList.toArray();
  }

  private String getSql(String sql, int size) {
    StringBuilder sb = new StringBuilder(sql);
    // With size 3, "in (?" gains ",?,?" and then ")", giving "in (?,?,?)".
    for (int i = 1; i < size; i++) {
      sb.append(",?");
    }
    sb.append(")");
    return sb.toString();
  }

  private List<Long> getAllPeriodids(Long orgId, Long bookTypeId, Long periodTypeId, Long startPeriodId) {
    List periodIds = new ArrayList(1);
    Long vperiodId = getMaxVchPeriodId(orgId.longValue(), bookTypeId.longValue());
    // With no counted voucher in the book, only the start period is recalculated.
    if (vperiodId == null) {
      periodIds.add(startPeriodId);
      return periodIds;
    }
    QFilter ftypeId = new QFilter("periodtype", "=", periodTypeId);
    QFilter fid1 = new QFilter("id", ">=", startPeriodId);
    QFilter fid2 = new QFilter("id", "<=", vperiodId);
    // Sorted by id; if the latest voucher period lies before the start period, the list is empty
    // and no period is recalculated.
    DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_period", "id", new QFilter[] { fid1, fid2, ftypeId }, "id");

    Throwable dsError = null;
    try {
      for (Row row : ds) {
        periodIds.add(row.getLong("id"));
      }
    }
    catch (Throwable t) {
      dsError = t; throw t;
    } finally {
      if (ds != null) if (dsError != null) try { ds.close(); } catch (Throwable closeError) { dsError.addSuppressed(closeError); } else ds.close();
    }
    return periodIds;
  }

  private Long getMaxVchPeriodId(long orgId, long btId) {
    // Takes the highest period among this book's vouchers, leaving out those with bill status 'A'.
    return (Long)DB.query(DBRoute.of("gl"), "select max(fperiodid) endperiod from t_gl_voucher where forgid=? and fbooktypeid=? and fbillstatus!='A'", new Object[] { Long.valueOf(orgId), Long.valueOf(btId) }, new ResultSetHandler()
    {
      public Object handle(ResultSet resultSet) throws Exception
      {
        // Returns null when the query gives no row at all.
        if (resultSet.next()) {
          long endPeriod = resultSet.getLong("endperiod");
          // max() yields a NULL row when there are no matching vouchers
          if (!resultSet.wasNull()) {
            return Long.valueOf(endPeriod);
          }
        }

        return null;
      }
    });
  }
}
