// Stand-in for the platform type kd.bos.metadata.entity.commonfield.Field: not the real platform, only what the general ledger calls.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class Field implements java.io.Serializable {
    private String id;
    private String key;
    private LocaleString name;
    private boolean mustInput;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
}
