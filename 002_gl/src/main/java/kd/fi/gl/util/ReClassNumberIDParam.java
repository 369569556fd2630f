/*
 * Resolves the codes written in reclassification account formulas into database ids for one
 * organisation and book type pair, and precomputes the account and dimension lookups that other
 * code reads through the getters. The constructor parses each formula that resolves to this pair.
 * It collects account numbers and ranges, dimension values and ranges, and period and currency
 * codes into sets, then resolves them with batched queries. The steps run in a fixed order because
 * each needs ids from the one before: org and book type lead to the account book, whose account
 * table and period type drive the account and period queries. Account ids then drive the hierarchy
 * walk and the check item lookup, and dimension types decide which entity each value is resolved
 * against before addFlexAllVal builds an AssitQuickSearchDs per flex field. If the org, book type
 * or book is not found, construction stops early, leaving ids at 0 and the later maps empty.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * Instances are built once per "org,bookType" pair, and all state is filled during construction;
 * queryAssistId and addFlexAllVal are public and can be rerun afterwards.
 */
public class ReClassNumberIDParam {

    /**
     * Entity queried by addFlexAllVal for dimension types whose values are base data ids; an empty
     * value set there excludes rows whose assval is the long 0.
     */
    private static final String ASSISTBD = "gl_assist_bd";

    /**
     * Entity used for dimension types with typed-in text values; an empty value set there excludes
     * rows whose assval is the text "0".
     */
    private static final String ASSISTTXT = "gl_assist_txt";

    /**
     * Dimension type entity read by getFlexToAssistTypeMap for each type's value type, value
     * source, group and flex field.
     */
    private static final String ASSIST_TYPE = "bd_asstacttype";

    /**
     * Field names in the dimension type entity; the flex field value is the key shared by
     * assistToFlexMap, flexToAssistEntityMap and the per-flex data sets.
     */
    private static final String FLEXFIELD = "flexfield";

    private static final String VALUETYPE = "valuetype";

    /**
     * 账簿的组织编码集。
     */
    private Set<String> orgNumberSet = new HashSet<String>();

    /**
     * 账簿的账簿类型编码集。
     */
    private Set<String> bookTypeNumberSet = new HashSet<String>();

    /**
     * 公式凭证币别编码集。
     */
    private Set<String> currencyNumberSet = new HashSet<String>();

    /**
     * 公式凭证期间数字编码集。
     */
    private Set<String> periodNumberSet = new HashSet<String>();

    /**
     * 验证错误信息集合，Key为公式Key，value为验证错误信息
     */
    private Map<String, String> errorInfoMap = new HashMap<String, String>();

    /**
     * 公式科目编码集。
     */
    private Set<String> acctNumberSet = new HashSet<String>();

    /**
     * 公式科目编码区间集。
     */
    private Set<String> acctRangeNumberSet = new HashSet<String>();

    /**
     * 公式维度名称对应公式维度值编码集合Map。
     */
    private Map<String, Set<String>> assistToValNumbersMap = new HashMap<String, Set<String>>();

    /**
     * 公式维度名称对应公式维度值编码区间集合Map。
     */
    private Map<String, Set<String>> assistToValRangeNumbersMap = new HashMap<String, Set<String>>();

    /**
     * 公式组织编码对应公式组织ID Map。
     */
    private Map<String, Long> orgNumberToIdsMap;

    /**
     * 公式账簿类型编码对应公式账簿类型ID Map。
     */
    private Map<String, Long> bookTypeNumberToIdsMap;

    /**
     * 公式币别编码对应公式币别ID Map。
     */
    private Map<String, Long> currencyNumberToIdsMap;

    /**
     * 公式会计期间编码对应公式会计期间ID Map。
     */
    private Map<String, Long> periodIdsMap = new HashMap<String, Long>();

    /**
     * 公式会计科目id Map。
     */
    private Map<String, Long> acctNumberToIdsMap = new HashMap<String, Long>();

    /**
     * 公式会计科目借贷方向。
     */
    private Map<String, String> acctNumberToDcMap = new HashMap<String, String>();

    /**
     * 公式科目区间对应公式会计科目id Map。
     */
    private Map<String, Set<Long>> acctRangeKeyToIdsMap = new HashMap<String, Set<Long>>();

    /**
     * 公式科目区间对应公式会计科目借贷方向 Map。
     */
    private Map<String, String> acctRangeKeyToDcMap = new HashMap<String, String>();

    /**
     * 公式会计科目ID对应母科目ID 。
     **/
    private Map<Long, Long> acctIdToMasterIdMap = new HashMap<Long, Long>();

    /**
     * 公式会计科目ID对应的直接下级科目ID集合。
     */
    private Map<Long, Set<Long>> acctToDirectLeafMap = new HashMap<Long, Set<Long>>();

    /**
     * 公式会计科目ID对应的所有下级科目ID集合。
     */
    private Map<Long, Set<Long>> acctToAllLeafMap = new HashMap<Long, Set<Long>>();

    /**
     * 会计科目对应的辅助核算项目标识列表。
     */
    private Map<Long, Set<String>> acctToFlexsMap = new HashMap<Long, Set<String>>();

    /**
     * 公式维度Number名称对应辅助核算标识Map。
     */
    private Map<String, String> assistToFlexMap = new HashMap<String, String>();

    /**
     * 公式辅助核算标识Number对应辅助核算实体。
     */
    private Map<String, String> flexToAssistEntityMap = new HashMap<String, String>();

    /**
     * 公式辅助核算值Number对应维度值。
     */
    private Map<String, Object> assistValNumberToObjMap = new HashMap<String, Object>();

    /**
     * 公式辅助核算值区间对应辅助核算值ID集合。
     */
    private Map<String, Set<Object>> assistValRangeNumberToObjsMap = new HashMap<String, Set<Object>>();

    private Map<String, DataSet> flexToIDHgSet = new HashMap<String, DataSet>();

    /**
     * Built anew by every addFlexAllVal call; stays null when the constructor returns before
     * queryAssistId.
     */
    private AssitQuickSearchDs assistQuickSearchInstance;

    /**
     * Dimension type numbers whose value part was blank in some formula, meaning every value of
     * that dimension is wanted.
     */
    private Set<String> assistNumberAllVal = new HashSet<String>();

    /**
     * Flex fields to be matched on any non-zero value; it grows across queryAssistId and
     * addFlexAllVal calls and is never cleared here.
     */
    private Set<String> flexAllVal = new HashSet<String>();

    /**
     * Filled by queryAssistValByGroup and kept for the life of this object.
     */
    private Map<String, Long> standardMap = new HashMap<String, Long>();

    /**
     * Group detail data sets cached by queryAssistValByGroup; entries are stored once and only
     * copies are handed out.
     */
    private Map<String, DataSet> groupMap = new HashMap<String, DataSet>();

    /**
     * Organisation and book type numbers taken from bookStr; only formulas resolving to exactly
     * this pair are parsed.
     */
    private String orgNumber;

    private String bookTypeNumber;

    /**
     * These ids stay 0 when the matching lookup in parseAcctFormula fails; queryAssistId skips the
     * base data filter while orgId is 0.
     */
    private long orgId = 0L;

    private long bookTypeId = 0L;

    private long acctTableId = 0L;

    /**
     * All parsing and querying runs here. bookStr must hold at least two comma-separated parts, or
     * reading the book type part throws ArrayIndexOutOfBoundsException.
     */
    public ReClassNumberIDParam(String comBookTypeNumber, ReClassParam param, String bookStr) {
        parseAcctFormula(comBookTypeNumber, param, bookStr);
    }

