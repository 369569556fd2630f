/*
 * Resolves the account numbers and number ranges used by float formulas into account ids for each
 * organization, adds the leaf accounts below each id, and loads each account's balance direction
 * and flex fields. The constructor turns formula org numbers into ids, then initAccountMap runs
 * initCurrentAccount before initAllLeafAndDirectLeafAccount. That order matters because the leaf
 * query and the id collection both read orgToAccountNumberToIDMap, which the first step fills.
 * queryAllAccountFlexs runs last on the union of every collected id, and the getters hand out the
 * live field maps.
 */
package kd.fi.gl.acctv2.business.acctfloat.context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.gl.acctv2.AcctServiceFactory;
import kd.fi.gl.acctv2.business.acctfloat.batchprocess.PeriodKey;
import kd.fi.gl.acctv2.dto.acctfloat.AcctFloatFormulaParam;
import kd.fi.gl.acctv2.service.IAccountService;
import kd.fi.gl.util.ReClassUtils;

/**
 * @Description : ACCOUNT CONTEXT
 */
public class AccountContext {

    // all account number in formula parameter
    private Set<String> allAccountNumberSet = new HashSet<>(8);

    // all range number in formula parameter
    private Set<String> allRangeAccountNumberSet = new HashSet<>(8);

    // org id to account number map
    // < orgId, < number, accountId > >
    private Map<Long, Map<String, Long>> orgToAccountNumberToIDMap = new HashMap<>(8);

    // org id to range account number map
    // < orgId, < rangeNumberStr, Set< accountId > > >
    private Map<Long, Map<String, Set<Long>>> orgToRangeAccountNumberToIdsMap = new HashMap<>(8);

    // org id to account id to direct leaf account ids map
    // < orgId, < accountId, Set< directLeafAccountId > > >
    private Map<Long, Map<Long, Set<Long>>> orgToAccountIDToDirectLeafIdsMap = new HashMap<>(8);

    // org id to account id to all leaf account ids map
    // < orgId, < accountId, < 会计科目所有末级id(含自身) > >
    private Map<Long, Map<Long, Set<Long>>> orgToAccountIDToAllLeafIdsMap = new HashMap<>(8);

    // < accountId, set<flex> >
    private Map<Long, Set<String>> accountIdToFlexsMap = new HashMap<>(128);

    // < accountId, dc >
    private Map<Long, String> accountIdToDcMap = new HashMap<>(128);

    public Map<Long, Map<String, Long>> getOrgToAccountNumberToIDMap() {
        return orgToAccountNumberToIDMap;
    }

    public void setOrgToAccountNumberToIDMap(Map<Long, Map<String, Long>> orgToAccountNumberToIDMap) {
        this.orgToAccountNumberToIDMap = orgToAccountNumberToIDMap;
    }

    public Map<Long, Map<String, Set<Long>>> getOrgToRangeAccountNumberToIdsMap() {
        return orgToRangeAccountNumberToIdsMap;
    }

    public void setOrgToRangeAccountNumberToIdsMap(Map<Long, Map<String, Set<Long>>> orgToRangeAccountNumberToIdsMap) {
        this.orgToRangeAccountNumberToIdsMap = orgToRangeAccountNumberToIdsMap;
    }

    public Map<Long, Map<Long, Set<Long>>> getOrgToAccountIDToDirectLeafIdsMap() {
        return orgToAccountIDToDirectLeafIdsMap;
    }

    public void setOrgToAccountIDToDirectLeafIdsMap(
        Map<Long, Map<Long, Set<Long>>> orgToAccountIDToDirectLeafIdsMap) {
        this.orgToAccountIDToDirectLeafIdsMap = orgToAccountIDToDirectLeafIdsMap;
    }

    public Map<Long, Map<Long, Set<Long>>> getOrgToAccountIDToAllLeafIdsMap() {
        return orgToAccountIDToAllLeafIdsMap;
    }

    public void setOrgToAccountIDToAllLeafIdsMap(
        Map<Long, Map<Long, Set<Long>>> orgToAccountIDToAllLeafIdsMap) {
        this.orgToAccountIDToAllLeafIdsMap = orgToAccountIDToAllLeafIdsMap;
    }

    public Map<Long, Set<String>> getAccountIdToFlexsMap() {
        return accountIdToFlexsMap;
    }

    public void setAccountIdToFlexsMap(Map<Long, Set<String>> accountIdToFlexsMap) {
        this.accountIdToFlexsMap = accountIdToFlexsMap;
    }

    public Map<Long, String> getAccountIdToDcMap() {
        return accountIdToDcMap;
    }

    private final Log LOG = ExtLogFactory.getLog(AccountContext.class);

    private void printLog(String msg) {
        LOG.info("ACCT Float Log : " + msg);
    }

