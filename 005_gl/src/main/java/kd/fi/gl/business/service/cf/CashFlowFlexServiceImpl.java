/*
 * Decides which account-flex value mappers fill cash flow item dimensions for an organization. The
 * comma-separated system parameter cfflexbyacct is read once per thread and organization through
 * ThreadCache. A non-empty result turns the feature on, and each code in it is turned into a
 * mapper through CashFlowFlexValueMapper. When the designate context is refreshing historical
 * data, the parameter is ignored and only the equal-field mapper is used.
 */
package kd.fi.gl.business.service.cf;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.util.StringUtils;
import kd.fi.gl.assistitem.IAccountingItemValueMapper;
import kd.fi.gl.enums.CfItemFillingType;
import kd.fi.gl.interfaces.service.cf.ICashFlowFlexService;
import kd.fi.gl.util.DesignateContext;
import kd.fi.gl.util.SystemParamHelper;

/**
 * 启用现金流量项目映射接口
 */
public class CashFlowFlexServiceImpl implements ICashFlowFlexService {

    public boolean isGetFromAccountFlexValueEnable(long orgId) {
        return !this.getSystemParamSettings(orgId).isEmpty();
    }

    public List<IAccountingItemValueMapper> getMappers(long orgId) {
        List<String> settings;
        if (DesignateContext.getOrCreate().getFillingType() == CfItemFillingType.HISTORICAL_CFITEM_ASSGRP_FILLED) {
            //刷历史现金流量数据，强制只执行相等取值辅助维度值方案
            settings = Collections.singletonList(CashFlowFlexValueMapper.FLEX_FIELD_EQUAL.getCode());
        } else {
            settings = this.getSystemParamSettings(orgId);
        }

        // Codes with no matching constant are dropped, and duplicates are kept. The rest are
        // sorted by mapper priority, so "3,1,x" yields the mappers for 1 and 3 in priority order
        // rather than in written order.
        return settings.stream()
                .map(CashFlowFlexValueMapper::get)
                .filter(Optional::isPresent)
                .map(i -> (i).get().getMapper())
                .sorted(Comparator.comparing(IAccountingItemValueMapper::priority))
                .collect(Collectors.toList());
    }

    protected List<String> getSystemParamSettings(long orgId) {
        // The key includes orgId, so each organization's parameter is read at most once per thread
        // cache.
        return (List) ThreadCache.get("CashFlowFlexServiceImpl_getSystemParamSetting_" + orgId, () -> {
            Object paramVal = SystemParamHelper.getObjectParam("cfflexbyacct", orgId);
            if (paramVal == null) {
                return Collections.emptyList();
            } else {
                String paramValStr = paramVal.toString();
                // Parts are trimmed, and empty ones are removed afterwards, so " 1, ,2" gives
                // ["1", "2"].
                return StringUtils.isBlank(paramValStr) ? Collections.emptyList() : Arrays.stream(paramValStr.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
            }
        });
    }
}
