/*
 * Checks that each voucher entry's auxiliary-dimension values use only the flex fields its account
 * allows. It loads the dimension items of all accounts on the voucher in one cached query, builds
 * a map from account id to allowed flexfield names, then parses each entry's assgrp value JSON and
 * reports every key outside that set. The result holds one localized message per offending row,
 * identified by its seq, or is empty when there are no entries or no mismatches.
 */
package kd.fi.gl.formplugin.voucher;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.gl.util.GLApp;

public class VoucherEditFlexValueChecker {

    protected static Optional<List<String>> check(VoucherEditView voucherEditView) {
        DynamicObjectCollection voucherEntries = voucherEditView.getValueGetter().getVoucherEntries();
        // With no entries, no query is made.
        if (voucherEntries.isEmpty()) {
            return Optional.empty();
        }

        // 会计科目 -> 核算维度
        DynamicProperty accountProp = voucherEntries.getDynamicObjectType().getProperty("account_id");
        // A set, so each account is loaded only once however many rows use it.
        Set<Object> accountIdSet = voucherEntries.stream()
                .map(accountProp::getValueFast)
                .collect(Collectors.toSet());

        Map<Object, DynamicObject> accountDyns = BusinessDataServiceHelper.loadFromCache("bd_accountview", "checkitementry.asstactitem", new QFilter("id", "in", accountIdSet).toArray());
        // For example, an account whose dimension items carry flexfields f1 and f2 maps to {f1,
        // f2}; items with no asstactitem are skipped.
        Map<Object, Set<String>> accountIdFlexsMap = accountDyns.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, x -> {
                    DynamicObjectCollection assistEntries = x.getValue().getDynamicObjectCollection("checkitementry");
                    return assistEntries.stream()
                            .map(y -> y.getDynamicObject("asstactitem"))
                            .filter(Objects::nonNull)
                            .map(y -> y.getString("flexfield"))
                            .collect(Collectors.toSet());
                }));

        List<String> errors = new ArrayList<>(voucherEntries.size());
        DynamicProperty assgrpProp = voucherEntries.getDynamicObjectType().getProperty("assgrp");
        DynamicProperty seqProp = voucherEntries.getDynamicObjectType().getProperty("seq");
        for (DynamicObject voucherEntry : voucherEntries) {
            DynamicObject assgrp = (DynamicObject) assgrpProp.getValueFast(voucherEntry);
            String assVals;
            // Rows with no assgrp or an empty value are not checked.
            if (assgrp != null && !StringUtils.isEmpty(assVals = assgrp.getString("value"))) {
                // Only the JSON keys matter, as they name the flex fields; the values are ignored.
                Set<String> flexsOnEntry = new HashSet<>(JSON.parseObject(assVals).keySet());
                Object accountId = accountProp.getValueFast(voucherEntry);
                // An account missing from the load maps to an empty set, so every key on the row
                // is flagged.
                Set<String> flexs = accountIdFlexsMap.getOrDefault(accountId, Collections.emptySet());

                // For example, entry keys {f1, f3} minus allowed {f1, f2} leaves {f3}, so this row
                // is reported.
                flexsOnEntry.removeAll(flexs);
                if (CollectionUtils.isNotEmpty(flexsOnEntry)) {
                    String error = String.format(ResManager.loadKDString(
                            "第%1$s行核算维度数据错误。请重新选择科目进行账务处理。",
                            "VoucherEditFlexValueChecker_0", GLApp.instance.formpluginModule()),
                            seqProp.getValueFast(voucherEntry));
                    errors.add(error);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(errors)) {
            return Optional.of(errors);
        }
        return Optional.empty();
    }
}