    public AccountContext(Map<String, Long> orgNumberToIdMap, PeriodKey periodKey,
        Set<AcctFloatFormulaParam> formulas) {
        // An org number that is absent from orgNumberToIdMap becomes 0L here, so the org id set
        // passed to every query below may contain 0.
        Set<Long> orgIdSet = getFormulasOrgId(formulas, orgNumberToIdMap);
        //query account info
        // 初始化会计科目关联数据
        this.initAccountMap(formulas, orgIdSet, periodKey);
        printLog(String.format(
            "orgToAccountNumberToIDMap: %s, orgToRangeAccountNumberToIdsMap: %s, orgToAccountIDToAllLeafIdsMap: %s, orgToAccountIDToDirectLeafIdsMap: %s, accountIdToFlexsMap: %s",
            orgToAccountNumberToIDMap,
            orgToRangeAccountNumberToIdsMap,
            orgToAccountIDToAllLeafIdsMap,
            orgToAccountIDToDirectLeafIdsMap,
            accountIdToFlexsMap));
    }

    private void initAccountMap(Set<AcctFloatFormulaParam> formulas, Set<Long> orgIdSet, PeriodKey periodKey) {
        this.initCurrentAccount(formulas, orgIdSet, periodKey);

        this.initAllLeafAndDirectLeafAccount(orgIdSet, periodKey);

    }

    private void initCurrentAccount(Set<AcctFloatFormulaParam> formulas, Set<Long> orgIds,
        PeriodKey periodKey) {
        // query all account number and query range number(xx:xx,..,xx);
        for (AcctFloatFormulaParam formula : formulas) {
            // Numbers are pooled across all formulas, and the sets drop duplicates, so each number
            // and each range string is resolved once for all orgs together.
            allAccountNumberSet.addAll(formula.getAccountNumberSet());
            allRangeAccountNumberSet.addAll(formula.getAccountContinueNumberSet());
        }

        // --------------- 会计科目关联
        // query current formula account info
        long accountTableId = periodKey.getAccountTableId();
        // Accounts are resolved as of the end period of the period key, not the start period.
        long periodId = periodKey.getEndPeriodId();

        IAccountService queryAccountService = AcctServiceFactory.getService(IAccountService.class);
        // The service result replaces the empty map created at field initialisation; range results
        // are merged into this returned map afterwards.
        orgToAccountNumberToIDMap = queryAccountService.queryNumberToId(allAccountNumberSet, orgIds,
            accountTableId,
            periodId);
        // query range account map
        for (String rangeAccountNumberStr : allRangeAccountNumberSet) {
            // A range string that parses to null is skipped and gets no entry in
            // orgToRangeAccountNumberToIdsMap.
            String[] rangeAccountNumbers = ReClassUtils.rangeNumberStrToArrays(rangeAccountNumberStr, true);

            // range number to Account info
            if (rangeAccountNumbers == null) {
                continue;
            }
            Map<Long, Map<String, Long>> orgToAccountNumberToIdByRangeMap = queryAccountService
                .queryRangeNumberToId(Arrays.asList(rangeAccountNumbers), orgIds, accountTableId, periodId);
            this.numbersToRangeNumber(orgToAccountNumberToIdByRangeMap, rangeAccountNumberStr);
        }
    }

    /**
     * For each org in a range query result, copies every number-to-id pair into that org's plain
     * number map, so range accounts also get leaf expansion and flex lookup later. It also stores
     * the whole range string against the set of ids it resolved to. For example, if "1001:1002"
     * resolves for org 10 to {1001→5, 1002→6}, the result is
     * orgToRangeAccountNumberToIdsMap[10]["1001:1002"] = {5, 6}.
     */
    private void numbersToRangeNumber(
        Map<Long, Map<String, Long>> orgToAccountNumberToIdByRangeMap, String rangeAccountNumberStr) {
        // merge range query result to orgToAccountNumberToIDMap & orgToRangeAccountNumberToIdsMap
        orgToAccountNumberToIdByRangeMap.entrySet().stream().forEach(x -> {
            long orgId = x.getKey();
            // put range number to account number to id map
            Map<String, Long> numberToIdMap = orgToAccountNumberToIDMap.computeIfAbsent(orgId,
                y -> new HashMap<>(8));
            // putAll overwrites an id already stored for the same number with the one from the
            // range query.
            numberToIdMap.putAll(x.getValue());
            // put range number string to acctId ids
            Map<String, Set<Long>> rangeNumberStrToIdsMap = orgToRangeAccountNumberToIdsMap
                .computeIfAbsent(orgId, y -> new HashMap<>(8));
            Set<Long> accountIds = new HashSet<>(x.getValue().values());
            rangeNumberStrToIdsMap.put(rangeAccountNumberStr, accountIds);
        });
    }


