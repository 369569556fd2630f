/*
 * Holds a book group's custom account mappings and, for voucher conversion, the target account and
 * assist group per source voucher line and target book. Callers fill the mapping maps and
 * finalMapping, then call updateFinalMappingTarInfo for each target voucher. That method reloads
 * accounts and assist group ids only when the voucher's period differs from the last one seen,
 * which is kept in destPeriod. analysisToUseful and getFlexFields turn assist value maps into
 * assist group ids, dropping fields the target account does not use.
 */
package kd.fi.gl.operation;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.QFBuilder;
import kd.sdk.fi.gl.extpoint.syncbookvch.AccountAssgrpMapping;

/**
 * 自定义的 内部单位+科目+辅助核算项值的映射 以及 目标账簿的科目信息 和 转换后匹配好的辅助核算项
 */
public class CustomAccountAssgrpMappingInfo {

    /**
     * 当前账簿组中用户自定义的科目映射
     * key是 srcBookId 与 destBookId 直接拼接
     */
    private final Map<String, List<AccountAssgrpMapping>> accountAssgrpMappings = new HashMap<>();

    /**
     * 凭证转换时，源凭证行+目标账簿id -> 查询到的目标账簿官方的科目+辅助核算项
     * <p>
     * 1. 初始化完毕之后渲染这里的数据：
     * 1-1 每个凭证的第一行目标科目
     * 1-2 根据 tarAccNumAssgrpMap 将辅助核算项匹配好，设置到这里
     */
    private final Table<String, Long, TarAccountAssgrpInfo> finalMapping = HashBasedTable.create();

    /**
     * 目标账簿科目+辅助核算项 映射
     */
    Map<String, List<Map<String, Object>>> tarAccNumAssgrpMap = new HashMap<>();

    /**
     * 目标凭证的期间
     */
    private DynamicObject destPeriod;

    public Map<String, List<AccountAssgrpMapping>> getAccountAssgrpMappings() {
        return accountAssgrpMappings;
    }

    /**
     * Returns true only when a non-empty list is registered for the book pair.
     */
    public boolean hasCustom(Long srcBookId, Long destBookId) {
        List<AccountAssgrpMapping> accountAssgrpMapping = this.getAccountAssgrpMapping(srcBookId, destBookId);
        return accountAssgrpMapping != null && !accountAssgrpMapping.isEmpty();
    }

    public List<AccountAssgrpMapping> getAccountAssgrpMapping(Long srcBookId, Long destBookId) {
        // The key is the two ids concatenated as text, so ids 12 and 345 give "12345".
        return accountAssgrpMappings.get("" + srcBookId + destBookId);
    }

    public void setTarAccNumAssgrpMap(Map<String, List<Map<String, Object>>> tarAccNumAssgrpMap) {
        this.tarAccNumAssgrpMap = tarAccNumAssgrpMap;
    }

    public Table<String, Long, TarAccountAssgrpInfo> getFinalMapping() {
        return finalMapping;
    }