    /**
     * 解析公式参数，并查询对应的组织、账簿类型、期间、科目及辅助核算ID。
     */
    @SuppressWarnings("unchecked")
    private void parseAcctFormula(String comBookTypeNumber, ReClassParam param, String bookStr) {
        // Each map value is a list of at least seven strings: 0 org, 1 book type, 2 account and
        // dimension config, 4 fiscal year, 5 period, 6 currency; index 3 is not read here.
        Map<String, Object> paramMap = param.getAcctFormulaMap();
        String comOrgNumber = param.getOrgNumber();
        String[] orgBookTypes = bookStr.split(",");
        this.orgNumber = orgBookTypes[0];
        this.bookTypeNumber = orgBookTypes[1];
        this.orgNumberSet.add(orgNumber);
        this.bookTypeNumberSet.add(bookTypeNumber);

        for (Entry<String, Object> entry : paramMap.entrySet()) {
            List<String> paramFields = (List<String>) entry.getValue();
            String tmpOrgNumber = paramFields.get(0); // 组织编码
            // A blank org or book type falls back to the request org and comBookTypeNumber, so a
            // formula leaving both blank belongs to the pair "comOrg,comBookType".
            if (StringUtils.isBlank(tmpOrgNumber)) {
                tmpOrgNumber = comOrgNumber;
            }
            String tmpBookTypeNumber = paramFields.get(1); // 账簿类型编码
            if (StringUtils.isBlank(tmpBookTypeNumber)) {
                tmpBookTypeNumber = comBookTypeNumber;
            }
            // With bookStr "A,B" and comBookTypeNumber "B", a formula naming org "A" and a blank
            // book type resolves to "A,B" and is parsed; one naming org "C" is skipped.
            if (!bookStr.equals(tmpOrgNumber + "," + tmpBookTypeNumber)) {
                continue;
            }
            // Parse errors are recorded under the map key; the formula's period and currency below
            // are still collected.
            String acctToAssistStr = paramFields.get(2); // 科目转换配置
            // 科目与科目辅助维度
            this.getBatchAcctAndAssist(acctToAssistStr, entry.getKey());

            String fy = paramFields.get(4); // 会计年度
            String periodNumber = paramFields.get(5); // 会计期间
            // Year and period are kept as "fy,period" text and only turned into numbers in
            // queryPeriodIdByBook, relative to the request year and period.
            periodNumberSet.add(fy + "," + periodNumber);
            String currencyNumber = paramFields.get(6); // 币别
            currencyNumberSet.add(currencyNumber);
        }
        // 根据编码，查询信息
        this.numberToIDParam();

        // Each missing link ends construction early: org, then book type, then the account book.
        // Fields already set keep their values, later maps stay empty and
        // assistQuickSearchInstance stays null.
        if (this.orgNumberToIdsMap.get(orgNumber) == null) {
            return;
        }
        orgId = this.orgNumberToIdsMap.get(orgNumber);
        if (this.bookTypeNumberToIdsMap.get(bookTypeNumber) == null) {
            return;
        }
        bookTypeId = this.bookTypeNumberToIdsMap.get(bookTypeNumber);
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(this.orgNumberToIdsMap.get(orgNumber),
                this.bookTypeNumberToIdsMap.get(bookTypeNumber));
        if (bookInfo == null) {
            return;
        }
        // The book's account table selects which chart of accounts the number queries below
        // search.
        acctTableId = bookInfo.getAccountTableId();
        // 查询会计期间id
        this.queryPeriodIdByBook(param.getFy(), param.getPeriod());

        // Shared org and account-table filter; each query below is given its own copy rather than
        // this instance.
        QFilter facctBaseData = AccountUtils.getAccountDataFilter(orgId, acctTableId);
        // 查询科目id
        this.queryAcctId(facctBaseData.copy());

        // Needs the ids found by queryAcctId. It also fills flexToAssistEntityMap for every
        // account's check items, and queryAssistId later overwrites the entries for dimension
        // types named in formulas.
        this.queryDLAndALAcct(facctBaseData.copy());

        // 查询科目辅助核算项目id
        this.queryAssistId(new HashSet<Long>());
    }

    /**
     * The query returns one row per check item entry of each account, so an account with several
     * check items appears several times and its flex set accumulates across rows; a row with a
     * null flex field stores a null set for that account.
     */
    private void queyAllAcctFlexs(Set<Long> acctIds) {
        DataSet acctSet = this.queryDataSet(getClass().getName(), "bd_accountview",
                "id, masterid, checkitementry.asstactitem.flexfield flexfield, "
                        + "checkitementry.asstactitem.valuetype valuetype",
                new QFilter[] { new QFilter("id", "in", acctIds) });

        for (Row row : acctSet) {
            long acctId = row.getLong("id");
            long masterId = row.getLong("masterid");
            String flexField = row.getString("flexfield");
            // Master ids are recorded for every account touched, including children and leaves
            // found by the hierarchy walk.
            this.acctIdToMasterIdMap.put(acctId, masterId);
            if (flexField == null) {
                this.acctToFlexsMap.put(acctId, null);
                continue;
            }

            Set<String> flexMap = this.acctToFlexsMap.get(acctId) == null ? new HashSet<String>()
                    : this.acctToFlexsMap.get(acctId);
            flexMap.add(flexField);
            this.acctToFlexsMap.put(acctId, flexMap);

            String valueType = row.getString("valuetype");
            // 手工录入的辅助核算为文本类型
            if ("3".equals(valueType)) {
                this.flexToAssistEntityMap.put(flexField, ASSISTTXT);
            }
            else {
                // Any other value type, a null one included, maps to the base data entity.
                this.flexToAssistEntityMap.put(flexField, ASSISTBD);
            }
        }
    }

    /**
     * Collects every account named in formulas, directly or through a range, and adds their master
     * ids. It then fills the direct-children and all-leaves maps and the check item map for every
     * account touched.
     */
    private void queryDLAndALAcct(QFilter facctBaseData) {
        Set<Long> acctIds = new HashSet<Long>();
        acctIds.addAll(this.acctNumberToIdsMap.values());
        for (Collection<Long> ids : this.acctRangeKeyToIdsMap.values()) {
            acctIds.addAll(ids);
        }
        // getMasterIdByAcctId adds master ids into acctIds itself, so the children queries below
        // also cover master versions.
        this.getMasterIdByAcctId(acctIds);

        // Goes only one level down: each row's parent is a formula account or one of its master
        // ids.
        DataSet acctSet = this.queryDataSet(getClass().getName(), "bd_accountview",
                "id, masterid, parent", new QFilter[] { new QFilter("parent", "in", acctIds), facctBaseData.copy() });
        for (Row row : acctSet) {
            long leafAcctId = row.getLong("id");
            long acctId = row.getLong("parent");
            Set<Long> directLeafAcctIds = this.acctToDirectLeafMap.get(acctId) == null ? new HashSet<Long>()
                    : this.acctToDirectLeafMap.get(acctId);
            directLeafAcctIds.add(leafAcctId);
            this.acctToDirectLeafMap.put(acctId, directLeafAcctIds);
        }

        // Seeds each formula account as its own ancestor, so the first level of the walk can
        // credit the leaves it finds back to that account.
        Map<Long, Set<Long>> pIdToIdMap = new HashMap<Long, Set<Long>>(acctIds.size());
        for (long acctId : acctIds) {
            Set<Long> idSet = new HashSet<Long>();
            idSet.add(acctId);
            pIdToIdMap.put(acctId, idSet);
        }

        Set<Long> leafIds = new HashSet<Long>();
        leafIds.addAll(acctIds);
        // leafIds is a separate set because getAcctAllLeaf clears and refills its frontier on
        // every level, while acctIds is still needed below.
        this.getAcctAllLeaf(leafIds, pIdToIdMap, this.acctToAllLeafMap, 0, facctBaseData);
        // 过滤掉末端科目中的非末端科目

        this.filterBaseAcct();

        // A formula account with no children, or whose children were all filtered out, gets itself
        // as its only direct child and only leaf, so no formula account is left with an empty set.
        for (long acctId : acctIds) {
            Set<Long> leafAcctIds = this.acctToDirectLeafMap.get(acctId) == null ? new HashSet<Long>()
                    : this.acctToDirectLeafMap.get(acctId);
            if (leafAcctIds.isEmpty()) {
                leafAcctIds.add(acctId);
                this.acctToDirectLeafMap.put(acctId, leafAcctIds);
            }
            Set<Long> allLeafAcctIds = this.acctToAllLeafMap.get(acctId) == null ? new HashSet<Long>()
                    : this.acctToAllLeafMap.get(acctId);
            if (allLeafAcctIds.isEmpty()) {
                allLeafAcctIds.add(acctId);
                this.acctToAllLeafMap.put(acctId, allLeafAcctIds);
            }
        }

        // Union of all keys and values, so check items are fetched in one query for formula
        // accounts and every child and leaf.
        Set<Long> allActtIds = new HashSet<Long>();
        for (Entry<Long, Set<Long>> entry : this.acctToDirectLeafMap.entrySet()) {
            allActtIds.add(entry.getKey());
            allActtIds.addAll(entry.getValue());
        }
        for (Entry<Long, Set<Long>> entry : this.acctToAllLeafMap.entrySet()) {
            allActtIds.add(entry.getKey());
            allActtIds.addAll(entry.getValue());
        }
        this.queyAllAcctFlexs(allActtIds);
    }

