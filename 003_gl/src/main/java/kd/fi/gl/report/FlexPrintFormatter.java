/*
 * The constructor collects the distinct dimension values of the rows and puts each one into a
 * temporary row of a one-property type. ReportPrintHelper then rewrites those rows' assgrp as
 * text, and the constructor maps each value to its text. getFlexString only reads that map, so
 * rows not passed to the constructor print their raw value.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Prints the accounting dimensions (assgrp) of report rows as "name:value" lines. The names of all
 * dimension values of the rows are looked up once, when the formatter is built.
 */
public class FlexPrintFormatter {

    private static final String ASSGRP = "assgrp";

    private final ReportListModel listModel;
    private final Map<String, String> valueToText = new HashMap<>();

    public FlexPrintFormatter(ReportListModel listModel, DynamicObjectCollection rows) {
        this.listModel = listModel;
        // The LinkedHashSet drops duplicate values and keeps their first-seen order. The text rows
        // are built and read back in this same order.
        Set<String> values = new LinkedHashSet<>(rows.size());
        for (DynamicObject row : rows) {
            String value = flexValue(row);
            if (value != null && !value.isEmpty()) {
                values.add(value);
            }
        }
        // With no values, the map stays empty, and every row then yields an empty string.
        if (values.isEmpty()) {
            return;
        }
        DynamicObjectType type = new DynamicObjectType("flexprint");
        ReportPrintHelper.registerStringProperty(type, new String[] {ASSGRP});
        List<DynamicObject> textRows = new ArrayList<>(values.size());
        for (String value : values) {
            DynamicObject textRow = new DynamicObject(type);
            textRow.set(ASSGRP, value);
            textRows.add(textRow);
        }
        // The conversion writes text into each temporary row's assgrp. For values {"a","b"},
        // textRows[0] ends up holding the text for "a".
        ReportPrintHelper.handleFlexIntoToStr(textRows, values, ASSGRP);
        int i = 0;
        for (String value : values) {
            valueToText.put(value, textRows.get(i++).getString(ASSGRP));
        }
    }

    public ReportListModel getListModel() {
        return listModel;
    }

    /**
     * The dimensions of the row as text; empty when the row has none.
     */
    public String getFlexString(DynamicObject row) {
        String value = flexValue(row);
        if (value == null || value.isEmpty()) {
            return "";
        }
        // A value the constructor never saw is returned unchanged.
        return valueToText.getOrDefault(value, value);
    }

    /**
     * A row whose type lacks assgrp gives null. A DynamicObject gives its "value". A number is a
     * group id whose gl_assist record is loaded from the cache, and 0 gives null. Anything else
     * gives its toString.
     */
    private static String flexValue(DynamicObject row) {
        if (row == null || row.getDataEntityType().getProperties().get(ASSGRP) == null) {
            return null;
        }
        Object assgrp = row.get(ASSGRP);
        if (assgrp instanceof DynamicObject) {
            return ((DynamicObject) assgrp).getString("value");
        }
        if (assgrp instanceof Number) { // the group's id: its values, none for 0
            DynamicObject group = ((Number) assgrp).longValue() == 0L ? null
                    : BusinessDataServiceHelper.loadSingleFromCache(assgrp, "gl_assist", "value");
            return group == null ? null : group.getString("value");
        }
        return assgrp == null ? null : assgrp.toString();
    }
}
