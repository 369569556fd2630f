/*
 * Carries the inputs of the carry-over voucher task across the job boundary as a JSON string: the
 * contexts, default values, voucher description and voucher type id. toSerializedString is used by
 * dispatch and fromSerializedString by the task's execute, forming the two ends of that round
 * trip.
 */
package kd.fi.gl.formplugin.voucher.carryover;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;

public class CarryOverGenVchTaskParam implements Serializable {
    private static final long serialVersionUID = -1L;

    /**
     * Order matters: the task takes org, book type and period from the first context.
     */
    private List<BalanceCarryOverContext> contexts;
    /**
     * Passed unchanged to CarryOverCacheManager.initDefaultVal.
     */
    private Map<String, Object> defaultVal;
    // 描述
    private String description;
    // 凭证类型id
    private Long voucherTypeId;

    public CarryOverGenVchTaskParam(List<BalanceCarryOverContext> contexts,
                                    Map<String, Object> defaultVal,
                                    String description, Long voucherTypeId) {
        this.contexts = contexts;
        this.defaultVal = defaultVal;
        this.description = description;
        this.voucherTypeId = voucherTypeId;
    }

    // 反序列化需要
    public CarryOverGenVchTaskParam() {
    }

    /**
     * Inverse of toSerializedString; the task uses it to rebuild the parameter from its job
     * params.
     */
    public static CarryOverGenVchTaskParam fromSerializedString(String str) {
        return SerializationUtils.fromJsonString(str, CarryOverGenVchTaskParam.class);
    }

    public void setContexts(List<BalanceCarryOverContext> contexts) {
        this.contexts = contexts;
    }

    public void setDefaultVal(Map<String, Object> defaultVal) {
        this.defaultVal = defaultVal;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setVoucherTypeId(Long voucherTypeId) {
        this.voucherTypeId = voucherTypeId;
    }

    public List<BalanceCarryOverContext> getContexts() {
        return contexts;
    }

    public Map<String, Object> getDefaultVal() {
        return defaultVal;
    }

    public String getDescription() {
        return description;
    }

    public Long getVoucherTypeId() {
        return voucherTypeId;
    }

    public String toSerializedString() {
        return SerializationUtils.toJsonString(this);
    }
}
