/*
 * Reads a configuration value by key through BillParamUtil under the fixed GL identifier. When no
 * value is found there, it falls back to a default that is either a fixed value or a supplier
 * evaluated on every read.
 */
package kd.fi.gl.configuration;

import java.util.function.Supplier;

import kd.fi.bd.util.BillParamUtil;

/**
 * @Description 总账系统配置项
 */
public class MutableConfigurationItem<T> extends ConfigurationItem<T> {

    private final Supplier<T> defaultValueSupplier;
    final static String GL = "83bfebc8000017ac";

    public MutableConfigurationItem(String key, T defaultValue, String description){
        super(key, description);
        // Wraps the fixed default so that both constructors share the supplier path.
        this.defaultValueSupplier = () -> defaultValue;
    }

    public MutableConfigurationItem(String key, Supplier<T> defaultValueSupplier, String description) {
        super(key, description);
        this.defaultValueSupplier = defaultValueSupplier;
    }

    @Override
    public int getInt() {
        // The default is cast to the getter's type, so calling getInt on a Boolean item throws
        // ClassCastException before any lookup.
        return BillParamUtil.getIntegerValue(GL, key, (Integer) defaultValueSupplier.get());
    }

    @Override
    public long getLong() {
        return BillParamUtil.getLongValue(GL, key, (Long) defaultValueSupplier.get());
    }

    @Override
    public String getString() {
        return BillParamUtil.getStringValue(GL, key, (String) defaultValueSupplier.get());
    }

    @Override
    public boolean getBoolean() {
        return BillParamUtil.getBooleanValue(GL, key, (Boolean) defaultValueSupplier.get());
    }

}
