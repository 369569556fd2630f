// Stand-in for the platform type kd.bos.entity.property.ComboProp: not the real platform, only what the general ledger calls.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComboProp extends FieldProp {
    public ComboProp() {
        this.propertyType = String.class;
    }

    private final Map<String, String> comboItems = new LinkedHashMap<>();

    public Map<String, String> getComboItems() { return comboItems; }

    public void addComboItem(String value, String name) {
        comboItems.put(value, name);
    }

    public String getItemByName(String value) {
        return comboItems.get(value);
    }
}
