/*
 * Checks an end-of-period exchange adjustment scheme before saving, and clears its target
 * currencies when they do not apply. For each entity it loads the local currencies enabled for the
 * scheme's org and book type; when none are enabled, every step is skipped. Otherwise it first
 * checks that all the comma-separated mulcuradjust numbers are enabled. Next it checks the
 * locentry source and target rows against the chosen currencies and the adjustment style. Last, it
 * nulls tarcur on every row when mulcuradjust is blank or adjuststyle is not 2. An error ends only
 * the check that raised it, so later steps still run.
 */
package kd.fi.gl.opplugin.finalprocess;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.accountref.AccountBookInfo;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.gl.constant.GLField;

/**
 * @Description: 期末调汇方案-保存-校验器
 */
public class AdjustMulCurSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // 期末调汇方案动态对象
            DynamicObject adjustDyn = dataEntity.getDataEntity();
            long orgId = adjustDyn.getLong("org_id");
            long bookTypeId = adjustDyn.getLong("bookstype_id");
            Collection<LocalCurrencyConfigVO> localCurConfigs = LocalCurrencyConfigService.queryEnableCurrencies(orgId, bookTypeId);
            // 启用的本位币有效
            if (!localCurConfigs.isEmpty()) {
                // 1、字段赋值校验
                fieldValueValidate(dataEntity, localCurConfigs);
                // 2、设置原币别的相关校验
                designatedCurValidate(dataEntity, localCurConfigs);
                // 3、非按指定汇率调汇时，清空目标币
                clearTarCur(dataEntity);
            }
        }
    }

    /**
     * 字段赋值校验
     *
     * @param dataEntity 期末调汇方案实体数据
     * @param localCurConfigs 启用的本位币配置信息
     */
    private void fieldValueValidate(ExtendedDataEntity dataEntity, Collection<LocalCurrencyConfigVO> localCurConfigs) {
        DynamicObject adjustDyn = dataEntity.getDataEntity();
        // 启用的本位币编码
        Set<String> mulCurNumSet = localCurConfigs.stream().map(LocalCurrencyConfigVO::getNumber).collect(Collectors.toSet());
        String mulCurChoose = adjustDyn.getString("mulcuradjust");
        if (StringUtils.isNotBlank(mulCurChoose)) {
            Set<String> splitSet = new HashSet<>();
            // Blank pieces from stray commas are dropped; the first number not among the enabled
            // currencies adds one error and ends this check.
            Collections.addAll(splitSet, mulCurChoose.split(","));
            splitSet.removeIf(StringUtils::isBlank);
            for (String s : splitSet) {
                if (!mulCurNumSet.contains(s)) {
                    this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("“多本位币参与调汇”选项存在“未启用”的本位币类型，方案无法保存。",
                            "AdjustMulCurSaveValidator_1", "fi-gl-opplugin"));
                    return;
                }
            }
        }
    }

    /**
     * 设置原币别的相关校验
     *
     * @param dataEntity 期末调汇方案实体数据
     * @param localCurConfigs 多本位币配置信息
     */
    private void designatedCurValidate(ExtendedDataEntity dataEntity, Collection<LocalCurrencyConfigVO> localCurConfigs){
        DynamicObject adjustDyn = dataEntity.getDataEntity();
        String mulCurChoose = adjustDyn.getString("mulcuradjust");
        Set<String> mulCurItems = new HashSet<>();
        // 多本位币参与调汇编码
        if (StringUtils.isNotBlank(mulCurChoose)) {
            Collections.addAll(mulCurItems, mulCurChoose.split(","));
            mulCurItems.removeIf(StringUtils::isBlank);
        }
        long orgId = adjustDyn.getLong("org_id");
        long booksType = adjustDyn.getLong("bookstype_id");
        // 多本位币参与调汇设置编码对应本位币id
        Set<Long> mulCurIds = new HashSet<>();
        // Turns the chosen currency numbers into currency ids for this org and book type; numbers
        // that are not enabled are ignored here.
        for (LocalCurrencyConfigVO config : localCurConfigs) {
            if (mulCurItems.contains(config.getNumber())) {
                mulCurIds.add(config.getCurrencyId(orgId, booksType));
            }
        }
        AccountBookInfo bookInfo = new AccountBookInfo(orgId, booksType);
        // 另行设置本位币
        if ("2".equals(adjustDyn.getString("setcuruencygroup"))) {
            Map<Long, Set<Long>> oriCurIds = new HashMap<>();
            DynamicObjectCollection setCurEntry = adjustDyn.getDynamicObjectCollection("locentry");
            if ("2".equals(adjustDyn.getString("adjuststyle"))) {
                // When multi-currency is chosen, every row's target must be the book's base
                // currency or a chosen currency; the first row outside that set raises an error.
                if (CollectionUtils.isNotEmpty(mulCurIds)) {
                    mulCurIds.add(bookInfo.getBaseCurrencyId());
                    Optional<DynamicObject> first = setCurEntry.stream()
                        .filter(curDyn -> !mulCurIds.contains(curDyn.getLong(GLField.id_("tarcur")))).findFirst();
                    if (first.isPresent() && CollectionUtils.isNotEmpty(mulCurIds)) {
                        this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("“目标币”不在期末调汇方案对应“会计账簿”和“核算体系”的本位币范围内。",
                                "AdjustMulCurSaveValidator_2", "fi-gl-opplugin"));
                        return;
                    }
                }
                // Groups the targets by source currency; a row whose source equals its target
                // stops the check at once.
                for (DynamicObject curDyn : setCurEntry) {
                    Long locCurId = curDyn.getLong(GLField.id_("loccurrency"));
                    Set<Long> mulCur = oriCurIds.getOrDefault(locCurId,new HashSet<>());
                    long tarCurId = curDyn.getLong(GLField.id_("tarcur"));
                    mulCur.add(curDyn.getLong(GLField.id_("tarcur")));
                    oriCurIds.put(locCurId, mulCur);
                    if (locCurId == tarCurId) {
                        this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("存在“原币”币别与“目标币”币别相同的组合，方案无法保存。",
                                "AdjustMulCurSaveValidator_6", "fi-gl-opplugin"));
                        return;
                    }
                }
                // From here the target set is the chosen currencies plus the base currency, even
                // when none were chosen.
                mulCurIds.add(bookInfo.getBaseCurrencyId());
                Set<Long> intersection = new HashSet<>(oriCurIds.keySet());
                intersection.retainAll(mulCurIds);
                // Each source needs one row per target except itself. For example, targets {base,
                // L2} and sources {U, L2} give 2*2-1 = 3 rows: U to base, U to L2 and L2 to base.
                if (oriCurIds.size() * mulCurIds.size() - intersection.size() != setCurEntry.size()) {
                    this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("按指定“汇率”调汇时，需要根据调汇本位币指定“原币”到“目标币”的汇率。",
                            "AdjustMulCurSaveValidator_3", "fi-gl-opplugin"));
                    return;
                }
                // Per-source counts use distinct targets, so duplicates show up here: with sources
                // {U}, targets {base, L2} and rows U to base twice, the total of 2 passes but U
                // has only 1 target.
                for (Map.Entry<Long, Set<Long>> entry : oriCurIds.entrySet()) {
                    if (entry.getValue().size() != (mulCurIds.contains(entry.getKey()) ? mulCurIds.size() - 1 : mulCurIds.size())){
                        this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("按指定“汇率”调汇时，需要根据调汇本位币指定“原币”到“目标币”的汇率。",
                                "AdjustMulCurSaveValidator_3", "fi-gl-opplugin"));
                        return;
                    }
                }
            }else{
                // Without style 2, duplicate sources add an error, and so does a base-currency
                // source when no multi-currency is chosen; neither returns, so both can be
                // reported.
                Set<Long> collect = setCurEntry.stream().map(dynamicObject -> dynamicObject.getLong(GLField.id_("loccurrency"))).collect(Collectors.toSet());
                if (collect.size() != setCurEntry.size()) {
                    this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("存在重复“原币”币别，方案无法保存。",
                            "AdjustMulCurSaveValidator_4", "fi-gl-opplugin"));
                }
                if (collect.contains(bookInfo.getBaseCurrencyId()) && mulCurIds.isEmpty()) {
                    this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("不能指定“账簿本位币”作为“原币”，方案无法保存。",
                            "AdjustMulCurSaveValidator_5", "fi-gl-opplugin"));
                }
            }
        }
    }

    private void clearTarCur(ExtendedDataEntity dataEntity){
        DynamicObject adjustDyn = dataEntity.getDataEntity();
        String mulCurChoose = adjustDyn.getString("mulcuradjust");
        // 多本位币参与调汇为空或者不按指定“汇率”调汇，则不涉及目标币逻辑
        if (StringUtils.isBlank(mulCurChoose) || !"2".equals(adjustDyn.getString("adjuststyle"))) {
            adjustDyn.getDynamicObjectCollection("locentry").forEach(dynamicObject -> {
                dynamicObject.set("tarcur", null);
            });
        }
    }
}
