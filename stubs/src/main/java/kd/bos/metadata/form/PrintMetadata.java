// Stand-in for the platform type kd.bos.metadata.form.PrintMetadata: not the real platform, only what the general ledger calls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import kd.bos.metadata.Plugin;

public class PrintMetadata implements java.io.Serializable {
    private String id;
    private String key;
    private RootAp rootAp = new RootAp();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public RootAp getRootAp() { return rootAp; }
    public void setRootAp(RootAp rootAp) { this.rootAp = rootAp; }

    public static class RootAp implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private final List<Plugin> plugins = new ArrayList<>();

        public List<Plugin> getPlugins() { return plugins; }
    }
}
