// Stand-in for the platform type kd.bos.form.chart.Chart: not the real platform, only what the general ledger calls.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Chart extends Control {
    private final List<PieSeries> series = new ArrayList<>();
    private final Map<String, Object> options = new LinkedHashMap<>();
    private Object boundData;

    public PieSeries createPieSeries(String name) {
        PieSeries s = new PieSeries(name);
        series.add(s);
        return s;
    }

    public List<PieSeries> getSeries() {
        return series;
    }

    public void clearData() {
        series.clear();
        boundData = null;
    }

    public void bindData(Object data) {
        this.boundData = data;
    }

    public Object getBoundData() {
        return boundData;
    }

    public void setShowTooltip(boolean show) {
        options.put("tooltip", show);
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        options.put("legendAlign", x + "," + y);
    }

    public void setTitleAlign(XAlign x, YAlign y) {
        options.put("titleAlign", x + "," + y);
    }

    public void setMargin(Position position, String value) {
        options.put("margin." + position, value);
    }

    public Map<String, Object> getOptions() {
        return options;
    }
}
