// Stand-in for the platform type kd.bos.basedataref.BaseDataRefenceKey: not the real platform, only what the general ledger calls.
package kd.bos.basedataref;

import kd.bos.entity.BasedataEntityType;

public class BaseDataRefenceKey implements java.io.Serializable {
    private String entityKey;
    private String refEntityKey;
    private String refDBRouteKey;
    private String refMainTable;
    private String refTable;
    private String refCol;
    private String refFlexField;
    private boolean refFlexProperty;
    private String sqlLoadIdByTime;

    public String getEntityKey() { return entityKey; }
    public void setEntityKey(String entityKey) { this.entityKey = entityKey; }
    public String getRefEntityKey() { return refEntityKey; }
    public void setRefEntityKey(String refEntityKey) { this.refEntityKey = refEntityKey; }
    public String getRefDBRouteKey() { return refDBRouteKey; }
    public void setRefDBRouteKey(String refDBRouteKey) { this.refDBRouteKey = refDBRouteKey; }
    public String getRefMainTable() { return refMainTable; }
    public void setRefMainTable(String refMainTable) { this.refMainTable = refMainTable; }
    public String getRefTable() { return refTable; }
    public void setRefTable(String refTable) { this.refTable = refTable; }
    public String getRefCol() { return refCol; }
    public void setRefCol(String refCol) { this.refCol = refCol; }
    public String getRefFlexField() { return refFlexField; }
    public void setRefFlexField(String refFlexField) { this.refFlexField = refFlexField; }
    public boolean isRefFlexProperty() { return refFlexProperty; }
    public void setRefFlexProperty(boolean refFlexProperty) { this.refFlexProperty = refFlexProperty; }
    public String getSqlLoadIdByTime() { return sqlLoadIdByTime; }
    public void setSqlLoadIdByTime(String sqlLoadIdByTime) { this.sqlLoadIdByTime = sqlLoadIdByTime; }

    public static BaseDataRefenceKey create(BasedataEntityType entityType, String refEntityKey) {
        BaseDataRefenceKey key = new BaseDataRefenceKey();
        key.setEntityKey(entityType == null ? null : entityType.getName());
        key.setRefEntityKey(refEntityKey);
        return key;
    }
}
