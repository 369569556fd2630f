/*
 * Base for keyed configuration entries; subclasses decide how each typed getter resolves the value
 * stored under key.
 */
package kd.fi.gl.configuration;

public abstract class ConfigurationItem<T> {
    protected String key;
    protected String description;

    public ConfigurationItem(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public abstract int getInt();
    public abstract long getLong();
    public abstract String getString();
    public abstract boolean getBoolean();

    public String getKey() {
        return key;
    }
}
