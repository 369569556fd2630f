// Stand-in for the platform type kd.bos.entity.flex.FlexProperty: not the real platform, only what the general ledger calls.
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.LocaleString;

public class FlexProperty implements java.io.Serializable {
    private Long id;
    private String flexField;
    private LocaleString name;
    private String number;
    private String valueType;
    private String valueSource;
    private String assistantType;
    private String displayProp;
    private String orgFuncNumber;
    private String customPropKey;
    private String innerPropAlia;
    private int index;
    private int flexTypeId;
    private DisplayStyle displayStyle = new DisplayStyle();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getFlexField() { return flexField; }
    public void setFlexField(String flexField) { this.flexField = flexField; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getValueType() { return valueType; }
    public void setValueType(String valueType) { this.valueType = valueType; }
    public String getValueSource() { return valueSource; }
    public void setValueSource(String valueSource) { this.valueSource = valueSource; }
    public String getAssistantType() { return assistantType; }
    public void setAssistantType(String assistantType) { this.assistantType = assistantType; }
    public String getDisplayProp() { return displayProp; }
    public void setDisplayProp(String displayProp) { this.displayProp = displayProp; }
    public String getOrgFuncNumber() { return orgFuncNumber; }
    public void setOrgFuncNumber(String orgFuncNumber) { this.orgFuncNumber = orgFuncNumber; }
    public String getCustomPropKey() { return customPropKey; }
    public void setCustomPropKey(String customPropKey) { this.customPropKey = customPropKey; }
    public String getInnerPropAlia() { return innerPropAlia; }
    public void setInnerPropAlia(String innerPropAlia) { this.innerPropAlia = innerPropAlia; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public int getFlexTypeId() { return flexTypeId; }
    public void setFlexTypeId(int flexTypeId) { this.flexTypeId = flexTypeId; }
    public DisplayStyle getDisplayStyle() { return displayStyle; }
    public void setDisplayStyle(DisplayStyle displayStyle) { this.displayStyle = displayStyle; }

    /** How a dimension's values show: its code (getValue: "1" number, "2" name, "3" both) and the field it shows (toString). */
    public enum DisplayProperty {
        NAME("2", "name"), NUMBER("1", "number"), NUMBERANDNAME("3", "numberandname");

        private final String value;
        private final String field;

        DisplayProperty(String value, String field) {
            this.value = value;
            this.field = field;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return field;
        }
    }

    public static class DisplayStyle implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private DisplayProperty displayProperty = DisplayProperty.NAME;

        public DisplayProperty getDisplayProperty() { return displayProperty; }
        public void setDisplayProperty(DisplayProperty displayProperty) { this.displayProperty = displayProperty; }
    }

    public FlexProperty() {
    }

    public FlexProperty(String flexField) {
        this.flexField = flexField;
        this.name = new LocaleString(flexField);
        this.number = flexField;
        this.customPropKey = flexField;
    }
}