    /**
     * 在生成目标凭证数据之前 根据目标账簿凭证期间 更新一次matchInfo中的数据，主要包括：
     * <p>
     * 1. 科目dyn获取
     * 2. 辅助项查询
     *
     * @param destVoucher destVoucher
     */
    public void updateFinalMappingTarInfo(DynamicObject destVoucher, VoucherConvertInfo voucherConvertInfo) {
        boolean isFirstUpdate = false;

        // 初始化的时候，才会进入这里
        if (destPeriod == null) {
            // The first call records the period and always runs the reload below.
            isFirstUpdate = true;

            destPeriod = destVoucher.getDynamicObject("period");
        }

        DynamicObject destVoucherPeriod = destVoucher.getDynamicObject("period");

        // 第一次更新 或者 凭证期间不一致的时候才处理
        if (isFirstUpdate || destVoucherPeriod.getDate("begindate").getTime() != destPeriod.getDate("begindate").getTime()
                || destVoucherPeriod.getDate("enddate").getTime() != destPeriod.getDate("enddate").getTime()) {
            this.destPeriod = destVoucherPeriod;

            // 1.1 科目 根据科目表筛选条件
            QFBuilder accFilterBuilder = new QFBuilder();
            // Accounts must be enabled leaf accounts whose number is a key of tarAccNumAssgrpMap
            // and whose validity covers the period end date.
            accFilterBuilder.add("number", "in", tarAccNumAssgrpMap.keySet());
            accFilterBuilder.add("enable", "=", true);
            accFilterBuilder.add("isleaf", "=", true);
            accFilterBuilder.add("startdate", "<=", destVoucherPeriod.getDate("enddate"));
            accFilterBuilder.add("enddate", ">=", destVoucherPeriod.getDate("enddate"));

            Map<Object, DynamicObject> accDynMap = BusinessDataServiceHelper.loadFromCache(
                    AccountUtils.queryAccountIds(voucherConvertInfo.getDestBook().getBookOrgId(),
                            voucherConvertInfo.getDestBook().getAccTabId(), accFilterBuilder.toList()).toArray(), "bd_accountview");
            Map<String, DynamicObject> numId = new HashMap<>(accDynMap.size());
            Map<Map<String, Object>, Long> mapAssgrpId = new HashMap<>();

            for (Map.Entry<Object, DynamicObject> entry : accDynMap.entrySet()) {
                DynamicObject value = entry.getValue();
                String valueNum = value.getString("number");
                // When several loaded accounts share a number, only the first one met in iteration
                // order is kept.
                if (numId.containsKey(valueNum)) {
                    continue;
                }
                numId.put(valueNum, entry.getValue());
                if (tarAccNumAssgrpMap.containsKey(valueNum)) {
                    Map<Map<String, Object>, Long> id = (analysisToUseful(value, tarAccNumAssgrpMap.get(valueNum)));
                    mapAssgrpId.putAll(id);
                }
            }

            for (Table.Cell<String, Long, TarAccountAssgrpInfo> cell : finalMapping.cellSet()) {
                TarAccountAssgrpInfo value = cell.getValue();
                // Every cell is refreshed. An account number that was not loaded, or an assist map
                // with no id, sets null.
                value.setTarAccDyn(numId.get(value.getTarAccNum()));
                value.setAssgrpIdNew(mapAssgrpId.get(value.getAssgrpValueMapOld()));
            }
        }
    }


    /**
     * Maps each assist value map to an assist group id for the given account. If the account has
     * no assist fields, every entry maps to 0. If the first map's keys equal the account's fields,
     * the list is saved as it is. Otherwise, each map is copied without the keys the account
     * lacks, the copies are saved, and each id is mapped back to its original map. For example,
     * with account fields {f1}, {f1:a, f2:b} is saved as {f1:a} and the original gets that id.
     * Only the first map's keys decide which path is taken.
     */
    public Map<Map<String, Object>, Long> analysisToUseful(DynamicObject accDyn, List<Map<String, Object>> list) {
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyMap();
        }
        Set<String> flexFields = getFlexFields(accDyn);
        if (CollectionUtils.isEmpty(flexFields)) {
            // Duplicate maps collapse into one entry, and each entry maps to 0.
            return list.stream().collect(Collectors.toMap(key -> key, value -> 0L, (existing, replacement) -> replacement));
        }

        Set<String> tempFlexFields = list.get(0).keySet();
        if (flexFields.equals(tempFlexFields)) {
            return FlexUtils.batchSaveFlexData(list, true);
        }

        List<Map<String, Object>> tempList = new ArrayList<>(list);
        Map<Map<String, Object>, Map<String, Object>> old2new = new HashMap<>(tempList.size());
        for (Map<String, Object> map : tempList) {
            HashMap<String, Object> valTemp = new HashMap<>(map);
            for (String assistId : tempFlexFields) {
                if (!flexFields.contains(assistId)) {
                    valTemp.remove(assistId);
                }
            }
            old2new.put(map, valTemp);
        }

        Map<Map<String, Object>, Long> newMap2NewId = FlexUtils.batchSaveFlexData(old2new.values(), true);

        // Two originals that trim to the same map share one id.
        return old2new.keySet().stream().collect(Collectors.toMap(key -> key, value -> newMap2NewId.get(old2new.get(value))));
    }


    /**
     * Returns an empty set when isassist is false. Otherwise it returns the deduplicated flex
     * field names for each asstactitem in checkitementry.
     */
    public Set<String> getFlexFields(DynamicObject curAccount) {
        if (!curAccount.getBoolean("isassist")) {
            return Collections.emptySet();
        }
        List<Long> assistTypeIdList = curAccount.getDynamicObjectCollection("checkitementry").stream()
                .map(x -> x.getLong(GLField.id_("asstactitem"))).collect(Collectors.toList());

        return new HashSet<>(FlexUtils.batchGetFlexFields(assistTypeIdList).values());
    }

}
