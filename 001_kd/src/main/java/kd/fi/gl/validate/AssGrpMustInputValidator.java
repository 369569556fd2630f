/*
 * Checks that the accounting dimensions required by a cash flow item or by an account are filled
 * in, and returns a localized message for the first one that is missing. Each check reads the
 * required flags from the item's or the account's assist entries. It parses the dimension group's
 * JSON value into a map keyed by flex field and looks up each required flex field in that map. A
 * null return means there is nothing to report, while an empty string is returned when there is no
 * item or account to check at all.
 */
package kd.fi.gl.validate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.util.GLApp;

public class AssGrpMustInputValidator {
    /**
     * Validates the main cash flow item on a voucher entry; when iaAndSeqTemplate is not blank,
     * the text after its first '+' goes into the message as the entry sequence.
     */
    public static String validateCFItem(String iaAndSeqTemplate, DynamicObject entry) {
        DynamicObject cfItem = entry.getDynamicObject("maincfitem");
        if (cfItem == null) {

            return "";
        }
        if (cfItem.getBoolean("isassist")) {
            // Reloads the item from the cache with only the assist entries' dimension type and
            // required flag, which the loop below reads.
            cfItem = BusinessDataServiceHelper.loadSingleFromCache(cfItem.getLong("id"),
                    "gl_cashflowitem", "assistentry.asstypeid,assistentry.isrequire");

            DynamicObjectCollection checkitementrys = cfItem.getDynamicObjectCollection("assistentry");

            if (checkitementrys.isEmpty()) {
                return null;
            }
            DynamicObject assgrp = entry.getDynamicObject("maincfassgrp");
            String vauleJson = null;
            // Stays an empty map when the entry has no dimension group; in that case the loop
            // returns at the first required entry before the map is read.
            Map<String, Object> map = new HashMap<>(1);
            if (assgrp != null) {
                vauleJson = assgrp.getString("value");
                map = SerializationUtils.fromJsonString(vauleJson, Map.class);
            }
            // Only required entries are checked, in entry order, and the first missing one decides
            // the message; optional dimensions never cause an error.
            for (DynamicObject item : checkitementrys) {
                boolean isRequire = item.getBoolean("isrequire");
                if (isRequire) {
                    if (assgrp == null) {
                        if (StringUtils.isNotBlank(iaAndSeqTemplate)) {
                            return String.format(
                                    ResManager.loadKDString("第%s条分录主表项目未录核算维度。", "AssGrpMustInputValidator_0",
                                            GLApp.instance.oppluginModule()),iaAndSeqTemplate.split("\\+")[1]);
                        }
                        return ResManager.loadKDString("主表项目未录核算维度。", "AssGrpMustInputValidator_1",
                                GLApp.instance.oppluginModule());
                    }
                    String asstType = item.getString("asstypeid.flexfield");
                    // A dimension counts as missing if its flex field key is absent or its value
                    // prints as "0", so both a number 0 and a string "0" fail here.
                    if (!map.containsKey(asstType) || "0".equals(String.valueOf(map.get(asstType)))) {
                        if (StringUtils.isNotBlank(iaAndSeqTemplate)) {
                            return String.format(ResManager.loadKDString("第%1$s条分录主表项目未录具体核算维度:%2$s。",
                                    "AssGrpMustInputValidator_2", GLApp.instance.oppluginModule()),iaAndSeqTemplate.split("\\+")[1], item.getString("asstypeid.name"));
                        }
                        return String.format(ResManager.loadKDString("主表项目未录具体核算维度:%s。",
                                "AssGrpMustInputValidator_3", GLApp.instance.oppluginModule()), item.getString("asstypeid.name"));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Applies the same required-dimension rule to a cash flow item already loaded with its assist
     * entries, with the dimension value given directly as JSON text; no entry sequence goes into
     * the message.
     */
    public static String validateCFItemAsstMuestInput(String flexJson, DynamicObject maincf) {
        if (maincf == null) {
            return "";
        }
        if (maincf.getBoolean("isassist")) {
            DynamicObjectCollection checkitementrys = maincf.getDynamicObjectCollection("assistentry");
            if (checkitementrys.isEmpty()) {
                return null;
            }
            Map<String, Object> map =
                    StringUtils.isBlank(flexJson) ? new HashMap<>(1) : SerializationUtils.fromJsonString(flexJson, Map.class);
            for (DynamicObject item : checkitementrys) {
                boolean isRequire = item.getBoolean("isrequire");
                if (isRequire) {
                    if (StringUtils.isBlank(flexJson)) {
                        return ResManager.loadKDString("主表项目未录核算维度。",
                                "AssGrpMustInputValidator_1", "fi-gl-opplugin");
                    }
                    String asstType = item.getString("asstypeid.flexfield");
                    Object value = map.get(asstType);
                    // Unlike validateCFItem, only a non-String value printing as "0" counts as
                    // missing: {key: 0} fails, but {key: "0"} passes, as does any other string.
                    if (value == null || !(value instanceof String) && "0".equals(String.valueOf(value))) {
                        return String.format(ResManager.loadKDString("主表项目未录具体核算维度:%s。",
                                "AssGrpMustInputValidator_3", "fi-gl-opplugin"), item.getString("asstypeid.name"));
                    }
                }
            }
        }
        return null;

    }

    /**
     * Checks the reciprocal dimensions of an initial reciprocal record against its account;
     * callers may pass the account already loaded, or pass null.
     */
    public static String validateReciprocalInit(DynamicObject reciprocalInit, DynamicObject account) {
        DynamicObject act = reciprocalInit.getDynamicObject("account");
        if (act == null) {

            return "";
        }
        if (act.getBoolean("isassist")) {
            if (null == account) {//未传入科目时，从缓存加载科目的核算维度
                Long acctId = reciprocalInit.getLong("account_id");
                account = BusinessDataServiceHelper.loadSingleFromCache(acctId, "bd_accountview",
                        "checkitementry.asstactitem,checkitementry.isrequire,checkitementry.enaccheck");
            }

            // When account is passed in, it must already hold checkitementry with asstactitem,
            // isrequire and enaccheck, since it is not reloaded here.
            DynamicObjectCollection checkitemreciprocalInits = account.getDynamicObjectCollection("checkitementry");
            if (checkitemreciprocalInits.isEmpty()) {
                return null;
            }
            DynamicObject assgrp = reciprocalInit.getDynamicObject("assgrp");
            String vauleJson = null;
            if (assgrp != null) {
                vauleJson = assgrp.getString("value");
            }
            // vauleJson is null both when there is no dimension group and when its value is null;
            // either way the map is empty.
            Map<String, Object> map =
                    vauleJson == null ? new HashMap<>(1) : SerializationUtils.fromJsonString(vauleJson, Map.class);
            for (DynamicObject checkitementry : checkitemreciprocalInits) {
                boolean isRequire = checkitementry.getBoolean("isrequire");
                boolean enaccheck = checkitementry.getBoolean("enaccheck");
                // An entry is checked only when both enaccheck and isrequire are set; entries with
                // just one of them are skipped.
                if (enaccheck) {
                    if (isRequire) {
                        if (vauleJson == null) {
                            return ResManager.loadKDString("未录往来核算维度。",
                                    "AssGrpMustInputValidator_6", GLApp.instance.oppluginModule());
                        }
                        String asstType = checkitementry.getString("asstactitem.flexfield");
                        // The key is looked up in the parsed map, so an absent key, a null value
                        // or a numeric 0 counts as empty.
                        if (map.get(asstType) == null || (!(map.get(asstType) instanceof String) && "0".equals(map.get(asstType).toString()))) {
                            return String.format(ResManager.loadKDString("未录具体往来核算维度:%s。",
                                    "AssGrpMustInputValidator_7", GLApp.instance.oppluginModule()), checkitementry.getString("asstactitem.name"));
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Convenience form that always has the account loaded from the cache.
     */
    public static String validateReciprocalInit(DynamicObject reciprocalInit) {
        return validateReciprocalInit(reciprocalInit, null);
    }
}
