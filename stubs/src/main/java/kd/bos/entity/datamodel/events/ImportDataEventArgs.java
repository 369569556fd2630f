// Stand-in for the platform type kd.bos.entity.datamodel.events.ImportDataEventArgs: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel.events;

import java.util.HashMap;
import java.util.Map;

public class ImportDataEventArgs extends java.util.EventObject {
    private Map<String, Object> option = new HashMap<>();

    public Map<String, Object> getOption() { return option; }
    public void setOption(Map<String, Object> option) { this.option = option; }

    private static final long serialVersionUID = 1L;

    public ImportDataEventArgs(Object source, Map<String, Object> option) {
        super(source);
        this.option = option;
    }
}
