// Stand-in for the platform type kd.bos.list.plugin.AbstractListPlugin: not the real platform, only what the general ledger calls.
package kd.bos.list.plugin;

import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;

public class AbstractListPlugin extends AbstractFormPlugin implements ListRowClickListener {
    /** The rows selected in the list view this plug-in is shown in. */
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    /** A common filter column's base data choices are being read: the plug-in adds its filters. */
    public void filterColumnSetFilter(kd.bos.form.events.SetFilterEvent args) {
    }

    public void billClosedCallBack(BillClosedCallBackEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
    }

    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
    }
}
