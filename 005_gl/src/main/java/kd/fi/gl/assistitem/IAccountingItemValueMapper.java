package kd.fi.gl.assistitem;

import java.util.Map;

/**
 * 现金流量辅助项目核算维度取值
 */
public interface IAccountingItemValueMapper {

    /**
     * 取值优先级
     * 1. 字段名称相同
     * 2. 核算维度类型相同
     * 3. 外部维度间关系取值
     *
     * @return 优先级数字
     */
    int priority();

    /**
     * 获取目标核算项目在原核算项目中的值
     *
     * @param assgrpMappingParam 核算项目映射参数
     * @return 目标核算项目字段及对应值的名值对
     */
    Map<String, Object> mapping(AssgrpMappingParam assgrpMappingParam);
}
