/*
 * Holds the open-API request for a general-ledger balance query, given as codes, and turns it into
 * an id-based BalanceQueryParam. Along the way it checks the caller's API organisation permission
 * and resolves book, period, account table, currency and assist dimensions. It then turns result
 * rows back from flex-field ids into numbers and names. toBalanceQueryParam fills the instance
 * field flexToNumberMap from the selectors and group-by fields, and flexToNumberData reads that
 * map, so the second call only converts anything after the first has run on the same object.
 */
package kd.fi.gl.api;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.service.BalanceQueryParam;
import kd.fi.gl.util.AsstUtil;
import kd.fi.gl.util.InterfacePermissionService;
import kd.fi.gl.util.PermissionType;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Request model bound by the open-API framework; the ApiParam examples show the expected JSON
 * shape of each field.
 */
@ApiModel
public class BalanceQueryParamApi{

    /**
     * Result field names; toBalanceQueryParam swaps any name matching an assist-dimension number
     * for that dimension's flex field.
     */
    @ApiParam(value = "查询字段", required = true, example = "[\"org\",\"endfor\"]")
    private List<String> selectors = new ArrayList<>();

    @ApiParam(value = "组织编码", required = true, example = "\"org1\"")
    private String orgNumber;

    /**
     * Optional extra organisation codes; each one found must pass the API permission check or the
     * whole conversion fails.
     */
    private Set<String> orgNumbers;

    @ApiParam(value = "账簿类型编码", required = true, example = "\"100001\"")
    private String bookTypeNumber;

    @ApiParam(value = "期间编码", required = true, example = "\"202304\"")
    private String periodNumber;

    @ApiParam(value = "币别编码", example = "\"CNY\"")
    private String currencyNumber;

    @ApiParam(value = "科目表编码", example = "\"100000\"")
    private String accountTableNumber;

    /**
     * Keyed by account number; each list entry maps an assist-dimension number to a value number,
     * as in the example.
     */
    @ApiParam(value = "科目编码：多组核算维度编码", example = "{\"1001.01\":[{\"0001\":\"value1\"}]}")
    private Map<String, List<Map<String, String>>> accountAssgrp = new HashMap<>();

    @ApiParam(value = "分组字段", example = "[\"org\",\"endfor\"]")
    private List<String> groupBys = new ArrayList<>();

    @ApiParam(value = "是否扣减损益类金额", example = "false")
    private boolean isSubstractPL = false;

    @ApiParam(value = "指定科目查询", example = "true")
    private boolean isSpecialAccount = true;

    @ApiParam(value = "公共维度", example = "{\"comassist1\":[\"value1\",\"value2\"]}")
    private Map<String, List<String>> comassist = new HashMap<>(1);

    /**
     * Returns the same list object as getSelectors, so callers can add to it directly.
     */
    public List<String> getSelector(){
        return selectors;
    }

    public void addSelector(String selector){
        this.selectors.add(selector);
    }

    public List<String> getSelectors(){
        return this.selectors;
    }

    @SdkDeprecated
    public void setSelectors(List<String> selectors) {
        this.selectors = selectors;
    }

    public String getOrgNumber(){
        return this.orgNumber;
    }

    @SdkDeprecated
    public void setOrgNumber(String orgNumber){
        this.orgNumber = orgNumber;
    }

    public Set<String> getOrgNumbers() {
        return orgNumbers;
    }

    public void setOrgNumbers(Set<String> orgNumbers) {
        this.orgNumbers = orgNumbers;
    }

    public String getBookTypeNumber(){
        return this.bookTypeNumber;
    }

    @SdkDeprecated
    public void setBookTypeNumber(String bookTypeNumber){
        this.bookTypeNumber = bookTypeNumber;
    }

    public String getPeriodNumber(){
        return this.periodNumber;
    }

    @SdkDeprecated
    public void setPeriodNumber(String periodNumber){
        this.periodNumber = periodNumber;
    }

    public String getCurrencyNumber(){
        return this.currencyNumber;
    }

    @SdkDeprecated
    public void setCurrencyNumber(String currencyNumber){
        this.currencyNumber = currencyNumber;
    }

    public String getAccountTableNumber(){
        return this.accountTableNumber;
    }

    @SdkDeprecated
    public void setAccountTableNumber(String accountTableNumber){
        this.accountTableNumber = accountTableNumber;
    }

    public Map<String, List<String>> getComassist() {
        return comassist;
    }

    public void setComassist(Map<String, List<String>> comassist) {
        this.comassist = comassist;
    }

    public Map<String, List<Map<String, String>>> getAccountAssgrp(){
        return this.accountAssgrp;
    }

