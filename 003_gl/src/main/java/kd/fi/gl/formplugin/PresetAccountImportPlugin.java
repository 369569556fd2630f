/*
 * Makes batch import of these records default to the "new" import type, one record per batch.
 */
package kd.fi.gl.formplugin;

import kd.bos.form.plugin.impt.BatchImportPlugin;

public class PresetAccountImportPlugin extends BatchImportPlugin {
    private static final int IMPORT_BATCH_SIZE = 1;

    public String getDefaultImportType() {
        return "new";
    }

    protected int getBatchImportSize(){
        return IMPORT_BATCH_SIZE;
    }
}
