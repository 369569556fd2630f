/*
 * Static helpers for the auto transfer rule edit page. They find the auxiliary accounting items of
 * incoming accounts that the outgoing accounts lack, decide whether an account row may take an
 * auxiliary group, and build a currency filter for an account. They also save cloned auxiliary
 * groups and Excel settings under new row IDs. saveAssgrp fills the caller's newRowID2AssgrpDesc
 * map as a side effect of saving.
 */
package kd.fi.gl.formplugin.finalprocess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.formplugin.FPFormUtil;
import kd.fi.gl.util.QFBuilder;

/**
 * 自动转账规则编辑页面
 *
 */
public class AutoTransEditHelper {
    /**
     * 分析转入科目的辅助核算项是否包含在转出科目中
     *
     * @param coll 账户行项目
     * @return 转入科目中没有出现在转出科目的辅助值
     */
    public static Set<String> analyzeAccountAssgrp(DynamicObjectCollection coll) {
        Set<Long> outAcctIds = new HashSet<>();
        Set<Long> inAcctIds = new HashSet<>();
        for (DynamicObject row : coll) {
            long accountId = row.getLong("accountid_id");
            int rowDataType = row.getInt("datasourcetype");
            // Data source types 2 to 5 mark a row as outgoing, and any other type, such as 1 or 6,
            // marks it as incoming; an account used in both kinds of row lands in both sets.
            if (5 == rowDataType || 4 == rowDataType
                    || 3 == rowDataType || 2 == rowDataType) {
                outAcctIds.add(accountId);
                continue;
            }
            inAcctIds.add(accountId);
        }
        Set<String> transInFlexField = new HashSet<>();
        Set<String> transOutFlexField = new HashSet<>();
        Set<Long> tempAccIds = new HashSet<>(outAcctIds);
        tempAccIds.addAll(inAcctIds);
        // One query over the union of both sets gives rows of account id and checking-item flex
        // field; rows whose flex field is null are skipped.
        QFilter fid = new QFilter("id", "in", tempAccIds);
        try (DataSet acctSet = QueryServiceHelper.queryDataSet("getAccountAssist", "bd_accountview",
                "checkitementry.asstactitem.flexfield flexfield, id", new QFilter[]{fid}, null)) {
            for (Row row : acctSet) {
                String flexField = row.getString("flexfield");
                if (flexField == null) {
                    continue;
                }
                long acctId = row.getLong("id");
                // An account present in both sets counts as outgoing here, so its flex fields are
                // never reported as missing.
                if (outAcctIds.contains(acctId)) {
                    transOutFlexField.add(flexField);
                } else {
                    transInFlexField.add(flexField);
                }
            }
        }
        //转入科目辅助核算在转出科目中未出现
        Set<String> notIncludeFlexField = new HashSet<>();
        // Example: incoming fields {A, B} and outgoing fields {B} give {A}.
        for (String flexField : transInFlexField) {
            if (!transOutFlexField.contains(flexField)) {
                notIncludeFlexField.add(flexField);
            }
        }
        return notIncludeFlexField;
    }


    public static boolean canSetAssgrp(DynamicObject accountDyn, String assgrpType, String dsType, Set<String> notIncludeFlexField) {
        // A null account, or one whose isassist flag is false, always yields false.
        boolean isAssist = accountDyn != null && accountDyn.getBoolean("isassist");

        if (isAssist) {
            // Assgrp type "2" allows it for any data source type; otherwise only types 1, 5 and 6
            // do, and dsType must then parse as an integer or a NumberFormatException is thrown.
            if ("2".equals(assgrpType)) {
                return true;
            }
            int dataTypeInt = Integer.parseInt(dsType);
            return 6 == dataTypeInt
                    || 5 == dataTypeInt
                    || 1 == dataTypeInt;
        }
        return false;
    }

    public static QFBuilder getCurFilterByAcc(DynamicObject accountDyn, AccountBookInfo bookInfo) {
        QFBuilder qfBuilder = new QFBuilder();
        // With no account or no book the builder comes back empty and adds no currency
        // restriction.
        if (accountDyn == null || bookInfo == null) {
            return qfBuilder;
        }
        List<Long> ids = new ArrayList<>();
        // "nocurrency" limits the choice to the book's base currency, "descurrency" to the
        // account's listed currencies plus the base currency, and any other mode adds no filter.
        switch (accountDyn.getString("acctcurrency")) {
            case "nocurrency":
                qfBuilder.add(new QFilter("id", "=", Long.valueOf(bookInfo.getBaseCurrencyId())));
                break;
            case "descurrency":
                DynamicObjectCollection coll = (DynamicObjectCollection) accountDyn.get("currencyentry");
                for (DynamicObject dyn : coll) {
                    Long acctCur = dyn.getLong("currency_id");
                    ids.add(acctCur);
                }
                // The base currency is always added, so it stays selectable even when the
                // account's currency entry does not list it.
                ids.add(Long.valueOf(bookInfo.getBaseCurrencyId()));
                qfBuilder.add(new QFilter("id", "in", ids));
                break;
            default:
                break;
        }
        return qfBuilder;
    }

    /**
     * 保存辅助核算组合
     */
    public static void saveAssgrp(Map<Object, DynamicObject> originalRowID2Assgrp, Map<String, String> old2NewRowID, Map<String, String> newRowID2AssgrpDesc) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("gl_finalprocess_assgrp");
        CloneUtils cloneUtils = new CloneUtils(false, true);
        Object[] newAssgrpDyos = originalRowID2Assgrp
                .values()
                .stream()
                .map(assgrp -> (DynamicObject) cloneUtils.clone(dataEntityType, assgrp))
                .filter(newAssgrpDyo -> {
                    String newRowID = old2NewRowID.get(newAssgrpDyo.getString("assgrprow"));
                    newAssgrpDyo.set("assgrprow", newRowID);
                    String assgrpDesc = FPFormUtil.getDesc(newAssgrpDyo.getDynamicObjectCollection("entryentity"),
                            FPAssgrpDescLengthConfig.fromProperty("gl_autotrans"));
                    newRowID2AssgrpDesc.put(newRowID, assgrpDesc);
                    return true;
                })
                .toArray();
        // All clones are saved in one call, after the stream has updated each of them.
        SaveServiceHelper.save(dataEntityType, newAssgrpDyos);
    }


    /**
     * 保存对应的Excel设置
     */
    public static void saveAutoTransexcelseting(DynamicObject dyo, String newAccountRowId) {
        // The copy is saved with autorowid pointing at the new account row, so the Excel setting
        // follows the copied row.
        CloneUtils c = new CloneUtils(true, true);
        DynamicObject newAcct = (DynamicObject) c.clone(dyo);
        newAcct.set("autorowid", newAccountRowId);
        SaveServiceHelper.save(new DynamicObject[]{newAcct});
    }

}