    /**
     * Loads every account id of the org and account table and trims both leaf maps to those ids.
     * Keys are not removed, and a set may become empty here until queryDLAndALAcct puts the
     * account itself back.
     */
    private void filterBaseAcct() {
        DataSet acctSet = AccountUtils.queryAccountDataSet(this.orgId, acctTableId, "id, masterid", null);
        Set<Long> acctIds = new HashSet<Long>();
        for (Row row : acctSet) {
            acctIds.add(row.getLong("id"));
        }

        for (Entry<Long, Set<Long>> entry : this.acctToAllLeafMap.entrySet()) {
            Set<Long> leafSet = entry.getValue();
            leafSet.retainAll(acctIds);
        }
        for (Entry<Long, Set<Long>> entry : this.acctToDirectLeafMap.entrySet()) {
            Set<Long> leafSet = entry.getValue();
            leafSet.retainAll(acctIds);
        }
    }

    /**
     * Adds each row's master id to the caller's set and records the id to master id link.
     */
    private void getMasterIdByAcctId(Set<Long> acctIds) {
        DataSet acctSet = this.queryDataSet(getClass().getName(), "bd_accountview",
                "id, masterid", new QFilter[] { new QFilter("id", "in", acctIds) });
        for (Row row : acctSet) {
            long id = row.getLong("id");
            long masterId = row.getLong("masterid");
            acctIds.add(masterId);
            this.acctIdToMasterIdMap.put(id, masterId);
        }
    }

    /**
     * Walks the tree one level per call. acctIds is the frontier of parent ids,
     * leafIdsToAcctIdsMap maps each frontier id to the formula accounts above it, and
     * idToAllLeafMap collects every leaf below each formula account. Example: formula account A
     * with non-leaf child B and leaf grandchild C. The first call sees B, adds B and its master id
     * to the frontier and maps both to {A}. The second call sees C as a leaf and adds C and its
     * master id to A's set. The third call finds no children and stops.
     */
    private void getAcctAllLeaf(Set<Long> acctIds, Map<Long, Set<Long>> leafIdsToAcctIdsMap,
            Map<Long, Set<Long>> idToAllLeafMap, int isRepeatIndex, QFilter facctBaseData) {
        DataSet acctSet = this.queryDataSet(getClass().getName(), "bd_accountview",
                "id,number, masterid, parent, isleaf",
                new QFilter[] { new QFilter("parent", "in", acctIds), facctBaseData.copy() });
        // The frontier is cleared only after the query has been built from it, and is refilled
        // with this level's non-leaf children.
        acctIds.clear();
        Set<Long> noLeafAcctMids = new HashSet<Long>();
        for (Row row : acctSet) {
            long pid = row.getLong("parent");
            long id = row.getLong("id");
            long masterId = row.getLong("masterid");
            // Every parent returned is a frontier id, and each frontier id got a set from the seed
            // map or from the previous level.
            Set<Long> acctIdSet = leafIdsToAcctIdsMap.get(pid);
            boolean isLeaf = row.getBoolean("isleaf");
            if (isLeaf) {
                for (long acctId : acctIdSet) {
                    Set<Long> allLeaf = idToAllLeafMap.get(acctId) == null ? new HashSet<Long>()
                            : idToAllLeafMap.get(acctId);
                    allLeaf.add(id);
                    // Both the leaf's id and its master id are credited to each formula account
                    // above it.
                    allLeaf.add(masterId);
                    idToAllLeafMap.put(acctId, allLeaf);
                }
                continue;
            }
            else {
                acctIds.add(id);
                acctIds.add(masterId);
            }

            // Master ids of non-leaf rows whose id differs are remembered and, after the loop,
            // removed from every leaf set, so a leaf credited by that master id is dropped.
            if (id != masterId) {
                noLeafAcctMids.add(masterId);
            }
            Set<Long> idSet = leafIdsToAcctIdsMap.get(id) == null ? new HashSet<Long>()
                    : leafIdsToAcctIdsMap.get(id);
            idSet.addAll(acctIdSet);
            leafIdsToAcctIdsMap.put(id, idSet);
            // Id and master id share one set object, so later additions made through either key
            // are seen under both.
            leafIdsToAcctIdsMap.put(masterId, idSet);
        }
        for (Entry<Long, Set<Long>> entry : idToAllLeafMap.entrySet()) {
            Set<Long> allLeaf = entry.getValue();
            allLeaf.removeAll(noLeafAcctMids);
        }
        if (!acctIds.isEmpty()) {
            // Recursion stops once the depth passes 1000, even if children keep being returned.
            if (isRepeatIndex > 1000) {
                return;
            }
            isRepeatIndex++;
            this.getAcctAllLeaf(acctIds, leafIdsToAcctIdsMap, idToAllLeafMap, isRepeatIndex, facctBaseData);
        }
    }

