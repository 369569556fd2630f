/*
 * Answers balance-table queries by turning a request into a select list, fetching balances for one
 * or more organisations and a single period, and then regrouping the rows into a list of maps.
 * getBalanceData drives the flow: getSelector splits the requested fields into balance-table
 * fields and assist fields, and it records aliases and flags in a shared deriveMap. The query runs
 * either through the assist helper or through BalanceQueryExecutor. The result then passes through
 * dealAssgrpAlias, sum and trans2List. The deriveMap entries written by getSelector must exist
 * before sum and replaceFieldByDc read them.
 */
package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.util.AcctAndAssistHelper;
import kd.fi.gl.util.GLServiceUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.list.UnmodifiableList;

public class BalanceServiceImpl implements BalanceService {

   /**
    * Logger named after the runtime class, so a subclass logs under its own name.
    */
   private Log log = LogFactory.getLog(this.getClass().getName());

   @SdkDeprecated
   @Override
   public String getBalance(String param) {
      // Any failure, including the business exceptions raised by getBalanceData, reaches the
      // caller wrapped in a BOSException.
      try {
         log.info("余额表取数接收参数：" + param);
         // A blank request returns null rather than an empty JSON array.
         if (param == null || StringUtils.isBlank(param)) {
            return null;
         }
         BalanceQueryParam queryParam = JSONUtils.cast(param, BalanceQueryParam.class);
         List<Map<String, Object>> data = getBalanceData(queryParam);

         if (DebugTrace.enable()) {
            log.info("余额表取数返回数据：" + data);
         }

         return JSONUtils.toString(data);
      } catch (Exception e) {
         throw new BOSException(e);
      }
   }

