// Stand-in for the platform type kd.bos.dataentity.entity.ILocaleString: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getItem(String lang);

    void setItem(String lang, String value);

    String getDefaultItem();
}
