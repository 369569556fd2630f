/*
 * Carries one target-account lookup. The constructor fixes the target account mapping number and
 * the old assgrp field values. The matched target account and the new assgrp ID start as null and
 * are filled later through the setters.
 */
package kd.fi.gl.operation;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TarAccountAssgrpInfo {

    // 对应的目标分录上的科目
    private DynamicObject tarAccDyn;

    // 目标凭证科目映射编码
    private final String tarAccNum;
    // 参照引用核算维度字段值
    private final Map<String, Object> assgrpValueMapOld;
    // 找到的新核算维度ID
    private Long assgrpIdNew;

    /**
     * The map reference is stored as passed, so later changes made through it by the caller also
     * show through getAssgrpValueMapOld.
     */
    public TarAccountAssgrpInfo(String tarAccNum, Map<String, Object> assgrpValueMapOld) {
        this.tarAccNum = tarAccNum;
        this.assgrpValueMapOld = assgrpValueMapOld;
    }

    public DynamicObject getTarAccDyn() {
        return tarAccDyn;
    }

    public void setTarAccDyn(DynamicObject tarAccDyn) {
        this.tarAccDyn = tarAccDyn;
    }

    public String getTarAccNum() {
        return tarAccNum;
    }

    public Map<String, Object> getAssgrpValueMapOld() {
        return assgrpValueMapOld;
    }

    public Long getAssgrpIdNew() {
        return assgrpIdNew;
    }

    public void setAssgrpIdNew(Long assgrpIdNew) {
        this.assgrpIdNew = assgrpIdNew;
    }

    @Override
    public String toString() {
        return "TarAccountAssgrpInfo{" +
                "tarAccDyn=" + tarAccDyn +
                ", tarAccNum='" + tarAccNum + '\'' +
                ", assgrpValueMapOld=" + assgrpValueMapOld +
                ", assgrpIdNew=" + assgrpIdNew +
                '}';
    }
}