   @SdkDeprecated
   public List<Map<String, Object>> getBalanceData(BalanceQueryParam param) {
      // Holds the default aliases for the debit/credit direction and the account id. getSelector
      // overwrites them and sets the flags when the caller selects those fields itself. It also
      // adds one "<field>_bal" entry per selected begin/end field.
      Map<String, Object> deriveMap = new HashMap<>();
      deriveMap.put("aliasDc", "dc");//借贷方向别名
      deriveMap.put("aliasAcct", "acct_id");//科目别名
      deriveMap.put("flagDc", false);//借贷方向选择标志
      deriveMap.put("flagAcct", false);//科目选择标志
      log.info("余额表取数接收参数param：" + param.toString());
      if (param.getSelector() == null || param.getSelector().isEmpty()) {//查询字段为空，返回空数据
         log.info("余额表取数返回空：查询字段为空。");
         return null;
      }

      long accounttableId;
      // An account table id of 0 means none was given, so it is looked up from the org and book
      // type. It stays 0 when no account book matches.
      if (param.getAccountTableId() == 0) {
         accounttableId = getAccountTableId(param.getOrgId(), param.getBookTypeId());
      } else {
         accounttableId = param.getAccountTableId();
      }
      if (accounttableId == 0) {
         log.info(String.format("余额表取数返回空：组织ID【%s】和账簿类型ID【%s】没有设置科目表。", param.getOrgId(), param.getBookTypeId()));
         return null;
      }
      param.setAccountTableId(accounttableId);
      Map<Long, List<Map<String, Long>>> accountAssgrp = param.getAccountAssgrp();
      // The keys of accountAssgrp become an account-id filter. A null map gives an empty set and
      // no filter.
      Set<Long> faccountIds = getAccountFilter(accountAssgrp);

      Map<String, String> selFiledMap = new HashMap<>();//手动选择查询字段
      Map<String, String> selAssMap = new HashMap<>();//辅助核算项分组字段
      String sels = getSelector(param.getSelector(), param.getGroupBy(), selFiledMap, selAssMap, deriveMap);
      // A currency id of 0 leaves currencyIds null, so no currency filter is applied.
      Long[] currencyIds = param.getCurrencyId() == 0 ? null : new Long[] {param.getCurrencyId()};
      QueryParam queryParam = new QueryParam();
      queryParam.setCurrencyIds(currencyIds);
      queryParam.setSubstractPL(param.isSubstractPL());
      queryParam.setSpecialAccount(param.isSpecialAccount());
      queryParam.setSumAssgrp(true);
      List<QFilter> customFilter = queryParam.getCustomFilter();
      // Each comassit entry becomes an "in" filter on that field with the given values.
      param.getComassit().forEach((k, v) -> customFilter.add(new QFilter(k, "in", v)));

      if (!faccountIds.isEmpty()) {
         queryParam.setAccountFilter(new QFilter("id", "in", faccountIds));
      }

      DataSet ds = null;
      try {
         log.info("余额表取数参数:" + queryParam.toString() + ";查询字段：" + sels);
         // Account/assist-group conditions route the query through the assist helper, which also
         // receives deriveMap.
         if (!accountAssgrp.isEmpty()) {//辅助核算项过滤，用辅助余额表查询，然后按照满足过滤条件辅助核算项取数
            AcctAndAssistHelper acctAssistHelper = new AcctAndAssistHelper();
            ds = acctAssistHelper.getAssFilterAndAssDs(sels, param, queryParam, accountAssgrp, deriveMap);
         } else {
            // A non-empty orgIds array overrides the single orgId. The one period id is passed as
            // both the start and the end period.
            if (param.getOrgIds() != null && param.getOrgIds().length > 0) {
               ds = BalanceQueryExecutor.getInstance().getBalance(sels, toLongArray(param.getOrgIds()),
                     param.getBookTypeId(), param.getAccountTableId(), param.getPeriodId(),
                     param.getPeriodId(), queryParam);
            } else {
               ds = BalanceQueryExecutor.getInstance().getBalance(sels, new Long[] {param.getOrgId()},
                     param.getBookTypeId(), param.getAccountTableId(), param.getPeriodId(),
                     param.getPeriodId(), queryParam);
            }
         }
         // Renames assist fields to the aliases the caller asked for before grouping.
         ds = dealAssgrpAlias(ds, selAssMap);
         Set<String> balGroupFields = new HashSet<>();
         Set<String> assGroupFields = new HashSet<>();
         // Grouping fields whose first path segment is in balanceFields stay balance groups. All
         // other grouping fields are treated as assist groups.
         splitGroupFields(param.getGroupBy(), balGroupFields, assGroupFields);
         Set<String> selAlias = getMapValue(selFiledMap);//余额表手动选择字段别名
         Set<String> assAlias = getMapValue(selAssMap);//辅助核算项手动选择字段别名
         log.info("余额表取数sum前参数：" + balGroupFields + ";" + assGroupFields + ";" + assAlias + ";" + deriveMap);
         ds = sum(ds, balGroupFields, assGroupFields, selFiledMap, assAlias, deriveMap);
         // The direction and account columns added only to support the sign logic are dropped from
         // the output unless the caller asked for them.
         if (!(Boolean)deriveMap.get("flagDc")) {
            selAlias.remove(deriveMap.get("aliasDc"));
         }
         if (!(Boolean)deriveMap.get("flagAcct")) {
            selAlias.remove(deriveMap.get("aliasAcct"));
         }
         selAlias.addAll(assAlias);
         List<Map<String, Object>> rs = trans2List(selAlias, deriveMap, ds);

         if (DebugTrace.enable()) {
            log.info("余额表取数返回结果：" + rs);
         }
         return rs;
      } catch (Exception e) {
         log.error("余额表取数异常e.getMessage()：" + e.getMessage());
         log.error("余额表取数异常e.getStackTrace()：" + Arrays.toString(e.getStackTrace()));
         // Logs the message and stack trace, then rethrows as a KDBizException carrying the
         // original message.
         throw new KDBizException(e, new ErrorCode("error", e.getMessage()), new Object[0]);
      } finally {
         // The data set is closed on every path, including after trans2List has consumed it.
         if (ds != null) {
            ds.close();
         }
      }
   }

   /**
    * 对成员别名重新设置
    */
   private DataSet dealAssgrpAlias(DataSet dataSet, Map<String, String> assAliasMap) {
      // Each assist field found among the current columns is re-added as "field alias". Renamed
      // fields therefore move to the end of the column list. Fields that are absent are ignored.
      List<String> allFields = GLServiceUtils.getFieldsByDs(dataSet);
      for (Map.Entry<String, String> assAliasMapEntry : assAliasMap.entrySet()) {
         String assField = assAliasMapEntry.getKey();
         if (allFields.contains(assField)) {
            allFields.remove(assField);
            allFields.add(assField + " " + assAliasMapEntry.getValue());
         }
      }
      dataSet = dataSet.select(allFields.toArray(new String[0]));
      return dataSet;
   }

