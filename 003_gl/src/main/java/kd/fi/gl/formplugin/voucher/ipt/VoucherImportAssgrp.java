/*
 * Turns one entry's dimension input map into values keyed by dimension field. The 'flextype' entry
 * decides how each source key is matched against all flex properties from FlexUtils: by dimension
 * number when it is "number", otherwise by localized dimension name. Each match fills a
 * field-to-value map and a field-to-name map, and keys with no match are kept in a list for
 * reporting. All of this work happens in the constructor, and the getters only expose the results.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.util.FlexUtils;

public class VoucherImportAssgrp {

    private final Map<String, LocaleString> flexFieldNameMap;
    private final Map<String, Object> flexFieldValueMap;
    private final List<String> notFoundFlexKeys;

    public VoucherImportAssgrp(final Map<String, Object> sourceMap) {
        //key 是否按编码类型处理 true-按编码  false-按名称
        boolean isNumber = "number".equalsIgnoreCase((String) sourceMap.get("flextype"));

        notFoundFlexKeys = new ArrayList<>(sourceMap.size());
        flexFieldNameMap = new HashMap<>(sourceMap.size());

        // An empty source map skips the flex property lookup. The value map is then an immutable
        // empty map, while the name map and the not-found list stay empty but mutable.
        if (!sourceMap.isEmpty()) {
            flexFieldValueMap = new HashMap<>(sourceMap.size());

            List<FlexProperty> allFlexType = FlexUtils.getAllFlexType();
            Map<String, List<FlexProperty>> flexPropertyMap;
            // key 维度编码或名称，value 包含多个字段
            if (isNumber) {
                // Properties are grouped because several can share a number or name, and one
                // source key then feeds all of their fields. Properties with a null key are
                // filtered out first, since groupingBy rejects null keys.
                flexPropertyMap = allFlexType.stream()
                    .filter(x -> Objects.nonNull(x.getNumber()))
                    .collect(Collectors.groupingBy(FlexProperty::getNumber));
            } else {
                flexPropertyMap =
                    allFlexType.stream().filter(x -> Objects.nonNull(FlexUtils.getFlexPropertyLocalName(x)))
                        .collect(Collectors.groupingBy(FlexUtils::getFlexPropertyLocalName));
            }

            for (Map.Entry<String, Object> entry : sourceMap.entrySet()) {
                // flextype
                if ("flextype".equals(entry.getKey())) {
                    continue;
                }

                List<FlexProperty> flexProperties = flexPropertyMap.get(entry.getKey());
                if (CollectionUtils.isEmpty(flexProperties)) {
                    notFoundFlexKeys.add(entry.getKey());
                    continue;
                }

                for (FlexProperty flexProperty : flexProperties) {
                    // When two source keys resolve to the same flex field, the key iterated later
                    // overwrites the earlier value, so the source map's iteration order decides
                    // which value wins.
                    flexFieldValueMap.put(flexProperty.getFlexField(), entry.getValue());
                    flexFieldNameMap.put(flexProperty.getFlexField(), flexProperty.getName());
                }
            }
        } else {
            flexFieldValueMap = Collections.emptyMap();
        }
    }

    public Map<String, Object> getFlexFieldValueMap() {
        return flexFieldValueMap;
    }

    /**
     * 根据导入科目的必录维度信息，过滤需要保存的维度编码数据集
     * 
     * @param accountInfo 导入科目信息
     * @return 必录维度信息数据：<维度字段, 非空值>
     */
    protected Map<String, Object> getFlexFieldValueMap(VoucherImportAccountInfo accountInfo) {
        // Keeps only fields that are keys in the account's must-input map, whatever their Boolean,
        // and drops null values, which Collectors.toMap would reject. Example: values {f1:A,
        // f2:null, f3:B} with must-input keys {f1, f2} give {f1:A}.
        return flexFieldValueMap.entrySet().stream()
            .filter(x -> accountInfo.getFlexMustInputMap().containsKey(x.getKey()) && x.getValue() != null)
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    public Map<String, LocaleString> getFlexFieldNameMap() {
        return flexFieldNameMap;
    }

    public List<String> getNotFoundFlexKeys() {
        return notFoundFlexKeys;
    }
}
