// Stand-in for the platform type kd.bos.form.IPageCache: not the real platform, only what the general ledger calls.
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    void batchRemove(List<String> keys);

    Map<String, String> getAll();

    void clear();
}