    /**
     * Asks the account service for both leaf maps, keyed by the ids already resolved per org. It
     * then makes sure every resolved id has a non-empty entry in both maps and gathers the
     * resolved ids and all their leaves into one set for the flex query.
     */
    private void initAllLeafAndDirectLeafAccount(Set<Long> orgIds, PeriodKey periodKey) {
        long periodId = periodKey.getEndPeriodId();
        IAccountService queryAccountService = AcctServiceFactory.getService(IAccountService.class);
        Tuple<Map<Long, Map<Long, Set<Long>>>, Map<Long, Map<Long, Set<Long>>>> accountIdToAllLeafAndDirectLeafIdsTuple =
            queryAccountService.queryIdToAllLeafAndDirectLeafIds(orgIds, periodKey.getAccountTableId(),
                periodId, orgToAccountNumberToIDMap);

        // 会计科目所有末级id(含自身)
        this.orgToAccountIDToAllLeafIdsMap = accountIdToAllLeafAndDirectLeafIdsTuple.item1;
        // 会计科目所有直接末级id(含自身),用于查询余额表
        this.orgToAccountIDToDirectLeafIdsMap = accountIdToAllLeafAndDirectLeafIdsTuple.item2;

        // get account ids
        Set<Long> allActtIds = new HashSet<>(128);

        // Collapses each org's number-to-id map into its distinct ids, because two numbers can
        // resolve to the same account.
        Map<Long, Set<Long>> orgToAllIdsMap = new HashMap<>(32);
        orgToAccountNumberToIDMap.entrySet().stream()
            .forEach(x -> orgToAllIdsMap.put(x.getKey(), new HashSet<>(x.getValue().values())));

        orgToAllIdsMap.entrySet().forEach(x -> {
            long orgId = x.getKey();
            Set<Long> acctIdSet = x.getValue();
            // computeIfAbsent gives an org that is missing from the service result its own inner
            // maps, so the fallback below can still fill them.
            Map<Long, Set<Long>> accountToAllLeafAcctIdMap = orgToAccountIDToAllLeafIdsMap
                .computeIfAbsent(orgId, y -> new HashMap<>(128));
            Map<Long, Set<Long>> accountToDirectLeafAcctIdMap = orgToAccountIDToDirectLeafIdsMap
                .computeIfAbsent(orgId, y -> new HashMap<>(128));

            acctIdSet.stream().forEach(accountId -> {
                // 会计科目所有末级id（含自身）
                Set<Long> allLeafAcctIds =
                    accountToAllLeafAcctIdMap.computeIfAbsent(accountId, y -> new HashSet<>(128));
                // When no leaves came back for an account, the account itself is used. For
                // example, id 5 with no entry becomes {5}, so later balance lookups never see an
                // empty set for a resolved id.
                if (allLeafAcctIds.isEmpty()) {
                    allLeafAcctIds.add(accountId);
                }
                allActtIds.add(accountId);

                // 会计科目所有直接末级id（含自身），用于查询余额表
                Set<Long> directLeafAcctIds =
                    accountToDirectLeafAcctIdMap.computeIfAbsent(accountId, y -> new HashSet<>(128));
                if (directLeafAcctIds.isEmpty()) {
                    directLeafAcctIds.add(accountId);
                }
                allActtIds.add(accountId);

                // After this, allActtIds holds every formula account plus all its all-leaf and
                // direct-leaf ids, which is exactly the set whose flex fields and dc are loaded.
                allActtIds.addAll(allLeafAcctIds);
                allActtIds.addAll(directLeafAcctIds);
            });

        });
        // flex set<acctId, set<flex>>
        queryAllAccountFlexs(allActtIds);
    }

    /**
     * Reads bd_accountview rows joined to their check item entries, so an account with several
     * check items yields several rows. The flex fields of those rows collect into one set, and dc
     * is recorded under the account id.
     */
    private void queryAllAccountFlexs(Set<Long> acctIds) {
        // 查询科目的核算项目及余额方向
        try (DataSet acctSet = ReClassUtils.queryDataSet(this.getClass().getName(),
            "bd_accountview",
            "id, number, masterid, dc, checkitementry.asstactitem.flexfield flexfield, checkitementry.asstactitem.valuetype valuetype",
            new QFilter[] {new QFilter("id", "in", acctIds)}, null)) {
            // The DataSet is closed by try-with-resources when the loop ends or throws.
            for (Row row : acctSet) {
                long acctId = row.getLong("id");
                accountIdToDcMap.put(acctId, row.getString("dc"));
                String flexField = row.getString("flexfield");
                // An account row without a flex field still gets a key, mapped to an empty set, so
                // callers can tell "no flex" apart from "not loaded".
                if (flexField == null) {
                    accountIdToFlexsMap.put(acctId, new HashSet<>(0));
                    continue;
                }

                // find flex
                Set<String> flexSet = accountIdToFlexsMap
                    .computeIfAbsent(acctId, x -> new HashSet<>(4));
                flexSet.add(flexField);
            }
        }
    }

    /**
     * 获取公式中的组织id，未找到的组织记为0
     */
    private Set<Long> getFormulasOrgId(Set<AcctFloatFormulaParam> formulas, Map<String, Long> orgNumberToIdMap) {
        // The collected set drops duplicate ids, so several formulas for the same org or several
        // unknown orgs each add a single entry.
        Set<Long> orgSet = formulas.stream().map(x -> {
            return (orgNumberToIdMap.get(x.getOrgNumber()) == null ? 0L : orgNumberToIdMap.get(x.getOrgNumber()));
        }).collect(Collectors.toSet());
        return orgSet;
    }
}