   public Long[] toLongArray(long[] values) {
      Long[] value = new Long[values.length];
      for (int i = 0; i < values.length; i++) {
         value[i] = Long.valueOf(values[i]);
      }
      return value;
   }

   private Set<String> getMapValue(Map<String, String> selMap) {
      Set<String> aliasList = new HashSet<>();
      aliasList.addAll(selMap.values());
      return aliasList;
   }

   /**
    * Returns the account table of the first matching gl_accountbook row, or 0 when no row matches.
    */
   private long getAccountTableId(long orgId, long bookTypeId) {
      QFilter orgFilter = new QFilter("org.id", "=", Long.valueOf(orgId));
      QFilter bookFilter = new QFilter("bookstype.id", "=", Long.valueOf(bookTypeId));
      long accounttableId = 0l;
      try (
            DataSet set = QueryServiceHelper.queryDataSet("BalanceService", "gl_accountbook", "accounttable.id accounttableId", new QFilter[] {orgFilter, bookFilter}, null);) {
         Iterator<Row> it = set.iterator();
         if (it.hasNext()) {
            Row row = it.next();
            accounttableId = row.getLong("accounttableId");
         }
      }
      return accounttableId;
   }

   private List<Map<String, Object>> trans2List(Set<String> selector, Map<String, Object> deriveMap, DataSet ds) {
      List<Map<String, Object>> rs = new ArrayList<>();
      int selSize = selector.size();
      Iterator<Row> rowIt = ds.iterator();
      // The row limit is read as a string and parsed with Integer.parseInt, so a non-numeric
      // setting throws NumberFormatException.
      String balanceLimit = BillParamUtil.getStringValue("83bfebc8000017ac", "fi.gl.service.balance.limit", "100000");
      int limit = Integer.parseInt(balanceLimit);
      while (rowIt.hasNext()) {
         Row row = rowIt.next();
         Map<String, Object> rowData = new HashMap<>(selSize);
         // Each output map is keyed by alias and holds only the requested aliases.
         for (String sel : selector) {
            rowData.put(sel, row.get(sel));
         }
         rs.add(rowData);
         // 超过数据量上限时中止查询
         if (rs.size() == limit) {
            throw new KDBizException(
                  String.format(ResManager.loadKDString("查询数据超过限制数据量“%s”，请缩小查询范围。", "BalanceServiceImpl_0", "fi-gl-mservice", new Object[0]),
                        limit));
         }
      }
      return rs;
   }

   private DataSet sum(DataSet ds, Set<String> balGroupFields, Set<String> assGroupFields, Map<String, String> selFiledMap, Set<String> assFields, Map<String, Object> deriveMap) {
      List<String> allFields = new LinkedList<>();
      Set<String> compareFields = new HashSet<>(8);
      List<String> amountFields = new ArrayList<>(8);
      for (Map.Entry<String, String> entry : selFiledMap.entrySet()) {
         String name = entry.getKey();
         String alias = entry.getValue();
         // Names ending in for, local or qty count as amounts. They get the direction-sign
         // expression and are summed when grouping.
         if (name.endsWith("for") || name.endsWith("local") || name.endsWith("qty")) {//值类型字段
            allFields.add(replaceFieldByDc(alias, deriveMap));//按借贷方向处理数值字段
            amountFields.add(alias);
            compareFields.add(alias);
         } else {
            allFields.add(alias);
            compareFields.add(alias);
         }
      }
      allFields.addAll(assFields);
      compareFields.addAll(assFields);
      // Removes the default direction/account aliases from both the select list and the existence
      // check when the caller did not request them. LinkedList.remove drops only the first
      // occurrence.
      if (!(Boolean)deriveMap.get("flagDc")) {
         allFields.remove(deriveMap.get("aliasDc"));
         compareFields.remove(deriveMap.get("aliasDc"));
      }
      if (!(Boolean)deriveMap.get("flagAcct")) {
         allFields.remove(deriveMap.get("aliasAcct"));
         compareFields.remove(deriveMap.get("aliasAcct"));
      }

      Set<String> fieldSet = dataSetFields(ds);
      // Every requested alias must already be a column of the data set. Otherwise a GLException
      // lists both the columns present and the aliases requested.
      if (fieldSet.containsAll(compareFields)) {
         ds = ds.select(allFields.toArray(new String[0]));//对字段进行排序、重命名
         if (assGroupFields != null) {
            // Assist group fields are merged into balGroupFields, so the caller's set is changed.
            // With no group fields the selected rows are returned ungrouped.
            balGroupFields.addAll(assGroupFields);
         }
         if (balGroupFields != null && !balGroupFields.isEmpty()) {
            GroupbyDataSet gpRs = ds.groupBy(balGroupFields.toArray(new String[0]));
            for (String str : amountFields) {
               gpRs.sum(str);
            }
            ds = gpRs.finish();
         }
      } else {
         throw new GLException(GLErrorCode.common, new Object[] {
               String.format(ResManager.loadKDString("过滤字段跟查询字段不一致，请检查过滤字段：%1$s；和查询字段%2$s。", "BalanceQueryParamApi_0", "fi-gl-webapi", new Object[0]), fieldSet, compareFields)});
      }
      return ds;
   }

