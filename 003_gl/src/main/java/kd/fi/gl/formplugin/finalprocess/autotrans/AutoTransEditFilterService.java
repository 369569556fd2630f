/*
 * Wires the filter listeners from AutoTransFilterListenerFactory into a form's controls. For a
 * base data field it adds a before-F7 listener that appends the listener's filters to the
 * selection list. When the field sits in an entry, it also adds a row-data listener on that entry
 * grid, which merges filters from the entry-aware listener of each field. A field that is not a
 * BasedataEdit control, or that has no registered listener, gets no listener.
 */
package kd.fi.gl.formplugin.finalprocess.autotrans;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;
import kd.fi.gl.util.GLUtil;

public class AutoTransEditFilterService {


    /**
     * 注册F7过滤
     *
     * @param editView      编辑视图
     * @param baseDataField 基础资料字段
     */
    public static void registerFilterListener(final EditView editView, PropertyKey baseDataField) {
        String fieldKey = baseDataField.getKey();
        Control control = editView.getFormView().getControl(fieldKey);
        if (!(control instanceof BasedataEdit)) {
            return;
        }
        Optional<IEditFilterListener> filterListener = AutoTransFilterListenerFactory.get(fieldKey);
        if (!filterListener.isPresent()) {
            return;
        }
        BasedataEdit basedataEdit = (BasedataEdit) control;
        basedataEdit.addBeforeF7SelectListener(e -> {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            // For the account field the latest-version filter is removed first, so the listener's
            // version-based filter decides which account versions appear.
            if (AutoTransConstant.Entry_Key_Account.getKey().equals(fieldKey)) {
                //移除会计科目最新版本过滤
                qFilters.removeIf(GLUtil::isLastVersionFilter);
            }
            qFilters.addAll(filterListener.get().beforeF7Select(editView, e));
        });

        //注册分录行过滤
        String entryKey = baseDataField.getEntryKey();
        // The grid listener is added only when the field belongs to an entry, and the control
        // under that key is cast to EntryGrid.
        if (StringUtils.isNotBlank(entryKey)) {
            EntryGrid entryGrid = (EntryGrid) editView.getFormView().getControl(entryKey);
            entryGrid.addSetRowDataListener(new EntryGridSetRowDataListener() {
                @Override
                public void entryGridSetRowData(EntryGridSetRowDataEvent e) {
                    // The default handling of the interface runs first, before any field filters
                    // are merged in.
                    EntryGridSetRowDataListener.super.entryGridSetRowData(e);
                    Set<String> sets = e.getValues().keySet();
                    // Each field in the row's values is looked up, not only baseDataField, so the
                    // grid listener covers every registered entry field in that grid.
                    for (String field : sets) {
                        AutoTransFilterListenerFactory.get(field).ifPresent(x -> {
                            if (x instanceof IEntryFilterListener) {
                                IEntryFilterListener tmp = (IEntryFilterListener) x;
                                List<QFilter> filters = e.getQFilters().get(field);
                                List<QFilter> addFilters = tmp.entryGridSetRowData(editView, e);
                                // With no filter list yet for the field, the listener's list is
                                // stored as it is; otherwise its filters are appended to the
                                // existing list.
                                if (filters == null) {
                                    e.getQFilters().put(field, addFilters);
                                } else {
                                    filters.addAll(addFilters);
                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
