// Stand-in for the platform type kd.bos.form.IClientViewProxy: not the real platform, only what the general ledger calls.
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    void invokeControlMethod(String key, String methodName, Object... args);

    Map<String, Object> getControlMetaState(String key);

    void setControlMetaState(String key, Map<String, Object> state);

    List<Object[]> getActions();
}
