/*
 * Serializable parameter object for a historical-name query: it carries an entity id, business
 * org, the fields to select, a name-control date, a map from assist-item id to name, and a
 * free-form property map. Callers fill it through the constructors and the add methods, and the
 * query side reads ids through getAssIdSet and extras through getProp. Both maps are created empty
 * at construction and have no setters, so they are never null.
 */
package kd.fi.gl.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 获取历史名称参数dto
 */
public class NameHistoryVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 参数标识
     */
    private String entityId;

    /**
     * 业务组织id
     */
    private Long orgId;

    /**
     * 辅助项id , 辅助项名称
     */
    private Map<Long, String> assIdNameMap = new HashMap<>(32);

    /**
     * 查询字段以,分割
     */
    private String selectFields;

    /**
     * 名称管控日期
     */
    private Date nameCtrlDate;

    /**
     * 其他扩展属性
     */
    private Map<String, Object> otherProps = new HashMap<>(32);

    public NameHistoryVO() {
    }

    @SdkDeprecated
    public NameHistoryVO(String entityId, Long orgId, String selectFields, Date nameCtrlDate) {
        this();
        this.entityId = entityId;
        this.orgId = orgId;
        this.selectFields = selectFields;
        this.nameCtrlDate = nameCtrlDate;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * Returns the map's live key view, not a copy: removing an id here also removes its entry from
     * assIdNameMap.
     */
    public Set<Long> getAssIdSet() {
        return assIdNameMap.keySet();
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    @SdkDeprecated
    public Date getNameCtrlDate() {
        return nameCtrlDate;
    }

    public void setNameCtrlDate(Date nameCtrlDate) {
        this.nameCtrlDate = nameCtrlDate;
    }

    @SdkDeprecated
    public void addAssId(Long assId) {
        // Stores the id with an empty-string name; a later addAssIdMap for the same id replaces
        // that name.
        addAssIdMap(assId, "");
    }

    @SdkDeprecated
    public Map<Long, String> getAssIdNameMap() {
        return assIdNameMap;
    }

    public void addAssIdMap(Long assId, String name) {
        // For a duplicate id only the last name is kept, because put replaces the earlier value.
        assIdNameMap.put(assId, name);
    }

    public void addProp(String key, Object val) {
        otherProps.put(key, val);
    }

    /**
     * Returns null both for a key that was never added and for a key stored with a null value.
     */
    public Object getProp(String key) {
        return otherProps.get(key);
    }

    @Override
    public String toString() {
        return "NameHistoryVO{" +
                "entityId='" + entityId + '\'' +
                ", orgId=" + orgId +
                ", assIdNameMap=" + assIdNameMap +
                ", selectFields='" + selectFields + '\'' +
                ", nameCtrlDate=" + nameCtrlDate +
                ", otherProps=" + otherProps +
                '}';
    }
}
