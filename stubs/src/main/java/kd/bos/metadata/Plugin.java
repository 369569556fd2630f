// Stand-in for the platform type kd.bos.metadata.Plugin: not the real platform, only what the general ledger calls.
package kd.bos.metadata;

public class Plugin implements java.io.Serializable {
    private String className;
    private int type;
    private boolean enabled = true;

    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public Plugin() {
    }

    public Plugin(String className) {
        this.className = className;
    }
}
