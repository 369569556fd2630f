// Stand-in for the platform type kd.bos.form.chart.ItemValue: not the real platform, only what the general ledger calls.
package kd.bos.form.chart;

public class ItemValue {
    private final String name;
    private final Object value;
    private final String color;

    public ItemValue(String name, Object value) {
        this(name, value, null);
    }

    public ItemValue(String name, Object value, String color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }
}
