/*
 * Loads ledger balances for an account-table switch into the shared context. First it narrows the
 * old accounts to those whose balances must move. It then reads their balance rows, and the rows
 * the mapped new accounts already hold from the switch period on, in both gl_balance and
 * gl_acctbalance. handle must store the narrowed old ids in the context before any query runs,
 * because both filter builders read them back from there. Every row becomes a BalData through
 * buildBalData; new-account rows are keyed by getBalKey.
 */
package kd.fi.gl.accountref.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.AssGrpDefaultVal;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accountref.constant.AcctSumBalContext;
import kd.fi.gl.accountref.constant.BalData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.util.GLUtil;

public class BalanceDataHandler extends AbstractBalDataHandler {
  private static final String ASSVAL = "assval";
  private static final String SORT_FIELDS =
      "account,currency,assgrp,measureunit,period";
  private static final String PERIODYEAR = "periodyear";
  private static final String ASSTACTITEM_FLEXFIELD = "asstactitem.flexfield";
  /**
   * Aliases assgrp.value as assval and period.periodyear as periodyear, so buildBalData reads them
   * under those names.
   */
  private static final String SELECT_FIELDS =
      "id, account, assgrp, assgrp.value assval, currency, measureunit, period, endperiod, period.periodyear periodyear, count,"
          + "beginqty, beginfor, beginlocal,"
          + "debitfor, debitlocal, debitqty, creditfor, creditlocal, creditqty,"
          + "yeardebitqty, yeardebitfor, yeardebitlocal, yearcreditqty, yearcreditfor, yearcreditlocal,"
          + "endqty, endfor, endlocal";

  /**
   * Lacks assgrp and assval; queryNewAcctSumBalanceData adds both columns so that buildBalData and
   * getBalKey can read these rows like gl_balance rows.
   */
  private static final String SUM_SELECT_FIELDS =
      "id, account, currency, measureunit, period, endperiod, period.periodyear periodyear, count,"
          + "beginqty, beginfor, beginlocal,"
          + "debitfor, debitlocal, debitqty, creditfor, creditlocal, creditqty,"
          + "yeardebitqty, yeardebitfor, yeardebitlocal, yearcreditqty, yearcreditfor, yearcreditlocal,"
          + "endqty, endfor, endlocal";

  @Override
  public void handle(SingleAccountRefContext context) {
    // An empty result closes the context and returns before any balance query runs.
    Set<Long> oldActIds = checkValidateAccount(context);
    if (oldActIds.isEmpty()) {
      context.setClosed(true);
      return;
    }
    // This must come before the queries, since getOldAcctBalanceFilter and getNewAcctBalanceFilter
    // read the narrowed set from the context.
    context.setOldAccountIds(oldActIds);

    try (DataSet resultSet = queryOldAcctBalanceData(context)) {
      for (Row row : resultSet) {
        BalData balData = buildBalData(context, row, true);
        context.addOldBalData(balData);
      }
    }

    try (DataSet resultSet = queryNewAcctBalanceData(context)) {
      for (Row row : resultSet) {
        BalData balData = buildBalData(context, row, false);
        // The key leaves out period, so rows of one account, currency, assgrp and unit in
        // different periods share a key; the query sorts them by period last.
        context.addExistNewAcctBalDatas(getBalKey(row), balData);
      }
    }
    initAcctSumBalData(context);
  }

  /**
   * Fills the summary context from gl_acctbalance, where assgrp is the constant 0, so keys here
   * always carry assgrp 0.
   */
  protected void initAcctSumBalData(SingleAccountRefContext context) {
    AcctSumBalContext sumBalCtx = context.getAcctSumBalCtx();
    try (DataSet resultSet = queryNewAcctSumBalanceData(context)) {
      for (Row row : resultSet) {
        BalData balData = buildBalData(context, row, false);
        sumBalCtx.addExistNewAcctBalDatas(getBalKey(row), balData);
      }
    }
  }

