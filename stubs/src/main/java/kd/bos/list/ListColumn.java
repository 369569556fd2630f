// Stand-in for the platform type kd.bos.list.ListColumn: not the real platform, only what the general ledger calls.
package kd.bos.list;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {
    private String key;
    private String listFieldKey;
    private String fieldKey;
    private String entityId;
    private LocaleString caption;
    private int visible = 11;
    private boolean hide;
    private boolean columnFilter;
    private int fieldType;
    private Map<String, Object> userConfigColumnSettings = new LinkedHashMap<>();

    public ListColumn() {
    }

    public ListColumn(String fieldKey) {
        this.fieldKey = fieldKey;
        this.listFieldKey = fieldKey;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey == null ? fieldKey : listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getFieldKey() {
        return fieldKey;
    }

    @Override
    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    @Override
    public LocaleString getCaption() {
        return caption;
    }

    @Override
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    @Override
    public boolean isColumnFilter() {
        return columnFilter;
    }

    @Override
    public void setColumnFilter(boolean columnFilter) {
        this.columnFilter = columnFilter;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    @Override
    public Map<String, Object> getUserConfigColumnSettings() {
        return userConfigColumnSettings;
    }

    public void setUserConfigColumnSettings(Map<String, Object> settings) {
        this.userConfigColumnSettings = settings;
    }
}
