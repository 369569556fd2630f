/*
 * Runs the mappers the flex service returns for an organization, in the order returned. Each
 * mapper fills only the target dimensions still unresolved. Results accumulate into the
 * parameter's initial-value map, which is mutated in place and returned.
 */
package kd.fi.gl.assistitem;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.cf.ICashFlowFlexService;

public class AccountItemValueMappingHelper {
    /** 扩展组件接口日志实例 */
    private static final Log extLogger = ExtLogFactory.getLog(AccountItemValueMappingHelper.class, "[AccountItemValueMappingHelper]");

    private AccountItemValueMappingHelper() {
    }

    protected static ICashFlowFlexService getFlexService() {
        return GLServiceFactory.getService(ICashFlowFlexService.class);
    }

    /**
     * @return 目标核算项目字段及对应值的名值对
     */
    public static Map<String, Object> getMappingValue(AssgrpMappingParam param) {
        extLogger.info("getMappingValue params = {}", param);
        // 待解析核算维度
        Set<String> tempFlexs = new HashSet<>(param.getTargetFlexs());
        // 目标核算维度和对应初始值
        Map<String, Object> targetFlexToValue = param.getTargetFlexToInitValue();
        // 排除已经有明确初始值的核算维度
        tempFlexs.removeAll(targetFlexToValue.keySet());
        // Each mapper gets a fresh param over the shrinking set. For example, with targets {a,b,c}
        // and a preset, the first mapper sees {b,c}; if it returns b, the next mapper sees only
        // {c}.
        List<IAccountingItemValueMapper> mappers = getFlexService().getMappers(param.getUseOrgId());
        for (IAccountingItemValueMapper mapper : mappers) {
            if (tempFlexs.isEmpty()) {
                // 待解析核算维度为空时，说明目标核算维度已经全部赋值，直接返回
                return targetFlexToValue;
            }
            // 获取映射结果代入下次映射
            targetFlexToValue.putAll(mapper.mapping(new AssgrpMappingParam(param.getOriginalFlexToValue(), tempFlexs, param.getUseOrgId())));
            // 映射获得返回后更新待解析维度
            tempFlexs.removeAll(targetFlexToValue.keySet());
        }
        // Reached when the mappers run out, whether or not every target was resolved; unresolved
        // dimensions are simply absent from the returned map. The early return above skips this
        // log line.
        extLogger.info("getMappingValue result = {}", targetFlexToValue);
        return targetFlexToValue;
    }
}