  /**
   * 校验科目表
   *
   */
  protected Set<Long> checkValidateAccount(SingleAccountRefContext context) {
    // Maps each queried old account to its new account, then walks each new account back to all
    // its old ids. It keeps an old id only if it was among the queried old accounts and
    // checkNeedBalTrans says its balances must move. Old accounts with no mapping drop out.
    Set<Long> newAccountIds = new HashSet<>(1024);
    AccountTableRef accountTableRef = context.getAcctTblRef();
    Set<Long> oldAccontIds = context.getOldAccountIds();
    Map<Long, DynamicObject> oldAcctIds = BalanceTransferUtils.queryAccountInfos(oldAccontIds, false);
    for (Long oldAcctId : oldAcctIds.keySet()) {
      Long newAccountId = accountTableRef.getNewAccountId(oldAcctId);
      if (null != newAccountId) {
        newAccountIds.add(newAccountId);
      }
    }
    Map<Long, DynamicObject> newAcctIds = BalanceTransferUtils.queryAccountInfos(newAccountIds, false);
    Set<Long> oldActIds = new HashSet<>(1024);
    for (Map.Entry<Long, DynamicObject> entry : newAcctIds.entrySet()) {
      Long newAccountId = entry.getKey();
      DynamicObject newAccount = entry.getValue();
      Set<Long> oldIds = accountTableRef.getOldAccountIds(newAccountId);
      for (Long oldId : oldIds) {
        DynamicObject oldAccount = oldAcctIds.get(oldId);
        // An old id mapped to the same new account but outside the context's set is skipped.
        if (null == oldAccount) {
          continue;
        }
        if (!checkNeedBalTrans(context, newAccount, oldAccount)) {
          continue;
        }
        oldActIds.add(oldId);
      }
    }
    return oldActIds;
  }

  /**
   * Returns false only when both accounts share a master id, have the same number of assist
   * fields, have no default assgrp for any new field, and have every new field among the old ones.
   * Example: masters equal, new [a,b], old [a,c], no defaults: retainAll leaves [a], and 1 != 2
   * gives true.
   */
  private boolean checkNeedBalTrans(SingleAccountRefContext context, DynamicObject newAccount, DynamicObject oldAccount) {
    long newMasterId = newAccount.getLong("masterid");
    long oldMasterId = oldAccount.getLong("masterid");
    if (newMasterId != oldMasterId) {
      return true;
    }
    List<String> newAssists = getFlexFields(newAccount);
    List<String> oldAssists = getFlexFields(oldAccount);
    int newSize = newAssists.size();
    if (newSize != oldAssists.size()) {
      return true;
    }
    long oldId = oldAccount.getLong("id");
    AssGrpDefaultVal defAssVal = context.getAcctTblRef().getNewDefaultAssgrp(oldId);
    for (String assist : newAssists) {
      if (defAssVal.getDefaultAssgrpId(assist) != null) {
        return true;
      }
    }
    // retainAll changes newAssists, which is a local list built by getFlexFields, so no account
    // data is altered.
    newAssists.retainAll(oldAssists);
    int retainSize = newAssists.size();
    return newSize != retainSize;
  }

  /**
   * Keeps entry order and duplicates; checkNeedBalTrans compares sizes, so each entry counts.
   */
  private List<String> getFlexFields(DynamicObject account) {
    DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
    List<String> lstFields = new ArrayList<>(assistEntry.size());
    for (DynamicObject assistRow : assistEntry) {
      String fieldName = assistRow.getString(ASSTACTITEM_FLEXFIELD);
      lstFields.add(fieldName);
    }
    return lstFields;
  }

