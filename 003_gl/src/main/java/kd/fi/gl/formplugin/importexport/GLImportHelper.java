package kd.fi.gl.formplugin.importexport;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;
import kd.fi.gl.formplugin.importexport.builder.IImportBuilder;
import kd.fi.gl.formplugin.importexport.builder.repository.AcctBuilder;

/**
 * Runs the builders registered for the columns of an import row before the row is imported; each
 * result is put into the column's map under "id".
 */
public class GLImportHelper {

    private final AbstractFormPlugin plugin;
    /**
     * Builders run in registration order; registering a column again replaces its builder but
     * keeps its place.
     */
    private final Map<String, IImportBuilder> builders = new LinkedHashMap<>(4);

    public GLImportHelper(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public GLImportHelper registerBuilder(String buildOn, IImportBuilder builder) {
        builders.put(buildOn, builder);
        return this;
    }

    /**
     * Account columns: their account numbers become the ids of the accounts available in the book.
     */
    public GLImportHelper registerBuilder(PropertyKey... accountProps) {
        for (PropertyKey prop : accountProps) {
            // Each account column gets its own builder instance.
            registerBuilder(prop.getKey(), new AcctBuilder());
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public void build(BeforeImportDataEventArgs e) {
        Map<String, Object> data = e.getSourceData();
        for (Map.Entry<String, IImportBuilder> entry : builders.entrySet()) {
            Object column = data.get(entry.getKey());
            // Only columns the row fills with a number are built.
            if (!(column instanceof Map) || ((Map<String, Object>) column).get("number") == null) {
                continue;
            }
            Object value = entry.getValue().build(plugin, e, entry.getKey());
            // The column's map is copied before "id" is added, so the map first read is left
            // unchanged and the row gets the copy; e.g. {number=1001} becomes {number=1001,
            // id=built value}.
            Map<String, Object> built = new HashMap<>((Map<String, Object>) column);
            built.put("id", value);
            data.put(entry.getKey(), built);
        }
    }
}
