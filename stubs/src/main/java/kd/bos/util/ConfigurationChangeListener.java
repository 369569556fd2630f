// Stand-in for the platform type kd.bos.util.ConfigurationChangeListener: not the real platform, only what the general ledger calls.
package kd.bos.util;

public interface ConfigurationChangeListener {
    void onChange(Object key, Object newValue);
}
