// Stand-in for the platform type kd.bos.entity.flex.FlexEntireData: not the real platform, only what the general ledger calls.
package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FlexEntireData implements java.io.Serializable {
    private Long id = 0L;
    private List<FlexData> flexDatas = new ArrayList<>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public List<FlexData> getFlexDatas() { return flexDatas; }
    public void setFlexDatas(List<FlexData> flexDatas) { this.flexDatas = flexDatas; }

    public enum FlexFieldDataType {
        LONG, STRING
    }

    public class FlexData implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private String propId;
        private Object value;
        private FlexFieldDataType dbType;
        private int index;

        public FlexData() {
        }

        public FlexData(String propId, Object value) {
            this.propId = propId;
            this.value = value;
        }

        public FlexData(FlexProperty property, Object value) {
            this(property.getFlexField(), value);
            this.index = property.getIndex();
        }

        public String getPropId() { return propId; }
        public void setPropId(String propId) { this.propId = propId; }
        public Object getValue() { return value; }
        public void setValue(Object value) { this.value = value; }
        public FlexFieldDataType getDbType() { return dbType; }
        public void setDbType(FlexFieldDataType dbType) { this.dbType = dbType; }
        public int getIndex() { return index; }
        public void setIndex(int index) { this.index = index; }
    }

    /** The flex values by property id, ordered by property id. */
    public Map<String, Object> getFlexValue() {
        Map<String, Object> map = new TreeMap<>();
        for (FlexData d : flexDatas) {
            if (d.getValue() != null) {
                map.put(d.getPropId(), d.getValue());
            }
        }
        return map;
    }

    /** A key for the value combination: "prop:value" pairs ordered by property id. */
    public String concatFlexData() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : getFlexValue().entrySet()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.toString();
    }
}