    /**
     * The constructor calls this with an empty set. It resolves formula dimension values to ids
     * per dimension type, groups them by flex field and passes them to addFlexAllVal.
     */
    public void queryAssistId(Set<Long> hgIds) {
        Map<String, Set<Object>> flexToValIdsMap = new HashMap<String, Set<Object>>(assistNumberAllVal.size());
        Set<String> asstactTypeNumbers = new HashSet<String>();
        // Types are gathered from all-value, listed and range entries, so one query covers every
        // type named in formulas.
        asstactTypeNumbers.addAll(assistNumberAllVal);
        if (!assistToValNumbersMap.keySet().isEmpty()) {
            asstactTypeNumbers.addAll(assistToValNumbersMap.keySet());
        }
        if (!assistToValRangeNumbersMap.keySet().isEmpty()) {
            asstactTypeNumbers.addAll(assistToValRangeNumbersMap.keySet());
        }
        Map<String, Long> numberToDetailGroupMap = new HashMap<String, Long>();
        Map<String, String> assistNnumberToEntityMap = new HashMap<String, String>();
        // Also fills assistToFlexMap and flexToAssistEntityMap, which the loops below and
        // addFlexAllVal read.
        getFlexToAssistTypeMap(assistNnumberToEntityMap, numberToDetailGroupMap, asstactTypeNumbers);
        List<QFilter> filters = new ArrayList<QFilter>();
        for (Entry<String, Set<String>> entry : assistToValNumbersMap.entrySet()) {
            String assistNumber = entry.getKey();
            String entityId = assistNnumberToEntityMap.get(assistNumber);
            Set<String> valNumber = entry.getValue();
            filters.clear();
            // The base data filter needs a known org; with orgId 0, values are matched without it.
            if (this.orgId != 0L && entityId != null) {
                dealBasedataFilter(filters, entityId, this.orgId);
            }
            // Detail values are narrowed to the group id recorded for this type by
            // getFlexToAssistTypeMap.
            if ("bos_assistantdata_detail".equals(entityId)) {
                long assistGroupId = numberToDetailGroupMap.get(assistNumber);
                // 再取辅助资料数据值id
                filters.add(new QFilter("group", "=", assistGroupId));
            }
            Map<String, Object> numberToObjsMap = new HashMap<String, Object>();
            // A null entity means a text type, and each number is its own value. Otherwise
            // ReClassUtils.numbersToMasterids maps numbers to ids under the filters, and numbers
            // missing from its result get no key below.
            if (entityId == null) {
                for (String vnum : valNumber) {
                    numberToObjsMap.put(vnum, vnum);
                }
            }
            else {
                Map<String, Long> numberToIdsMap1 = ReClassUtils.numbersToMasterids(entityId, valNumber, filters);
                numberToObjsMap.putAll(numberToIdsMap1);
            }
            for (Entry<String, Object> numberEntry : numberToObjsMap.entrySet()) {
                // Keys are "typeNumber*valueNumber"; type "T" with value "V1" gives "T*V1".
                assistValNumberToObjMap.put(assistNumber + "*" + numberEntry.getKey(), numberEntry.getValue());
            }
            String flex = assistToFlexMap.get(assistNumber);
            if (!StringUtils.isBlank(flex)) {
                // Listed values replace any set already stored for the flex; the range loop below
                // merges into it.
                flexToValIdsMap.put(flex, new HashSet<Object>(numberToObjsMap.values()));
            }
        }

        for (Entry<String, Set<String>> entry : assistToValRangeNumbersMap.entrySet()) {
            String assistNumber = entry.getKey();
            String entityId = assistNnumberToEntityMap.get(assistNumber);
            Set<String> rangeValNumber = entry.getValue();
            filters.clear();
            if (this.orgId != 0L && entityId != null) {
                dealBasedataFilter(filters, entityId, this.orgId);
            }
            if ("bos_assistantdata_detail".equals(entityId)) {
                long assistGroupId = numberToDetailGroupMap.get(assistNumber);
                // 再取辅助资料数据值id
                filters.add(new QFilter("group", "=", assistGroupId));
            }

            Set<Object> allValIds = new HashSet<Object>();
            for (String assistRangeNumber : rangeValNumber) {
                String key = assistRangeNumber;
                Set<Object> assistValIds = new HashSet<Object>();
                // When isCollectionNumber is false, the outer brackets are stripped and the two
                // comma parts bound a number range, so "[A01,A09]" gives "A01" and "A09". When it
                // is true, the string is passed unchanged to queryAssistValByGroup.
                boolean isNoCategory = ReClassUtils.isCollectionNumber(assistRangeNumber);
                if (!isNoCategory) {
                    assistRangeNumber = assistRangeNumber.substring(1, assistRangeNumber.length() - 1);
                }

                String[] assisttContinueNumbers = assistRangeNumber.split(",");
                // Text types store the raw parts as values; a range is not expanded for them.
                if (entityId == null) {
                    assistValIds.addAll(Arrays.asList(assisttContinueNumbers));
                    allValIds.addAll(assistValIds);
                    assistValRangeNumberToObjsMap.put(assistNumber + "*" + key, assistValIds);
                    continue;
                }
                DataSet assistSet = null;
                if (!isNoCategory) {
                    assistSet = this.queryContinueNumber(Arrays.asList(assisttContinueNumbers), filters,
                            "masterid", entityId);
                }
                else {
                    assistSet = queryAssistValByGroup(assistRangeNumber, entityId);
                }
                // queryContinueNumber returns null unless there are exactly two bounds, and
                // queryAssistValByGroup returns null unless the text has exactly two "#" parts.
                // Such entries are skipped and leave no key in assistValRangeNumberToObjsMap.
                if (assistSet == null) {
                    continue;
                }

                for (Row row : assistSet) {
                    assistValIds.add(row.getLong("masterid"));
                }
                // The key keeps the original text, brackets included, e.g. "T*[A01,A09]".
                assistValRangeNumberToObjsMap.put(assistNumber + "*" + key, assistValIds);
                allValIds.addAll(assistValIds);
            }
            String flex = assistToFlexMap.get(assistNumber);
            if (!StringUtils.isBlank(flex)) {
                Set<Object> valIds = flexToValIdsMap.get(flex) == null ? new HashSet<Object>()
                        : flexToValIdsMap.get(flex);
                valIds.addAll(allValIds);
                flexToValIdsMap.put(flex, valIds);
            }
        }

        // A dimension with a blank value anywhere in the formulas has its flex set emptied,
        // overriding any listed or range values collected above, so addFlexAllVal treats it as any
        // non-zero value.
        for (String assistNumber : this.assistNumberAllVal) {
            String flex = this.assistToFlexMap.get(assistNumber);
            flexAllVal.add(flex);
        }
        for (String flex : flexAllVal) {
            flexToValIdsMap.put(flex, new HashSet<Object>());
        }
        this.addFlexAllVal(flexToValIdsMap, hgIds);
    }

    /**
     * Builds a fresh AssitQuickSearchDs and loads one data set per flex: rows of the flex's entity
     * restricted to that flex, selecting hg and assval, with assval aliased to the flex name.
     */
    public void addFlexAllVal(Map<String, Set<Object>> flexToValIdsMap, Set<Long> hgIds) {
        assistQuickSearchInstance = new AssitQuickSearchDs();
        for (Entry<String, Set<Object>> assistEntry : flexToValIdsMap.entrySet()) {
            List<QFilter> filters = new ArrayList<QFilter>();
            String flex = assistEntry.getKey();
            Set<Object> valIds = assistEntry.getValue();
            QFilter typeFilter = new QFilter("asstype", "=", flex);
            filters.add(typeFilter);
            if (valIds == null) {
                valIds = new HashSet<Object>();
            }
            String entityId = this.flexToAssistEntityMap.get(flex);
            // With 5 ids and the flex not in flexAllVal, an SQL "in" filter is added. With 0 ids,
            // a not-zero filter is added and the flex joins flexAllVal. With 1500 ids, SQL gets no
            // value filter and the rows are filtered in memory after the query.
            boolean isFilterVal = valIds.size() < 1000;
            if (isFilterVal && valIds.size() != 0 && !flexAllVal.contains(flex)) {
                QFilter ValFilter = new QFilter("assval", "in", valIds);
                filters.add(ValFilter);
            }
            else if (valIds.size() == 0) { // 没有维度值，则过滤掉异常值
                // The zero literal's type follows the entity: long 0 for base data values and text
                // "0" for typed values. An entity of neither kind adds no value filter.
                if (ASSISTBD.equals(entityId)) {
                    QFilter ValFilter = new QFilter("assval", "!=", 0L);
                    filters.add(ValFilter);
                }
                else if (ASSISTTXT.equals(entityId)) {
                    QFilter ValFilter = new QFilter("assval", "!=", "0");
                    filters.add(ValFilter);
                }
                flexAllVal.add(flex);
            }
            // Null or empty hg ids load rows from every hg.
            if (hgIds != null && !hgIds.isEmpty()) {
                filters.add(new QFilter("hg", "in", hgIds));
            }
            DataSet hgSet = ReClassUtils.queryDataSet(entityId, "hg, assval " + flex, filters);
            // 维度值过多时不在SQL中过滤，取出后按维度值过滤
            if (!isFilterVal && valIds.size() != 0 && !flexAllVal.contains(flex)) {
                Map<String, Object> filterMap = new HashMap<String, Object>();
                filterMap.put("valIds", valIds);
                // The expression refers to the column by its alias and takes the id set as the
                // named parameter valIds.
                hgSet = hgSet.filter(flex + " in valIds", filterMap);
            }

            // Registers the data set under the flex name for later lookups.
            assistQuickSearchInstance.initInvolve(flex, hgSet);
        }
    }

