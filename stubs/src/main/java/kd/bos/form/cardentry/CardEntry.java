// Stand-in for the platform type kd.bos.form.cardentry.CardEntry: not the real platform, only what the general ledger calls.
package kd.bos.form.cardentry;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private final Map<String, Boolean> childVisible = new LinkedHashMap<>();

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String k : keys) {
            childVisible.put(k + "#" + row, visible);
        }
    }

    public boolean isChildVisible(String key, int row) {
        return childVisible.getOrDefault(key + "#" + row, Boolean.TRUE);
    }
}