    @SdkDeprecated
    public void setAccountAssgrp(Map<String, List<Map<String, String>>> accountAssgrp){
        this.accountAssgrp = accountAssgrp;
    }

    /**
     * Returns the same list as getGroupBys; entries may carry an alias after a space, which
     * initGroupField interprets.
     */
    public List<String> getGroupBy(){
        return groupBys;
    }

    @SdkDeprecated
    public void addGroupBy(String groupBy){
        this.groupBys.add(groupBy);
    }

    public List<String> getGroupBys(){
        return this.groupBys;
    }

    public void setGroupBys(List<String> groupBys){
        this.groupBys = groupBys;
    }

    /**
     * Filled by toBalanceQueryParam and initGroupField; only its key set is read by
     * flexToNumberData and the common-dimension check.
     */
    public Map<String, String> getFlexToNumberMap(){
        return this.flexToNumberMap;
    }

    public void setFlexToNumberMap(Map<String, String> map){
        this.flexToNumberMap = map;
    }

    public HashSet<String> getBalanceFields(){
        return balanceFields;
    }

    public void setBalanceFields(HashSet<String> fieldSet){
        this.balanceFields = fieldSet;
    }

    public HashSet<String> getDcFields(){
        return dcFields;
    }

    public void setDcFields(HashSet<String> dcFields){
        this.dcFields = dcFields;
    }

    /**
     * Serialises the whole object, including the field sets, through JSONUtils; any serialisation
     * failure is rethrown as a KDException with the system error code.
     */
    @Override
    @SdkDeprecated
    public String toString(){
        try {
            return JSONUtils.toString(this);
        }catch (Exception e){
            throw new KDException(BosErrorCode.systemError, e);
        }
    }