   private Set<String> dataSetFields(DataSet ds) {
      Set<String> fieldList = new HashSet<>(8);
      Field[] fields = ds.getRowMeta().getFields();
      for (Field field : fields) {
         String alias = field.getAlias();
         fieldList.add(alias);
      }
      return fieldList;
   }

   /**
    * Only aliases recorded under a "_bal" key, which are the begin/end balances, get a sign flip.
    * For example, alias endfor with direction alias dc becomes "case when dc='1' then endfor else
    * -1*endfor end as endfor". Debit and credit amounts pass through unchanged.
    */
   private String replaceFieldByDc(String amountField, Map<String, Object> deriveMap) {
      boolean isDcField = false;
      for (Map.Entry<String, Object> entry : deriveMap.entrySet()) {
         if (entry.getKey().endsWith("_bal") && amountField.equals(entry.getValue())) {
            isDcField = true;
            break;
         }
      }
      if (isDcField) {
         String exp = "case when " + deriveMap.get("aliasDc") + "='1' " + "then " + amountField + " else -1*" + amountField + " end" + " as " + amountField;
         return exp;
      }
      return amountField;
   }

   /**
    * The name and alias arguments are ignored. The result is rebuilt from whitespace-separated
    * tokens: "beginfor bf" gives [beginfor, bf], and "beginfor" gives [beginfor, beginfor]. With
    * three or more tokens, the first token serves as both name and alias.
    */
   public String[] splitStr(String str, String name, String alias) {

      String[] strs = str.trim().split("\\s+");
      alias = strs.length == 2 ? strs[1].trim() : strs[0].trim();
      name = strs[0].trim();
      return new String[] {name, alias};
   }

