/*
 * Builds a voucher's entries from their source maps and, as each one is added, collects three
 * things. These are the distinct account numbers, the non-blank cash flow main item numbers, and
 * the base-data numbers given in dimension values, grouped by dimension field. The owning voucher
 * collection reads these sets to look data up in bulk. The results come back through
 * setAccountInfo and setMainCFItemId, which push resolved accounts and item ids onto every entry.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bd.business.vo.CashFlowItemVO;

import org.apache.commons.collections4.MapUtils;

/**
 * 凭证导入凭证分录集合
 * 
 * 
 */
public class VoucherImportEntryInfoCollection extends ArrayList<VoucherImportEntryInfo> {
    /**
     * 科目编号集合
     */
    private final Set<String> accountNumberSet;
    /**
     * 主项目编号集合
     */
    private final Set<String> mainCFItemNumberSet;
    /**
     * 核算维度数据集合
     */
    private final Map<String, Set<String>> flexFieldBaseDataNumsMap;

    /**
     * Presizes the list and sets with the entry count, and builds through add so each entry
     * updates the collected sets.
     */
    protected VoucherImportEntryInfoCollection(List<Map<String, Object>> entryInfoMapList) {
        super(entryInfoMapList.size());
        this.accountNumberSet = new HashSet<>(entryInfoMapList.size());
        this.flexFieldBaseDataNumsMap = new HashMap<>(entryInfoMapList.size());
        this.mainCFItemNumberSet = new HashSet<>(entryInfoMapList.size());

        for (Map<String, Object> entryInfoMap : entryInfoMapList) {
            VoucherImportEntryInfo voucherImportEntryInfo = new VoucherImportEntryInfo(entryInfoMap);
            add(voucherImportEntryInfo);
        }
    }

    @Override
    public final boolean add(VoucherImportEntryInfo voucherImportEntryInfo) {
        boolean add = super.add(voucherImportEntryInfo);
        if (add) {
            // Account numbers are added even when empty, since an entry without an account map
            // reports "" as its number.
            this.accountNumberSet.add(voucherImportEntryInfo.getAccountNumber());

            // 核算维度数据 key 维度字段，value 维度值
            Map<String, Object> assgrpInfo = voucherImportEntryInfo.getAssgrp().getFlexFieldValueMap();

            // 主项目编号
            if (StringUtils.isNotBlank(voucherImportEntryInfo.getMainCFItemNumber())) {
                mainCFItemNumberSet.add(voucherImportEntryInfo.getMainCFItemNumber());
            }

            if (assgrpInfo != null) {
                for (Map.Entry<String, Object> assgrpEntry : assgrpInfo.entrySet()) {
                    Object value = assgrpEntry.getValue();
                    // 收集维度值中的"number"基础数据编码
                    if (value instanceof Map) {
                        Map<String, Object> valueMap = (Map<String, Object>)value;
                        Object numberValue = valueMap.get("number");
                        if (numberValue instanceof String) {
                            Set<String> baseDataNums =
                                flexFieldBaseDataNumsMap.computeIfAbsent(assgrpEntry.getKey(), k -> new HashSet<>(16));
                            baseDataNums.add((String)numberValue);
                        }
                    }
                }
            }
        }
        return add;
    }

    protected void setAccountInfo(Map<String, VoucherImportAccountInfo> accountNumberInfoMap) {
        // With no lookup results every entry gets VoucherImportAccountInfo.EMPTY, the same as an
        // entry whose number is missing from the map, so no entry is left with a null account
        // info.
        if (accountNumberInfoMap == null || accountNumberInfoMap.isEmpty()) {
            for (VoucherImportEntryInfo voucherImportEntryInfo : this) {
                voucherImportEntryInfo.setAccountInfo(VoucherImportAccountInfo.EMPTY);
            }
        } else {
            for (VoucherImportEntryInfo voucherImportEntryInfo : this) {
                String accountNumber = voucherImportEntryInfo.getAccountNumber();
                voucherImportEntryInfo
                    .setAccountInfo(accountNumberInfoMap.getOrDefault(accountNumber, VoucherImportAccountInfo.EMPTY));
            }
        }
    }

    protected void setMainCFItemId(Map<String, CashFlowItemVO> mainCFItemNumberIdMap) {
        // When no entry named a main item there is nothing to resolve, and each entry keeps the id
        // read from its source map.
        if (mainCFItemNumberSet.isEmpty()) {
            return;
        }

        if (MapUtils.isEmpty(mainCFItemNumberIdMap)) {
            // An empty lookup sets id 0 on every entry, including those without a main item
            // number, and this also writes a 'maincfitem' map into their source.
            for (VoucherImportEntryInfo voucherImportEntryInfo : this) {
                voucherImportEntryInfo.setMainCFItemId(0L);
            }
        } else {
            for (VoucherImportEntryInfo voucherImportEntryInfo : this) {
                String mainCFItemNumber = voucherImportEntryInfo.getMainCFItemNumber();
                // Blank numbers are skipped in this branch, so those entries keep their original
                // id, unlike in the empty-lookup branch.
                if (StringUtils.isBlank(mainCFItemNumber)) {
                    continue;
                }
                // A main item number that is not in the lookup map resolves to id 0.
                Long mainCFItemId =
                    Optional.ofNullable(mainCFItemNumberIdMap.get(mainCFItemNumber)).map(CashFlowItemVO::getId).orElse(0L);
                voucherImportEntryInfo.setMainCFItemId(mainCFItemId);
            }
        }
    }

    protected Set<String> getAccountNumberSet() {
        return accountNumberSet;
    }

    protected Map<String, Set<String>> getFlexFieldBaseDataNumsMap() {
        return flexFieldBaseDataNumsMap;
    }

    public Set<String> getMainCFItemNumberSet() {
        return mainCFItemNumberSet;
    }
}
