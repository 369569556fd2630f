/*
 * Serializable holder of settings for showing one assist item as a tree: a display mode, the
 * assist item and property it applies to, a level used with the specific-level mode, and a
 * category key. Its getters and setters pair one-to-one with the five fields and do no checks.
 */
package kd.fi.gl.vo;

import java.io.Serializable;

import kd.sdk.annotation.SdkDeprecated;

/**
 * @description 辅助项树状显示控制
 */
public class AssistTreeStyleVO  implements Serializable {

    /**
     * Display mode as an int; per the getter's comment, 0 is all levels, 1 leaf only and 2 a
     * specific level, and no check here rejects other values.
     */
    private int showType;

    private String entityId;

    private String assistProp;

    /**
     * Read together with showType 2 (specific level); an unset value stays 0.
     */
    private int specificLevel;

    private Long category;

    /**
     * 显示方式 0：所有层级；1：末级；2：指定层级
     */
    @SdkDeprecated
    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    /**
     * 辅助项标识
     */
    @SdkDeprecated
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /**
     * 在单据中的字段名称，区分一个辅助项类别下的多个辅助属性时使用
     */
    public String getAssistProp() {
        return assistProp;
    }

    public void setAssistProp(String assistProp) {
        this.assistProp = assistProp;
    }

    /**
     * 指定层级标识
     */
    @SdkDeprecated
    public int getSpecificLevel() {
        return specificLevel;
    }

    public void setSpecificLevel(int specificLevel) {
        this.specificLevel = specificLevel;
    }

    /**
     * 辅助项类别主键
     */
    public Long getCategory() {
        return category;
    }

    public void setCategory(Long category) {
        this.category = category;
    }
}