   private String getSelector(List<String> selector, List<String> groupBy, Map<String, String> selAliasMap, Map<String, String> selAssFields, Map<String, Object> deriveMap) {
      StringBuilder sels = new StringBuilder();
      Set<String> fs = new HashSet<>();
      // Group-by and selector entries are merged into one set, so duplicates appear once and input
      // order is not kept.
      if (groupBy != null && !groupBy.isEmpty()) {
         fs.addAll(groupBy);
      }
      fs.addAll(selector);
      // 获取多币别、自定义币别字段
      List<String> balFields = new ArrayList<>(balanceFields);
      List<String> dcBalFields = new ArrayList<>(dcFields);
      UnmodifiableList<LocalCurrencyConfigVO> configVOS = LocalCurrencyConfigService.queryEnableCurrencies();
      for (LocalCurrencyConfigVO vo : configVOS) {
         balFields.addAll(Arrays.asList(vo.getOrmBalanceFields(new MCT[] {MCT.BEGIN, MCT.DEBIT, MCT.CREDIT, MCT.YEAR_DEBIT, MCT.YEAR_CREDIT, MCT.END}).split(",")));
         dcBalFields.addAll(Arrays.asList(vo.getOrmBalanceFields(new MCT[] {MCT.BEGIN, MCT.END}).split(",")));
      }
      boolean flagSplit = false;
      for (String f : fs) {
         String name = "";
         String alias = "";
         String[] nameAndAlias = splitStr(f, name, alias);
         name = nameAndAlias[0];
         alias = nameAndAlias[1];
         String[] nameArray = name.split("\\.");
         // Classification uses only the first path segment; for example, "account.number" is
         // checked as "account".
         String fieldName = nameArray.length == 0 ? name : name.split("\\.")[0];
         if (balFields.contains(fieldName) || fieldName.startsWith("comassist")) {//余额表字段处理
            if ("account.dc".equalsIgnoreCase(name)) {
               deriveMap.put("aliasDc", alias);
               deriveMap.put("flagDc", true);
            } else if ("account.id".equalsIgnoreCase(name) || "account".equalsIgnoreCase(name)) {
               deriveMap.put("aliasAcct", alias);
               deriveMap.put("flagAcct", true);
            } else if (dcBalFields.contains(name)) {
               // Records the alias of a begin/end balance field so that replaceFieldByDc can apply
               // the direction sign to it.
               deriveMap.put(name + "_bal", alias);
            }
            if (flagSplit) {
               sels.append(",").append(f);
            } else {
               sels.append(f);
               flagSplit = true;
            }
            selAliasMap.put(name, alias);
         } else {//辅助核算项字段全捞出来,当前主表不用返回辅助核算项字段
            selAssFields.put(name, alias);
         }
      }
      if (fs.size() > 0) {
         // When the caller did not select the direction or the account, both are appended under
         // their default aliases so that the sign expression and the grouping can use them.
         if (!(Boolean)deriveMap.get("flagDc")) {
            sels.append(",").append("account.dc").append(" ").append(deriveMap.get("aliasDc"));
            selAliasMap.put("account.dc", (String)deriveMap.get("aliasDc"));
         }
         if (!(Boolean)deriveMap.get("flagAcct")) {
            sels.append(",").append("account.id").append(" ").append(deriveMap.get("aliasAcct"));
            selAliasMap.put("aliasAcct.id", (String)deriveMap.get("aliasAcct"));
         }
      }
      return sels.toString();
   }

   private void splitGroupFields(List<String> groupFields, Set<String> bals, Set<String> ass) {
      for (String fields : groupFields) {
         String name = "";
         String alias = "";
         String[] nameAndAlias = splitStr(fields, name, alias);
         name = nameAndAlias[0];
         alias = nameAndAlias[1];
         String[] nameArray = name.split("\\.");
         String fieldName = nameArray.length == 0 ? name : name.split("\\.")[0];
         if (balanceFields.contains(fieldName)) {
            bals.add(alias);
         } else {
            ass.add(alias);
         }
      }
   }

   private HashSet<Long> getAccountFilter(Map<Long, List<Map<String, Long>>> accountAssgrp) {
      // A null map yields an empty set, so getBalanceData adds no account filter.
      if (accountAssgrp == null) {
         return new HashSet<>();
      }
      HashSet<Long> accountIds = new HashSet<>();
      for (Map.Entry<Long, List<Map<String, Long>>> entry : accountAssgrp.entrySet()) {
         Long accId = entry.getKey();
         accountIds.add(accId);
      }
      return accountIds;
   }

   /**
    * Names of balance-table fields, compared against the first path segment of a requested field.
    * splitGroupFields checks only this set, not the currency fields added in getSelector.
    */
   public HashSet<String> balanceFields = new HashSet<String>() {
      {
         add("org");
         add("booktype");
         add("period");
         add("endperiod");
         add("accounttable");
         add("account");
         add("assgrp");
         add("currency");
         add("measureunit");
         add("beginfor");
         add("debitfor");
         add("creditfor");
         add("endfor");
         add("beginlocal");
         add("debitlocal");
         add("creditlocal");
         add("endlocal");
         add("yeardebitfor");
         add("yeardebitlocal");
         add("yearcreditfor");
         add("yearcreditlocal");
         add("beginqty");
         add("debitqty");
         add("creditqty");
         add("endqty");
         add("yeardebitqty");
         add("yearcreditqty");
         add("count");
      }
   };

   /**
    * Begin and end balance fields whose sign depends on the account's debit/credit direction.
    */
   public HashSet<String> dcFields = new HashSet<String>() {
      {
         add("beginqty");
         add("beginfor");
         add("beginlocal");
         add("endqty");
         add("endfor");
         add("endlocal");
      }
   };
}
