/*
 * Builds a BalanceGroupRow that identifies one balance group by org, flex values, account and
 * currency, and joins those parts into a single string group key. Only the ReportQueryParam
 * overload does this work; the Context overload returns null. The row's account id is mapped to a
 * master id through acctID2MIDMap, and then to the account version held in acctMID2IDMap. Both
 * maps live in the query's custom parameters and are filled on a miss, so later rows reuse the
 * earlier lookups.
 */
package kd.fi.gl.report.export.convert;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.model.Context;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.report.subsidiary.BalanceGroupRow;
import kd.fi.gl.report.subsidiary.SubsidiaryAccount;
import kd.fi.gl.util.SubsiDiaryHelper;

/**
 * 凭证余额 分组数据 处理器
 */
public class VoucherGroupConverter implements IDatasetRowTypeConverter<BalanceGroupRow> {
  @Override
  public BalanceGroupRow convertTo(Context context, Row row) {
    return null;
  }

  @Override
  public BalanceGroupRow convertTo(ReportQueryParam param, Row row) {
    Map<Long, SubsidiaryAccount> acctID2MIDMap = (Map<Long, SubsidiaryAccount>) param.getCustomParam().get("acctID2MIDMap");
    Map<Long, SubsidiaryAccount> acctMID2IDMap = (Map<Long, SubsidiaryAccount>) param.getCustomParam().get("acctMID2IDMap");
    QueryParamRpt qpRpt = (QueryParamRpt) param.getCustomParam().get("queryParamRpt");
    List<String> flexFieldNames = (List<String>) param.getCustomParam().get("flexFieldNames");
    // The key parts are collected in a fixed order: org, each flex value in flexFieldNames order,
    // the account number, then the currency.
    List<Object> groupKeys = new ArrayList<>(8);
    BalanceGroupRow balanceGroupRow = new BalanceGroupRow();
    balanceGroupRow.setOrgId(row.getLong("org"));
    groupKeys.add(row.getLong("org"));
    Tuple<String, Object>[] flexTuple = new Tuple[flexFieldNames.size()];
    for (int i = 0; i < flexFieldNames.size(); i++) {
      flexTuple[i] = Tuple.create(flexFieldNames.get(i), row.get(flexFieldNames.get(i)));
      groupKeys.add(row.get(flexFieldNames.get(i)));
    }
    balanceGroupRow.setFlexTuple(flexTuple);

    SubsidiaryAccount lastAccount = acctID2MIDMap.get(row.getLong("account"));

    // The line after this block dereferences the acctID2MIDMap entry without a check, so this
    // helper call has to put the missing entry into that map.
    if (Objects.isNull(lastAccount)) {
      //如果缓存中没有那么就缓存一下
      SubsiDiaryHelper.queryLastVersionAccount(param, row, acctID2MIDMap, qpRpt);
    }
    Long masterid = acctID2MIDMap.get(row.getLong("account")).getMasterid();
    SubsidiaryAccount account = acctMID2IDMap.get(masterid);
    if (Objects.isNull(account)) {
      // The row's account column holds a version id, so the version valid at the end period is
      // filled in by the master id, the same key as the miss check above and this lookup.
      DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(qpRpt.getEndPeriod(), "bd_period");
      // The lookup is limited to the single master id and uses the end date of the report's end
      // period. The try-with-resources closes the DataSet even if reading a row fails.
      try (DataSet accSet = ReportUtils.getAccountInfos(row.getLong("org"), qpRpt.getAccountTable(), period.getDate("enddate"), Collections.singleton(masterid))) {
        for (Row dyRow : accSet) {
          SubsidiaryAccount acct = new SubsidiaryAccount();
          acct.setId(dyRow.getLong("account"));
          acct.setMasterid(dyRow.getLong("masterid"));
          acct.setName(dyRow.getString("name"));
          acct.setDc(dyRow.getInteger("dc"));
          acct.setNumber(dyRow.getString("number"));
          // Entries are keyed by master id, so if the query returns several rows for it, the last
          // one read stays in the cache.
          acctMID2IDMap.put(acct.getMasterid(), acct);
        }
      }
      account = acctMID2IDMap.get(masterid);
    }
    balanceGroupRow.setAccountId(account.getId());
    balanceGroupRow.setAccountMasterId(account.getMasterid());
    balanceGroupRow.setAccountNumber(account.getNumber());
    groupKeys.add(account.getNumber());
    balanceGroupRow.setCurrencyId(row.getLong("currency"));
    groupKeys.add(row.getLong("currency"));
    // Joins the parts with "_" and writes a null part as "_". For example, org 100, flex values 7
    // and null, account number "1001" and currency 1 give "100_7___1001_1".
    balanceGroupRow.setGroupKey(Joiner.on("_").useForNull("_").join(groupKeys));
    return balanceGroupRow;
  }
}
