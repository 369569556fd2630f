package kd.fi.gl.formplugin.multilingual;

import java.util.function.Supplier;

import kd.fi.gl.formplugin.multilingual.type.AccMultilingual;
import kd.fi.gl.formplugin.multilingual.type.AccTypeMultilingual;

/**
 * The kinds of data whose multilingual texts can be exported, repaired and imported: the value of
 * the form's "type" field, the export file name, the multilingual table and the plug-in doing the
 * work.
 */
public enum MultilingualTypeEnum {
    /**
     * The first value is the "type" field's value, matched exactly: "1" matches but " 1" does not.
     */
    ACCOUNT("1", "account_multilingual", "t_bd_account_l", AccMultilingual::new),
    ACCOUNT_TYPE("2", "accounttype_multilingual", "t_bd_accounttype_l", AccTypeMultilingual::new);

    private final String type;
    private final String fileName;
    private final String table;
    /**
     * A supplier, so each call gets a new plug-in instead of a shared one.
     */
    private final Supplier<MultilingualRepairPlugin> pluginSupplier;

    MultilingualTypeEnum(String type, String fileName, String table, Supplier<MultilingualRepairPlugin> pluginSupplier) {
        this.type = type;
        this.fileName = fileName;
        this.table = table;
        this.pluginSupplier = pluginSupplier;
    }

    public String getType() {
        return type;
    }

    /**
     * An unknown or null type throws IllegalArgumentException, and so do the name, table and
     * plug-in lookups below.
     */
    public static MultilingualTypeEnum getByType(String type) {
        for (MultilingualTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        throw new IllegalArgumentException("unknown multilingual type: " + type);
    }

    public static String getFileNameByType(String type) {
        return getByType(type).fileName;
    }

    public static String getTableByType(String type) {
        return getByType(type).table;
    }

    /**
     * A new plug-in instance for the type.
     */
    public static Object getMultilingualTypeClassByType(String type) {
        return getByType(type).pluginSupplier.get();
    }
}
