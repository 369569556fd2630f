/*
 * Attaches filter listeners from FilterListenerFactory to the voucher edit view: one adds filters
 * to a base-data field's F7 selection list, the other adds per-field filters whenever the entries
 * grid sets row data. Both look up the listener by field name, so a field without a registered
 * listener gets no extra filters.
 */
package kd.fi.gl.formplugin.voucher.filter;

import java.util.List;
import java.util.Optional;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

public class VoucherEditFilterService {

    public static void registerBeforeF7Listener(VoucherEditView voucherEditView, String baseDataField) {
        Control control = voucherEditView.getVchFormView().getControl(baseDataField);
        // Only base-data fields open an F7 list; other controls, and fields without a listener,
        // are left unchanged.
        if (!(control instanceof BasedataEdit)) {
            return;
        }
        Optional<IFilterListener> filterListener = FilterListenerFactory.get(baseDataField);
        if (!filterListener.isPresent()) {
            return;
        }

        BasedataEdit basedataEdit = (BasedataEdit) control;
        // The listener lookup happens once here, and the callback appends its filters to the
        // list's existing QFilters each time the F7 opens.
        basedataEdit.addBeforeF7SelectListener(e -> {
            ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters().addAll(filterListener.get().beforeF7Select(voucherEditView, e));
        });
    }

    public static void registerEntryGridSetRowDataListener(VoucherEditView voucherEditView) {

        EntryGrid entryGrid = (EntryGrid)voucherEditView.getVchFormView().getControl("entries");
        entryGrid.addSetRowDataListener(new EntryGridSetRowDataListener() {
            @Override
            public void entryGridSetRowData(EntryGridSetRowDataEvent e) {
                EntryGridSetRowDataListener.super.entryGridSetRowData(e);
                // Each field in the row's values that has a registered listener gets its filters
                // merged into that field's existing list, or stored as the list when none exists
                // yet.
                for (String field : e.getValues().keySet()) {
                    FilterListenerFactory.get(field).ifPresent(listener -> {
                        List<QFilter> filters = e.getQFilters().get(field);
                        List<QFilter> addFilters = listener.entryGridSetRowData(voucherEditView, e);
                        if (filters == null) {
                            e.getQFilters().put(field, addFilters);
                        } else {
                            filters.addAll(addFilters);
                        }
                    });
                }
            }
        });
    }

}
