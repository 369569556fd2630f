/*
 * Declares the balance change-log switch, a parameter-backed flag that defaults to false.
 */
package kd.fi.gl.configuration;

public class BalanceConfiguration {
    // 启用余额逻辑日志（余额服务)
    public static final ConfigurationItem<Boolean> ENABLE_BAL_CHANGE_LOG = new MutableConfigurationItem<>("fi.gl.bal.enableBalChangeLog", false, "enable balance data change log.");

}
