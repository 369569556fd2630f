package kd.fi.gl.formplugin.importexport.builder;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Turns what an import row holds in one column into the value the field needs (e.g. numbers into
 * ids).
 */
public interface IImportBuilder {
    /**
     * buildOn is the key of the column being built; the result is stored under "id" in that
     * column's map.
     */
    Object build(AbstractFormPlugin plugin, BeforeImportDataEventArgs e, String buildOn);
}
