// Stand-in for the platform type kd.bos.list.IListView: not the real platform, only what the general ledger calls.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ControlFilters getControlFilters();

    Object getFocusRowPkId();

    ListSelectedRowCollection getSelectedRows();

    ListSelectedRow getCurrentSelectedRowInfo();

    void refresh();

    void refreshWithSelected();

    void clearSelection();
}