    /**
     * Adds the platform's base data filter for the entity and org when one is returned; a null
     * result adds nothing.
     */
    private void dealBasedataFilter(List<QFilter> filters, String entityId, long orgId) {
        QFilter qf = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
        if (qf != null) {
            filters.add(qf);
        }
    }

    /**
     * For each type row, value type "1" takes the entity from valuesource, "2" uses
     * bos_assistantdata_detail and records assistanttype as its group id, and "3" or any other
     * value leaves the entity null. A null entity marks the flex as text, any other entity as base
     * data. numberToEntityMap gets an entry, null included, for every type returned; types not
     * found get none.
     */
    private void getFlexToAssistTypeMap(Map<String, String> numberToEntityMap,
            Map<String, Long> numberToDetailGroupMap, Set<String> asstactTypeNumbers) {
        QFilter fnumber = new QFilter("number", "in", asstactTypeNumbers);
        DataSet asstactSet = this.queryDataSet(getClass().getName(), ASSIST_TYPE,
                "number,valuetype,assistanttype,valuesource," + FLEXFIELD, new QFilter[] { fnumber });

        for (Row row : asstactSet) {
            long assistGroupId = 0L;
            String valType = row.getString(VALUETYPE);
            String entityId = null;
            switch (valType) {
            case "1":
                entityId = row.getString("valuesource");
                break;
            case "2":
                entityId = "bos_assistantdata_detail";
                assistGroupId = row.getLong("assistanttype");
                break;
            case "3":
                entityId = null;
                break;
            default:
                break;
            }
            String number = row.getString("number");
            String flex = row.getString(FLEXFIELD);
            if (entityId != null) {
                flexToAssistEntityMap.put(flex, ASSISTBD);
            }
            else {
                flexToAssistEntityMap.put(flex, ASSISTTXT);
            }
            assistToFlexMap.put(number, flex);
            if (assistGroupId != 0L) {
                numberToDetailGroupMap.put(number, assistGroupId);
            }
            numberToEntityMap.put(number, entityId);
        }
    }

    /**
     * Parses "account|type1|value1|type2|value2...". Example: "1001|T1|V1,V2|T2|" is padded to
     * "1001| T1| V1,V2| T2| " and splits into five parts, so the count after the account is even
     * and passes; the trailing blank value makes T2 an all-value dimension.
     */
    private void getBatchAcctAndAssist(String acctAssistListStr, String acctKeyId) {
        // The space after each "|" keeps trailing empty parts, which String.split would otherwise
        // drop: "1001|T1|" splits into 3 parts when padded but only 2 without padding.
        acctAssistListStr = acctAssistListStr.replaceAll("\\|", "\\| ");
        String[] accountValues = acctAssistListStr.split("\\|");
        // 第一个元素为科目
        String accountNumberStr = "";
        if (accountValues.length == 1) {
            accountNumberStr = accountValues[0];
        }
        else {
            // An odd count of parts after the account, as in "1001|T1", means a type without its
            // value part; an error is recorded and nothing from this formula is collected.
            if (((accountValues.length - 1) % 2) != 0) {
                errorInfoMap.put(acctKeyId,
                        ResManager.loadKDString("公式科目核算维度格式错误。", "ReClassNumberIDParam_0", "fi-gl-mservice"));
                return;
            }
            accountNumberStr = accountValues[0];
        }

        // The account part is not trimmed, but padding only adds spaces after pipes, so it is
        // unchanged; "|T1|V1" leaves it empty and records an error.
        if (StringUtils.isEmpty(accountNumberStr)) {
            errorInfoMap.put(acctKeyId, ResManager.loadKDString("公式科目编码不可为空。", "ReClassNumberIDParam_1",
                    "fi-gl-mservice"));
            return;

        }
        // A bracketed account part such as "[1001,1002]" is kept whole as a range key; otherwise
        // it is split on commas into single numbers.
        boolean isContinueAcct = this.isContinueNumber(accountNumberStr);
        // 连续编码

        if (!isContinueAcct) {
            String[] accts = accountNumberStr.split(",");
            this.acctNumberSet.addAll(Arrays.asList(accts));
        }
        else {
            acctRangeNumberSet.add(accountNumberStr);
        }
        for (int i = 1; i < accountValues.length; i = i + 2) {
            String assistNumber = accountValues[i].trim(); // 辅助核算项目
            if (StringUtils.isBlank(assistNumber)) {
                continue;
            }
            Set<String> vals = new HashSet<String>();
            String rangeVals = "";
            // i + 1 is in bounds because the count check above ensures an even number of parts
            // after the account.
            String valStr = accountValues[i + 1].trim(); // 辅助核算值
            if (StringUtils.isBlank(valStr)) {
                assistNumberAllVal.add(assistNumber);
                continue;
            }
            // Range detection here uses ReClassUtils.isContinueNumber, while the account part uses
            // this class's own check.
            if (ReClassUtils.isContinueNumber(valStr)) {
                rangeVals = valStr;
                Set<String> rangeValNumbers = this.assistToValRangeNumbersMap.get(assistNumber) == null
                        ? new HashSet<String>()
                        : this.assistToValRangeNumbersMap.get(assistNumber);
                rangeValNumbers.add(rangeVals);
                this.assistToValRangeNumbersMap.put(assistNumber, rangeValNumbers);
            }
            else {
                String[] valList = valStr.split(",");
                vals.addAll(Arrays.asList(valList));
                Set<String> valNumbers = this.assistToValNumbersMap.get(assistNumber);
                if (valNumbers == null) {
                    valNumbers = new HashSet<String>();
                    valNumbers.addAll(vals);
                }
                else if (valNumbers.size() == 0) {
                    continue;
                }
                else {
                    valNumbers.addAll(vals);
                }
                this.assistToValNumbersMap.put(assistNumber, valNumbers);
            }
        }
    }

    /**
     * True only for non-blank text containing both "[" and "]" anywhere: "[1001,1002]" is true,
     * while "1001" and null are false.
     */
    private boolean isContinueNumber(String numberStr) {
        if (!StringUtils.isBlank(numberStr)) {
            return numberStr.contains("[") && numberStr.contains("]");
        }
        return false;
    }

    /**
     * 根据编码，查询信息。
     */
    private void numberToIDParam() {
        // Each map holds only the numbers that were found, so callers read a missing number as
        // null.
        this.orgNumberToIdsMap = ReClassUtils.numbersToIds("bos_org", orgNumberSet, null);
        this.bookTypeNumberToIdsMap = ReClassUtils.numbersToIds("bd_accountbookstype", bookTypeNumberSet, null);
        this.currencyNumberToIdsMap = ReClassUtils.numbersToIds("bd_currency", currencyNumberSet, null);
    }

