// Stand-in for the platform type kd.bos.filter.FilterColumn: not the real platform, only what the general ledger calls.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ControlContext;

public class FilterColumn {
    protected String fieldName;
    protected String filterFieldName;
    protected LocaleString caption;
    protected MainEntityType entityType;
    protected String defaultValue;
    protected List<Object> defaultValues = new ArrayList<>();
    protected List<ComboItem> comboItems = new ArrayList<>();
    protected IFormView view;
    protected ControlContext context;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public ControlContext getContext() {
        return context;
    }

    public void setContext(ControlContext context) {
        this.context = context;
    }

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFilterFieldName() {
        return filterFieldName == null ? fieldName : filterFieldName;
    }

    public void setFilterFieldName(String filterFieldName) {
        this.filterFieldName = filterFieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        this.defaultValues = new ArrayList<>();
        if (defaultValue != null) {
            defaultValues.add(defaultValue);
        }
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object... values) {
        this.defaultValues = values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
    }

    public void setDefaultValues(List<Object> values) {
        this.defaultValues = values == null ? new ArrayList<>() : values;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }
}
