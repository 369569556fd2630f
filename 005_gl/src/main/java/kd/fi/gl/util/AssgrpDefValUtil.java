/*
 * Works out default assistant-accounting (flex) values for an account from the gl_assgrpdefval
 * settings and saves them as one flex data combination. The public entry points first read the
 * account's check items through getFlexFields and keep any caller-supplied values for those
 * fields. They then query the remaining defaults into a string-keyed map with getAssgrpDefMap and
 * resolve each field by trying keys from the most specific to the most general. The currency-aware
 * path keys by account master id, user type and currency, and drops bank-account values that fail
 * the bank filter before FlexUtils.saveFlexData. The older four-argument path keys by account id
 * and user type only, and builds its result through ReciprocalUtils.rebuildAssgrpId.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.flex.FlexFilterUtil;
import kd.bos.ext.fi.gl.flexplugin.FilterInfo;
import kd.bos.ext.fi.gl.flexplugin.SourceType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.flex.FlexValue;
import kd.fi.gl.flex.FlexValueEntry;
import kd.fi.gl.reciprocal.ReciprocalUtils;

public class AssgrpDefValUtil {

    /**
     * Same as the seven-argument overload with no caller-supplied values, so every check item of
     * the account is filled from the configured defaults.
     */
    public static Object getAssgrpDefVal(Long orgid, Long bookTypeId, Long accounttableid, Long userid, final Long accountID, final Long selectedCurrency) {
        return getAssgrpDefVal(orgid, bookTypeId, accounttableid, userid, accountID, selectedCurrency, Collections.<String, Object>emptyMap());
    }

    /**
     * Returns null for a missing or non-positive account id, and also when neither customValues
     * nor the defaults yield any value. Entries of customValues whose key is a flex field of the
     * account win over defaults: they are copied into oldValues and their fields are taken out of
     * the lookup set. Keys that are not flex fields of the account are ignored. customValues must
     * not be null, because it is streamed directly.
     */
    public static Object getAssgrpDefVal(Long orgid, Long bookTypeId, Long accounttableid, Long userid, final Long accountid, final Long selectedCurrency, Map<String,Object> customValues) {
        if(accountid == null || accountid <= 0) {
            return null;
        }
        Set<String> flexfields = getFlexFields(accountid);
        Map<String, Object> oldValues = new HashMap<>();
        customValues.entrySet().stream().filter(x->flexfields.contains(x.getKey())).forEach(entry -> oldValues.put(entry.getKey(), entry.getValue()));
        flexfields.removeAll(oldValues.keySet());
        Map<String, Object> valMap = getAssgrpDefMap(flexfields, orgid, accounttableid, userid, accountid, selectedCurrency);
        return getAssgrpVal(orgid, bookTypeId, valMap, accountid, flexfields, selectedCurrency, oldValues);
    }


    /**
     * Returns both the saved flex data and the merged field-to-value map, or null when there is
     * nothing to save. Unlike getAssgrpDefVal it takes no book type and does not drop bank-account
     * values through removeIllegalFlexEntry.
     */
    public static Tuple<Object, Map<String,Object>> getAssgrpDefValTuple(Long orgid, Long accounttableid, Long userid, final Long accountid,final Long selectedCurrency, Map<String,Object> customValues) {
        if(accountid == null || accountid <= 0) {
            return null;
        }
        Set<String> flexfields = getFlexFields(accountid);
        Map<String, Object> oldValues = new HashMap<>();
        customValues.entrySet().stream().filter(x->flexfields.contains(x.getKey())).forEach(entry -> oldValues.put(entry.getKey(), entry.getValue()));
        flexfields.removeAll(oldValues.keySet());
        Map<String, Object> valMap = getAssgrpDefMap(flexfields, orgid, accounttableid, userid, accountid, selectedCurrency);
        return getAssgrpValTuple(valMap, accountid, flexfields, selectedCurrency, oldValues);
    }


    /**
     * oldValues is mutated: each resolved default is added to it, and the same map object is
     * returned as the tuple's second element.
     */
    private static Tuple<Object, Map<String,Object>> getAssgrpValTuple(Map<String, Object> valMap, Long accountid, Set<String> flexfields, Long currency, Map<String,Object> oldValues){
        Tuple<Object, Map<String,Object>> result = null;
        for(String flexfield : flexfields) {
            Object val = getAssgrpValByFlexfield(valMap, accountid,currency, flexfield);
            if (val == null) {
                continue;
            }
            oldValues.put(flexfield, val);
        }
        if (!oldValues.isEmpty()) {
            result = new Tuple<>(FlexUtils.saveFlexData(oldValues, true), oldValues);
        }
        return result;
    }

    /**
     * Merges the resolved defaults into oldValues, which already holds the caller values, so a
     * field never gets both a caller value and a default. Caller values and defaults alike then
     * pass through removeIllegalFlexEntry before saving.
     */
    private static Object getAssgrpVal(Long orgId, Long bookTypeId, Map<String, Object> valMap, Long accountid, Set<String> flexfields, Long currency, Map<String,Object> oldValues){
        Object result = null;
        for(String flexfield : flexfields) {
            Object val = getAssgrpValByFlexfield(valMap, accountid,currency, flexfield);
            if(val == null){
                continue;
            }
            oldValues.put(flexfield, val);
        }
        if(!oldValues.isEmpty()){
            FlexValue flexValue = new FlexValue(oldValues);
            flexValue.remove(entry -> removeIllegalFlexEntry(orgId, bookTypeId, currency, entry));
           result = FlexUtils.saveFlexData(flexValue.getFlexToValues(), true);
        }
        return result;
    }

    /**
     * Returns true when an entry must be dropped. Only values whose source entity is
     * bd_accountbanks or am_accountbank are checked, by asking whether a record with that id
     * passes the bank filter for the org, book type and currency. Entries from any other source
     * are always kept.
     */
    public static boolean removeIllegalFlexEntry(Long orgId, Long bookTypeId, Long currencyId, FlexValueEntry valueEntry) {
        String valueSource = valueEntry.getFlexItem().getEntity();
        if (valueSource.equals("bd_accountbanks") || valueSource.equals("am_accountbank")) {
            FilterInfo bankFilterInfo = FlexFilterUtil.getBankQFilter(orgId, bookTypeId, valueSource, SourceType.bill, Collections.singletonList(currencyId), Collections.EMPTY_LIST);
            QFilter finalFilter = bankFilterInfo.getFilter().and("id", "=", valueEntry.getValue());
            return !QueryServiceHelper.exists(valueSource, new QFilter[]{finalFilter});

        }
        return false;
    }

    /**
     * Loads the account from cache and collects the flexfield of each check item that has an
     * assistant type. A new HashSet is returned, so callers can remove fields from it without
     * touching the cached account.
     */
    public static Set<String> getFlexFields(long accountid) {
        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accountid, "bd_accountview");
        DynamicObjectCollection col = account.getDynamicObjectCollection("checkitementry");
        Set<String> flexfields = new HashSet<>(col.size());
        for (DynamicObject dyn : col) {
            DynamicObject assgrp = dyn.getDynamicObject("asstactitem");
            if (assgrp != null) {
                flexfields.add(assgrp.getString("flexfield"));
            }
        }
        return flexfields;
    }

    /**
     * Builds the lookup map for the currency-aware path. Returns an empty map for invalid ids or
     * no flex fields, which makes every later lookup miss. orgid and accounttableid are unboxed in
     * the check, so they must be non-null.
     */
    public static Map<String, Object> getAssgrpDefMap(Set<String> flexfields, Long orgid, Long accounttableid, Long userid, Long accountid,Long newCurrency) {
        // 组装结果key格式：科目masterid_用户类型_币别_核算项
        Map<String, Object> valMap = new HashMap<>(flexfields.size());
        if(accountid == null || accountid <= 0 || orgid <= 0 || accounttableid <= 0 || flexfields.isEmpty()) {
            return valMap;
        }

        Long acctMasterID = BusinessDataServiceHelper.loadSingleFromCache(accountid, "bd_accountview", "masterid").getLong("masterid");
        QFilter[] filters = buildFilters(flexfields, orgid, accounttableid, userid, acctMasterID,newCurrency);

        // Each row becomes one map entry. The text value is preferred, and basepk is used only
        // when txtval is blank. Rows with the same key overwrite one another, so the last row read
        // wins.
        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.fi.gl.util.AssgrpDefValUtil.getAssgrpMapWithNewCurrency",
                "gl_assgrpdefval", "entryentity.account.masterid acctmasterid, entryentity.assgrptype.flexfield flexfield, entryentity.basepk basepk, entryentity.txtval txtval, usertype, entryentity.currency currency", filters,
                null)) {
            for (Row row : ds) {
                String userStr = row.getString("usertype");
                String accountStr = row.getString("acctmasterid");
                String assgrpStr = row.getString("flexfield");
                String currency =row.getString("currency");
                String key = String.join("_", accountStr, userStr, currency,assgrpStr);
                Object value = row.get("txtval");
                if (StringUtils.isBlank(value)) {
                    value = row.getLong("basepk");
                }
                valMap.put(key, value);
            }
        }
        return valMap;

    }

    private static QFilter[] buildFilters(Set<String> flexfields, Long orgid, Long accounttableid, Long userid, Long masterAccountID,Long selectedCurrency) {
        // Admits shared settings (usertype 0) and per-user settings (usertype 1) that list this
        // user. The account filter admits rows for this master account or for account 0, the
        // generic level that the lookup keys with "0".
        QFilter userFilter = new QFilter("usertype", "=", "1").and(new QFilter("muluser.fbasedataid", "=", userid)).or(new QFilter("usertype", "=", "0"));
        QFilter accountFilter = new QFilter("entryentity.account.masterid", "=", masterAccountID).or(new QFilter("entryentity.account", "=", 0L));
        QFilter assgrpFilter = new QFilter("entryentity.assgrptype.flexfield", "in", flexfields);
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter acctTableFilter = new QFilter("accounttable", "=", accounttableid);
        // 把0币别也放进去
        List<Long> currencyGroup = new ArrayList<>(Collections.singletonList(0L));
        if (!(selectedCurrency == null || selectedCurrency == 0)){
            currencyGroup.add(selectedCurrency);
        }
        // 查询0币别或当前币别的数据
        QFilter currencyFilter = new QFilter("entryentity.currency", "in", currencyGroup.toArray());
        return new QFilter[]{orgFilter, accountFilter, acctTableFilter, userFilter, accountFilter, assgrpFilter,currencyFilter};
    }

    private static Object getAssgrpValByFlexfield(Map<String, Object> valMap, Long accountid, Long currency, String flexfield){
        // 分录科目使用account.masterid
        // 同一核算项存在多个设置值时，按科目、用户类型、币别由具体到通用的顺序取值

        String acctMasterID = BusinessDataServiceHelper.loadSingleFromCache(accountid, "bd_accountview", "masterid").getString("masterid");
        // Example: master id 100, currency 7 and flex field f1 try 100_1_7_f1, 100_1_0_f1,
        // 100_0_7_f1 and 100_0_0_f1, then the same four with 0 in place of 100. The user-type slot
        // is fixed to "1" because the query returns usertype 1 rows only for the current user. A
        // null currency puts "0" in the currency slot, so the specific and generic currency keys
        // coincide.
        String[] actualValue = {acctMasterID, "1", currency == null ? "0" : currency.toString(), flexfield};
        return findTheHighPriorityAndExistingCombination(3, valMap, actualValue, "");
    }

    /**
     * Depth-first walk over a pattern of baseElementNumber digits joined by "_", trying 1 before 0
     * at each position. Patterns are visited from 1_1_1 down to 0_0_0 and the first existing key
     * wins; the result is null if none of the 2^n keys exists.
     */
    private static Object findTheHighPriorityAndExistingCombination(int baseElementNumber, Map<String, Object> valMap, String[] actualValue, String curKey){
        if(baseElementNumber == 0){
            return getValueOfTheCombinationIfExisted(valMap, actualValue, curKey);
        }else{
            Object res = findTheHighPriorityAndExistingCombination(baseElementNumber - 1, valMap, actualValue, curKey + (StringUtils.isBlank(curKey) ? "" : "_") + 1);
            if(res != null){
                return res;
            }else{
                res = findTheHighPriorityAndExistingCombination(baseElementNumber - 1, valMap, actualValue, curKey + (StringUtils.isBlank(curKey) ? "" : "_") + 0);
                return res;
            }
        }
    }

    /**
     * Turns a pattern such as 1_0_1 into a real key: position i takes actualValue[i] where the
     * digit is 1 and "0" otherwise. The last element of actualValue, the flex field, is always
     * appended.
     */
    private static Object getValueOfTheCombinationIfExisted(Map<String, Object> valMap, String[] actualValue, String curKey){
        String[] curKeyArr = curKey.split("_");
        StringBuilder actualKey = new StringBuilder("1".equals(curKeyArr[0]) ? actualValue[0] : "0");
        for(int i = 1; i < curKeyArr.length; i ++){
            actualKey.append("_").append("1".equals(curKeyArr[i]) ? actualValue[i] : "0");
        }
        return valMap.get( actualKey + "_" + actualValue[actualValue.length - 1]);
    }


    /**
     * Older lookup without currency. Keys are usertype_accountid_flexfield and use the account's
     * own id, not its master id. Returns null for invalid ids, when the account has no flex
     * fields, or when no default is found.
     */
    public static Object getAssgrpDefVal(Long orgid, Long accounttableid, Long userid, Long accountid) {
        if(accountid == null || accountid <= 0) {
            return null;
        }
        Set<String> flexfields = getFlexFields(accountid);
        if(orgid <= 0 || accounttableid <= 0 || flexfields.isEmpty()) {
            return null;
        }
        QFilter userFilter = new QFilter("usertype", "=", "1").and(new QFilter("muluser.fbasedataid", "=", userid)).or(new QFilter("usertype", "=", "0"));
        // Rows with account 0 are the generic defaults used by the last two lookup steps.
        QFilter accountFilter = new QFilter("entryentity.account", "in", new long[] {accountid, 0L});
        QFilter assgrpFilter = new QFilter("entryentity.assgrptype.flexfield", "in", flexfields);
        QFilter[] filters = new QFilter[] {
            new QFilter("org", "=", orgid),
            new QFilter("accounttable", "=", accounttableid),
            userFilter,
            accountFilter,
            assgrpFilter
        };

        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.fi.gl.util.AssgrpDefValUtil.getAssgrpDefVal",
            "gl_assgrpdefval", "entryentity.account account, entryentity.assgrptype.flexfield flexfield, entryentity.basepk basepk, entryentity.txtval txtval, usertype", filters,
            null)){
            Map<String, Object> valMap = new HashMap<>();
            for (Row row : ds) {
                String userStr = row.getString("usertype");
                String accountStr = row.getString("account");
                String assgrpStr = row.getString("flexfield");
                String key = String.join("_", userStr, accountStr, assgrpStr);
                Object value = row.get("txtval");
                if (StringUtils.isBlank(value)) {
                    value = row.getLong("basepk");
                }
                valMap.put(key, value);
            }
            return getAssgrpVal(valMap, userid, accountid, flexfields);
        }

    }

    /**
     * Unlike the currency-aware overload, this one has no caller values and no bank check; the
     * found values go straight to ReciprocalUtils.rebuildAssgrpId.
     */
    private static Object getAssgrpVal(Map<String, Object> valMap, Long userid, Long accountid, Set<String> flexfields){
        Object result = null;
        Map<String, Object> flexToVal = new HashMap<>();
        for(String flexfield : flexfields) {
            Object val = getAssgrpValByFlexfield(valMap, accountid, flexfield);
            if(val == null){
                continue;
            }
            flexToVal.put(flexfield, val);
        }
        if(!flexToVal.isEmpty()){
            result = ReciprocalUtils.rebuildAssgrpId(flexToVal);
        }
        return result;
    }

    /**
     * Lookup order: per-user for this account, shared for this account, per-user generic, shared
     * generic. A setting for the specific account therefore beats a per-user setting for account
     * 0.
     */
    private static Object getAssgrpValByFlexfield(Map<String, Object> valMap, Long accountid, String flexfield){
        String key = String.join("_", "1", accountid.toString(), flexfield);
        Object val = valMap.get(key);
        if (val == null) {
            key = String.join("_", "0", accountid.toString(), flexfield);
            val = valMap.get(key);
        }
        if (val == null) {
            key = String.join("_", "1", "0", flexfield);
            val = valMap.get(key);
        }
        if (val == null) {
            key = String.join("_", "0", "0", flexfield);
            val = valMap.get(key);
        }
        return val;
    }
}