    /**
     * Turns each "fy,period" entry into an absolute year and period, queries the book's periods
     * and maps "year,period" to a period id. Entries with a non-positive period are then resolved
     * from that year's last period.
     */
    private void queryPeriodIdByBook(int comFy, int comPeriod) {
        Set<Integer> yearList = new HashSet<Integer>(this.periodNumberSet.size());
        Set<Integer> periodList = new HashSet<Integer>(this.periodNumberSet.size());
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (bookInfo == null) {
            return;
        }
        Map<Integer, Set<Integer>> negativePeriodMap = new HashMap<Integer, Set<Integer>>();
        for (String str : this.periodNumberSet) {
            String[] yearPeriodNumber = str.split(",");
            // An entry whose period part is empty splits into fewer than two parts and is skipped,
            // e.g. "0,". A blank year with a period, such as ",3", is kept, and the year defaults
            // to 0.
            if (yearPeriodNumber.length != 2) {
                continue;
            }
            String yearStr = yearPeriodNumber[0];
            String periodStr = yearPeriodNumber[1];
            int period = this.dealPeriod(periodStr, comPeriod);
            int year = this.dealYear(yearStr, comFy, period);

            // Once any period is non-positive, periodList becomes null and stays null, so every
            // period of the years is queried; that is needed to find each year's last period.
            if (period <= 0) {
                periodList = null;
                Set<Integer> nperiodSet = negativePeriodMap.get(year) == null ? new HashSet<Integer>()
                        : negativePeriodMap.get(year);
                nperiodSet.add(period);
                negativePeriodMap.put(year, nperiodSet);
            }
            else if (periodList != null) {
                periodList.add(period);
            }
            yearList.add(year);
        }

        long periodTypeId = bookInfo.getPeriodTypeId();
        Map<Integer, Integer> yearMaxPeriodMap = new HashMap<Integer, Integer>();
        DataSet periodDataSet = this.queryPeriodByNumber("periodyear, periodnumber, id", yearList, periodList,
                periodTypeId);
        for (Row row : periodDataSet) {
            int year = row.getInteger("periodyear");
            int periodNumber = row.getInteger("periodnumber");
            this.periodIdsMap.put(year + "," + periodNumber, row.getLong("id"));
            // The running maximum starts at 1 for a year's first row.
            int maxPeriod = yearMaxPeriodMap.get(year) == null ? 1 : yearMaxPeriodMap.get(year);
            if (periodNumber > maxPeriod) {
                maxPeriod = periodNumber;
            }
            yearMaxPeriodMap.put(year, maxPeriod);
        }

        // Example: the largest period of year Y is 12 and the entry period is -1, so 12 + (-1) =
        // 11, and the id stored for "Y,11" is also stored under "Y,-1". A period of 0 maps to
        // period 12 itself.
        if (!negativePeriodMap.isEmpty()) {
            for (Entry<Integer, Set<Integer>> nEntry : negativePeriodMap.entrySet()) {
                int year = nEntry.getKey();
                Set<Integer> periodNumberSet = nEntry.getValue();
                for (Integer nperiod : periodNumberSet) {
                    if (yearMaxPeriodMap.get(year) == null) {
                        continue;
                    }
                    int maxPeriod = yearMaxPeriodMap.get(year);
                    int period = maxPeriod + nperiod;
                    if (this.periodIdsMap.get(year + "," + period) == null) {
                        continue;
                    }
                    long periodId = this.periodIdsMap.get(year + "," + period);
                    this.periodIdsMap.put(year + "," + nperiod, periodId);
                }
            }
        }
    }

    /**
     * Relative periods are offsets from the request period. With comPeriod 5, "2" stays 2, "0"
     * gives 5, "-1" gives 4 and "-6" gives -1, which still counts as non-positive. Blank text is
     * treated as 0, and non-numeric text throws NumberFormatException.
     */
    protected int dealPeriod(String periodStr, int comPeriod) {
        periodStr = StringUtils.isBlank(periodStr) ? "0" : periodStr;
        int period = Integer.parseInt(periodStr);
        if (period <= 0) {
            period += comPeriod;
        }
        return period;
    }

    /**
     * Years of 1000 or less are offsets from comFy, so "0" gives comFy and "-1" gives comFy − 1. A
     * period still in (-12, 0] after dealPeriod moves to the previous year: with comPeriod 5 and
     * period text "-6", the period is -1 and the year drops by one. Periods of -12 or less keep
     * the year.
     */
    protected int dealYear(String yearStr, int comFy, int period) {
        yearStr = StringUtils.isBlank(yearStr) ? "0" : yearStr;
        int year = Integer.parseInt(yearStr);
        if (year <= 1000) {
            year += comFy;
        }
        if ((period > -12) && (period <= 0)) {
            year--;
        }
        return year;
    }

    /**
     * Null or empty periodNumbers adds no period filter, which returns every period of the years
     * for the period type.
     */
    private DataSet queryPeriodByNumber(String selFields, Set<Integer> fys, Set<Integer> periodNumbers,
            long periodTypeId) {
        List<QFilter> filters = new ArrayList<QFilter>();
        QFilter fperiodTypeId = new QFilter("periodtype", "=", periodTypeId);
        QFilter ffy = new QFilter("periodyear", "in", fys);
        if ((periodNumbers != null) && (periodNumbers.size() > 0)) {
            QFilter fperiod = new QFilter("periodnumber", "in", periodNumbers);
            filters.add(fperiod);
        }
        filters.add(fperiodTypeId);
        filters.add(ffy);
        DataSet periodSet = this.queryDataSet(getClass().getName(), "bd_period", selFields,
                filters.toArray(new QFilter[0]));
        return periodSet;
    }

    /**
     * Single numbers are matched in one query, while each range costs its own query; dc is read
     * from the same rows as the ids.
     */
    private void queryAcctId(QFilter facctBaseData) {
        QFilter filterAcctTable = new QFilter("accounttable", "=", acctTableId);
        QFilter fnumbers = new QFilter("number", "in", this.acctNumberSet);
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(filterAcctTable);
        filters.add(facctBaseData.copy());
        filters.add(fnumbers);
        DataSet acctSet = ReClassUtils.queryDataSet("bd_accountview", "id, number, masterid,dc",
                filters);
        for (Row row : acctSet) {
            long acctId = row.getLong("id");
            String number = row.getString("number");
            acctNumberToIdsMap.put(number, acctId);
            acctNumberToDcMap.put(number, row.getString("dc"));
        }

        for (String acctRangeNumber : this.acctRangeNumberSet) {
            List<QFilter> rangFilters = new ArrayList<QFilter>();
            rangFilters.add(filterAcctTable);
            rangFilters.add(facctBaseData.copy());
            String key = acctRangeNumber;
            acctRangeNumber = acctRangeNumber.substring(1, acctRangeNumber.length() - 1);
            String[] acctContinueNumbers = acctRangeNumber.split(",");
            DataSet rangeAcctSet = this.queryContinueNumber(Arrays.asList(acctContinueNumbers), rangFilters,
                    "id,masterid,dc,level,number", "bd_accountview");
            Set<Long> acctIds = new HashSet<Long>();
            String dc = null;
            int level = 0;
            for (Row row : rangeAcctSet) {
                // Rows come sorted by number. Only rows at the first row's level are kept, and dc
                // comes from the first kept row. Example: "[1001,1002]" returning 1001 at level 1,
                // 100101 at level 2 and 1002 at level 1 keeps 1001 and 1002.
                if (level == 0) {
                    level = row.getInteger("level");
                }
                if (level != row.getInteger("level")) {
                    continue;
                }
                if (dc == null) {
                    dc = row.getString("dc");
                }
                long acctId = row.getLong("id");
                acctIds.add(acctId);
            }
            this.acctRangeKeyToIdsMap.put(key, acctIds);
            this.acctRangeKeyToDcMap.put(key, dc);
        }
    }

