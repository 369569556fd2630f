/*
 * Checks whether account books may close cash flow initialization. For books that pass the state
 * checks, it compares cash-equivalent balances with the entered initial cash flow amounts.
 * validate first screens each entity on API permission, enabled state, the initialization period
 * and the completion flags, and collects the books that pass. It then calls
 * checkCloseInitByComassist, which groups those books and runs doCheck once per group, or once per
 * balanced common dimension. doCheck fills a shared map keyed by org id with an org label and the
 * unbalanced dimension values. validate turns that map into error messages on the entities that
 * have not already failed.
 */
package kd.fi.gl.opplugin;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.GLUtil;

public class CloseInitCashflowValidator extends AbstractValidator {

    /**
     * Written to only inside doCheck, and only while DebugTrace is enabled, to trace each compared
     * pair of amounts.
     */
    public static final Log logger = LogFactory.getLog(CloseInitCashflowValidator.class);

    /**
     * Works in two passes: the first adds a state error per entity or collects it into
     * successDatas, and the second maps the reconciliation result back to entities by org id.
     */
    @Override
    public void validate() {

        // Only the objects gathered here reach the balance and cash flow queries, so a book that
        // fails any state check costs no query.
        List<DynamicObject> successDatas = new ArrayList<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity: this.dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();

            // API 调用时校验“结束初始化”功能权限
            if ("api".equals(RequestContext.get().getClient())
                    && !GLUtil.hasPermission("4730fc9f000005ae", obj.getLong("org.id"),
                            "gl_initcashflowitem")) {
                // On this path the permission failure is the only message for the entity, because
                // continue skips the state checks.
                addMessage(dataEntity,
                        ResManager.loadKDString("无“结束初始化”的功能权限，不能进行“现金流量初始化>结束初始化”操作，请联系管理员。",
                                "CloseInitCashflowValidator_9", "fi-gl-opplugin", new Object[0]));
                continue;
            }
            // 判断是否启用、是否启用现金流量初始化、是否结束初始化、是否结束现金流量初始化
            ILocaleString orgName = (ILocaleString)obj.getLocaleString("org.name");
            ILocaleString bookTypeName = (ILocaleString)obj.getLocaleString("bookstype.name");
            // A disabled book gets an error and, through the else branch, never reaches
            // successDatas.
            if (!obj.getBoolean("enable")) {
                this.addMessage(dataEntity,
                        String.format(ResManager.loadKDString("【%s】该账簿已禁用，不能结束初始化。",
                                "CloseInitCashflowValidator_0", "fi-gl-opplugin", new Object[0]), new Object[]{orgName.getLocaleValue()}),
                        ErrorLevel.Error);
            } else {
                long cashflowPeriod = obj.getLong(GLField.id_("cashinitperiod"));
                // An id of 0 means no cash flow initialization period is set, so the period
                // comparison below would be meaningless.
                if (cashflowPeriod == 0L) {
                    this.addMessage(dataEntity,
                            String.format(
                                    ResManager.loadKDString("【%s】账簿未录入现金流量初始化期间，不能结束初始化。",
                                            "CloseInitCashflowValidator_2", "fi-gl-opplugin", new Object[0]),
                                    new Object[] {orgName.getLocaleValue()}),
                            ErrorLevel.Error);
                    continue;
                } else if (obj.getLong(GLField.id_("curperiod")) != cashflowPeriod) {
                    // The book must currently sit in its cash flow initialization period; any
                    // other current period is rejected.
                    this.addMessage(dataEntity,
                            ResManager.loadKDString("“%1$s”“%2$s”的当前期间不是现金流量初始化期间，无法结束初始化。",
                                    "CloseInitCashflowValidator_8", "fi-gl-opplugin",
                                    new Object[] {orgName.getLocaleValue(), bookTypeName.getLocaleValue()}),
                            ErrorLevel.Error);
                    continue;
                } else if (obj.getBoolean("isendinitcashflow")) {
                    // 已经结束现金流量初始化，不用重复执行
                    this.addMessage(dataEntity,
                            String.format(ResManager.loadKDString("【%s】已结束初始化，无需重复执行。",
                                    "CloseInitCashflowValidator_3", "fi-gl-opplugin", new Object[0]), new Object[]{orgName.getLocaleValue()}),
                            ErrorLevel.Error);
                    // Books that already closed cash flow initialization stop here, before the
                    // balance-initialization flag is looked at.
                    continue;
                } else if (!obj.getBoolean("isendinit")) {// 先判断是否已经结束初始化
                    this.addMessage(dataEntity,
                            String.format(ResManager.loadKDString("【%s】科目余额表未初始化，不能结束初始化。",
                                    "CloseInitCashflowValidator_4", "fi-gl-opplugin", new Object[0]), new Object[]{orgName.getLocaleValue()}),
                            ErrorLevel.Error);
                    // Cash flow initialization can close only after the book's balance
                    // initialization has ended (isendinit true).
                    continue;
                }
                // Reached only when the book is enabled, has a matching initialization period, is
                // not yet closed and has ended balance initialization.
                successDatas.add(obj);
            }
        }
        if (successDatas.size() > 0) {
            // Each value pairs an "number name" org label with a map from dimension name to the
            // names of unbalanced dimension values.
            Map<Long, Tuple<String, Map<String, List<String>>>> checkResult = checkCloseInitByComassist(successDatas);
            for (ExtendedDataEntity entity: this.dataEntities) {
                // Entities that already carry an error are skipped, so a book that failed a state
                // check gets no reconciliation message.
                if (!this.getFalseDataEntities().contains(entity)) {
                    DynamicObject obj = entity.getDataEntity();
                    long orgId = obj.getLong("org.id");
                    String orgValue = obj.getLocaleString("org.name").getLocaleValue();
                    // An org with neither balance rows nor cash flow rows never appears in
                    // checkResult and receives no message.
                    if (checkResult.containsKey(orgId)) {
                        Map<String, List<String>> error = checkResult.get(orgId).item2;
                        if (!CollectionUtils.isEmpty(error)) {
                            // The message form depends on this book's account table: without
                            // balanced common dimensions one overall mismatch is reported,
                            // otherwise the unbalanced dimension values are listed.
                            ComAssistTable table = ComAssistTable.get(obj.getLong("accounttable.id"));
                            if (CollectionUtils.isEmpty(table.getBalancedCommonAssistKeys())) {
                                OperateOption option = this.getOption();
                                String errorMsg = "";
                                // The caller may pass row numbers joined by an underscore, e.g.
                                // "3_5", which yields rows 3 and 5 in the message; the value must
                                // contain at least one underscore for index[1] to exist.
                                if (option.containsVariable("indexs")) {
                                    String indexs = option.getVariableValue("indexs");
                                    String[] index = indexs.split("_");
                                    errorMsg = String.format(ResManager.loadKDString("【%1$s】第%2$s行与第%3$s行现金等价物净增加额不等。", "CloseInitCashflowValidator_5", "fi-gl-opplugin", new Object[0]), orgValue, index[0], index[1]);
                                } else {
                                    errorMsg = String.format(ResManager.loadKDString("“%1$s”两行现金及现金等价物净增加额不等，无法完成初始化。请前往该组织现金流量初始化页面，点击“结束初始化”按钮查看详情。", "CloseInitCashflowValidator_6", "fi-gl-opplugin", new Object[0]), orgValue);
                                }
                                addMessage(entity, errorMsg, ErrorLevel.Error);
                            } else {
                                List<String> errorComassistValus = new ArrayList<>();
                                // Value names from every dimension key are flattened into one
                                // list. The message then shows the dimension names joined by
                                // commas, followed by these values joined by commas.
                                error.values().forEach(e -> errorComassistValus.addAll(e));
                                String errorMsg = String.format(ResManager.loadKDString("【%1$s】平衡公共维度：%2$s：%3$s，现金等价物净增加额不等。", "CloseInitCashflowValidator_7", "fi-gl-opplugin", new Object[0]), orgValue, StringUtils.join(error.keySet().toArray(), ","), CollectionUtils.isEmpty(errorComassistValus) ? "" : StringUtils.join(errorComassistValus.toArray(), ","));
                                addMessage(entity, errorMsg, ErrorLevel.Error);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 检查结束现金流量初始化
     * @param successDatas
     */
    private Map<Long, Tuple<String, Map<String, List<String>>>> checkCloseInitByComassist(List<DynamicObject> successDatas) {

        // Orgs enter this map only through doCheck, and only when they have at least one balance
        // or cash flow row.
        Map<Long, Tuple<String, Map<String, List<String>>>> result = new HashMap<>(successDatas.size());

        // Each entity's own book type is used.

        Map<String, List<Long>> accountTableOrgs = new HashMap<>(successDatas.size());
        for (DynamicObject obj : successDatas) {
            long orgId = obj.getLong("org.id");
            long booksTypeId = obj.getLong("bookstype.id");
            long curPeriod = obj.getLong("curperiod.id");
            // The table is resolved per org, book type and current period, so two books of the
            // same book type can still land in different groups.
            long accountTable = AccountRefUtils.getCurPeriodAccountTableId(orgId, booksTypeId, curPeriod);
            // Orgs are grouped by account table, current period and book type, so each group needs
            // one balance query and one account query. The key is split on "_" again below, which
            // works because all parts are numeric ids.
            String key = accountTable + "_" + curPeriod + "_" + booksTypeId;
            if (accountTableOrgs.containsKey(key)) {
                accountTableOrgs.get(key).add(orgId);
            } else {
                accountTableOrgs.put(key, Lists.newArrayList(orgId));
            }
        }
        for (Map.Entry<String, List<Long>> accOrg : accountTableOrgs.entrySet()) {
            String[] s = accOrg.getKey().split("_");
            long accountTable = Long.parseLong(s[0]);
            long curPeriod = Long.parseLong(s[1]);
            long booksTypeId = Long.parseLong(s[2]);

            List<Long> orgIds = accOrg.getValue();

            ComAssistTable table = ComAssistTable.get(accountTable);
            // An empty list means a single undimensioned doCheck for the group; otherwise one
            // doCheck runs per balanced dimension.
            List<CommonAssist> balanceComassistList = table.getBalancedCommonAssists();

            QFilter acctFilter = AccountUtils.getAccountDataFilter(new HashSet(orgIds), accountTable);
            // The selected flag fields travel with each account into GLUtil.isCashAcct, which
            // decides which account ids enter the balance filter.
            DynamicObjectCollection useAccounts = QueryServiceHelper.query("bd_accountview", "id,masterid,iscash,isbank,iscashequivalent", new QFilter[] {acctFilter});
            List<Long> accts = new ArrayList<>(useAccounts.size());
            for (DynamicObject account : useAccounts) {
                if (GLUtil.isCashAcct(account)) {
                    accts.add(Long.valueOf(account.getLong("id")));
                }
            }

            if (CollectionUtils.isEmpty(balanceComassistList)) {
                doCheck(orgIds, accts, booksTypeId, accountTable, curPeriod, null, result);
            } else {
                for (CommonAssist commonAssist : balanceComassistList) {
                    // Every doCheck call for the group writes into the same result map.
                    doCheck(orgIds, accts, booksTypeId, accountTable, curPeriod, commonAssist, result);
                }
            }
        }
        return result;
    }

    /**
     * Compares, per org and per value of the given dimension (or one bucket when commonAssist is
     * null), the net cash-equivalent balance figure with the net initial cash flow amount, and
     * records mismatches into result.
     */
    private void doCheck(List<Long> orgIds, List<Long> accts, long booksTypeId, long accountTable
            , long curPeriod, CommonAssist commonAssist, Map<Long, Tuple<String, Map<String, List<String>>>> result) {

        // Collects mismatches per org before they are copied into result at the end.
        Map<Long, Map<String, List<String>>> errorMap = new HashMap<>(orgIds.size());

        // 余额表数据
        // comassistBalance: {orgId: {comassistvalue: [balance, yearAmount]}}
        Map<Long, Map<Long, BigDecimal[]>> comassistBalance = new HashMap<>(orgIds.size());
        // The same column list later drives the select after the join, so the dimension column,
        // when present, survives the join.
        StringBuilder selector = new StringBuilder();
        selector.append("org,beginlocal,yeardebitlocal,yearcreditlocal,endlocal");
        if (commonAssist != null) {
            selector.append(",");
            selector.append(commonAssist.getKey());
        }
        QueryParam param = new QueryParam();
        // Balances are taken from leaf accounts only, limited to the cash accounts the caller
        // collected, for the single period curPeriod.
        param.setOnlyLeafAcctBal(true);
        param.setAccountFilter(new QFilter("id", "in", accts));
        DataSet balanceDs = BalanceQueryExecutor.getInstance().getBalance(selector.toString(), orgIds.toArray(new Long[0]), booksTypeId, accountTable, curPeriod, curPeriod, param);
        // 拿组织的name,number
        DataSet orgDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "id orgid,name orgname,number orgnumber", new QFilter[] {new QFilter("id", "in", orgIds)}, null);
        // A left join keeps every balance row even if its org has no bos_org row; it adds orgname
        // and orgnumber for the result label.
        balanceDs = balanceDs.join(orgDs, JoinType.LEFT).on("org", "orgid").select(selector.toString().split(","), new String[] {"orgname","orgnumber"}).finish();
        for (Row row : balanceDs) {
            long orgId = row.getLong("org");
            // The first row of an org registers its label; later rows and later doCheck calls for
            // the same org keep that label.
            if (!result.containsKey(orgId)) {
                result.put(orgId, new Tuple<>(row.getString("orgnumber") + " " + row.getString("orgname"), new HashMap<>()));
            }
            // Begin plus year debits minus year credits minus end. For example, begin 100, debit
            // 50, credit 20 and end 80 give 100 + 50 − 20 − 80 = 50.
            BigDecimal balance = row.getBigDecimal("beginlocal")
                                    .add(row.getBigDecimal("yeardebitlocal"))
                                    .subtract(row.getBigDecimal("yearcreditlocal"))
                                    .subtract(row.getBigDecimal("endlocal"));
            // Without a dimension every row of an org uses key 0, so all its balances add into one
            // bucket.
            Long comassistVal = 0L;
            if (commonAssist != null) {
                comassistVal = row.getLong(commonAssist.getKey());
            }
            // Slot 0 accumulates the balance figure; slot 1 starts at zero and is filled from cash
            // flow rows below.
            if (comassistBalance.containsKey(orgId)) {
                Map<Long, BigDecimal[]> balanceVal = comassistBalance.get(orgId);
                if (balanceVal.containsKey(comassistVal)) {
                    balanceVal.get(comassistVal)[0] = balanceVal.get(comassistVal)[0].add(balance);
                } else {
                    balanceVal.put(comassistVal, new BigDecimal[]{balance, BigDecimal.ZERO});
                }
            } else {
                Map<Long, BigDecimal[]> balanceVal = new HashMap<>();
                balanceVal.put(comassistVal, new BigDecimal[]{balance, BigDecimal.ZERO});
                comassistBalance.put(orgId, balanceVal);
            }
        }

        // 现金流量初始化数据
        // comassistBalance: {orgId: {comassistvalue: [balance, yearAmount]}}
        selector = new StringBuilder();
        selector.append("org,org.name orgname,org.number orgnumber,yearamount,cfitem.direction direction");
        if (commonAssist != null) {
            selector.append(",");
            selector.append(commonAssist.getKey());
        }
        // Only rows of this book type whose tab is not deleted and whose cash flow item has type
        // "1" are read.
        DataSet cashItem = QueryServiceHelper.queryDataSet("kd.fi.gl.cashflow.CashFlowInitExecutor", "gl_initcashflow"
            , selector.toString(), new QFilter[] {new QFilter("org", "in", orgIds).and("booktype", "=", booksTypeId)
                .and("tabdelete", "=", false).and("cfitem.type", "=", "1")}
            , null);
        List<String> groupBys = new ArrayList<>(Arrays.asList("org", "orgname", "orgnumber", "direction"));
        if (commonAssist != null) {
            groupBys.add(commonAssist.getKey());
        }
        // Grouping sums the year amounts of all rows that share org, direction and dimension value
        // into one row.
        cashItem = cashItem.groupBy(groupBys.toArray(new String[0])).sum("yearamount").finish();
        for (Row row : cashItem) {
            long orgId = row.getLong("org");
            if (!result.containsKey(orgId)) {
                result.put(orgId, new Tuple<>(row.getString("orgnumber") + " " + row.getString("orgname"), new HashMap<>()));
            }
            Long comassistVal = 0L;
            if (commonAssist != null) {
                comassistVal = row.getLong(commonAssist.getKey());
            }
            Map<Long, BigDecimal[]> cashMap = comassistBalance.get(orgId);
            BigDecimal yearAmount = row.getBigDecimal("yearamount");
            // Outflows are negated so slot 1 becomes inflows minus outflows. For example, inflow
            // 80 and outflow 30 give 80 − 30 = 50, which matches the balance example above.
            if ("o".equals(row.getString("direction"))) { // 现金流出
                yearAmount = yearAmount.negate();
            }
            // An org with no balance rows gets a fresh map with a zero balance; a later row of the
            // same org then finds this map non-empty.
            if (CollectionUtils.isEmpty(cashMap)) { // 现金等价物没有余额
                cashMap = new HashMap<>();
                cashMap.put(comassistVal, new BigDecimal[]{BigDecimal.ZERO, yearAmount});
            } else {
                if (cashMap.containsKey(comassistVal)) { // 有余额，现金流量有数
                    cashMap.get(comassistVal)[1] = cashMap.get(comassistVal)[1].add(yearAmount);
                } else {    // 有余额，现金流量没数
                    cashMap.put(comassistVal, new BigDecimal[]{BigDecimal.ZERO, yearAmount});
                }
            }
            // Writing the map back is needed for the fresh map created in the empty case; for an
            // existing map it is the same object.
            comassistBalance.put(orgId, cashMap);
        }
        // 处理公共维度
        Map<Long, String> comassistVals = new HashMap<>(comassistBalance.size());
        // Dimension value names are fetched in one query from the dimension's value source. Ids
        // without a matching row, including the 0 bucket, get no name.
        if (commonAssist != null) {
            Set<Long> comAssistValues = new HashSet<>(comassistBalance.size());
            // 取所有公共维度id
            comassistBalance.values().forEach(e -> comAssistValues.addAll(e.keySet()));
            // 批量查询所有维度id的name
            DynamicObjectCollection collection = QueryServiceHelper.query(commonAssist.valueSource, "id,name", new QFilter[]{new QFilter("id", "in", comAssistValues)});
            if (!CollectionUtils.isEmpty(collection)) {
                collection.stream().forEach(e -> {
                    // The id is mapped to its display name; the previous value returned by put is
                    // not read.
                    String s = comassistVals.put(Long.valueOf(e.getLong("id")), e.getString("name"));
                });
            }
        }
        //对比现金流量等价物期初+本年借方发生额-本年贷方发生额-期末是否等于现金流入+现金流出
        for (Map.Entry<Long, Map<Long, BigDecimal[]>> cb : comassistBalance.entrySet()) {
            long orgId = cb.getKey();
            // comassistValue为0时则不管公共维度
            for (Map.Entry<Long, BigDecimal[]> entry : cb.getValue().entrySet()) {
                // Logs both compared amounts per bucket only when debug tracing is on, keeping
                // normal runs quiet.
                if (DebugTrace.enable()) {
                    logger.info(
                            String.format("checkCloseInitByComassist comassistBalance entry: [%1$s] ; value: [%2$s , %3$s]",
                                    entry.getKey(), entry.getValue()[0].toString(), entry.getValue()[1].toString()));
                }
                // compareTo ignores scale, so 50.00 and 50 count as equal; only a real difference
                // in value is reported.
                if (entry.getValue()[0].compareTo(entry.getValue()[1]) != 0) {
                    // Without a balanced dimension the empty string becomes the only error key,
                    // and validate then shows the overall mismatch message.
                    String commonAssistName = commonAssist != null ? commonAssist.name : "";
                    // 错误公共维度
                    String errorName = comassistVals.get(entry.getKey());
                    Map<String, List<String>> errorDatas = errorMap.get(orgId);
                    if (CollectionUtils.isEmpty(errorDatas)) {
                        errorDatas = new HashMap<>();
                        errorMap.put(orgId, errorDatas);
                    }
                    // A mismatched value with no name is recorded as an empty list under the
                    // dimension name, so the dimension shows up in the message without listing
                    // values.
                    if (StringUtils.isEmpty(errorName)) {
                        errorDatas.put(commonAssistName, new ArrayList<String>(1));
                    } else {
                        if (errorDatas.containsKey(commonAssistName)) {
                            errorDatas.get(commonAssistName).add(errorName);
                        } else {
                            errorDatas.put(commonAssistName, Lists.newArrayList(errorName));
                        }
                    }
                }
            }
        }
        // 不匹配的公共维度数据
        for (Map.Entry<Long, Map<String, List<String>>> entry : errorMap.entrySet()) {
            // item1 is always present here, because every org in errorMap comes from
            // comassistBalance, and each of its orgs was registered in result on the same row that
            // added it.
            if (!CollectionUtils.isEmpty(entry.getValue())) {
                result.put(entry.getKey(), new Tuple<>(result.get(entry.getKey()).item1, entry.getValue()));
            }
        }
    }
}
