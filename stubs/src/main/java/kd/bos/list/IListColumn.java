// Stand-in for the platform type kd.bos.list.IListColumn: not the real platform, only what the general ledger calls.
package kd.bos.list;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {
    String getListFieldKey();

    String getFieldKey();

    void setFieldKey(String fieldKey);

    LocaleString getCaption();

    void setCaption(LocaleString caption);

    int getVisible();

    void setVisible(int visible);

    Map<String, Object> getUserConfigColumnSettings();

    boolean isColumnFilter();

    void setColumnFilter(boolean columnFilter);
}
