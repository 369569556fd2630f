/*
 * Maps each code stored in the cash flow flex system parameter to a value mapper, with one mapper
 * instance created per constant and shared by every caller.
 */
package kd.fi.gl.business.service.cf;

import java.util.Arrays;
import java.util.Optional;

import kd.fi.gl.assistitem.BaseEntityEqualValueMapper;
import kd.fi.gl.assistitem.EntityRelationValueMapper;
import kd.fi.gl.assistitem.FlexFieldEqualValueMapper;
import kd.fi.gl.assistitem.IAccountingItemValueMapper;

/**
 * 自动辅助项目来源，用于方案参数配置
 */
public enum CashFlowFlexValueMapper {
    /**
     * 按辅助维度字段相同取值。
     */
    FLEX_FIELD_EQUAL("1", new FlexFieldEqualValueMapper()),
    /**
     * 用现金流量项目来源相同转换。
     */
    VALUE_SOURCE_EQUAL("2", new BaseEntityEqualValueMapper()),
    /**
     * 通过实体关系关联。
     */
    ENTITY_RELATION("3", new EntityRelationValueMapper());

    private final String code;
    private final IAccountingItemValueMapper mapper;

    CashFlowFlexValueMapper(String code, IAccountingItemValueMapper mapper) {
        this.code = code;
        this.mapper = mapper;
    }

    public String getCode() {
        return code;
    }

    public IAccountingItemValueMapper getMapper() {
        return mapper;
    }

    /**
     * Matching ignores case and returns the first constant whose code matches. An unknown code
     * returns empty, and so does null, because equalsIgnoreCase returns false for a null argument.
     */
    public static Optional<CashFlowFlexValueMapper> get(String code) {
        return Arrays.stream(CashFlowFlexValueMapper.values()).filter(i -> i.getCode().equalsIgnoreCase(code)).findFirst();
    }
}