    /** key为核算维度弹性域字段或公共维度字段，value为请求中传入的字段名称（分组字段带别名时为别名）
     * */
    private Map<String, String> flexToNumberMap = new HashMap<>();
    /**
     * Resolves each code to an id in a fixed order, because later lookups depend on earlier ids:
     * the org and book type locate the book, the book's period type locates the period, and org,
     * book type and period together pick the account table. Each missing mandatory item raises a
     * GLException. It also records selector and group-by mappings in flexToNumberMap for later use
     * by flexToNumberData.
     */
    @SdkDeprecated
    protected BalanceQueryParam toBalanceQueryParam() {

        String orgTable = "bos_org";
        String bookTypeTable = "bd_accountbookstype";
        String currencyTable = "bd_currency";
        String accountTableTable = "bd_accounttable";

        // 查询主体id并设置参数
        BalanceQueryParam param = new BalanceQueryParam();
        // An unknown or null orgNumber yields id 0, which is rejected below as an empty accounting
        // organisation.
        DynamicObject orgDyn = QueryServiceHelper.queryOne(orgTable, "id", new QFilter[]{new QFilter("number", "=",  this.getOrgNumber())});
        long orgId = orgDyn == null ? 0 :  orgDyn.getLong("id");
        param.setOrgId(orgId);

        // Each org found by code is checked against the API permission result and overwrites the
        // param's org id, so the param ends with the last row iterated; the local orgId, used for
        // every later lookup, stays the one from orgNumber.
        Set<String> orgNumbers = this.getOrgNumbers();
        if (null != orgNumbers && orgNumbers.size() > 0){
            final DynamicObjectCollection orgDyns = QueryServiceHelper.query(orgTable, "id,number",
                    new QFilter[]{new QFilter("number", "in", orgNumbers)});
            HasPermOrgResult orgsPermResult = InterfacePermissionService.getAllPermOrgs(PermissionType.API);
            String orgsPermName = InterfacePermissionService.getPermName(PermissionType.API);
            for (DynamicObject dyn : orgDyns){
                long dynOrgId = dyn.getLong("id");
                String orgErrorMsg = AcctUtil.checkPermByOrgId(dyn.getString("number"), orgsPermName, dynOrgId, orgsPermResult);
                if (StringUtils.isNotBlank(orgErrorMsg)) {
                    throw new GLException(GLErrorCode.common, orgErrorMsg);
                }
                param.setOrgId(dynOrgId);
            }
        }

        // The permission check here uses orgNumber and its id, independently of the orgNumbers
        // loop above.
        if (orgId == 0) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("核算主体为空", "BalanceQueryParamApi_2", "fi-gl-webapi"));
        } else {
            HasPermOrgResult permOrgResult = InterfacePermissionService.getAllPermOrgs(PermissionType.API);
            String permName = InterfacePermissionService.getPermName(PermissionType.API);
            String errorMsg = AcctUtil.checkPermByOrgId(orgNumber, permName, orgId, permOrgResult);
            if (StringUtils.isNotBlank(errorMsg)) {
                throw new GLException(GLErrorCode.common, errorMsg);
            }
        }

        // A missing book type gives id 0; the book lookup below then decides whether that is an
        // error.
        DynamicObject bookTypeDyn = QueryServiceHelper.queryOne(bookTypeTable, "id", new QFilter[]{new QFilter("number", "=", this.getBookTypeNumber())});
        long bookTypeId = bookTypeDyn == null ? 0 : bookTypeDyn.getLong("id");
        param.setBookTypeId(bookTypeId);

        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);

        if (bookInfo == null) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("“账簿”为空。", "BalanceQueryParamApi_1", "fi-gl-webapi"));
        }

        // Period codes are unique only within a period type, so the lookup is scoped by the book's
        // period type id.
        DynamicObject periodDyn = AsstUtil.queryPeriodIdByNumber(bookInfo.getPeriodTypeId(), this.getPeriodNumber());
        if (periodDyn == null) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("期间为空", "BalanceQueryParamApi_3", "fi-gl-webapi"));
        }
        long periodId = periodDyn.getLong("id");

        param.setPeriodId(periodId);

        // The account table in force for the org, book type and period takes priority; only when
        // that yields 0 is accountTableNumber used, and if that is also unknown the book's own
        // account table is used.
        long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
        if (accountTableId == 0) {
            DynamicObject accountTableDyn = QueryServiceHelper.queryOne(accountTableTable, "id", new QFilter[]{new QFilter("number", "=", this.getAccountTableNumber())});
            accountTableId = accountTableDyn == null ? bookInfo.getAccountTableId() : accountTableDyn.getLong("id");
        }
        param.setAccountTableId(accountTableId);
        // The returned map carries "flexToIdMap" (account id to lists of dimension
        // flex-field-to-id maps) and "numberToFlex" (dimension number to flex field), both read
        // below.
        Map<String, Object> flexMap = AsstUtil.acctAssgrpNumberToID(this.getAccountAssgrp(),  accountTableId, orgId, periodDyn);

        Map<Long, List<Map<String, Long>>> acctAssgrpMap = (Map<Long, List<Map<String, Long>>>) flexMap.get("flexToIdMap");
        // Raises only when accounts were requested but none resolved; an empty request skips the
        // check and adds no account filters.
        if (!this.getAccountAssgrp().isEmpty() && acctAssgrpMap.isEmpty()) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("科目解析后为空，请检查参数是否正确。", "BalanceQueryParamApi_4", "fi-gl-webapi"));
        } else {
            for (Map.Entry<Long, List<Map<String, Long>>> acctAssgEntry : acctAssgrpMap.entrySet()) {
                param.setAccountAssgrp(acctAssgEntry.getKey(), acctAssgEntry.getValue());
            }

            // An unknown or absent currency code leaves currency id 0.
            DynamicObject currencyDyn = QueryServiceHelper.queryOne(currencyTable, "id", new QFilter[]{new QFilter("number", "=", this.getCurrencyNumber())});
            param.setCurrencyId(currencyDyn == null ? 0 : currencyDyn.getLong("id"));
            Map<String, String> numberToFlexMap = (Map<String, String>) flexMap.get("numberToFlex");
            // Without a number-to-flex mapping the set is empty, so no selector is treated as an
            // assist dimension.
            Set<String> numberFlexSet = numberToFlexMap == null ? new HashSet<>() : numberToFlexMap.keySet();

            List<String> selectFields = this.getSelector();
            for (String field : selectFields) {
                // Example: with numberToFlex mapping "0001" to flex field F, selector "0001"
                // becomes F in the param and F maps back to "0001" for renaming result columns.
                if (numberToFlexMap != null && numberFlexSet.contains(field.trim())) {
                    String flex = numberToFlexMap.get(field);
                    param.addSelector(flex);
                    flexToNumberMap.put(flex, field);
                    continue;
                }
                // Common-dimension fields are passed through unchanged and recorded under their
                // own name so their values get converted later.
                if (field.startsWith("comassist")) {
                    flexToNumberMap.put(field, field);
                    param.addSelector(field);
                    continue;
                }
                param.addSelector(field);
            }

            param.setComassit(AsstUtil.transComassist(accountTableId, this.getComassist()));

            // Must run before the check below so that common-dimension fields used only as
            // group-by fields are validated too.
            initGroupField(param, numberToFlexMap, numberFlexSet);

            // The set gathers every comassist-prefixed field from both selectors and group-bys,
            // and the whole set is checked against the resolved account table.
            Set<String> comAssistFieldSet = flexToNumberMap.keySet().stream().filter(key -> key.startsWith("comassist")).collect(Collectors.toSet());
            if (!AsstUtil.checkComAssistFieldIsExist(comAssistFieldSet, accountTableId)) {
                throw new GLException(GLErrorCode.common, ResManager.loadKDString("查询字段或分组字段中存在无效的公共维度字段。", "BalanceQueryParamApi_5", "fi-gl-webapi"));
            }

            param.setSubstractPL(isSubstractPL());
            param.setSpecialAccount(isSpecialAccount());
            return param;
        }
    }

    /**
     * Rewrites each row in place, replacing assist-dimension id columns with an "assgrp" map of
     * dimension number to {number, name} and common-dimension ids with a "comassist" map. With an
     * empty flexToNumberMap, for example when toBalanceQueryParam was not called, the list is
     * returned untouched.
     */
    public List<Map<String, Object>> flexToNumberData(List<Map<String, Object>> flexDataList, long accountTableId) {
        if (this.flexToNumberMap.isEmpty()) {
            return flexDataList;
        } else {
            Map<String, Set<Long>> flexToIdsMap = new HashMap<>();
            Map<String, Set<Long>> comAssistToIdsMap = new HashMap<>(8);
            Set<String> oriFlexs = this.flexToNumberMap.keySet();
            // 值类型为3的核算维度不做编码转换
            DynamicObjectCollection acttypeColl = QueryServiceHelper.query("bd_asstacttype", "flexfield,valuetype", new QFilter("flexfield", "in", oriFlexs).toArray());
            Map<String, String> valueTypeMap = new HashMap<>(8);
            acttypeColl.forEach((acttype) -> {
                valueTypeMap.put(acttype.getString("flexfield"), acttype.getString("valuetype"));
            });
            Set<String> flexs = oriFlexs.stream().filter((x) -> {
                return !Objects.equals(valueTypeMap.get(x), "3");
            }).collect(Collectors.toSet());

            // 按维度收集需要转换的id
            for (Map<String, Object> map : flexDataList) {
                for (String key : flexs) {
                    if (key.startsWith("comassist")) {
                        Set<Long> allComAssistIdSet = comAssistToIdsMap.computeIfAbsent(key, (k) -> {
                            return new HashSet<>();
                        });
                        allComAssistIdSet.add((Long) map.get(key));
                    } else {
                        long id = map.get(key) == null ? 0L : (Long) map.get(key);
                        Set<Long> ids = flexToIdsMap.get(key) == null ? new HashSet<>() : flexToIdsMap.get(key);
                        ids.add(id);
                        flexToIdsMap.put(key, ids);
                    }
                }
            }

            // This local map shadows the field of the same name and maps each flex field to the
            // dimension's own number, which becomes the key inside "assgrp"; aliases stored in the
            // field are not used here.
            Map<String, String> flexToEntityIdMap = new HashMap<>();
            Map<String, String> flexToNumberMap = new HashMap<>();
            // Only ordinary dimensions are queried here; common dimensions are resolved separately
            // through comAssistToIdsMap.
            QFilter fflexs = new QFilter("flexfield", "in", flexToIdsMap.keySet());
            DataSet assistSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_asstacttype", "flexfield,number,valuesource,valuetype", fflexs.toArray(), null);

            for (Row row : assistSet) {
                String valType = row.getString("valuetype");
                String entityId = null;
                // Value type "1" names its base-data entity in valuesource, and type "2" reads
                // assistant data details; any other type leaves the entity id null.
                switch (valType) {
                    case "1":
                        entityId = row.getString("valuesource");
                        break;
                    case "2":
                        entityId = "bos_assistantdata_detail";
                    default:
                }
                String key = row.getString("flexfield");
                String number = row.getString("number");
                flexToEntityIdMap.put(key, entityId);
                flexToNumberMap.put(key, number);
            }
            assistSet.close();

            // Per dimension, maps each id to its number and name so rows can be filled without
            // further queries.
            Map<String, Map<Long, Map<String, String>>> flexMap = new HashMap<>(flexToIdsMap.size());

            for (Map.Entry<String, Set<Long>> entry : flexToIdsMap.entrySet()) {
                String key = entry.getKey();
                Set<Long> ids = entry.getValue();
                DataSet dataSet = AsstUtil.queryEntityId(flexToEntityIdMap.get(key), ids);
                Map<Long, Map<String, String>> idToEntityMap = new HashMap<>();

                // Each dataset is closed right after being read into the map.
                for (Row entityRow : dataSet) {
                    String number = entityRow.getString("number");
                    String name = entityRow.getString("name");
                    long id = entityRow.getLong("id");
                    Map<String, String> map = new HashMap<>();
                    map.put("number", number);
                    map.put("name", name);
                    idToEntityMap.put(id, map);
                }
                dataSet.close();

                flexMap.put(key, idToEntityMap);
            }

            // Looked up by dimension key and id to give the number map of a common-dimension
            // value.
            Table<String, Long, Map<String, String>> comAssistIdToNumTable = AsstUtil.queryComAssistIdToNum(comAssistToIdsMap, accountTableId);

            for (Map<String, Object> dataMap : flexDataList) {
                Map<String, Map<String, String>> assgrpMap = new HashMap<>(flexs.size());
                Set<String> comAssistKeySet = comAssistToIdsMap.keySet();
                Map<String, Map<String, String>> comAssistMap = new HashMap<>(comAssistKeySet.size());

                // Removing the key both reads the id and drops the raw column from the row; a null
                // value is removed but adds no entry.
                for (String key : flexs) {
                    Object value = dataMap.remove(key);
                    if (Objects.nonNull(value)) {
                        // Parsing the string form accepts any numeric type the row holds for the
                        // id.
                        long id = Long.parseLong(value.toString());
                        if (key.startsWith("comassist")) {
                            comAssistMap.put(key, comAssistIdToNumTable.get(key, id));
                        } else {
                            Map<Long, Map<String, String>> idToEntityMap = flexMap.get(key);
                            // An id with no matching entity row maps to null, so the dimension
                            // still appears in "assgrp" with a null value.
                            Map<String, String> numberMap = idToEntityMap.get(id);
                            assgrpMap.put(flexToNumberMap.get(key), numberMap);
                        }
                    }
                }

                // "comassist" is added only when common dimensions were collected, while "assgrp"
                // is added to every row, possibly empty.
                if (!comAssistKeySet.isEmpty()) {
                    dataMap.put("comassist", comAssistMap);
                }

                dataMap.put("assgrp", assgrpMap);
            }

            return flexDataList;
        }
    }

    public boolean isSubstractPL() {
        return isSubstractPL;
    }

    public void setSubstractPL(boolean substractPL) {
        isSubstractPL = substractPL;
    }

    public boolean isSpecialAccount() {
        return isSpecialAccount;
    }

    public void setSpecialAccount(boolean specialAccount) {
        isSpecialAccount = specialAccount;
    }

    /**
     * Double-brace initialisation creates an anonymous HashSet subclass; the set lists balance
     * field names and is read by no method shown here.
     */
    public HashSet<String> balanceFields = new HashSet<String>(){{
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
    }};

    /**
     * Subset of balance fields holding opening and closing amounts and quantities.
     */
    public HashSet<String> dcFields = new HashSet<String>(){{
        add("beginqty");
        add("beginfor");
        add("beginlocal");
        add("endqty");
        add("endfor");
        add("endlocal");
    }};

    /**
     * Mirrors the selector mapping for group-by entries, except that an alias can be given.
     * Example: "0001 dept" groups by the flex field of dimension "0001" and records "dept" as its
     * output name.
     */
    private void initGroupField(BalanceQueryParam param, Map<String, String> numberToFlexMap, Set<String> numberFlexSet) {
        List<String> groupFieldList = this.getGroupBy();
        for (String field : groupFieldList) {
            field = field.trim();
            // 分组字段格式为"字段 别名"，别名可省略
            String[] fieldNames = field.split(" ");
            if (numberToFlexMap != null && numberFlexSet.contains(fieldNames[0])) {
                String flex = numberToFlexMap.get(fieldNames[0]);
                if (fieldNames.length == 2) {
                    flexToNumberMap.put(flex, fieldNames[1]);
                } else {
                    flexToNumberMap.put(flex, fieldNames[0]);
                }
                param.addGroupBy(flex);
                continue;
            }
            // Common-dimension group-bys are sent to the param without the alias, and the alias,
            // or the name when absent, is kept in flexToNumberMap.
            if (fieldNames[0].startsWith("comassist")) {
                if (fieldNames.length == 2) {
                    flexToNumberMap.put(fieldNames[0], fieldNames[1]);
                } else {
                    flexToNumberMap.put(fieldNames[0], fieldNames[0]);
                }
                param.addGroupBy(fieldNames[0]);
                continue;
            }
            // Any other field is passed as the whole trimmed entry, alias included.
            param.addGroupBy(field);
        }
    }
}
