/*
 * Batch import settings for account books: the import defaults to type "new", radiofield2 is
 * locked, and both the key field and the override field choices are limited to id.
 */
package kd.fi.gl.formplugin.accountbook;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;

public class NoUpdateImportPlugin extends BatchImportPlugin {

    public List<String> getDefaultLockUIs() {
        List<String> records = new ArrayList<>(2);
        records.add("radiofield2");
        return records;
    }

    public String getDefaultImportType() {
        return "new";
    }

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> comboItems = super.getOverrideFieldsConfig();
        // Keeps only the parent's combo item whose value is id.
        comboItems = comboItems.stream().filter(x->x.getValue().equals("id")).collect(Collectors.toList());
        return comboItems;
    }

    public String getDefaultKeyFields() {
        return "id";
    }


}