  /**
   * 构建余额数据
   *
   */
  protected BalData buildBalData(SingleAccountRefContext context, Row row, boolean isOldData) {
    BalData balData = new BalData();
    balData.setId(row.getLong("id"));
    // The balance table's account column holds master ids, not account ids.
    Long masterId = row.getLong("account");
    balData.setAcctMasterId(masterId);
    if (isOldData) {
      // Only old rows get a concrete account id, looked up in the account cache by master id; new
      // rows leave it unset.
      balData.setAcctPKId(context.getAccountCache().getOldAccountId(masterId));
    }
    balData.setAssgrpId(row.getLong("assgrp"));
    balData.setAssval(row.getString(ASSVAL));
    balData.setCurrencyId(row.getLong("currency"));
    balData.setMeasureUnitId(row.getLong("measureunit"));
    balData.setPeriodId(row.getLong("period"));
    balData.setEndPeriodId(row.getLong("endperiod"));
    balData.setPeriodYear(row.getInteger(PERIODYEAR));
    balData.setCount(row.getInteger("count"));

    // 期初
    balData.setBeginFor(row.getBigDecimal("beginfor"));
    balData.setBeginLocal(row.getBigDecimal("beginlocal"));
    balData.setBeginQty(row.getBigDecimal("beginqty"));

    // 本期借方
    balData.setDebitFor(row.getBigDecimal("debitfor"));
    balData.setDebitLocal(row.getBigDecimal("debitlocal"));
    balData.setDebitQty(row.getBigDecimal("debitqty"));

    // 本期贷方
    balData.setCreditFor(row.getBigDecimal("creditfor"));
    balData.setCreditLocal(row.getBigDecimal("creditlocal"));
    balData.setCreditQty(row.getBigDecimal("creditqty"));

    // 本年累计借方
    if (isOldData) {
      Long periodId = context.getPeriodId();
      // Rounds the switch period down to a multiple of GLUtil.YEAR_PERIOD_L, a bound that the
      // row's start period must lie strictly above.
      Long yearPeriodId = (periodId / GLUtil.YEAR_PERIOD_L) * GLUtil.YEAR_PERIOD_L;
      // Old year totals are kept only when the row's range covers the switch period and the row
      // starts after yearPeriodId. For example, a row whose period is at or below yearPeriodId
      // gets zero year totals even when its range covers the switch period.
      if (periodId.compareTo(balData.getEndPeriodId()) <= 0 && periodId.compareTo(balData.getPeriodId()) >= 0
              && yearPeriodId.compareTo(balData.getPeriodId()) < 0) {
        balData.setYearDebitFor(row.getBigDecimal("yeardebitfor"));
        balData.setYearDebitLocal(row.getBigDecimal("yeardebitlocal"));
        balData.setYearDebitQty(row.getBigDecimal("yeardebitqty"));
        // 本年累计贷方
        balData.setYearCreditFor(row.getBigDecimal("yearcreditfor"));
        balData.setYearCreditLocal(row.getBigDecimal("yearcreditlocal"));
        balData.setYearCreditQty(row.getBigDecimal("yearcreditqty"));
      } else {
        balData.setYearDebitFor(BigDecimal.ZERO);
        balData.setYearDebitLocal(BigDecimal.ZERO);
        balData.setYearDebitQty(BigDecimal.ZERO);

        // 本年累计贷方
        balData.setYearCreditFor(BigDecimal.ZERO);
        balData.setYearCreditLocal(BigDecimal.ZERO);
        balData.setYearCreditQty(BigDecimal.ZERO);
      }
    } else {
      // New-account rows keep their stored year totals unchanged.
      balData.setYearDebitFor(row.getBigDecimal("yeardebitfor"));
      balData.setYearDebitLocal(row.getBigDecimal("yeardebitlocal"));
      balData.setYearDebitQty(row.getBigDecimal("yeardebitqty"));
      // 本年累计贷方
      balData.setYearCreditFor(row.getBigDecimal("yearcreditfor"));
      balData.setYearCreditLocal(row.getBigDecimal("yearcreditlocal"));
      balData.setYearCreditQty(row.getBigDecimal("yearcreditqty"));
    }

    // 期末
    balData.setEndFor(row.getBigDecimal("endfor"));
    balData.setEndLocal(row.getBigDecimal("endlocal"));
    balData.setEndQty(row.getBigDecimal("endqty"));
    return balData;
  }

