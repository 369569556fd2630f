// Stand-in for the platform type kd.bos.form.chart.PieSeries: not the real platform, only what the general ledger calls.
package kd.bos.form.chart;

public class PieSeries {
    private final String name;
    private ItemValue[] data = new ItemValue[0];
    private String innerRadius;
    private String outerRadius;

    public PieSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ItemValue[] getData() {
        return data;
    }

    public void setData(ItemValue[] data) {
        this.data = data;
    }

    public void setRadius(String innerRadius, String outerRadius) {
        this.innerRadius = innerRadius;
        this.outerRadius = outerRadius;
    }

    public String getInnerRadius() {
        return innerRadius;
    }

    public String getOuterRadius() {
        return outerRadius;
    }
}