    /**
     * Needs exactly two bounds, or it returns null. It matches numbers between them inclusive, by
     * comparison of the number field, sorted by number; the caller's filter list is copied, not
     * changed.
     */
    private DataSet queryContinueNumber(List<String> acctNumbers, List<QFilter> filters, String sel,
            String entityName) {
        if ((acctNumbers == null) || (acctNumbers.size() != 2)) {
            return null;
        }
        String acctNumber0 = acctNumbers.get(0);
        String acctNumber1 = acctNumbers.get(1);
        QFilter filterMin = new QFilter("number", ">=", acctNumber0);
        QFilter filterMax = new QFilter("number", "<=", acctNumber1);
        List<QFilter> filterList = new ArrayList<QFilter>();
        filterList.addAll(filters);
        filterList.add(filterMin);
        filterList.add(filterMax);
        DataSet acctSet = QueryServiceHelper.queryDataSet("ReClassUtils.queryDataSet", entityName, sel,
                filterList.toArray(new QFilter[0]), "number");
        return acctSet;
    }

    /**
     * Looks up groups in "<entity>group" by bracketed range, comma list or single number. It
     * returns their ids plus every descendant's id, non-leaf groups included.
     */
    private Set<Long> queryLeafCategory(String categoryNumber, String entityId) {
        entityId = entityId + "group";
        String[] assisttContinueNumbers = null;
        String sel = "parent pid, id, isleaf";
        DataSet dataSet = null;
        if (categoryNumber.startsWith("[")) {
            categoryNumber = categoryNumber.substring(1, categoryNumber.length() - 1);
            assisttContinueNumbers = categoryNumber.split(",");

            dataSet = this.queryContinueNumber(Arrays.asList(assisttContinueNumbers), new ArrayList<QFilter>(), sel,
                    entityId);
        }
        else if (categoryNumber.contains(",")) {
            String[] categroyList = categoryNumber.split(",");
            QFilter fid = new QFilter("number", "in", categroyList);
            dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId, sel,
                    new QFilter[] { fid }, null);
        }
        else {
            QFilter fid = new QFilter("number", "=", categoryNumber);
            dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId, sel,
                    new QFilter[] { fid }, null);
        }
        Set<Long> allIds = new HashSet<Long>();
        Set<Long> noLeafIds = new HashSet<Long>();

        this.getLeafAndNoLeaf(dataSet, noLeafIds, allIds);
        this.getAllLeaf(noLeafIds, entityId, allIds);
        return allIds;
    }

    /**
     * 根据组别编码规则，获取辅助核算维度值
     * 
     * @param categoryNumber 分类标准编码#分组编码
     * @param entityId 辅助核算实体
     */
    private DataSet queryAssistValByGroup(String categoryNumber, String entityId) {
        // Drops the first three characters of the entity id to name the detail field selected as
        // masterid, so "xx_abc" gives "abc".
        String groupKey = entityId.substring(3);
        String[] categoryList = categoryNumber.split("#");
        // Category text must be "standard#group"; any other shape returns null, and the caller
        // skips it.
        if (categoryList.length != 2) {
            return null;
        }
        String standardNumber = categoryList[0];
        long standardId = 0L;
        // Standard ids are cached per "entity*number" and group detail data sets per entity,
        // standard and group, so repeated categories are queried only once. A standard that is
        // not found is cached as 0.
        if (this.standardMap.get(entityId + "*" + standardNumber) == null) {
            DataSet standardSet = this.queryDataSet(getClass().getName(), entityId + "groupstandard", "id",
                    new QFilter[] { new QFilter("number", "=", standardNumber) });
            for (Row row : standardSet) {
                standardId = row.getLong("id");
            }
            this.standardMap.put(entityId + "*" + standardNumber, standardId);
        }
        else {
            standardId = this.standardMap.get(entityId + "*" + standardNumber);
        }
        String groupNumber = categoryList[1];
        DataSet assistSet = null;
        String groupCacheKey = entityId + "*" + standardId + "*" + groupNumber;
        if (this.groupMap.get(groupCacheKey) == null) {
            // The group part may be a range, a list or a single number, and queryLeafCategory
            // resolves it into group ids, descendants included.
            Set<Long> allGroupIds = this.queryLeafCategory(groupNumber, entityId);
            QFilter fgid = new QFilter("group", "in", allGroupIds);
            QFilter fstandard = new QFilter("standard", "=", standardId);
            String sel = groupKey + " masterid";
            assistSet = this.queryDataSet(getClass().getName(), entityId + "groupdetail", sel,
                    new QFilter[] { fgid, fstandard });
            this.groupMap.put(groupCacheKey, assistSet);
            // The cached data set is kept unread; the caller always iterates a copy.
            assistSet = assistSet.copy();
        }
        else {
            assistSet = this.groupMap.get(groupCacheKey).copy();
        }
        return assistSet;
    }

    /**
     * 查询实体数据集
     */
    private DataSet queryDataSet(String algoKey, String entityId, String sel, QFilter[] filters) {
        // Thin wrapper around the query service that requests no ordering.
        DataSet assistSet = QueryServiceHelper.queryDataSet(algoKey, entityId, sel, filters, null);
        return assistSet;
    }

    /**
     * Descends one level per call until no non-leaf children remain; noLeafIds is cleared and
     * refilled as the next frontier. Unlike getAcctAllLeaf, it has no depth limit.
     */
    private void getAllLeaf(Set<Long> noLeafIds, String entityId, Set<Long> leafIds) {
        if (noLeafIds.isEmpty()) {
            return;
        }
        QFilter fid = new QFilter("parent", "in", noLeafIds);
        String sel = "id, isleaf";
        DataSet childSet = this.queryDataSet(getClass().getName(), entityId, sel, new QFilter[] { fid });
        noLeafIds.clear();
        this.getLeafAndNoLeaf(childSet, noLeafIds, leafIds);
        getAllLeaf(noLeafIds, entityId, leafIds);
    }

    /**
     * Both leaf and non-leaf ids go into allIds, and only non-leaf ids are queued for descent. A
     * null data set, as queryContinueNumber returns for bad bounds, adds nothing.
     */
    private void getLeafAndNoLeaf(DataSet childSet, Set<Long> noLeafIds, Set<Long> allIds) {
        if (childSet == null) {
            return;
        }
        // 分出末端和非末端
        for (Row row : childSet) {
            long id = row.getLong("id");
            if (row.getBoolean("isleaf")) {
                allIds.add(id);
            }
            else {
                allIds.add(id);
                noLeafIds.add(id);
            }
        }
    }

    /**
     * Getters return the live collections and setters store the caller's object, so changes on
     * either side are shared; setters do not recompute any dependent map.
     */
    public Set<String> getOrgNumberSet() {
        return orgNumberSet;
    }

    public void setOrgNumberSet(Set<String> orgNumberSet) {
        this.orgNumberSet = orgNumberSet;
    }

    public Set<String> getBookTypeNumberSet() {
        return bookTypeNumberSet;
    }

    public void setBookTypeNumberSet(Set<String> bookTypeNumberSet) {
        this.bookTypeNumberSet = bookTypeNumberSet;
    }

    public Set<String> getCurrencyNumberSet() {
        return currencyNumberSet;
    }

    public void setCurrencyNumberSet(Set<String> currencyNumberSet) {
        this.currencyNumberSet = currencyNumberSet;
    }

    public Set<String> getPeriodNumberSet() {
        return periodNumberSet;
    }

    public void setPeriodNumberSet(Set<String> periodNumberSet) {
        this.periodNumberSet = periodNumberSet;
    }

    public Set<String> getAcctNumberSet() {
        return acctNumberSet;
    }

    public void setAcctNumberSet(Set<String> acctNumberSet) {
        this.acctNumberSet = acctNumberSet;
    }

    public Map<String, Long> getOrgNumberToIdsMap() {
        return orgNumberToIdsMap;
    }

    public void setOrgNumberToIdsMap(Map<String, Long> orgNumberToIdsMap) {
        this.orgNumberToIdsMap = orgNumberToIdsMap;
    }

    public Map<String, Long> getBookTypeNumberToIdsMap() {
        return bookTypeNumberToIdsMap;
    }

    public void setBookTypeNumberToIdsMap(Map<String, Long> bookTypeNumberToIdsMap) {
        this.bookTypeNumberToIdsMap = bookTypeNumberToIdsMap;
    }

    public Map<String, Long> getCurrencyNumberToIdsMap() {
        return currencyNumberToIdsMap;
    }

    public void setCurrencyNumberToIdsMap(Map<String, Long> currencyNumberToIdsMap) {
        this.currencyNumberToIdsMap = currencyNumberToIdsMap;
    }

    public Map<String, String> getAcctNumberToDcMap() {
        return acctNumberToDcMap;
    }


    public Map<String, Long> getAcctNumberToIdsMap() {
        return acctNumberToIdsMap;
    }

    public void setAcctNumberToIdsMap(Map<String, Long> acctNumberToIdsMap) {
        this.acctNumberToIdsMap = acctNumberToIdsMap;
    }

    public Map<String, Long> getPeriodIdsMap() {
        return periodIdsMap;
    }

    public void setPeriodIdsMap(Map<String, Long> periodIdsMap) {
        this.periodIdsMap = periodIdsMap;
    }

    /**
     * These ids stay 0 when construction stopped before resolving them.
     */
    public long getOrgId() {
        return orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public long getAcctTableId() {
        return acctTableId;
    }

    public Set<String> getAcctRangeNumberSet() {
        return acctRangeNumberSet;
    }

    public void setAcctRangeNumberSet(Set<String> acctRangeNumberSet) {
        this.acctRangeNumberSet = acctRangeNumberSet;
    }

    public Map<String, Set<String>> getAssistToValNumbersMap() {
        return assistToValNumbersMap;
    }

    public void setAssistToValNumbersMap(Map<String, Set<String>> assistToValNumbersMap) {
        this.assistToValNumbersMap = assistToValNumbersMap;
    }

    public Map<String, Set<String>> getAssistToValRangeNumbersMap() {
        return assistToValRangeNumbersMap;
    }

    public void setAssistToValRangeNumbersMap(Map<String, Set<String>> assistToValRangeNumbersMap) {
        this.assistToValRangeNumbersMap = assistToValRangeNumbersMap;
    }

    public Map<String, String> getAcctRangeKeyToDcMap() {
        return acctRangeKeyToDcMap;
    }

    public Map<String, Set<Long>> getAcctRangeKeyToIdsMap() {
        return acctRangeKeyToIdsMap;
    }

    public void setAcctRangeKeyToIdsMap(Map<String, Set<Long>> acctRangeKeyToIdsMap) {
        this.acctRangeKeyToIdsMap = acctRangeKeyToIdsMap;
    }

    public Map<Long, Set<Long>> getAcctToDirectLeafMap() {
        return acctToDirectLeafMap;
    }

    public void setAcctToDirectLeafMap(Map<Long, Set<Long>> acctToDirectLeafMap) {
        this.acctToDirectLeafMap = acctToDirectLeafMap;
    }

    public Map<Long, Set<Long>> getAcctToAllLeafMap() {
        return acctToAllLeafMap;
    }

    public void setAcctToAllLeafMap(Map<Long, Set<Long>> acctToAllLeafMap) {
        this.acctToAllLeafMap = acctToAllLeafMap;
    }

    public Map<Long, Set<String>> getAcctToFlexsMap() {
        return acctToFlexsMap;
    }

    public void setAcctToFlexsMap(Map<Long, Set<String>> acctToFlexsMap) {
        this.acctToFlexsMap = acctToFlexsMap;
    }

    public Map<String, String> getAssistToFlexMap() {
        return assistToFlexMap;
    }

    public void setAssistToFlexMap(Map<String, String> assistToFlexMap) {
        this.assistToFlexMap = assistToFlexMap;
    }

    public Map<String, Object> getassistValNumberToObjMap() {
        return assistValNumberToObjMap;
    }

    public void setassistValNumberToObjMap(Map<String, Object> assistValNumberToObjMap) {
        this.assistValNumberToObjMap = assistValNumberToObjMap;
    }

    public Map<String, Set<Object>> getassistValRangeNumberToObjsMap() {
        return assistValRangeNumberToObjsMap;
    }

    public void setassistValRangeNumberToObjsMap(Map<String, Set<Object>> assistValRangeNumberToObjsMap) {
        this.assistValRangeNumberToObjsMap = assistValRangeNumberToObjsMap;
    }

    public Map<String, DataSet> getFlexToIDHgSet() {
        return flexToIDHgSet;
    }

    public void setFlexToIDHgSet(Map<String, DataSet> flexToIDHgSet) {
        this.flexToIDHgSet = flexToIDHgSet;
    }

    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    public void setBookTypeNumber(String bookTypeNumber) {
        this.bookTypeNumber = bookTypeNumber;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public void setAcctTableId(long acctTableId) {
        this.acctTableId = acctTableId;
    }

    public Set<String> getAssistNumberAllVal() {
        return assistNumberAllVal;
    }

    public void setAssistNumberAllVal(Set<String> assistNumberAllVal) {
        this.assistNumberAllVal = assistNumberAllVal;
    }

	public void setErrorInfoMap(Map<String, String> errorInfoMap) {
		this.errorInfoMap = errorInfoMap;
	}

	/**
	 * Holds one message per formula key whose account part failed to parse; such a formula adds no
	 * account or dimension codes, though its period and currency are still collected.
	 */
	public Map<String, String> getErrorInfoMap() {
		return errorInfoMap;
	}

	/**
	 * Besides the types with blank values, addFlexAllVal adds every flex it processes with an
	 * empty value set.
	 */
	public Set<String> getFlexAllVal() {
		return flexAllVal;
	}

	public void setFlexAllVal(Set<String> flexAllVal) {
		this.flexAllVal = flexAllVal;
	}

	public Map<Long, Long> getAcctIdToMasterIdMap() {
		return acctIdToMasterIdMap;
	}

	public void setAcctIdToMasterIdMap(Map<Long, Long> acctIdToMasterIdMap) {
		this.acctIdToMasterIdMap = acctIdToMasterIdMap;
	}

	public Map<String, String> getFlexToAssistEntityMap() {
		return flexToAssistEntityMap;
	}

	public void setFlexToAssistEntityMap(Map<String, String> flexToAssistEntityMap) {
		this.flexToAssistEntityMap = flexToAssistEntityMap;
	}

	public AssitQuickSearchDs getAssistQuickSearchInstance() {
		return assistQuickSearchInstance;
	}

	public void setAssistQuickSearchInstance(AssitQuickSearchDs assistQuickSearchInstance) {
		this.assistQuickSearchInstance = assistQuickSearchInstance;
	}
}