  /**
   * 查询新科目的余额数据
   *
   */
  protected DataSet queryNewAcctBalanceData(SingleAccountRefContext context) {
    List<QFilter> filters = getNewAcctBalanceFilter(context);
    return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_balance", SELECT_FIELDS,
        filters.toArray(new QFilter[0]), SORT_FIELDS);
  }

  /**
   * 查询旧科目信息数据
   *
   */
  protected DataSet queryOldAcctBalanceData(SingleAccountRefContext context) {
    List<QFilter> filters = this.getOldAcctBalanceFilter(context);
    // Unlike the new-account query, no sort is applied, so row order is whatever the query
    // returns.
    return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_balance", SELECT_FIELDS,
        filters.toArray(new QFilter[0]), null);
  }

  protected DataSet queryNewAcctSumBalanceData(SingleAccountRefContext context) {
    List<QFilter> filters = this.getNewAcctBalanceFilter(context);
    DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_acctbalance", SUM_SELECT_FIELDS,
            filters.toArray(new QFilter[0]), null);
    // Each DataSet call returns a new set, hence the reassignments. The added columns mimic
    // gl_balance, and sorting comes after them because SORT_FIELDS names assgrp.
    dataSet = dataSet.addField("0", "assgrp");
    dataSet = dataSet.addNullField(ASSVAL);
    dataSet = dataSet.orderBy(SORT_FIELDS.split(","));
    return dataSet;
  }

  private List<QFilter> getOldAcctBalanceFilter(SingleAccountRefContext context) {
    Long prePeriodId = context.getPrePeriodId();
    List<QFilter> filters = new ArrayList<>();
    filters.add(new QFilter("org", "=", context.getOrgId()));
    filters.add(new QFilter("booktype", "=", context.getBookTypeId()));
    filters.add(new QFilter("accounttable", "=", context.getAcctTblRef().getOldAccountTableId()));
    // Keeps rows whose endperiod lies after prePeriodId, so with the period <= prePeriodId filter
    // below, each row starts no later than prePeriodId and ends after it.
    filters.add(new QFilter("endperiod", "in",
            PeriodUtil.getAvailableEndPeriodIds(">", prePeriodId, new Long[]{context.getOrgId()})));
    filters.add(new QFilter("period", "<=", prePeriodId));
    // 期初期间
    filters.add(new QFilter("period", ">=", (prePeriodId / GLUtil.TYPE_PERIOD_L) * GLUtil.TYPE_PERIOD_L));
    // Balance rows are filtered by master id, so the old account ids are converted first.
    Set<Long> acctMasterIdSet = getAccountMasterIds(context.getOldAccountIds());
    filters.add(new QFilter("account", "in", acctMasterIdSet));
    return filters;
  }

  /**
   * Looks up master ids in bd_accountview; ids sharing one master collapse into one entry.
   */
  private Set<Long> getAccountMasterIds(Set<Long> accountIds) {
    Set<Long> acctMasterIdSet = new HashSet<>(1024);
    try (DataSet acctSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account", "bd_accountview",
            "id,masterid", new QFilter[] {new QFilter("id", "in", accountIds)}, null)) {
      for (Row row : acctSet) {
        acctMasterIdSet.add(row.getLong("masterid"));
      }
    }
    return acctMasterIdSet;
  }

  /**
   * Has no end-period bound, so every new-account row from the switch period onward is returned.
   * It repeats the old-to-new mapping that checkValidateAccount uses, but on the already narrowed
   * old ids.
   */
  private List<QFilter> getNewAcctBalanceFilter(SingleAccountRefContext context) {
    List<QFilter> filters = new ArrayList<>();
    filters.add(new QFilter("org", "=", context.getOrgId()));
    filters.add(new QFilter("booktype", "=", context.getBookTypeId()));
    filters.add(new QFilter("accounttable", "=", context.getAcctTblRef().getNewAccountTableId()));
    filters.add(new QFilter("period", ">=", context.getPeriodId()));
    AccountTableRef accountTableRef = context.getAcctTblRef();
    Set<Long> newAccountIds = new HashSet<>(1024);
    for (Long oldAccountId : context.getOldAccountIds()) {
      Long newAccountId = accountTableRef.getNewAccountId(oldAccountId);
      if (newAccountId != null) {
        newAccountIds.add(newAccountId);
      }
    }
    Set<Long> acctMasterIdSet = getAccountMasterIds(newAccountIds);
    filters.add(new QFilter("account", "in", acctMasterIdSet));
    return filters;
  }

  /**
   * Period is not part of the key, matching how handle and initAcctSumBalData group rows.
   */
  protected String getBalKey(Row row) {
    return BalanceTransferUtils.getAccountBalanceKey(row.getLong("account"), row.getLong("currency"),
        row.getLong("assgrp"), row.getLong("measureunit"));
  }


}
