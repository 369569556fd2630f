// Stand-in for the platform type kd.bos.metadata.form.FormMetadata: not the real platform, only what the general ledger calls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import kd.bos.metadata.Plugin;

public class FormMetadata implements java.io.Serializable {
    private String id;
    private String key;
    private String entityId;
    private List<Plugin> plugins = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public List<Plugin> getPlugins() { return plugins; }
    public void setPlugins(List<Plugin> plugins) { this.plugins = plugins; }
}
