// Stand-in for the platform type kd.bos.metadata.form.ControlAp: not the real platform, only what the general ledger calls.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp implements java.io.Serializable {
    private String id;
    private String key;
    private LocaleString name;
    private String foreColor;
    private String backColor;
    private LocaleString height;
    private LocaleString width;
    private Style style;
    private boolean hidden;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getForeColor() { return foreColor; }
    public void setForeColor(String foreColor) { this.foreColor = foreColor; }
    public String getBackColor() { return backColor; }
    public void setBackColor(String backColor) { this.backColor = backColor; }
    public LocaleString getHeight() { return height; }
    public void setHeight(LocaleString height) { this.height = height; }
    public LocaleString getWidth() { return width; }
    public void setWidth(LocaleString width) { this.width = width; }
    public Style getStyle() { return style; }
    public void setStyle(Style style) { this.style = style; }
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }

    /** The control's client metadata: the attributes that are set. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", key == null ? id : key);
        map.put("type", getClass().getSimpleName());
        putIf(map, "name", name == null ? null : name.toString());
        putIf(map, "fc", foreColor);
        putIf(map, "bc", backColor);
        putIf(map, "h", height == null ? null : height.toString());
        putIf(map, "w", width == null ? null : width.toString());
        if (style != null) {
            Map<String, Object> s = new LinkedHashMap<>();
            if (style.getBorder() != null) {
                Border b = style.getBorder();
                s.put("b", new String[] { b.getTop(), b.getRight(), b.getBottom(), b.getLeft() });
            }
            if (style.getMargin() != null) {
                Margin m = style.getMargin();
                s.put("m", new String[] { m.getTop(), m.getRight(), m.getBottom(), m.getLeft() });
            }
            map.put("s", s);
        }
        if (hidden) {
            map.put("vi", false);
        }
        return map;
    }

    protected static void putIf(Map<String, Object> map, String k, Object v) {
        if (v != null) {
            map.put(k, v);
        }
    }

    public Control buildRuntimeControl() {
        Control c = new Control(key);
        c.setVisible(!hidden);
        return c;
    }
}
